import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A selected defence shows its reach: its white ring is drawn around the building where the
 * camera shows it, also once the view has been dragged away from where the town was loaded.
 */
public class DefenceRangeTest {
    /**
     * Each step runs whole frames in between, so the game loop sees each input before the next
     * check.
     */
    @Test
    public void theRingOfASelectedDefenceIsDrawnAroundItAfterTheViewMoved() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5);
        Unit t_Defence = null;
        // The last matching unit is kept. With no match it stays null, and the tap and assertSame
        // below then fail.
        for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
            if (t_Unit.type == 3 && t_Unit.stats[0] == 1) t_Defence = t_Unit;
        }
        // Dragging the field right moves the view left, and the defence to the screen's middle.
        int t_CameraX = MainGameCanvas.cameraX;
        Graphics2.instance.pointerPressed(100, 100);
        // Eight moves of 20 px, one frame apart, carry the pointer from 100 to 260, where it is
        // released.
        for (int i = 1; i <= 8; i++) {
            GameHarness.frames(1);
            Graphics2.instance.pointerDragged(100 + 20 * i, 100);
        }
        Graphics2.instance.pointerReleased(260, 100);
        GameHarness.frames(10);
        assertTrue("the view moved", MainGameCanvas.cameraX < t_CameraX);
        TownViewTest.tapOn(t_Defence);
        assertSame(t_Defence, Unit.selectedUnit);
        GameHarness.frames(3);

        // The ring's top stands above the middle of the footprint, half the ring's squashed height up.
        int t_X = Unit.toTileX(t_Defence.posX) + t_Defence.getWidth() * Unit.tileWidth();
        // A radius of 130 gives 130 * 2 * 18 / 26 / 2 = 90 px above the row. Integer division
        // truncates at each step.
        int t_Top = Unit.toTileY(t_Defence.posY) - t_Defence.getRangeRadius() * 2 * 18 / 26 / 2;
        boolean t_Ring = false;
        // One pixel above and below is also accepted, to allow for that rounding.
        for (int t_Y = t_Top - 1; t_Y <= t_Top + 1; t_Y++) {
            t_Ring |= TownViewTest.pixel(t_X, t_Y) == 0xFFFFFF;
        }
        assertTrue("the ring's top at (" + t_X + ", " + t_Top + ")", t_Ring);
    }
}
