/**
 * BattleTownLogic as Unit names it in its table lookups.
 */
class DataTables extends BattleTownLogic {
}
