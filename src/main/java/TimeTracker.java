/**
 * ShopScreen as SaveManager names it.
 */
class TimeTracker extends ShopScreen {
}
