/**
 * BaseConstants as GameScreens names it.
 */
interface Units extends BaseConstants {
}
