import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * About (state 33) from the in-game menu: the version of the JAD's MIDlet-Version in a text
 * that scrolls up; up held doubles the speed, down held stops it; back to the menu.
 */
public class AboutTest {
    @Test
    public void aboutShowsTheVersionScrolling() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1", "MIDlet-Version: 2.3.4"));
        GameHarness.openMenu();
        // Key -4 moves the menu selection onto the About item, index 7.
        GameHarness.key(-4);
        assertEquals(7, Game.selectedItem);
        GameHarness.key(-5);
        assertTrue("about", GameHarness.waitFor(33, 5000));
        assertTrue(MainGameCanvas.versionText, MainGameCanvas.versionText.endsWith("2.3.4"));

        int moved = scrolled();
        assertTrue("scrolls up", moved > 0);
        // Up is held through the frames below and released before down is tested.
        Graphics2.instance.keyPressed(-1);
        GameHarness.frames(2);
        // Holding up doubles the step, so slot 15 must be twice its backup value.
        assertEquals(2 * TextRenderer.getBackupValue(42, 1, 15), TextRenderer.getSlotValue(42, 1, 15));
        assertTrue("faster", scrolled() > moved);
        Graphics2.instance.keyReleased(-1);
        Graphics2.instance.keyPressed(-2);
        GameHarness.frames(2);
        assertEquals("stopped", 0, scrolled());
        Graphics2.instance.keyReleased(-2);

        GameHarness.key(-7);
        assertTrue("menu", GameHarness.waitFor(10, 5000));
    }

    /** How far the version text moves up in 10 frames. */
    static int scrolled() throws Exception {
        int from = TextRenderer.getSlotValue(42, 1, 16);
        GameHarness.frames(10);
        int to = TextRenderer.getSlotValue(42, 1, 16);
        // The offset counts modulo 1000, so going from 995 to 5 reads as 10.
        return to >= from ? to - from : to - from + 1000;
    }
}
