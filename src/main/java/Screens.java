/**
 * GameScreens as Unit names it.
 */
class Screens extends GameScreens {
}
