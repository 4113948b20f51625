/**
 * SaveManager as Unit names it for clamps and random numbers.
 */
class GameUtils extends SaveManager {
}
