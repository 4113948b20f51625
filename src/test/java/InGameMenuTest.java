import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu (state 10), opened from the town with the right soft key: its items, moving
 * through them, back to the town, and "restart", whose dialog (73) clears the progress and
 * loads the town again.
 */
public class InGameMenuTest {
    @Test
    public void theMenuMovesGoesBackAndRestartsTheGame() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.openMenu();
        // selectedItem holds the value from this array, not its index.
        assertArrayEquals(new int[] {1, 5, 11, 13, 7}, Game.menuItems);
        assertEquals(1, Game.selectedItem);
        GameHarness.key(-2);
        assertEquals(5, Game.selectedItem);
        GameHarness.key(-1);
        GameHarness.key(-4);
        assertEquals(7, Game.selectedItem);

        GameHarness.key(-7);
        assertTrue("back in the town", GameHarness.waitFor(14, 5000));

        GameHarness.openMenu();
        GameHarness.key(-1);
        assertEquals(13, Game.selectedItem);
        // A nonzero value, so the restart's clearing shows as 0 below.
        Core.experience = 123;
        GameHarness.key(-5);
        assertTrue("restart dialog", ShopScreen.isTransitionPending() && GameEngine.dialogId == 73);
        GameHarness.key(-6);
        // State 4 may already be over when this is checked, so being in the town also passes.
        assertTrue("loaded again", GameHarness.waitFor(4, 5000) || MainGameCanvas.currentState == 14);
        assertTrue("town", GameHarness.waitFor(14, 30000));
        assertEquals(0, Core.experience);
    }
}
