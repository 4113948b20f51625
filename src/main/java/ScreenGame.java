/**
 * GameScreens as Unit names it.
 */
class ScreenGame extends GameScreens {
}
