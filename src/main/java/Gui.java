/**
 * ShopScreen as ScreenFlow names it.
 */
class Gui extends ShopScreen {
}
