import javax.microedition.lcdui.Graphics;

/**
 * The hub as GameLogic, GameScreens, BattleTownLogic, SaveManager and Unit name it.
 */
class Game extends MainGameCanvas {

    // Tables BattleTownLogic.loadData reads from "/5" (unitTables[type][kind]: resources 3-8).
    static int[][][] unitTables;
    static int[][] resTable9;
    static int[][] resTable10;
    static int[][] resTable13;
    static int[][] resTable14;
    static int[][] resTable15;
    static int[][] resTable15Copy;
    static int[][] resTable16;
    static int[][] resTable17;
    static int[][] resTable18;
    static int[][] resTable19;
    static int[][] resTable24;
    static int[][] resTable25;
    static int[][] resTable40;
    static int[][] lookupTable;
    /** Type 3, kind 4 values by player score 0..4 (BattleTownLogic.getAdjustedValue). */
    static int[] statusTable;
    static int[] statusDefaults = {1, 2, 3, 4, 5};

    // Barracks (state 20): stock and stat levels (4 per item), spell stocks, reserve counts.
    static int[] cachedValues = new int[32];
    static int[] slotValues = new int[6];
    static int[] unitCounts = new int[8];
    static int selectedQueue;
    static int cachedLevel;
    static int stageLevel;
    static int appState;
    static boolean compactMode;
    static int batchCount;
    static int warningTimer;
    static int pendingUpgradeLevel;
    static Unit tutorialBuilding;
    static int tutorialNextElement;
    static boolean shopQuickOpen;
    static boolean shopAltTab;

    // Barracks screen layout and drawing state (layouts 11 and 25).
    static int slotWidth;
    static int slotHeight;
    static int gridOffsetY;
    static int queueIconWidth;
    static int queueScrollX;
    static int highlightId;
    static boolean screenValid;
    static boolean panelOpening;
    static int panelSelection;
    static boolean showDescription;
    static boolean menuClosed;
    static boolean refreshHud;
    static boolean refreshOverlay;

    // Settings and progress that SaveManager keeps in the record "TC" (offsets in saveSlot).
    static int formatMode;
    static int vibrateLevel;
    static boolean hintsOn;
    static int musicTrack;
    static boolean tutorialShown;
    static boolean creditsShown;
    static byte[] cellFlags = new byte[49];
    static byte[] cellStates = new byte[49];
    static int[] timerTable = new int[50];
    static int[] scoreTable = new int[50];
    static int[][] defaultTable = new int[50][4];
    static int[] levelStats = new int[49];
    static byte[] slotUnlocks = new byte[42];
    static int hintLevel;
    static int lastHintId;
    static int rankPoints;
    static boolean rankUnlocked;
    static int[] rankHistory = new int[9];
    static int bestTime;
    static int[] bestTimes = new int[40];
    static int extraA;
    static int extraB;
    static boolean featureA;
    static boolean featureB;
    static boolean featureC;
    static String lastMessage = "";
    static boolean rmsLoaded;
    static boolean firstRun;
    static String sessionId;
    static int gameStage;
    static String languageCode;
    static String gameTitle;
    static boolean pendingClear;
    static boolean dirtyFlag;

    // SaveManager's sprite and sound request queues (flag bits in SaveManager.executeSpriteRequest).
    static short[] requestFlags;
    static short[] paletteMasks;
    static byte[] soundFlags;
    static short[][][] tileLayerA;
    static short[][][] tileLayerB;

    // SaveManager's list window, object list and start popup with its fade.
    static int listIndex;
    static int[] listSource;
    static int listCount;
    static int[] listCopy = new int[32];
    static int visibleRows;
    static int selectedRow;
    static int[] rowPositions = new int[32];
    static int objectCount;
    /** The rectangle SaveManager.matchesMask compares with: all zero. */
    static int[] referenceMask = new int[4];
    static int requestState;
    static boolean popupVisible;
    static int popupIndex;
    static String popupText;
    static int actionType;
    static int initialItem;
    static boolean wantsTransition;
    static boolean inputLocked;
    static boolean canEscape;
    static boolean pendingBack;
    static int fadeState;

