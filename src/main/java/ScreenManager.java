/**
 * GameScreens as SaveManager and Unit name it.
 */
class ScreenManager extends GameScreens {
}
