/*
 * Keeps the game's save state in one byte buffer, Game.saveData, and moves it to and from record
 * stores. It also holds the sprite and sound request queues, screen fades, request popups, and
 * small array and math helpers. loadRms reads record "TC" (or "TC_BAK"), widens short buffers to
 * 1953 bytes and copies fields from fixed byte offsets into Game, PlayerStats and Inventory; with
 * no record it builds one through initRms. saveSlot(n) writes one group of fields back at the same
 * offsets and then stores the whole buffer, so each offset must match across saveSlot, loadRms and
 * resetGameRms. Sprite and sound work is queued as flag bits per id and drained by the process
 * methods, and updateAsyncLoading keeps Game.asyncLoading true while either drain reports more
 * work.
 */
import javax.microedition.rms.RecordStore;

public class SaveManager {
    public static void clearArray(int[] values) {
        // Zeroes every element in place; the array must not be null.
        fillArray(values, 0);
    }

    static void backupRecord() {
        // Stats and slot values are written into the buffer only while the record is stored and
        // zeroed again right after, the same bracketing saveSlot uses, so between saves the buffer
        // holds zeros in those ranges.
        writeSettings(false);
        // loadRms falls back to this copy when reading "TC" gives null.
        writeRecord("TC_BAK", Game.saveData);
        writeSettings(true);
    }

    public static int randomRange(int min, int max) {
        return Graphics2.randomInt(min, max + 1);
    }

    public static boolean coinFlip() {
        // True only for results above 50 from randomRange(0, 100).
        return randomRange(0, 100) > 50;
    }

    static void setScrollData(int index, int[] items, int rows) {
        // The list view shares these Game fields; listCopy receives a copy of items, so it must be
        // at least items.length long or the copy loop throws.
        Game.listIndex = index;
        Game.listSource = items;
        Game.listCount = Game.listSource.length;

        for (int i = 0; i < Game.listCount; i++)
            Game.listCopy[i] = Game.listSource[i];

        computeScrollWindow(index, rows);
    }

    public static int clamp(int value, int min, int max) {
        // Raises to min first, then caps at max, so when min exceeds max the result is max:
        // clamp(5, 10, 3) gives 10 and then 3.
        return Math.min(Math.max(value, min), max);
    }

    // Runs queued sound requests until one fails or the queue is exhausted
    static boolean processSoundQueue() {
        // Returns true only when the loop stopped on a request that reported false and another
        // queued sound follows it; executeSoundRequest reports false after a load attempt, so each
        // call tries at most one new load.
        int request = nextSoundRequest(0);
        boolean done = request == -1;

        while (!done) {
            boolean handled = executeSoundRequest(request);
            // Scans from the next index, so each id is tried once per call even when its flag
            // stays set.
            request = nextSoundRequest(request + 1);
            done = !handled || request == -1;
        }

        return request >= 0;
    }

    static void resetSlots() {
        // The 32 cached stats and 6 slot values match the ranges writeSettings stores at offsets
        // 624 and 795.
        for (int i = 0; i < 32; i++)
            Inventory.setCachedStat(i, 0);

        for (int i = 0; i < 6; i++)
            Inventory.setSlotValue(i, 0);

    }

    public static void replaceColor(Sprite sprite, int palette, int color, int alpha) {
        // The palette data is read as one int per entry, with alpha in the top byte as the write
        // below shows.
        int[] colors = (int[]) sprite.getPaletteData(0, palette);

        // Matches on the low 24 bits only, so an entry with the same colour and any alpha is
        // replaced; the new value keeps those bits and puts alpha in the top byte, so alpha 128
        // gives a top byte of 128 over the same colour.
        for (int i = 0; i < colors.length; i++)
            if ((colors[i] & 16777215) == color)
                sprite.setPaletteColor(palette, i, alpha << 24 | colors[i] & 16777215);

    }

    static int nextSpriteRequest(int start) {
        // Bits 1 and 2 of a request flag mark a pending load or unload (see executeSpriteRequest),
        // and bit 4 alone is not picked up here. Returns the first such id at or after start, or
        // -1.
        for (int i = start; i < 42; i++)
            if ((Game.requestFlags[i] & 3) != 0)
                return i;

        return -1;
    }

    static final void resetGameFlag(int flag) {
        Game.setGameFlag(flag, 0);
    }

