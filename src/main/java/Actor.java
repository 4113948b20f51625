/**
 * Unit as GameScreens names it.
 */
class Actor extends Unit {
}
