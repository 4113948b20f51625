/**
 * SaveManager as ScreenFlow names it.
 */
class Res extends SaveManager {
}
