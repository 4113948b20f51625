/**
 * GameFlowController as SaveManager names it.
 */
class GameFlow extends GameFlowController {
}
