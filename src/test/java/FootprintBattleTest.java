import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A campaign stage's buildings are fought where their footprint is: troops approach a building's
 * footprint (Unit.getAdjacentPoints, from its position to (width + height) cells right of it), and
 * its hit box (/7, Sprite.getTaggedBounds) lies on that footprint, so troops sent by a held tap at
 * the east side of a two-by-two building (kind 10, south-west of the headquarters) bring it down.
 */
public class FootprintBattleTest {
    @Test
    public void troopsSentAtATwoByTwoBuildingFromItsEastBringItDown() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.frames(10);
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        // The two left soft key presses lead to the battle of the stage checked below (map 2).
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue("the stage's battle", GameHarness.waitFor(14, 20000));
        assertEquals(2, MainGameCanvas.currentMap);
        Unit t_Building = null;
        // The last building of kind 10 in the list is taken.
        for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
            if (t_Unit.type == 3 && t_Unit.stats[0] == 10) t_Building = t_Unit;
        }
        assertNotNull(t_Building);
        assertEquals("two by two", 2, t_Building.getWidth());
        assertEquals("two by two", 2, t_Building.getHeight());

        // A held tap 16 px east of its footprint's east corner, on its row.
        int t_X = Unit.toTileX(t_Building.posX) + (t_Building.getWidth() + t_Building.getHeight()) * Unit.tileWidth() + 16;
        int t_Y = Unit.toTileY(t_Building.posY);
        Graphics2.instance.pointerPressed(t_X, t_Y);
        // The press lasts 40 frames, so it counts as held rather than as a tap.
        GameHarness.frames(40);
        Graphics2.instance.pointerReleased(t_X, t_Y);
        assertTrue("troops sent", Game.spawnCount > 0);
        // A 30 s wall-clock limit ends the wait either way. The assertion after it decides the
        // result.
        long t_End = System.currentTimeMillis() + 30000;
        // Brought down: dying or down (Unit.isSpecialState, states 6 and 7).
        while (!t_Building.isSpecialState() && System.currentTimeMillis() < t_End) {
            GameHarness.frames(10);
        }
        assertTrue("brought down", t_Building.isSpecialState());
    }
}
