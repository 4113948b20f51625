/**
 * The engine base as Unit's timing code names it.
 */
class Timing extends Graphics2 {
}
