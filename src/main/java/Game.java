/**
 * The hub as GameLogic, GameScreens, BattleTownLogic, SaveManager and Unit name it.
 */
class Game extends MainGameCanvas {
}
