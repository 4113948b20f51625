import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A closed dialog leaves nothing behind: the screen below is drawn again. The shop's "Not enough
 * resources" (181), declined over a building's detail in the town, leaves the detail as it was;
 * the troop detail, closed over the research list (state 28), and 181 declined in the barracks
 * (state 20) leave the screen as it draws whole.
 */
public class ClosedDialogTest {
    /** The headless display's pixels, a few frames on. */
    static int[] screen() throws Exception {
        GameHarness.frames(3);
        // The display is 320 by 240; getRGB fills the array row by row with a scanline of 320.
        int[] t_Rgb = new int[320 * 240];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(t_Rgb, 0, 320, 0, 0, 320, 240);
        return t_Rgb;
    }

    @Test
    public void theScreenBelowIsDrawnAgain() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        Unit t_Barracks = GameHarness.build(1, 0);
        Unit t_Laboratory = GameHarness.build(1, 2);
        // Emptying the wallet makes the upgrade meet dialog 181.
        GameLogic.applyDelta(0, -GameLogic.readStat(0));
        Unit.selectedUnit = Unit.mainUnit;
        ScreenFlow.setRunning(true);
        ScreenFlow.selectUnit(Unit.mainUnit);
        // Captured before the dialog opens, to compare with the screen after it is declined.
        int[] t_Below = screen();
        GameHarness.key(-6); // upgrade
        assertEquals("not enough resources", 181, GameEngine.pendingAction);
        GameHarness.key(-7);
        assertFalse("declined", ShopScreen.isActionPending());
        assertArrayEquals("the building's detail", t_Below, screen());
        GameHarness.key(-7);

        Unit.selectedUnit = t_Laboratory;
        ShopScreen.saveSlotAction(true);
        GameFlowController.changeState(28);
        assertTrue(GameHarness.waitFor(28, 5000));
        GameHarness.key(-5);
        assertTrue("troop detail", BattleTownLogic.isMenuOpen());
        GameHarness.key(-7);
        assertFalse(BattleTownLogic.isMenuOpen());
        int[] t_Now = screen();
        // Forces a full redraw: what the closed detail left must equal a fresh drawing of the
        // list.
        MainGameCanvas.screenDrawn = false;
        assertArrayEquals("the research list", screen(), t_Now);
        GameHarness.key(-7);

        Unit.selectedUnit = t_Barracks;
        ShopScreen.saveSlotAction(true);
        GameFlowController.changeState(20);
        BattleTownLogic.selectUnit(t_Barracks);
        assertTrue(GameHarness.waitFor(20, 5000));
        // The wallet is emptied after the barracks' screen has opened, so training, not entering,
        // meets dialog 181.
        GameLogic.applyDelta(0, -GameLogic.readStat(0));
        t_Below = screen();
        GameHarness.key(-5); // train
        assertEquals("not enough resources", 181, GameEngine.pendingAction);
        GameHarness.key(-7);
        assertArrayEquals("the barracks", t_Below, screen());
    }
}
