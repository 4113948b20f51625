/**
 * TextRenderer as SaveManager names it.
 */
class ValueTable extends TextRenderer {
}
