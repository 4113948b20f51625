/**
 * ShopScreen as GameScreens names it.
 */
class Popups extends ShopScreen {
}
