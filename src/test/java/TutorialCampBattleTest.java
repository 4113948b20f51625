import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial's first camp (stage 25, map 2), in a game continued where it was saved: the
 * round opens with the blocking hint "Tap the field...", which taps dismiss and which is then
 * dropped; its time running out with buildings standing ends it in its result (state 23), lost,
 * and the camp is played again; the ten troops trained before it are sent by taps, and the round
 * ends in its result once the camp's buildings are down, or when its time runs out (a star for
 * half of them).
 */
public class TutorialCampBattleTest {
    static void openTheCamp() throws Exception {
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue("the camp", GameHarness.waitFor(14, 20000));
        assertEquals(2, MainGameCanvas.currentMap);
        // The blocking hint must be up before the two taps dismiss it.
        assertNotNull("the hint", Game.hint);

        // Its two texts, a tap each.
        GameHarness.tap(160, 100);
        GameHarness.tap(160, 100);
        // Thirty frames for the dismissed hint to be dropped.
        GameHarness.frames(30);
    }

    /** The player's troops still fighting (side 1, as the taps send them). */
    static int attackersLeft() {
        int t_Count = 0;
        for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
            // Counts type 4 units on side 1 that are still valid targets.
            if (t_Unit.type == 4 && t_Unit.stats[7] == 1 && Unit.isValidTarget(t_Unit)) t_Count++;
        }
        return t_Count;
    }

    @Test
    public void theCampBattleEndsInItsResult() throws Exception {
        // A new game played by keys and taps to stage 25 and saved there: a barracks, ten troops.
        GameHarness.startSaved("stage25");
        assertEquals(25, MainGameCanvas.stage);
        assertEquals(10, Inventory.getUnitStock(0));
        GameHarness.frames(10);
        openTheCamp();

        // Its five minutes run out (cut short here) before a troop is sent: lost, back in the town.
        Game.roundTime = 500;
        assertTrue("the result", GameHarness.waitFor(23, 5000));
        assertEquals(0, Game.starsEarned);
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
        assertEquals(25, MainGameCanvas.stage);
        assertEquals(10, Inventory.getUnitStock(0));
        openTheCamp();

        // The ten troops, sent by taps west of the camp.
        for (int i = 0; i < 14 && Game.spawnCount < 10; i++) {
            GameHarness.tap(37, 120);
            GameHarness.frames(4);
        }
        assertEquals(10, Game.spawnCount);
        // They bring its buildings down, or (as often) fall to its defenders with buildings standing,
        // and then its five minutes run out (cut short here): either way the round ends in its result.
        long t_End = System.currentTimeMillis() + 60000;
        // Stops at the result, when every attacker is down, or after a minute.
        while (MainGameCanvas.currentState == 14 && attackersLeft() > 0 && System.currentTimeMillis() < t_End) {
            GameHarness.frames(10);
        }
        // Buildings still stand: every troop must have fallen, and the time is cut short so the
        // round ends.
        if (MainGameCanvas.currentState == 14 && Unit.unitCount > 0) {
            assertEquals("the troops fell", 0, attackersLeft());
            Game.roundTime = 500;
        }
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        // Stars tell a win from a loss.
        if (Game.starsEarned > 0) {
            // Won (its buildings down, or half of them when the time ran out): the tutorial goes on.
            assertTrue("won: the tutorial goes on", GameHarness.waitForStage(26, 5000));
        } else {
            assertEquals("lost: the camp is played again", 25, MainGameCanvas.stage);
        }
    }
}
