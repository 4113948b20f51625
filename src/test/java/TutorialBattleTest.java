import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21, the tutorial's first battle (map 1): in its guided round (stage 4) the units deployed on
 * the guide spot destroy every enemy building, the headquarters in the middle included, so the
 * round ends with its result (state 23) and the tutorial goes on (stage 5).
 */
public class TutorialBattleTest {
    @Test
    public void theGuidedRoundIsWonByTappingTheGuideSpot() throws Exception {
        GameHarness.startInTown(null);
        assertTrue("the guided round", GameHarness.waitForStage(4, 60000));
        assertEquals(1, MainGameCanvas.currentMap);
        assertEquals(5, Unit.unitCount);

        long t_End = System.currentTimeMillis() + 120000;
        while (MainGameCanvas.currentState == 14 && System.currentTimeMillis() < t_End) {
            GameHarness.tap(175, 180);
            GameHarness.frames(40);
        }
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        assertEquals("no enemy building left", 0, Unit.unitCount);
        assertEquals("the ten units were deployed", 10, Game.spawnCount);
        assertTrue("the tutorial goes on", GameHarness.waitForStage(5, 10000));
    }
}
