/**
 * SaveManager as Unit names it for random ranges.
 */
class Rng extends SaveManager {
}
