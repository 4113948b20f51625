import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the building upgrade (ScreenFlow.handleUnitInput, canUpgrade): a building may
 * not pass the level its headquarters' level allows; a short wallet is refused with dialog 181,
 * a town without a free worker with dialog 199, and neither spends anything; confirming 199
 * pays gems to finish the busy building (ShopScreen.confirmSelection), which frees its worker
 * for the upgrade asked for.
 */
public class BuildingUpgradeRulesTest {
    /**
     * Opens the unit's detail panel and presses the upgrade key as the player would; the panel is
     * left running.
     */
    static void pressUpgrade(Unit p_Unit) throws Exception {
        Unit.selectedUnit = p_Unit;
        ScreenFlow.setRunning(true);
        ScreenFlow.selectUnit(p_Unit);
        GameHarness.key(-6);
    }

    @Test
    public void refusesPastTheCapForWantOfMoneyAndForWantOfAWorkerWhomGemsFree() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        Unit t_Barracks = GameHarness.build(1, 0);
        Unit t_Hq = Unit.mainUnit;
        int t_Gold = GameLogic.readStat(0);

        // Level 2 is the cap at headquarters level 1, so the barracks is set there to be refused,
        // then put back to 1.
        t_Barracks.setLevel(2);
        assertFalse("level 2 is the cap at headquarters level 1", ScreenFlow.canUpgrade(t_Barracks));
        pressUpgrade(t_Barracks);
        assertFalse(t_Barracks.isBusy());
        assertFalse(ShopScreen.isActionPending());
        assertEquals(t_Gold, GameLogic.readStat(0));
        ScreenFlow.setRunning(false);
        t_Barracks.setLevel(1);

        int t_Price = BattleTownLogic.getCostTable(2, t_Hq.level());
        // Leaves the wallet one gold short of the price: with a price of 500 and 800 gold, the
        // delta is -301.
        GameLogic.applyDelta(0, t_Price - 1 - t_Gold);
        pressUpgrade(t_Hq);
        assertEquals(181, GameEngine.pendingAction);
        assertEquals(1, GameEngine.pendingAmount);
        assertEquals(t_Price - 1, GameLogic.readStat(0));
        assertFalse(t_Hq.isBusy());
        GameHarness.key(-7);
        assertFalse(ShopScreen.isActionPending());

        // Gives back the full wallet before the upgrade that must go through.
        GameLogic.applyDelta(0, t_Gold - GameLogic.readStat(0));
        pressUpgrade(t_Hq);
        assertTrue(t_Hq.isBusy());
        // The headquarters' upgrade takes the only free worker, which is why the barracks then
        // meets dialog 199.
        assertEquals(0, GameLogic.getRank());
        t_Gold = GameLogic.readStat(0);
        pressUpgrade(t_Barracks);
        assertEquals(199, GameEngine.pendingAction);
        assertEquals(t_Gold, GameLogic.readStat(0));
        assertFalse(t_Barracks.isBusy());

        int t_Gems = GameLogic.readStat(2);
        GameHarness.key(-6);
        assertTrue("gems paid", GameLogic.readStat(2) < t_Gems);
        assertEquals("finished at once", 2, t_Hq.level());
        assertTrue("the barracks' upgrade", t_Barracks.isBusy());
        // The barracks' price, table entry (1, 0, 4, 1), is paid only after the worker has been
        // freed.
        assertEquals(t_Gold - BattleTownLogic.getTableEntry(1, 0, 4, 1), GameLogic.readStat(0));
    }
}
