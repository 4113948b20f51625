import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Played in order on one game: once the third campaign stage is won, lords may attack the
 * town; an attack timed while the player is away opens the lord list (state 31) on the return,
 * where it is resolved without a fight (button 14) and its losses are kept in the lord's slot
 * and saved; back leaves the list for the town. With two lords listed, a tap on no button
 * presses none, a tap closes a row's hint and does nothing else, and a tap on the second row's
 * button draws it at the top, where its drawn fight fights that lord's stage from the list with
 * the army the town's camps give, placed by touch; won, it defeats him.
 * Button 15 ransoms a city; the keys then move over the rows that remain. A city the lord
 * took again, played from the campaign map and won, adds the stars it gains to stat 7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LordAttackTest {
    static int s_City;

    /** The pixels of the list's first place (layout 36, row 12), as the headless display shows them. */
    static int[] topRow() {
        short[] t_Row = MainGameCanvas.frames[36][12];
        int t_Height = MainGameCanvas.rowHeight;
        int[] t_Rgb = new int[320 * t_Height];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(t_Rgb, 0, 320, 0, t_Row[3], 320, t_Height);
        return t_Rgb;
    }

    @BeforeClass
    public static void startInTheTown() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
    }

    @Test
    public void a_aLordAttackOnTheTownIsResolved() throws Exception {
        // The first three stages won, as their results leave them.
        MainGameCanvas.slotStates[0] = 3;
        MainGameCanvas.slotStates[1] = 2;
        MainGameCanvas.slotStates[2] = 1;
        MainGameCanvas.slotStates[3] = 4;
        GameHarness.tapElement(3, 57);
        assertTrue("missions", GameHarness.waitFor(30, 5000));
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));
        assertTrue("lords may attack now", MainGameCanvas.lordAttacksEnabled);
        assertFalse("the new town's shield is gone", GameLogic.isShieldActive());
        GameHarness.key(-5);

        // The next attack is timed when the player leaves (5 s apart with the fast timer).
        MainGameCanvas.fastLordTimer = true;
        GameHarness.tapElement(3, 57);
        assertTrue(GameHarness.waitFor(30, 5000));
        LevelLoader.scheduleLordAttack();
        Thread.sleep(6000);
        GameHarness.key(-7);
        assertTrue("the lord list opens by itself", GameHarness.waitFor(31, 10000));
        assertEquals(1, MainGameCanvas.lordSlotCount);
        assertEquals("a pending attack", 0, LevelLoader.getSlotField(0, 0));
        assertTrue("the town's shield after the attack", GameLogic.getShieldCharge() > 14000);

        GameHarness.key(-5); // the attack's notice
        GameHarness.frames(30);
        // The town entered again with the attack still pending (as after a reload; back only
        // asks dialog 471 then): its entry opens the list again.
        GameFlowController.changeState(14);
        GameHarness.frames(20);
        assertEquals("the list again", 31, MainGameCanvas.currentState);
        // This roll (86 of 100; the defence is lost on 50 or less) takes no city.
        Graphics2.random.setSeed(1);
        GameHarness.key(-5);
        GameHarness.frames(10);
        int t_Outcome = LevelLoader.getSlotField(0, 0);
        assertTrue("resolved: lost attack or lost defence", t_Outcome == 1 || t_Outcome == 2);
        assertTrue("a revenge stage", LevelLoader.getSlotField(0, 5) >= 0);
        byte[] t_Saved = Graphics2.readRecord("TC");
        assertEquals(t_Outcome, Graphics2.readInt(t_Saved, 1086));

        // Back leaves the list for the town, not for the in-game menu.
        GameHarness.key(-7);
        GameHarness.frames(10);
        assertEquals("back in the town", 14, MainGameCanvas.currentState);

        // A second attack, once the shield is down, takes slot 0 (the first moves to slot 1);
        // this roll (9) loses the defence and a city.
        GameLogic.resetShield();
        GameHarness.tapElement(3, 57);
        assertTrue(GameHarness.waitFor(30, 5000));
        LevelLoader.scheduleLordAttack();
        MainGameCanvas.lordAttackTimerStart -= 10;
        GameHarness.key(-7);
        assertTrue("the second attack", GameHarness.waitFor(31, 10000));
        assertEquals(2, MainGameCanvas.lordSlotCount);
        Graphics2.random.setSeed(2);
        GameHarness.key(-5);
        GameHarness.frames(10);
        s_City = LevelLoader.getSlotField(0, 3);
        assertEquals("a lost defence", 2, LevelLoader.getSlotField(0, 0));
        assertEquals("the city is the lord's", 0, MainGameCanvas.slotStates[s_City]);
        GameHarness.key(-5); // the defence tip
        GameHarness.frames(30);
    }

    @Test
    public void b_aTapOnTheSecondRowFightsThatLordFromTheList() throws Exception {
        // A tap on the first row where it draws no button presses none.
        GameHarness.tap(120, 110);
        GameHarness.frames(10);
        assertEquals("no button pressed", 31, MainGameCanvas.currentState);
        assertFalse(MainGameCanvas.stateChangePending);

        // The first row's hint (16) is closed by the next tap, which acts on nothing under it.
        GameHarness.tapElement(36, 16);
        assertTrue("the hint", MainGameCanvas.hintVisible);
        // The second row (the first attack's lord, a lost attack) is drawn 172 px below the first:
        // the top of its buttons shows at the list's foot.
        int[] t_Button = new int[4];
        TextRenderer.measureSlot(t_Button, 36, 15, false, false, 0, 172);
        int t_Foot = MainGameCanvas.listRect[1] + MainGameCanvas.listRect[3];
        GameHarness.tap((t_Button[0] + t_Button[2]) / 2, (t_Button[1] + t_Foot) / 2);
        assertFalse("the hint closed", MainGameCanvas.hintVisible);
        assertEquals("nothing else", 0, MainGameCanvas.selectedSlot);
        // A tap on its button 15 (a sound for a lost attack) selects it and scrolls it to the top,
        // where the list draws it; the fight button drawn there fights that lord's stage from the
        // list, with the room the town's army camps give: the army is deployed by a held touch and
        // wins it.
        int[] t_Top = topRow();
        GameHarness.tap((t_Button[0] + t_Button[2]) / 2, (t_Button[1] + t_Foot) / 2);
        GameHarness.frames(3);
        assertFalse("the second row drawn at the top", java.util.Arrays.equals(t_Top, topRow()));
        GameHarness.tapElement(36, 14);
        assertTrue("the lord's stage", GameHarness.waitFor(14, 20000));
        assertEquals(2 + LevelLoader.getSlotField(1, 5), MainGameCanvas.currentMap);
        Graphics2.instance.pointerPressed(60, 40);
        GameHarness.frames(80);
        Graphics2.instance.pointerReleased(60, 40);
        assertTrue("units placed", Game.spawnCount > 0);
        long t_End = System.currentTimeMillis() + 60000;
        while (Unit.unitCount > 0 && System.currentTimeMillis() < t_End) {
            GameHarness.frames(5);
        }
        // Its result completes that lord's slot, which holds no city after a lost attack.
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        assertEquals("the lord defeated", 3, LevelLoader.getSlotField(1, 0));
        assertEquals(2, LevelLoader.getSlotField(0, 0));
        assertFalse(MainGameCanvas.lordBattleStarted);
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
    }

    @Test
    public void c_aRansomLeavesTheKeysOnTheRowsThatRemain() throws Exception {
        // In the list again, button 15 (down) ransoms the city; the keys then move over the one
        // row left, and the defeated lord is dropped when the list is left.
        GameHarness.frames(10);
        GameHarness.tapElement(3, 66);
        assertTrue(GameHarness.waitFor(31, 5000));
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertEquals("the city ransomed", 1, MainGameCanvas.slotStates[s_City]);
        assertEquals(1, MainGameCanvas.lordSlotCount);
        assertEquals(3, LevelLoader.getSlotField(0, 0));
        GameHarness.key(-2);
        GameHarness.key(-2);
        assertEquals("the row left", 0, MainGameCanvas.selectedSlot);
        GameHarness.key(-7);
        assertEquals(0, MainGameCanvas.lordSlotCount);
    }

    @Test
    public void d_aCityWonBackFromTheMapAddsTheStarsItGains() throws Exception {
        // Another attack, once the shield is down, loses the defence and a city, as in a_.
        GameLogic.resetShield();
        GameHarness.tapElement(3, 57);
        assertTrue(GameHarness.waitFor(30, 5000));
        LevelLoader.scheduleLordAttack();
        MainGameCanvas.lordAttackTimerStart -= 10;
        GameHarness.key(-7);
        assertTrue("the attack", GameHarness.waitFor(31, 10000));
        Graphics2.random.setSeed(2);
        GameHarness.key(-5);
        GameHarness.frames(40);
        int t_City = LevelLoader.getSlotField(0, 3);
        assertEquals("the city is the lord's", 0, MainGameCanvas.slotStates[t_City]);
        GameHarness.key(-7);
        assertTrue("back in the town", GameHarness.waitFor(14, 10000));

        // The map selects the lord's city first; it is played there, outside the lord list.
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        assertEquals(t_City, MainGameCanvas.selectedIndex);
        int t_Best = Game.cellStates[t_City];
        int t_Stars = LevelLoader.getSlotValue2(7, 1);
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue("the city's battle", GameHarness.waitFor(14, 20000));
        assertEquals(2 + t_City, MainGameCanvas.currentMap);
        Graphics2.instance.pointerPressed(60, 40);
        GameHarness.frames(80);
        Graphics2.instance.pointerReleased(60, 40);
        long t_End = System.currentTimeMillis() + 60000;
        while (Unit.unitCount > 0 && System.currentTimeMillis() < t_End) {
            GameHarness.frames(5);
        }
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        assertTrue("won", Game.starsEarned > t_Best);
        assertEquals("the stars gained", t_Stars + Game.starsEarned - t_Best, LevelLoader.getSlotValue2(7, 1));
        assertEquals("the city won back", Game.starsEarned, MainGameCanvas.slotStates[t_City]);
    }
}
