/**
 * GameFlowController as BattleTownLogic names it.
 */
class App extends GameFlowController {
}
