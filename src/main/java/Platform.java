/**
 * The engine base as Unit names it.
 */
class Platform extends Graphics2 {
}
