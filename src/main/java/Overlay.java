/**
 * ShopScreen as BattleTownLogic names it.
 */
class Overlay extends ShopScreen {
}
