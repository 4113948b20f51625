/**
 * BattleTownLogic as Unit names it for card counts.
 */
class CardDeck extends BattleTownLogic {
}
