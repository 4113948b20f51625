import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash (state 2) lasts 4 s of its own; a key ends it at once and loading goes on. */
public class SplashTest {
    @Test
    public void aKeySkipsTheSplash() throws Exception {
        GameHarness.start(null);
        assertTrue("splash", GameHarness.waitFor(2, 20000));
        long pressed = System.currentTimeMillis();
        GameHarness.key(-5);
        // Capped at 5 s, past the splash's own 4 s, so a key that did nothing still fails the 1.5
        // s check.
        while (MainGameCanvas.currentState == 2 && System.currentTimeMillis() - pressed < 5000) {
            Thread.sleep(5);
        }
        assertTrue("left within 1.5 s", System.currentTimeMillis() - pressed < 1500);
        assertTrue("sound question", GameHarness.waitFor(3, 30000));
    }
}
