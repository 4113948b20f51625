/**
 * GameFlowController as Unit names it.
 */
class GameMode extends GameFlowController {
}
