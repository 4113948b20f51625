/**
 * Runs the game's frame loop and state machine, its staged loading, the recording and playback of
 * battle replays, and the saving and restoring of level units, all through shared static fields,
 * mostly on MainGameCanvas. changeState only queues a switch, and the next dispatchFrame carries
 * it out: it sends message 3 to the state being left and message 0 to the state entered, then
 * message 1 each frame, while drawFrame sends message 2. Loading runs one step per updateLoading
 * call from a step list that must be chosen before resetLoading, and consumePendingChange moves to
 * the queued state once every step is done. Replays are spawn records keyed by frame number:
 * recordUnitSpawn writes them and replayNextRecord reads them back. Level units are saved to the
 * TC_LevelInfo and TC_LevelInfoExtend records and rebuilt from them by createGameplayEntities.
 */
public class GameFlowController {
    public GameFlowController() {
    }
    /**
     * Sets the flag that isRecordingReplay reports; updateTimedPrompt clears it when the prompt is
     * skipped or its time runs out.
     */
    public static void setReplayMode(boolean m) {
        MainGameCanvas.replayMode = m;
    }
    /**
     * Ends an active cutscene once more than 3 whole seconds have passed since cutsceneStartTime:
     * a cutscene started at second 10 is still shown at 13 and cleared at 14. dispatchFrame calls
     * this every frame, before input is read.
     */
    static void updateCutsceneFlag() {
        if (MainGameCanvas.cutsceneActive
            && (isFeatureDisabled() || MainGameCanvas.cutsceneStartTime + 3 < LevelLoader.getTimeSeconds())) {
            MainGameCanvas.cutsceneActive = false;

            if (isFeatureDisabled()) {
                MainGameCanvas.musicEnabled = false;
            }
        }
    }
    /**
     * On maps 2 to 50 the levelInputOverride flag allows input by itself. Otherwise input needs
     * map 0 with no queued game, pending game over or transition, and none of the listed screens,
     * dialogs, purchases or skip requests active.
     */
    public static boolean isGameInputAllowed() {
        if (isInLevelRange() && MainGameCanvas.levelInputOverride) return true;
        return isGameplayActive() && !ScreenFlow.isRunning() && !isSkipRequested()
            && !ShopScreen.isBuyPending() && !ShopScreen.isPurchaseActive()
            && !MainGameCanvas.dialogOpen
            && !ScreenFlow.isStageType(0) && !ShopScreen.isTransitionPending();
    }
    public static boolean isReplayActive() {
        return MainGameCanvas.replayActive;
    }
    /**
     * Off the mission map, this spawns from block 0 of the first pack path with 6 as the second
     * argument. The pack is opened and closed around the read, so any pack the caller had open is
     * closed afterwards.
     */
    public static void openMapPackage() {
        if (!isMissionMap()) {
            Graphics2.openPack(MainGameCanvas.levelPackPaths[0]);
            Unit.spawnFromData(Graphics2.readPackData(0), 6, -1);
            Graphics2.closePack();
        }
    }

    public static void noOpUpdate() {
        if (MainGameCanvas.debugUpdateEnabled) {
        }
    }
    /**
     * Runs each frame while the fight or replay menu is up. It reads the selection, handles items
     * 1, 3, 5 and 8, and ends the level when no units remain. In normal mode it then drives the
     * scripted opening spawns; in advanced mode it steps the transition battle until a result is
     * known.
     */
    public static void updateGameplayMenu() {
        // Outside advanced mode, skip turns itself on as soon as it becomes available, so item 5
        // is only needed in advanced mode.
        if (!ScreenFlow.isAdvancedMode() && MainGameCanvas.skipAvailable && !MainGameCanvas.skipRequested)
            setSkipRequested(true);
        // Any value other than -1 counts as a selection here; the check below needs both a
        // selection and a select press.
        MainGameCanvas.selectedMenuItem = GameScreens.getSlotValue(24, 1, 8);
        boolean menuInputPressed = MenuLogic.isSelectPressed();

        if (isFeatureDisabled()) {
            MainGameCanvas.selectedMenuItem = 8;
            menuInputPressed = true;
        }

        // After a selection is handled it is set back to -1, so one press acts only once.
        if (MainGameCanvas.selectedMenuItem != -1 && menuInputPressed) {
            if (MainGameCanvas.selectedMenuItem != -1) {
                switch (MainGameCanvas.selectedMenuItem) {
                    case 1:
                        if (GameScreens.isTooltipShown())
                            GameScreens.setTimerActive(false);
                        // Retry leads to screen 204 only when retryAvailable is set, and
                        // setupReplayPhase sets it only outside a transition.
                        if (MainGameCanvas.retryAvailable) {
                            ShopScreen.goToScreen(204);
                            GameScreens.playSound(28);
                        }
                        break;
                    case 8:
                        if (GameScreens.isTooltipShown())
                            GameScreens.setTimerActive(false);
                        // Leaving through screen 291 is blocked while a transition runs, and
                        // drawGameplayMenu hides buttons 8 and 9 at that time as well.
                        if (!isTransitioning()) {
                            ShopScreen.goToScreen(291);
                            GameScreens.playSound(28);
                        }
                        break;
                    case 3:
                        // Item 3 toggles levelEnding; updateReplay stops consuming records while
                        // it is set.
                        if (MainGameCanvas.endLevelAvailable) {
                            setLevelEnding(!isLevelEnding());
                            GameScreens.playSound(28);
                        }
                        break;
                    case 5:
                        // Item 5 toggles skip only in advanced mode; in normal mode skip was
                        // already set at the top of this method.
                        if (ScreenFlow.isAdvancedMode() && MainGameCanvas.skipAvailable) {
                            setSkipRequested(!isSkipRequested());
                            GameScreens.playSound(28);
                        }
                        break;
                }
                MainGameCanvas.selectedMenuItem = -1;
            }
        }

        // Ends the level once no units remain. nextState 4 means a switch to the loading state is
        // already queued, and the levelEnding check keeps this from firing again on later frames.
        if (!isTransitioning() && Unit.unitCount <= 0 && !isLevelEnding()
            && MainGameCanvas.nextState != 4) {
            setLevelEnding(true);
            MainGameCanvas.skipAvailable = false;
            ShopScreen.goToScreen(291);
        }

        if (!ScreenFlow.isAdvancedMode()) {
            // From stage 7 on, the opening script spawns up to 10 units at map point (679, 267),
            // shifted into fixed point. It waits until three seconds' worth of frames have passed
            // and then spawns on every third frame; with 20 ticks per second, for example, units
            // appear at frames 60, 63, 66 and so on.
            if (ScreenFlow.getStage() >= 7) {
                if (MainGameCanvas.autoSpawnCount < 10 && Graphics2.frameCounter >= 1
                    * Settings.ticksPerSecond * 3 && Graphics2.frameCounter
                    % 3 == 0) {
                    Unit.spawnUnit(679 << Settings.fixedShift,
                                   267 << Settings.fixedShift,
                                   2, 1);
                    MainGameCanvas.autoSpawnCount++;
                    MainGameCanvas.activeCount++;
                }
            }

            // While the count is 9 the camera follows the main unit. Its fixed-point position is
            // rounded to whole units and moved ahead by getViewOffset, with the sign of getFacing.
            if (MainGameCanvas.autoSpawnCount == 9) {
                int t_CombatX = Unit.mainUnit.getFacing()
                    * Unit.getViewOffset();
                MainGameCanvas.scrollCameraTo((Unit.mainUnit.posX
                                               + (1 << Settings.fixedShift - 1) >> Settings.fixedShift)
                                              + t_CombatX,
                                              Unit.mainUnit.posY
                                              + (1 << Settings.fixedShift - 1) >> Settings.fixedShift,
                                              false);
            }
        } else {
            // The battle runs only while transitioning is set, and each frame's duration is taken
            // from its remaining time.
            if (isTransitioning()) {
                LevelLoader.updateMission();
                MainGameCanvas.replayTimeLeft -= Graphics2.frameTime;
                // A result is decided when the mission can finish, when all units are gone, or
                // when the time is up.
                if (LevelLoader.canFinish() || Unit.unitCount <= 0
                    || MainGameCanvas.replayTimeLeft <= 0) {
                    // If all units are gone while time is left and the mission cannot finish,
                    // action 2 is applied.
                    if (!LevelLoader.canFinish()
                        && MainGameCanvas.replayTimeLeft > 0) {
                        LevelLoader.applyLevelAction(MainGameCanvas.currentLevelId, 2);
                    } else {
                        // Otherwise action 1 needs at least half the starting strength alive and
                        // the main unit not killed. With startingStrength 40, 20 units give 20 *
                        // 100 / 40 = 50 and action 1, while 19 units give 47 and action 2, because
                        // the integer division rounds down.
                        if (Unit.unitCount * 100
                            / MainGameCanvas.startingStrength >= 50
                            && !Unit.mainUnit.isKilled()) {
                            LevelLoader.applyLevelAction(MainGameCanvas.currentLevelId, 1);
                        } else {
                            LevelLoader.applyLevelAction(MainGameCanvas.currentLevelId, 2);
                        }
                    }
                    // When the values are marked dirty, each of the 8 players' unit counts is
                    // brought to zero by adding its negative.
                    if (MainGameCanvas.playerValuesDirty) {
                        for (int t_Player = 0;
                             t_Player < 8; t_Player++) {
                            int t_PlayerSave =
                                0;
                            BattleTownLogic.addUnitCount(t_Player,
                                                           -BattleTownLogic.getUnitCount(t_Player));
                        }
                        MainGameCanvas.playerValuesDirty = false;
                    }
                    // Loads map 0 again through the gameplay loading steps, then clears the three
                    // busy flags so that isGameplayActive can become true once loading ends.
                    changeStateDirect(0);
                    clearTransitionFlags();
                    MainGameCanvas.forceRedraw = false;
                }
            }
        }
    }
    /**
     * Scales a per-tick value by frameTime * timeScale / 1000, with the rate never below 1000.
     * With frameTime 50 and timeScale 40 the rate is 2000, so 10 becomes 20; a rate under 1000 is
     * raised to 1000 and leaves the value unchanged.
     */
    public static int scaleByTickRate(int p_Value) {
        int t_TickRate =
            Graphics2.frameTime * BaseConstants.timeScale;

        if (t_TickRate < 1000) {
            t_TickRate = 1000;
        }
        p_Value = p_Value * t_TickRate / 1000;
        return p_Value;
    }
    /**
     * True on map 0 when no game is queued, no game over is pending and no transition runs.
     * Several of the save and load methods below check it first.
     */
    public static boolean isGameplayActive() {
        return MainGameCanvas.currentMap == 0 && !isGameBusy();
    }

