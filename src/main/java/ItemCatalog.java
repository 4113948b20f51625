/**
 * ShopScreen as Unit.6 names it.
 */
class ItemCatalog extends ShopScreen {
}
