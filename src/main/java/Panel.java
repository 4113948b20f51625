/**
 * TextRenderer as GameLogic names it.
 */
class Panel extends TextRenderer {
}
