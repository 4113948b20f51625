/**
 * The hub as ScreenFlow names it.
 */
class Core extends MainGameCanvas {
}
