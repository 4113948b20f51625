/**
 * The hub as the Unit code of the world map names it.
 */
class World extends MainGameCanvas {
}
