import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch on the menu screens: a tap ends the splash, the sound question's "yes" button answers
 * it, and the back buttons of the in-game menu, options, help and about, and the quit dialog's
 * cancel button, each go back.
 */
public class MenuTouchTest {
    @Test
    public void tapsOnTheButtonsOfTheMenuScreens() throws Exception {
        GameHarness.start(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        assertTrue("splash", GameHarness.waitFor(2, 20000));
        // Any tap ends the splash. This one is at the middle of the 320x240 screen.
        GameHarness.tap(160, 120);
        assertTrue("sound question", GameHarness.waitFor(3, 3000));
        // Element 1 of layout 1 is the "yes" button. The 100 volume below shows it answered yes.
        GameHarness.tapElement(1, 1, 0, 0);
        assertTrue("town", GameHarness.waitFor(14, 30000));
        assertEquals(100, Game.musicVolume);

        GameHarness.openMenu();
        // The in-game menu's back button returns straight to the town.
        GameHarness.tapElement(7, 22, 0, 0);
        assertTrue("town", GameHarness.waitFor(14, 5000));

        GameHarness.openMenu();
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertTrue("options", GameHarness.waitFor(11, 5000));
        GameHarness.tapElement(10, 20, 0, 0);
        assertTrue("menu", GameHarness.waitFor(10, 5000));

        // The selection is still on options, so two downs reach help.
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertTrue("help", GameHarness.waitFor(34, 5000));
        GameHarness.tapElement(39, 15, 0, 0);
        assertTrue("menu", GameHarness.waitFor(10, 5000));

        GameHarness.key(-4);
        GameHarness.key(-5);
        assertTrue("about", GameHarness.waitFor(33, 5000));
        // About's back button returns to the menu.
        GameHarness.tapElement(42, 2, 0, 0);
        assertTrue("menu", GameHarness.waitFor(10, 5000));

        GameHarness.key(-6);
        assertTrue("quit dialog", ShopScreen.isTransitionPending());
        // Cancel closes the dialog. The MIDlet keeps running and the menu stays.
        GameHarness.tapElement(15, 3, 0, 0);
        assertFalse("dialog closed", ShopScreen.isTransitionPending());
        assertTrue(Graphics2.instance.running);
        assertEquals(10, MainGameCanvas.currentState);
    }
}
