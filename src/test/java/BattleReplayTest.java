import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The units deployed in a campaign battle are recorded and saved as TC_Replay with the
 * result; the replay phase plays them back at their frames, with skip, retry and end on its
 * HUD (layout 24).
 */
public class BattleReplayTest {
    /**
     * Counts the type-4 units in list 1; CampaignRulesTest uses it to see whether a tap deployed a
     * troop.
     */
    static int mobileUnits() {
        int t_Count = 0;
        for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
            if (t_Unit.type == 4) t_Count++;
        }
        return t_Count;
    }

    @Test
    public void aBattleIsRecordedAndPlayedBack() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.tapElement(3, 72);
        assertTrue(GameHarness.waitFor(22, 5000));
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        // The two taps are 100 frames apart, so the two spawns are recorded at different frames.
        GameHarness.tap(300, 200);
        GameHarness.frames(100);
        GameHarness.tap(305, 205);
        assertEquals(2, Game.spawnCount);
        // Leave the battle through the quit dialog 134, on the menu its key opens.
        GameHarness.key(109);
        GameHarness.tapElement(8, 30);
        assertEquals(134, MainGameCanvas.dialogId);
        GameHarness.key(-6);
        assertTrue("the result", GameHarness.waitFor(23, 5000));
        byte[] t_Saved = Graphics2.readRecord("TC_Replay");
        assertNotNull(t_Saved);
        // The record begins with a 4-character tag; 9 header bytes plus 11 per spawn give 31 bytes
        // for two spawns.
        assertEquals("3721", new String(t_Saved, 0, 4));
        assertEquals("a header and two spawns", 9 + 2 * 11, t_Saved.length);
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue(GameHarness.waitFor(14, 20000));

        // The replay phase, as the town's battle button starts it.
        GameFlowController.changeStateDirect(0);
        GameFlowController.setupReplayPhase();
        assertTrue(GameHarness.waitFor(14, 20000));
        assertTrue("replaying", GameFlowController.isReplayReady() && GameFlowController.isGameBusy());
        // After 60 frames a retry must start playback over, which is why replayFrame is expected
        // below 60 afterwards.
        GameHarness.frames(60);
        GameHarness.tapElement(24, 1);
        assertEquals("retry", 204, MainGameCanvas.dialogId);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        assertTrue("replaying from the start", GameFlowController.isReplayReady() && MainGameCanvas.replayFrame < 60);

        GameHarness.tapElement(24, 5);
        assertTrue("skip", GameFlowController.isSkipRequested());
        // Both waits have wall-clock deadlines, so a stalled replay fails its assertion instead of
        // hanging the run.
        long t_End = System.currentTimeMillis() + 20000;
        // Both recorded spawns are played (a stage's defenders may already have felled the first).
        while (MainGameCanvas.replayPosition < MainGameCanvas.replayBuffer.length && System.currentTimeMillis() < t_End) GameHarness.frames(10);
        assertEquals("both units again", MainGameCanvas.replayBuffer.length, MainGameCanvas.replayPosition);

        t_End = System.currentTimeMillis() + 30000;
        while (!GameEngine.dialogShown && System.currentTimeMillis() < t_End) GameHarness.frames(10);
        // Once every spawn has been played, the test waits for dialog 291, the end of the recorded
        // time.
        assertEquals("the recorded time is over", 291, MainGameCanvas.dialogId);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        assertFalse("back in the town", GameFlowController.isGameBusy());
    }
}
