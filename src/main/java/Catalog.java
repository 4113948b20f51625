/**
 * BattleTownLogic as ScreenFlow names it.
 */
class Catalog extends BattleTownLogic {
}
