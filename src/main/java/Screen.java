/**
 * The engine base as BattleTownLogic names it.
 */
class Screen extends Graphics2 {
}
