/**
 * BattleTownLogic as Unit names it for item fields.
 */
class ItemTable extends BattleTownLogic {
}
