/**
 * The engine base as Sprite2 and Unit name it.
 */
class Engine extends Graphics2 {
}
