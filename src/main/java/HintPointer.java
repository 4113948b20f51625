/**
 * ScrollText as GameLogic names it (the tutorial hint).
 */
class HintPointer extends ScrollText {
}
