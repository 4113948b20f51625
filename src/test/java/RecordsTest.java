import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The campaign's records (each stage's state and stars, from which the best stars come back, the
 * stored rewards and the bonus timers) are saved where the battle result saves them
 * (LevelLoader.saveProgress) and come back with the save (SaveManager.loadRms).
 */
public class RecordsTest {
    @Test
    public void theCampaignRecordsSurviveARestart() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        // Stage 1 won with two stars, stage 2 opened, as the battle result (state 23) leaves them.
        Game.slotStates[0] = 2;
        Game.slotStates[1] = 4;
        Game.cellStates[0] = 2;
        Game.timerTable[1] = 77;
        Game.scoreTable[1] = 88;
        Game.levelStats[0] = 1234;
        LevelLoader.saveProgress();

        // Overwritten after the save, so each value read back can only come from the record.
        Game.slotStates[0] = 5;
        Game.slotStates[1] = 5;
        Game.cellStates[0] = 0;
        Game.timerTable[1] = 0;
        Game.scoreTable[1] = 0;
        Game.levelStats[0] = 0;
        SaveManager.loadRms();
        assertEquals(2, Game.slotStates[0]);
        assertEquals(4, Game.slotStates[1]);
        assertEquals(5, Game.slotStates[2]);
        assertEquals("the best stars, from the stage's", 2, Game.cellStates[0]);
        // getStoredValue(0, 2) reads back timerTable[1] and getStoredValue(1, 2) reads back
        // scoreTable[1], as the 77 and 88 show.
        assertEquals(77, GameLogic.getStoredValue(0, 2));
        assertEquals(88, GameLogic.getStoredValue(1, 2));
        assertEquals(1234, Game.levelStats[0]);
    }
}
