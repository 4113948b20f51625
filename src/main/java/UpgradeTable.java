/**
 * BattleTownLogic as Unit names it for upgrade tables.
 */
class UpgradeTable extends BattleTownLogic {
}
