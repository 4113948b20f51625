import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules the menu screens rest on: a pause and an immediate resume leave one frame thread; the
 * restart dialog answered "no" keeps the progress; a scrolling text that has left its box
 * starts again below it.
 */
public class MenuRulesTest {
    @Test
    public void menuRules() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.openMenu();

        // The start comes right after the pause, before the paused thread has ended. Only one
        // frame loop may remain.
        GloftTCMP.instance.pauseApp();
        GloftTCMP.instance.startApp();
        GameHarness.frames(5);
        assertEquals("frame threads", 1, frameThreads());

        GameHarness.key(-1);
        assertEquals(13, Game.selectedItem);
        Core.experience = 123;
        GameHarness.key(-5);
        assertTrue("restart dialog", ShopScreen.isTransitionPending());
        // -7 answers "no": the dialog closes, the menu stays, and the progress is kept.
        GameHarness.key(-7);
        GameHarness.frames(5);
        assertFalse(ShopScreen.isTransitionPending());
        assertEquals(10, MainGameCanvas.currentState);
        assertEquals(123, Core.experience);

        GameHarness.key(-4);
        GameHarness.key(-5);
        assertTrue("about", GameHarness.waitFor(33, 5000));
        // 1000 puts the text far past its box. After a few frames it must start again below.
        TextRenderer.setValue(42, 1, 16, 1000);
        GameHarness.frames(3);
        short offset = TextRenderer.getSlotValue(42, 1, 16);
        // The offset must lie between minus the box's height (field 6) and 0.
        assertTrue("again below the box: " + offset, offset < 0 && offset >= -TextRenderer.getSlotValue(42, 1, 6));
    }

    static int frameThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                // This counts stack frames of Graphics2.run. The class name has no package.
                if (element.getClassName().equals("Graphics2") && element.getMethodName().equals("run")) count++;
            }
        }
        return count;
    }
}
