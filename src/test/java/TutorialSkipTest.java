/*
 * Copies the harness's JAD to a temporary file with the skip key changed from 0 to 1. It then
 * starts the game in town from that copy and checks that no tutorial stage or prompt is active and
 * that the town's button opens the campaign map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * HAS-SKIP-TUTORIAL: 1 leaves the tutorial off (ScreenFlow.isLocked) and the town's advanced
 * features open (ScreenFlow.isAdvancedMode): no stage runs and the campaign map opens at once.
 */
public class TutorialSkipTest {
    @Test
    public void theSkipKeyLeavesTheTutorialOffAndTheTownOpen() throws Exception {
        File t_Jad = File.createTempFile("skip", ".jad");
        t_Jad.deleteOnExit();
        String t_Text = new String(Files.readAllBytes(Paths.get(GameHarness.JAD)), "UTF-8");
        FileWriter t_Out = new FileWriter(t_Jad);
        // The replace only takes effect if the JAD contains exactly "HAS-SKIP-TUTORIAL: 0". Any
        // other spelling leaves the copy unchanged.
        t_Out.write(t_Text.replace("HAS-SKIP-TUTORIAL: 0", "HAS-SKIP-TUTORIAL: 1"));
        t_Out.close();

        GameHarness.startInTown(t_Jad.getPath());
        // The 60 frames let startup finish before the state checks below.
        GameHarness.frames(60);
        assertTrue(ScreenFlow.isLocked());
        assertTrue(ScreenFlow.isAdvancedMode());
        assertFalse(ScreenFlow.isStageType(0));
        assertEquals(0, MainGameCanvas.stage);
        assertNull(Core.stagePrompt);

        while (Game.hint != null && Game.hint.isBlocking()) GameHarness.key(-5);
        // The loop above presses key -5 until no blocking hint remains, so the tap is not blocked.
        // The wait then allows up to 10000 ms to reach screen 22.
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 10000));
    }
}
