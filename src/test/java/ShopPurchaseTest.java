import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop (state 19): opened from the town's HUD, its tabs and items browsed with the keys, a
 * building bought with gold: it is paid, and the game returns to the town with it placed.
 */
public class ShopPurchaseTest {
    @Test
    public void aBuildingBoughtInTheShopIsPaidAndPlacedInTheTown() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
            GameHarness.key(-5);
        GameHarness.tapElement(3, 53, 0, 0);
        assertTrue("shop", GameHarness.waitFor(19, 5000));
        GameHarness.key(-4);
        GameHarness.key(-2);
        GameHarness.key(-4);
        assertEquals("tab", 1, GameEngine.currentTab);
        assertEquals("item", 1, GameEngine.selectedItem);

        int kind = ShopScreen.findItemId(1, 1);
        int stat = BattleTownLogic.getAltTableValue(1, 1, 0);
        int price = BattleTownLogic.getAdjustedValue(1, 1, 0);
        int wallet = GameLogic.readStat(stat);
        int count = Unit.countUnitsOfType(kind);
        GameHarness.key(-5);
        assertTrue("town", GameHarness.waitFor(14, 5000));
        assertEquals(count + 1, Unit.countUnitsOfType(kind));
        assertEquals(kind, Unit.selectedUnit.stats[0]);
        assertTrue("placed", Unit.selectedUnit.posX > 0 && Unit.selectedUnit.posY > 0);
        assertEquals(wallet - price, GameLogic.readStat(stat));
    }
}