    /**
     * Only types 4 and 7 pass, so only these are written to replays by recordUnitSpawn.
     */
    public static boolean isUnitCombatType(Unit p_Unit) {
        int t_ActorType = p_Unit.type;
        if (t_ActorType != 4 && t_ActorType != 7) {
            return false;
        }
        return true;
    }
    /**
     * Starts the machine in state 1 with stateEntered set, so the next dispatchFrame sends the
     * enter message 0 to state 1 and no exit message to any other state. The state history is
     * cleared too.
     */
    static void resetStateMachine() {
        MainGameCanvas.currentState = 1;
        MainGameCanvas.previousState = -1;
        MainGameCanvas.nextState = -1;
        MainGameCanvas.stateChangePending = false;
        MainGameCanvas.stateEntered = true;
        MainGameCanvas.stateFrameCount = 0;
        MainGameCanvas.stateElapsedTime = 0;

        resetPathStack();
    }
    /**
     * Autosaves after every 60000 ms of frames spent in state 14. The timer advances only while
     * isGameplayActive is true, so time spent busy, in replays or in transitions is not counted.
     */
    public static void tickLevelTime() {
        if (MainGameCanvas.currentState == 14 && isGameplayActive()) {
            MainGameCanvas.autosaveTimer += Graphics2.frameTime;
            if (MainGameCanvas.autosaveTimer >= 60000) {
                MainGameCanvas.autosaveTimer = 0;
                saveLevelInfo();
                if (LevelLoader.hasProgress()) {
                    if (MainGameCanvas.autosaveCount % 5 == 0) {
                    }
                    // autosaveCount grows only when the loader reports progress.
                    MainGameCanvas.autosaveCount++;
                }
                // The record backup runs on every autosave, even when saveLevelInfo returned early
                // without writing.
                SaveManager.backupRecord();
            }
        }
    }
    /**
     * Drops level data, replay state, selections and timers. Loading step 22 calls it after all
     * actors are released. Nulling the three tile arrays makes the next loadTilesets read them
     * from the pack again.
     */
    public static void resetGameState() {
        SaveManager.releaseObjects();
        MainGameCanvas.levelDataCache = null;
        MainGameCanvas.levelDataBackup = null;
        MainGameCanvas.tileAnimData = null;
        MainGameCanvas.tileMapData = null;
        MainGameCanvas.tileDescData = null;
        MainGameCanvas.autosaveTimer = 0;
        MainGameCanvas.eventTriggered = false;
        MainGameCanvas.pendingEvent = null;
        MainGameCanvas.autoSpawnCount = 0;
        MainGameCanvas.activeCount = 0;
        MainGameCanvas.eventDelay = 2000;
        clearDrawFlag();
        clearPendingSave();
        setSkipRequested(false);
        ScreenFlow.initDefaults();
        ScreenFlow.setRunning(false);
        ShopScreen.saveSlotAction(false);
        ShopScreen.setPurchaseActive(false);
        GameLogic.resetRoundState();
        ShopScreen.reset();
        Unit.dataBytes = null;
        Unit.resetSelection();
        Unit.mainUnit = null;
        Unit.targetUnit = null;
        Unit.hoverUnit = null;
        Unit.dragging = false;
        Unit.setPaused(false);
        Unit.resetEffects();
        // Timing stats go back to empty, with each minimum at Integer.MAX_VALUE.
        clearTimers();
    }
    public static void noOpHook() { }

