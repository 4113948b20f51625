import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound question (state 3): "no" (the right soft key) sets music and effects to 0, saves
 * them (slot 1) and loads the town.
 */
public class SoundQuestionTest {
    @Test
    public void answeredNoSilencesTheGameAndLoadsTheTown() throws Exception {
        GameHarness.start(null);
        assertTrue("sound question", GameHarness.waitFor(3, 30000));
        // Set to 50 so that 0 afterwards can only come from the answer.
        Game.musicVolume = 50;
        Game.sfxVolume = 50;
        GameHarness.key(-7);
        assertTrue("town", GameHarness.waitFor(14, 30000));
        assertEquals(0, Game.musicVolume);
        assertEquals(0, Game.sfxVolume);
        byte[] saved = Graphics2.readRecord("TC");
        // Bytes 2 and 3 of the TC record are music and effects.
        assertEquals(0, saved[2]);
        assertEquals(0, saved[3]);
    }
}
