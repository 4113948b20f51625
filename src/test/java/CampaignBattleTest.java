import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A campaign stage is started from the campaign map (state 22), won by deploying units on
 * free tiles (a tap deploys one, a tap on a card chooses it) until no enemy building stands,
 * while its war camp sends the stage's army (/5 20);
 * its result (state 23) gives stars and the stage's gold, opens the next stage and is saved,
 * also after the MIDlet was paused in the town; its experience can raise the player's level
 * (state 24), whose screen waits for the player. The stage starts by a tap on the map's drawn
 * attack button. Its troops are seen, and not as buildings; a stage lost after the win pays nothing.
 */
public class CampaignBattleTest {
    @Test
    public void aStageStartedFromTheCampaignMapIsWonAndItsResultSaved() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        // A call in the town: the MIDlet paused and resumed opens the menu, back to the town.
        GameHarness.frames(10);
        // The welcome hint may block input, so it is closed only if it is showing, and the pause
        // happens over the plain town.
        if (Game.hint != null && Game.hint.isBlocking()) GameHarness.key(-5);
        // Pausing and resuming the MIDlet, as a call does, must open the menu (state 10); -7 goes
        // back to the town.
        GloftTCMP.instance.pauseApp();
        GloftTCMP.instance.startApp();
        assertTrue("menu", GameHarness.waitFor(10, 5000));
        GameHarness.key(-7);
        assertTrue(GameHarness.waitFor(14, 5000));
        GameHarness.tapElement(3, 72);
        assertTrue("campaign map", GameHarness.waitFor(22, 5000));
        // The campaign map's sprite 6 colour must be at pixel (170, 120), where the town had been
        // drawn.
        assertEquals("its own background where the town was", MainGameCanvas.sprites[6].colorOf(0), TownViewTest.pixel(170, 120));
        assertEquals("the first stage is open", 4, MainGameCanvas.slotStates[0]);
        assertEquals("the second is locked", 5, MainGameCanvas.slotStates[1]);

        GameHarness.key(-6);
        // The stage selected, a tap on its drawn attack button starts it.
        GameHarness.tapElement(13, 410);
        assertTrue("the stage's battle", GameHarness.waitFor(14, 20000));
        assertEquals(2, MainGameCanvas.currentMap);
        int t_Enemies = Unit.unitCount;
        assertTrue("enemy buildings", t_Enemies > 0);

        // Positions carry 8 fraction bits; the camera's left edge plus half the 320-pixel width
        // must be within 30 pixels of the headquarters.
        assertEquals("the camera on the enemy headquarters", Unit.mainUnit.posX >> 8, MainGameCanvas.cameraX + 160, 30);
        // A tap near the field's east edge, where the menu's buttons (26-32) lie undrawn, deploys
        // one troop, refuses nothing and asks nothing; a tap on a troop card chooses it and
        // deploys nothing.
        GameHarness.tap(298, 100);
        assertEquals("one troop", 1, Game.spawnCount);
        assertTrue("no refusal", Game.bannerTextId != 121);
        assertFalse("no dialog", Game.dialogOpen);
        GameHarness.tapElement(8, 62);
        assertEquals("the card's troop", 1, Game.selectedUnitType);
        GameHarness.tapElement(8, 56);
        assertEquals("the card's troop", 0, Game.selectedUnitType);
        assertEquals("nothing deployed", 1, Game.spawnCount);
        // A touch held north-west of the enemy buildings deploys a unit every third frame: the army
        // goes in together.
        Graphics2.instance.pointerPressed(60, 40);
        boolean t_Defenders = false;
        // Troops are seen, and not as buildings: their looks are neither a building's nor the grass.
        int t_Building = Unit.mainUnit.getMap().color;
        long t_End = System.currentTimeMillis() + 60000;
        // The loop runs at least 80 frames so the release happens, then until no enemy building is
        // left, for at most 60 s.
        for (int t_Frames = 0; (Unit.unitCount > 0 || t_Frames < 80) && System.currentTimeMillis() < t_End; t_Frames += 5) {
            GameHarness.frames(5);
            if (t_Frames == 80) Graphics2.instance.pointerReleased(60, 40);
            for (Unit t_Unit = Unit.lists[1]; t_Unit != null; t_Unit = t_Unit.nextUnit) {
                t_Defenders |= t_Unit.type == 4 && t_Unit.isPlayerSide();
                if (t_Unit.type == 4) assertTrue("troop type " + t_Unit.getKind() + " seen", t_Unit.getMap().color != t_Building
                        && t_Unit.getMap().color != Sprite2.spriteFrames[0].color);
            }
        }
        assertTrue("the stage's defenders came out", t_Defenders);
        assertTrue("the result", GameHarness.waitFor(23, 10000));
        assertEquals("no enemy left", 0, Unit.unitCount);
        assertTrue("units were deployed", Game.spawnCount > 0);
        assertTrue("stars", Game.starsEarned >= 1);
        assertEquals(Game.starsEarned, MainGameCanvas.slotStates[0]);
        assertEquals("the next stage opens", 4, MainGameCanvas.slotStates[1]);
        assertEquals("the stage's gold", GameLogic.getTableCost(2), Game.goldReward);
        byte[] t_Saved = Graphics2.readRecord("TC");
        // Save bytes 801 and 802 hold the first two stages' slot states: the stars earned, and 4
        // for the now open stage.
        assertEquals(Game.starsEarned, t_Saved[801]);
        assertEquals(4, t_Saved[802]);

        // The stage's experience completes a player level: the level-up screen (24) comes first.
        Core.experience = ScreenFlow.getNextCost() - 1;
        int t_Level = Core.playerLevel;
        // The first press shows the counts at once, the second goes on.
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("level up", GameHarness.waitFor(24, 5000));
        assertEquals(t_Level + 1, Core.playerLevel);
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
        assertEquals(0, MainGameCanvas.currentMap);

        // The stage again, left with a troop alive: a defeat, which pays no experience.
        GameHarness.tapElement(3, 72);
        assertTrue(GameHarness.waitFor(22, 5000));
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        // A troop deployed here is still alive when the battle is quit, which makes the result a
        // defeat.
        GameHarness.tap(60, 40);
        GameHarness.frames(5);
        assertTrue("a troop out", Game.spawnCount > 0);
        GameHarness.key(109);
        GameHarness.tapElement(8, 30);
        GameHarness.key(-6);
        assertTrue("the result", GameHarness.waitFor(23, 5000));
        assertEquals(0, Game.starsEarned);
        int t_Experience = Core.experience;
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
        // The experience read at the defeat's result must be unchanged back in the town.
        assertEquals("no experience for a defeat", t_Experience, Core.experience);
    }
}
