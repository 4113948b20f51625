import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Upgrading a building: on its detail panel the upgrade button (50, the left soft key) pays
 * the price from the wallet, takes a free worker and starts the timer; when it has run the
 * building is a level higher and the worker is free again.
 */
public class BuildingUpgradeTest {
    @Test
    public void theUpgradeButtonPaysTakesAWorkerAndRaisesTheLevel() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        Unit t_Hq = Unit.mainUnit;
        Unit.selectedUnit = t_Hq;
        ScreenFlow.setRunning(true);
        ScreenFlow.selectUnit(t_Hq);
        // The price is read before the press, at the level being upgraded from.
        int t_Price = BattleTownLogic.getCostTable(2, t_Hq.level());
        int t_Gold = GameLogic.readStat(0);
        int t_Workers = GameLogic.getRank();
        assertTrue(ScreenFlow.canUpgrade(t_Hq));

        GameHarness.key(-6);
        assertEquals(t_Gold - t_Price, GameLogic.readStat(0));
        assertEquals(t_Workers - 1, GameLogic.getRank());
        assertTrue("upgrading", t_Hq.isBusy());
        assertFalse("panel closed", ScreenFlow.isRunning());
        // The timer runs workTotal seconds; 2.5 s more covers frame timing before the level is
        // read.
        Thread.sleep(1000L * t_Hq.workTotal() + 2500);
        GameHarness.frames(3);
        assertEquals(2, t_Hq.level());
        assertFalse(t_Hq.isBusy());
        // The worker is given back when the timer ends, so the count returns to where it was.
        assertEquals(t_Workers, GameLogic.getRank());
    }
}
