/**
 * ScaledConstants as BattleTownLogic names it.
 */
interface Constants extends ScaledConstants {
}
