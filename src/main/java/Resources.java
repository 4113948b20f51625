/**
 * SaveManager as GameLogic names it.
 */
class Resources extends SaveManager {
}
