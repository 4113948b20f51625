import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial's rules: a step waits for what it asks (ScreenFlow.advanceState reads the button
 * the player released, the shop's tab and item, the attack's time), the shop sells only the item
 * a step points at (at stage 30 the one the shop itself selects), leaving the shop steps back, and
 * stage 58 opens the town and is saved.
 */
public class TutorialStepTest {
    @Test
    public void stepsWaitForWhatTheyAskAndStage58OpensTheTown() throws Exception {
        GameHarness.startInTown(null);
        assertTrue(GameHarness.waitForStage(1, 15000));
        while (Game.hint != null && Game.hint.isBlocking()) GameHarness.key(-5);

        // Stage 12 asks for the shop button (53); the shop opens on the barracks' tab (13) and
        // only the barracks (tab 1, item 0) can be bought (14).
        MainGameCanvas.stage = 12;
        GameHarness.frames(10);
        assertEquals(12, MainGameCanvas.stage);
        GameHarness.tapElement(3, 53);
        assertTrue("shop", GameHarness.waitFor(19, 10000));
        assertTrue(GameHarness.waitForStage(14, 5000));
        assertEquals(1, GameEngine.currentTab);
        assertEquals(0, GameEngine.tutorialItem);
        assertTrue(ShopScreen.canAfford(1, 0));
        // Any item other than the one the step points at is refused.
        assertFalse(ShopScreen.canAfford(2, 4));
        // Closing the shop (26) goes back to the shop button step.
        GameHarness.tapElement(4, 26);
        assertTrue(GameHarness.waitForStage(12, 5000));
        assertTrue(GameHarness.waitFor(14, 10000));

        // Stage 28 asks for the shop button again; stage 29 opens tab 3 and stage 30 points at its item 3, on
        // the tab's second page, where the shop puts the selection: the storage (kind 7) is bought.
        MainGameCanvas.stage = 28;
        GameHarness.frames(10);
        GameHarness.tapElement(3, 53);
        assertTrue(GameHarness.waitFor(19, 10000));
        assertTrue(GameHarness.waitForStage(30, 5000));
        assertEquals(3, GameEngine.currentTab);
        assertEquals(3, GameEngine.tutorialItem);
        assertEquals(3, GameEngine.selectedItem);
        // Down, then fire, buys the storage the shop selected.
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertTrue(GameHarness.waitFor(14, 10000));
        assertEquals(7, Core.stageTarget.stats[0]);
        GameHarness.tapElement(5, 31);
        GameHarness.key(-7);

        // Stage 6 asks for the battle button (66): the attack on the town starts, stage 7 shows
        // its prompt and lasts one second of the attack, stage 8 follows the attackers.
        MainGameCanvas.stage = 6;
        GameHarness.frames(30);
        // Thirty frames later the stage is still 6: it waits for the button.
        assertEquals(6, MainGameCanvas.stage);
        GameHarness.tapElement(3, 66);
        assertTrue("the attack", GameHarness.waitForStage(7, 15000));
        assertTrue(GameFlowController.isGameBusy());
        assertEquals(1173, Core.stagePrompt.currentIndex);
        long t_Start = System.currentTimeMillis();
        assertTrue(GameHarness.waitForStage(8, 5000));
        // Half a second is the lower bound for the one-second step, so timing jitter does not fail
        // the test.
        assertTrue("a second", System.currentTimeMillis() - t_Start > 500);

        // Stage 58 opens the town's advanced features and is saved.
        assertFalse(ScreenFlow.isAdvancedMode());
        // Stage 57 moves on to 58 by itself.
        MainGameCanvas.stage = 57;
        assertTrue(GameHarness.waitForStage(58, 5000));
        // Gives the game time to apply the stage and write the save.
        Thread.sleep(200);
        assertTrue(ScreenFlow.isAdvancedMode());
        assertFalse(ScreenFlow.isLocked());
        // Byte 623 of the save holds the stage.
        assertEquals(58, Graphics2.readByte(Game.saveData, 623));
    }
}
