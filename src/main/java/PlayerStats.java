/**
 * GameLogic as SaveManager and Unit name it.
 */
class PlayerStats extends GameLogic {
}
