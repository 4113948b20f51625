/**
 * GameFlowController as GameLogic names it.
 */
class StateManager extends GameFlowController {
}
