/**
 * ScreenFlow as SaveManager names it.
 */
class ModeInfo extends ScreenFlow {
}
