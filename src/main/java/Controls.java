/**
 * MenuLogic as GameLogic names it.
 */
class Controls extends MenuLogic {
}
