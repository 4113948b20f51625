/**
 * ShopScreen as GameLogic names it.
 */
class Menu extends ShopScreen {
}
