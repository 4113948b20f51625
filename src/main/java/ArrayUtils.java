/**
 * SaveManager as Unit names it for array helpers.
 */
class ArrayUtils extends SaveManager {
}
