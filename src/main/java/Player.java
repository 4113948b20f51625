/**
 * GameLogic as BattleTownLogic names it.
 */
class Player extends GameLogic {
}
