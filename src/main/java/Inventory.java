/**
 * BattleTownLogic as GameLogic and SaveManager name it.
 */
class Inventory extends BattleTownLogic {
}
