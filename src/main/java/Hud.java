/**
 * GameScreens as ScreenFlow names it.
 */
class Hud extends GameScreens {
}
