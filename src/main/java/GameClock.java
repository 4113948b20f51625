/**
 * MenuLogic as Unit.9 names it (the game clock, getGameTime).
 */
class GameClock extends MenuLogic {
}
