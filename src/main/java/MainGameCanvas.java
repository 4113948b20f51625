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
    // Layouts (TextRenderer). Layout n is frames[n]: one row of 17 shorts per element
    // ([0] kind: 1 button, 2 sprite, 3 label; [2], [3] position; [4] = 12, the values after the
    // header; the rest as TextRenderer's drawSlot, drawSlotExt and drawLabel read them).
    // ---------------------------------------------------------------------------------------
    /** The layouts screens draw and change. */
    static short[][][] frames = new short[45][][];
    /** The layouts as shipped in the layout pack; frames is restored from them. */
    static short[][][] originalFrames = new short[45][][];

    static {
        TextRenderer.loadLayouts();
    }

    /** The label text drawLabel is laying out. */
    static String currentText;
    /** The font drawLabel draws with (one of fonts, picked by the label's style). */
    static Sprite currentStyle;
    /** Per-list-row values (TextRenderer.storeEntry/lookupEntry), the row picked by setCursor. */
    static short[][] slotTable;
    static int tableIndex;
    static int slotTableSize;
    static boolean tableEnabled;
    /** Extra text offset for labels; 0 leaves each font's own. */
    static int textOffset;
    /** Cleared with the game's other progress when the save is reset. */
    static int gameMode;

    /** The animation id of a layout element's animation column: its low 12 bits (packStyle packs a style above them). */
    static int extractFrameId(int p_Value) {
        return p_Value & 0xFFF;
    }

    /** Widens a rect that holds an element's position to the extent of the frame it draws. */
    static void fillBounds(int[] p_Rect, int p_Layer, int p_Element, boolean p_Alternate) {
        TextRenderer.measureSlot(p_Rect, p_Layer, p_Element, p_Alternate, false, 0, 0);
    }

    /**
     * Steps one layout element's animation: a sprite or button element playing an animation
     * (column 6 not -1) advances its frame counter, column 7, which the draw wraps by the
     * animation's length.
     */
    static void drawFrameAt(int p_Layer, int p_Element) {
        short[] t_Row = frames[p_Layer][p_Element];
        if ((t_Row[0] == 1 || t_Row[0] == 2) && t_Row[6] >= 0) {
            t_Row[7] = (short) ((t_Row[7] + 1) & 0x7FFF);
        }
    }

    /**
     * Map packs by map: the town (0), the mission map (1) and the 49 campaign stages (2..50),
     * which share one pack.
     */
    static String[] levelPackPaths = new String[51];

    static {
        levelPackPaths[0] = "/8";
        levelPackPaths[1] = "/9";
        for (int t_Map = 2; t_Map < levelPackPaths.length; t_Map++) {
            levelPackPaths[t_Map] = "/10";
        }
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

    // ------------------------------------------------------------------
    // Map, sprite tables and draw state of the units (Unit)
    // ------------------------------------------------------------------

    /**
     * The map record (unit type 0): stats[0] and stats[1] are the map width and height in tiles.
     */
    static Unit mapUnit;
    /**
     * One byte per map tile, row-major: bit 1 is open ground, 16 a standing unit, and 2, 4, 8 and
     * 64 the footprints of buildings.
     */
    static byte[] tileData;
    /**
     * Screen size in pixels, the range the units are drawn in.
     */
    static int screenTilesW;
    static int screenTilesH;
    /**
     * Sprite tables the units index by sprite id; Unit.initUnits points them all at the sprite
     * cache.
     */
    static Sprite[] sheets;
    static Sprite[] effectSprites;
    static Sprite[] iconSprites;
    static Sprite[] objectSprites;
    static Sprite[] spriteSheets;
    /**
     * Font the floating collect amounts are drawn with.
     */
    static Sprite overlayRenderer;
    /**
     * Sprite id of each record value of the map's units, by unit type (landscape, building,
     * mobile, decoration, troop kind): sprite id i for value i.
     */
    static int[] landscapeSpriteIds = spriteIds();
    static int[] unitSpriteIds = spriteIds();
    static int[] mobileSpriteIds = spriteIds();
    static int[] decorationSpriteIds = spriteIds();
    static int[] unitTypeSprites = spriteIds();
    /**
     * Sprite of a unit type whose record names none: none for every type.
     */
    static int[] defaultSpriteIds = { -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Building kinds that grow on the map as obstacles.
     */
    static int[] spawnKinds = { 26, 29 };
    static int[] teamMarkerCounts = new int[8];
    static int[] initialUnitCounts = new int[8];
    static Unit[] sideUnits;
    static boolean isScaled;
    static boolean scaledMode;
    static boolean scaleGraphics;
    static boolean hideUnits;
    static boolean forceDrawUnits;
    static boolean overlayActive;
    static boolean drawUnderOverlay;
    static boolean overlayDirty;
    static boolean unitsDirty;
    static boolean unitDied;
    static boolean updatesFrozen;
    static boolean volleySpawned;
    static int effectLevel;
    static int levelNr;
    static int pendingRank;
    static int spawnLevel;
    static int viewMinX;
    static int viewMinY;
    // Unit.java's placement state
    static boolean autoPlace;
    static boolean placementLocked;
    static boolean scaled;
    static int firstTeamValue;
    static int secondTeamValue;
    static int[] kindLimits = new int[2];
    static Unit[] slotUnits;

    static int[] spriteIds() {
        int[] t_Ids = new int[42];
        for (int i = 0; i < t_Ids.length; i++) {
            t_Ids[i] = i;
        }
        return t_Ids;
    }

    /**
     * Distance in pixels between two fixed-point map positions.
     */
    static int calcTileDistance(int p_X1, int p_Y1, int p_X2, int p_Y2) {
        int t_Dx = Graphics2.abs(p_X2 - p_X1) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        int t_Dy = Graphics2.abs(p_Y2 - p_Y1) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        return Graphics2.distance(t_Dx, t_Dy);
    }

    /**
     * True when the pointer lies inside the screen rectangle (x, y, w, h). The mode (1 held, 3
     * pressed) is the touch the caller asks its input for.
     */
    static boolean hitTestRect(int p_Mode, int p_X, int p_Y, int p_W, int p_H) {
        return cursorX >= p_X && cursorX < p_X + p_W && cursorY >= p_Y && cursorY < p_Y + p_H;
    }

    /**
     * A random value from p_Min to p_Max (both included) outside p_ExcludeMin to p_ExcludeMax.
     */
    static int randomOutside(int p_Min, int p_Max, int p_ExcludeMin, int p_ExcludeMax) {
        if (p_ExcludeMin <= p_Min || p_ExcludeMax < p_Max && SaveManager.randomRange(0, 1) == 1) {
            return SaveManager.randomRange(p_ExcludeMax + 1, p_Max);
        }
        return SaveManager.randomRange(p_Min, p_ExcludeMin - 1);
    }

    static void fillBytes(byte[] p_Buffer, byte p_Value) {
        for (int i = 0; i < p_Buffer.length; i++) {
            p_Buffer[i] = p_Value;
        }
    }

    static void drawProgressBar(int p_Layout, int p_Frame, int p_Bar, int p_Percent, int p_X, int p_Y) {
        drawProgressBar(p_Layout, p_Frame, p_Bar, p_Percent, p_X, p_Y, true);
    }

    /**
     * Draws the bar element of a layout at (p_X, p_Y), cut to p_Percent of the width of the frame
     * element around it; p_Offset adds the elements' own offsets.
     */
    static void drawProgressBar(int p_Layout, int p_Frame, int p_Bar, int p_Percent, int p_X, int p_Y, boolean p_Offset) {
        int[] t_Rect = new int[4];
        TextRenderer.measureSlot(t_Rect, p_Layout, p_Frame, false, false, p_X, p_Y);
        int t_Percent = p_Percent < 0 ? 0 : p_Percent > 100 ? 100 : p_Percent;
        Graphics2.setClip(t_Rect[0], t_Rect[1], t_Rect[2] * t_Percent / 100, t_Rect[3]);
        TextRenderer.drawSlot(Graphics2.graphics, p_Layout, p_Bar, false, p_Offset, p_X, p_Y);
        Graphics2.setClip(0, 0, screenTilesW, screenTilesH);
    }
}