    /**
     * Routes a message to the handler of currentState. The callers use 0 on entering a state, 1 to
     * update it, 2 to draw it and 3 on leaving it. A state with no case is only logged. Any
     * exception from a handler is logged and swallowed here, so it never leaves dispatchFrame or
     * drawFrame.
     */
    static void dispatchStateMessage(int p_MessageID) {
        try {
            switch (MainGameCanvas.currentState) {
                case 1:
                    GameScreens.handleStartupMessage(p_MessageID);
                    break;
                case 2:
                    GameScreens.handleState2Message(p_MessageID);
                    break;
                case 3:
                    GameLogic.handleSoundQuestionMessage(p_MessageID);
                    break;
                case 25:
                    GameLogic.handleState25Message(p_MessageID);
                    break;
                case 10:
                    GameLogic.handleState10Message(p_MessageID);
                    break;
                case 26:
                    ShopScreen.handleState26Message(p_MessageID);
                    break;
                case 22:
                    GameLogic.handleState22Message(p_MessageID);
                    break;
                case 20:
                    BattleTownLogic.handleState20Message(p_MessageID);
                    break;
                case 21:
                    ScreenFlow.handleInventoryScreen(p_MessageID);
                    break;
                case 13:
                    GameLogic.handleState13Message(p_MessageID);
                    break;
                case 14:
                    GameLogic.handleGameplayMessage(p_MessageID);
                    break;
                case 24:
                    ScreenFlow.handleResultScreen(p_MessageID);
                    break;
                case 28:
                    ScreenFlow.moveScene(p_MessageID);
                    break;
                case 18:
                    GameLogic.handleState18Message(p_MessageID);
                    break;
                case 19:
                    ShopScreen.handleState19Message(p_MessageID);
                    break;
                case 23:
                    GameScreens.handleState23Message(p_MessageID);
                    break;
                case 9:
                    GameScreens.handleState9Message(p_MessageID);
                    break;
                case 4:
                    GameScreens.handleLoadingMessage(p_MessageID);
                    break;
                case 6:
                    GameScreens.handleState6Message(p_MessageID);
                    break;
                case 7:
                    GameScreens.handleState7Message(p_MessageID);
                    break;
                case 29:
                    MenuLogic.handleScreenEvent(p_MessageID);
                    break;
                case 11:
                    GameLogic.handleState11Message(p_MessageID);
                    break;
                case 33:
                    LevelLoader.runTitleState(p_MessageID);
                    break;
                case 30:
                    LevelLoader.runSlotSelect(p_MessageID);
                    break;
                case 31:
                    LevelLoader.runScreenState(p_MessageID);
                    break;
                case 34:
                    LevelLoader.runMenuState(p_MessageID);
                    break;
                case 35:
                    LevelLoader.runTimerState(p_MessageID);
                    break;
                case 36:
                    LevelLoader.runListPanelState(p_MessageID);
                    break;
                case 37:
                    LevelLoader.runSettingsState(p_MessageID);
                    break;
                default:
                    Graphics2.log("State ["
                                  + MainGameCanvas.currentState
                                  + "] is undefined. Message sent was: "
                                  + p_MessageID);
                    Graphics2.log("Please make sure to register any state");
                    break;
            }
        } catch (Exception e) {
            Graphics2.log("Exception from StateMachine messageID["
                          + p_MessageID
                          + "] and stateID["
                          + MainGameCanvas.currentState + "]");
        }
    }
    /**
     * Clears all three flags that isGameBusy checks, which lets isGameplayActive be true again on
     * map 0.
     */
    static void clearTransitionFlags() {
        MainGameCanvas.gameQueued = false;
        MainGameCanvas.pendingGameOver = false;
        MainGameCanvas.transitioning = false;
    }
    public static void replayNextRecord() {
        // Each replay record starts with a 4-byte frame index, then a type byte, two shorts for X
        // and Y, and a player byte. Type 4 adds one more byte. Every record whose frame matches
        // replayFrame is consumed in one call.
        if (MainGameCanvas.replayPosition >= MainGameCanvas.replayBuffer.length) return;
        int t_Index =
            Graphics2.readInt(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
        // recordFrame only grows while recording, so records are in frame order. The loop stops at
        // the first record of a later frame and leaves replayPosition on it, so a later call reads
        // it again.
        while (t_Index == MainGameCanvas.replayFrame) {
            MainGameCanvas.replayPosition += 4;
            byte t_ActorType =
                Graphics2.readByte(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
            MainGameCanvas.replayPosition++;
            // Coordinates are stored in whole units and shifted back into fixed point here; any
            // fraction dropped when recording stays lost.
            int t_X =
                Graphics2.readShort(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition)
                    << Settings.fixedShift;
            MainGameCanvas.replayPosition += 2;
            int t_Y =
                Graphics2.readShort(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition)
                    << Settings.fixedShift;
            MainGameCanvas.replayPosition += 2;
            // This byte is the one recordUnitSpawn writes right after Y: getSubType for type 4,
            // and the getUnitKind index for other types. For type 4 the extra byte read next is
            // attributes[7].
            byte t_Player =
                Graphics2.readByte(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
            MainGameCanvas.replayPosition++;
            // Type 4 records carry the extra byte and spawn a unit. Any other type spawns a
            // structure, and recordUnitSpawn writes only type 7 besides type 4.
            if (t_ActorType == 4) {
                byte t_Type =
                    Graphics2.readByte(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
                MainGameCanvas.replayPosition++;
                Unit.spawnUnit(t_X, t_Y, t_Player, t_Type);
            } else {
                Unit.spawnStructure(t_X, t_Y, t_Player);
            }
            // This check comes before the next frame index is read, so the last record in the
            // buffer ends the call.
            if (MainGameCanvas.replayPosition >= MainGameCanvas.replayBuffer.length) return;
            t_Index =
                Graphics2.readInt(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
        }
    }
    public static boolean isRecordingReplay() {
        return MainGameCanvas.replayMode;
    }
    /**
     * With replayReady false, updateReplay does nothing.
     */
    public static void clearPendingSave() {
        MainGameCanvas.replayReady = false;
    }
    public static boolean isTransitioning() {
        return MainGameCanvas.transitioning;
    }
    /**
     * Reads the standard MIDlet-Version application property, and returns 0.0.0 when the
     * descriptor does not have it.
     */
    public static String getAppVersion() {
        String t_Version = Graphics2.midlet
            .getAppProperty("MIDlet-Version");
        if (t_Version == null) {
            t_Version = "0.0.0";
        }
        return t_Version;
    }
    /**
     * Copies the sound and music switches from Settings. dispatchFrame calls this every frame, so
     * a change in Settings takes effect on the next frame.
     */
    public static void loadSoundSettings() {
        MainGameCanvas.soundEnabled =
            Settings.soundEnabled;
        MainGameCanvas.musicEnabled =
            Settings.musicEnabled;
    }
    public static boolean isGameQueued() {
        return MainGameCanvas.gameQueued;
    }
    /**
     * Writes from index 0 and fills 4 + 1 + 4 = 9 bytes, the space startRecording reserves ahead
     * of the first record. Each write helper returns the index after the data it wrote.
     */
    public static void writeReplayHeader() {
        // header: magic bytes, duration flag, duration
        int t_Index = 0;
        // The magic is the default-charset bytes of a four-character string; readReplayHeader
        // compares what it reads against the same string.
        byte[] t_Data =
            "3721".getBytes();
        for (int i = 0; i < t_Data.length; i++) {
            t_Index =
                Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                    t_Index,
                                    t_Data[i]);
        }
        t_Index =
            Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                t_Index, (byte) (
                                    MainGameCanvas.replayHasDuration ? 1 : 0));
        t_Index =
            Graphics2.writeInt(MainGameCanvas.replayBuffer,
                               t_Index, MainGameCanvas.replayDuration);
    }
    /**
     * Builds a panel sprite of the given size, passes zero for both values after the size, and
     * forwards the three border flags unchanged.
     */
    static Sprite createPanel(int p_Width, int p_Height,
                              boolean p_BorderTop,
                              boolean p_BorderBottom,
                              boolean p_BorderLeftRight) {
        return MainGameCanvas.createSpriteFull(p_Width, p_Height, 0, 0,
                                               p_BorderTop,
                                               p_BorderBottom, p_BorderLeftRight);
    }
    public static void setLevelEnding(boolean m) {
        MainGameCanvas.levelEnding = m;
    }
    /**
     * Saves nothing when there is no buffer or nothing has been written. The header goes over the
     * first 9 bytes only now, when the final duration is known, and the record receives exactly
     * replayPosition bytes rather than the whole, partly empty buffer.
     */
    public static void saveReplayData() {
        if (MainGameCanvas.replayBuffer == null || MainGameCanvas.replayBuffer.length == 0
            || MainGameCanvas.replayPosition == 0) return;
        writeReplayHeader();
        byte[] t_Data = new byte[MainGameCanvas.replayPosition];
        Graphics2.copyArray(MainGameCanvas.replayBuffer, 0, t_Data, 0,
                            MainGameCanvas.replayPosition);
        SaveManager.writeRecord("TC_Replay", t_Data);
    }
    /**
     * Language -1 falls back to text pack 0. The same path is then loaded three times, with the
     * indices 0, 1 and 4.
     */
    public static void loadCommonTextPath() {
        int t_LoadIndex = MainGameCanvas.language == -1
            ? 0
            : MainGameCanvas.language;
        String t_Path =
            "/" + ((Graphics2) GloftTCMP.game).getTextPackName(t_LoadIndex);
        Graphics2.loadFile(t_Path, 0);
        Graphics2.loadFile(t_Path, 1);
        Graphics2.loadFile(t_Path, 4);
    }

    /**
     * Draws seven rows, one per timer. Each row shows the timer's label and then columns 2 and 3
     * of timingStats, which recordTiming fills with the maximum and the latest time. Text starts
     * at (2, 45), rows are the font's text height plus 3 apart, and each piece is placed after the
     * measured width of the one before it plus 2 pixels.
     */
    public static void drawFrameTimingOverlay() {
        if (!MainGameCanvas.showFrameTimings) return;

        Sprite t_DebugFont =
            MainGameCanvas.fonts[4];
        if (t_DebugFont != null && t_DebugFont.getImage() != null) {
            Graphics2.setClip(0, 0, Graphics2.getScreenWidth(),
                              Graphics2.getScreenHeight());
            String t_Message =
                "";
            t_DebugFont.setAlignment(0);
            t_DebugFont.measureText(t_Message);

            int t_TextX = 2;
            int t_TextY = 45;
            int t_TextSpace = 2;
            int t_LineHeight =
                Sprite.getTextHeight() + 3;

            Graphics2.setColor(-16777216);
            // The backdrop covers half the screen width and all seven rows.
            Graphics2.fillRect(0, t_TextY,
                               Graphics2.getScreenWidth() / 2,
                               t_LineHeight * 7);
            for (int i = 0; i < 7; i++) {
                int t_CurX = t_TextX;
                String t_TimingLabel =
                    MainGameCanvas.timingLabels[i];
                t_Message += t_TimingLabel;
                t_DebugFont.drawText(Graphics2.graphics,
                                     t_Message,
                                     t_CurX,
                                     t_TextY + i * t_LineHeight,
                                     20);
                t_DebugFont.measureText(t_Message);
                t_CurX += Sprite.getTextWidth() + t_TextSpace;
                t_Message = "";
                for (int j = 2; j <= 3; j++) {
                    t_Message +=
                        MainGameCanvas.timingColumnLabels[j] + ""
                            + MainGameCanvas.timingStats[i][j] + "ms ";
                    t_DebugFont.drawText(Graphics2.graphics,
                                         t_Message,
                                         t_CurX,
                                         t_TextY + i * t_LineHeight,
                                         20);
                    t_DebugFont.measureText(t_Message);
                    t_CurX += Sprite.getTextWidth() + t_TextSpace;
                    t_Message = "";
                }
            }
        }
    }
    /**
     * Once every loading step has run, this queues stateAfterLoading, marks loading inactive and
     * resets stateAfterLoading to -1. Because loadingActive is cleared, it returns true on one
     * call only.
     */
    static boolean consumePendingChange() {
        if (MainGameCanvas.loadingActive && MainGameCanvas.loadingDone) {
            changeState(MainGameCanvas.stateAfterLoading);
            MainGameCanvas.loadingActive = false;
            MainGameCanvas.stateAfterLoading = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one loading step by id; the order comes from the step list given to resetLoading. Steps
     * 140 and 141 repeat: they leave loadingSubStepActive set while their queue still has work,
     * and updateLoading then calls the same step again instead of moving on. Steps 39 and 52 do
     * nothing, and unknown ids are only logged.
     */
    public static void runLoadingStep(int p_LoadingStep) {
        switch (p_LoadingStep) {
            case 0:
                logLoadingStep("CLOSING PACKAGE");
                Graphics2.closePack();
                break;
            case 1:
                logLoadingStep("OPEN PACK (FONT)");
                Graphics2.openPack("/3");
                break;
            case 4:
                logLoadingStep("OPEN PACK (GUI)");
                Graphics2.openPack("/6");
                break;
            case 5:
                logLoadingStep("OPEN PACK (SPRITES)");
                Graphics2.openPack("/7");
                break;
            case 2:
                logLoadingStep("OPEN PACK (MAP)");
                // The mission map has its own pack; every other map uses the first pack path.
                if (isMissionMap())
                    Graphics2.openPack(MainGameCanvas.levelPackPaths[MainGameCanvas.currentMap]);
                else Graphics2.openPack(MainGameCanvas.levelPackPaths[0]);
                break;
            case 31:
                logLoadingStep("FONTS");
                loadFonts();
                break;
            case 32:
                logLoadingStep("CHARACTER MAPPING TABLE");
                loadCharacterMap();
                break;
            case 30:
                logLoadingStep("COMMON TEXT");
                loadCommonTextPath();
                break;
            case 33:
                logLoadingStep("INITIALIZE IGP");
                IgpInitializer.init(GloftTCMP.instance,
                                    Graphics2.display,
                                    Graphics2.getScreenWidth(),
                                    Graphics2.getScreenHeight());
                break;
            case 34:
                logLoadingStep("READING JAD PARAMS");
                String t_Value =
                    Graphics2.midlet.getAppProperty("HAS-SOUND-QUESTION");
                // A HAS-SOUND-QUESTION value of exactly 0 skips the sound question; any other
                // value, or a missing property, keeps it.
                if (t_Value != null)
                    MainGameCanvas.skipSoundQuestion =
                        t_Value.compareTo("0") == 0;
                else MainGameCanvas.skipSoundQuestion = false;
                String t_SkipTutorial =
                    Graphics2.midlet.getAppProperty("HAS-SKIP-TUTORIAL");
                // A HAS-SKIP-TUTORIAL value of 1 sets bit 0 of jadFlags; any other value leaves
                // the flags as they are.
                if (t_SkipTutorial != null
                    && t_SkipTutorial.equals("1")) {
                    MainGameCanvas.jadFlags |= 1;
                }
                break;
            case 36:
                logLoadingStep("MATH TABLES");
                Graphics2.loadData("/2", 1, 0);
                break;
            case 37:
                logLoadingStep("READING RMS");
                SaveManager.loadRms();
                noOpRead();
                break;
            case 38:
                logLoadingStep("LOADING SOUNDS");
                // All 41 sounds are set up in the player and queued; step 141 loads them later.
                Graphics2.loadSoundPack("/0");
                SoundPlayer.init(41);
                for (int i = 0;
                     i < 41; i++) {
                    SaveManager.requestSound(i);
                }
                break;
            case 20:
                logLoadingStep("RELEASING SPRITES (NON-SYSTEM)");
                SaveManager.resetSpriteSlots();
                SaveManager.processSpriteQueue();
                break;
            case 39:
            case 52:
                break;
            case 40:
                logLoadingStep("REQUESTING GUI SPRITES");
                GameScreens.loadTable((byte) 1);
                break;
            case 49:
                logLoadingStep("REQUESTING GAMEPLAY SPRITES MMP");
                requestMmpSprites();
                break;
            case 45:
                logLoadingStep("REQUESTING GAMEPLAY TILE SPRITES");
                requestTileSprites();
                break;
            case 46:
                logLoadingStep("REQUESTING GAMEPLAY MISC SPRITES");
                requestMiscSprites();
                break;
            case 48:
                logLoadingStep("REQUESTING GAMEPLAY BUILDING SPRITES");
                requestBuildingSprites();
                break;
            case 47:
                logLoadingStep("REQUESTING GAMEPLAY ARMY SPRITES");
                requestArmySprites();
                break;
            case 50:
                logLoadingStep("LOADING TILESETS");
                loadTilesets();
                break;
            case 51:
                logLoadingStep("CREATING ENTITIES - GAMEPLAY");
                createGameplayEntities();
                break;
            case 35:
                logLoadingStep("PICKING NEXT STATE");
                // Skipping the sound question leads straight to state 14. Otherwise the next state
                // is 3, whose messages go to the sound question handler. Step 34 must run before
                // this step for skipSoundQuestion to be set.
                MainGameCanvas.stateAfterLoading =
                    MainGameCanvas.skipSoundQuestion
                        ? 14
                        : 3;
                break;
            case 53:
                BattleTownLogic.loadData();
                break;
            case 140:
                // On the first call of this step, the pending sprite loads are counted for the
                // progress label and the step is marked as running.
                if (!MainGameCanvas.loadingSubStepActive) {
                    MainGameCanvas.loadingSubStepActive = true;
                    MainGameCanvas.loadingSubStepTotal =
                        SaveManager.countPendingLoads();
                    logLoadingStep("[0/"
                                   + MainGameCanvas.loadingSubStepTotal
                                   + "] - EXECUTE SPRITE REQUESTS");
                } else {
                    logLoadingStep("EXECUTE SPRITE REQUESTS");
                }
                // While processSpriteRequests returns true the step stays active, so updateLoading
                // runs it again on its next call.
                MainGameCanvas.loadingSubStepActive =
                    SaveManager.processSpriteRequests();
                break;
            case 141:
                if (!MainGameCanvas.loadingSubStepActive) {
                    MainGameCanvas.loadingSubStepActive = true;
                    MainGameCanvas.loadingSubStepTotal =
                        SaveManager.countPendingSounds();
                    logLoadingStep("[0/"
                                   + MainGameCanvas.loadingSubStepTotal
                                   + "] - EXECUTE SOUND REQUESTS");
                } else {
                    logLoadingStep("EXECUTE SOUND REQUESTS");
                }
                MainGameCanvas.loadingSubStepActive =
                    SaveManager.processSoundQueue();
                // When the sound queue is done, the GameScreens timer is switched off.
                if (!MainGameCanvas.loadingSubStepActive) {
                    GameScreens.setTimerActive(false);
                }
                break;
            case 21:
                logLoadingStep("RELEASING TILESETS");
                Sprite2.resetSprite(0);
                break;
            case 22:
                logLoadingStep("RELEASING ACTORS");
                // Actors are released before resetGameState clears references such as mainUnit.
                Unit.releaseAll();
                resetGameState();
                break;
            default:
                logLoadingStep("UNKNOWN!!!");
                Graphics2.log("Loading_LoadStep: Unknown loading step "
                              + p_LoadingStep + "!");
                break;
        }
    }
    /**
     * Loads int array 2 as the character map and applies it to the fonts, so loadFonts (step 31)
     * must have run before it (step 32).
     */
    public static void loadCharacterMap() {
        MainGameCanvas.charMap =
            (int[]) (int[]) Graphics2.loadIntArray(2);
        applyLoadedImages();
    }
    public static void noOpLoad() { }
    /**
     * Requests twelve sprites with decode value 24. Some also have bit 0x80 or 0x100 set, and
     * sprite 13 passes 3 as its second argument; step 140 loads them later.
     */
    public static void requestMiscSprites() {
        int t_DecodeSizeSmall = 24;
        SaveManager.requestSprite(12, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(13, 3, t_DecodeSizeSmall | 0x100);
        SaveManager.requestSprite(19, 1, t_DecodeSizeSmall | 0x80);
        SaveManager.requestSprite(20, 1, t_DecodeSizeSmall | 0x100);
        SaveManager.requestSprite(21, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(30, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(32, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(22, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(23, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(24, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(25, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(40, 1, t_DecodeSizeSmall | 0x100);
    }
    /**
     * Records a timer's start time. updateFrameTiming ignores any timer whose start is still 0.
     */
    public static void markTimerStart(int p_ID) {
        if (MainGameCanvas.showFrameTimings) {
            MainGameCanvas.timingStarts[p_ID] =
                Graphics2.getTimeMillis();
        }
    }
    /**
     * Keeps six stats per timer: 0 average, 1 minimum, 2 maximum, 3 latest, 4 sample count, 5 sum.
     * Samples count only in states 5 and above. For samples of 10 and then 30 ms, count 2 and sum
     * 40 give an average of 20, with minimum 10, maximum 30 and latest 30.
     */
    public static void recordTiming(int p_ID, int p_Time) {
        if (MainGameCanvas.showFrameTimings) {
            if (MainGameCanvas.currentState >= 5) {
                // After clearTimers the minimum starts at Integer.MAX_VALUE, so the first sample
                // always replaces it.
                if (p_Time < MainGameCanvas.timingStats[p_ID][1]) {
                    MainGameCanvas.timingStats[p_ID][1] = p_Time;
                }
                if (p_Time > MainGameCanvas.timingStats[p_ID][2]) {
                    MainGameCanvas.timingStats[p_ID][2] = p_Time;
                }
                MainGameCanvas.timingStats[p_ID][4]++;
                MainGameCanvas.timingStats[p_ID][5] += p_Time;
                MainGameCanvas.timingStats[p_ID][0] = MainGameCanvas.timingStats[p_ID][5]
                    / MainGameCanvas.timingStats[p_ID][4];
                MainGameCanvas.timingStats[p_ID][3] = p_Time;
            }
        }
    }
    /**
     * Empties the state history: a top of -1 means no entry, every slot is set to -1, and
     * recording is switched back on.
     */
    static void resetPathStack() {
        MainGameCanvas.stateStackTop = -1;
        setStackRecording(true);
        for (int t_PathIndex = 0;
             t_PathIndex < MainGameCanvas.stateStack.length; t_PathIndex++) {
            MainGameCanvas.stateStack[t_PathIndex] = -1;
        }
    }
    public static void noOpInit() { }
    public static void setSkipRequested(boolean m) {
        MainGameCanvas.skipRequested = m;
    }
    /**
     * Covers maps 2 to 50, both included.
     */
    public static boolean isInLevelRange() {
        return MainGameCanvas.currentMap >= 2 && MainGameCanvas.currentMap <= 50;
    }
    /**
     * Makes the entry below the current top the new top and returns it: after pushes of A and then
     * B, a pop returns A. When there is no entry below, the top is set to 0 and state 14 is
     * returned.
     */
    static int popState() {
        MainGameCanvas.stateStackTop--;

        if (MainGameCanvas.stateStackTop < 0) {
            MainGameCanvas.stateStackTop = 0;
            return 14;
        }
        return MainGameCanvas.stateStack[MainGameCanvas.stateStackTop];
    }
    /**
     * Opens a 30000 ms prompt that shows p_Value in text slot (6, 5, 11); updateTimedPrompt counts
     * the time down.
     */
    public static void showTimedPrompt(int p_Value, boolean p_CanSkip) {
        MainGameCanvas.promptCanSkip = p_CanSkip;
        MainGameCanvas.promptTimeLeft = 30000;
        TextRenderer.setValue(6, 5, 11, p_Value);
    }
    /**
     * Draws buttons 0 to 5 of layout 6, and buttons 7 and 8 only when the prompt can be skipped.
     */
    public static void drawPrompt() {
        SaveManager.drawFrame(Integer.MIN_VALUE, -1);

        MainGameCanvas.drawButtons(Graphics2.graphics,
                                    6,
                                    0,
                                    5,
                                    MainGameCanvas.selectedMenuItem,
                                    true);
        if (MainGameCanvas.promptCanSkip) {
            MainGameCanvas.drawButtons(Graphics2.graphics,
                                        6,
                                        7,
                                        8,
                                        MainGameCanvas.selectedMenuItem,
                                        true);
        }
    }
    /**
     * While assets load asynchronously, the state is drawn only when a redraw is forced, the
     * display was interrupted, or nothing has been drawn yet, so the loading screen is not drawn
     * again every frame. The cutscene box is always drawn last, over the state's frame.
     */
    static void drawFrame() {
        if (MainGameCanvas.forceRedraw || Graphics2.interrupted) {
            Graphics2.setColor(0);
        }

        if (MainGameCanvas.asyncLoading) {
            if (MainGameCanvas.forceRedraw
                || Graphics2.interrupted
                || !MainGameCanvas.screenDrawn) {
                dispatchStateMessage(2);
                SaveManager.drawLoadingScreen();
                MenuLogic.drawFrame();
                MainGameCanvas.screenDrawn = true;
            }
        } else {
            dispatchStateMessage(2);
            MenuLogic.drawFrame();
        }
        drawCutscene();
    }
    public static boolean isMenuState() {
        return MainGameCanvas.currentMap == 0;
    }
    public static boolean isFeatureDisabled() {
        return false;
    }
    /**
     * Reads four bytes at replayPosition and compares them with the magic that writeReplayHeader
     * writes. On a match, the duration flag and the 4-byte duration follow, and replayPosition
     * ends 9 bytes further on. On a mismatch replayPosition goes back to 0, and the duration
     * fields keep the values startReplay gave them, which mean no duration.
     */
    public static void readReplayHeader() {
        boolean t_ProperData = true;
        byte[] t_Data =
            new byte[4];
        for (int i = 0; i < t_Data.length; i++) {
            t_Data[i] =
                Graphics2.readByte(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
            MainGameCanvas.replayPosition++;
        }
        String t_String = new String(t_Data);
        t_ProperData = t_String.equals("3721");
        if (t_ProperData) {
            MainGameCanvas.replayHasDuration =
                Graphics2.readByte(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition) == 1;
            MainGameCanvas.replayPosition++;
            MainGameCanvas.replayDuration =
                Graphics2.readInt(MainGameCanvas.replayBuffer, MainGameCanvas.replayPosition);
            MainGameCanvas.replayPosition += 4;
        } else {
            MainGameCanvas.replayPosition = 0;
        }
    }
    /**
     * Draws the text with font 4, passing half and a quarter of the screen width as the two layout
     * values.
     */
    static void showLoadingText(String p_Text) {
        MainGameCanvas.drawTextBox(p_Text,
                                   MainGameCanvas.fonts[4],
                                   Graphics2.getScreenWidth() >> 1,
                                   Graphics2.getScreenWidth() >> 2,
                                   3);
    }
    /**
     * Restores the extra state of units from TC_LevelInfoExtend, whose entries are 19 bytes each
     * in the order saveLevelExtendInfo writes them: a 2-byte team, an 8-byte time, a 1-byte state,
     * a 4-byte flag mask and a 4-byte attribute. Each entry looks up its unit with findUnit, so
     * the units must exist before this runs.
     */
    public static void loadLevelExtendInfo() {
        if (!isGameplayActive() && !isTransitioning()) return;

        byte[] t_Data =
            Graphics2.readRecord("TC_LevelInfoExtend");
        if (t_Data == null || t_Data.length <= 0) return;
        int t_Index = 0;
        while (t_Index < t_Data.length) {
            short t_UserIndex =
                Graphics2.readShort(t_Data, t_Index);
            t_Index += 2;
            long t_BirthTime =
                Graphics2.readLong(t_Data, t_Index);
            t_Index += 8;
            byte t_Rank =
                Graphics2.readByte(t_Data, t_Index);
            t_Index++;
            int t_Ability =
                Graphics2.readInt(t_Data, t_Index);
            t_Index += 4;
            int t_Collected =
                Graphics2.readInt(t_Data, t_Index);
            t_Index += 4;
            Unit t_Head =
                Unit.findUnit(1, t_UserIndex);
            // Entries whose unit is missing or is not type 3 are read but not applied, which keeps
            // the read index on the entry boundaries.
            if (t_Head != null && t_Head.type == 3) {
                t_Head.applyFlags(t_Ability);
                t_Head.attributes[16] = t_Collected;
                // During a transition only the flags and attribute 16 are restored.
                if (!isTransitioning()) {
                    // A stored state of 1 or 2 is restored together with its time. Otherwise a
                    // unit that is training or queued keeps the stored time, or the current game
                    // time when no time above 0 was stored.
                    if (t_Rank == 1
                        || t_Rank == 2) {
                        t_Head.lastActionTime = t_BirthTime;
                        t_Head.setState3(t_Rank);
                    } else if (t_Head.isTraining() || t_Head.isQueued()) {
                        if (t_BirthTime <= 0) {
                            t_BirthTime = MenuLogic.getGameTime();
                        }
                        t_Head.lastActionTime = t_BirthTime;
                    }
                    // A removed unit keeps the stored state in idleState and is put into state 3.
                    if (t_Head.isRemoved()) {
                        t_Head.idleState = t_Rank;
                        t_Head.setState3(3);
                    }
                }
            }
        }
    }
    /**
     * One frame of the state machine. A switch queued by changeState happens here: message 3 goes
     * to the old state while currentState still names it, and then the new state becomes current.
     * The enter message 0 follows, with the state's frame count and elapsed time reset. The update
     * message 1 is held back while async loading runs, and is sent on the frame that loading ends,
     * after the frame timer is reset.
     */
    static void dispatchFrame() {
        loadSoundSettings();
        updateCutsceneFlag();
        MenuLogic.updateInput();
        if (MainGameCanvas.stateChangePending) {
            dispatchStateMessage(3);
            MainGameCanvas.stateChangePending = false;
            MainGameCanvas.stateEntered = true;
            MainGameCanvas.previousState = MainGameCanvas.currentState;
            MainGameCanvas.currentState = MainGameCanvas.nextState;
            MainGameCanvas.nextState = -1;
        }
        if (MainGameCanvas.stateEntered) {
            MainGameCanvas.stateEntered = false;
            MainGameCanvas.stateFrameCount = 0;
            MainGameCanvas.stateElapsedTime = 0;
            dispatchStateMessage(0);
        }
        // These states get camera panning and touch handling before their update.
        if (MainGameCanvas.currentState == 14
            || MainGameCanvas.currentState == 19
            || MainGameCanvas.currentState == 20
            || MainGameCanvas.currentState == 21
            || MainGameCanvas.currentState == 27
            || MainGameCanvas.currentState == 28
            || MainGameCanvas.currentState == 29
            || MainGameCanvas.currentState == 30) {
            MenuLogic.handleCameraPan();
            GameScreens.updateTouch();
        }
        if (MainGameCanvas.asyncLoading) {
            SaveManager.updateAsyncLoading();
            if (!MainGameCanvas.asyncLoading) {
                Graphics2.resetFrameTimer();
                dispatchStateMessage(1);
            }
        } else {
            dispatchStateMessage(1);
        }
        // Input is read a second time when skip is on, in line with advanceReplayCounters and
        // updateReplay, which both step twice per frame then.
        if (isSkipRequested()) {
            MenuLogic.updateInput();
        }
        // The per-state counters are reset each time the enter message is sent.
        MainGameCanvas.stateFrameCount++;
        MainGameCanvas.stateElapsedTime += Graphics2.frameTime;
        SoundPlayer.resetIfStopped();
    }
    static void setStackRecording(boolean p_Value) {
        MainGameCanvas.recordStateHistory = p_Value;
    }
    public static boolean isLevelEnding() {
        return MainGameCanvas.levelEnding;
    }
    /**
     * Writes 19 bytes for each type 3 unit in list 1 into levelExtendBuffer, and saves exactly the
     * bytes written. It saves only in advanced mode or on a free stage, and only during gameplay.
     * Of the flags, only the bits in 0x1c, that is 4, 8 and 16, are kept.
     */
    public static void saveLevelExtendInfo() {
        if (!ScreenFlow.isAdvancedMode() && !ScreenFlow.isFreeStage()) return;

        if (!isGameplayActive()) return;

        MainGameCanvas.levelExtendBuffer =
            MainGameCanvas.ensureCapacity(MainGameCanvas.levelExtendBuffer, 10000);
        Unit t_Unit =
            Unit.lists[1];
        int t_LevelIndex = 0;
        while (t_Unit != null) {
            if (t_Unit.type == 3) {
                t_LevelIndex = Graphics2.writeShort(MainGameCanvas.levelExtendBuffer,
                                                    t_LevelIndex,
                                                    (short) t_Unit.team);
                t_LevelIndex = Graphics2.writeLong(MainGameCanvas.levelExtendBuffer,
                                                   t_LevelIndex,
                                                   t_Unit.lastActionTime);
                t_LevelIndex = Graphics2.writeByte(MainGameCanvas.levelExtendBuffer,
                                                   t_LevelIndex,
                                                   (byte) t_Unit.state);
                t_LevelIndex = Graphics2.writeInt(MainGameCanvas.levelExtendBuffer,
                                                  t_LevelIndex,
                                                  t_Unit.flags & 0x1c);
                t_LevelIndex = Graphics2.writeInt(MainGameCanvas.levelExtendBuffer,
                                                  t_LevelIndex,
                                                  t_Unit.attributes[16]);
            }
            t_Unit = t_Unit.nextUnit;
        }
        byte[] t_Data = new byte[t_LevelIndex];
        Graphics2.copyArray(MainGameCanvas.levelExtendBuffer, 0, t_Data, 0,
                            t_LevelIndex);
        SaveManager.writeRecord("TC_LevelInfoExtend", t_Data);

    }
    /**
     * Map 1; openMapPackage and loading step 2 treat it differently from the other maps.
     */
    public static boolean isMissionMap() {
        return MainGameCanvas.currentMap == 1;
    }
    public static boolean isSkipRequested() {
        return MainGameCanvas.skipRequested;
    }
    /**
     * Prepares the step list in loadingSteps for updateLoading, so that list must be set before
     * this call; a null list is reported through debugAssert. The type name for the log is chosen
     * by array identity, not by contents. Clearing the state history here means a later popState
     * finds nothing below the state entered after loading, and returns 14.
     */
    static void resetLoading() {
        if (MainGameCanvas.loadingSteps == null) {
            Graphics2.debugAssert(false,
                                      "Loading_Reset: Loading Type is not set!");
        }
        MainGameCanvas.loadingDone = false;
        MainGameCanvas.loadingActive = true;
        MainGameCanvas.loadingStep = 0;
        MainGameCanvas.loadingStepCount = MainGameCanvas.loadingSteps.length;
        MainGameCanvas.loadingSubStepActive = false;
        MainGameCanvas.loadingStepPrefix = "";
        MainGameCanvas.loadingMessage = "";
        if (MainGameCanvas.loadingSteps == MainGameCanvas.systemLoadingSteps) {
            MainGameCanvas.loadingTypeName = "SYSTEM";
        } else if (MainGameCanvas.loadingSteps == MainGameCanvas.gameplayLoadingSteps) {
            MainGameCanvas.loadingTypeName = "GAMEPLAY ";
        } else if (MainGameCanvas.loadingSteps == MainGameCanvas.unloadingSteps) {
            MainGameCanvas.loadingTypeName = "GENERIC UNLOADING";
        } else {
            MainGameCanvas.loadingTypeName = "UNLISTED LOADING TYPE!";
        }
        resetPathStack();
    }
    /**
     * Runs one loading step per call. The prefix for logLoadingStep reads like Step [0/12] - ,
     * with a sub-step part such as [2/40] - added while a step repeats. An exception from a step
     * is logged, and loading goes on.
     */
    static void updateLoading() {
        // Step 0 records the start time, which the finish log uses for the total.
        if (MainGameCanvas.loadingStep == 0) {
            MainGameCanvas.loadingStartTime = MenuLogic.getGameTime();
            Graphics2.log("---------------------------------------------------------------");
            Graphics2.log("-------------- Loading Starting ("
                          + MainGameCanvas.loadingTypeName + ")");
            Graphics2.log("--------------");
        }
        MainGameCanvas.loadingStepPrefix =
            "Step [" + MainGameCanvas.loadingStep + "/" + MainGameCanvas.loadingStepCount + "] - ";
        if (MainGameCanvas.loadingSubStepActive) {
            MainGameCanvas.loadingStepPrefix =
                MainGameCanvas.loadingStepPrefix + "[" + MainGameCanvas.loadingSubStepIndex + "/"
                    + MainGameCanvas.loadingSubStepTotal + "] - ";
        }
        try {
            if (MainGameCanvas.loadingSteps != null
                && MainGameCanvas.loadingSteps.length > 0) {
                runLoadingStep(MainGameCanvas.loadingSteps[MainGameCanvas.loadingStep]);
            }
        } catch (Exception e) {
            Graphics2.log("Exception during loading at step "
                          + MainGameCanvas.loadingStep);
        }
        if (!MainGameCanvas.loadingDone) {
            // A step that left loadingSubStepActive set runs again on the next call with the
            // sub-step index raised; the step index moves on only once the flag is cleared.
            if (MainGameCanvas.loadingSubStepActive) {
                MainGameCanvas.loadingSubStepIndex++;
            } else {
                MainGameCanvas.loadingStep++;
                MainGameCanvas.loadingSubStepIndex = 0;
                // Passing the last step sets loadingDone, which consumePendingChange waits for.
                // With 12 steps this happens right after step 11 has run.
                if (MainGameCanvas.loadingStep >= MainGameCanvas.loadingStepCount) {
                    MainGameCanvas.loadingDone = true;
                    int t_ElapsedTime =
                        (int) (MenuLogic.getGameTime() - MainGameCanvas.loadingStartTime);
                    Graphics2.log("--------------");
                    Graphics2.log("-------------- Loading Finished ("
                                  + t_ElapsedTime + "ms)");
                    Graphics2.log("---------------------------------------------------------------");
                }
            }
        }
    }
    /**
     * Handles one frame of the prompt. Selecting item 7, which counts only when skipping is
     * allowed, restores the text slot, queues state 14 and ends replay mode. Replay mode also ends
     * once the 30000 ms have run out; the time is counted down only while it is above 0.
     */
    public static void updateTimedPrompt() {
        TextRenderer.resetLayer(6);

        MainGameCanvas.selectedMenuItem =
            GameScreens.getSlotValue(6, 7, 8);
        boolean menuInputPressed = MenuLogic.isSelectPressed();

        if (isFeatureDisabled() && MainGameCanvas.promptCanSkip) {
            menuInputPressed = true;
            MainGameCanvas.selectedMenuItem = 7;
        }

        if (menuInputPressed && MainGameCanvas.promptCanSkip
            && MainGameCanvas.selectedMenuItem == 7) {
            TextRenderer.restoreSlot(6, 5, 11);
            changeState(14);
            setReplayMode(false);
            GameScreens.playSound(28);
        }
        if (MainGameCanvas.promptTimeLeft > 0) {
            MainGameCanvas.promptTimeLeft -= Graphics2.frameTime;
        } else {
            setReplayMode(false);
        }
    }
    /**
     * On map 0, spawns from block 0 of the first level pack with argument 0, then closes the pack.
     * While gameplay is active the pack is opened here; when map 0 is busy, the read uses whatever
     * pack the caller has open.
     */
    public static void reloadLevelPack() {
        if (isGameplayActive() || isMenuState()) {
            if (isGameplayActive()) {
                Graphics2.openPack(MainGameCanvas.levelPackPaths[0]);
            }
            Unit.spawnFromData(Graphics2.readPackData(0), 0, -1);
            Graphics2.closePack();
        }
    }
    public static boolean isReplayReady() {
        return MainGameCanvas.replayReady;
    }
    /**
     * Requests sprite 0 with decode value 24; step 140 loads it later.
     */
    public static void requestTileSprites() {
        SaveManager.requestSprite(0, 1, 24);
    }
    /**
     * Requests nineteen sprites, all with decode value 24.
     */
    public static void requestBuildingSprites() {
        int t_DecodeSizeSmall = 24;

        SaveManager.requestSprite(1, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(2, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(3, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(4, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(5, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(6, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(7, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(8, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(9, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(10, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(11, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(14, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(15, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(16, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(18, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(39, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(41, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(26, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(29, 1, t_DecodeSizeSmall);
    }
    /**
     * Sets up Sprite2 for the screen with 26 by 18 tiles, scaled by ScreenFlow.scalePercent when
     * zoom is on. It then builds tileset 0 from sprite cache slot 0 and three pack blocks, and
     * takes the map size from the result. Blocks 1, 3 and 2 fill the anim, map and description
     * arrays, and each is read from the open pack only when not already cached; resetGameState
     * clears that cache.
     */
    public static void loadTilesets() {
        Sprite t_TilesetSprite =
            MainGameCanvas.spriteCache[0];
        int t_Width = 26;
        int t_Height = 18;
        if (MainGameCanvas.zoomEnabled) {
            t_Width =
                ScreenFlow.scalePercent(t_Width);
            t_Height =
                ScreenFlow.scalePercent(t_Height);
        }
        Sprite2.initSprites(Graphics2.getScreenWidth(),
                             Graphics2.getScreenHeight(),
                             t_Width,
                             t_Height);
        if (MainGameCanvas.tileAnimData == null) {
            MainGameCanvas.tileAnimData =
                Graphics2.readPackData(1);
        }
        if (MainGameCanvas.tileMapData == null) {
            MainGameCanvas.tileMapData =
                Graphics2.readPackData(3);
        }
        if (MainGameCanvas.tileDescData == null) {
            MainGameCanvas.tileDescData =
                Graphics2.readPackData(2);
        }

        Sprite2.loadSprite(0,
                            MainGameCanvas.tileAnimData,
                            MainGameCanvas.tileMapData,
                            MainGameCanvas.tileDescData,
                            t_TilesetSprite, 0,
                            16, 0,
                            0);

        MainGameCanvas.mapWidth =
            Sprite2.getSpriteWidth(0);
        MainGameCanvas.mapHeight =
            Sprite2.getSpriteHeight(0);
    }
    /**
     * Builds a unit's save record: type, team and position rounded to whole units, then fields
     * that depend on the type. The array length comes from ColumnWidths.DIGIT_ARRAY for the unit's
     * type. Types other than 0, 1, 2, 3 and 6 give null, and saveLevelInfo skips those units.
     */
    public static int[] buildUnitRecord(Unit p_Unit) {
        int t_Length =
            ColumnWidths.DIGIT_ARRAY[p_Unit.type];
        int[] t_Data = new int[t_Length];

        t_Data[0] = p_Unit.type;
        t_Data[1] = p_Unit.team;
        // Adding half a unit before the shift rounds to the nearest whole unit: with a shift of 8,
        // posX 4736 (18.5 units) becomes (4736 + 128) >> 8 = 19. The subtraction binds tighter
        // than <<, and the addition tighter than >>.
        t_Data[2] =
            p_Unit.posX + (1 << Settings.fixedShift - 1) >> Settings.fixedShift;
        t_Data[3] =
            p_Unit.posY + (1 << Settings.fixedShift - 1) >> Settings.fixedShift;
        // A type 3 unit with flag 512 set that is not released is saved at the focus point instead
        // of at its own position.
        if (p_Unit.type == 3 && p_Unit.isFlag512Set()
            && !p_Unit.isReleased()) {
            t_Data[2] =
                Unit.focusX + (1 << Settings.fixedShift - 1) >> Settings.fixedShift;
            t_Data[3] =
                Unit.focusY
                    + (1 << Settings.fixedShift - 1) >> Settings.fixedShift;
        }

        switch (p_Unit.type) {
            case 0:
                t_Data[4] = p_Unit.attributes[0];
                t_Data[5] = p_Unit.attributes[1];
                break;
            case 1:
                t_Data[4] = p_Unit.attributes[0];
                t_Data[5] = p_Unit.attributes[1];
                t_Data[6] = p_Unit.attributes[2];
                break;
            case 2:
                // Type 2 stores only attribute 5, at index 5; index 4 stays 0.
                t_Data[5] = p_Unit.attributes[5];
                break;
            case 3:
                t_Data[4] = ScreenFlow.indexOfPrimaryKey(p_Unit.attributes[0]);
                t_Data[5] = p_Unit.getExtras();
                t_Data[6] = p_Unit.getRank();
                break;
            case 6:
                t_Data[4] = ScreenFlow.indexOfSecondaryKey(p_Unit.getCargo(0));
                t_Data[5] = p_Unit.getOwner();
                break;
            default:
                t_Data = null;
        }
        return t_Data;
    }
    /**
     * Prepares playback: setupReplayPhase marks the game busy, the frame and read position restart
     * at 0, and the 300000 ms limit is set, which updateReplay applies even when the replay has no
     * recorded duration. readReplayHeader then moves the read position past a valid header.
     */
    public static void startReplay() {
        setupReplayPhase();
        MainGameCanvas.replayFrame = 0;
        MainGameCanvas.replayPosition = 0;
        MainGameCanvas.replayReady = true;
        MainGameCanvas.replayHasDuration = false;
        MainGameCanvas.replayDuration = 0;
        MainGameCanvas.replayTimeLeft = 300000;
        // The last battle saved (saveReplayData) is played; without one, the buffer in memory.
        byte[] t_Saved = Graphics2.readRecord("TC_Replay");
        if (t_Saved != null) MainGameCanvas.replayBuffer = t_Saved;
        readReplayHeader();
    }
    /**
     * Starts recording the battle of a round: its spawns follow the header, stamped from frame 0,
     * until the result saves them (saveReplayData) as TC_Replay.
     */
    public static void startRecording() {
        // 9 header bytes plus room for 256 records of the longest size, 11 bytes, make 2825 bytes;
        // growReplayBuffer enlarges the buffer when more is written.
        MainGameCanvas.replayBuffer = new byte[9 + 256 * 11];
        // Records start after the header space; saveReplayData writes the header itself at the
        // end.
        MainGameCanvas.replayPosition = 9;
        MainGameCanvas.recordFrame = 0;
        MainGameCanvas.replayDuration = 0;
        MainGameCanvas.replayHasDuration = true;
        MainGameCanvas.replayActive = true;
    }
    /**
     * Advances the recording frame and duration once per frame, and twice when skip is on.
     * updateReplay also steps twice with skip on, so recorded spawns play back on matching frames.
     */
    public static void advanceReplayCounters() {
        if (!isReplayActive()) return;

        MainGameCanvas.recordFrame++;
        MainGameCanvas.replayDuration += Graphics2.frameTime;
        if (isSkipRequested()) {
            MainGameCanvas.recordFrame++;
            MainGameCanvas.replayDuration += Graphics2.frameTime;
        }
    }
    /**
     * For each row of mmpFrameTable, column 0 picks the cached sprite, column 1 is passed as the
     * frame argument and column 2 names the block in pack /61. Rows whose sprite slot is null are
     * skipped.
     */
    public static void requestMmpSprites() {
        Graphics2.openPack("/61");
        for (int i = 0; i < MainGameCanvas.mmpFrameTable.length; i++) {
            Sprite t_Sprite =
                MainGameCanvas.spriteCache[MainGameCanvas.mmpFrameTable[i][0]];
            if (t_Sprite != null) {
                t_Sprite.loadFrameData(MainGameCanvas.mmpFrameTable[i][1],
                                       Graphics2.readPackData(MainGameCanvas.mmpFrameTable[i][2]));
            }
        }
        Graphics2.closePack();
    }
    /**
     * Plays one frame of a replay: the records for replayFrame are spawned, then the frame
     * advances and the remaining duration drops by the frame time. With skip on, a second frame is
     * used up in the same call. replayTimeLeft drops only once per call, so at 50 ms per frame the
     * 300000 ms limit ends play after 6000 calls with or without skip. Once levelEnding is set,
     * nothing more is played.
     */
    public static void updateReplay() {
        if (!isReplayReady()) return;
        if (MainGameCanvas.replayBuffer == null) return;
        if (!isLevelEnding()) {
            replayNextRecord();

            if (isSkipRequested()) {
                MainGameCanvas.replayFrame++;
                MainGameCanvas.replayDuration -= Graphics2.frameTime;
                replayNextRecord();
            }
            MainGameCanvas.replayFrame++;
            MainGameCanvas.replayDuration -= Graphics2.frameTime;

            MainGameCanvas.replayTimeLeft -= Graphics2.frameTime;

            if ((MainGameCanvas.replayHasDuration
                 && MainGameCanvas.replayDuration <= 0)
                || MainGameCanvas.replayTimeLeft <= 0) {
                setLevelEnding(true);
                MainGameCanvas.skipAvailable = false;
                ShopScreen.goToScreen(291);
            }
        }
    }
    /**
     * Joins the current step prefix and the message into loadingMessage and logs the result.
     */
    static void logLoadingStep(String p_Message) {
        MainGameCanvas.loadingMessage = MainGameCanvas.loadingStepPrefix + p_Message;
        Graphics2.log(MainGameCanvas.loadingMessage);
    }
    public static void noOpDraw() { }
    /**
     * For language 17, font 0 is reused as font 1 and no fonts are created here. For other
     * languages, fonts 1 and 0 are created from sprites 1 and 0, and font 4 shares font 0. Fonts 2
     * and 3 share font 1 in every case. The array is then copied to savedFonts, which
     * restoreSavedFrames copies back.
     */
    public static void loadFonts() {
        if (MainGameCanvas.language == 17) {
            MainGameCanvas.fonts[1] = MainGameCanvas.fonts[0];
        } else {
            MainGameCanvas.fonts[1] =
                MainGameCanvas.createSprite(1, 1, false,
                                            false);
            MainGameCanvas.fonts[0] =
                MainGameCanvas.createSprite(0, 1, false,
                                            false);
            MainGameCanvas.fonts[4] =
                MainGameCanvas.fonts[0];
        }
        MainGameCanvas.fonts[2] =
            MainGameCanvas.fonts[1];
        MainGameCanvas.fonts[3] =
            MainGameCanvas.fonts[1];
        for (int t_SpriteIndex = 0;
             t_SpriteIndex < MainGameCanvas.fonts.length; t_SpriteIndex++) {
            MainGameCanvas.savedFonts[t_SpriteIndex] =
                MainGameCanvas.fonts[t_SpriteIndex];
        }
        // Language 15 uses | as the text separator.
        if (MainGameCanvas.language == 15) {
            Sprite.setSeparator('|');
        }
    }
    /**
     * Queues a switch for the next dispatchFrame instead of switching now; a second call before
     * then replaces the queued state and is logged. The state is pushed onto the history only
     * while recording is on, and recording is switched on again afterwards, so the pause
     * popAndChangeState sets covers only its own call.
     */
    static void changeState(int p_NewState) {
        if (MainGameCanvas.nextState != -1) {
            Graphics2.log("Switching state before allowing next state to start.");
            Graphics2.log("Trying to change state to:" + p_NewState);
            Graphics2.log("Next state queued already is:"
                          + MainGameCanvas.nextState);
        }
        pushState(p_NewState);
        setStackRecording(true);

        MainGameCanvas.nextState = p_NewState;
        MainGameCanvas.stateChangePending = true;
    }
    public static boolean isPendingGameOver() {
        return MainGameCanvas.pendingGameOver;
    }
    /**
     * Draws the fight or replay menu of layout 24, and clears skipAvailable on every frame outside
     * advanced mode. Retry (1) and end level (3) are drawn greyed when unavailable. The end level
     * and skip (5) buttons show as pressed while their toggle is on. Buttons 8 and 9 are hidden
     * during a transition, matching the check in updateGameplayMenu.
     */
    public static void drawGameplayMenu() {
        if (!ScreenFlow.isAdvancedMode())
            MainGameCanvas.skipAvailable = false;
        MainGameCanvas.drawMenuItem(24, 0);
        if (MainGameCanvas.retryAvailable) {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      1,
                                      MainGameCanvas.selectedMenuItem == 1,
                                      false);
            MainGameCanvas.drawMenuItem(24, 2);
        } else {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      1,
                                      false,
                                      true);
            MainGameCanvas.drawDisabledMenuItem(24, 2, true);
        }
        if (MainGameCanvas.endLevelAvailable) {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      3,
                                      MainGameCanvas.selectedMenuItem == 3
                                          || isLevelEnding(),
                                      false);
            MainGameCanvas.drawMenuItem(24, 4);
        } else {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      3,
                                      false,
                                      true);
            MainGameCanvas.drawDisabledMenuItem(24, 4, true);
        }
        if (MainGameCanvas.skipAvailable) {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      5,
                                      MainGameCanvas.selectedMenuItem == 5
                                          || isSkipRequested(),
                                      false);
            MainGameCanvas.drawMenuItem(24, 7);
            MainGameCanvas.drawMenuItem(24, 6);
        } else if (ScreenFlow.isAdvancedMode()) {
            MainGameCanvas.drawButton(Graphics2.graphics,
                                      24,
                                      5,
                                      MainGameCanvas.selectedMenuItem == 5
                                          || isSkipRequested(),
                                      true);
            MainGameCanvas.drawDisabledMenuItem(24, 7, true);
        } else {
            // skipAvailable was cleared at the top in normal mode, so in normal mode this branch
            // draws text slot (8, 145) where the skip controls would be.
            TextRenderer.drawSlot(Graphics2.graphics,
                                  8,
                                  145,
                                  false,
                                  false, 0, 0);
        }
        if (!isTransitioning()) {
            MainGameCanvas.drawButtons(Graphics2.graphics,
                                        24,
                                        8,
                                        9,
                                        MainGameCanvas.selectedMenuItem,
                                        true);
        }
    }
    /**
     * Appends a record for each spawned unit of type 4 or 7 while recording: frame index, type,
     * and position rounded to whole units as shorts. For type 4 the record ends with the sub type
     * and attributes[7]; for type 7 it ends with the getUnitKind index. That makes 11 bytes for
     * type 4 and 10 for type 7, so growing by 11 covers both.
     */
    public static void recordUnitSpawn(Unit p_Unit) {
        if (!isReplayActive()) return;

        if (!isUnitCombatType(p_Unit)) return;

        growReplayBuffer(11);
        MainGameCanvas.replayPosition =
            Graphics2.writeInt(MainGameCanvas.replayBuffer,
                               MainGameCanvas.replayPosition, MainGameCanvas.recordFrame);
        MainGameCanvas.replayPosition =
            Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                MainGameCanvas.replayPosition,
                                (byte) p_Unit.type);
        MainGameCanvas.replayPosition =
            Graphics2.writeShort(MainGameCanvas.replayBuffer,
                                 MainGameCanvas.replayPosition,
                                 (short) (p_Unit.posX + (1 << Settings.fixedShift - 1) >> Settings.fixedShift));

        MainGameCanvas.replayPosition =
            Graphics2.writeShort(MainGameCanvas.replayBuffer,
                                 MainGameCanvas.replayPosition,
                                 (short) (p_Unit.posY + (1 << Settings.fixedShift - 1) >> Settings.fixedShift));

        if (p_Unit.type == 4) {
            MainGameCanvas.replayPosition =
                Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                    MainGameCanvas.replayPosition,
                                    (byte) p_Unit.getSubType());

            MainGameCanvas.replayPosition =
                Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                    MainGameCanvas.replayPosition,
                                    (byte) p_Unit.attributes[7]);

        } else {
            int t_Index =
                Unit.getUnitKind(p_Unit.attributes[0],
                                 p_Unit.getOwner());

            MainGameCanvas.replayPosition =
                Graphics2.writeByte(MainGameCanvas.replayBuffer,
                                    MainGameCanvas.replayPosition,
                                    (byte) t_Index);
        }
    }
    /**
     * Grows the buffer to twice its length plus the bytes needed, copying only the bytes written
     * so far: a 2825-byte buffer becomes 5661 bytes.
     */
    private static void growReplayBuffer(int p_Needed) {
        if (MainGameCanvas.replayPosition + p_Needed <= MainGameCanvas.replayBuffer.length) return;
        byte[] t_Buffer = new byte[MainGameCanvas.replayBuffer.length * 2 + p_Needed];
        Graphics2.copyArray(MainGameCanvas.replayBuffer, 0, t_Buffer, 0,
                            MainGameCanvas.replayPosition);
        MainGameCanvas.replayBuffer = t_Buffer;
    }
    /**
     * Draws the cutscene box, half the screen width wide, on every frame while cutsceneActive is
     * set.
     */
    static void drawCutscene() {
        if (MainGameCanvas.cutsceneActive) {
            ShopScreen.drawTextBox(Graphics2.graphics,
                                    MainGameCanvas.cutsceneSprite,
                                    MainGameCanvas.cutsceneFrame,
                                    MainGameCanvas.cutsceneX,
                                    MainGameCanvas.cutsceneY,
                                    MainGameCanvas.cutsceneAnchor,
                                    Graphics2.getScreenWidth() >> 1);
        }
    }
    /**
     * Turns the time since markTimerStart into a sample for recordTiming; a timer that was never
     * marked, so its start is still 0, is ignored.
     */
    public static void updateFrameTiming(int p_ID) {
        if (MainGameCanvas.showFrameTimings) {
            if (MainGameCanvas.timingStarts[p_ID] == 0)
                return;

            int t_Time = elapsedSince(p_ID);
            recordTiming(p_ID, t_Time);
        }
    }
    /**
     * Takes a map number rather than a state: it sets currentMap, chooses the gameplay loading
     * steps and enters state 4, which goes on to state 14 once loading ends.
     */
    public static void changeStateDirect(int p_NewState) {
        MainGameCanvas.currentMap = p_NewState;
        MainGameCanvas.stateAfterLoading = 14;
        MainGameCanvas.loadingSteps =
            MainGameCanvas.gameplayLoadingSteps;
        changeState(4);
    }
    /**
     * Saves the level's units to TC_LevelInfo. Each unit is written as a length byte followed by
     * that many shorts from buildUnitRecord, with entries 2 and 3 replaced by the unit's tile
     * coordinates with bit 15 set. Nothing is saved outside gameplay, outside advanced mode and
     * free stages, or while a switch to loading is already queued.
     */
    public static void saveLevelInfo() {
        if (!isGameplayActive()) return;

        if (!ScreenFlow.isAdvancedMode() && !ScreenFlow.isFreeStage()) return;

        if (MainGameCanvas.stateChangePending
            && MainGameCanvas.nextState == 4) return;

        // With zoom on, scaling is set to 100% and unit positions are refreshed before writing,
        // and the old percent is restored afterwards, so saved positions do not depend on the
        // zoom.
        boolean t_GS_Inited = MainGameCanvas.zoomEnabled;
        int t_OldMovementSpeed = ScreenFlow.getScalePercent();
        if (t_GS_Inited) {
            ScreenFlow.ignoreUpdate(false, false);
            ScreenFlow.setPercent(100);
            Unit.refreshPositions();
        }
        MainGameCanvas.levelInfoBuffer =
            MainGameCanvas.ensureCapacity(MainGameCanvas.levelInfoBuffer, 10000);
        int t_LevelIndex = 0;
        for (int t_Movement = 0; t_Movement < 2; t_Movement++) {
            Unit t_Unit = Unit.lists[t_Movement];
            while (t_Unit != null) {
                // Types 0 and 6 are never saved, type 3 only when not hidden, and type 2 only when
                // not destroyed; && binds tighter than ||.
                if (t_Unit.type == 0
                    || t_Unit.type == 6
                    || t_Unit.type == 3
                    && t_Unit.isHidden()
                    || t_Unit.type == 2
                    && t_Unit.isDestroyed()) {
                    t_Unit = t_Unit.nextUnit;
                    continue;
                }
                int[] t_Data = buildUnitRecord(t_Unit);
                // Null records and records of length 1 are left out.
                if (t_Data != null && t_Data.length > 1) {
                    t_LevelIndex =
                        Graphics2.writeByte(MainGameCanvas.levelInfoBuffer,
                                            t_LevelIndex,
                                            (byte) t_Data.length);
                    for (int t_DataIndex = 0;
                         t_DataIndex < t_Data.length; t_DataIndex++) {
                        int t_DataValue = t_Data[t_DataIndex];

                        // OR with 0xFFFF8000 sets bit 15 of the stored short, so tile 5 is written
                        // as 0x8005.
                        if (t_DataIndex == 2) {
                            t_DataValue =
                                0xFFFF8000 | t_Unit.getTileX();
                        }
                        if (t_DataIndex == 3) {
                            t_DataValue =
                                0xFFFF8000 | t_Unit.getTileY();
                        }
                        t_LevelIndex =
                            Graphics2.writeShort(MainGameCanvas.levelInfoBuffer,
                                                 t_LevelIndex,
                                                 (short) t_DataValue);
                    }
                }
                t_Unit = t_Unit.nextUnit;
            }
        }
        byte[] t_FinalData = new byte[t_LevelIndex];
        Graphics2.copyArray(MainGameCanvas.levelInfoBuffer, 0, t_FinalData,
                            0, t_LevelIndex);
        SaveManager.writeRecord("TC_LevelInfo", t_FinalData);
        if (t_GS_Inited) {
            ScreenFlow.ignoreUpdate(true, false);
            ScreenFlow.setPercent(t_OldMovementSpeed);
            Unit.refreshPositions();
        }
        // The extended record is written after the main one and makes its own mode and gameplay
        // checks.
        saveLevelExtendInfo();
        Graphics2.log("Save Level info!");
    }
    /**
     * True while any of the flags that setupReplayPhase and startBattle set is on.
     */
    public static boolean isGameBusy() {
        return isGameQueued() || isPendingGameOver()
            || isTransitioning();
    }
    /**
     * Comes down to soundForced or no queued game.
     */
    public static boolean isSoundIdle() {
        if (MainGameCanvas.soundForced) return true;

        return !MainGameCanvas.soundForced && !MainGameCanvas.gameQueued;
    }
    public static void noOpRead() { }

    /**
     * Puts back the font array that loadFonts saved.
     */
    public static void restoreSavedFrames() {
        for (int i = 0; i < MainGameCanvas.fonts.length; i++) {
            MainGameCanvas.fonts[i] =
                MainGameCanvas.savedFonts[i];
        }
    }
    /**
     * Milliseconds since markTimerStart, narrowed to int.
     */
    public static int elapsedSince(int p_ID) {
        return (int) (Graphics2.getTimeMillis() - MainGameCanvas.timingStarts[p_ID]);
    }
    /**
     * Requests ten sprites, all with decode value 24.
     */
    public static void requestArmySprites() {
        int t_DecodeSizeSmall = 24;
        SaveManager.requestSprite(27, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(28, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(17, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(31, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(33, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(34, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(38, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(36, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(35, 1, t_DecodeSizeSmall);
        SaveManager.requestSprite(37, 1, t_DecodeSizeSmall);
    }
    /**
     * Stops recording: with replayActive false, recordUnitSpawn and advanceReplayCounters return
     * at once.
     */
    public static void clearDrawFlag() {
        MainGameCanvas.replayActive = false;
    }
    /**
     * Builds the level's units. The current map's pack is opened and the units are reset; the unit
     * data then comes from the saved TC_LevelInfo when present, and from pack block 0 otherwise.
     * The extended info is loaded only after the units exist, because it looks units up.
     */
    public static void createGameplayEntities() {
        Graphics2.openPack(MainGameCanvas.levelPackPaths[MainGameCanvas.currentMap]);
        Unit.clearUnits();
        Unit.initUnits();
        if (isPendingGameOver()) {
            noOpRead();
            // reloadLevelPack spawns from the first pack and closes the open pack before the level
            // units are loaded.
            reloadLevelPack();
        } else {
            MainGameCanvas.levelData = loadLevelInfoBytes();
            if (MainGameCanvas.levelData == null || MainGameCanvas.levelData.length <= 0) {
                MainGameCanvas.levelData =
                    Graphics2.readPackData(0);
            } else {
                reloadLevelPack();
            }
        }
        Unit.loadLevelUnits(MainGameCanvas.levelData);
        openMapPackage();
        // In normal mode with faction 5, the opponent is set up.
        if (!ScreenFlow.isAdvancedMode()
            && MainGameCanvas.playerFaction == 5) {
            Unit.setupOpponent();
        }
        loadLevelExtendInfo();
        GameScreens.resetCursor();
        Unit.finishLevelSetup();
    }
    /**
     * Gives all five fonts the loaded character map, or altCharMap for language 17. Languages 15
     * and 17 then make font 1 share font 0 and font 0 share font 4; every other language gets back
     * the array that loadFonts saved.
     */
    public static void applyLoadedImages() {
        int[] t_CharMap = MainGameCanvas.charMap;
        if (MainGameCanvas.language == 17) {
            t_CharMap = MainGameCanvas.altCharMap;
        }
        MainGameCanvas.fonts[3].setCharMap(t_CharMap);
        MainGameCanvas.fonts[2].setCharMap(t_CharMap);
        MainGameCanvas.fonts[1].setCharMap(t_CharMap);
        MainGameCanvas.fonts[0].setCharMap(t_CharMap);
        MainGameCanvas.fonts[4].setCharMap(t_CharMap);
        if (MainGameCanvas.language != 15
            && MainGameCanvas.language != 17) {
            restoreSavedFrames();
        } else {
            MainGameCanvas.fonts[1] =
                MainGameCanvas.fonts[0];
            MainGameCanvas.fonts[0] =
                MainGameCanvas.fonts[4];
        }
    }
    /**
     * Returns to the previous state. Recording is off during the call so the state popped is not
     * pushed again, and changeState switches recording back on.
     */
    static void popAndChangeState() {
        setStackRecording(false);
        changeState(popState());
    }
    /**
     * t_MemoryInUse holds the free heap and t_MaxMemory the total heap, both in KB. The line shows
     * their difference, the heap in use, over the total: 900K free of 2048K prints HEAP = 1148K /
     * 2048K.
     */
    public static void drawMemoryDebug() {
        if (!MainGameCanvas.showMemoryDebug) return;
        int t_MemoryInUse, t_MaxMemory;
        {
            t_MemoryInUse =
                (int) (Runtime.getRuntime().freeMemory() / (long) 1024);
            t_MaxMemory =
                (int) (Runtime.getRuntime().totalMemory() / (long) 1024);
        }
        if (MainGameCanvas.fonts == null) return;

        Sprite t_Sprite =
            MainGameCanvas.fonts[4];
        if (t_Sprite != null && t_Sprite.getImage() != null) {
            int t_Y = 0;
            Graphics2.setClip(0, 0, Graphics2.getScreenWidth(),
                              Graphics2.getScreenHeight());
            Graphics2.setColor(-16777216);
            // The backdrop is two thirds of the screen wide, with the division done first, and 20
            // pixels high.
            Graphics2.fillRect(0, t_Y,
                               Graphics2.getScreenWidth()
                                   / 3 * 2,
                               20);
            t_Sprite.setAlignment(0);
            t_Sprite.drawText(Graphics2.graphics, "HEAP = "
                                  + (t_MaxMemory - t_MemoryInUse)
                                  + "K / "
                                  + t_MaxMemory
                                  + "K", 5,
                              t_Y + 5,
                              20);
        }
    }
    /**
     * Marks the game busy for a replay or battle phase. Normal mode queues a game, advanced mode
     * outside a transition flags a pending game over, and advanced mode during a transition, which
     * is already busy, resets the loader's slots and clears playerValuesDirty. Skip becomes
     * available, ending does not, and retry only outside a transition; skip and ending both start
     * off.
     */
    static void setupReplayPhase() {
        if (ScreenFlow.isAdvancedMode()) {
            if (MainGameCanvas.transitioning) {
                LevelLoader.initSlots();
                MainGameCanvas.playerValuesDirty = false;
            } else {
                MainGameCanvas.pendingGameOver = true;
            }
        } else MainGameCanvas.gameQueued = true;
        MainGameCanvas.skipAvailable = true;
        MainGameCanvas.endLevelAvailable = false;
        MainGameCanvas.retryAvailable = !MainGameCanvas.transitioning;
        setSkipRequested(false);
        setLevelEnding(false);
    }
    /**
     * Resets all 7 timers; the minimum is set to Integer.MAX_VALUE so that any first sample is
     * lower.
     */
    public static void clearTimers() {
        for (int t_Timer = 0;
             t_Timer < 7; t_Timer++) {
            for (int i = 0; i < 6; i++) {
                MainGameCanvas.timingStats[t_Timer][i] = 0;
            }

            MainGameCanvas.timingStats[t_Timer][1] =
                Integer.MAX_VALUE;
            MainGameCanvas.timingStarts[t_Timer] = 0;
        }
    }
    /**
     * Moves the top up and stores the state there, but only while recording is on.
     */
    static void pushState(int p_State) {
        if (!MainGameCanvas.recordStateHistory) return;
        MainGameCanvas.stateStackTop++;
        MainGameCanvas.stateStack[MainGameCanvas.stateStackTop] = p_State;
    }
    /**
     * Returns null outside gameplay and transitions, and otherwise whatever readRecord gives for
     * TC_LevelInfo; createGameplayEntities treats null or empty data as no save.
     */
    public static byte[] loadLevelInfoBytes() {
        if (!isGameplayActive() && !isTransitioning()) return null;
        return Graphics2.readRecord("TC_LevelInfo");
    }
    /**
     * True on the frame the back key is pressed: game key 19, the key the about screen also
     * leaves on.
     */
    public static boolean isBackPressed() {
        return Graphics2.getLastKey() == 19;
    }
    /**
     * True until the tutorial has ended (stage 67 or cheat bit 1).
     */
    public static boolean isTutorial() {
        return !ScreenFlow.isLocked();
    }
    /**
     * While the tutorial runs the camera is its own; pausing the game hands it back.
     */
    public static boolean isTutorialPaused() {
        return Graphics2.paused;
    }
    /**
     * notifyAll needs the lock's monitor, hence the synchronized block; it wakes any thread
     * waiting on pauseLock so it sees the new value.
     */
    public static void setPaused(boolean p_Paused) {
        Graphics2.paused = p_Paused;
        synchronized (Graphics2.pauseLock) { Graphics2.pauseLock.notifyAll(); }
    }
    public static boolean isTouchMode() {
        // True when the game canvas reports pointer events.
        return GloftTCMP.game.hasPointerEvents();
    }
    /**
     * The cheat that unlocks everything also lifts the tutorial's limits.
     */
    public static boolean isFreePlay() {
        return MainGameCanvas.allUnlocked;
    }
    /**
     * True when gold or food was set aside for a lord's attack; losses are then taken from it.
     */
    public static boolean hasStoredResources() {
        return MainGameCanvas.storedGold > 0 || MainGameCanvas.storedFood > 0;
    }
    /**
     * Menus are locked while a replay, a lord's attack or a queued game runs.
     */
    public static boolean isMenuLocked() {
        return isGameBusy();
    }
    public static boolean isHudVisible() {
        return !Game.hudHidden;
    }
    /**
     * The replay or fight HUD (layout 24, drawGameplayMenu) is drawn instead of the battle HUD
     * while updateGameplayMenu runs, that is while the game is busy.
     */
    public static boolean isDebugHud() {
        return isGameBusy();
    }
    /**
     * Starts the lord's attack on the town that is being loaded. The fight runs while
     * transitioning is set, for at most 300000 ms, and updateGameplayMenu hands its result to
     * the lord slot kept in currentLevelId.
     */
    public static void startBattle() {
        // A battle starts only when one is pending; otherwise transitioning is cleared.
        MainGameCanvas.transitioning = MainGameCanvas.pendingBattle;
        MainGameCanvas.pendingBattle = false;
        MainGameCanvas.currentLevelId = MainGameCanvas.selectedSlot;
        MainGameCanvas.replayTimeLeft = 300000;
        setupReplayPhase();
    }
    /**
     * Buildings are placed, moved and selected only in the town outside a fight.
     */
    public static boolean canBuild() {
        return isGameplayActive();
    }
    /**
     * The mission map keeps every unit kind in its own pack; other maps get kind 6 from pack 0.
     */
    public static boolean isSandbox() {
        return isMissionMap();
    }
    /**
     * True while the loading state rebuilds the level from its saved records.
     */
    public static boolean isRestoring() {
        return MainGameCanvas.currentState == 4;
    }
    /**
     * A building was placed or moved: the town is saved.
     */
    public static void onChanged() {
        saveLevelInfo();
    }
}
