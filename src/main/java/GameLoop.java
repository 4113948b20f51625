/**
 * GameFlowController as Unit names it.
 */
class GameLoop extends GameFlowController {
}
