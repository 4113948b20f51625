import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop (state 19): opened from the town's HUD, its tabs and items browsed with the keys, each
 * item the keys select named under the cells by its own name (two items of a tab, two names), a
 * building bought with gold: it is paid, the game returns to the town with it placed, a tap on
 * the field moves it, and a tap on the move menu's drawn OK places it where it stands and puts
 * the worker on it. A tap on a panel's button is the panel's: the building under it stays
 * unselected. Placing a second one while the worker is busy asks for a speed-up (199), which
 * gems pay: the first building is finished and the second started. An OK refused on a taken spot
 * leaves the building where it stood. A gold refill (the first thing bought) is paid in gems: all
 * the gold it gives is added.
 */
public class ShopPurchaseTest {
    /** The pixels of the selected item's name, as the headless display shows it (layout 4, label 68). */
    static int[] nameShown() throws Exception {
        // Three frames let the label show the current selection's name.
        GameHarness.frames(3);
        short[] t_Label = MainGameCanvas.frames[4][68];
        // Label fields 2 and 3 are taken as x and y, 5 and 6 as width and height, in the order
        // getRGB takes them.
        int[] t_Rgb = new int[t_Label[5] * t_Label[6]];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(t_Rgb, 0, t_Label[5], t_Label[2], t_Label[3], t_Label[5], t_Label[6]);
        return t_Rgb;
    }

    /**
     * Opens the shop, moves right p_Tab tabs, goes down into the items, then right p_Row items.
     * The select key returns to the town with the bought building selected.
     */
    static Unit buy(int p_Tab, int p_Row) throws Exception {
        GameHarness.tapElement(3, 53, 0, 0);
        assertTrue("shop", GameHarness.waitFor(19, 5000));
        for (int i = 0; i < p_Tab; i++)
            GameHarness.key(-4);
        GameHarness.key(-2);
        int[] t_FirstName = nameShown();
        for (int i = 0; i < p_Row; i++)
            GameHarness.key(-4);
        // Row 0 has no second name to compare, so the check passes for it.
        assertFalse("item 0 and item " + p_Row + " of tab " + p_Tab + " under two names",
                p_Row > 0 && java.util.Arrays.equals(t_FirstName, nameShown()));
        assertEquals("tab", p_Tab, GameEngine.currentTab);
        assertEquals("item", p_Row, GameEngine.selectedItem);
        GameHarness.key(-5);
        assertTrue("town", GameHarness.waitFor(14, 5000));
        return Unit.selectedUnit;
    }

    @Test
    public void aBuildingBoughtInTheShopIsPaidPlacedAndBuilt() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
            GameHarness.key(-5);
        // A refill (tab 0, row 0: gold) is paid in gems, not in the gold it gives.
        GameHarness.tapElement(3, 53, 0, 0);
        assertTrue("shop", GameHarness.waitFor(19, 5000));
        GameHarness.key(-2);
        int gold = GameLogic.readStat(0);
        int gemsBefore = GameLogic.readStat(2);
        // The gold that tab 0, row 0 gives, and its gem price; both must be above 0 for the check
        // to mean anything.
        int amount = BattleTownLogic.getTableEntry(0, 0, 2, 0);
        int gemPrice = BattleTownLogic.getAdjustedValue(0, 0, 0);
        assertTrue("a refill to buy", amount > 0 && gemPrice > 0);
        GameHarness.key(-5);
        // Gold grows by the whole amount: none of it pays for the refill.
        assertEquals("gold", gold + amount, GameLogic.readStat(0));
        assertEquals("gems", gemsBefore - gemPrice, GameLogic.readStat(2));
        GameHarness.key(-7);
        assertTrue("town", GameHarness.waitFor(14, 5000));

