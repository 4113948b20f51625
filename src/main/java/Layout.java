/**
 * TextRenderer as ScreenFlow, BattleTownLogic and GameScreens name it.
 */
class Layout extends TextRenderer {
}
