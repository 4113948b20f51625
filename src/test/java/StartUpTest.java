import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator, loads, asks the sound question and,
 * answered, loads the town with its headquarters on the map.
 */
public class StartUpTest {
    @Test
    public void startsAsksTheSoundQuestionAndLoadsTheTown() throws Exception {
        GameHarness.start(null);
        assertTrue("sound question", GameHarness.waitFor(3, 30000));
        // The left soft key answers yes, so music stays at 100.
        GameHarness.key(-6);
        assertTrue("town", GameHarness.waitFor(14, 30000));
        assertEquals(0, MainGameCanvas.currentMap);
        assertNotNull("headquarters", Unit.mainUnit);
        assertEquals(100, MainGameCanvas.musicVolume);
    }
}
