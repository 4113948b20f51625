import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet paused and started again: in the town, losing focus opens the in-game menu; the
 * menu stays through another pause; its quit dialog (39), confirmed, ends the MIDlet through its
 * destroyApp, which times the next lord attack.
 */
public class MidletLifecycleTest {
    @Test
    public void pauseResumeOpensTheMenuAndQuitEndsTheMidlet() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.frames(10);
        // A blocking hint would take the keys used below.
        if (Game.hint != null && Game.hint.isBlocking()) GameHarness.key(-5);
        // A stage won and lords may attack (LordAttackTest plays this): leaving times the next attack.
        MainGameCanvas.slotStates[0] = 3;
        MainGameCanvas.lordAttacksEnabled = true;

        GloftTCMP.instance.pauseApp();
        assertTrue(Game.paused);
        // The wait lets a frame already in progress finish before the counter is read.
        Thread.sleep(100);
        int frame = Graphics2.frameCounter;
        Thread.sleep(300);
        assertEquals("no frames while paused", frame, Graphics2.frameCounter);
        GloftTCMP.instance.startApp();
        assertTrue("menu", GameHarness.waitFor(10, 5000));

        // A pause and start while in the menu keep the menu open.
        GloftTCMP.instance.pauseApp();
        GloftTCMP.instance.startApp();
        GameHarness.frames(10);
        assertEquals(10, MainGameCanvas.currentState);

        GameHarness.key(-6);
        assertTrue("quit dialog", ShopScreen.isTransitionPending() && GameEngine.dialogId == 39);
        // The key goes straight to the game with no release. key() would wait for frames after the
        // MIDlet has ended.
        Graphics2.instance.keyPressed(-6);
        long end = System.currentTimeMillis() + 5000;
        while (Graphics2.instance.running && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse("ended", Graphics2.instance.running);
        // Only destroyApp sets the delay. This checks that the quit went through it.
        assertTrue("the next lord attack is scheduled", MainGameCanvas.lordAttackDelay > 0);
    }
}
