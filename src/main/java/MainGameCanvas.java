import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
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

    // ---------------------------------------------------------------------------------------
    // Shared state kept by GameLogic and GameScreens.
    // ---------------------------------------------------------------------------------------
    /** The camera's position and the point it moves to (GameScreens.moveCamera). */
    static int cameraX;
    static int cameraY;
    static int targetX;
    static int targetY;
    /** How far a held pointer moved since the last frame, where it is and its touch state. */
    static int dragX;
    static int dragY;
    static int pointerY;
    static int pointerState;
    /** The music and effects volumes, 0 to 100. */
    static int musicVolume;
    static int sfxVolume;
    /** Stage states by campaign slot 0..48: 0 to 3 the stars won, 4 open, 5 locked. */
    static byte[] slotStates = new byte[49];
    /** The stage table, one row per map from map 1: row 0 column 0 names the stage. */
    static int[][] levelTable;
    /** The battle's loot of resource type 0, counted up to the level's bonus. */
    static int progress;
    /** The button hit on the current screen, or -1. */
    static int selection = -1;
    /** A state to enter once the town is shown, or -1. */
    static int pendingState = -1;
    static int previousState;
    static boolean needsRedraw;
    /** True after the first draw of a screen, which later frames only patch. */
    static boolean frozen;
    static boolean hintVisible;
    static boolean dialogOpen;
    static int dialogResult;
    static int popupId;
    static int levelId;
    static int levelIndex;
    static int menuIndex;
    static int scrollOffset;

    /** Draws a layout element's sprite frame (column 7). */
    static void drawLabel(int p_Layout, int p_Element) {
        drawLabel(Graphics2.graphics, p_Layout, p_Element);
    }

    static void drawLabel(Graphics p_G, int p_Layout, int p_Element) {
        TextRenderer.drawSlot(p_G, p_Layout, p_Element, false, false, 0, 0);
    }

    /** Draws a text in a layout's label element. */
    static void drawLabel(Graphics p_G, String p_Text, int p_Layout, int p_Element) {
        drawText(p_G, p_Text, p_Layout, p_Element);
    }
}
