import javax.microedition.lcdui.Graphics;

/**
 * The hub as GameLogic, GameScreens, BattleTownLogic, SaveManager and Unit name it.
 */
class Game extends MainGameCanvas {

    // ---------------------------------------------------------------------------------------
    // GameLogic and GameScreens: the player's record, the battle round, the result screen, the
    // menus, sound, camera and loading screen. Only those two files use these names.
    // ---------------------------------------------------------------------------------------
    /** The player's resources (GameLogic.readStat types 2, 0 and 1) and helpers: rank free, score in all. */
    static int health;
    static int healthBase;
    static int maxValue;
    static int score;
    static int rank;
    /** The shield: its length in seconds, the second it started, and the extra part bought. */
    static int shieldCharge;
    static long shieldStart;
    static int shieldExtra;
    /** Three saved second counters (SaveManager slot 5) and the unit-production sums by type. */
    static int[] timestamps = new int[3];
    static int[] slotSums = new int[2];
    /** Bounds and values GameLogic.lookupThreshold scans: row 0 the bounds, row 1 the values. */
    static int[][] thresholdTable = new int[2][4];
    /** The highest tower level, which unlocks unit types up to it. */
    static int maxLevel;

    // The battle round (GameLogic.resetRoundState clears it).
    static int spent;
    static int healthBonus;
    static int maxBonus;
    static int countdown;
    static int roundTime;
    static int statsTimer;
    static int tipTimer;
    static int tipIndex = -1;
    static int hintTimer;
    static int spawnCount;
    /** A held touch deployed a troop (GameLogic.updateGameTick): its release deploys none. */
    static boolean touchSpawned;
    static int placementCount;
    static boolean placementActive;
    static boolean spawnAllowed;
    static boolean battleStarted;
    static boolean modeToggled;
    static boolean waveStarted;
    static boolean refreshPending;
    static boolean gameOver;
    static boolean endRequested;
    static boolean noCooldown;
    static int buildMode = -1;
    static int buttonRefresh = -1;
    static int lastButton;
    static int unitsUsed;
    static int unitCooldown;
    static int unitCooldownTotal;
    /** The unit type and the spell deployed: the pages of unit and spell cards shown (MenuLogic); -1 for none. */
    static int selectedUnitType;
    static int lastUnitType = -1;
    static boolean spellMode;
    static int selectedSpell;
    static int activeSpell;
    static int lastSpell = -1;
    static int spellCooldown;
    static int spellsUsed;
    static int spawnedTotal;
    static int purchasedTotal;
    static int lossTotal;
    static int killTotal;
    static int roundBonus;
    static int comboCount;
    static int comboMax;
    /** Stars of the battle, 0 to 3, raised as the kill share grows. */
    static int starsEarned;
    static int killPercent;
    static int initialEnemyCount;
    static int bossTimer;
    static int bossLife;
    static int elapsedTime;
    static boolean counting;
    static boolean eventBusy;
    static boolean quickPlay;
    static boolean optionsRequested;
    static boolean hudExpanded;
    static boolean pendingNotice;
    /** A panel took the touch (takeTouch): the town leaves it until the next touch or key. */
    static boolean touchHandled;
    static int replayCounter;
    /** The tip panel over the field or the campaign map. */
    static ScrollText hint;
    static int introStep;
    static boolean firstClearPending;
    static boolean specialUnlocked;
    static boolean specialPending;

    // The banner GameLogic.showMessage slides in.
    static int bannerState;
    static int bannerTextId = -1;
    static int bannerTimer;
    static int bannerType;
    static int bannerY;
    static String bannerText;
    static short[] bannerLines;

    // Menus and screens.
    static int secondarySelection = -1;
    static int tertiarySelection = -1;
    static int menuColumns;
    static int menuRow;
    static int menuPanel;
    static int menuDelay;
    static int menuStep;
    static int selectedButton = -1;
    static boolean panelDrawn;
    static boolean extraOption;
    static int[] screenHistory = new int[4];
    static int contentState;
    static final int mainContent = 0;
    static final int pauseContent = 1;
    static int dialogMode;
    static boolean dialogClosed;
    static boolean dialogHidden;
    static boolean dialogChanged;
    static int dialogChoice;
    static boolean slotScreenOpened;
    /** The campaign map is drawn whole every frame (its selection and timers change under it). */
    static boolean slotRedraw = true;
    static int slotScrollX;
    static int slotScrollY;
    static String slotHint;
    static boolean timerOpen;
    static int timerSelection;
    static int timerValue;
    static int timerTotal;

