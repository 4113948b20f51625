/**
 * Unit as ScreenFlow names it.
 */
class Entity extends Unit {
}
