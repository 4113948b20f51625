/**
 * GameLogic as Unit names it.
 */
class GameHud extends GameLogic {
}