    static void saveSlot(int slot) {
        Graphics2.log("Saving RMS...");
        int index;
        // Each case refreshes one group of fields at fixed offsets; ids with no case (12-14, 18,
        // 21, 22, 24, 25) change nothing in the buffer but still rewrite the record below.
        switch (slot) {
            // Slot 0 is the fresh-game layout: it sets default player stats, writes byte 0 as 1
            // along with settings bytes 1-5, and resets the cells and the level timer and score
            // tables to their defaults.
            case 0:
                PlayerStats.setHealth(500);
                PlayerStats.setHealthBase(500);
                PlayerStats.setMaxValue(500);
                PlayerStats.setRank(1);
                PlayerStats.setScore(1);
                Graphics2.writeByte(Game.saveData, 0, (byte) 1);
                Graphics2.writeByte(Game.saveData, 1, (byte) Game.formatMode);
                Graphics2.writeByte(Game.saveData, 2, (byte) Game.musicVolume);
                Graphics2.writeByte(Game.saveData, 3, (byte) Game.sfxVolume);
                Graphics2.writeByte(Game.saveData, 4, (byte) Game.vibrateLevel);
                Graphics2.writeByte(Game.saveData, 5, (byte) (Game.hintsOn ? 1 : 0));
                Graphics2.writeInt(Game.saveData, 7, Game.health);
                Graphics2.writeInt(Game.saveData, 11, Game.healthBase);
                Graphics2.writeInt(Game.saveData, 15, Game.maxValue);
                Game.loadAllSprites();
                TimeTracker.saveTimestampsAll();

                // Cell 0 starts with flag 4 and the other 48 cells with flag 5, and every cell
                // state starts at 0; flags go to 801-849 and states to 1301-1349.
                for (index = 0; index < 49; ++index) {
                    if (index == 0) {
                        Game.cellFlags[index] = 4;
                    } else {
                        Game.cellFlags[index] = 5;
                    }

                    Graphics2.writeByte(Game.saveData, 801 + index, Game.cellFlags[index]);
                    Game.cellStates[index] = 0;
                    Graphics2.writeByte(Game.saveData, 1301 + index, Game.cellStates[index]);
                }

                // The 50 timer and score entries come from columns 2 and 3 of defaultTable and
                // take 4 bytes each: timers at 1351-1550, scores at 1551-1750.
                for (index = 0; index < 50; ++index) {
                    Game.timerTable[index] = Game.defaultTable[index][2];
                    Graphics2.writeInt(Game.saveData, 1351 + index * 4, Game.timerTable[index]);
                    Game.scoreTable[index] = Game.defaultTable[index][3];
                    Graphics2.writeInt(Game.saveData, 1551 + index * 4, Game.scoreTable[index]);
                }

                LevelLoader.setSlotValue2(3, 1);
                LevelLoader.setSlotValue2(4, 1);
                LevelLoader.setSlotValue2(10, 1);
                LevelLoader.setSlotValue2(6, 1);
                break;
            // Slot 1 holds only the four settings bytes 1-4; the hint byte 5 is written only by
            // slot 0.
            case 1:
                Graphics2.writeByte(Game.saveData, 1, (byte) Game.formatMode);
                Graphics2.writeByte(Game.saveData, 2, (byte) Game.musicVolume);
                Graphics2.writeByte(Game.saveData, 3, (byte) Game.sfxVolume);
                Graphics2.writeByte(Game.saveData, 4, (byte) Game.vibrateLevel);
                break;
            // Slot 2 is a broad save of settings, player values, production queues, shield, score,
            // slot values and cells. Like slot 0, it resets every cell to its starting flag and
            // state rather than storing the current cells.
            case 2:
                Graphics2.writeByte(Game.saveData, 1, (byte) Game.formatMode);
                Graphics2.writeByte(Game.saveData, 2, (byte) Game.musicVolume);
                Graphics2.writeByte(Game.saveData, 3, (byte) Game.sfxVolume);
                Graphics2.writeByte(Game.saveData, 4, (byte) Game.vibrateLevel);
                Graphics2.writeInt(Game.saveData, 7, Game.health);
                Graphics2.writeInt(Game.saveData, 11, Game.healthBase);
                Graphics2.writeInt(Game.saveData, 15, Game.maxValue);
                TimeTracker.saveTimestampsAll();
                Graphics2.writeByte(Game.saveData, 623, (byte) Game.stage);

                // The 72 entries are 4 queues of 18, flattened row by row: index 20 is queue 1,
                // entry 2, at offset 35 + 160 = 195. The block ends at 610, just before the shield
                // charge at 611.
                for (index = 0; index < 72; ++index) {
                    long flags = Game.productionQueues[index / 18][index % 18];
                    Graphics2.writeLong(Game.saveData, 35 + index * 8, flags);
                }

                Graphics2.writeInt(Game.saveData, 611, PlayerStats.getShieldCharge());
                Graphics2.writeLong(Game.saveData, 615, PlayerStats.getShieldStart());
                Graphics2.writeByte(Game.saveData, 794, (byte) PlayerStats.getScore());

                for (index = 0; index < 8; ++index) {
                    Graphics2.writeInt(Game.saveData, 624 + 4 * index, Inventory.getUnitStock(index));
                }

                for (index = 0; index < 6; ++index) {
                    Graphics2.writeByte(Game.saveData, 795 + index, (byte) Inventory.getSlotValue(index));
                }

                for (index = 0; index < 49; ++index) {
                    if (index == 0) {
                        Game.cellFlags[index] = 4;
                    } else {
                        Game.cellFlags[index] = 5;
                    }

                    Graphics2.writeByte(Game.saveData, 801 + index, Game.cellFlags[index]);
                    Game.cellStates[index] = 0;
                    Graphics2.writeByte(Game.saveData, 1301 + index, Game.cellStates[index]);
                }
                break;
            // Slot 3 stores the two shown-once flags at 1267 and 1268 after refreshing timestamps.
            case 3:
                TimeTracker.saveTimestampsAll();
                Graphics2.writeByte(Game.saveData, 1267, (byte) (Game.tutorialShown ? 1 : 0));
                Graphics2.writeByte(Game.saveData, 1268, (byte) (Game.creditsShown ? 1 : 0));
                break;
            case 4:
                // Player values are stored for this slot only in advanced mode or on a free stage;
                // otherwise the switch ends with nothing written, though the record is still
                // stored.
                if (!ModeInfo.isAdvancedMode() && !ModeInfo.isFreeStage()) {
                    break;
                }

                Graphics2.writeInt(Game.saveData, 7, Game.health);
                Graphics2.writeInt(Game.saveData, 11, Game.healthBase);
                Graphics2.writeInt(Game.saveData, 15, Game.maxValue);
                break;
            // Slot 5 stores the shield charge and start, the three timestamps at 987-998 and the
            // music track byte at 1300.
            case 5:
                Graphics2.writeInt(Game.saveData, 611, PlayerStats.getShieldCharge());
                Graphics2.writeLong(Game.saveData, 615, PlayerStats.getShieldStart());

                for (index = 0; index < 3; ++index) {
                    Graphics2.writeInt(Game.saveData, 987 + index * 4, PlayerStats.getTimestamp(index));
                }

                Graphics2.writeByte(Game.saveData, 1300, (byte) Game.musicTrack);
                break;
            // Rewrites only the production queue block at 35-610, laid out as in slot 2.
            case 6:
                long defaultFlags = -1;

                for (index = 0; index < 72; ++index) {
                    long flags = Game.productionQueues[index / 18][index % 18];
                    Graphics2.writeLong(Game.saveData, 35 + index * 8, flags);
                }
                break;
            case 7:
                Graphics2.writeByte(Game.saveData, 623, (byte) Game.stage);
                break;
            case 8:
                // Slot 8 stores the score, the 32 cached stats, unit counts from 752, slot unlocks
                // from 999, and the upgrade timer and bytes at 784-793.
                Graphics2.writeByte(Game.saveData, 794, (byte) PlayerStats.getScore());

                for (index = 0; index < 32; ++index) {
                    Graphics2.writeInt(Game.saveData, 624 + index * 4, Inventory.getCachedStat(index));
                }

                for (index = 0; index < Game.unitCounts.length; ++index) {
                    Graphics2.writeInt(Game.saveData, 752 + index * 4, Game.unitCounts[index]);
                }

                for (index = 0; index < Game.slotUnlocks.length; ++index) {
                    Graphics2.writeByte(Game.saveData, 999 + index, Game.slotUnlocks[index]);
                }

                Graphics2.writeLong(Game.saveData, 784, Game.upgradeStartTime);
                Graphics2.writeByte(Game.saveData, 792, (byte) Game.upgradeItem);
                Graphics2.writeByte(Game.saveData, 793, (byte) Game.upgradeLevelIndex);
                break;
            case 9:
                // Slot 9 stores the six slot values and then falls through, so it also writes
                // everything slot 10 writes.
                for (index = 0; index < 6; ++index) {
                    Graphics2.writeByte(Game.saveData, 795 + index, (byte) Inventory.getSlotValue(index));
                }
                // falls through
            case 10:
                // Slot 10 stores the current cell flags (not cell states), the timer and score
                // tables, and the level stats from 1751.
                for (index = 0; index < 49; ++index) {
                    Graphics2.writeByte(Game.saveData, 801 + index, Game.cellFlags[index]);
                }

                for (index = 0; index < 50; ++index) {
                    Graphics2.writeInt(Game.saveData, 1351 + index * 4, Game.timerTable[index]);
                    Graphics2.writeInt(Game.saveData, 1551 + index * 4, Game.scoreTable[index]);
                }

                for (index = 0; index < Game.levelStats.length; ++index) {
                    Graphics2.writeInt(Game.saveData, 1751 + index * 4, Game.levelStats[index]);
                }
                break;
            case 11:
                // Level takes 2 bytes at 850-851 and experience 4 bytes at 852-855.
                Graphics2.writeShort(Game.saveData, 850, (short) Game.playerLevel);
                Graphics2.writeInt(Game.saveData, 852, Core.experience);
                break;
            case 15:
                // Mission progress starts at 862, and loadRms reads the same length from the same
                // offset, so the array's length must match between saving and loading.
                for (index = 0; index < Game.missionProgress.length; ++index) {
                    Graphics2.writeInt(Game.saveData, 862 + index * 4, Game.missionProgress[index]);
                }
                break;
            case 16:
                Graphics2.writeByte(Game.saveData, 982, (byte) Game.hintLevel);
                break;
            case 17:
                Graphics2.writeInt(Game.saveData, 983, Game.lastHintId);
                break;
            case 19:
                // Rank points go at 1041, the unlocked flag at 1045 and the history ints from
                // 1046.
                Graphics2.writeInt(Game.saveData, 1041, Game.rankPoints);
                Graphics2.writeByte(Game.saveData, 1045, (byte) (Game.rankUnlocked ? 1 : 0));

                for (index = 0; index < Game.rankHistory.length; ++index) {
                    Graphics2.writeInt(Game.saveData, 1046 + index * 4, Game.rankHistory[index]);
                }
                break;
            case 20:
                // The lord slot count at 1082 comes before the slot ints from 1086; the timer
                // start, delay and three flags follow at 1246-1256.
                Graphics2.writeInt(Game.saveData, 1082, Game.lordSlotCount);

                for (index = 0; index < Game.lordSlots.length; ++index) {
                    Graphics2.writeInt(Game.saveData, 1086 + index * 4, Game.lordSlots[index]);
                }

                Graphics2.writeInt(Game.saveData, 1246, Game.lordAttackTimerStart);
                Graphics2.writeInt(Game.saveData, 1250, Game.lordAttackDelay);
                Graphics2.writeByte(Game.saveData, 1254, (byte) (Game.lordAttacksEnabled ? 1 : 0));
                Graphics2.writeByte(Game.saveData, 1255, (byte) (Game.attackTipShown ? 1 : 0));
                Graphics2.writeByte(Game.saveData, 1256, (byte) (Game.defenseTipShown ? 1 : 0));
                break;
            case 23:
                // The message is cut or zero-padded to 30 bytes at 1270-1299, so a 2-byte message
                // is followed by 28 zero bytes. getBytes uses the platform's default encoding, so
                // a non-ASCII character can take several bytes.
                byte[] messageBytes = Game.lastMessage.getBytes();

                for (index = 0; index < 30; ++index) {
                    if (index < messageBytes.length) {
                        Graphics2.writeByte(Game.saveData, 1270 + index, messageBytes[index]);
                    } else {
                        Graphics2.writeByte(Game.saveData, 1270 + index, (byte) 0);
                    }
                }
                break;
            default:
                break;
        }

        // This runs after every case, so in the stored record bytes 624-751 always hold the 32
        // cached stats and 795-800 the six slot values, whatever a case wrote there. Once the
        // record is stored, those buffer ranges are zeroed again.
        writeSettings(false);
        // writeRecord swallows storage exceptions, so a save that did not reach storage gives no
        // sign here.
        writeRecord("TC", Game.saveData);
        writeSettings(true);
    }

