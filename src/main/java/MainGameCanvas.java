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

    /** Readies the keys and the state machine; state 1 starts on the first frame. */
    public void init() {
        // The base is initialized before the screen size is read from it.
        super.init();
        screenTilesW = getScreenWidth();
        screenTilesH = getScreenHeight();
        LevelLoader.registerIcons();
        // The state machine is reset last, after the icons it may need are registered.
        GameFlowController.resetStateMachine();
    }

    /** Starts the frames again and sends the current state its resume message. */
    public void resume() {
        super.resume();
        // The frames run again before the state hears message 4, so it can resume drawing at once.
        GameFlowController.dispatchStateMessage(4);
    }

    /** Sends the current state its pause message and stops the frames. */
    public void pause() {
        // The state hears message 5 while the base is still running, before the frames stop.
        GameFlowController.dispatchStateMessage(5);
        super.pause();
    }

    void updateFrame() {
        GameFlowController.dispatchFrame();
    }

    void drawFrame(Graphics p_G) {
        GameFlowController.drawFrame();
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
        // Static initializers run in textual order, so frames and originalFrames already exist
        // when the layout pack fills them. If this block moved above their declarations, the new
        // empty arrays would replace the loaded layouts.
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
        // Only the id comes back; the style bits above 12 are dropped. For example, 0x3005 gives
        // 5.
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
            // The mask keeps the counter from going negative when the short wraps: 32767 + 1
            // becomes 0, not -32768. A draw that wraps it by the animation's length never sees a
            // negative frame.
            t_Row[7] = (short) ((t_Row[7] + 1) & 0x7FFF);
        }
    }

    /**
     * Map packs by map: the town (0), the mission map (1) and the 49 campaign stages (2..50),
     * which share one pack.
     */
    static String[] levelPackPaths = new String[51];

    static {
        // Declared above, so the array exists before this block fills it. Every index from 2 to 50
        // gets the same "/10" pack.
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
     * mobile, decoration, troop kind): sprite id i for value i; but a landscape unit (the town's
     * workers, Unit.createUnit: its team) has sprite 12, which no building has: a building's
     * frames lie on its footprint; a troop (Unit.spawnUnit: its type) has one of the army
     * sprites (GameFlowController.requestArmySprites, less 27 and 35, which Unit draws as icons).
     */
    static int[] landscapeSpriteIds = { 12, 12 };
    /**
     * Each call builds a new array, so these three tables never share one another's entries:
     * sprite id i for value i, 0 to 41.
     */
    static int[] unitSpriteIds = spriteIds();
    static int[] mobileSpriteIds = { 28, 17, 31, 33, 34, 38, 36, 37 };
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
    /** Set by GameScreens.requestRedraw: the units are drawn into the map's buffer (Unit.processList). */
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
        // 42 entries, one per slot of spriteCache.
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
        // Rounds to the nearest pixel rather than truncating. Minus binds tighter than the shift,
        // so the half is 1 << (n - 1); plus binds tighter than >>, so the half is added before
        // shifting. With a shift of 8, a gap of 384 gives (384 + 128) >> 8 = 2, and 383 gives 1.
        int t_Dx = Graphics2.abs(p_X2 - p_X1) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        // Same rounding as the x gap; both gaps are whole pixels before Graphics2.distance
        // combines them.
        int t_Dy = Graphics2.abs(p_Y2 - p_Y1) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        return Graphics2.distance(t_Dx, t_Dy);
    }

    /**
     * True when the pointer lies inside the screen rectangle (x, y, w, h). The mode (1 held, 3
     * pressed) is the touch the caller asks its input for.
     */
    static boolean hitTestRect(int p_Mode, int p_X, int p_Y, int p_W, int p_H) {
        // The rectangle is half-open: x 10 with width 20 takes cursor x 10 to 29, so adjacent
        // buttons never both hit.
        return cursorX >= p_X && cursorX < p_X + p_W && cursorY >= p_Y && cursorY < p_Y + p_H;
    }

    /**
     * A random value from p_Min to p_Max (both included) outside p_ExcludeMin to p_ExcludeMax.
     */
    static int randomOutside(int p_Min, int p_Max, int p_ExcludeMin, int p_ExcludeMax) {
        // && binds tighter than ||. When the exclusion starts at or below p_Min there is no low
        // range, so the pick is always above it. Otherwise the high range is used only when it
        // exists (p_ExcludeMax < p_Max) and the coin comes up 1. When p_ExcludeMax reaches p_Max,
        // the low range is always used.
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
     * element around it (of its own, when p_Frame is -1); p_Offset adds the elements' own offsets.
     */
    static void drawProgressBar(int p_Layout, int p_Frame, int p_Bar, int p_Percent, int p_X, int p_Y, boolean p_Offset) {
        int[] t_Rect = new int[4];
        // A negative p_Frame measures the bar element itself, so the bar is cut against its own
        // width.
        TextRenderer.measureSlot(t_Rect, p_Layout, p_Frame < 0 ? p_Bar : p_Frame, false, false, p_X, p_Y);
        // Clamped so the clip width is never negative or wider than the frame.
        int t_Percent = p_Percent < 0 ? 0 : p_Percent > 100 ? 100 : p_Percent;
        // Cut within the clip it is drawn in (a scrolled list's), which is given back afterwards.
        Graphics t_G = Graphics2.graphics;
        int t_ClipX = t_G.getClipX(), t_ClipY = t_G.getClipY(), t_ClipW = t_G.getClipWidth(), t_ClipH = t_G.getClipHeight();
        // clipRect intersects with the clip already set, so the bar stays inside a scrolled list's
        // clip too. A frame 80 pixels wide at 45 percent shows 80 * 45 / 100 = 36 pixels.
        t_G.clipRect(t_Rect[0], t_Rect[1], (t_Rect[2] - t_Rect[0]) * t_Percent / 100, t_Rect[3] - t_Rect[1]);
        TextRenderer.drawSlot(Graphics2.graphics, p_Layout, p_Bar, false, p_Offset, p_X, p_Y);
        // Restored because clipRect only narrows the clip; without this, later draws this frame
        // would stay cut to the bar.
        t_G.setClip(t_ClipX, t_ClipY, t_ClipW, t_ClipH);
    }

    // ---------------------------------------------------------------------------------------
    // State machine (GameFlowController). changeState queues nextState; dispatchFrame sends the
    // leave message to currentState, then the enter message to the new one.
    // ---------------------------------------------------------------------------------------
    static int currentState = 1;
    static int nextState = -1;
    static boolean stateChangePending;
    static boolean stateEntered;
    static int stateFrameCount;
    static int stateElapsedTime;
    /** The states entered since the last loading, for going back; pushState does not check the size. */
    static int[] stateStack = new int[512];
    static int stateStackTop = -1;
    static boolean recordStateHistory = true;
    /** The state loading goes on to: 3 or 14 after system loading (step 35), 14 after a map. */
    static int stateAfterLoading = -1;

    // ---------------------------------------------------------------------------------------
    // Loading (state 4): one step of loadingSteps per frame, see GameFlowController.runLoadingStep.
    // ---------------------------------------------------------------------------------------
    /**
     * Start-up: fonts, character map and text, the "more games" library, the JAD keys, math
     * tables, settings, sounds, GUI sprites and tables, then the next state (step 35: the sound
     * question, or the town), and the town's map as gameplay loading loads it.
     */
    static final int[] systemLoadingSteps = {1, 31, 32, 30, 0, 33, 34, 36, 53, 37, 38, 4, 40, 140, 0, 141, 35,
                                             5, 45, 46, 47, 48, 140, 0, 49, 2, 50, 51, 0};
    /**
     * Loading a map (currentMap): release the old sprites, tiles and units, request and load the
     * gameplay sprites, then the map's tiles and units.
     */
    static final int[] gameplayLoadingSteps = {20, 21, 22, 5, 45, 46, 47, 48, 140, 0, 49, 2, 50, 51, 0};
    /**
     * The same three release steps that start gameplayLoadingSteps.
     */
    static final int[] unloadingSteps = {20, 21, 22};
    /** The first loading is the system one. */
    static int[] loadingSteps = systemLoadingSteps;
    static boolean loadingDone;
    static boolean loadingActive;
    static int loadingStep;
    static int loadingStepCount;
    static boolean loadingSubStepActive;
    static int loadingSubStepIndex;
    static int loadingSubStepTotal;
    static String loadingStepPrefix = "";
    static String loadingMessage = "";
    static String loadingTypeName = "";
    static long loadingStartTime;
    static boolean asyncLoading;
    static boolean skipSoundQuestion;
    /** Bit 1: the JAD allows skipping the tutorial. */
    static int jadFlags;
    /** Rows {sprite slot, frame set, entry of pack /61} of the MMP frame data loaded at step 49. */
    static final int[][] mmpFrameTable = {};

    // ---------------------------------------------------------------------------------------
    // The level: 0 is the town, 1 the mission map, 2..50 the campaign stages.
    // ---------------------------------------------------------------------------------------
    static int currentMap;
    static int mapWidth;
    static int mapHeight;
    static boolean zoomEnabled;
    static int playerFaction;
    static byte[] tileAnimData;
    static byte[] tileMapData;
    static byte[] tileDescData;
    static byte[] levelData;
    static byte[] levelDataCache;
    static byte[] levelDataBackup;
    static byte[] levelInfoBuffer;
    static byte[] levelExtendBuffer;
    static int autosaveTimer;
    static int autosaveCount;
    static boolean eventTriggered;
    static Object pendingEvent;
    static int eventDelay = 2000;
    static boolean levelInputOverride;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static boolean soundForced;
    static boolean forceRedraw;
    /** The open dialog's id, -1 for none (Unit); GameFlowController reads dialogOpen. */
    static int activeDialog = -1;

    // ---------------------------------------------------------------------------------------
    // Replays, the lord's fight and the timed prompt. A replay record is a 4-byte frame, a type
    // byte, two shorts for x and y and a player byte; type 4 adds one byte (header "3721").
    // ---------------------------------------------------------------------------------------
    /**
     * The recording played back; until one is recorded, an empty one of 30 s (the header alone):
     * the tutorial's attack on the town plays it, with the tutorial's own attackers, until its time is up.
     */
    static byte[] replayBuffer = {'3', '7', '2', '1', 1, 0, 0, 0x75, 0x30};
    static int replayPosition;
    static int replayFrame;
    static int recordFrame;
    static boolean replayHasDuration;
    static int replayDuration;
    static int replayTimeLeft;
    static boolean replayMode;
    static boolean replayActive;
    static boolean replayReady;
    static boolean skipAvailable;
    static boolean skipRequested;
    static boolean retryAvailable;
    static boolean endLevelAvailable;
    static boolean levelEnding;
    static boolean gameQueued;
    static boolean pendingGameOver;
    static boolean transitioning;
    static boolean playerValuesDirty;
    static int startingStrength;
    static int currentLevelId;
    static int autoSpawnCount;
    /** Attackers of the tutorial's attack on the town still standing; stage 10 waits for none. */
    static int activeCount;
    static int selectedMenuItem = -1;
    static boolean promptCanSkip;
    static int promptTimeLeft;
    static boolean cutsceneActive;
    static long cutsceneStartTime;
    static String cutsceneSprite;
    static Sprite cutsceneFrame;
    static int cutsceneX;
    static int cutsceneY;
    static int cutsceneAnchor;

    // ---------------------------------------------------------------------------------------
    // Debug overlays: 7 timers of {mean, min, max, last, count, sum}.
    // ---------------------------------------------------------------------------------------
    static boolean debugUpdateEnabled;
    static boolean showFrameTimings;
    static boolean showMemoryDebug;
    static int[][] timingStats = new int[7][6];
    static long[] timingStarts = new long[7];
    static String[] timingLabels = {"LOGIC ", "INPUT ", "UNITS ", "HUD ", "MAP ", "SOUND ", "FRAME "};
    static String[] timingColumnLabels = {"AVG ", "MIN ", "MAX ", "LAST ", "N ", "SUM "};

    // ---------------------------------------------------------------------------------------
    // Lord attacks (state 31): up to 5 slots of 8 fields {type, lord, army, city, city's former
    // state, revenge map, lost gold, lost food}; saved in slot 20.
    // ---------------------------------------------------------------------------------------
    static int[] lordSlots = new int[5 * 8];
    static int lordSlotCount;
    static int lordAttackCount;
    static int lordAttackTimerStart;
    static int lordAttackDelay;
    static boolean lordAttackChecked;
    static boolean lordAttacksEnabled;
    static boolean attackTipShown;
    static boolean defenseTipShown;
    static boolean fastLordTimer;
    static boolean pendingBattle;
    static boolean lordBattleStarted;
    static int[][] lordArmyTable;
    static int[][] lordWinRates;
    static int[][] lordAttackChance;
    static int[][] revengeTable;
    /** Per lord, a copy of lordArmyTable whose counts the fight uses up. */
    static int[][] missionPool;
    static int storedGold;
    static int storedFood;
    static int[] cityFlags = new int[49];
    /**
     * The army a battle starts with, set from the campaign map (GameLogic.handleMenuSelection) and
     * from the lord list (LevelLoader.beginLevel): the room the army camps give, which placement
     * reads; the troops' upkeep; their number.
     */
    static int unitCapacity;
    static int unitLimit;
    static int stageParam;
    static int battleKills;
    static int battleLosses;
    static boolean tutorialActive;
    static int spawnTick;
    static boolean spawnPending;
    static int spawnDelay;
    /** In ticks: the spawn point moves every spawnDelayMax ticks, a unit comes every spawnIntervalMax. */
    static int spawnDelayMin = 30;
    static int spawnDelayMax = 90;
    static int spawnInterval;
    static int spawnIntervalMin = 15;
    static int spawnIntervalMax = 30;
    static int spawnX;
    static int spawnY;
    static int selectedSlot;
    static ScrollText scrollText;
    static int hintIndex;

    // ---------------------------------------------------------------------------------------
    // Missions (state 30): 15 missions of {step reached, progress}; saved in slot 15.
    // ---------------------------------------------------------------------------------------
    static int[] missionProgress = new int[15 * 2];
    /** Negative: countAllowed counts again. */
    static int allowedCountCache = -1;
    static boolean allUnlocked;
    static int missionScroll;
    static boolean noticeVisible;
    static String noticeText;

    // ---------------------------------------------------------------------------------------
    // Help (34-36), about (33) and the campaign end (37).
    // ---------------------------------------------------------------------------------------
    /** Per category 0..3 rows {title, page text}; category 4 lists the categories. */
    static int[][][] helpTable;
    static int helpCategory;
    static int helpItem;
    static int categoryScroll;
    static int panelScroll;
    static String versionText;
    static boolean settingsChanged;
    static int focusedItem = -1;
    static int focusedAction = -1;
    static int[] listRect = new int[4];
    static int rowHeight;
    static int columns = 1;
    static boolean visible = true;
    /** pointerState while no touch is down. */
    static final int pointerReleased = 0;
    /** The ScrollText whose parent is current; a blank one while none is. */
    static ScrollText activeScreen = new ScrollText();

    /** Returns p_Buffer when it holds p_Size bytes, otherwise a new buffer of that size. */
    static byte[] ensureCapacity(byte[] p_Buffer, int p_Size) {
        // A larger buffer is handed back as is, so its length can exceed p_Size. Callers must
        // track the data size themselves. A null buffer always gets a new one.
        if (p_Buffer != null && p_Buffer.length >= p_Size) {
            return p_Buffer;
        }
        return new byte[p_Size];
    }

    /** Fills p_Rect with the element's {x, y, width, height}. */
    static void getElementRect(int[] p_Rect, int p_Layout, int p_Element) {
        TextRenderer.readBounds(p_Rect, p_Layout, p_Element);
    }

    /**
     * Draws one layout element at an offset: its sprite (the focused or disabled frame when
     * asked) and its label; each part draws only where the element has one.
     */
    static void drawElementState(Graphics p_G, int p_Layout, int p_Element, boolean p_Focused, boolean p_Disabled, int p_X, int p_Y) {
        TextRenderer.drawSlotExt(p_G, p_Layout, p_Element, p_Focused, p_Disabled, false, p_X, p_Y);
        TextRenderer.drawLabel(p_G, null, p_Layout, p_Element, p_X, p_Y, 0, 100);
    }

    static void drawElementAt(int p_Layout, int p_Element, int p_X, int p_Y) {
        drawElementState(Graphics2.graphics, p_Layout, p_Element, false, false, p_X, p_Y);
    }

    static void drawElementAt(Graphics p_G, int p_Layout, int p_Element, int p_X, int p_Y) {
        drawElementState(p_G, p_Layout, p_Element, false, false, p_X, p_Y);
    }

    /**
     * Draws at the layout's own position, with no offset, focus or disabled look.
     */
    static void drawMenuItem(int p_Layout, int p_Element) {
        drawElementState(Graphics2.graphics, p_Layout, p_Element, false, false, 0, 0);
    }

    static void drawDisabledMenuItem(int p_Layout, int p_Element, boolean p_Disabled) {
        drawElementState(Graphics2.graphics, p_Layout, p_Element, false, p_Disabled, 0, 0);
    }

    /** Draws a button in the given state: focused, disabled, or neither. */
    static void setElementState(int p_Layout, int p_Element, boolean p_Focused, boolean p_Disabled) {
        drawElementState(Graphics2.graphics, p_Layout, p_Element, p_Focused, p_Disabled, 0, 0);
    }

    /** Column 12 hides an element (1) or shows it (0). */
    static void setElementVisible(int p_Layout, int p_Element, boolean p_Visible) {
        // The flag is inverted into the column: visible writes 0, hidden writes 1.
        TextRenderer.setValue(p_Layout, p_Element, 12, p_Visible ? 0 : 1);
    }

    /**
     * Draws elements p_From to p_To; p_Focus is drawn focused when p_ShowFocus is set.
     */
    static void drawButtons(Graphics p_G, int p_Layout, int p_From, int p_To, int p_Focus, boolean p_ShowFocus) {
        drawButtonsAt(p_G, p_Layout, p_From, p_To, p_Focus, p_ShowFocus, 0, 0);
    }

    static void drawButtonsAt(Graphics p_G, int p_Layout, int p_From, int p_To, int p_Focus, boolean p_ShowFocus, int p_X, int p_Y) {
        // Both ends are included, so p_From equal to p_To draws one element.
        for (int t_Element = p_From; t_Element <= p_To; t_Element++) {
            drawElementState(p_G, p_Layout, t_Element, p_ShowFocus && t_Element == p_Focus, false, p_X, p_Y);
        }
    }

    /** Draws a text (null: the element's own) in the element's box, moved by the offset. */
    static void drawLabelAt(Graphics p_G, String p_Text, int p_Layout, int p_Element, boolean p_Focused, int p_X, int p_Y) {
        TextRenderer.drawLabel(p_G, p_Text, p_Layout, p_Element, p_X, p_Y, 0, 100);
    }

    /** Draws a text at a point of the screen with the given anchor. */
    static void drawTextBox(String p_Text, Sprite p_Font, int p_X, int p_Y, int p_Anchor) {
        p_Font.drawText(Graphics2.graphics, p_Text, p_X, p_Y, p_Anchor);
    }

    /** True when the last touch lies on the button, drawn at the offset (Game.checkHit). */
    static boolean isElementFocused(int p_Layout, int p_Element, int p_X, int p_Y) {
        // No button reads as focused once the touch is released, even if the last position is
        // still on it.
        return getTouchState() != pointerReleased && Game.checkHit(p_Layout, p_Element, p_X, p_Y);
    }

    /** True when the mission's current step is reached and its reward not yet taken. */
    static boolean isMissionReady(int p_Mission) {
        return LevelLoader.canSlotAttack(p_Mission, LevelLoader.getSlotValue2(p_Mission, 0));
    }

    // --- Shop: hub members ShopScreen shares with other files ---
    /** The open dialog's id: the shop's (ShopScreen.goToScreen) or the popup's (openDialog). */
    static int dialogId = -1;
    /** True when the JAD turns the premium store on (IAP-EnableIAP); set by ShopScreen.reset. */
    static boolean iapReady;
    static int cellWidth;
    static int gridColumns = 1;
    static int gridRows = 1;
    static int focusIndex;
    static int focusLast;
    static int menuSelection = -1;
    static int itemCount;
    static int inputMode;
    static boolean screenDrawn;
    /**
     * The building detail (layout 19, ScreenFlow.drawUnitDetails) is drawn whole at its next frame:
     * set as it opens, and as the shop's dialogs close (ShopScreen.clearPendingAction), so nothing of
     * a dialog stays on it.
     */
    static boolean detailDirty;
    /** True once the tutorial is over (save byte 6). */
    static boolean tutorialDone;

    /** Draws a button of a layout, focused or disabled. */
    static void drawButton(int p_Layer, int p_Element, boolean p_Focused, boolean p_Disabled) {
        TextRenderer.drawSlotExt(Graphics2.graphics, p_Layer, p_Element, p_Focused, p_Disabled, false, 0, 0);
    }

    /** Draws an item (picture) of a layout. */
    static void drawItem(int p_Layer, int p_Element) {
        drawItem(Graphics2.graphics, p_Layer, p_Element);
    }

    static void drawItem(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, false, 0, 0);
    }

    /** Puts p_Value in place of the first "%s" of p_Text. */
    static String replaceToken(String p_Text, String p_Value) {
        // Only the first "%s" is replaced. A text without one comes back unchanged, so
        // replaceToken("Lv %s", "3") gives "Lv 3".
        int at = p_Text.indexOf("%s");
        if (at < 0)
            return p_Text;
        return p_Text.substring(0, at) + p_Value + p_Text.substring(at + 2);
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
    /** Fade command of SaveManager.tickFade (4: go to returnScreen, 1: to loading, 2 and 3: fade in). */
    static int nextScreen;
    static int returnScreen;
    static int fadeLevel;
    static Object[] objectList;
    // ---- flow: hub members of ScreenFlow's rows ----

    /** Language of the text pack; some screens lay texts out their own way for languages 15-17. */
    static int language;

    /** The player's level, raised by ScreenFlow.addProgress up to 100. */
    static int playerLevel = 1;

    /** Pointer x of the latest touch event. */
    static int pointerX;

    /**
     * Tutorial stage, 0 to 67 (ScreenFlow.enterStage); from 67 on the tutorial is over. The same
     * value as tutorialStep (MenuLogic, ShopScreen, GameScreens, Unit), stageStep (GameLogic) and
     * SaveManager's progress.
     */
    static int stage;

    /** Unit the current tutorial stage points at (ShopScreen, GameLogic and BattleTownLogic read it too). */
    static Unit stageTarget;

    /** Draws element p_Element of layout p_Layer, moved by (p_X, p_Y). */
    static void drawElement(int p_Layer, int p_Element, int p_X, int p_Y) {
        TextRenderer.drawSlot(graphics, p_Layer, p_Element, false, false, p_X, p_Y);
    }

    static void drawElement(int p_Layer, int p_Element) {
        drawElement(p_Layer, p_Element, 0, 0);
    }

    static void drawElement(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, false, 0, 0);
    }

    /**
     * Draws elements p_First to p_Last of layout p_Layer, moved by (p_X, p_Y): buttons (type 1)
     * pressed when p_Focus names them and p_Active is set, other elements plainly.
     */
    static void drawButtonRange(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_First, int p_Last, int p_Focus, boolean p_Active, int p_X, int p_Y) {
        for (int t_Element = p_First; t_Element <= p_Last; t_Element++) {
            // Only buttons take the focused look; sprites and labels in the range are drawn
            // plainly whatever p_Focus is.
            if (TextRenderer.getSlotType(p_Layer, t_Element) == 1) {
                TextRenderer.drawSlotExt(p_Graphics, p_Layer, t_Element, p_Active && t_Element == p_Focus, false, false, p_X, p_Y);
            } else {
                TextRenderer.drawSlot(p_Graphics, p_Layer, t_Element, false, false, p_X, p_Y);
            }
        }
    }

    /**
     * Draws p_Text in the label element, moved by (p_X, p_Y); a null text draws the label's own
     * text, all its lines. The flag is the callers' highlight request; a label has one look.
     */
    static void drawTextAt(javax.microedition.lcdui.Graphics p_Graphics, String p_Text, int p_Layer, int p_Element, boolean p_Flag, int p_X, int p_Y) {
        TextRenderer.drawLabel(p_Graphics, p_Text, p_Layer, p_Element, p_X, p_Y, 0, 999);
    }

    /** A number with its digits grouped for the language. */
    static String formatNumber(int p_Number, int p_Language) {
        // A no-break space (U+00A0) separates the groups.
        return formatWithSeparator(p_Number, p_Language, "\u00a0");
    }

    /**
     * Seconds as their two largest units: "2d 5h", "1h 30m", "4m 10s", "9s". Zero or less is ""
     * unless p_Always asks for "0s".
     */
    static String formatTime(int p_Seconds, boolean p_Always) {
        if (p_Seconds <= 0) {
            return p_Always ? "0s" : "";
        }
        // Smaller units are truncated, not rounded: 93784 seconds is 1 day, (93784 / 3600) % 24 =
        // 2 hours, and shows as "1d 2h".
        int t_Days = p_Seconds / 86400;
        int t_Hours = (p_Seconds / 3600) % 24;
        int t_Minutes = (p_Seconds / 60) % 60;
        int t_Seconds = p_Seconds % 60;
        if (t_Days > 0) {
            return t_Days + "d " + t_Hours + "h";
        } else if (t_Hours > 0) {
            return t_Hours + "h " + t_Minutes + "m";
        } else if (t_Minutes > 0) {
            return t_Minutes + "m " + t_Seconds + "s";
        }
        return t_Seconds + "s";
    }

    // ---------------------------------------------------------------------------------------
    // Sprites, fonts and text.
    // ---------------------------------------------------------------------------------------
    /** The GUI sprites, by slot (layout elements name a slot below 51). */
    static Sprite[] sprites = new Sprite[50];
    /** The gameplay sprites, by id 0..41, loaded from "/7" through SaveManager's requests. */
    static Sprite[] spriteCache = new Sprite[42];
    /** The fonts 0..4 (loaded from "/3"), and the copy restoreSavedFrames puts back. */
    static Sprite[] fonts = new Sprite[5];
    static Sprite[] savedFonts = new Sprite[5];
    /** The fonts' character map ("/3" entry 2), and the one language 17 would use instead (none ships). */
    static int[] charMap;
    static int[] altCharMap;
    /** A picture drawOverlay lays over the town; the game has none. */
    static Sprite overlaySprite;

    /** A font from entry p_Entry of the open pack. */
    static Sprite createSprite(int p_Entry, int p_Palettes, boolean p_Cached, boolean p_Scaled) {
        return new Sprite(Graphics2.readPackTable(p_Entry), p_Palettes);
    }

    /** A sprite from entry p_Entry of the open pack, with the palettes in the mask loaded. */
    static Sprite createSpriteFull(int p_Entry, int p_Palettes, int p_Group, int p_Slot, boolean p_Option8,
            boolean p_Option16, boolean p_Option32) {
        return new Sprite(Graphics2.readPackTable(p_Entry), p_Palettes);
    }

    /** The string p_Id of the language pack. */
    static String getText(int p_Id) {
        return Graphics2.texts[p_Id];
    }

    static String getText(int p_Id, boolean p_Copy) {
        return getText(p_Id);
    }

    /** Draws a text in a layout's label element (its box, font and alignment), all its lines. */
    static void drawText(Graphics p_G, String p_Text, int p_Layout, int p_Element) {
        short[] t_Row = frames[p_Layout][p_Element];
        // A label with no scroll speed and no offset is drawn in place, with no clipping and no
        // state change.
        if (t_Row[15] == 0 && t_Row[16] == 0) {
            TextRenderer.drawLabel(p_G, p_Text, p_Layout, p_Element, 0, 0, 0, 999);
            return;
        }
        // A scrolling text ([15] its speed, [16] how far it has moved up) is cut to its box, moves
        // up by its speed each frame, and starts again below the box once it has left it.
        p_G.setClip(t_Row[2], t_Row[3], t_Row[5], t_Row[6]);
        TextRenderer.drawLabel(p_G, p_Text, p_Layout, p_Element, 0, -t_Row[16], 0, 999);
        // The clip is left at the whole screen afterwards, not at whatever clip was set before the
        // call.
        p_G.setClip(0, 0, screenTilesW, screenTilesH);
        // The offset grows by the speed on every draw, so the scroll rate is tied to how often the
        // label is drawn.
        t_Row[16] += t_Row[15];
        // currentStyle is the font that drawLabel just set, so this check must follow that draw.
        // Once the offset passes the text's height it restarts one box height below the top. For
        // example, 4 lines of 12 pixels is 48; past 48 in a 30-pixel box the offset becomes -30,
        // so the text rises in again from the bottom edge.
        if (p_Text != null && t_Row[16] > currentStyle.layoutText(p_Text, t_Row[5], t_Row[6])[0] * currentStyle.getLineHeight()) {
            t_Row[16] = (short) -t_Row[6];
        }
    }

    // ---------------------------------------------------------------------------------------
    // Keys, touch and the screens' selection (MenuLogic). updateInput turns the key pressed
    // since the last frame into pressedAction; the handler of the current screen moves the
    // selection (menuItems[selectedIndex] is selectedItem) or puts the chosen layout element in
    // pendingAction, which the state's own update reads this frame.
    // ---------------------------------------------------------------------------------------
    static int pressedAction = -1;
    static int pendingAction = -1;
    /** The layout whose soft keys the current screen's handler answers. */
    static int softkeyMode;
    static boolean keyRepeatAllowed;
    /** The pointer went down on this frame; it was down on the last one. */
    static boolean pointerPressed;
    static boolean pointerDown;
    static int[] menuItems = new int[1];
    static int selectedIndex;
    static int lastItemIndex;
    static int selectedItem = -1;
    static int chosenItem;
    static int focusedElement = -1;
    static int[][] menuGrid;
    static boolean gridMenuMode;
    static int gridRow;
    static int gridColumn;
    static int subScreenType;
    static int screenVariant;
    static boolean canGoBack;
    static boolean overlayShown;
    static boolean refreshRequested;
    static boolean redrawRequested;
    static boolean dialogActive;
    static boolean busy;
    static int screenWidth = Graphics2.getScreenWidth();
    static int screenHeight = Graphics2.getScreenHeight();

    /** The town's cursor (screen pixels), the area it moves in before the camera follows, its speed. */
    static int cursorX;
    static int cursorY;
    static int lastCursorX;
    static int lastCursorY;
    static int[] cursorBounds = new int[4];
    static boolean cursorClamped;
    static boolean horizontalMoved;
    static boolean verticalMoved;
    static int scrollSpeed;
    static int scrollAcceleration;
    static int scrollDelay;
    /** The camera actions pause while a cutscene that cannot be skipped runs. */
    static boolean cinematicSkippable;
    /** The debug clock offset (Game.timerTotal) is added to the game time. */
    static boolean timeOffsetEnabled = true;

    /** The town's menus: the side and action menus, the battle's unit pages and the quick menu. */
    static boolean sideMenuOpen;
    static boolean actionMenuOpen;
    static boolean quickMenuOpen;
    static int menuSet = -1;
    static int shopPage;
    static int lastNormalPage;
    static int lastSpecialPage;
    static boolean pageSwitched;
    static boolean pageSwitchPending;
    static int idleTimer;
    static int shopTimer;
    static int hiddenOffsetX;
    static int hiddenOffsetY;
    static int itemFlags;
    /**
     * The result (state 23): its first fire press shows the counts at once, the next goes on
     * (MenuLogic.handleConfirmInput); cleared with the round (GameLogic.resetRoundState).
     */
    static boolean messageShown;
    static boolean messageDone;
    static boolean resumeRequested;

    /** Record strip, troops (unitSelection), barracks (upgradeIndex), research, shop tabs. */
    static int recordIndex = -1;
    static int recordCount;
    static int recordScroll;
    static boolean deleteConfirmOpen;
    static int unitSelection;
    static int savedUnitSelection;
    static boolean confirmMode;
    static boolean confirmDialogOpen;
    static int listScroll;
    static int listScrollX;
    static int upgradeIndex;
    static int townId;
    static int tabIndex;
    static int tabScroll;
    static int tabWidth;
    static int tabItemCount;
    static int highlightedTab = -1;
    static int itemIndex;
    static int itemScroll;
    static boolean itemListFocused;
    static int draggedItem = -1;
    static boolean itemConfirmOpen;
    static int confirmItemIndex = -1;
    static boolean detailOpen;
    static int rowCount;
    static int sliderValue;
    static int slotPage;
    static int slotScroll;
    static boolean slotNavigationEnabled = true;
    static int levelScroll;
    static boolean levelPopupOpen;
    static int[] levelPopupData;

    /** The army list (state 29, layout 29): its grid and the stock and reserve strips. */
    static boolean stockTab;
    static int slotIndex;
    static int columnsPerRow = 1;
    static int rowsPerPage = 1;
    static int cellHeight;
    static int stockScrollX;
    static int stockScrollY;
    static int reserveScrollX;
    static int reserveScrollY;
    static int[] hitRect = new int[4];
    static int[] targetRect = new int[4];
    static String[] formatArgs = new String[1];

    /** The on-screen keyboard (layout 27): the key pressed, the text a space has closed. */
    static int pressedKeyButton = -1;
    static String confirmedText = "";

    /** The area the cursor moves in before the camera follows it: {left, top, right, bottom}. */
    static void setViewport(int p_X, int p_Y, int p_Width, int p_Height) {
        cursorBounds[0] = p_X;
        cursorBounds[1] = p_Y;
        cursorBounds[2] = p_X + p_Width;
        // Stores edges, not size: (10, 20, 100, 50) gives {10, 20, 110, 70}.
        cursorBounds[3] = p_Y + p_Height;
    }

    /**
     * Opens the dialog box with text p_TextId and its two buttons (ShopScreen.goToScreen); the
     * state under it answers its buttons through ShopScreen.handleMenuSelection.
     */
    static void showDialog(int p_TextId, int p_Title, int p_Icon, int p_Buttons) {
        ShopScreen.goToScreen(p_TextId);
    }

    /** Puts a layout element back as the layout pack has it. */
    static void resetElement(int p_Layout, int p_Element) {
        // Copies as many shorts as the live row holds, so the shipped row must be at least that
        // long.
        System.arraycopy(originalFrames[p_Layout][p_Element], 0, frames[p_Layout][p_Element], 0,
                frames[p_Layout][p_Element].length);
    }

    /** Forgets a touch (0 is the pointer the screens read): no drag and no release is left. */
    static void clearState(int p_Pointer) {
        dragX = 0;
        dragY = 0;
        // The pointer counts as released, and the drag deltas are zeroed so no leftover movement
        // scrolls the next frame.
        pointerState = pointerReleased;
    }

    // ---------------------------------------------------------------------------------------
    // Joined at the merge: one member for the names several files give it.
    /** The experience toward the next player level (ScreenFlow.addProgress; saved at 852). */
    static int experience;
    /** The tutorial's advanced mode is reached (stage 58); saved with the tutorial stage. */
    static boolean progressDone;
    /** Set when the camera jumped, so the map is redrawn whole. */
    static boolean snapCamera;
    /**
     * The /5 item table (entry 12): rows 0..7 the troop types, 40 fields a level; the rows after
     * them the building catalog {shop category, row, kind, panel mask} that ShopScreen searches.
     */
    static int[][] itemTable;

    /** Puts the camera at (p_X, p_Y), kept inside the map; p_Snap jumps there at once. */
    static void centerOn(int p_X, int p_Y, boolean p_Snap) {
        GameScreens.setCameraTarget(p_X, p_Y);
        // targetX and targetY hold what setCameraTarget just computed, so this copy must follow
        // that call.
        if (p_Snap) {
            cameraX = targetX;
            cameraY = targetY;
            // Marks the jump so the map is redrawn whole instead of scrolled.
            snapCamera = true;
        }
    }

    /** Brings the point (p_X, p_Y) of the map to the middle of the screen. */
    static void scrollCameraTo(int p_X, int p_Y, boolean p_Snap) {
        // Subtracts half the screen so the point lands in the middle. On a 240-pixel-wide screen,
        // a point at x 500 puts the camera at 380.
        centerOn(p_X - screenTilesW / 2, p_Y - screenTilesH / 2, p_Snap);
    }

    static void drawButton(Graphics p_G, int p_Layer, int p_Element, boolean p_Focused, boolean p_Disabled) {
        TextRenderer.drawSlotExt(p_G, p_Layer, p_Element, p_Focused, p_Disabled, false, 0, 0);
    }

    static void drawText(Graphics p_G, String p_Text, int p_Layer, int p_Element, boolean p_Flag, int p_X, int p_Y) {
        drawTextAt(p_G, p_Text, p_Layer, p_Element, p_Flag, p_X, p_Y);
    }

    /** The text slot table's current slot (TextRenderer.setCursor); the army list's cursor is slotIndex. */
    static int textSlot;
}
