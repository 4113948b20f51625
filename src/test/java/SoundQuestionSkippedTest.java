/*
 * Starts the MIDlet from a JAD and polls its state every 5 ms until the town (state 14) comes or
 * 30 s pass, noting whether state 3 ever showed; then checks the town loaded map 0 with its
 * headquarters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A JAD with HAS-SOUND-QUESTION: 0 skips the sound question: loading goes on to the town. */
public class SoundQuestionSkippedTest {
    @Test
    public void theTownComesWithoutTheQuestion() throws Exception {
        GameHarness.start(GameHarness.jad("HAS-SOUND-QUESTION: 0"));
        boolean asked = false;
        long end = System.currentTimeMillis() + 30000;
        while (MainGameCanvas.currentState != 14 && System.currentTimeMillis() < end) {
            // Once set, the flag stays true for every later poll.
            asked |= MainGameCanvas.currentState == 3;
            Thread.sleep(5);
        }
        assertTrue("town", GameHarness.waitFor(14, 30000));
        assertTrue("not asked", !asked);
        assertEquals(0, MainGameCanvas.currentMap);
        assertNotNull("headquarters", Unit.mainUnit);
    }
}
