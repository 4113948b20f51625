import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The town's HUD (layout 3, GameLogic.drawStatusHud): the shop's and the store's buttons are drawn
 * where a tap presses them; the menu, opened with its key (M), draws its battle, menu and campaign
 * map buttons, and a tap on the drawn battle button opens the lord attacks (31).
 */
public class TownHudTest {
    /** The colour of the screen in the middle of element p_Element of the HUD. */
    static int colourAt(int p_Element) {
        // Element p_Element of layout 3, sampled in the middle of its rectangle (left, top, right,
        // bottom).
        int[] t_Rect = new int[4];
        TextRenderer.measureSlot(t_Rect, 3, p_Element, false, false, 0, 0);
        return TownViewTest.pixel((t_Rect[0] + t_Rect[2]) / 2, (t_Rect[1] + t_Rect[3]) / 2);
    }

    @Test
    public void theHudDrawsTheButtonsATapPresses() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
            GameHarness.key(-5);
        GameHarness.frames(5);
        // Frames 0 and 1 of sprite 3 are a button's plain and focused colours.
        int t_Button = MainGameCanvas.sprites[3].colorOf(0);
        int t_Focused = MainGameCanvas.sprites[3].colorOf(1);
        assertEquals("the shop", t_Button, colourAt(53));
        assertEquals("the store", t_Button, colourAt(14));
        // Element 66 is only drawn once the menu is open.
        assertNotEquals("no battle button while the menu is closed", t_Button, colourAt(66));
        // The store's button, drawn over a building, is the HUD's: its tap opens the store and
        // selects nothing under it.
        GameHarness.tapElement(3, 14);
        assertTrue("the store", GameHarness.waitFor(26, 5000));
        // Null: the tap went to the HUD, not to the building under the button.
        assertNull("nothing selected under the button", Unit.selectedUnit);
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));

        // Key code 109, the character 'm', opens the menu.
        GameHarness.key(109);
        GameHarness.frames(3);
        assertEquals("battle", t_Button, colourAt(66));
        assertEquals("menu", t_Button, colourAt(70));
        // The campaign map button holds the focus when the menu opens.
        assertEquals("the campaign map, focused", t_Focused, colourAt(72));
        GameHarness.tapElement(3, 66);
        assertTrue("the lord attacks", GameHarness.waitFor(31, 5000));
    }
}