    public static boolean isEmptyRect(int[] rect) {
        // Null counts as empty; otherwise the array needs at least four elements.
        if (rect == null) {
            return true;
        } else {
            return rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0;
        }
    }

    static void initRms() {
        Graphics2.log("Initializing RMS...");
        // An existing buffer is reused, so it keeps its bytes outside the fields the slots write.
        if (Game.saveData == null) {
            Game.saveData = new byte[1953];
        }

        resetSlots();

        // Writes every slot id below 26 once, starting with slot 0's defaults; each call stores
        // the whole record again.
        for (int slot = 0; slot < 26; slot++)
            saveSlot(slot);

        // Set only after the saving loop has finished.
        PlayerStats.setShieldCharge(172800);
    }

    static void processSpriteQueue() {
        // Rescans from the same id rather than the next. On every path it takes for such a
        // request, executeSpriteRequest clears bits 1 and 2, so each id is handled once and a
        // single call drains the queue, loads included.
        for (int request = nextSpriteRequest(0); request != -1; request = nextSpriteRequest(request))
            executeSpriteRequest(request);

    }

    public static void writeRmsHeader() {
        try {
            // The header is a separate record: byte 0 is 0 and bytes 1-3 are the first, third and
            // fifth characters of the app version, so "1.2.3" stores 1, 2 and 3. A missing or
            // shorter record is replaced by a fresh 4-byte one.
            byte[] header = Graphics2.readRecord("RMSHeader");
            if (header == null) {
                header = new byte[4];
            } else if (header.length < 4) {
                header = null;
                header = new byte[4];
            }

            header[0] = 0;
            String version = GameFlow.getAppVersion();

            // Each part must be a single digit in its place. "1.10.0" would give "1", "1" and ".",
            // and the NumberFormatException is dropped below, so no header is stored.
            header[1] = (byte) Integer.parseInt(version.substring(0, 1));
            header[2] = (byte) Integer.parseInt(version.substring(2, 3));
            header[3] = (byte) Integer.parseInt(version.substring(4, 5));
            Graphics2.storeRecord("RMSHeader", header);
        } catch (Exception e) {
        }

    }

    static void emptyHook() {
    }

