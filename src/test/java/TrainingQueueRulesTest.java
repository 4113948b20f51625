import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the training queue (BattleTownLogic.tryUpgrade, updateProduction): a troop the
 * wallet cannot pay for is refused (dialog 181); the queue takes no more than the barracks' limit
 * allows; once time has passed, the queue turns every troop whose time is over into stock, the
 * time left over counting for the next; and a barracks that trains is not upgraded (dialog 1342,
 * which leads to it: ScreenFlow.handleUnitInput).
 */
public class TrainingQueueRulesTest {
    @Test
    public void refusesWhenShortOrFullFinishesWhatTimeAllowsAndKeepsItsBarracks() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        // The camp (tab 1, row 1) goes up before the barracks.
        GameHarness.build(1, 1);
        Unit t_Barracks = GameHarness.build(1, 0);
        Unit.selectedUnit = t_Barracks;
        GameFlowController.changeState(20);
        BattleTownLogic.selectUnit(t_Barracks);
        assertTrue(GameHarness.waitFor(20, 5000));
        int t_Price = BattleTownLogic.getItemField(0, 8, 0);

        int t_Gold = GameLogic.readStat(0);
        // Leaves the gold exactly one short of the troop's price.
        GameLogic.applyDelta(0, t_Price - 1 - t_Gold);
        BattleTownLogic.tryUpgrade(0);
        assertEquals(0, BattleTownLogic.getQueuedCount());
        assertEquals(181, GameEngine.pendingAction);
        assertEquals(1, GameEngine.pendingAmount);
        ShopScreen.clearPendingAction();
        // Puts the gold back to what it was before the short-wallet check.
        GameLogic.applyDelta(0, t_Gold - GameLogic.readStat(0));

        int t_Limit = BattleTownLogic.getTableEntry(1, 0, 12, t_Barracks.level() - 1);
        // One press more than the limit: the last one must be refused with the warning and cost
        // nothing.
        for (int t_Press = 0; t_Press <= t_Limit; t_Press++) {
            BattleTownLogic.tryUpgrade(0);
        }
        assertEquals("full", t_Limit, BattleTownLogic.getQueuedCount());
        assertEquals(t_Gold - t_Limit * t_Price, GameLogic.readStat(0));
        assertTrue("the warning", Game.warningTimer > 0);

        int t_Queue = BattleTownLogic.findUnitSlot(t_Barracks);
        // Rewinds the queue's clock by five training times plus one, so exactly five troops
        // finish; with a time of 20 that is 101.
        MainGameCanvas.productionQueues[t_Queue][1] -= 5 * BattleTownLogic.getItemField(0, 5, 0) + 1;
        GameHarness.frames(3);
        assertEquals(5, BattleTownLogic.getUnitStock(0));
        assertEquals(t_Limit - 5, BattleTownLogic.getQueuedCount());

        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));
        Unit.selectedUnit = t_Barracks;
        ScreenFlow.setRunning(true);
        ScreenFlow.selectUnit(t_Barracks);
        t_Gold = GameLogic.readStat(0);
        // The left soft key asks for the upgrade; the barracks is training, so it is refused by
        // dialog 1342 and no gold is spent.
        GameHarness.key(-6);
        assertEquals(1342, GameEngine.dialogId);
        assertEquals(t_Gold, GameLogic.readStat(0));
        assertFalse(t_Barracks.isBusy());
        // A second left soft key follows the dialog to the training screen.
        GameHarness.key(-6);
        assertTrue("to the barracks", GameHarness.waitFor(20, 5000));
    }
}
