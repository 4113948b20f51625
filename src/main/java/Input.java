/**
 * MenuLogic as ScreenFlow, SaveManager, GameScreens and Unit name it.
 */
class Input extends MenuLogic {
}
