/**
 * The engine base as GameLogic and ScreenFlow name it.
 */
class MainCanvas extends Graphics2 {
}
