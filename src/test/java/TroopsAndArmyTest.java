/*
 * Builds a camp, a barracks and the building from shop tab 2, row 4, trains troops in state 20,
 * then goes through the camp's panel and troop list (state 21) and the rally point's army screen
 * (state 29). Each screen returns to the town (state 14) before the next is entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The troops (state 21) and the army (state 29): the troop list shows the trained troops,
 * opens a troop's detail and the barracks; the army list sends troops from the camp to battle
 * (the rally point) and back to the reserve.
 */
public class TroopsAndArmyTest {
    @Test
    public void listsTheTroopsAndSendsThemToBattleAndBack() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5); // closes the town's welcome hint
        Unit t_Camp = GameHarness.build(1, 1);
        Unit t_Barracks = GameHarness.build(1, 0);
        Unit t_Rally = GameHarness.build(2, 4);
        Unit.selectedUnit = t_Barracks;
        GameFlowController.changeState(20);
        BattleTownLogic.selectUnit(t_Barracks);
        assertTrue(GameHarness.waitFor(20, 5000));
        GameHarness.key(-5);
        GameHarness.key(-6);
        // The stock is read right after the two key presses, so at least one troop must already be
        // in stock by then.
        int t_Trained = BattleTownLogic.getUnitStock(0);
        assertTrue("trained", t_Trained > 0);
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));

        Unit.selectedUnit = t_Camp;
        // saveSlotAction fills GameEngine.panelActions for Unit.selectedUnit, so the selection has
        // to be set first.
        ShopScreen.saveSlotAction(true);
        assertEquals("troops on the camp's panel", 8, GameEngine.panelActions[0]);
        GameFlowController.changeState(21);
        assertTrue(GameHarness.waitFor(21, 5000));
        // Troop kind 0 fills the list's first row.
        assertEquals("the first troop listed", 0, ScreenFlow.findUnitSlot(0));
        GameHarness.key(82);
        assertTrue("troop detail", BattleTownLogic.isMenuOpen());
        GameHarness.key(-7);
        assertFalse(BattleTownLogic.isMenuOpen());
        GameHarness.key(32);
        assertTrue("the barracks", GameHarness.waitFor(20, 5000));
        assertSame(t_Barracks, MainGameCanvas.selectedBuilding);
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));

        Unit.selectedUnit = t_Rally;
        ShopScreen.saveSlotAction(true);
        assertEquals("the rally point's panel opens the army", 3, GameEngine.panelActions[0]);
        GameFlowController.changeState(29);
        assertTrue(GameHarness.waitFor(29, 5000));
        // One press moves one troop from stock to the army; with 3 trained, the army count goes
        // from 0 to 1 and the stock from 3 to 2, and the next two presses bring both back.
        GameHarness.key(-5);
        assertEquals("sent to battle", 1, BattleTownLogic.getUnitCount(0));
        assertEquals(t_Trained - 1, BattleTownLogic.getUnitStock(0));
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertEquals("back in reserve", 0, BattleTownLogic.getUnitCount(0));
        assertEquals(t_Trained, BattleTownLogic.getUnitStock(0));
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));
    }
}
