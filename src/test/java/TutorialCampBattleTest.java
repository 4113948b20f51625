import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21, the tutorial's first camp (stage 25, map 2): the round opens with the blocking hint "Tap
 * the field...", which taps dismiss and which is then dropped, so the banner runs out and the
 * battle ends with its result (state 23) once the camp's buildings are down; a round whose time
 * runs out, its army gone and buildings standing, ends lost, and the camp is played again.
 */
public class TutorialCampBattleTest {
    static void openTheCamp() throws Exception {
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue("the camp", GameHarness.waitFor(14, 20000));
        assertEquals(2, MainGameCanvas.currentMap);
        assertNotNull("the hint", Game.hint);

        // Its two texts, a tap each.
        GameHarness.tap(160, 100);
        GameHarness.tap(160, 100);
        GameHarness.frames(30);
    }

    @Test
    public void theCampBattleEndsWithItsResultOnceItsBuildingsAreDown() throws Exception {
        GameHarness.startInTown(null);
        assertTrue(GameHarness.waitForStage(1, 15000));
        MainGameCanvas.stage = 25;
        GameHarness.frames(10);
        openTheCamp();

        // Its five minutes are up (as after its troops fell): lost, back in the town at stage 25.
        Game.roundTime = 500;
        assertTrue("the result", GameHarness.waitFor(23, 5000));
        assertTrue(Unit.unitCount > 0);
        assertEquals(0, Game.starsEarned);
        assertEquals(25, MainGameCanvas.stage);
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
        assertEquals(0, MainGameCanvas.currentMap);
        openTheCamp();

        // The camp's buildings are razed (hit down to nothing, then hit once more).
        for (int i = 0; i < 2; i++) {
            for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
                if (t_Unit.type == 3 && !t_Unit.isDestroyed()) t_Unit.applyDamage(t_Unit.health() + 1, 0);
            }
            GameHarness.frames(5);
        }
        assertTrue("the result", GameHarness.waitFor(23, 15000));
        assertEquals(0, Unit.unitCount);
        assertTrue("the tutorial goes on", GameHarness.waitForStage(26, 5000));
    }
}
