/**
 * LevelLoader as GameScreens and GameLogic name it.
 */
class Progress extends LevelLoader {
}
