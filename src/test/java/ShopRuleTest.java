import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A shop rule: an item the player cannot pay for is not bought; the shortfall is offered as a
 * pending payment instead (premium currency short: the offer to buy it, action 208).
 */
public class ShopRuleTest {
    @Test
    public void aPurchaseIsRefusedForWantOfCurrency() {
        BattleTownLogic.loadData();
        Core.progressDone = true;
        GameEngine.currentTab = 5;
        int stat = BattleTownLogic.getAltTableValue(5, 0, 0);
        int price = BattleTownLogic.getAdjustedValue(5, 0, 0);
        assertTrue("the shield costs something", price > 0);
        GameLogic.applyDelta(stat, -GameLogic.readStat(stat));

        assertFalse(ShopScreen.tryPurchase(5, 0, true));
        assertEquals(0, GameLogic.readStat(stat));
        assertTrue(ShopScreen.isActionPending());
        assertEquals(stat == 2 ? 208 : 181, GameEngine.pendingAction);
        assertEquals(stat, GameEngine.pendingTarget);
        assertEquals(price, GameEngine.pendingAmount);
    }
}
