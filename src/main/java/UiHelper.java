/**
 * GameScreens as BattleTownLogic names it.
 */
class UiHelper extends GameScreens {
}