    static void drawFrame(int mode, int layer) {
        // Fills the whole screen, switches the drawing mode, then draws the buffer over the screen
        // graphics; the popup and loading callers both pass Integer.MIN_VALUE.
        Graphics2.fillRect(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        Graphics2.applyMode(mode);
        Graphics2.drawBuffer(Graphics2.screenGraphics, 0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
    }

    static void computeScrollWindow(int index, int rows) {
        // Takes the selection from rowPositions[index], or row 0 for a negative index or one above
        // listCount, then scrolls just enough to show it on the last visible row: 5 rows with
        // selected row 7 give an offset of 3, showing rows 3-7.
        Game.scrollOffset = 0;
        Game.visibleRows = rows;
        Game.selectedRow = index >= 0 ? Game.rowPositions[index] : 0;
        if (Game.selectedRow > Game.listCount) {
            Game.selectedRow = 0;
        }

        if (Game.selectedRow > Game.visibleRows - 1) {
            Game.scrollOffset = Game.selectedRow - (Game.visibleRows - 1);
        }

    }

    // Runs queued sprite requests until one fails or the queue is exhausted
    static boolean processSpriteRequests() {
        // Returns true only when the loop stopped on a request that reported false and another
        // request is queued after it; load requests report false, so at most one sprite load runs
        // per call.
        int request = nextSpriteRequest(0);
        boolean done = request == -1;

        while (!done) {
            boolean handled = executeSpriteRequest(request);
            request = nextSpriteRequest(request + 1);
            done = !handled || request == -1;
        }

        return request >= 0;
    }

    public static void releaseObjects() {
        // Clears each reference before dropping the array but leaves objectCount as it is, so
        // resizeObjectList must run before addObject is used again.
        if (Game.objectList == null) {
            return;
        }

        for (int i = 0; i < Game.objectList.length; i++)
            Game.objectList[i] = null;

        Game.objectList = null;
    }

    static void fillRange(int[] values, int start, int end, boolean flag) {
        Game.fillSlotRange(values, start, end, flag, 0, 0);
    }

    public static boolean matchesMask(int[] mask) {
        return arraysEqual(mask, Game.viewRect);
    }

    public static void updateStartSequence() {
        boolean confirmed;
        // This branch runs only while a popup opened by startLevel is showing. pendingAction is
        // read again every frame, and -1 counts as no choice.
        if (Game.requestState == 1 && Game.popupVisible) {
            Game.wantsTransition = false;
            Game.pendingAction = ScreenManager.getSlotValue(15, 0, 20);
            confirmed = Input.isSelectPressed();

            // With the feature disabled, the popup confirms itself as action 3 with type 2, which
            // the case below accepts.
            if (GameFlow.isFeatureDisabled()) {
                confirmed = true;
                Game.pendingAction = 3;
                Game.actionType = 2;
            }

            if (Game.pendingAction != -1 && confirmed) {
                switch (Game.pendingAction) {
                    case 3:
                        // Action 3 proceeds only for type 2: it picks item 0 and opens screen 28.
                        if (Game.actionType != 2 && Game.actionType != 2) {
                            break;
                        }

                        Game.selectedItem = 0;
                        Game.inputLocked = true;
                        Game.wantsTransition = true;
                        Game.nextScreen = 3;
                        ScreenManager.showScreen(28);
                        break;
                    case 5:
                        // Action 5 proceeds for type 1 or 2, picks item 1, and opens screen 16
                        // unless the current state is 23. Either way, nextScreen 3 starts a fade
                        // that comes back with pendingBack false.
                        if (Game.actionType != 2 && Game.actionType != 1) {
                            break;
                        }

                        Game.selectedItem = 1;
                        Game.inputLocked = true;
                        Game.wantsTransition = true;
                        Game.nextScreen = 3;
                        if (Game.currentState != 23) {
                            ScreenManager.showScreen(16);
                        }
                        break;
                    default:
                        break;
                }

                // pendingBack is true only after a fade that ended through nextScreen 2, so only
                // that case unfreezes here.
                if (Game.canEscape && Game.pendingBack) {
                    Game.frozen = false;
                }

                Game.pendingAction = -1;
            }
        }

        // With no request pending, select alone starts the fade with nextScreen 3.
        if (Game.requestState == 0 && Input.isSelectPressed()) {
            Game.nextScreen = 3;
            Game.inputLocked = true;
            Game.wantsTransition = true;
        }

        // Runs after the checks above, so a nextScreen set in this frame starts fading out in the
        // same call.
        tickFade(true);
    }

    static void deleteRecordStores() {
        // All four deletions share one try, so the first that throws skips the ones after it, for
        // example RecordStoreNotFoundException for a store that does not exist. The exception is
        // dropped.
        try {
            RecordStore.deleteRecordStore("TC_LevelInfo");
            RecordStore.deleteRecordStore("TC_LevelInfoExtend");
            RecordStore.deleteRecordStore("TC_Replay");
            RecordStore.deleteRecordStore("TC_ReplayLevelInfo");
        } catch (Exception e) {
        }

    }

    static boolean tickFade(boolean applyTransition) {
        // fadeState is positive while fading in, negative while fading out and 0 when idle, and
        // fadeLevel moves between 0 and 300 in steps of frameTime. A requested screen starts a
        // fade-out only from idle, so a request made mid-fade waits until that fade ends.
        if (Game.nextScreen != 0 && Game.fadeState == 0) {
            Game.fadeState = -1;
        }

        if (Game.fadeState > 0) {
            // Finishes only once the level passes 300: from 0 with frameTime 50, the level reaches
            // 300 on the sixth call and finishes, clamped, on the seventh.
            Game.fadeLevel += Graphics2.frameTime;
            if (Game.fadeLevel > 300) {
                Game.fadeLevel = 300;
                Game.fadeState = 0;
                return true;
            }
        } else if (Game.fadeState < 0) {
            // Finishes as soon as the level reaches 0, for example after six calls from 300 with
            // frameTime 50; then nextScreen picks the follow-up.
            Game.fadeLevel -= Graphics2.frameTime;
            if (Game.fadeLevel <= 0) {
                Game.fadeLevel = 0;
                Game.fadeState = 0;
                if (applyTransition) {
                    // Values 4 and 1 change state; 2 and 3 fade back in, and 2 also sets
                    // pendingBack and unfreezes. Without applyTransition the fade just ends.
                    if (Game.nextScreen == 4) {
                        GameFlow.changeState(Game.returnScreen);
                    } else if (Game.nextScreen == 1) {
                        GameFlow.changeState(4);
                    } else if (Game.nextScreen == 2) {
                        Game.pendingBack = true;
                        Game.fadeState = 1;
                        Game.frozen = false;
                    } else if (Game.nextScreen == 3) {
                        Game.pendingBack = false;
                        Game.fadeState = 1;
                    }
                }

                // Cleared on every finished fade-out so the same request is not run twice; any
                // finished fade returns true.
                Game.nextScreen = 0;
                return true;
            }
        }

        return false;
    }

    static final String getLabel(int id) {
        return Game.getText(id, false);
    }

    static void startLevel(int popup, int param, int item, int type, boolean show) {
        // requestState 1 is what the popup branch of updateStartSequence waits for, and
        // initialItem keeps the starting selection.
        Game.requestState = 1;
        Game.actionType = type;
        Game.popupIndex = popup;
        Game.popupText = getLabel(popup);
        Game.selectedItem = item;
        Game.initialItem = Game.selectedItem;
        Game.popupVisible = show;
        if (Game.popupVisible) {
            // The popup id and param go into value table 15 only when the popup is shown.
            ValueTable.setValue(15, 2, 11, popup);
            ValueTable.setValue(15, 1, 11, param);
        }

    }

    public static boolean arraysEqual(int[] first, int[] second) {
        return Graphics2.compareArrays(first, second);
    }

    public static void allocateLevels() {
        Game.tileLayerA = new short[45][][];
        Game.tileLayerB = new short[45][][];

        for (int i = 0; i < 45; i++) {
            Game.tileLayerA[i] = (short[][]) null;
            Game.tileLayerB[i] = (short[][]) null;
        }

    }

    static void allocateFlags() {
        // One entry per sound id, 41 in all; nextSoundRequest, countPendingSounds and
        // executeSoundRequest use the same bound.
        Game.soundFlags = new byte[41];
    }

    static void writeRecord(String name, byte[] data) {
        try {
            // Any storage exception is ignored, so callers cannot tell whether the record was
            // written.
            Graphics2.storeRecord(name, data);
        } catch (Exception e) {
        }

    }

    static void resetSpriteSlots() {
        // Only sprites whose flags have neither bit 4 nor bit 64 set get the load request; sprites
        // with either bit are left alone.
        for (int i = 0; i < 42; i++)
            if ((Game.requestFlags[i] & 68) == 0) {
                Game.requestSpriteLoad(i, 65535, 1, 0);
            }

    }

    public static int[] ensureArray(int[] array, int size) {
        // Reuses the array when it is at least size long, so the result can be longer than size;
        // either way all of it is zeroed.
        if (array == null || array.length < size) {
            array = new int[size];
        }

        clearArray(array);
        return array;
    }

    static final String getString(int id) {
        return Game.formatNumber(id, Game.formatMode);
    }

    static final void requestSprite(int sprite, int mask, int value) {
        Game.requestSpriteLoad(sprite, mask, 0, value);
    }

    public static void resizeObjectList(int capacity) {
        Game.objectCount = 0;
        // Grows only when capacity exceeds the current length, so a smaller request keeps the
        // larger array; every entry is nulled and objectCount restarts at 0.
        if (Game.objectList == null || capacity > Game.objectList.length) {
            Game.objectList = new Object[capacity];
        }

        for (int i = 0; i < Game.objectList.length; i++)
            Game.objectList[i] = null;

    }

    static int countPendingLoads() {
        int count = 0;

        // Counts ids with bit 1 set, the pending-load bit that executeSpriteRequest clears once it
        // runs.
        for (int i = 0; i < 42; i++)
            if ((Game.requestFlags[i] & 1) != 0) {
                count++;
            }

        return count;
    }

    static void loadRms() {
        // The version header is refreshed before the save is read.
        writeRmsHeader();
        Graphics2.log("Loading RMS...");
        Game.saveData = null;

        try {
            // Tries the main record, then the backup from backupRecord. An exception from either
            // read skips the rest and leaves saveData null.
            Game.saveData = Graphics2.readRecord("TC");
            if (Game.saveData == null) {
                Game.saveData = Graphics2.readRecord("TC_BAK");
            }
        } catch (Exception e) {
        }

        if (Game.saveData == null) {
            // No readable save: mark the first run, then build and store a fresh one.
            Game.firstRun = true;
            initRms();
        } else {
            // Older saves are shorter; widen them to the current layout
            if (Game.saveData.length < 1953) {
                // The old bytes are copied to the start and the new tail is zero, so fields past
                // the old length load as 0.
                byte[] expanded = new byte[1953];
                System.arraycopy(Game.saveData, 0, expanded, 0, Game.saveData.length);
                // Records of 1301 bytes or fewer end before the tables at 1351, so the tables take
                // defaults from defaultTable instead of zeros.
                if (Game.saveData.length <= 1301) {
                    for (int i = 0; i < 50; i++) {
                        Game.timerTable[i] = Game.defaultTable[i][2];
                        Graphics2.writeInt(expanded, 1351 + i * 4, Game.timerTable[i]);
                        Game.scoreTable[i] = Game.defaultTable[i][3];
                        Graphics2.writeInt(expanded, 1551 + i * 4, Game.scoreTable[i]);
                    }
                }

                Game.saveData = expanded;
            }

            int index;
            // Every field is read from the offset saveSlot writes it to; changing one side without
            // the other misreads the save.
            Game.rmsLoaded = true;
            Game.musicVolume = Graphics2.readByte(Game.saveData, 2);
            Game.sfxVolume = Graphics2.readByte(Game.saveData, 3);
            Game.vibrateLevel = Graphics2.readByte(Game.saveData, 4);
            Game.hintsOn = Graphics2.readByte(Game.saveData, 5) == 1;
            Game.tutorialDone = Graphics2.readByte(Game.saveData, 6) == 1;
            PlayerStats.setHealth(Graphics2.readInt(Game.saveData, 7));
            PlayerStats.setHealthBase(Graphics2.readInt(Game.saveData, 11));
            PlayerStats.setMaxValue(Graphics2.readInt(Game.saveData, 15));
            TimeTracker.loadTimestamps();

            for (int i = 0; i < 72; ++i) {
                Game.productionQueues[i / 18][i % 18] = Graphics2.readLong(Game.saveData, 35 + i * 8);
            }

            Game.shieldCharge = Graphics2.readInt(Game.saveData, 611);
            Game.shieldStart = Graphics2.readLong(Game.saveData, 615);
            Game.stage = Graphics2.readByte(Game.saveData, 623);
            // Progress counts as done from stage 58 on.
            Core.progressDone = Game.stage >= 58;
            // The one byte at 794 feeds both rank and score.
            byte score = Graphics2.readByte(Game.saveData, 794);
            PlayerStats.setRank(score);
            PlayerStats.setScore(score);

            for (index = 0; index < Game.unitCounts.length; ++index) {
                Game.unitCounts[index] = Graphics2.readInt(Game.saveData, 752 + index * 4);
            }

            for (index = 0; index < Game.slotUnlocks.length; ++index) {
                Game.slotUnlocks[index] = Graphics2.readByte(Game.saveData, 999 + index);
            }

            Game.upgradeStartTime = Graphics2.readLong(Game.saveData, 784);
            Game.upgradeItem = Graphics2.readByte(Game.saveData, 792);
            Game.upgradeLevelIndex = Graphics2.readByte(Game.saveData, 793);

            for (index = 0; index < 49; ++index) {
                Game.cellFlags[index] = Graphics2.readByte(Game.saveData, 801 + index);
                Game.cellStates[index] = Graphics2.readByte(Game.saveData, 1301 + index);
            }

            for (index = 0; index < 32; ++index) {
                Inventory.setCachedStat(index, Graphics2.readInt(Game.saveData, 624 + index * 4));
            }

            for (index = 0; index < 6; ++index) {
                Inventory.setSlotValue(index, Graphics2.readByte(Game.saveData, 795 + index));
            }

            // Zeroes the stat and slot ranges in the buffer after reading them, the same state
            // saveSlot leaves behind.
            writeSettings(true);

            Game.playerLevel = Graphics2.readShort(Game.saveData, 850);
            Core.experience = Graphics2.readInt(Game.saveData, 852);
            Game.tutorialShown = Graphics2.readByte(Game.saveData, 1267) == 1;
            Game.creditsShown = Graphics2.readByte(Game.saveData, 1268) == 1;

            for (index = 0; index < Game.missionProgress.length; ++index) {
                Game.missionProgress[index] = Graphics2.readInt(Game.saveData, 862 + index * 4);
            }

            Game.hintLevel = Graphics2.readByte(Game.saveData, 982);
            Game.lastHintId = Graphics2.readInt(Game.saveData, 983);

            for (index = 0; index < 3; ++index) {
                PlayerStats.setTimestamp(index, Graphics2.readInt(Game.saveData, 987 + index * 4));
            }

            Game.rankPoints = Graphics2.readInt(Game.saveData, 1041);
            Game.rankUnlocked = Graphics2.readByte(Game.saveData, 1045) == 1;

            for (index = 0; index < Game.rankHistory.length; ++index) {
                Game.rankHistory[index] = Graphics2.readInt(Game.saveData, 1046 + index * 4);
            }

            Game.lordSlotCount = Graphics2.readInt(Game.saveData, 1082);

            for (index = 0; index < Game.lordSlots.length; ++index) {
                Game.lordSlots[index] = Graphics2.readInt(Game.saveData, 1086 + index * 4);
            }

            Game.lordAttackTimerStart = Graphics2.readInt(Game.saveData, 1246);
            Game.lordAttackDelay = Graphics2.readInt(Game.saveData, 1250);
            Game.lordAttacksEnabled = Graphics2.readByte(Game.saveData, 1254) == 1;
            Game.attackTipShown = Graphics2.readByte(Game.saveData, 1255) == 1;
            Game.defenseTipShown = Graphics2.readByte(Game.saveData, 1256) == 1;
            Game.musicTrack = Graphics2.readByte(Game.saveData, 1300);

            // The saved tables also overwrite columns 2 and 3 of defaultTable, which slot 0 and
            // the record widening copy from.
            for (index = 0; index < 50; ++index) {
                Game.timerTable[index] = Graphics2.readInt(Game.saveData, 1351 + index * 4);
                Game.defaultTable[index][2] = Game.timerTable[index];
                Game.scoreTable[index] = Graphics2.readInt(Game.saveData, 1551 + index * 4);
                Game.defaultTable[index][3] = Game.scoreTable[index];
            }

            for (index = 0; index < Game.levelStats.length; ++index) {
                Game.levelStats[index] = Graphics2.readInt(Game.saveData, 1751 + index * 4);
            }

            GloftTCMP midlet = GloftTCMP.instance;
            Game.sessionId = ((Graphics2) GloftTCMP.game).getSessionKey();
            // Reads all 30 message bytes, so any zero padding stays in the resulting string.
            byte[] messageBytes = new byte[30];

            for (int i = 0; i < 30; i++)
                messageBytes[i] = Graphics2.readByte(Game.saveData, 1270 + i);

            Game.lastMessage = new String(messageBytes, 0, 30);
            PlayerStats.syncSlotLevels();
        }
    }

    static int countPendingSounds() {
        int count = 0;

        // Counts sounds with bit 1 set, the load bit that requestSound sets and a successful load
        // clears.
        for (int i = 0; i < 41; i++)
            if ((Game.soundFlags[i] & 1) != 0) {
                count++;
            }

        return count;
    }

    // Octagonal approximation of the distance sqrt(dx*dx + dy*dy)
    public static int approxHypot(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            if (dx < 0) {
                dx = -dx;
            }

            if (dy < 0) {
                dy = -dy;
            }

            // The shift terms take 1/2 + 1/4 - 1/8 = 5/8 of the smaller side off dx + dy: for 30
            // and 40 that is 70 - 15 - 7 + 3 = 51, against a true 50.
            int smaller = dx > dy ? dy : dx;
            return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
        }
    }

    static void resetGameRms() {
        int index;
        // Rebuilds a new game in memory, then stores it through saveSlot.
        Graphics2.log("Resetting game-specific RMS...");
        Game.gameMode = 0;
        Game.gameStage = 0;
        Game.lastHintId = 0;
        Game.hintLevel = 1;
        Game.languageCode = "yes";
        Core.experience = 0;
        Game.playerLevel = 1;
        Game.gameTitle = "Caesar";
        PlayerStats.setHealth(500);
        PlayerStats.setHealthBase(500);
        PlayerStats.setMaxValue(500);
        // The shield restarts at the current time in seconds, with a charge of 172800.
        Game.shieldStart = LevelLoader.getTimeSeconds();
        Game.shieldCharge = 172800;
        PlayerStats.setRank(1);
        PlayerStats.setScore(1);
        Core.progressDone = false;
        Game.tutorialShown = false;
        Game.creditsShown = false;
        Game.stage = 0;
        Game.pendingClear = false;
        Game.dirtyFlag = false;
        ScreenManager.resetCounts(true);

        // Every production queue entry is set to -1L, the value later written at 35-610.
        for (index = 0; index < 72; ++index) {
            Game.productionQueues[index / 18][index % 18] = -1L;
        }

        for (index = 0; index < 32; ++index) {
            Inventory.setCachedStat(index, 0);
        }

        for (index = 0; index < Game.unitCounts.length; ++index) {
            Game.unitCounts[index] = 0;
        }

        for (index = 0; index < Game.slotUnlocks.length; ++index) {
            Game.slotUnlocks[index] = 0;
        }

        Game.loadAllSprites();
        Inventory.clearSelection();
        PlayerStats.setAllSlotStates(false);

        for (index = 0; index < 6; ++index) {
            Inventory.setSlotValue(index, 0);
        }

        for (index = 0; index < Game.missionProgress.length; ++index) {
            Game.missionProgress[index] = 0;
        }

        LevelLoader.setSlotValue2(3, 1);
        LevelLoader.setSlotValue2(4, 1);
        LevelLoader.setSlotValue2(10, 1);
        LevelLoader.setSlotValue2(6, 1);

        for (index = 0; index < 3; ++index) {
            PlayerStats.setTimestamp(index, 0);
        }

        LevelLoader.resetAttackData(true);
        // Slot 2 is stored first, then every other slot from 1 to 25. Slot 0 is not rerun, so byte
        // 0 and the hint byte 5 keep their stored values.
        saveSlot(2);

        for (index = 1; index < 26; ++index) {
            if (index != 2) {
                saveSlot(index);
            }
        }

    }

    static int nextSoundRequest(int start) {
        // Any nonzero flag counts, unlike the bit-1 test in countPendingSounds.
        for (int i = start; i < 41; i++)
            if (Game.soundFlags[i] != 0) {
                return i;
            }

        return -1;
    }

    public static int getObjectCount() {
        return Game.objectCount;
    }

    static boolean executeSpriteRequest(int spriteId) {
        boolean handled = false;

        Graphics2.log("Executing request : " + spriteId);
        // Bit 1 asks for a load and bit 2 for an unload; bit 4 alone reports handled with no
        // change. A load wins when bits 1 and 2 are both set.
        if ((Game.requestFlags[spriteId] & 1) != 0) {
            Graphics2.log("Processing request to load sprite : " + spriteId);
            if (Game.spriteCache[spriteId] == null) {
                Graphics2.log("Loading sprite : " + spriteId);
                // Bits 8, 16 and 32 pass through as options. Bit 128 picks the full builder with 4
                // and 51, bit 256 the same builder with 2 and -1, and with neither, createPanel is
                // used.
                boolean option8 = (Game.requestFlags[spriteId] & 8) != 0;
                boolean option16 = (Game.requestFlags[spriteId] & 16) != 0;
                boolean option32 = (Game.requestFlags[spriteId] & 32) != 0;
                boolean fullMode = (Game.requestFlags[spriteId] & 128) != 0;
                boolean halfMode = (Game.requestFlags[spriteId] & 256) != 0;
                if (fullMode) {
                    Game.spriteCache[spriteId] = Game.createSpriteFull(spriteId, Game.paletteMasks[spriteId], 4, 51, option8, option16, option32);
                } else if (halfMode) {
                    Game.spriteCache[spriteId] = Game.createSpriteFull(spriteId, Game.paletteMasks[spriteId], 2, -1, option8, option16, option32);
                } else {
                    Game.spriteCache[spriteId] = GameFlow.createPanel(spriteId, Game.paletteMasks[spriteId], option8, option16, option32);
                }

                // & -8 clears bits 1, 2 and 4 and keeps the option bits; a load reports false, so
                // the drain loops stop after it.
                Game.requestFlags[spriteId] = (short) (Game.requestFlags[spriteId] & -8);
            } else {
                Game.requestFlags[spriteId] = (short) (Game.requestFlags[spriteId] & -8);
            }
        } else if ((Game.requestFlags[spriteId] & 2) != 0) {
            Graphics2.log("Processing request to unload sprite : " + spriteId);
            // If all 16 palette bits are set in paletteMasks, the whole sprite is freed and its
            // flags reset, so the sprite must be in the cache. Otherwise only palettes both loaded
            // and named in the mask are dropped: mask 5 with palettes 0, 1 and 2 loaded drops 0
            // and 2.
            if ((Game.paletteMasks[spriteId] & '\uffff') == '\uffff') {
                Graphics2.log("Unloading sprite : " + spriteId);
                Game.spriteCache[spriteId].free();
                Game.spriteCache[spriteId] = null;
                Game.requestFlags[spriteId] = 0;
            } else {
                int paletteMask = computePaletteMask(spriteId);

                for (int palette = 0; palette < 16; ++palette) {
                    if ((paletteMask & Game.paletteMasks[spriteId] & 1 << palette) != 0) {
                        Graphics2.log("Unloading palette : " + palette + " of sprite : " + spriteId);
                        Game.spriteCache[spriteId].setPaletteData(palette, -1);
                    }
                }

                Game.requestFlags[spriteId] = (short) (Game.requestFlags[spriteId] & -3);
            }

            // The palette mask is spent either way, and unload requests report true.
            Game.paletteMasks[spriteId] = 0;
            handled = true;
        } else if ((Game.requestFlags[spriteId] & 4) != 0) {
            handled = true;
        }

        return handled;
    }

    static int computePaletteMask(int spriteId) {
        // Bit p is set for each loaded palette p among the 16, so palettes 0 and 3 loaded give 9;
        // a sprite not in the cache gives 0.
        if (Game.spriteCache[spriteId] == null) {
            return 0;
        } else {
            int mask = 0;

            for (int palette = 0; palette < 16; ++palette) {
                if (Game.spriteCache[spriteId].isPaletteLoaded(palette)
                        || (Game.requestFlags[spriteId] & 32) != 0 && Game.spriteCache[spriteId].isPaletteLoaded(palette)) {
                    mask |= 1 << palette;
                }
            }

            return mask;
        }
    }

    static void drawStatus() {
        // The HUD is drawn first so the popup lands over it; while frozen, the dimming frame is
        // skipped.
        if (GameEngine.hudDirty) {
            ScreenManager.renderHud();
        }

        if (Game.popupVisible) {
            if (!Game.frozen) {
                drawFrame(Integer.MIN_VALUE, -1);
            }

            // Sprite 15 draws the popup body, then the choice frames for actionType 2 or 1; any
            // other type gets the body only.
            Game.drawSpriteFrame(Graphics2.screenGraphics, 15, 0, 2, Game.pendingAction, true);
            if (Game.actionType == 2) {
                Game.drawSpriteFrame(Graphics2.screenGraphics, 15, 3, 6, Game.pendingAction, true);
            } else if (Game.actionType == 1) {
                Game.drawSpriteFrame(Graphics2.screenGraphics, 15, 5, 6, Game.pendingAction, true);
            } else if (Game.actionType == 2) {
                Game.drawSpriteFrame(Graphics2.screenGraphics, 15, 3, 4, Game.pendingAction, true);
            }
        }

    }

    public static void updateAll() {
        // Loads sprite data for ids 0-44 while one pack is open, then closes it.
        Graphics2.openPack("/60");

        for (int i = 0; i < 45; i++)
            Game.loadSpriteData(i);

        Graphics2.closePack();
    }

    static boolean executeSoundRequest(int soundId) {
        if (Game.soundFlags == null) {
            Graphics2.debugAssert(false, "Error in sound manager execute request: need to initizalize the system!");
        }

        if (soundId < 0 || soundId >= 41) {
            Graphics2.debugAssert(false, "SoundManager_Exec: Invalud sound ID requested " + soundId);
        }

        boolean handled = false;
        // A zero flag is an empty slot and counts as handled.
        if (Game.soundFlags[soundId] == 0) {
            return true;
        }

        // Bits 1 and 4 ask for a load. An already loaded sound reports true and keeps its flags. A
        // new load clears bit 1 on success and reports false either way, which ends the pass of
        // processSoundQueue; a failed load keeps bit 1, so the next pass tries again.
        if ((Game.soundFlags[soundId] & 5) != 0) {
            if (SoundPlayer.isLoaded(soundId)) {
                Graphics2.log(" Sound " + soundId + " already loaded");
                return true;
            }

            Graphics2.log(" Loading Sound Resource: " + soundId);

            try {
                SoundPlayer.loadSound("/4", soundId);
                Game.soundFlags[soundId] = (byte) (Game.soundFlags[soundId] & -2);
            } catch (Exception e) {
                Graphics2.log("Exception while loading sound " + soundId);
            }

            handled = false;
        } else if ((Game.soundFlags[soundId] & 10) != 0) {
            if (!SoundPlayer.isLoaded(soundId)) {
                Graphics2.log(" Sound " + soundId + " already unloaded");
                return true;
            }

            Graphics2.log(" Unloading snd " + soundId);

            try {
                SoundPlayer.unload(soundId);
            } catch (Exception e) {
                Graphics2.log("Exception while unloading sound " + soundId);
            }

            handled = true;
        }

        return handled;
    }

    static final String shapeText(String text) {
        Sprite.setBatching(true);
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Shapes a copy of the text's chars, and the result is that array's contents after
        // shapeChars has run on it.
        Graphics2.shapeChars(chars, chars.length);
        return String.valueOf(chars);
    }

    static void allocSpriteArrays() {
        // 42 entries each, the sprite id bound every sprite queue loop here uses.
        Game.requestFlags = new short[42];
        Game.paletteMasks = new short[42];
    }

    static void writeSettings(boolean clear) {
        // With clear false, it copies the live values in; with clear true, it zeroes the same
        // ranges: 32 ints at 624-751 and 6 bytes at 795-800. saveSlot, backupRecord and loadRms
        // pair these calls around storing or reading.
        for (int i = 0; i < 32; i++) {
            int stat;
            if (clear) {
                stat = 0;
            } else {
                stat = Inventory.getCachedStat(i);
            }

            Graphics2.writeInt(Game.saveData, 624 + i * 4, stat);
        }

        for (int i = 0; i < 6; i++) {
            int slotValue;
            if (clear) {
                slotValue = 0;
            } else {
                slotValue = Inventory.getSlotValue(i);
            }

            Graphics2.writeByte(Game.saveData, 795 + i, (byte) slotValue);
        }

    }

    public static void fillArray(int[] array, int value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;

    }

    public static void initLevelTable() {
        // A fresh 49-entry table, all zero, whose zeros are written to 1751-1946 right away.
        Game.levelStats = new int[49];

        for (int i = 0; i < Game.levelStats.length; i++) {
            Graphics2.writeInt(Game.saveData, 1751 + i * 4, Game.levelStats[i]);
        }

        for (int i = 0; i < Game.levelStats.length; i++) {
            // Entry i + 2 goes to index i + 1, so i = 0 fills index 1 from entry 2 and index 0
            // keeps its value.
            Game.timerTable[2 + i - 1] = PlayerStats.getTableEntry(2, 2 + i);
            Game.scoreTable[2 + i - 1] = PlayerStats.getTableEntry(3, 2 + i);
            Game.levelStats[i] = 0;
        }

        // Slot 10 stores the refreshed tables and the zeroed level stats.
        saveSlot(10);
    }

    public static void addObject(Object object) {
        // Nothing checks the bound: objectCount must stay below the length resizeObjectList set,
        // or an ArrayIndexOutOfBoundsException is thrown.
        Game.objectList[Game.objectCount] = object;
        Game.objectCount++;
    }

    static int toFixedRect(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Each coordinate is rounded from fixed point by adding half a unit and shifting right by
        // Config.threadPoolSize: with a shift of 8, 384 + 128 = 512 gives 2. The shift must be at
        // least 1.
        int fx0 = x0 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
        int fx1 = x1 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
        int fx2 = x2 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
        int fx3 = x3 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
        return Graphics2.computeFixedRect(fx0, y0 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize, fx1, y1 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize, fx2, y2 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize, fx3, y3 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize);
    }

    /**
     * Queues sound soundId for loading; executeSoundRequest loads it when the queue runs.
     */
    static void requestSound(int soundId) {
        Game.soundFlags[soundId] |= 1;
    }

    /**
     * Runs the queued sprite and sound requests during asynchronous loading, which ends once
     * neither queue has a request left.
     */
    static void updateAsyncLoading() {
        // The non-short-circuit | runs both drains on every call, even when the sprite side
        // already has work left.
        Game.asyncLoading = processSpriteRequests() | processSoundQueue();
    }

    /**
     * Dims the frame the state drew while requests are still loading, as popups do.
     */
    static void drawLoadingScreen() {
        drawFrame(Integer.MIN_VALUE, -1);
    }

    /**
     * Counts one step of mission counter id, as LevelLoader.addSlotValue keeps it.
     */
    static void unlockAchievement(int id) {
        LevelLoader.addSlotValue(id, 1);
    }
}