    // The battle result (state 23).
    static int goldReward;
    /** The result pays (10 + 5 per star above one) times this outside the campaign. */
    static int goldMultiplier = 1;
    /** Star scores run 0 to 3; 4 and 5 mark an open and a locked stage. */
    static int maxRewardedStars = 3;
    static int bonusScore;
    static int shownKillScore;
    static int shownTimeScore;
    static int shownGoldReward;
    static boolean countDone;
    static boolean countRunning;
    static boolean countFinished;
    static int resultSoundPlayed;
    static int resultTimer;
    static boolean resultPending;
    static boolean canContinue;
    static boolean continueUsed;
    static boolean heroUnlockPending;
    static boolean retryHintSeen;
    static boolean showRetryHint;
    static int killCount;
    static int waveCount;

    // Sound.
    static int masterVolume = 100;
    static int ambientTimer;
    static int ambientTrack;
    /**
     * One start time per sound id; triggerEvent takes ids up to 40, which fills all 41 places.
     */
    static long[] soundStartTimes = new long[41];
    static boolean sfxEnabled;
    static boolean soundAsked;
    static boolean soundAvailable;
    static boolean demoMode;

    // Start-up, the splash and the loading screen.
    static int[] savedTimes;
    static boolean suspended;
    static boolean largeScreen;
    static boolean wideScreen;
    static boolean extraLoaded;
    static int loadIndex;
    static int loadMode;
    static final int loadModeIdle = 0;
    static final int loadModeDone = 1;
    static int progressOffset;
    static int lastState;
    /**
     * GameScreens.loadTable rows of 4 bytes (GUI sprite slot, entry of pack "/6", group, flags):
     * table 0 holds the splash logo in slot 1, table 1 every other GUI slot, slot n from entry n.
     */
    static byte[] unitTableData = {1, 1, 0, 0};
    /**
     * Four bytes per row and 49 rows, one for each GUI slot except slot 1.
     */
    static byte[] spawnTableData = new byte[49 * 4];

    static {
        // Slot 1 gets no row, because table 0 holds it, so slots 0..49 fill the 49 rows: slot 0 is
        // row 0, slot 2 is row 1 and slot 49 is row 48. More slots need a larger spawnTableData.
        for (int t_Slot = 0, t_Row = 0; t_Slot < 50; t_Slot++) {
            if (t_Slot != 1) {
                // Only the slot and entry bytes are written; the group and flags bytes stay 0.
                spawnTableData[t_Row * 4] = (byte) t_Slot;
                spawnTableData[t_Row * 4 + 1] = (byte) t_Slot;
                t_Row++;
            }
        }
    }

    // The camera and the map view.
    static int startX;
    static int startY;
    static int velocityX;
    static int velocityY;
    static int moveMode;
    static int redrawFrames;
    static int[] viewRect = new int[4];
    /** The screen's size in map units (pixels << 8), the view rectangle's extent. */
    static int screenPixelW = getScreenWidth() << Settings.fixedShift;
    /**
     * Like screenPixelW, this is computed once at class initialization, so a later change of
     * screen size is not picked up.
     */
    static int screenPixelH = getScreenHeight() << Settings.fixedShift;
    static boolean hudHidden;
    static boolean forceHudDraw;
    static boolean forceMapDraw;
    static boolean popupReady;
    static int pendingSelection;
    static int tutorialSubstep;
    static int layout;
    /** True while the pointer was down on the last frame GameScreens.updateTouch saw. */
    static boolean pointerHeld;
    static int[] hitRect = new int[4];

    /** Plays sound effect p_Id (11 to 40) through GameScreens.queueEvent while effects are on. */
    static void triggerEvent(int p_Id, boolean p_Immediate) {
        // The sound switch is read when the effect is queued, so an effect asked for while sound
        // is off is dropped, not delayed.
        if (GameScreens.isSfxOn()) {
            GameScreens.queueEvent(p_Id, p_Immediate);
        }
    }

