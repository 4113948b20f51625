import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options (state 11) from the in-game menu: left switches music and then effects off, and
 * leaving the screen saves them, so the save read back (loadRms) has them off.
 */
public class OptionsTest {
    @Test
    public void musicAndEffectsSwitchedOffAreSaved() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.openMenu();
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertTrue("options", GameHarness.waitFor(11, 5000));
        assertEquals(100, Game.musicVolume);
        // Byte 2 of the TC record is the music volume.
        assertEquals("music on as the sound question saved it", 100, Graphics2.readRecord("TC")[2]);
        GameHarness.key(-3);
        assertEquals(0, Game.musicVolume);
        // The drawn switch follows the volume at once, before anything is saved.
        assertEquals(34 + 1, TextRenderer.getSlotValue(10, 12, 11));
        GameHarness.key(-2);
        GameHarness.key(-3);
        assertEquals(0, Game.sfxVolume);
        // Leaving the screen writes the record the reload below reads.
        GameHarness.key(-7);
        assertTrue("back in the menu", GameHarness.waitFor(10, 5000));

        // Set back to 100 so that only the reload can bring them to 0.
        Game.musicVolume = 100;
        Game.sfxVolume = 100;
        SaveManager.loadRms();
        assertEquals(0, Game.musicVolume);
        assertEquals(0, Game.sfxVolume);
    }
}
