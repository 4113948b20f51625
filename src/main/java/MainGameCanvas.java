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
