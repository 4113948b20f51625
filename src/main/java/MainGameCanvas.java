import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The hub: the one canvas GloftTCMP creates, holding the game state every part shares. The files
 * name it MainGameCanvas, Game, GameEngine, Core or World; those names extend this class, so a
 * member declared here is one static member under every name.
 */
public class MainGameCanvas extends GameCanvas {
    public MainGameCanvas(MIDlet p_Midlet, Display p_Display) {
        super(p_Midlet, p_Display);
    }

    MainGameCanvas() {
    }

    // Town (BattleTownLogic, SaveManager) members that other files use too.
    /** The whole save record "TC"; SaveManager.saveSlot and loadRms give the offsets. */
    static byte[] saveData;
    /** Production queues, one row per building team: [0] owner, [1] head start (s), then 8 (count, item) pairs. */
    static long[][] productionQueues = new long[4][18];
    static Unit selectedBuilding;
    /** The running troop upgrade (research); -1 in all three means none (BattleTownLogic.isTimerRunning). */
    static long upgradeStartTime = -1L;
    static int upgradeItem = -1;
    static int upgradeLevelIndex = -1;
    static int[][] costTable;
    static int[] rectBuffer = new int[4];
    static int languageId;
    static boolean menuOpen;
    /** Fade command of SaveManager.tickFade (4: go to returnScreen, 1: to loading, 2 and 3: fade in). */
    static int nextScreen;
    static int returnScreen;
    static int fadeLevel;
    static Object[] objectList;
    /** Sprites 0..41 loaded through SaveManager's request queue. */
    static Sprite[] spriteCache = new Sprite[42];
}
