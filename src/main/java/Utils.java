/**
 * SaveManager as Unit names it for random picks.
 */
class Utils extends SaveManager {
}
