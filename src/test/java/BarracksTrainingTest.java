import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The barracks (state 20): troops are trained into the queue and paid from the wallet, the
 * queue's timer turns them into stock, gems finish the queue at once (button 63), and a troop's
 * detail upgrades its level on a timer of its own.
 */
public class BarracksTrainingTest {
    @Test
    public void trainsTroopsFinishesTheQueueWithGemsAndUpgradesATroop() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        GameHarness.build(1, 1);
        GameHarness.build(1, 2);
        Unit t_Barracks = GameHarness.build(1, 0);
        Unit.selectedUnit = t_Barracks;
        ShopScreen.saveSlotAction(true);
        // Panel action 9 is the barracks' screen; the test then enters state 20 itself, as that
        // action would.
        assertEquals("the barracks' panel opens its screen", 9, GameEngine.panelActions[0]);
        GameFlowController.changeState(20);
        BattleTownLogic.selectUnit(t_Barracks);
        assertTrue(GameHarness.waitFor(20, 5000));

        int t_Gold = GameLogic.readStat(0);
        GameHarness.key(-5);
        int t_Queued = BattleTownLogic.getQueuedCount();
        assertTrue("queued", t_Queued > 0);
        // Each queued troop costs field 8 of item 0: two troops at 50 would take 100 from the
        // wallet.
        assertEquals(t_Gold - t_Queued * BattleTownLogic.getItemField(0, 8, 0), GameLogic.readStat(0));
        // The wait allows field 5 seconds per queued troop, one after another, plus 2.5 s for
        // frame timing.
        Thread.sleep(1000L * t_Queued * BattleTownLogic.getItemField(0, 5, 0) + 2500);
        GameHarness.frames(3);
        assertEquals(0, BattleTownLogic.getQueuedCount());
        assertEquals(t_Queued, BattleTownLogic.getUnitStock(0));

        GameHarness.key(-5);
        // The stock already holds the first batch, so the expected stock is both batches together.
        t_Queued += BattleTownLogic.getQueuedCount();
        int t_Gems = GameLogic.readStat(2);
        GameHarness.key(-6);
        assertEquals(0, BattleTownLogic.getQueuedCount());
        assertEquals(t_Queued, BattleTownLogic.getUnitStock(0));
        assertTrue("gems paid", GameLogic.readStat(2) < t_Gems);

        GameHarness.key(82);
        assertTrue("troop detail", BattleTownLogic.isMenuOpen());
        t_Gold = GameLogic.readStat(0);
        GameHarness.key(-5);
        assertTrue("upgrade timer", BattleTownLogic.isTimerRunning());
        // The upgrade's price (field 27) and its duration in seconds (field 28) are read at level
        // 1, the level the troop reaches.
        assertEquals(t_Gold - BattleTownLogic.getItemField(0, 27, 1), GameLogic.readStat(0));
        Thread.sleep(1000L * BattleTownLogic.getItemField(0, 28, 1) + 2500);
        GameHarness.frames(3);
        assertEquals(1, BattleTownLogic.getLevelStat(0, 0));
    }
}
