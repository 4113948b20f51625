/**
 * ScreenFlow as Unit names it.
 */
class Scaler extends ScreenFlow {
}
