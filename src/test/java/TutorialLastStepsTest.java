import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial's last steps (59-66, map 3): the second camp is started from the campaign
 * map, the round puts the spell the tutorial gives on the field (stage 64: a tap casts it),
 * button 51 brings the units back (65) and a tap deploys one (66), which ends the tutorial (67).
 */
public class TutorialLastStepsTest {
    @Test
    public void theSpellAndUnitStepsOfTheSecondCampEndTheTutorial() throws Exception {
        GameHarness.startInTown(null);
        assertTrue(GameHarness.waitForStage(1, 15000));
        // Jumps straight to stage 59 instead of playing the earlier stages.
        MainGameCanvas.stage = 59;
        MainGameCanvas.slotStates[1] = 4; // the second camp is open, as the first one's win leaves it
        GameHarness.frames(10);
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        // Right moves the campaign map's selection to entry 1, the second camp.
        Graphics2.instance.keyPressed(-4);
        Graphics2.instance.keyReleased(-4);
        GameHarness.frames(3);
        assertEquals(1, MainGameCanvas.selectedIndex);
        // Two left soft keys open the selected camp.
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue("the second camp", GameHarness.waitFor(14, 20000));
        assertEquals(3, MainGameCanvas.currentMap);

        assertTrue("the spell step", GameHarness.waitForStage(64, 15000));
        GameHarness.frames(10);
        // A tap on the field casts the spell.
        GameHarness.tap(160, 80);
        assertTrue("the spell is cast", GameHarness.waitForStage(65, 5000));
        GameHarness.tapElement(8, 51);
        assertTrue("units again", GameHarness.waitForStage(66, 5000));
        // A tap near the top-left corner deploys a unit.
        GameHarness.tap(40, 40);
        assertTrue("a unit is sent: the tutorial ends", GameHarness.waitForStage(67, 5000));
        assertTrue(ScreenFlow.isLocked());
    }
}
