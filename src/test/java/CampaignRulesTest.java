/*
 * Runs the campaign rules as a chain of tests on one shared game. The class setup opens the
 * campaign map once, and each method goes on from the screen and counts the one before left, so
 * the fixed name-ascending order is required. Several tests write Game and Unit fields directly to
 * drive the star, deploy-limit, spell and campaign-end logic without playing a full battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign's rules, played in order on one game: a locked stage is refused on the campaign
 * map; stars follow what is destroyed (a storehouse, then half, then all of the enemy
 * buildings); at most 20 units are deployed in a battle; a chosen spell is cast where tapped,
 * once per cooldown; a battle left without stars opens nothing; the last stage's first clear
 * ends the campaign (state 37).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignRulesTest {
    /**
     * Runs once before every test, so a_ starts on the campaign map (state 22) with the first slot
     * selected.
     */
    @BeforeClass
    public static void startOnTheCampaignMap() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.tapElement(3, 72);
        assertTrue(GameHarness.waitFor(22, 5000));
    }

    @Test
    public void a_aLockedStageIsRefused() throws Exception {
        // Key -4 moves the selection off the first slot onto a locked one (slot state 5).
        GameHarness.key(-4);
        assertTrue(MainGameCanvas.selectedIndex > 0);
        assertEquals(5, MainGameCanvas.slotStates[MainGameCanvas.selectedIndex]);
        GameHarness.key(-6);
        assertEquals("not picked", -1, MainGameCanvas.selectedSlot);
        // Neither press of -6 on a locked slot picks or starts it: the state stays 22 and the map
        // stays 0.
        GameHarness.key(-6);
        GameHarness.frames(10);
        assertEquals(22, MainGameCanvas.currentState);
        assertEquals(0, MainGameCanvas.currentMap);
        // Two presses of -3 bring the selection back to slot 0, which the two -6 presses in b_
        // then start.
        GameHarness.key(-3);
        GameHarness.key(-3);
        assertEquals(0, MainGameCanvas.selectedIndex);
    }

    @Test
    public void b_starsFollowTheShareOfEnemiesDestroyed() throws Exception {
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertTrue(GameHarness.waitFor(14, 20000));
        assertEquals(2, MainGameCanvas.currentMap);
        int t_Enemies = Unit.unitCount;
        // The counts are forged to 100 at the start and 50 left, so exactly half is destroyed.
        // Going by the assertions, half alone gives 0 stars, the storehouse flag gives 1, half
        // after it gives 2, 97% destroyed still gives 2, and 0 left gives 3.
        Game.battleStarted = true;
        Game.initialEnemyCount = 100;
        Unit.unitCount = 50;
        GameLogic.checkUpgradeTriggers(false);
        assertEquals("half destroyed, the headquarters standing", 0, Game.starsEarned);
        GameLogic.checkUpgradeTriggers(true);
        assertEquals("a storehouse destroyed", 1, Game.starsEarned);
        GameLogic.checkUpgradeTriggers(false);
        assertEquals("and half of all", 2, Game.starsEarned);
        Unit.unitCount = 3;
        GameLogic.checkUpgradeTriggers(false);
        assertEquals("97% destroyed", 2, Game.starsEarned);
        Unit.unitCount = 0;
        GameLogic.checkUpgradeTriggers(false);
        Game.initialEnemyCount = Unit.unitCount = t_Enemies;
        assertEquals("all destroyed", 3, Game.starsEarned);
        // Stars go back to 0 so that the result in d_ reads only what its own quit earns.
        Game.starsEarned = 0;
        Game.initialEnemyCount = Unit.unitCount = t_Enemies;
    }

    @Test
    public void c_atMostTwentyUnitsAreDeployed() throws Exception {
        // At the limit of 20 a tap deploys nothing and shows banner 536; from 19 one tap deploys
        // exactly one unit and reaches 20.
        Game.spawnCount = 20;
        GameHarness.tap(20, 100);
        GameHarness.frames(5);
        assertEquals(20, Game.spawnCount);
        assertEquals("the banner says so", 536, Game.bannerTextId);
        assertEquals(0, BattleReplayTest.mobileUnits());
        Game.spawnCount = 19;
        Game.bannerTimer = 0;
        GameHarness.tap(20, 100);
        GameHarness.frames(5);
        assertEquals(20, Game.spawnCount);
        assertEquals(1, BattleReplayTest.mobileUnits());
        // The items beside the field's east edge (layout 8, 34-46) take no tap: it reaches the field.
        for (int i = 0; i < 100 && Game.bannerTimer > 0; i++) GameHarness.frames(5);
        // Waiting first for the banner timer to run out means a running timer now can only come
        // from this tap, which therefore reached the field and met the limit.
        GameHarness.tap(300, 172);
        assertTrue("the field's answer", Game.bannerTimer > 0 && Game.bannerTextId == 536);
    }

    @Test
    public void cc_aChosenSpellIsCastWhereTapped() throws Exception {
        // Element 51 of layout 8 switches to the spell cards; 109 and 104 choose spells 1 and 0.
        GameHarness.tapElement(8, 51);
        assertTrue("spell cards", Game.spellMode);
        GameHarness.tapElement(8, 109);
        assertEquals(1, Game.selectedSpell);
        GameHarness.tapElement(8, 104);
        assertEquals(0, Game.selectedSpell);
        // Casting spell 0 costs getCashCost(0) in gems (stat 2) and starts a cooldown, so an
        // immediate second tap casts nothing.
        int t_Gems = GameLogic.readStat(2);
        GameHarness.tap(40, 80);
        assertEquals(1, Game.spellsUsed);
        assertEquals(t_Gems - GameLogic.getCashCost(0), GameLogic.readStat(2));
        assertTrue("cooling down", Game.spellCooldown > 0);
        GameHarness.tap(40, 80);
        assertEquals("not while cooling down", 1, Game.spellsUsed);
        GameHarness.tapElement(8, 51);
        assertFalse(Game.spellMode);
    }

    @Test
    public void d_aBattleLeftWithoutStarsOpensNothing() throws Exception {
        // The battle's menu, opened by its key, draws the quit button.
        GameHarness.key(109);
        GameHarness.tapElement(8, 30);
        GameHarness.key(-6);
        assertTrue("the result", GameHarness.waitFor(23, 5000));
        assertEquals(0, Game.starsEarned);
        assertEquals("played, no stars", 0, MainGameCanvas.slotStates[0]);
        assertEquals("still locked", 5, MainGameCanvas.slotStates[1]);
    }

    @Test
    public void e_theLastStagesFirstClearEndsTheCampaign() throws Exception {
        // Forcing heroUnlockPending sends this result on to the campaign's end (state 37) rather
        // than straight back to the town.
        Game.heroUnlockPending = true;
        GameHarness.key(-5);
        GameHarness.key(-5);
        assertTrue("the campaign's end", GameHarness.waitFor(37, 5000));
        GameHarness.key(-5);
        assertTrue("back in the town", GameHarness.waitFor(14, 20000));
        assertEquals(0, MainGameCanvas.currentMap);
        assertFalse(GameFlowController.isGameBusy());
    }
}
