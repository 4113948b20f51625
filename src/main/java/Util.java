/**
 * SaveManager as BattleTownLogic and GameScreens name it.
 */
class Util extends SaveManager {
}
