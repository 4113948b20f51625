/**
 * SaveManager as Unit names it for rectangles and masks.
 */
class GameUtil extends SaveManager {
}
