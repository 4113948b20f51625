import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A mission whose step is reached (here: 500 gold collected) is taken on the mission list
 * (state 30); it pays its reward and experience, moves to its next step and is saved. The list
 * draws the focus the keys move, and scrolls to the missions below the fourth, over its own background.
 */
public class MissionRewardTest {
    /** The colour drawn in the middle of a mission's button 10, p_Y below the first row's. */
    static int focusColour(int p_Y) {
        int[] t_Rect = new int[4];
        TextRenderer.measureSlot(t_Rect, 33, 10, false, false, 0, p_Y);
        // The rectangle is read as left, top, right, bottom, so the sample sits mid-button. For
        // example, x 20..120 gives x 70.
        return TownViewTest.pixel((t_Rect[0] + t_Rect[2]) / 2, (t_Rect[1] + t_Rect[3]) / 2);
    }

    @Test
    public void aReachedMissionPaysItsReward() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        // Slot 0 gets the 500 gold the first mission's step asks for, so that mission is ready
        // before the list opens.
        LevelLoader.addSlotValue(0, 500);
        GameHarness.tapElement(3, 57);
        assertTrue("missions", GameHarness.waitFor(30, 5000));
        assertEquals(0, MainGameCanvas.levelIndex);
        assertTrue(MainGameCanvas.isMissionReady(0));
        // The keys move the drawn focus (button 10 of a row, rows 53 px apart), and the list pages
        // three rows at a time: the fifth mission comes into view in the second place.
        int t_Focused = MainGameCanvas.sprites[3].colorOf(1);
        // Row 0 must show the focused colour before any key is pressed, or the later comparisons
        // prove nothing.
        assertEquals(t_Focused, focusColour(0));
        // Sampled before scrolling, to check that rows paged up are not drawn over the list's top.
        int t_Header = TownViewTest.pixel(300, 10);
        GameHarness.key(-2);
        assertEquals("the focus moved down", t_Focused, focusColour(53));
        assertTrue(t_Focused != focusColour(0));
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-2);
        // Four moves down from row 0: index 4 is the fifth mission.
        assertEquals(4, MainGameCanvas.levelIndex);
        assertEquals("the fifth mission in view", t_Focused, focusColour(53));
        assertEquals("the rows scrolled up are cut at the list's top", t_Header, TownViewTest.pixel(300, 10));
        // Paged to its end, the fifteenth mission is the last row: below it only the screen's
        // background (layout 33's element 0), no row of the page before and no town.
        for (int i = 4; i < 14; i++) GameHarness.key(-2);
        // Ten more moves from index 4 reach index 14, the fifteenth and last mission.
        assertEquals(14, MainGameCanvas.levelIndex);
        assertEquals("the background below the last row", MainGameCanvas.sprites[6].colorOf(0), TownViewTest.pixel(160, 200));
        // Fourteen moves up return to row 0, so the key below takes mission 0, the one whose step
        // was reached.
        for (int i = 0; i < 14; i++) GameHarness.key(-1);
        assertEquals(t_Focused, focusColour(0));
        int t_Gems = GameLogic.readStat(2);
        int t_Experience = Core.experience;

        // The select key takes the reward; each value read after it is compared with the one kept
        // just above.
        GameHarness.key(-5);
        assertEquals("the next step", 1, LevelLoader.getSlotValue2(0, 0));
        assertFalse("2000 gold for it", MainGameCanvas.isMissionReady(0));
        assertEquals("reward: 5 gems", t_Gems + 5, GameLogic.readStat(2));
        assertEquals(t_Experience + 10, Core.experience);
        assertTrue("the reward is shown", MainGameCanvas.noticeVisible);
        // Offset 862 of the TC record holds the mission's step, so 1 means the next step was
        // written.
        assertEquals(1, Graphics2.readInt(Graphics2.readRecord("TC"), 862));

        // Two presses of the right soft key come before the town is back.
        GameHarness.key(-7);
        GameHarness.key(-7);
        assertTrue("back in the town", GameHarness.waitFor(14, 5000));
    }
}
