/**
 * ScreenFlow as Unit names it.
 */
class Renderer extends ScreenFlow {
}
