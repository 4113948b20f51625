/*
 * Every test here runs in one town, started once by startTown, so buildings, gold and selection
 * left by one test carry into the next, and JUnit fixes no order among them. build buys a building
 * through the shop, places it and completes it, returning the new unit. offers reads a panel's
 * action bits from GameEngine.slotMasks, using the row the catalog gives a building kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The town's rules: where a building may stand, collecting a producer's stock, and the catalog
 * (/5 12) giving each building the panel its code handles.
 */
public class TownRulesTest {
    @BeforeClass
    public static void startTown() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5);
    }

    /** Buys the building of shop tab p_Tab, row p_Row, places it and finishes building it. */
    static Unit build(int p_Tab, int p_Row) throws Exception {
        // applyItem leaves the bought building as Unit.selectedUnit, so it is read before the key
        // presses that place it.
        ShopScreen.applyItem(p_Tab, p_Row);
        Unit t_Unit = Unit.selectedUnit;
        GameHarness.key(-7);
        // finishTurn completes the construction at once, so the returned unit is a finished
        // building rather than one still being built.
        t_Unit.finishTurn();
        GameHarness.key(-7);
        return t_Unit;
    }

    static boolean offers(int p_Kind, int p_Action) {
        // findSlotMask gives -1 for a kind outside the catalog, and such a kind falls back to mask
        // row 1; the headquarters check below relies on this.
        int t_Mask = ShopScreen.findSlotMask(p_Kind);
        // Tests bit p_Action of the mask; offers(2, 9), for example, is true only when the bit
        // worth 512 is set in the barracks' row.
        return (GameEngine.slotMasks[t_Mask == -1 ? 1 : t_Mask] & 1 << p_Action) != 0;
    }

    @Test
    public void aBuildingStandsOnlyOnFreeCellsOfTheMap() throws Exception {
        // The camp is bought but not yet placed, so its placement checks can be tried first.
        ShopScreen.applyItem(1, 1);
        Unit t_Camp = Unit.selectedUnit;
        Unit t_Hq = Unit.mainUnit;
        int t_X = Unit.toIsoTileX(t_Hq.posX, t_Hq.posY);
        int t_Y = Unit.toIsoTileY(t_Hq.posX, t_Hq.posY);
        assertFalse("on the headquarters", t_Camp.canPlaceAt(t_X, t_Y));
        assertFalse("off the map", t_Camp.canPlaceAt(-1, t_Y));
        // One past the last row is off the map, so rows that can be valid run from 0 to
        // mapHeight() - 1.
        assertFalse("off the map", t_Camp.canPlaceAt(t_X, Unit.mapHeight()));
        assertTrue("where the shop put it", t_Camp.canPlaceAt(Unit.toIsoTileX(t_Camp.posX, t_Camp.posY),
                Unit.toIsoTileY(t_Camp.posX, t_Camp.posY)));

        // Dragged toward the headquarters, the camp stops before it and the view stays; then placed.
        int t_CameraX = MainGameCanvas.cameraX;
        // The drag runs in screen coordinates from the camp to the headquarters.
        int t_FromX = Unit.toTileX(t_Camp.posX);
        int t_FromY = Unit.toTileY(t_Camp.posY);
        int t_ToX = Unit.toTileX(t_Hq.posX);
        int t_ToY = Unit.toTileY(t_Hq.posY);
        Graphics2.instance.pointerPressed(t_FromX, t_FromY);
        for (int i = 1; i <= 10; i++) {
            GameHarness.frames(1);
            // Step i moves i tenths of the way; going from x 100 to x 160, step 5 lands at 130.
            // The frame before each step lets the game take in every move.
            Graphics2.instance.pointerDragged(t_FromX + (t_ToX - t_FromX) * i / 10, t_FromY + (t_ToY - t_FromY) * i / 10);
        }
        GameHarness.frames(3);
        assertEquals("the view stays", t_CameraX, MainGameCanvas.cameraX);
        // The camp ends on a placeable spot that is not the headquarters' tile.
        assertTrue(t_Camp.canPlace(t_Camp.posX, t_Camp.posY));
        assertFalse(Unit.toIsoTileX(t_Camp.posX, t_Camp.posY) == t_X && Unit.toIsoTileY(t_Camp.posX, t_Camp.posY) == t_Y);
        GameHarness.key(-7);
        assertFalse("placed", ShopScreen.isPurchaseActive());
        // The pointer is released only after placing, then given frames, so no press is still held
        // when the next test starts.
        Graphics2.instance.pointerReleased(t_ToX, t_ToY);
        GameHarness.frames(3);
    }

    @Test
    public void aTapCollectsAProducersStockUnlessTheStorageIsFull() throws Exception {
        Unit t_Mine = build(3, 0);
        GameScreens.setCamera(t_Mine, true);
        GameHarness.frames(3);
        // Subtracting the current value of stat 0 brings it to 0, so the collected stock shows as
        // exactly 1.
        GameLogic.applyDelta(0, -GameLogic.readStat(0));
        t_Mine.setStock(1);
        GameHarness.tap(Unit.toTileX(t_Mine.posX), Unit.toTileY(t_Mine.posY));
        assertEquals(1, GameLogic.readStat(0));
        assertEquals(0, t_Mine.getStock());
        assertFalse("collected, no panel", ShopScreen.isBuyPending());

        // Adding the sum of the slot values makes stat 0 at least that sum, which the tap below
        // treats as full storage.
        GameLogic.applyDelta(0, GameLogic.sumSlotValues(0));
        t_Mine.setStock(1);
        GameHarness.tap(Unit.toTileX(t_Mine.posX), Unit.toTileY(t_Mine.posY));
        assertEquals("storage full", 1161, GameEngine.dialogId);
        // Full storage keeps the stock at 1 instead of collecting it.
        assertEquals(1, t_Mine.getStock());
        // Its close button (layout 31, element 7).
        int[] t_Rect = new int[4];
        TextRenderer.measureSlot(t_Rect, 31, 7, false, false, 0, 0);
        // Taps the middle of the measured rectangle; for a rect of 40, 60, 100, 80 the tap lands
        // at 70, 70.
        GameHarness.tap((t_Rect[0] + t_Rect[2]) / 2, (t_Rect[1] + t_Rect[3]) / 2);
        assertFalse("closed", GameEngine.dialogShown);
    }

    @Test
    public void eachBuildingsPanelOpensWhatItsCodeHandles() throws Exception {
        assertTrue("barracks: training", offers(2, 9));
        assertTrue("camp: troops", offers(16, 8));
        assertTrue("laboratory: research", offers(3, 4));
        assertTrue("war camp: the army", offers(9, 3));
        assertTrue("producers: collect", offers(18, 5) && offers(6, 6));
        assertTrue("headquarters, not in the catalog: a builder", ShopScreen.findSlotMask(5) == -1 && offers(5, 7));
        // Every mask row must have 2 to 4 bits set.
        for (int t_Mask = 0; t_Mask < GameEngine.slotMasks.length; t_Mask++) {
            int t_Count = Integer.bitCount(GameEngine.slotMasks[t_Mask]);
            assertTrue("a panel has 2 to 4 buttons", t_Count >= 2 && t_Count <= 4);
        }
        // The building screens GameLogic opens for a selected building agree with the panels.
        Unit t_Barracks = build(1, 0);
        Unit t_Laboratory = build(1, 2);
        Unit t_WarCamp = build(2, 4);
        assertTrue(t_Barracks.isTower() && t_Laboratory.isGate() && t_WarCamp.isMine());
        // findByKind(16) must return a unit here, so a kind-16 building has to exist in the shared
        // town by this point.
        assertTrue(Unit.findByKind(16).isHero());
        // Every catalog building has a footprint from its table.
        for (int t_Row = 8; t_Row < GameEngine.itemTable.length; t_Row++) {
            int[] t_Entry = GameEngine.itemTable[t_Row];
            assertTrue("kind " + t_Entry[2], BattleTownLogic.getScaledStat(t_Entry[0], t_Entry[1]) > 0);
        }
    }
}