    /**
     * The element p_From..p_To of layout p_Layout the player acts on this frame: the one a key
     * chose (pendingAction), else the button a tap was released on, else -1.
     */
    static int readLayout(int p_Layout, int p_From, int p_To, int p_OffsetX, int p_OffsetY) {
        // A key choice wins over any touch, and it is taken without checking the element's type or
        // bounds.
        if (pendingAction >= p_From && pendingAction <= p_To) {
            return pendingAction;
        }
        // Touch state 5 with no key down is a released tap. A tap while a key is down is not
        // taken.
        if (getTouchState() == 5 && getLastKey() == 0) {
            for (int t_Element = p_From; t_Element <= p_To; t_Element++) {
                // Only elements whose frame column 0 is 1 can be hit. Where two overlap, the lower
                // element number wins.
                if (frames[p_Layout][t_Element][0] == 1 && checkHit(p_Layout, t_Element, p_OffsetX, p_OffsetY)) {
                    return t_Element;
                }
            }
        }
        return -1;
    }

    /**
     * A panel takes the touch that lies, held down or just released, on one of its buttons
     * p_From..p_To of layout p_Layout drawn at the offset: touchHandled is set, and the town
     * under the panel leaves that touch (Unit.handlePress, handleTap, dragSelected) until the next
     * touch or key (GameScreens.updateTouch): a moving building stays where it stood.
     */
    static void takeTouch(int p_Layout, int p_From, int p_To, int p_OffsetX, int p_OffsetY) {
        // && binds before ||, so a held touch counts whatever the key, while a released tap counts
        // only with no key down.
        if (touchHeld || getTouchState() == 5 && getLastKey() == 0) {
            for (int t_Element = p_From; t_Element <= p_To; t_Element++) {
                // There is no break: the flag ends the same however many buttons match.
                if (frames[p_Layout][t_Element][0] == 1 && checkHit(p_Layout, t_Element, p_OffsetX, p_OffsetY)) {
                    touchHandled = true;
                }
            }
        }
    }

    /** True when the last touch lies on element p_Element of layout p_Layout, drawn at the offset. */
    static boolean checkHit(int p_Layout, int p_Element, int p_OffsetX, int p_OffsetY) {
        // Setting x0 and x1 to -1 makes the test below false for every x if measureSlot writes
        // nothing.
        hitRect[0] = hitRect[2] = -1;
        TextRenderer.measureSlot(hitRect, p_Layout, p_Element, false, false, p_OffsetX, p_OffsetY);
        // The right and bottom edges are excluded, so a touch on a shared border hits only one of
        // two neighbouring elements.
        return touchPosX >= hitRect[0] && touchPosX < hitRect[2] && touchPosY >= hitRect[1] && touchPosY < hitRect[3];
    }

    /** Draws elements p_From..p_To of a layout, p_Selected highlighted, as GameScreens.drawColumn. */
    static void drawRange(Graphics g, int p_Layout, int p_From, int p_To, int p_Selected, boolean p_Highlight) {
        GameScreens.drawColumn(g, p_Layout, p_From, p_To, p_Selected, p_Highlight);
    }

    /** Draws a button in its disabled (p_Disabled) or selected look. */
    static void drawDisabled(int p_Layout, int p_Element, boolean p_Selected, boolean p_Disabled) {
        TextRenderer.drawSlotExt(graphics, p_Layout, p_Element, p_Selected, p_Disabled, false, 0, 0);
    }

    /** A layout element of type 4: a label that a layout's drawing shows with its own text. */
    static void drawSpecialItem(Graphics g, int p_Layout, int p_Element) {
        TextRenderer.drawLabel(g, null, p_Layout, p_Element, 0, 0, 0, 999);
    }

    /** Hides a layout element (column 12 set to 1). */
    static void hideItem(int p_Layout, int p_Element) {
        TextRenderer.setValue(p_Layout, p_Element, 12, 1);
    }

    /** The experience held and needed for the next level, in a label element. */
    static void drawExperience(Graphics g, int p_Layout, int p_Element) {
        drawText(g, Core.experience + "/" + ScreenFlow.getNextCost(), p_Layout, p_Element);
    }

    /** A hint text in a label element, when there is one. */
    static void drawHint(String p_Text, int p_Layout, int p_Element) {
        if (p_Text != null) {
            drawText(graphics, p_Text, p_Layout, p_Element);
        }
    }

    /** True when the unit has reached level p_Level. */
    static boolean hasLevel(Unit p_Unit, int p_Level) {
        return p_Unit.getLevel() >= p_Level;
    }

    /**
     * Aims the camera (map pixels; unit positions are fixed point) so that the unit stands in the
     * middle of the screen.
     */
    static void followUnit(Unit p_Unit) {
        // Half the screen is subtracted so the unit lands in the middle: with screenTilesW 240,
        // the camera starts 120 left of the unit.
        GameScreens.setCameraTarget((p_Unit.posX >> Settings.fixedShift) - screenTilesW / 2, (p_Unit.posY >> Settings.fixedShift) - screenTilesH / 2);
    }

