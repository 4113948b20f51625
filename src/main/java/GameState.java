/**
 * GameFlowController as GameScreens and Unit name it.
 */
class GameState extends GameFlowController {
}