        int kind = ShopScreen.findItemId(1, 2);
        // The wallet stat this item is paid from, read so the check holds whatever currency it
        // costs.
        int stat = BattleTownLogic.getAltTableValue(1, 2, 0);
        int price = BattleTownLogic.getAdjustedValue(1, 2, 0);
        int wallet = GameLogic.readStat(stat);
        Unit first = buy(1, 2);
        assertEquals(kind, first.stats[0]);
        assertEquals(1, Unit.countUnitsOfType(kind));
        assertEquals(wallet - price, GameLogic.readStat(stat));
        // Guarded with a purchase still active means it is being placed and not yet built.
        assertTrue("being placed", first.isGuarded() && ShopScreen.isPurchaseActive());
        // A tap on the field takes it there, below where the headquarters' panel has its first button.
        GameHarness.tapElement(5, 8);
        assertTrue("under the tap", first.isUnderCursor(3));
        int x = first.posX;
        int y = first.posY;
        // The drawn OK places it where it stands: the tap is the menu's, not the field's.
        GameHarness.tapElement(5, 31);
        assertFalse("placed", first.isGuarded());
        // The OK does not move it: the position is the one the field tap gave.
        assertEquals("where it stood", x, first.posX);
        assertEquals("where it stood", y, first.posY);
        assertTrue("building", first.isActive2());
        // Rank 0: the only worker is busy, which makes the second placement ask for a speed-up.
        assertEquals("worker busy", 0, GameLogic.getRank());
        GameHarness.key(-7); // closes the panel the placed building opened

        // The headquarters' panel: a tap on its first button is the panel's, and selects nothing under it.
        Unit hq = Unit.mainUnit;
        // Tapped one tile in from the headquarters' position, so the tap selects it.
        GameHarness.tap(Unit.toTileX(hq.posX) + 1, Unit.toTileY(hq.posY) + 1);
        assertSame(hq, Unit.selectedUnit);
        GameHarness.tapElement(5, 8);
        assertSame("the panel's tap", hq, Unit.selectedUnit);
        GameHarness.key(-7); // declines the builder it offers
        GameHarness.key(-7); // closes the panel

        Unit second = buy(2, 1);
        GameHarness.tapElement(5, 31);
        assertEquals("speed-up", 199, GameEngine.pendingAction);
        int gems = GameLogic.readStat(2);
        // The gem cost is coded from the time left and the whole duration, both read just before
        // paying.
        int cost = GameLogic.getCodedValue(first.getActionDuration() - first.getElapsedSeconds(),
                first.getActionDuration());
        // The left soft key accepts the speed-up.
        GameHarness.key(-6);
        assertEquals(gems - cost, GameLogic.readStat(2));
        assertFalse("finished", first.isActive2());
        assertTrue("second building", !second.isGuarded() && second.isActive2());

        // A barracks placed where it starts, and the next building starts on a spot its OK refuses
        // (119): it stays there, and after a tap on a free cell the drawn OK places it there.
        GameHarness.key(-7);
        // Its speed-up is paid too (the left soft key), so the worker is free before the third
        // building.
        buy(1, 0);
        GameHarness.tapElement(5, 31);
        GameHarness.key(-6);
        GameHarness.key(-7);
        Unit third = buy(2, 2);
        x = third.posX;
        y = third.posY;
        GameHarness.tapElement(5, 31);
        // Frames let the refusal banner come up before it is read.
        GameHarness.frames(10);
        assertEquals("refused", 119, Game.bannerTextId);
        assertEquals("where it stood", x, third.posX);
        assertEquals("where it stood", y, third.posY);
        GameHarness.tap(90, 130);
        assertTrue("moved by the tap", third.posX != x || third.posY != y);
        x = third.posX;
        y = third.posY;
        GameHarness.tapElement(5, 31);
        // The left soft key answers what the OK asks before the building is placed.
        GameHarness.key(-6);
        assertFalse("placed", third.isGuarded());
        assertEquals("where the tap put it", x, third.posX);
        assertEquals("where the tap put it", y, third.posY);
    }
}