    /**
     * Quit (dialog 39): the MIDlet ends through its own destroyApp, as when the phone closes it,
     * so the next lord attack is scheduled.
     */
    static void exitToMenu() {
        GloftTCMP.instance.destroyApp(true);
    }

    // Tables BattleTownLogic.loadData reads from "/5" (unitTables[type][kind]: resources 3-8).
    static int[][][] unitTables;
    static int[][] resTable14;
    static int[][] resTable15;
    static int[][] resTable15Copy;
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
    /**
     * Six spell stocks, indexed by spell.
     */
    static int[] slotValues = new int[6];
    static int[] unitCounts = new int[8];
    static int selectedQueue;
    static int cachedLevel;
    static int appState;
    static boolean compactMode;
    static int batchCount;
    static int warningTimer;
    static int pendingUpgradeLevel;
    static boolean shopQuickOpen;
    static boolean shopAltTab;

    // Barracks screen layout and drawing state (layouts 11 and 25).
    static int gridOffsetY;
    static int queueIconWidth;
    static int queueScrollX;
    static int highlightId;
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
    /** SaveManager's name for slotStates, the campaign stages' states (0-3 stars, 4 open, 5 locked): one array. */
    static byte[] cellFlags = slotStates;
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
            // & binds before |. The unload bit 2 is dropped and the load bit 1 and p_Flags are
            // set, so a load cancels a pending unload. Palette masks add up over repeated loads.
            requestFlags[p_Sprite] = (short) (requestFlags[p_Sprite] & ~2 | 1 | p_Flags);
            paletteMasks[p_Sprite] |= (short) p_PaletteMask;
        } else if (spriteCache[p_Sprite] != null) {
            // Unloading drops a pending load, and it replaces the palette mask instead of adding
            // to it.
            requestFlags[p_Sprite] = (short) (requestFlags[p_Sprite] & ~1 | 2);
            paletteMasks[p_Sprite] = (short) p_PaletteMask;
        }
    }

    /**
     * Clears the shop's wall timers for a new game; saveSlot stores them right after through
     * TimeTracker.saveTimestamps.
     */
    static void loadAllSprites() {
        // timestamps is indexed in step with wallTypes, so it needs at least wallTypes.length
        // entries.
        for (int i = 0; i < GameEngine.wallTypes.length; i++)
            GameEngine.timestamps[i] = 0;
    }

    /**
     * Sets (p_Value != 0) or clears the bits p_Flag of the flags the JAD keys set.
     */
    static void setGameFlag(int p_Flag, int p_Value) {
        if (p_Value != 0) {
            // p_Flag may hold several bits; they are all set or all cleared together.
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
        GameScreens.drawColumn(p_Graphics, p_Layout, p_First, p_Last, p_Selected, p_Flag);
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
        // Returns p_Rect[2] as fillSlotRange left it; no further offset is added here.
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
        // Only the first "%s" is filled: "%s of %s" with "3" gives "3 of %s". Text without a
        // placeholder comes back unchanged, and the + 2 skips the two placeholder characters.
        return t_At < 0 ? p_Text : p_Text.substring(0, t_At) + p_Value + p_Text.substring(t_At + 2);
    }

    /**
     * A building offers an item once its level reaches the item's required level (item field 1).
     */
    static boolean isItemUnlocked(Unit p_Building, int p_Item) {
        // A null building offers nothing.
        return p_Building != null && p_Building.getLevel() >= BattleTownLogic.getItemField(p_Item, 1, 0);
    }
    /** The sprite shown while loading ("/6" entry 33). */
    static Sprite loadingSprite;

    /** Gives GUI sprite p_Index its frame data from entry p_Index of the open pack ("/60"). */
    static void loadSpriteData(int p_Index) {
        // A sprite slot that has not been created yet is skipped, not loaded.
        if (sprites[p_Index] != null) sprites[p_Index].loadFrameData(0, Graphics2.readPackData(p_Index));
    }

    /** The pointer positions GameScreens keeps (four entries). */
    static int[] touchX;
    static int[] touchY;

    /** The shipped tables are plain numbers, so there is nothing to undo after reading them. */
    static void decodeTable(int[][] p_Table) {
    }

    static void decodeTableSet(int[][][] p_Tables) {
    }
}
