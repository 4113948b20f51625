import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14: a mission whose step is reached (here: 500 gold collected) is taken on the mission list
 * (state 30); it pays its reward and experience, moves to its next step and is saved.
 */
public class MissionRewardTest {
    @Test
    public void aReachedMissionPaysItsReward() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        LevelLoader.addSlotValue(0, 500);
        GameHarness.tapElement(3, 57);
        assertTrue("missions", GameHarness.waitFor(30, 5000));
        assertEquals(0, MainGameCanvas.levelIndex);
        assertTrue(MainGameCanvas.isMissionReady(0));
        int t_Gems = GameLogic.readStat(2);
        int t_Experience = Core.experience;

        GameHarness.key(-5);
        assertEquals("the next step", 1, LevelLoader.getSlotValue2(0, 0));
        assertFalse("2000 gold for it", MainGameCanvas.isMissionReady(0));
        assertEquals("reward: 5 gems", t_Gems + 5, GameLogic.readStat(2));
        assertEquals(t_Experience + 10, Core.experience);
        assertTrue("the reward is shown", MainGameCanvas.noticeVisible);
        assertEquals(1, Graphics2.readInt(Graphics2.readRecord("TC"), 862));

        GameHarness.key(-7);
        GameHarness.key(-7);
        assertTrue("back in the town", GameHarness.waitFor(14, 5000));
    }
}
