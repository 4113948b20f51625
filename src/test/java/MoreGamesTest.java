import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "More games" in the in-game menu: the catalogue is never available, so neither of its
 * entries (3, 9) is shown or reached, and the menu goes on working around them.
 */
public class MoreGamesTest {
    @Test
    public void theMenuWorksWithoutMoreGames() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.openMenu();
        GameHarness.frames(3);
        // An entry whose x is at or past the screen width is never seen.
        assertTrue("entry 9 off the screen", TextRenderer.getSlotValue(7, 9, 2) >= Graphics2.getScreenWidth());
        assertFalse("entry 3 hidden", TextRenderer.isVisibleSlot(7, 3) && TextRenderer.getSlotValue(7, 3, 14) == 0);

        GameHarness.key(-2);
        assertEquals(5, Game.selectedItem);
        // Right from entry 5 would lead toward more games, so the focus must stay on 5.
        GameHarness.key(-4);
        assertEquals("no way right to more games", 5, Game.selectedItem);
        // Seven moves down walk the menu's entries, and none may land on 3 or 9.
        for (int i = 0; i < 7; i++) {
            GameHarness.key(-2);
            assertTrue(Game.selectedItem != 3 && Game.selectedItem != 9);
        }
        GameHarness.key(-4);
        GameHarness.key(-5);
        assertTrue("about", GameHarness.waitFor(33, 5000));
    }
}
