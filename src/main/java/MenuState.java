/**
 * BattleTownLogic as TextRenderer names it.
 */
class MenuState extends BattleTownLogic {
}
