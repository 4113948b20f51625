import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The town view (state 14): the camera starts on the headquarters, drawn where it stands; a tap
 * on the middle of a drawn building opens its panel, whose keys choose its actions (information,
 * move, its screen), and a tap on another building under it shows that one's panel; a building whose upgrade gems finish is drawn in its new look at once; a
 * moved building is drawn at its new place only; the arrows and a drag look around.
 */
public class TownViewTest {
    /** Holds a key of the phone down for p_Frames frames. */
    static void hold(int p_Code, int p_Frames) throws Exception {
        Graphics2.instance.keyPressed(p_Code);
        GameHarness.frames(p_Frames);
        // Three frames after the release let the game act on it before the next step.
        Graphics2.instance.keyReleased(p_Code);
        GameHarness.frames(3);
    }

    /** Taps the middle of the building as it is drawn on the screen (its sprite's frame, placed from its position). */
    static void tapOn(Unit p_Unit) throws Exception {
        Sprite t_Look = p_Unit.getMap();
        // Screen position plus the frame's offset plus half its size: the middle of the sprite as
        // drawn, not the unit's anchor.
        GameHarness.tap(Unit.toTileX(p_Unit.posX) + t_Look.getFrameX(0) + t_Look.getFrameWidth(0) / 2,
                Unit.toTileY(p_Unit.posY) + t_Look.getFrameY(0) + t_Look.getFrameHeight(0) / 2);
    }

    /** The colour of the screen's pixel (p_X, p_Y), as the headless host shows it. */
    static int pixel(int p_X, int p_Y) {
        int[] t_Rgb = new int[1];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(t_Rgb, 0, 1, p_X, p_Y, 1, 1);
        // Drops the alpha byte, so the value compares with a sprite's RGB colour.
        return t_Rgb[0] & 0xFFFFFF;
    }

    /**
     * A copy of the first three panel actions, so a later change to the panel cannot alter an
     * array already asserted.
     */
    static int[] panel() {
        int[] t_Actions = new int[3];
        System.arraycopy(GameEngine.panelActions, 0, t_Actions, 0, 3);
        return t_Actions;
    }

    @Test
    public void looksAroundSelectsMovesAndOpensBuildings() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5);
        Unit t_Hq = Unit.mainUnit;
        assertEquals("headquarters", 5, t_Hq.stats[0]);
        assertEquals("the camera starts on it", 160, Unit.toTileX(t_Hq.posX));
        int t_Y = Unit.toTileY(t_Hq.posY) + 4;
        // Four pixels below the anchor, a pixel the headquarters' sprite covers.
        assertEquals("drawn", t_Hq.getMap().color, pixel(164, t_Y));

        // Its panel: rank up, move, information; up twice and fire open the information.
        tapOn(t_Hq);
        assertSame(t_Hq, Unit.selectedUnit);
        assertArrayEquals(new int[] {7, 11, 12}, panel());
        GameHarness.key(-1);
        GameHarness.key(-1);
        GameHarness.key(-5);
        assertTrue("information", ScreenFlow.isRunning());
        assertSame(t_Hq, Core.detailEntity);
        assertTrue("health under its name", Core.primaryValue.startsWith("Health:"));
        GameHarness.frames(3);
        assertFalse("the detail drawn over the panel", Core.detailDirty);
        GameHarness.key(-7);
        assertFalse(ScreenFlow.isRunning());

        // Its upgrade (the information's left soft key), finished at once with gems (the panel's
        // speed-up, element 43 of layout 5): drawn in its new look on the next frames.
        tapOn(t_Hq);
        GameHarness.key(-1);
        GameHarness.key(-1);
        GameHarness.key(-5);
        // The left soft key on the information screen starts the upgrade.
        GameHarness.key(-6);
        assertTrue("upgrading", t_Hq.isBusy());
        GameHarness.tapElement(5, 43);
        assertFalse("finished with gems", t_Hq.isBusy());
        // Two frames are enough for the new look to show.
        GameHarness.frames(2);
        assertEquals("drawn after the speed-up", t_Hq.getMap().color, pixel(Unit.toTileX(t_Hq.posX) + 4, t_Y));

        // Move: the building follows the cursor the arrows move, and the right soft key places it.
        tapOn(t_Hq);
        GameHarness.key(-1);
        GameHarness.key(-5);
        assertTrue("moving", ShopScreen.isPurchaseActive());
        int t_X = t_Hq.posX;
        // Eight frames of the right arrow move the cursor, and with it the building, to the right.
        hold(-4, 8);
        assertTrue(t_Hq.posX > t_X);
        GameHarness.key(-7);
        assertFalse("placed", ShopScreen.isPurchaseActive());
        assertTrue(t_Hq.posX > t_X);
        GameHarness.key(-7);
        assertFalse("panel closed", ShopScreen.isBuyPending());
        assertEquals("drawn where it stands", t_Hq.getMap().color, pixel(Unit.toTileX(t_Hq.posX) + 4, t_Y));
        // Frame 0 of the ground sprites: the old place is redrawn as grass.
        assertEquals("the grass where it stood", Sprite2.spriteFrames[0].color, pixel(164, t_Y));

        // A barracks, bought and built: a tap on it while the headquarters' panel is open shows
        // its own panel, whose drawn first button opens its training (20).
        ShopScreen.applyItem(1, 0);
        Unit t_Barracks = Unit.selectedUnit;
        GameHarness.key(-7);
        t_Barracks.finishTurn();
        GameHarness.key(-7);
        tapOn(t_Hq);
        // The second tap goes to the barracks even though the headquarters' panel is still open.
        tapOn(t_Barracks);
        assertSame("a tap on the middle of the drawn barracks", t_Barracks, Unit.selectedUnit);
        assertArrayEquals(new int[] {9, 11, 12}, panel());
        GameHarness.tapElement(5, 8);
        assertTrue("training", GameHarness.waitFor(20, 5000));
        // Goes straight back to the town (state 14) rather than through the training screen's
        // keys.
        GameFlowController.changeState(14);
        assertTrue(GameHarness.waitFor(14, 5000));

        // Looking around: the arrows move the cursor, and the camera once it reaches the edge.
        int t_CameraX = MainGameCanvas.cameraX;
        hold(-4, 40);
        assertTrue("right", MainGameCanvas.cameraX > t_CameraX);
        t_CameraX = MainGameCanvas.cameraX;
        // Longer than the move right, since the cursor has to cross back from the right edge
        // before the camera follows.
        hold(-3, 60);
        assertTrue("left", MainGameCanvas.cameraX < t_CameraX);
        int t_CameraY = MainGameCanvas.cameraY;
        hold(-2, 40);
        assertTrue("down", MainGameCanvas.cameraY > t_CameraY);
        // Dragging the field right and down moves the view left and up.
        t_CameraX = MainGameCanvas.cameraX;
        t_CameraY = MainGameCanvas.cameraY;
        Graphics2.instance.pointerPressed(100, 100);
        for (int i = 1; i <= 5; i++) {
            GameHarness.frames(1);
            // Fifty pixels right and twenty-five down in five steps; the release is at the last
            // dragged point.
            Graphics2.instance.pointerDragged(100 + 10 * i, 100 + 5 * i);
        }
        Graphics2.instance.pointerReleased(150, 125);
        GameHarness.frames(10);
        assertTrue("drag", MainGameCanvas.cameraX < t_CameraX && MainGameCanvas.cameraY < t_CameraY);
    }
}
