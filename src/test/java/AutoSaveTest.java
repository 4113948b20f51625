/*
 * Checks the town's autosave by deleting its records, moving the headquarters, pushing the
 * autosave timer first short of and then just past the minute, and finally reloading the town to
 * see the moved position come back from the saved records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Every 60 s in the town the game saves by itself (GameFlowController.tickLevelTime): the town
 * into TC_LevelInfo and the save into its backup TC_BAK.
 */
public class AutoSaveTest {
    static List records() throws Exception {
        String[] t_Names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no record stores at all, so an empty
        // list is used then.
        return Arrays.asList(t_Names == null ? new String[0] : t_Names);
    }

    @Test
    public void theTownIsSavedEveryMinute() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        GameHarness.key(-5);
        RecordStore.deleteRecordStore("TC_LevelInfo");
        // TC_BAK may not exist yet, and deleting an absent store throws.
        if (records().contains("TC_BAK")) {
            RecordStore.deleteRecordStore("TC_BAK");
        }
        // The headquarters stands elsewhere, not yet saved.
        Unit t_Hq = Unit.mainUnit;
        t_Hq.posY += 18 << 8;

        MainGameCanvas.autosaveTimer = 50000;
        GameHarness.frames(3);
        assertFalse("not before the minute", records().contains("TC_LevelInfo"));
        // Three frames from 59990 cross the minute that three frames from 50000 fell short of.
        MainGameCanvas.autosaveTimer = 59990;
        GameHarness.frames(3);
        assertTrue(records().contains("TC_LevelInfo"));
        assertTrue(records().contains("TC_BAK"));
        assertTrue("the timer starts again", MainGameCanvas.autosaveTimer < 1000);

        int t_Y = t_Hq.posY;
        GameFlowController.changeStateDirect(0);
        assertTrue(GameHarness.waitFor(14, 30000));
        assertNotNull(Unit.mainUnit);
        assertEquals(t_Y, Unit.mainUnit.posY);
    }
}
