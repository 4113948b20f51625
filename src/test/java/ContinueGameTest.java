import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue and reset: what the player did is in the RecordStores (TC through SaveManager.saveSlot,
 * the town in TC_LevelInfo), read back by loadRms and by the town's loading; the in-game menu's
 * reset (item 13, dialog 73) starts the town again from the map pack.
 */
public class ContinueGameTest {
    static Unit findKind(int p_Kind) {
        return Unit.findByKind(p_Kind);
    }

    @Test
    public void aSavedTownIsContinuedAndAResetStartsItAgain() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5);
        int t_Gems = GameLogic.readStat(2);

        // A barracks is bought, placed and built; premium currency is spent.
        ShopScreen.applyItem(1, 0);
        Unit t_Barracks = Unit.selectedUnit;
        GameHarness.key(-7);
        // finishTurn completes the barracks at once, so it is saved built, at level 1.
        t_Barracks.finishTurn();
        GameHarness.key(-7);
        GameLogic.applyDelta(2, -20);

        // Continue: the values in memory are lost, the records bring them back.
        Game.health = 0;
        SaveManager.loadRms();
        assertEquals(t_Gems - 20, GameLogic.readStat(2));
        GameFlowController.changeStateDirect(0);
        assertTrue(GameHarness.waitFor(14, 30000));
        Unit t_Loaded = findKind(2);
        assertNotNull("the barracks is back", t_Loaded);
        assertEquals(t_Barracks.posX, t_Loaded.posX);
        assertEquals(t_Barracks.posY, t_Loaded.posY);
        assertEquals(1, t_Loaded.getLevel());

        // Reset: item 13 of the in-game menu asks dialog 73; yes loads the town from its pack.
        GameFlowController.changeState(10);
        assertTrue(GameHarness.waitFor(10, 5000));
        // At most 8 moves reach item 13, so a changed menu fails at the dialog check instead of
        // looping forever.
        for (int i = 0; i < 8 && MainGameCanvas.selectedItem != 13; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        assertEquals(73, GameEngine.dialogId);
        // The dialog box's yes, as GameLogic's in-game menu reads it.
        Game.dialogId = 73;
        Game.dialogResult = 1;
        Game.dialogClosed = true;
        // The reset passes through state 4 before the town (state 14) comes back.
        assertTrue(GameHarness.waitFor(4, 10000));
        assertTrue(GameHarness.waitFor(14, 30000));
        // A new town has no barracks, and the gems are back at the count the game started with.
        assertNull("a new town", findKind(2));
        assertNotNull(Unit.mainUnit);
        assertEquals(t_Gems, GameLogic.readStat(2));
    }
}
