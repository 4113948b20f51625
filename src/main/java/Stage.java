/**
 * ScreenFlow as GameLogic names it.
 */
class Stage extends ScreenFlow {
}