    /**
     * Queues sprite p_Sprite: operation 0 loads it with palettes p_PaletteMask and the option
     * bits p_Flags, operation 1 unloads those palettes (0xFFFF: the whole sprite). Only a loaded
     * sprite is queued for unloading. SaveManager.processSpriteRequests runs the queue.
     */
    static void requestSpriteLoad(int p_Sprite, int p_PaletteMask, int p_Operation, int p_Flags) {
        if (p_Operation == 0) {
            requestFlags[p_Sprite] = (short) (requestFlags[p_Sprite] & ~2 | 1 | p_Flags);
            paletteMasks[p_Sprite] |= (short) p_PaletteMask;
        } else if (spriteCache[p_Sprite] != null) {
            requestFlags[p_Sprite] = (short) (requestFlags[p_Sprite] & ~1 | 2);
            paletteMasks[p_Sprite] = (short) p_PaletteMask;
        }
    }

    /**
     * Clears the shop's wall timers for a new game; saveSlot stores them right after through
     * TimeTracker.saveTimestamps.
     */
    static void loadAllSprites() {
        for (int i = 0; i < GameEngine.wallTypes.length; i++)
            GameEngine.timestamps[i] = 0;
    }

    /**
     * Sets (p_Value != 0) or clears the bits p_Flag of the flags the JAD keys set.
     */
    static void setGameFlag(int p_Flag, int p_Value) {
        if (p_Value != 0) {
            jadFlags |= p_Flag;
        } else {
            jadFlags &= ~p_Flag;
        }
    }

    /**
     * Draws elements p_First..p_Last of layout p_Layout with p_Selected highlighted, as
     * drawElementRange does.
     */
    static void drawSpriteFrame(Graphics p_Graphics, int p_Layout, int p_First, int p_Last, int p_Selected, boolean p_Flag) {
        drawElementRange(p_Graphics, p_Layout, p_First, p_Last, p_Selected, p_Flag);
    }

    /**
     * Fills p_Rect with the bounds (x0, y0, x1, y1) of element p_Element of layout p_Layout,
     * moved by p_X, p_Y; p_Alternate measures the alternate frame.
     */
    static void fillSlotRange(int[] p_Rect, int p_Layout, int p_Element, boolean p_Alternate, int p_X, int p_Y) {
        TextRenderer.measureSlot(p_Rect, p_Layout, p_Element, p_Alternate, false, p_X, p_Y);
    }

    /**
     * Right edge of an element, measured as fillSlotRange does.
     */
    static int measureElement(int[] p_Rect, int p_Layout, int p_Element, boolean p_Alternate, int p_X, int p_Y) {
        fillSlotRange(p_Rect, p_Layout, p_Element, p_Alternate, p_X, p_Y);
        return p_Rect[2];
    }

    /**
     * Draws element p_Element of layout p_Layout at its own place.
     */
    static void drawLayoutItem(int p_Layout, int p_Element) {
        TextRenderer.drawSlot(Graphics2.graphics, p_Layout, p_Element, false, false, 0, 0);
    }

    static void drawElementBackground(Graphics p_Graphics, int p_Layout, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layout, p_Element, false, false, 0, 0);
    }

    static void drawElementIcon(Graphics p_Graphics, int p_Layout, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layout, p_Element, false, false, 0, 0);
    }

    /**
     * Draws the element's alternate frame, the one a disabled or covered element shows.
     */
    static void drawElementOverlay(Graphics p_Graphics, int p_Layout, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layout, p_Element, true, false, 0, 0);
    }

    /**
     * Fills the first "%s" of p_Text with p_Value.
     */
    static String replacePlaceholder(String p_Text, String p_Value) {
        int t_At = p_Text.indexOf("%s");
        return t_At < 0 ? p_Text : p_Text.substring(0, t_At) + p_Value + p_Text.substring(t_At + 2);
    }

    /**
     * A building offers an item once its level reaches the item's required level (item field 1).
     */
    static boolean isItemUnlocked(Unit p_Building, int p_Item) {
        return p_Building != null && p_Building.getLevel() >= BattleTownLogic.getItemField(p_Item, 1, 0);
    }
}
