/**
 * The hub as ShopScreen names it.
 */
class GameEngine extends MainGameCanvas {
}
