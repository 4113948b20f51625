/**
 * MenuLogic as Unit.6 names it (the game clock, getGameTime).
 */
class Clock extends MenuLogic {
}
