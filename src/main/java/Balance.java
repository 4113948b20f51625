/**
 * ScreenFlow as Unit names it.
 */
class Balance extends ScreenFlow {
}
