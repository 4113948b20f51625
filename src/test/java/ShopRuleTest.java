import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the shop rests on, in a started game: a building the wallet cannot pay for is refused
 * with the shortage dialog (181), whose gem payment (the shortfall at the refill price tier) buys
 * it after all; how many of a building may stand follows the headquarters' level.
 */
public class ShopRuleTest {
    /**
     * One town serves both tests, so whatever the first test leaves (gold, buildings) is there for
     * the second.
     */
    @BeforeClass
    public static void startInTown() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
            GameHarness.key(-5);
    }

    @Test
    public void aShortWalletIsRefusedThenTheShortfallIsPaidWithGems() throws Exception {
        GameHarness.tapElement(3, 53, 0, 0);
        assertTrue("shop", GameHarness.waitFor(19, 5000));
        // Right to tab 1, down into its items, then right twice to row 2.
        GameHarness.key(-4);
        GameHarness.key(-2);
        GameHarness.key(-4);
        GameHarness.key(-4);
        int kind = ShopScreen.findItemId(1, 2);
        int price = BattleTownLogic.getAdjustedValue(1, 2, 0);
        assertEquals("paid in gold", 0, BattleTownLogic.getAltTableValue(1, 2, 0));
        // Gold set 30 short of the price, so the shortfall is exactly 30.
        GameLogic.setHealthBase(price - 30);
        int gems = GameLogic.readStat(2);

        GameHarness.key(-5);
        // Still in the shop: the refusal keeps the state and takes nothing from the wallet.
        assertEquals(19, MainGameCanvas.currentState);
        assertTrue(ShopScreen.isActionPending());
        assertEquals(181, GameEngine.pendingAction);
        // Target 0 is the short wallet, gold (stat 0).
        assertEquals(0, GameEngine.pendingTarget);
        assertEquals(30, GameEngine.pendingAmount);
        assertEquals(price - 30, GameLogic.readStat(0));
        assertEquals(0, Unit.countUnitsOfType(kind));

        GameHarness.key(-6);
        assertTrue("town", GameHarness.waitFor(14, 5000));
        assertFalse(ShopScreen.isActionPending());
        assertEquals(1, Unit.countUnitsOfType(kind));
        assertEquals(0, GameLogic.readStat(0));
        // The gem price of the 30 gold short is 1 gem. Gold goes to 0, since all of it went into
        // the purchase.
        assertEquals(gems - ShopScreen.computeCost(0, 30, 30), GameLogic.readStat(2));
        assertEquals(1, ShopScreen.computeCost(0, 30, 30));
    }

    @Test
    public void theHeadquartersLevelSetsHowManyMayStand() throws Exception {
        // The town has one camp (tab 1, row 1); one may stand at level 1, two at level 3.
        assertEquals(1, Unit.countUnitsOfType(ShopScreen.findItemId(1, 1)));
        // At level 1 the one camp standing fills the limit; the item then shows label 240 in place
        // of its price.
        assertFalse(ShopScreen.canAfford(1, 1));
        assertEquals(SaveManager.getLabel(240), ShopScreen.describeItem(1, 1));
        // Level 3 raises the limit; the finally restores level 1 for the other test sharing the
        // town.
        Unit.mainUnit.setLevel(3);
        try {
            assertTrue(ShopScreen.canAfford(1, 1));
            assertFalse(ShopScreen.isAtMaxCount(1, 1));
        } finally {
            Unit.mainUnit.setLevel(1);
        }
    }
}
