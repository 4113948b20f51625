/**
 * ScreenFlow as GameScreens names it.
 */
class Tutorial extends ScreenFlow {
}
