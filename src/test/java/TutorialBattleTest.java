import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial's first battle (map 1): in its guided round (stage 4) the units deployed on
 * the guide spot destroy every enemy building, the headquarters included, so the
 * round ends with its result (state 23) and the tutorial goes on (stage 5). The fight is on the
 * round's fixed first screen, and its hits on the storage throw nothing. Back in the town, the
 * menu the next hint asks for opens with its key and its battle button starts the attack on the town
 * (stage 7), whose ten attackers hit the headquarters, bring the camp down and fall to the defence
 * (stages 8 to 11) before its end dialog. The guided round draws its marker on the guide spot.
 */
public class TutorialBattleTest {
    @Test
    public void theGuidedRoundIsWonByTappingTheGuideSpot() throws Exception {
        GameHarness.startInTown(null);
        assertTrue("the guided round", GameHarness.waitForStage(4, 60000));
        assertEquals(1, MainGameCanvas.currentMap);
        // Five enemy buildings on map 1.
        assertEquals(5, Unit.unitCount);
        // The round's camera stays where it starts: every enemy building stands on that screen,
        // above the HUD's cards.
        for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
            // Only type 3 units, the buildings, are checked.
            if (t_Unit.type != 3) continue;
            // Positions carry 8 fractional bits; shifting right by 8 gives map pixels.
            int t_X = (t_Unit.posX >> 8) - MainGameCanvas.cameraX;
            int t_Y = (t_Unit.posY >> 8) - MainGameCanvas.cameraY;
            // A 12-pixel margin on each side; 165 keeps them above the HUD's cards.
            assertTrue("building on screen at " + t_X + ", " + t_Y, t_X >= 12 && t_X <= 308 && t_Y >= 12 && t_Y <= 165);
        }
        // The guide's marker (GUI sprite 5) is drawn on the guide spot.
        GameHarness.frames(10);
        assertEquals("the marker", MainGameCanvas.sprites[5].colorOf(0),
                TownViewTest.pixel(175 - MainGameCanvas.cameraX + 8, 180 - MainGameCanvas.cameraY + 8));

        // What the state machine logs while the round is fought.
        java.io.ByteArrayOutputStream t_Log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream t_Out = System.out;
        // Autoflush, so every line the state machine prints during the round reaches the buffer.
        System.setOut(new java.io.PrintStream(t_Log, true));
        // At most two minutes for the round.
        long t_End = System.currentTimeMillis() + 120000;
        while (MainGameCanvas.currentState == 14 && System.currentTimeMillis() < t_End) {
            // The guide spot: (175, 180) on the map (GameLogic.startRound), drawn on this screen;
            // taps a few frames apart, so the ten are out before the round is won, and no tap once
            // the ten are out, so none falls on the result.
            if (Game.spawnCount < 10) GameHarness.tap(175 - MainGameCanvas.cameraX, 180 - MainGameCanvas.cameraY);
            // Ten frames between taps while units remain, forty once all ten are out.
            GameHarness.frames(Game.spawnCount < 10 ? 10 : 40);
        }
        System.setOut(t_Out);
        assertFalse("no exception in the round", t_Log.toString().contains("Exception from StateMachine"));
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        assertEquals("no enemy building left", 0, Unit.unitCount);
        assertEquals("the ten units were deployed", 10, Game.spawnCount);
        assertTrue("the tutorial goes on", GameHarness.waitForStage(5, 10000));

        // Back in the town, as stage 5's hint asks: at stage 6 the menu's key draws its battle
        // button, focused, and a tap on it starts the attack on the town.
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue(GameHarness.waitForStage(6, 20000));
        assertTrue(GameHarness.waitFor(14, 20000));
        GameHarness.key(109);
        GameHarness.frames(3);
        // Frame 1 of sprite 3 is the button's focused look.
        assertEquals("the battle button", MainGameCanvas.sprites[3].colorOf(1), TownHudTest.colourAt(66));
        GameHarness.tapElement(3, 66);
        assertTrue("the attack", GameHarness.waitForStage(7, 15000));

        // The attack: its ten attackers hit the headquarters (stage 8 to 9), bring the camp down
        // (9 to 10) and fall to the defence (10 to 11), all before the attack's end dialog.
        Unit t_Headquarters = Unit.findByType(5);
        Unit t_Camp = Unit.findByType(16);
        // Thirteen entries cover stages 0 to 12; a later stage is not recorded.
        boolean[] t_Seen = new boolean[13];
        t_End = System.currentTimeMillis() + 40000;
        while (!(GameEngine.dialogShown && MainGameCanvas.dialogId == 291) && System.currentTimeMillis() < t_End) {
            int t_Stage = MainGameCanvas.stage;
            // Each stage's check runs only on the first frame the stage is seen; "hit" means below
            // 90% of maximum health.
            if (t_Stage == 9 && !t_Seen[9]) assertTrue("hit", t_Headquarters.health() < t_Headquarters.maxHealth() * 9 / 10);
            if (t_Stage == 10 && !t_Seen[10]) assertEquals("the camp down", 0, t_Camp.health());
            if (t_Stage == 11 && !t_Seen[11]) assertEquals("the ten attackers came and fell", "10 0",
                    MainGameCanvas.autoSpawnCount + " " + MainGameCanvas.activeCount);
            if (t_Stage < t_Seen.length) t_Seen[t_Stage] = true;
            GameHarness.frames(1);
        }
        // Every stage from 8 to 11 must have been seen at least once.
        for (int t_Stage = 8; t_Stage <= 11; t_Stage++) assertTrue("stage " + t_Stage, t_Seen[t_Stage]);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        assertFalse("back in the town", GameFlowController.isGameBusy());
        assertTrue(GameHarness.waitForStage(12, 10000));
    }
}
