import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Research (state 28, layout 26): the laboratory's screen lists the troops; a troop's detail
 * starts its research, paid from the wallet, on a timer; gems finish it early (button 33).
 */
public class ResearchTest {
    /**
     * Every second pixel of the timer's box, 30 × 7 = 210 samples, in one string, so any change in
     * the drawn time changes the string.
     */
    static String timerPixels() {
        StringBuilder t_Pixels = new StringBuilder();
        for (int t_X = 176; t_X < 236; t_X += 2) {
            for (int t_Y = 198; t_Y < 212; t_Y += 2) t_Pixels.append(TownViewTest.pixel(t_X, t_Y)).append(',');
        }
        return t_Pixels.toString();
    }

    @Test
    public void researchIsPaidTimedAndFinishedEarlyWithGems() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        GameHarness.build(1, 0);
        Unit t_Laboratory = GameHarness.build(1, 2);
        Unit.selectedUnit = t_Laboratory;
        // Opens the selected laboratory's panel; research is its first action (4).
        ShopScreen.saveSlotAction(true);
        assertEquals("the laboratory's panel opens research", 4, GameEngine.panelActions[0]);
        // State 28 is entered directly, not through the panel's tap.
        GameFlowController.changeState(28);
        assertTrue(GameHarness.waitFor(28, 5000));

        GameHarness.key(-5);
        assertTrue("troop detail", BattleTownLogic.isMenuOpen());
        int t_Gold = GameLogic.readStat(0);
        GameHarness.key(-5);
        assertTrue("research running", BattleTownLogic.isTimerRunning());
        // The price is field 1 of item 0 in table 27, taken from gold (stat 0).
        assertEquals(t_Gold - BattleTownLogic.getItemField(0, 27, 1), GameLogic.readStat(0));
        GameHarness.key(-7);
        assertFalse(BattleTownLogic.isMenuOpen());
        // The list's research slot counts the time down while it runs (its timer at 176..236, 198..212).
        GameHarness.frames(3);
        // Sampled after three frames; the loop then waits for the drawn time to change. If
        // research ends first, the assertion below fails rather than the loop hanging.
        String t_Timer = timerPixels();
        while (BattleTownLogic.isTimerRunning() && timerPixels().equals(t_Timer)) GameHarness.frames(3);
        assertTrue("the timer ticks", BattleTownLogic.isTimerRunning());

        int t_Gems = GameLogic.readStat(2);
        // The left soft key spends gems to finish at once; level stat 0 then becomes 1.
        GameHarness.key(-6);
        assertFalse("finished", BattleTownLogic.isTimerRunning());
        assertEquals(1, BattleTownLogic.getLevelStat(0, 0));
        assertTrue("gems paid", GameLogic.readStat(2) < t_Gems);
        GameHarness.key(-7);
        assertTrue("back to the town", GameHarness.waitFor(14, 5000));
    }
}
