/*
 * Runs a tutorial state machine, fills and paints the building detail panel, and drives the troop
 * list, item upgrade and level-up result screens. enterStage sets up each stage according to the
 * step type in column 0 of its Core.stageTable row, and advanceState polls that type each tick to
 * move the stage forward, back or to a fixed stage. For the panel, selectUnit sends the main unit
 * to buildUnitDetails and every other unit to buildUnitInfo. Both store a title, a description and
 * up to three stat rows (current, maximum, next) in Core fields, which drawUnitDetails paints and
 * handleUnitInput uses when paying for an upgrade. The screen handlers take a phase code in which
 * 0 sets up, 1 handles input and 2 draws. All state lives in static Core, Game and Entity fields
 * shared with other classes, so call order matters: for example, clearUnitState nulls
 * Core.detailEntity, which the draw code reads.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tutorial stage flow, the building detail panel and the troop list screens.
 */
public class ScreenFlow {

    /**
     * Returns the position of a unit sprite id in Core.unitSpriteIds, or -1 when absent; with
     * duplicate codes the first position wins.
     */
    public static int indexOfPrimaryKey(int i) {
        for (int i1 = 0; i1 < Core.unitSpriteIds.length; i1++) {
            if (i == Core.unitSpriteIds[i1]) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Sets the flag that isRunning reports; drawUnitDetails and handleUnitInput return at once
     * while it is false, so the panel stays hidden and inert until it is set.
     */
    static void setRunning(boolean z1) {
        Core.panelRunning = z1;
    }

    public static int getScalePercent() {
        return Core.scalePercent;
    }

    /**
     * Empties the on-screen text input and moves both its cursor and its visible offset back to
     * the start, so the next typed character lands at position 0.
     */
    public static void resetText() {
        Core.inputText = "";
        Core.inputCursor = 0;
        Core.inputOffset = 0;
    }

    /**
     * addProgress increments Core.playerLevel only after paying the rewards from the old level's
     * row, so after a level-up the result screen reads its rewards from row getLevelIndex() - 1.
     */
    static int getLevelIndex() {
        return Core.playerLevel;
    }

    /**
     * Fills the primary panel row through setPanelText and puts the icon into element 10 of layer
     * 19, with field 5 taking the sprite set and field 7 the frame, the same pairing used
     * elsewhere for icons. The action list is rebuilt only for the three kinds isUnitMenu accepts.
     * collectActionSlots also has a barracks branch, but this call never reaches it for a
     * barracks.
     */
    static void showDetailPanel(int i, int i1, String s, String s1, String s2, String s3, int i2, int i3, int i4) {
        setPanelText(s, s1, s2, s3, i2, i3, i4);
        Layout.setValue(19, 10, 5, i);
        Layout.setValue(19, 10, 7, i1);

        if (isUnitMenu()) {
            collectActionSlots();
            Res.fillRange(Core.rect, 19, 35, false);
            // Core.rect holds left, top, right and bottom, so this is the width of one action
            // cell. drawActionList places entries at multiples of this width plus 10 px, which is
            // why the scroll goes back to 0 whenever the entries change.
            Core.actionSlotWidth = Core.rect[2] - Core.rect[0];
            Core.recordScroll = 0;
        }

        // Field 12 of the two arrow elements 36 and 37 is set to 1 and 0 here. When the selected
        // unit is not the main unit, selectUnit sets both to 1 right after this call.
        Core.deleteConfirmOpen = false;
        Layout.setValue(19, 36, 12, 1);
        Layout.setValue(19, 37, 12, 0);
    }

    /**
     * Dereferences Core.stageAnim, so setScene must have created the animation first; after
     * clearScene this call cannot be made.
     */
    static void moveCursor(int i, int i1) {
        Core.stageAnim.setPosition(i, i1);
    }

    /**
     * Walks the linked list Entity.lists[1] through nextUnit. It adds table group 1, kind 1,
     * column 12 for each unit of type 3 with stats[0] equal to 16 that is neither destroyed nor in
     * state 1. The level is clamped to 1..10 and then shifted to a 0-based index, so a level 3
     * unit adds entry 2 and a level 12 unit adds entry 9. drawUpgradeScreen shows the sum next to
     * Catalog.getTotalUpkeep().
     */
    static int countReadyUnits() {
        int i = 0;
        for (Unit entity = Entity.lists[1]; entity != null; entity = entity.nextUnit) {
            if (entity.type == 3 && entity.stats[0] == 16 && !entity.isDestroyed() && !entity.hasState(1)) {
                i += Catalog.getTableEntry(1, 1, 12, Res.clamp(entity.level(), 1, 10) - 1);
            }
        }
        return i;
    }

    /**
     * Polled each tick. It does nothing when isLocked is true, which also keeps Core.stageTable
     * from being indexed past its last row. Each case waits on its own condition and then calls
     * enterStage. Because enterStage resets pressedButton and stageTime, a second enterStage call
     * in the same tick replaces the first one.
     */
    static void advanceState() {
        if (isLocked()) {
            return;
        }
        int i = (Core.stageTable[Core.stage])[0];
        // Step types 19 and any value not listed have no case here, so advanceState never moves
        // such stages on.
        switch (i) {
            case 0:
                // Type 0 waits for the camera pan started by enterStage to arrive.
                // Hud.updateCamera moves the camera each tick, and arrival means cameraX and
                // cameraY equal the target exactly.
                Hud.updateCamera();
                if (Core.stage == 8) {
                    // Stage 8 ignores the camera and waits for the target's health to drop below
                    // 90% of its maximum. With a maximum of 1000, (1000 * 9) / 10 = 900, so the
                    // stage ends at 899 or less.
                    if (Core.stageTarget != null && Core.stageTarget.health() < ((Core.stageTarget.maxHealth() * 9) / 10)) {
                        enterStage(Core.stage + 1);
                        Core.stageTarget = null;
                    }
                } else if (Core.cameraX == Core.targetX && Core.cameraY == Core.targetY && Core.stage == 60 && Core.currentMap == 3) {
                    // enterStage chose a type 9 entity as the target for stage 60; on map 3 that
                    // entity is activated on arrival before the target is dropped.
                    Core.stageTarget.activate();
                    enterStage(Core.stage + 1);
                    Core.stageTarget = null;
                } else if (Core.cameraX == Core.targetX && Core.cameraY == Core.targetY) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 1:
                if (Core.stage == 7) {
                    // stageTime counts ticks only while updateHints sees the game as busy. This
                    // equality therefore fires on the single tick at which exactly one second of
                    // frames (Config.fps ticks) has passed.
                    if (Core.stageTime == (1 * Config.fps)) {
                        enterStage(Core.stage + 1);
                    }
                } else if (Core.stage == 9) {
                    if (Core.stage == 9) {
                        // Stage 9 looks up the first type 16 entity again every tick and advances
                        // once its health reaches zero or below.
                        Core.stageTarget = Entity.findByType(16);
                    }
                    if (Core.stageTarget != null && Core.stageTarget.health() <= 0) {
                        enterStage(Core.stage + 1);
                        Core.stageTarget = null;
                    }
                } else if (Core.stage == 10) {
                    if (Core.activeCount == 0) {
                        enterStage(Core.stage + 1);
                    }
                } else if (Core.stage != 59 && Core.stagePrompt == null) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 2:
                // Type 2 waits for button 53; enterStage has cleared the tutorial tab and item for
                // it.
                if (Core.pressedButton == 53) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 3:
                // Type 3 ends as soon as the player is on the tab that enterStage read from column
                // 4. Pressing button 26 with select goes back one stage instead.
                if (GameEngine.tutorialTab == GameEngine.currentTab) {
                    enterStage(Core.stage + 1);
                } else if (Core.pressedButton == 26 && Input.isSelectPressed()) {
                    enterStage(Core.stage - 1);
                }
                break;
            case 4:
                // Type 4 follows a type 3 stage. Backing up two stages restarts the stage before
                // the tab step, and backing up one returns to the tab step after the player leaves
                // the tab. Pressing the item enterStage stored from this row's column 4 advances.
                if (Core.currentState == 14 && Entity.selectedUnit == null) {
                    enterStage(Core.stage - 2);
                } else if (GameEngine.currentTab != GameEngine.tutorialTab) {
                    enterStage(Core.stage - 1);
                } else if (Core.pressedButton == 26 && Input.isSelectPressed()) {
                    enterStage(Core.stage - 2);
                } else if (Core.pressedButton == GameEngine.tutorialItem && Input.isSelectPressed()) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 5:
                // An abort sends stage 55 back three stages and any other stage back four. Without
                // an abort, the stage advances when skipped or once the target stops being busy,
                // so stageTarget must be non-null unless stageSkipped is set.
                if (Core.stageAborted) {
                    if (Core.stage == 55) {
                        enterStage(Core.stage - 3);
                    } else {
                        enterStage(Core.stage - 4);
                        Core.stageTarget = null;
                    }
                } else if (Core.stageSkipped || !Core.stageTarget.isBusy()) {
                    enterStage(Core.stage + 1);
                    Core.stageTarget = null;
                }
                break;
            case 6:
                // Advances once the player selects the target. For stage 20, owning 10 or more of
                // unit 0 jumps to stage 25, and because that check comes second it overrides the
                // +1.
                if (Core.stageTarget == Entity.selectedUnit) {
                    enterStage(Core.stage + 1);
                }
                if (Core.stage == 20 && Catalog.getUnitStock(0) >= 10) {
                    enterStage(25);
                }
                break;
            case 7:
            case 11:
            case 15:
                // Types 7, 11 and 15 go back one step when the selection leaves the target. They
                // advance on a confirmed select. A type 7 stage additionally jumps to 25 at 10
                // units in stock, which overrides either call above.
                if (Core.stageTarget != Entity.selectedUnit) {
                    enterStage(Core.stage - 1);
                } else if (Core.stageConfirmed && Input.isSelectPressed()) {
                    enterStage(Core.stage + 1);
                }
                if (i == 7 && Catalog.getUnitStock(0) >= 10) {
                    enterStage(25);
                }
                break;
            case 8:
                // Button 32 steps back, but the checks below still run in the same tick and their
                // enterStage call wins. Reaching 10 units counting the queue advances; otherwise
                // leaving state 20, with state 20 neither current nor pending, jumps to stage 21.
                if (Core.pressedButton == 32 && Input.isSelectPressed()) {
                    enterStage(Core.stage - 1);
                }
                if ((Catalog.getUnitStock(0) + Catalog.getQueuedCount()) >= 10) {
                    enterStage(Core.stage + 1);
                } else if (Core.currentState != 20 && Core.pendingState != 20) {
                    enterStage(21);
                }
                break;
            case 9:
                // Waits for the queue to finish training. A stock of 10 advances. A combined stock
                // and queue below 10 means units left the queue, so the stage goes back one to ask
                // again. Leaving state 20 jumps to 21.
                if (Core.pressedButton == 32 && Input.isSelectPressed()) {
                    enterStage(Core.stage - 2);
                } else if (Catalog.getUnitStock(0) >= 10) {
                    enterStage(Core.stage + 1);
                } else if ((Catalog.getUnitStock(0) + Catalog.getQueuedCount()) < 10) {
                    enterStage(Core.stage - 1);
                } else if (Core.currentState != 20) {
                    enterStage(21);
                }
                break;
            case 10:
                if (Core.pressedButton == 32 && Input.isSelectPressed()) {
                    enterStage(Core.stage + 1);
                } else if (Core.currentState != 20) {
                    enterStage(21);
                }
                break;
            case 12:
                // Type 12 is the upgrade step. Deselecting goes back two stages. Closing the panel
                // goes back one, because handleUnitInput records button 8 only while this step
                // targets the shown entity. stageCompleted, set by finishAction, advances.
                if (Core.stageTarget != Entity.selectedUnit) {
                    enterStage(Core.stage - 2);
                } else if (Core.pressedButton == 8 && Input.isSelectPressed()) {
                    enterStage(Core.stage - 1);
                } else if (Core.stageCompleted) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 13:
                // Button 72 only hides the guide arrow. Stage 2 advances once map 1 is current,
                // which follows from the intro that enterStage starts for stage 2.
                if (Core.pressedButton == 72 && Input.isSelectPressed()) {
                    Gui.showArrow(false);
                }
                if (Core.stage == 2 && Core.currentMap == 1) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 14:
                // Waits for the target to become busy; stageTarget must be non-null here.
                if (Core.stageTarget.isBusy()) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 16:
                // Type 16 clears pressedButton and stageConfirmed before stepping back, so the
                // earlier confirm does not count again. On completion it drops the selection and
                // hides the arrow before moving on.
                if (Core.stageTarget != Entity.selectedUnit) {
                    enterStage(Core.stage - 2);
                } else if (Core.pressedButton == 7 && (Input.isSelectPressed() || MainCanvas.isKeyHeld(19))) {
                    Core.pressedButton = -1;
                    Core.stageConfirmed = false;
                    enterStage(Core.stage - 1);
                } else if (Core.stageCompleted) {
                    enterStage(Core.stage + 1);
                    Entity.selectedUnit = null;
                    Gui.showArrow(false);
                }
                break;
            case 17:
                // Waits a third of a second of stageTime using integer division. At 30 fps that is
                // 10 ticks; at 20 fps it is 6 ticks.
                if (Core.stageTime >= ((1 * Config.fps) / 3)) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 18:
                // Type 18 has no condition and moves on at the first poll after it is entered.
                enterStage(Core.stage + 1);
                break;
            case 20:
                if (Core.pressedButton == 72 && Input.isSelectPressed()) {
                    enterStage(Core.stage + 1);
                }
                break;
            case 21:
                // Leaving this step also clears the tutorial tab and item, so nothing stays
                // highlighted on the tabs.
                if (Core.pressedButton == 26 && Input.isSelectPressed()) {
                    enterStage(Core.stage + 1);
                    GameEngine.tutorialTab = -1;
                    GameEngine.tutorialItem = -1;
                }
                break;
        }
    }


    /**
     * Prepares the troop list grid on layer 18: it resets the layer copy, measures one cell from
     * element 6, and derives the column count from the viewport of element 5.
     */
    static void initMenuLayout() {
        Layout.resetLayerCopy(18);
        if (Catalog.countActiveSlots() >= 0 || countActiveSlots() >= 0) {
            Res.fillRange(Core.rect, 18, 6, false);
            Core.cellWidth = Core.rect[2] - Core.rect[0];
            Core.cellHeight = Core.rect[3] - Core.rect[1];
            Core.getElementRect(Core.rect, 18, 5);
            // Each cell takes its width plus a 14 px gap. A viewport 280 px wide with 56 px cells
            // gives 280 / 70 = 4 columns, and the grid always has a single row.
            Core.gridColumns = Core.rect[2] / (Core.cellWidth + 14);
            Core.gridRows = 1;
            // Both scroll values, the open catalog menu and any drag are reset, so a reopened list
            // starts at its first cell.
            Core.scrollX = Core.listScroll = 0;
            Catalog.setMenuOpen(false);
            Core.dragging = false;
        }
        Core.highlightIndex = 0;
    }

    /**
     * Reads column 0 of the current level's row as the experience needed. At max level it zeroes
     * experience instead. A zero result becomes 1, so addProgress never levels up against a zero
     * threshold.
     */
    static int getNextCost() {
        int i = 0;
        if (!isMaxLevel()) {
            i = getTableValue(Core.playerLevel, 0);
        } else {
            Game.experience = 0;
        }

        return i == 0 ? 1 : i;
    }

    /**
     * Core.xpTable[0] is a flat array with four ints per level: column 0 is the experience needed
     * and columns 1 to 3 are the rewards that addProgress pays into stats 0, 1 and 2. Level 5,
     * column 2 reads index 2 + 5 * 4 = 22.
     */
    static int getTableValue(int i, int i1) {
        return Core.xpTable[0][i1 + i * 4];
    }

    /**
     * Same grid setup as initMenuLayout, but for layer 26: cells are measured from element 15, the
     * viewport is element 13, and the grid has a fixed 4 columns.
     */
    static void initLayout() {
        Layout.resetLayerCopy(26);
        Res.fillRange(Core.rect, 26, 15, false);
        Core.cellWidth = Core.rect[2] - Core.rect[0];
        Core.cellHeight = Core.rect[3] - Core.rect[1];
        Core.getElementRect(Core.rect, 26, 13);
        Core.gridColumns = 4;
        Core.gridRows = 1;
        Core.scrollX = Core.listScroll = 0;
        Catalog.setMenuOpen(false);
        Core.dragging = false;
    }

    /**
     * listMode 0 takes counts from Catalog stock; any other mode reads the count bytes in
     * Game.slotUnlocks, and findUnitSlot, drawSlotList and updateCursorScroll switch source on
     * this test.
     */
    static boolean isMainMode() {
        return Core.listMode == 0;
    }

    public static void ignoreUpdate(boolean z1, boolean z2) {
    }

    // Collects the entries that the detail entity's next level unlocks or improves.
    static void collectActionSlots() {
        int i = 0;

        // A unit at max level gets an empty list, and recordCount stays 0.
        if (!isUnitComplete(Core.detailEntity)) {
            // The 23-entry array is allocated once and reused across selections, so entries past
            // recordCount can hold values from earlier units.
            if (Core.actionSlots == null) {
                Core.actionSlots = new int[23];
            }
            if (Core.detailEntity.isMainUnit()) {
                // i1 is the 0-based row of the current level and i2 the next one. The first pass
                // lists entries whose count goes from zero to positive, and the second pass lists
                // entries that were already unlocked and gain count or level. For example, counts
                // 0 to 2 land in the first pass, while counts 1 to 1 with levels 1 to 2 land in
                // the second.
                int i1 = Core.detailEntity.level() - 1;
                int i2 = i1 + 1;
                for (int i3 = 0; i3 < 16; i3++) {
                    int i4 = (Core.unlockCounts[i3])[i1];
                    if ((Core.unlockCounts[i3])[i2] > i4 && i4 == 0) {
                        Core.actionSlots[i++] = i3;
                    }
                }

                for (int i3 = 0; i3 < 16; i3++) {
                    int i4 = (Core.unlockCounts[i3])[i1];
                    int i5 = (Core.unlockCounts[i3])[i2];
                    int i6 = (Core.unlockLevels[i3])[i1];
                    int i7 = (Core.unlockLevels[i3])[i2];
                    if ((i5 > i4 || i7 > i6) && i4 != 0) {
                        Core.actionSlots[i++] = i3;
                    }
                }
            } else if (Core.detailEntity.isLaboratory()) {
                // A laboratory lists each of the 8 items whose field 1 equals the level it will
                // reach next.
                int i1 = Core.detailEntity.level() + 1;
                for (int i2 = 0; i2 < 8; i2++) {
                    if (Catalog.getItemField(i2, 1, 0) == i1) {
                        Core.actionSlots[i++] = i2;
                    }
                }
            } else if (Core.detailEntity.isWorkshop()) {
                // A workshop always shows two entries. drawActionList draws them from fixed
                // constants by position, so actionSlots is not written.
                i = 2;
            } else if (Core.detailEntity.isBarracks()) {
                int i1 = Core.detailEntity.level() - 1;
                // A barracks needs level 2 or more. It shows one entry when the unlockAt value at
                // the next index is positive and either the current one is non-positive or the two
                // differ.
                if (i1 > 0 && !isUnitComplete(Core.detailEntity)) {
                    int i2 = i1 + 1;
                    int unlock = Core.detailEntity.unlockAt(i1);
                    int nextUnlock = Core.detailEntity.unlockAt(i2);
                    if ((unlock <= 0 && nextUnlock > 0) || (unlock > 0 && nextUnlock > 0 && unlock != nextUnlock)) {
                        i = 1;
                    }
                }
            }
        }

        Core.recordCount = i;
        // -1 means no entry is highlighted; drawActionList draws the highlight and tooltip only
        // for the entry at recordIndex.
        Core.recordIndex = -1;
    }

    /**
     * Moves the tutorial to stage i and runs that stage's setup. Stage 23 forces the next full
     * repaint of the panel.
     */
    static void enterStage(int i) {
        if (i == 23) {
            Core.screenDrawn = false;
        }

        // Clearing pressedButton stops a press from the old stage from satisfying the new one, and
        // zeroing stageTime restarts the waits of stage 7 and type 17.
        Core.pressedButton = -1;
        Core.previousStage = Core.stage;
        Core.stage = i;
        Core.stageTime = 0;

        // The save in onStageChanged runs before any setup, so it stores the new stage number.
        onStageChanged();

        // Stage 67 and above is past the table; isLocked treats it as finished, so no setup row is
        // read.
        if (Core.stage >= 67) {
            return;
        }

        switch ((Core.stageTable[Core.stage])[0]) {
            case 0: {
                // Type 0 pans the camera. The rounding adds half a unit, 1 << (fixedShift - 1),
                // before shifting a fixed-point position down to pixels. With fixedShift 8, posX
                // 2560 gives (2560 + 128) >> 8 = 10.
                Hud.setMoveMode(0);

                if (Core.stage == 0) {
                    // Stage 0 first centres on the main unit and jumps to a point offset by 10/7
                    // of the map's pixel width and 4/13 of its height, with the last argument
                    // true, before the pan below.
                    Hud.setCameraTarget(0, 0);

                    if (Entity.mainUnit != null) {
                        Hud.setCamera(Entity.mainUnit, true);
                    }

                    int tileWidth = Entity.tileWidth();
                    int tileHeight = Entity.tileHeight();
                    int i1 = tileWidth * Entity.gridWidth();
                    int i2 = tileHeight * Entity.gridHeight();
                    Core.scrollCameraTo(((Entity.mainUnit.posX + (1 << (Config.fixedShift - 1))) >> Config.fixedShift) + (((i1 * 10) / 7)), ((Entity.mainUnit.posY + (1 << (Config.fixedShift - 1))) >> Config.fixedShift) + (((i2 * 4) / 13)), true);
                    Core.stageTarget = Entity.mainUnit;
                } else if (Core.stage == 19) {
                    Core.stageTarget = getDefaultUnit();
                } else if (Core.stage == 51) {
                    Core.stageTarget = Entity.mainUnit;
                } else if (Core.stage != 46) {
                    if (Core.stage == 60) {
                        Core.stageTarget = Entity.findByType(9);
                    }
                }

                // Stages other than 0, 8, 19, 51 and 60 keep the stageTarget left by the previous
                // stage, so it must be non-null when they are entered.
                int i1;
                int i2;
                if (Core.stage == 8) {
                    // Stage 8 pans to the fixed point 679, 267 and takes the first type 5 entity
                    // as the target whose health advanceState watches.
                    i1 = 679;
                    i2 = 267;
                    Core.stageTarget = Entity.findByType(5);
                } else {
                    // The camera aims footprint tiles to the right of the target's rounded
                    // position. Stage 0 also lowers the aim by 40 px.
                    int i3 = Core.stageTarget.footprint() * Entity.tileWidth();
                    i1 = ((Core.stageTarget.posX + (1 << (Config.fixedShift - 1))) >> Config.fixedShift) + i3;
                    i2 = (Core.stageTarget.posY + (1 << (Config.fixedShift - 1))) >> Config.fixedShift;
                    if (Core.stage == 0) {
                        i2 += 40;
                    }
                }
                Core.scrollCameraTo(i1, i2, false);
                Input.resetScreen();
                break;
            }
            case 1: {
                // Type 1 shows a prompt whose text id, style and duration come from columns 1 to
                // 3. The duration is in milliseconds and becomes ticks, so 3000 ms at 30 fps gives
                // 90 ticks. The same setup repeats for stages 20, 25, 63 and 64.
                Core.stagePrompt = new Prompt();
                int promptText = getStageData(Core.stage, 1);
                int promptStyle = getStageData(Core.stage, 2);
                int i1 = (getStageData(Core.stage, 3) * Config.fps) / 1000;
                Core.stagePrompt.show(promptText, promptStyle, i1);
                break;
            }
            case 2:
                GameEngine.tutorialTab = -1;
                GameEngine.tutorialItem = -1;
                Core.stageTarget = null;
                break;
            case 3:
                // The tab comes from column 4 of this row and the item from column 4 of the next
                // row, which is the type 4 stage that checks tutorialItem. The stage animation
                // uses sprite set 27 and is switched on.
                GameEngine.tutorialTab = getStageData(Core.stage, 4);
                GameEngine.tutorialItem = getStageData(Core.stage + 1, 4);
                setScene(Core.sprites[27]);
                setSoundOn(true);
                Gui.enterTab(GameEngine.currentTab);
                break;
            case 4:
                // The type 4 stage stops drawing the animation that the preceding type 3 stage
                // started.
                setSoundOn(false);
                break;
            case 5:
                // Clears the abort and skip flags so a result from an earlier stage cannot end
                // this one at once.
                Core.stageSkipped = false;
                Core.stageAborted = false;
                break;
            case 6:
                // Stage 52 targets the main unit, stage 20 the first type 2 unit, and stage 64 a
                // type 9 entity; stages 20 and 64 also open their prompt.
                if (Core.stage == 52) {
                    Core.stageTarget = Entity.mainUnit;
                    Core.stageConfirmed = false;
                } else if (Core.stage == 20) {
                    Core.stageTarget = getDefaultUnit();
                    Core.stagePrompt = new Prompt();
                    int promptText = getStageData(Core.stage, 1);
                    int promptStyle = getStageData(Core.stage, 2);
                    int i1 = (getStageData(Core.stage, 3) * Config.fps) / 1000;
                    Core.stagePrompt.show(promptText, promptStyle, i1);
                    Core.stageConfirmed = false;
                } else if (Core.stage == 47) {
                    Core.stageConfirmed = false;
                } else if (Core.stage == 64) {
                    Core.stageTarget = Entity.findByType(9);
                    Core.stagePrompt = new Prompt();
                    int promptText = getStageData(Core.stage, 1);
                    int promptStyle = getStageData(Core.stage, 2);
                    int i1 = (getStageData(Core.stage, 3) * Config.fps) / 1000;
                    Core.stagePrompt.show(promptText, promptStyle, i1);
                }
                break;
            case 12:
                // Clearing stageCompleted keeps a finishAction from before this stage from ending
                // it immediately; types 12 and 16 both wait on it.
                Core.stageCompleted = false;
                break;
            case 16:
                Core.stageCompleted = false;
                break;
            case 13:
                // Stage 2 starts the intro and switches straight to state 1, which leads to map 1,
                // the condition advanceState waits on. Stage 25 opens a prompt, and every other
                // type 13 stage starts a round.
                if (Core.stage == 2) {
                    GameLogic.beginIntro();
                    GameFlowController.changeStateDirect(1);
                    Core.fullRedraw = false;
                } else if (Core.stage == 25) {
                    Core.stagePrompt = new Prompt();
                    int promptText = getStageData(Core.stage, 1);
                    int promptStyle = getStageData(Core.stage, 2);
                    int i1 = (getStageData(Core.stage, 3) * Config.fps) / 1000;
                    Core.stagePrompt.show(promptText, promptStyle, i1);
                } else if (Core.stage != 25) {
                    GameLogic.startRound();
                }
                break;
            case 14:
                // Type 14 clears the tab and item so no tab is highlighted while advanceState
                // waits for the target to become busy.
                GameEngine.tutorialTab = -1;
                GameEngine.tutorialItem = -1;
                break;
            case 19:
                if (Core.stage == 63 || Core.stage == 64) {
                    Core.stagePrompt = new Prompt();
                    int promptText = getStageData(Core.stage, 1);
                    int promptStyle = getStageData(Core.stage, 2);
                    int i1 = (getStageData(Core.stage, 3) * Config.fps) / 1000;
                    Core.stagePrompt.show(promptText, promptStyle, i1);
                    break;
                }
                break;
        }
    }

    /**
     * Advances the stage animation by the canvas frame time and paints it. It skips when there is
     * no animation or when the on flag that setSoundOn controls is off.
     */
    static void flushPending() {
        if (Core.stageAnim == null || !Core.stageAnimOn) {
            return;
        }

        Core.stageAnim.updateAnimTick(MainCanvas.frameTime);
        Core.stageAnim.paint();
    }

    /**
     * Returns one column of a stage row: column 0 is the step type, columns 1 to 3 hold the prompt
     * text, style and milliseconds, and column 4 holds the tab or item.
     */
    static int getStageData(int i, int i1) {
        return (Core.stageTable[i])[i1];
    }

    static void setScene(Sprite spriteSet) {
        // Reuses the running animation when it already shows this sprite set, so re-entering a
        // type 3 stage does not restart it from frame 0.
        if (Core.stageAnim != null && Core.stageAnim.getSprite() == spriteSet) {
            return;
        }

        Core.stageAnim = new Sprite2(spriteSet, 0, 0);
        Core.stageAnim.resetAnim(0, -1);
    }

    /**
     * Null-safe test for the three kinds that get an action list from showDetailPanel: the main
     * unit, the laboratory and the workshop.
     */
    static boolean isUnitMenu() {
        return (Core.detailEntity != null) && (Core.detailEntity.isMainUnit() || Core.detailEntity.isLaboratory() || Core.detailEntity.isWorkshop());
    }

    public static boolean isModeOn() {
        return Core.keyboardOpen;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static void setSelection(int i) {
        Core.drawSelection = i;
    }

    public static int getSelection() {
        return Core.drawSelection;
    }

    static void clearScene() {
        // After this, flushPending skips drawing, while moveCursor and playAnim must not be called
        // until setScene runs again.
        Core.stageAnim = null;
    }

    /**
     * Clamps the new scale to 75..100 and stores the new-to-old ratio in percent, rounded to the
     * nearest whole number. Going from 85 to 100 gives 10000 / 85 = 117 with remainder 55; since
     * 55 is more than 42 the ratio becomes 118. From 90 to 75 gives 83 with remainder 30, which
     * stays 83. The divisor is never zero because initDefaults starts at 100 and the clamp keeps
     * at least 75.
     */
    public static void setPercent(int i) {
        Core.previousScale = Core.scalePercent;
        int i1 = Res.clamp(i, 75, 100);
        int i2 = i1 * 100;
        int i3 = i2 % Core.scalePercent;
        Core.scaleRatio = i2 / Core.scalePercent;
        if (i3 > (Core.scalePercent / 2)) {
            Core.scaleRatio++;
        }
        Core.scalePercent = i1;
    }

    static void drawUnitDetails() {
        // Draws nothing until setRunning(true); afterwards it depends on detailEntity, which
        // clearUnitState nulls when the panel closes.
        if (!isRunning()) {
            return;
        }
        if (MainCanvas.interrupted) {
            // When the canvas is interrupted, selectUnit rebuilds every text and clears
            // screenDrawn, so the full repaint below runs again.
            selectUnit(Core.detailEntity);
        }
        // For a unit at max level the next-level bars and the cost section are left out.
        boolean z1 = isUnitComplete(Core.detailEntity);
        int i = 0;
        int i1 = 85;
        if (Core.detailDirty || MainCanvas.interrupted) {
            GameScreens.drawColumn(MainCanvas.graphics, 19, i, 9, Core.detailButton, true);
        }
        Core.getElementRect(Core.rect, 19, 34);
        MainCanvas.setClip(i, i, Core.screenWidth, Core.screenHeight);
        // The full panel is painted once per selection. Later frames skip it and only repaint the
        // tutorial overlay, the bottom slots and any confirm box.
        if (!Core.screenDrawn) {
            Core.drawElement(19, 1, i, i);
            Core.drawElement(19, 3, i, i);
            Core.drawElement(19, 8, i, i);
            Core.drawElement(19, 9, i, i);
            Core.drawElement(19, 4, i, i);
            Core.drawElement(19, 2, i, i);
            if (!isAdvancedMode()) {
                Core.drawElement(19, 4, i, i);
            }
            if (Core.detailDirty) {
                Gui.saveTimestamps();
            }
            drawRange(MainCanvas.graphics, 19, 10, 13);
            int level = Core.detailEntity.level();
            Core.drawText(MainCanvas.graphics, "" + level, 19, 14);
            Core.drawText(MainCanvas.graphics, Core.detailTitle, 19, 6);
            // When an advanced-mode upgrade is blocked, element 12 shows detailDescription, which
            // buildUnitInfo then set to the reason text from getUnitText. For a unit other than
            // main, workshop or laboratory, fields 2 and 3 of that element are first set to 5 and
            // 185.
            if (!canUpgrade(Core.detailEntity) && !isUnitComplete(Core.detailEntity) && isAdvancedMode()) {
                Core.showElement(19, 12);
                if (!Entity.selectedUnit.isMainUnit() && !Entity.selectedUnit.isWorkshop() && !Entity.selectedUnit.isLaboratory()) {
                    Layout.setValue(19, 12, 2, 5);
                    Layout.setValue(19, 12, 3, 185);
                }
                Layout.getSlotValue(19, 12, 3);
                Core.drawText(MainCanvas.graphics, Core.detailDescription, 19, 12);
            }
            Core.drawText(MainCanvas.graphics, Core.primaryLabel, 19, 21);
            Core.drawText(MainCanvas.graphics, Core.primaryValue, 19, 15);
            // Bars are percentages of the maximum. With next 1200, current 1000 and maximum 1500,
            // the next bar gets 80 and the current bar 66, and primaryMax must be non-zero.
            int i2 = ((Core.primaryNext * 100) / Core.primaryMax);
            Core.drawElementOnly(19, 22);
            if (!z1) {
                Hud.startTransition(19, -1, 24, i2);
            }
            Hud.startTransition(19, -1, 23, (Core.primaryCurrent * 100) / Core.primaryMax);
            if (!(Core.secondaryLabel == null || Core.secondaryLabel.equals(""))) {
                Core.drawTextAt(MainCanvas.graphics, Core.secondaryLabel, 19, 25, false, 0, 0);
            }
            if (!(Core.secondaryValue == null || Core.secondaryValue.equals(""))) {
                int i3 = 0;
                // Languages 15 and 16 shift the main unit's secondary rows down 10 px and its
                // tertiary value 20 px.
                if ((Core.language == 15 || Core.language == 16) && Core.detailEntity.isMainUnit()) {
                    i3 += 10;
                }
                Core.drawTextAt(MainCanvas.graphics, Core.secondaryValue, 19, 16, false, 0, i3);
            }
            if (Core.secondaryShown) {
                int i3 = 0;
                if ((Core.language == 15 || Core.language == 16) && Core.detailEntity.isMainUnit()) {
                    i3 += 10;
                }
                int i4 = ((Core.secondaryNext * 100) / Core.secondaryMax);
                Core.drawElement(19, 26, i, i3);
                if (!z1) {
                    Core.drawBar(19, -1, 28, i4, 0, i3);
                }
                Core.drawBar(19, -1, 27, (Core.secondaryCurrent * 100) / Core.secondaryMax, 0, i3);
            }
            if (!(Core.tertiaryLabel == null || Core.tertiaryLabel.equals(""))) {
                int i3 = 0;
                if ((Core.language == 15 || Core.language == 16) && Core.detailEntity.isMainUnit()) {
                    i3 += 10;
                }
                Core.drawTextAt(MainCanvas.graphics, Core.tertiaryLabel, 19, 29, false, 0, i3);
            }
            if (!(Core.tertiaryValue == null || Core.tertiaryValue.equals(""))) {
                int i3 = 0;
                if ((Core.language == 15 || Core.language == 16) && Core.detailEntity.isMainUnit()) {
                    i3 += 20;
                }
                Core.drawTextAt(MainCanvas.graphics, Core.tertiaryValue, 19, 17, false, 0, i3);
            }
            if (Core.tertiaryShown) {
                int i3 = (Core.tertiaryNext * 100) / Core.tertiaryMax;
                Core.drawElementOnly(19, 30);
                if (!z1) {
                    Core.drawBar(19, -1, 32, i3, 0, 0);
                }
                Core.drawBar(19, -1, 31, (Core.tertiaryCurrent * 100) / Core.tertiaryMax, 0, 0);
            }
            if (Core.detailEntity.isRepairKind() || Core.detailEntity.isTollKind()) {
                // Repair and toll kinds show a derived value formatted by formatValue: 3600 times
                // the secondary current over the tertiary current. With 50 and 600 that is 300,
                // and the tertiary current must be non-zero.
                int i3 = (3600 * Core.secondaryCurrent) / Core.tertiaryCurrent;

                String s = (new StringBuffer().append(Res.getLabel(116))).append(": \n").append(formatValue(i3)).toString();
                Core.drawTextAt(MainCanvas.graphics, s, 19, 18, false, 0, 0);
            }
            drawActionList();
            Gui.saveTimestamps();
            // The cost section is repainted only on the first full pass or when the panel is
            // dirty; a unit at max level shows the text of element 54 instead.
            if (Core.detailDirty || !Core.screenDrawn) {
                if (isUnitComplete(Core.detailEntity)) {
                    Layout.showText(19, 54);
                } else {
                    int i3 = Core.detailEntity.stats[0];
                    int i4 = 0;
                    int upgradeTime;
                    int costType;
                    int cost;
                    // The main building (type 5) reads cost-table rows 3, 1 and 2 for time, cost
                    // type and cost; other kinds read upgrade columns 9, 3 and 4. Both index by
                    // level, one past the 0-based current row that buildUnitInfo uses, so these
                    // are the costs of the next level.
                    if (i3 == 5) {
                        upgradeTime = Catalog.getCostTable(3, level);
                        costType = Catalog.getCostTable(1, level);
                        cost = Catalog.getCostTable(2, level);
                    } else {
                        int group = Gui.getItemType(i3);
                        int kind = Gui.findSlotValue(i3);

                        upgradeTime = Catalog.getTableEntry(group, kind, Catalog.mapUpgradeIndex(group, 9), level);
                        costType = Catalog.getTableEntry(group, kind, Catalog.mapUpgradeIndex(group, 3), level);
                        cost = Catalog.getTableEntry(group, kind, Catalog.mapUpgradeIndex(group, 4), level);
                    }
                    String s = formatValue(upgradeTime);
                    int i5 = 0;
                    // An empty time string moves the next-level heading 9 px; walls and
                    // decorations show no time element even when a time exists.
                    if (s == null || s.equals("")) {
                        i5 = 0 + 9;
                    } else if (!Entity.selectedUnit.isWall() && !Entity.selectedUnit.isDecoration()) {
                        Core.drawElementOnly(19, 47);
                        Core.drawText(MainCanvas.graphics, s, 19, 48);
                    }
                    String s1 = new StringBuffer().append(Res.getLabel(118)).append(" ").append(level + 1).toString();
                    Core.drawTextAt(MainCanvas.graphics, s1, 19, 46, false, 0, i5);
                    // A blocked upgrade draws element 49 in place of the button. The button lights
                    // up only during tutorial step 12 while this entity is the target.
                    if (!canUpgrade(Core.detailEntity)) {
                        Core.drawElementOnly(19, 49);
                    } else {
                        boolean z2 = false;
                        if (isStageType(12) && Core.stageTarget == Core.detailEntity) {
                            z2 = true;
                        }
                        Core.detailButton = -1;
                        Core.drawButton(19, 50, Core.detailButton == 50, z2);
                        Core.drawElementOnly(19, 52);
                    }

                    String s2;
                    // Costs of one million or more use Input.formatNumber behind a ^0 code
                    // followed by the cost type; smaller costs go through formatNumber and
                    // colorize.
                    if (cost >= 1000000) {
                        s2 = new StringBuffer().append("^0").append(costType).append(Input.formatNumber(cost)).toString();
                    } else {
                        s2 = GameLogic.colorize(Core.formatNumber(cost, Core.language), costType);
                    }

                    Core.drawText(MainCanvas.graphics, s2, 19, 53);

                    String s3 = Res.getLabel(117);
                    Core.drawText(MainCanvas.graphics, s3, 19, 51);
                    // In this full pass the confirm box shows detailDescription only when it holds
                    // the plain base text; the blocked case is drawn further down with the
                    // alternate text.
                    if (Core.deleteConfirmOpen && (canUpgrade(Core.detailEntity) || isUnitComplete(Core.detailEntity) || !isAdvancedMode())) {
                        if (Core.language == 15 || Core.language == 16) {
                            Gui.drawTextBox(MainCanvas.graphics, Core.detailDescription, Core.fonts[0], 160, 82, 3, 200);
                        } else {
                            Gui.drawTextBox(MainCanvas.graphics, Core.detailDescription, Core.fonts[0], 160, 125, 3, 200);
                        }
                    }
                }
            }
        }
        Core.screenDrawn = true;
        Core.detailDirty = false;
        // During tutorial step 12, the upgrade button, cost and heading are repainted every frame
        // inside a clip 100 px wide, taken from the top and height fields of element 54, so the
        // highlighted button stays on top.
        if (isStageType(12) && Core.stageTarget == Core.detailEntity) {
            int level = Core.detailEntity.level();
            Layout.getSlotValue(19, 54, 2);
            short s1 = Layout.getSlotValue(19, 54, 3);
            int i4 = Layout.getSlotValue(19, 54, 5) + 0;
            MainCanvas.setClip(0, s1, 100, Layout.getSlotValue(19, 54, 6));
            Core.drawElement(19, 4, 0, 0);
            // This overlay reads the main building's cost table at the current level whatever kind
            // of unit is shown.
            int costType = Catalog.getCostTable(1, level);
            int cost = Catalog.getCostTable(2, level);
            String s = "";
            String s2 = SaveManager.getLabel(117);
            Core.drawButton(19, 50, Core.detailButton == 50, true);
            Core.drawText(MainCanvas.graphics, s2, 19, 51);
            String s3 = GameLogic.colorize(Core.formatNumber(cost, Core.language), costType);
            Core.drawText(MainCanvas.graphics, s3, 19, 53);
            Core.drawElementOnly(19, 52);
            String s5 = new StringBuffer().append(Res.getLabel(118)).append(" ").append(level + 1).toString();
            Core.drawText(MainCanvas.graphics, s5, 19, 46);
        }

        Gui.saveTimestamps();
        if (Core.language == 17) {
            Layout.drawSlotExt(MainCanvas.graphics, 19, 19, false, false, false, 0, 0);
            Layout.drawSlot(MainCanvas.graphics, 19, 20, false, false, 0, 0);
        } else {
            Layout.drawSlotExt(MainCanvas.graphics, 19, 19, false, false, false, 0, 0);
            Layout.drawSlot(MainCanvas.graphics, 19, 20, false, false, 0, 0);
        }
        // When the upgrade is blocked in advanced mode, detailDescription holds the reason text,
        // so the confirm box shows the plain base text saved in detailAltDescription instead.
        if (Core.deleteConfirmOpen) {
            if (!canUpgrade(Core.detailEntity) && !isUnitComplete(Core.detailEntity) && isAdvancedMode()) {
                Gui.drawTextBox(MainCanvas.graphics, Core.detailAltDescription, Core.fonts[0], 160, 125, 3, 200);
            } else if (Core.language == 15 || Core.language == 16) {
                Gui.drawTextBox(MainCanvas.graphics, Core.detailDescription, Core.fonts[0], 160, 82, 3, 200);
            } else {
                Gui.drawTextBox(MainCanvas.graphics, Core.detailDescription, Core.fonts[0], 160, 125, 3, 200);
            }
        }
        // Element 56 is drawn only for a main unit below max level.
        if (Core.detailEntity.isMainUnit() && !isUnitComplete(Core.detailEntity)) {
            Layout.drawSlot(MainCanvas.graphics, 19, 56, false, false, 0, 0);
        }
    }

    static void handleUnitInput() {
        // The layer is reset before the running check, so its hit state is cleared even while the
        // panel is closed.
        Layout.resetLayer(19);
        if (!isRunning()) {
            return;
        }
        // Hud.getSlotValue returns the element hit on layer 19, or -1 when there is none. The back
        // key is treated as a release on button 8 and clears the pending back press.
        Core.detailButton = Hud.getSlotValue(19, 8, 50);
        boolean released = Input.isSelectPressed();
        if (GameFlowController.isBackPressed()) {
            released = true;
            Core.detailButton = 8;
            Core.backPending = false;
        }
        if (Core.detailButton != -1 && released) {
            if (Core.detailButton == 8) {
                // Recording button 8 during tutorial step 12 lets advanceState step back. Closing
                // then stops drawing before clearUnitState nulls detailEntity.
                if (isStageType(12) && Core.stageTarget == Core.detailEntity) {
                    Core.pressedButton = 8;
                }
                setRunning(false);
                clearUnitState();
                Hud.playSound(28);
                Gui.saveSlotAction(false);
            } else if (!isUnitComplete(Core.detailEntity) && Core.detailButton == 50 && canUpgrade(Core.detailEntity)) {
                // A laboratory with a producer nearby opens screen 1342 instead of buying the
                // upgrade.
                if (Core.detailEntity.isLaboratory() && Catalog.hasNearbyProducer(Core.detailEntity)) {
                    Gui.goToScreen(1342);
                } else {
                    int i = Core.detailEntity.stats[0];
                    int level = Core.detailEntity.level();
                    int costType;
                    int cost;
                    // The cost lookup matches drawUnitDetails, so the price the panel shows is the
                    // price charged.
                    if (i == 5) {
                        costType = Catalog.getCostTable(1, level);
                        cost = Catalog.getCostTable(2, level);
                    } else {
                        int group = Gui.getItemType(i);
                        int kind = Gui.findSlotValue(i);
                        Catalog.mapUpgradeIndex(group, 9);

                        costType = Catalog.getTableEntry(group, kind, Catalog.mapUpgradeIndex(group, 3), level);
                        cost = Catalog.getTableEntry(group, kind, Catalog.mapUpgradeIndex(group, 4), level);
                    }
                    if (GameLogic.readStat(costType) >= cost) {
                        boolean z1 = true;
                        // If a busy entity exists that is idle or has no work left (for example
                        // work total 100 and work done 100), and busyCount is 0, one rank is added
                        // and helperUsed is set before the rank check below.
                        Core.busyEntity = Entity.findBusy();
                        if (Core.busyEntity != null) {
                            int i2 = Core.busyEntity.workTotal() - Core.busyEntity.workDone();
                            if ((!Core.busyEntity.isBusy() || i2 <= 0) && Core.busyCount == 0) {
                                z1 = false;
                            }
                            if (!z1) {
                                GameLogic.addRank(1);
                                Core.helperUsed = true;
                            }
                        }
                        // With no rank left, or when this entity is already busy, message 199 is
                        // shown with the full cost and nothing is paid. Otherwise the cost is
                        // deducted before finishAction starts the upgrade.
                        if (GameLogic.getRank() <= 0 || Core.detailEntity.isBusy()) {
                            Hud.playSound(22);
                            Gui.showPendingMessage(199, costType, cost);
                        } else {
                            Hud.playResultSound(costType);
                            GameLogic.applyDelta(costType, -cost);
                            finishAction();
                        }
                    } else {
                        Hud.playSound(22);
                        // The message gets the shortfall: a cost of 500 with 320 held shows 180.
                        Gui.showPendingMessage(181, costType, cost - GameLogic.readStat(costType));
                    }
                }
            } else if (!isUnitComplete(Core.detailEntity) && Core.detailButton == 50 && !canUpgrade(Core.detailEntity)) {
                Hud.playSound(22);
            }
        }
        handleActionScroll();
    }

    /**
     * The first paint draws the background (unless hidden), the button column, all eight slots,
     * the running upgrade and the page dots. Later frames only repaint the running upgrade under a
     * full-screen clip, and element 46 appears once the selection is past the first slot.
     */
    static void drawInventory() {
        if (!Core.screenDrawn) {
            if (!Core.hideBackground) {
                Layout.drawSlot(MainCanvas.graphics, 26, 0, false, false, 0, 0);
            }
            GameScreens.drawColumn(MainCanvas.graphics, 26, 1, 9, Core.focusedButton, true);
            if (!Catalog.isMenuOpen()) {
                drawSlots();
                drawCurrentSlot();
            }
            if (!Core.screenDrawn) {
                // The eight slots sit three to a page: the count starts at 2 and, since 2 * 3 is
                // less than 8, becomes 3. The current page is selectedIndex / 3.
                int i = 2;
                if ((i * 3) < 8) {
                    i++;
                }
                Input.drawPageDots(Core.selectedIndex / 3, i, 0, 120);
            }

            Layout.drawSlot(MainCanvas.graphics, 26, 48, false, false, 0, 0);
            Core.screenDrawn = true;
        } else {
            MainCanvas.setClip(0, 0, Core.screenWidth, Core.screenHeight);
            drawCurrentSlot();
        }
        if (Core.selectedIndex > 0) {
            Core.drawElement(26, 46, 0, 0);
        }
        Core.drawElement(26, 47, 0, 0);
    }

    /**
     * Phase 0 prepares the level-up result: it invalidates the screen, resets layer 23, vibrates
     * for 1000, clears the HUD slots and waits 100 ms before queueing event 2. Reaching level 2
     * also adds one to slot value 5.
     */
    static void handleResultScreen(int i) {
        if (i == 0) {
            Core.screenDrawn = false;
            Layout.resetLayerCopy(23);
            Core.fullRedraw = true;
            Hud.vibrate(1000);
            Hud.clearSlots();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            Hud.queueEventIfEnabled(2, false);
            if (getLevelIndex() == 2) {
                Catalog.addSlotValue(5, 1);
            }
        }
        if (i == 1) {
            // Touch mode hit-tests element 10 only; key mode takes the focused element from 10 to
            // 12. The back key counts as a release on button 10.
            if (GameFlowController.isTouchMode()) {
                Core.focusedButton = Game.readLayout(23, 10, 10, 0, 0);
            } else {
                Core.focusedButton = Hud.getSlotValue(23, 10, 12);
            }

            boolean released = Input.isSelectPressed();
            if (GameFlowController.isBackPressed()) {
                released = true;
                Core.focusedButton = 10;
            }
            // While a transition dialog is pending, it consumes the input and the result screen
            // ignores it.
            if (Gui.isTransitionPending()) {
                Gui.handleMenuSelection();
                Core.focusedButton = -1;
                released = false;
            }

            if (Core.focusedButton != -1 && released) {
                Hud.playSound(16);

                switch (Core.focusedButton) {
                    case 10:
                        // Arriving from state 23 goes to state 37 when a hero unlock is pending
                        // and directly to state 0 otherwise; any other arrival pops back to the
                        // previous state.
                        if (Core.previousState == 23) {
                            if (Game.heroUnlockPending) {
                                GameFlowController.changeState(37);
                            } else {
                                GameFlowController.changeStateDirect(0);
                            }
                        } else {
                            GameFlowController.popAndChangeState();
                        }
                        break;
                }

                Core.focusedButton = -1;
            }
        }
        if (i == 2) {
            if (!Core.screenDrawn) {
                Hud.renderHud();
                Res.drawFrame(-2147483648, -1);
                // At max level, field 11 of element 4 is set to 493 before its text is shown.
                if (isMaxLevel()) {
                    Layout.setValue(23, 4, 11, 493);
                }
                Layout.showText(23, 4);
                Core.drawButtonRange(MainCanvas.graphics, 23, 5, 6, -1, false, 0, 0);
                if (GameFlowController.isTouchMode()) {
                    Core.drawButtonRange(MainCanvas.graphics, 23, 10, 11, Core.focusedButton, true, 0, 0);
                } else {
                    Core.drawButtonRange(MainCanvas.graphics, 23, 7, 13, Core.focusedButton, true, 0, 0);
                }

                int level = getLevelIndex();
                int i1 = 0;
                int i2 = 0;
                int i3 = 0;
                int i4 = 0;
                // Each language picks the title frame for element 1 and an x offset for the level
                // digits; language 17 also moves the title 76 px and the trailing glyph 65 px
                // left.
                if (Core.language == 1) {
                    i1 = 1;
                    i3 = 1;
                } else if (Core.language == 0) {
                    i1 = 0;
                    i3 = -20;
                } else if (Core.language == 2) {
                    i1 = 2;
                    i3 = 0;
                } else if (Core.language == 3) {
                    i1 = 4;
                    i3 = 0;
                } else if (Core.language == 4) {
                    i1 = 3;
                    i3 = 1;
                } else if (Core.language == 5) {
                    i1 = 5;
                    i3 = 0;
                } else if (Core.language == 11) {
                    i1 = 6;
                    i3 = 0;
                } else if (Core.language == 10) {
                    i1 = 7;
                    i3 = 0;
                } else if (Core.language == 15) {
                    i1 = 9;
                    i3 = 1;
                } else if (Core.language == 16) {
                    i1 = 8;
                    i3 = 1;
                } else if (Core.language == 17) {
                    i1 = 10;
                    i3 = 0;
                    i2 = 76;
                    i4 = -65;
                }

                Layout.setValue(23, 1, 7, i1);
                Core.drawElement(23, 1, i2, 0);
                int i5 = 0;
                // The digit spacing is the widest of frames 11 to 21 of sprite set 48, minus 5, so
                // every digit takes the same width.
                for (int i6 = 11; i6 <= 21; i6++) {
                    int width = Core.sprites[48].getFrameWidth(i6);
                    if (width > i5) {
                        i5 = width;
                    }
                }
                i5 -= 5;

                int i6 = 0;

                int i7 = 0;

                // Number of decimal digits of the level, minus one.
                for (int i8 = level; (i8 / 10) > 0; i8 /= 10) {
                    i7++;
                }

                if (Core.language == 17) {
                    i3 -= 120;
                }

                // Digits are drawn from most to least significant as frame 11 plus the digit.
                // Level 42 gives frame 15 and then frame 13, followed by frame 21 one step further
                // right.
                for (int i8 = i7; i8 >= 0; i8--) {
                    Layout.setValue(23, 2, 7, 11 + ((level / MainCanvas.pow(10, i8)) % 10));
                    Core.drawElement(23, 2, i6 + i3, 0);

                    i6 += i5;
                }
                Layout.setValue(23, 2, 7, 21);
                Core.drawElement(23, 2, i6 + i3 + i4, 0);

                int currentLevel = getLevelIndex();
                int[] rewards = new int[3];
                int i8 = 0;

                // Rewards come from row level - 1 because addProgress has already raised the
                // level; each positive one is counted.
                for (int i9 = 0; i9 < 3; i9++) {
                    rewards[i9] = getTableValue(currentLevel - 1, 1 + i9);
                    if (rewards[i9] > 0) {
                        i8++;
                    }
                }

                short s = Layout.getSlotValue(23, 7, 2);

                short s1 = Layout.getSlotValue(23, 9, 2);

                int i9 = 0;
                int i10 = (((s1 - s) / 2) + 0);

                // With width w between elements 7 and 9, the first reward sits at w / 2^count and
                // each later one w / 2 further on. For w = 200 and two rewards that is 50 and 150;
                // with three rewards it is 0, 100 and 200.
                if (i8 != 3 && i8 > -1) {
                    i9 = (s1 - s) / MainCanvas.pow(2, i8);
                }

                for (int i11 = 0; i11 < 3; i11++) {
                    if (rewards[i11] > 0) {
                        // The reward's index doubles as the colour type, matching the stats 0 to 2
                        // that addProgress pays.
                        String s2 = GameLogic.colorize(Core.formatNumber(rewards[i11], Core.language), i11);
                        Core.drawTextAt(MainCanvas.graphics, s2, 23, 7, false, i9, 0);

                        i9 += i10;
                    }
                }
                if (Gui.isTransitionPending()) {
                    Gui.drawDialog2();
                }
            }
            Layout.drawSlot(MainCanvas.graphics, 23, 3, false, false, 0, 0);
            Core.screenDrawn = true;
            Core.fullRedraw = false;
        }
        // Phase 4 only requests a full redraw, and phase 5 saves slot 3.
        if (i == 4) {
            Core.fullRedraw = true;
        }
        if (i == 5) {
            Res.saveSlot(3);
        }
    }

    /**
     * Game.slotUnlocks keeps four bytes per slot; byte 0 is the owned count, and getSlotValue
     * reads bytes 1 and 2 as the two levels.
     */
    static int getSlotCount(int i) {
        return Game.slotUnlocks[i * 4 + 0];
    }

    static boolean isLocked() {
        // The tutorial counts as locked after its last stage (67) or while bit 0 of jadFlags is
        // set; the same bit also turns on isAdvancedMode.
        return Core.stage >= 67 || (Core.jadFlags & 1) != 0;
    }

    public static int getRounding() {
        return Core.scaleRatio;
    }

    /**
     * Handles dragging of the troop list; it does nothing when the list is empty.
     */
    static void updateCursorScroll() {
        int count;
        if (isMainMode()) {
            count = Catalog.countActiveSlots();
        } else {
            count = countActiveSlots();
        }
        if (count <= 0) {
            return;
        }
        Core.getElementRect(Core.rect, 18, 5);
        int i = 0;
        // Leaves unless a drag is under way while the screen is touched, or the disabled-item
        // panel is shown.
        if ((i == 0 && !Core.dragging || !Hud.isTouching()) && !Gui.isDisabledItemPanel()) {
            return;
        }
        Core.dragging = true;
        if ((Input.isPointerMoved() || Gui.isDisabledItemPanel()) && (Core.pressX != Core.pointerX || Gui.isDisabledItemPanel())) {
            // Content width is count cells of cellWidth + 14 divided by the row count. Six 56 px
            // cells give 420 against a 280 px viewport, so the scroll stays between -140 and 0.
            // Content that fits pins the scroll at 0.
            int i1 = ((Core.cellWidth + 14) * count) / Core.gridRows;
            if (i1 > Core.rect[2]) {
                int i2 = 0;
                int i3 = Core.rect[2] - i1;
                Core.listScroll = Gui.computeScrollPos(Core.listScroll, i3, i2, true);
            }
            if (i1 <= Core.rect[2]) {
                Core.listScroll = 0;
            }
        }
        if (Input.isSelectPressed()) {
            Core.dragging = false;
            if (i == 0) {
                return;
            }
            for (int i1 = 0; i1 < count; i1++) {
                int cellX = Catalog.getSlotScreenX(count, i1);
                int cellY = Catalog.getSlotX(count, i1);
                int slot = findUnitSlot(i1);
                int hit = Game.readLayout(18, 11, 13, cellX, cellY);
                if (hit == 11) {
                    if (isMainMode()) {
                        Hud.playSound(16);
                        Catalog.setMenuOpen(true);
                        Catalog.selectUpgrade(slot);
                    }
                    return;
                } else if (hit == 13) {
                    if (isMainMode()) {
                        Entity.train(slot);
                        Hud.playSound(28);
                    } else {
                        adjustSlot(slot, -1);
                    }
                    if (count != Catalog.countActiveSlots()) {
                        Core.listScroll = 0;
                        Core.fullRedraw = true;
                    }
                }
            }
        }
    }

    /**
     * Draws elements i1 through i2 of layer i as a column, with no focused element and the last
     * flag false.
     */
    public static void drawRange(Graphics graphics, int i, int i1, int i2) {
        GameScreens.drawColumn(graphics, i, i1, i2, -1, false);
    }

    /**
     * Opens the on-screen keyboard. Type 0 accepts 4 to 12 characters, type 1 up to 100 and every
     * other type up to 12.
     */
    public static void startMode(int i) {
        Core.keyboardOpen = true;
        Core.keyboardType = i;
        switch (Core.keyboardType) {
            case 0:
                Core.inputMax = 12;
                Core.inputMin = 4;
                break;
            case 1:
                Core.inputMax = 100;
                break;
            case 2:
                Core.inputMax = 12;
                break;
            case 3:
                Core.inputMax = 12;
                break;
            default:
                Core.inputMax = 12;
                break;
        }
    }

    static boolean isAdvancedMode() {
        // True once the tutorial has passed stage 58 (onStageChanged sets progressDone) or while
        // bit 0 of jadFlags is set.
        return Game.progressDone || (Core.jadFlags & 1) != 0;
    }

    public static void updateFade() {
        if (!isFading()) {
            return;
        }

        // Moves the fade level by the step each tick and ends the fade, unpausing entities, once
        // the level reaches 0 or less or 255 or more. From 0 with a step of 51 that takes 5 ticks;
        // setFade must run before setFading(true).
        Core.fadeLevel += Core.fadeStep;

        if (Core.fadeLevel <= 0 || Core.fadeLevel >= 255) {
            setFading(false);
            Entity.setPaused(false);
        }
    }

    static void restartStage() {
        // Runs at most once while stageRestarted stays set, and never when locked.
        if (Core.stageRestarted || isLocked()) {
            return;
        }
        Core.stageRestarted = true;
        // Camera stages (type 0) keep their target because enterStage aims the camera at it; other
        // stages drop it, and all flags are cleared so none of them ends the restarted stage at
        // once.
        if (!isStageType(0)) {
            Core.stageTarget = null;
        }
        Core.stageAborted = false;
        Core.stageSkipped = false;
        Core.stageConfirmed = false;
        Core.pressedButton = -1;
        enterStage(Core.stage);
    }

    public static void checkSelection() {
        if (getSelection() != 0) {
            return;
        }
    }

    /**
     * Maps a position in the visible list to a slot index 0..7, counting only slots with a
     * positive count. With counts 0, 3, 0, 2 and the rest 0, position 0 gives slot 1, position 1
     * gives slot 3 and position 2 gives -1.
     */
    static int findUnitSlot(int i) {
        int i1 = -1;
        for (int i2 = 0; i2 < 8; i2++) {
            int owned;
            if (isMainMode()) {
                owned = Catalog.getUnitStock(i2);
            } else {
                owned = getSlotCount(i2);
            }
            // i1 is incremented only when the slot is owned, so it counts the listed slots up to
            // and including this one.
            if (owned > 0 && i == ++i1) {
                return i2;
            }
        }
        return -1;
    }

    public static void setFade(int i, int i1) {
        Core.fadeLevel = i;
        Core.fadeStep = i1;
    }

    /**
     * Builds panel text for any unit except the main one, from the catalog table of its group and
     * kind.
     */
    static void buildUnitInfo() {
        int i = Core.detailEntity.stats[0];
        int group = Gui.getItemType(i);
        int kind = Gui.findSlotValue(i);
        String s = Res.getLabel(Catalog.getPrimaryValue(group, kind));
        String s1 = "";
        // The normal description is the base label. When an advanced-mode upgrade is blocked, the
        // description becomes a \1-prefixed reason from getUnitText, and detailAltDescription
        // keeps the base label for the confirm box.
        if (canUpgrade(Core.detailEntity) || isUnitComplete(Core.detailEntity) || !isAdvancedMode()) {
            s1 = Res.getLabel(Catalog.getBaseValue(group, kind));
        } else if (isAdvancedMode()) {
            s1 = new StringBuffer().append("\\1").append(getUnitText(group, kind)).toString();
        }

        Core.detailAltDescription = Res.getLabel(Catalog.getBaseValue(group, kind));

        // i2 is the 0-based current row, i4 the next row capped at the top row i1, so a unit at
        // max level reads its top row twice.
        int i1 = Core.detailEntity.maxLevel() - 1;
        int i2 = Core.detailEntity.level() - 1;
        int i3 = i2 + 1;
        int i4 = i3 > i1 ? i1 : i3;
        int health = Core.detailEntity.health();
        int maxHealth = Core.detailEntity.maxHealth();
        int column = Catalog.mapUpgradeIndex(group, 10);
        int i5 = Catalog.getTableEntry(group, kind, column, i4);
        int i6 = Catalog.getTableEntry(group, kind, column, i1);
        Catalog.mapUpgradeIndex(group, 5);
        int iconSet = Catalog.getAlternateValue(group, kind, 0);
        int iconFrame = Catalog.getDerivedValue(group, kind, 0);
        boolean z1 = isUnitComplete(Core.detailEntity);
        String s2 = Res.getLabel(103);
        String s3 = s2;
        String s4;
        // Below max level the text reads the maximum, a backslash-4 code, then the increase: a
        // maximum of 800 with a next value of 950 shows 800 + \4 150.
        if (z1) {
            s4 = new StringBuffer().append(s3).append(":\n").append(Core.formatNumber(i6, Core.language)).toString();
        } else {
            s4 = new StringBuffer().append(s3).append(":\n").append(Core.formatNumber(maxHealth, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i5 - maxHealth, Core.language)).toString();
        }
        String s5;
        // Languages 15, 16 and 17 put current/max health on one line; the others break after the
        // label.
        if (Core.language == 15 || Core.language == 16 || Core.language == 17) {
            s5 = new StringBuffer().append(s3).append(": ").append(Core.formatNumber(health, Core.language)).append("/").append(Core.formatNumber(maxHealth, Core.language)).toString();
        } else {
            s5 = new StringBuffer().append(s3).append(":\n").append(Core.formatNumber(health, Core.language)).append("/").append(Core.formatNumber(maxHealth, Core.language)).toString();
        }
        // The primary row passes the maximum health as current and the top level's health as
        // maximum. With 800, next 950 and top 1500, the bars show 53% and 63%.
        showDetailPanel(iconSet, iconFrame, s, s1, s4, s5, maxHealth, i6, i5);
        switch (group) {
            case 1: {
                // Group 1 kinds 0 and 1 show used capacity against the column 12 value; kind 0
                // first selects this unit in the catalog so getCapacityUsed refers to it.
                if (kind != 0 && kind != 1) {
                    break;
                }
                int capacity;
                if (kind == 0) {
                    Catalog.selectUnit(Core.detailEntity);
                    capacity = Catalog.getCapacityUsed();
                } else {
                    capacity = Catalog.getTotalUpkeep();
                }
                int i7 = Catalog.getTableEntry(group, kind, 12, i2);

                int i8 = Catalog.getTableEntry(group, kind, 12, i4);
                int i9 = Catalog.getTableEntry(group, kind, 12, i1);
                String s6 = Res.getLabel(113);
                String s7 = s6;
                String s8;
                if (z1) {
                    s8 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i9, Core.language)).toString();
                } else {
                    s8 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i7, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i8 - i7, Core.language)).toString();
                }
                String s9;
                // Language 17 writes the table value before the used amount, and the other
                // languages write used/value; 15 and 16 keep it on one line.
                if (Core.language == 17) {
                    s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i7, Core.language)).append("/").append(Core.formatNumber(capacity, Core.language)).toString();
                } else if (Core.language == 15 || Core.language == 16) {
                    s9 = new StringBuffer().append(s7).append(": ").append(Core.formatNumber(capacity, Core.language)).append("/").append(Core.formatNumber(i7, Core.language)).toString();
                } else {
                    s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(capacity, Core.language)).append("/").append(Core.formatNumber(i7, Core.language)).toString();
                }
                setInfoText(s8, s9, i7, i9, i8, true);
                break;
            }
            case 2: {
                // Group 2 lists only kinds 0 to 4, 7 and 8. Kind 4 reads column 14 under label 113
                // and compares it with the weighted upkeep; the others read column 12 under label
                // 104.
                if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4 && kind != 7 && kind != 8) {
                    break;
                }
                int i7;
                String s6;

                if (kind == 4) {
                    i7 = 14;
                    s6 = Res.getLabel(113);
                } else {
                    i7 = 12;
                    s6 = Res.getLabel(104);
                }
                String s7 = s6;
                int i8 = 0;
                int i9 = Catalog.getTableEntry(group, kind, i7, i2);
                int i10 = Catalog.getTableEntry(group, kind, i7, i4);
                int i11 = Catalog.getTableEntry(group, kind, i7, i1);
                String s8;
                if (z1) {
                    s8 = new StringBuffer().append(s6).append(":\n").append(Core.formatNumber(i11, Core.language)).toString();
                } else {
                    s8 = new StringBuffer().append(s6).append(":\n").append(Core.formatNumber(i9, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i10 - i9, Core.language)).toString();
                }
                String s9;
                if (kind == 4) {
                    if (Core.language == 17) {
                        s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i9, Core.language)).append("/").append(Core.formatNumber(Catalog.getWeightedUpkeep(), Core.language)).toString();
                    } else if (Core.language == 15 || Core.language == 16) {
                        s9 = new StringBuffer().append(s7).append(": ").append(Core.formatNumber(Catalog.getWeightedUpkeep(), Core.language)).append("/").append(Core.formatNumber(i9, Core.language)).toString();
                    } else {
                        s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(Catalog.getWeightedUpkeep(), Core.language)).append("/").append(Core.formatNumber(i9, Core.language)).toString();
                    }
                } else if (Core.language == 15 || Core.language == 16 || Core.language == 17) {
                    s9 = new StringBuffer().append(s7).append(": ").append(Core.formatNumber(i9, Core.language)).toString();
                } else {
                    s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i9, Core.language)).toString();
                }
                setInfoText(s8, s9, i9, i11, i10, true);
                // Kinds other than 4 get a tertiary row from column 13 under label 105 with the
                // same current, next and top rows.
                if (kind != 4) {
                    int i12 = 13;
                    int i13 = 15;
                    String s10 = Res.getLabel(105);
                    String s11 = s10;
                    int i14 = 0;
                    int i15 = Catalog.getTableEntry(group, kind, i12, i2);
                    Catalog.getTableEntry(group, kind, i13, i2);
                    int i17 = i15;
                    int i18 = Catalog.getTableEntry(group, kind, i12, i4);
                    Catalog.getTableEntry(group, kind, i13, i4);
                    int i20 = i18;
                    int i21 = Catalog.getTableEntry(group, kind, i12, i1);
                    Catalog.getTableEntry(group, kind, i13, i1);
                    int i23 = i21;
                    String s12;
                    if (z1) {
                        s12 = new StringBuffer().append(s10).append(":\n").append(Core.formatNumber(i23, Core.language)).toString();

                    } else {
                        s12 = new StringBuffer().append(s10).append(":\n").append(Core.formatNumber(i17, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i20 - i17, Core.language)).toString();

                    }
                    String s13;
                    if (!(Core.language == 15 || Core.language == 16)) {
                        s13 = new StringBuffer().append(s11).append(":\n").append(Core.formatNumber(i17, Core.language)).toString();

                    } else {
                        s13 = new StringBuffer().append(s11).append(": ").append(Core.formatNumber(i17, Core.language)).toString();

                    }
                    setDetailLines(s12, s13, i17, i23, i20, true);
                }
                break;
            }
            case 3: {
                if (kind != 0 && kind != 1 && kind != 2 && kind != 3) {
                    break;
                }
                String s6;
                int capacity;
                // Group 3 kinds 0 and 1 compare the stored amount under label 114. Kind 2 uses
                // capacity(-1) under label 111, and kind 3 uses capacity(-1) under label 112.
                if (kind == 0 || kind == 1) {
                    s6 = Res.getLabel(114);
                    capacity = Core.detailEntity.storedAmount();
                } else if (kind == 2) {
                    s6 = Res.getLabel(111);
                    capacity = Core.detailEntity.capacity(-1);
                } else {
                    s6 = Res.getLabel(112);
                    capacity = Core.detailEntity.capacity(-1);
                }
                int i7 = 12;
                String s7 = s6;
                int i8 = Catalog.getTableEntry(group, kind, i7, i2);
                int i9 = Catalog.getTableEntry(group, kind, i7, i4);
                int i10 = Catalog.getTableEntry(group, kind, i7, i1);
                String s8;
                if (z1) {
                    s8 = new StringBuffer().append(s6).append(":\n").append(Core.formatNumber(i10, Core.language)).toString();
                } else {
                    s8 = new StringBuffer().append(s6).append(":\n").append(Core.formatNumber(i8, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i9 - i8, Core.language)).toString();
                }
                String s9;
                if (Core.language == 17) {
                    s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(i8, Core.language)).append("/").append(Core.formatNumber(capacity, Core.language)).toString();
                } else if (Core.language == 15 || Core.language == 16) {
                    s9 = new StringBuffer().append(s7).append(": ").append(Core.formatNumber(capacity, Core.language)).append("/").append(Core.formatNumber(i8, Core.language)).toString();
                } else {
                    s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(capacity, Core.language)).append("/").append(Core.formatNumber(i8, Core.language)).toString();
                }
                setInfoText(s8, s9, i8, i10, i9, true);
                // Only kinds 0 and 1 add the column 13 rate row, which ends with / and label 1350.
                if (kind != 0 && kind != 1) {
                    break;
                }
                String s10 = Res.getLabel(115);
                String s11 = s10;
                int i11 = 13;
                int i12 = 0;
                int i13 = Catalog.getTableEntry(group, kind, i11, i2);
                int i14 = Catalog.getTableEntry(group, kind, i11, i4);
                int i15 = Catalog.getTableEntry(group, kind, i11, i1);
                String s12;
                if (z1) {
                    s12 = new StringBuffer().append(s10).append(":\n").append(Core.formatNumber(i15, Core.language)).append("/").append(Res.getLabel(1350)).toString();

                } else {
                    s12 = new StringBuffer().append(s10).append(":\n").append(Core.formatNumber(i13, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(i14 - i13, Core.language)).append("\\0/").append(Res.getLabel(1350)).toString();

                }
                String s13;
                if (Core.language == 15 || Core.language == 16 || Core.language == 17) {
                    s13 = new StringBuffer().append(s11).append(": ").append(Core.formatNumber(i13, Core.language)).append("/").append(Res.getLabel(1350)).toString();

                } else {
                    s13 = new StringBuffer().append(s11).append(":\n").append(Core.formatNumber(i13, Core.language)).append("/").append(Res.getLabel(1350)).toString();

                }
                setDetailLines(s12, s13, i13, i15, i14, true);

                break;
            }
        }
    }

    static boolean isRunning() {
        return Core.panelRunning;
    }

    /**
     * Returns false while locked, which also keeps the stage row lookup within the table.
     */
    static boolean isStageType(int i) {
        if (isLocked()) {
            return false;
        }
        return (Core.stageTable[Core.stage])[0] == i;
    }

    /**
     * Draws the entries chosen by collectActionSlots inside the clip of element 34, each at index
     * * (actionSlotWidth + 10) plus recordScroll.
     */
    static void drawActionList() {
        if (Core.recordCount <= 0) {
            return;
        }
        Layout.showText(19, 33);
        Core.getElementRect(Core.rect, 19, 34);
        int i = 0;
        int i1 = Core.recordCount;
        int i2 = -1;
        int i3 = -1;
        int i4 = 0;
        for (int i5 = 0; i5 < i1; i5++) {
            Gui.setClipRect(19, 34);
            int i6 = (i5 * ((Core.actionSlotWidth + 10))) + Core.recordScroll;
            Core.drawElement(19, 35, i6, 0);
            boolean z1 = Core.isPressed(19, 35, i6, 0);
            if (Core.recordIndex == i5 || ((i4 != 0) && z1)) {
                Core.drawElement(19, 38, i6, 0);
            }
            int i7 = Core.actionSlots[i5];
            int i8 = -1;
            if (Core.detailEntity.isMainUnit()) {
                int i9;
                int i10;
                // For the main unit, an entry index maps to catalog groups: 0-2 to group 1 kinds
                // 0-2, 3-11 to group 2 kinds 0-8, and 12-15 to group 3 kinds 0-3. Entry 13 becomes
                // group 3, kind 1.
                if (i7 < 3) {
                    i9 = 1;
                    i10 = i7;
                } else if (i7 < 12) {
                    i9 = 2;
                    i10 = i7 - 3;
                } else {
                    i9 = 3;
                    i10 = (i7 - 3) - 9;
                }
                int iconSet = Catalog.getAlternateValue(i9, i10, 0);

                i3 = Catalog.getTableEntry(i9, i10, Catalog.mapUpgradeIndex(i9, 12), 0);
                Layout.setValue(19, 39, 5, iconSet);
                Layout.setValue(19, 39, 7, i3);
                Core.drawElement(19, 39, i6, 0);
                int i11 = Core.detailEntity.level() - 1;
                int i12 = i11 + 1;
                int i13 = (Core.unlockCounts[i7])[i11];
                int i14 = (Core.unlockCounts[i7])[i12];
                // A newly unlocked entry shows label 174, while a raised count shows the gain, so
                // counts 2 to 3 show +1. A raised unlock level adds element 43, except for group 2
                // kind 7.
                if (i14 > i13) {
                    if (i13 == 0) {
                        Core.drawTextAt(MainCanvas.graphics, Res.getLabel(174), 19, 40, false, i6, 0);

                    } else {
                        Core.drawTextAt(MainCanvas.graphics, "+" + (i14 - i13), 19, 40, false, i6, 0);
                    }
                }
                int i15 = (Core.unlockLevels[i7])[i11];
                if ((Core.unlockLevels[i7])[i12] > i15 && i10 != 7) {
                    Core.drawElement(19, 43, i6, 0);
                }
                if (Core.recordIndex == i5) {
                    i8 = Catalog.getBonusTotal(i9, i10);
                }
            } else if (Core.detailEntity.isLaboratory()) {
                // Laboratory entries always show label 174 and use item fields 17 and 18 for the
                // icon and field 10 for the tooltip.
                int iconSet = Catalog.getItemField(i7, 17, 0);
                i3 = Catalog.getItemField(i7, 18, 0);
                Layout.setValue(19, 39, 5, iconSet);
                Layout.setValue(19, 39, 7, i3);
                Core.drawElement(19, 39, i6, 0);
                Core.drawTextAt(MainCanvas.graphics, Res.getLabel(174), 19, 40, false, i6, 0);
                if (Core.recordIndex == i5) {
                    i8 = Catalog.getItemField(i7, 10, 0);
                }
            } else if (Core.detailEntity.isWorkshop()) {
                int i9 = 5;
                int i10 = 0;
                // Workshop entries are fixed: frames 78 and 79 of set 5, raised 5 and 10 px, with
                // tooltips 1219 and 1220.
                if (i5 == 0) {
                    i3 = 78;
                    i10 = 0 - 5;
                    i8 = 1219;
                } else if (i5 == 1) {
                    i3 = 79;
                    i10 = 0 - 10;
                    i8 = 1220;
                }
                Layout.setValue(19, 39, 5, i9);
                Layout.setValue(19, 39, 7, i3);
                Core.drawElement(19, 39, i6, i10);
                Core.drawElement(19, 43, i6, 0);
            } else if (Core.detailEntity.isBarracks()) {

                int i9 = Core.detailEntity.stats[0];
                int level = Core.detailEntity.level();
                int group = Gui.getItemType(i9);
                int kind = Gui.findSlotValue(i9);
                // A barracks entry reads columns 21 and 22 for the icon and column 20 for the
                // tooltip, indexed by the current level.
                int i10 = Catalog.getTableEntry(group, kind, 21, level);

                i3 = Catalog.getTableEntry(group, kind, 22, level);
                if (Core.recordIndex == i5) {
                    i8 = Catalog.getTableEntry(group, kind, 20, level);
                }
                Layout.setValue(19, 39, 5, i10);
                Layout.setValue(19, 39, 7, i3);
                Core.drawElement(19, 39, i6, 0);
                Core.drawElement(19, 43, i6, 0);
            }
            Gui.saveTimestamps();
            // The tooltip appears for the highlighted entry only when it has a label and no
            // confirm box is open; languages 15 and 16 place it at y 112, the others at 130.
            if (Core.recordIndex == i5 && i8 >= 0 && !Core.deleteConfirmOpen) {

                if (Core.language == 15 || Core.language == 16) {
                    Gui.drawTextBox(MainCanvas.graphics, Res.getLabel(i8), Core.fonts[0], 160, 112, 3, 190);

                } else {
                    Gui.drawTextBox(MainCanvas.graphics, Res.getLabel(i8), Core.fonts[0], 160, 130, 3, 190);
                }
            }
        }
        Core.drawElement(19, 36, 0, 0);
        Core.drawElement(19, 37, 0, 0);

        // The content width counts one spare cell. The knob sits at |scroll| times the track over
        // |minimum scroll|, where the track is the bar width minus the knob width minus twice the
        // knob inset. A 200 px bar, 40 px knob and 5 px inset give 150, so a scroll of -60 out of
        // -120 puts the knob at 75.
        int i5 = (Core.actionSlotWidth + 10) * (i1 + 1);
        Core.getElementRect(Core.rect, 19, 34);
        if (i5 > Core.rect[2]) {
            Core.drawElementOnly(19, 41);
            int i6 = 0;
            int i7 = Core.rect[2] - i5;
            short s = Layout.getSlotValue(19, 41, 5);
            short s1 = Layout.getSlotValue(19, 41, 7);
            int barWidth = Core.sprites[s].getFrameWidth(s1);
            short s2 = Layout.getSlotValue(19, 41, 2);

            short s3 = Layout.getSlotValue(19, 42, 5);
            short s4 = Layout.getSlotValue(19, 42, 7);
            short s5 = Layout.getSlotValue(19, 42, 2);
            int knobWidth = Core.sprites[s3].getFrameWidth(s4);
            Core.drawElement(19, 42, (MainCanvas.abs(Core.recordScroll) * ((barWidth - knobWidth) - ((s5 - s2) * 2))) / MainCanvas.abs(i6 - i7), 0);
        }
    }


    static void handleMenuInput() {
        // Button 5, or the back key, pops the state. Button 33 pays premium stat 2 to finish the
        // running item upgrade.
        Core.focusedButton = Hud.getSlotValue(26, 5, 33);
        boolean released = Input.isSelectPressed();
        if (GameFlowController.isBackPressed()) {
            released = true;
            Core.focusedButton = 5;
        }

        if (Core.focusedButton != -1 && released) {
            switch (Core.focusedButton) {
                case 5:
                    GameFlowController.popAndChangeState();
                    Hud.playSound(28);
                    Gui.saveSlotAction(false);
                    break;
                case 33:
                    if (Catalog.isTimerRunning()) {
                        int total = Catalog.getBuildTime(Game.upgradeItem, Game.upgradeLevelIndex);
                        // The remaining seconds are the total minus the seconds since the start. A
                        // 600 second upgrade started 200 s ago has 400 left, and getCodedValue
                        // turns that into the same price drawCurrentSlot shows.
                        int cost = GameLogic.getCodedValue(total - (int) (Input.getGameTime() / 1000L - Game.upgradeStartTime), total);
                        if (GameLogic.readStat(2) >= cost) {
                            GameLogic.applyDelta(2, -cost);
                            Hud.playResultSound(2);
                            Catalog.resetBattle();
                        } else {
                            // If stat 2 falls short, message 208 reports the missing amount and
                            // the timer keeps running.
                            Gui.showPendingMessage(208, 2, cost - GameLogic.readStat(2));
                        }
                    }
                    break;
            }
            Core.focusedButton = -1;
        }
    }

    public static boolean canShowOverlay() {
        // The keyboard overlay may show only while the keyboard is open and the state is none of
        // 1, 2, 4, 5, 23 or 24.
        return isModeOn() && Core.currentState != 1 && Core.currentState != 2 && Core.currentState != 4 && Core.currentState != 5 && Core.currentState != 24 && Core.currentState != 23;
    }

    static void selectUnit(Unit entity) {
        Core.detailDirty = true;
        Core.screenDrawn = false;
        // detailEntity is set before building because both builders read it; a null unit closes
        // the panel instead.
        Core.detailEntity = entity;
        if (Core.detailEntity == null) {
            setRunning(false);
            return;
        } else if (Core.detailEntity.isMainUnit()) {
            buildUnitDetails();
        } else {
            buildUnitInfo();
        }
        // Both builders go through showDetailPanel, which sets the arrows to 1 and 0; a selected
        // unit other than the main one gets both set to 1 afterwards.
        if (Entity.selectedUnit != null && !Entity.selectedUnit.isMainUnit()) {
            Layout.setValue(19, 36, 12, 1);
            Layout.setValue(19, 37, 12, 1);
        }
    }

    static boolean isFreeStage() {
        // Stages at which onStageChanged saves progress; every stage from 58 on counts.
        return Core.stage == 0 || Core.stage == 11 || Core.stage == 12 || Core.stage == 17 || Core.stage == 19 || Core.stage == 25 || Core.stage == 26 || Core.stage == 33 || Core.stage == 39 || Core.stage == 50 || Core.stage == 56 || Core.stage == 45 || Core.stage >= 58 || Core.stage == 52 || Core.stage >= 67;
    }

    static int getStage() {
        return Core.stage;
    }

    public static String formatValue(int i) {
        // Formats with the flag false; drawCurrentSlot calls Core.formatTime with true for its
        // countdown.
        return Core.formatTime(i, false);
    }

    public static int scalePercent(int i) {
        // Scales by the current percent with truncation: 200 at 80% gives 160, and the inverse
        // gives 40. With 199 the two give 159 and 39, which sum to one less than the input.
        return (i * getScalePercent()) / 100;
    }

    /**
     * Counts the slots among 0..7 whose count byte in Game.slotUnlocks is positive.
     */
    static int countActiveSlots() {
        int i = 0;
        for (int i1 = 0; i1 < 8; i1++) {
            if (getSlotCount(i1) > 0) {
                i++;
            }
        }
        return i;
    }

    static void setSoundOn(boolean z1) {
        // Controls Core.stageAnimOn, the flag flushPending checks; stage type 3 switches it on and
        // type 4 off.
        Core.stageAnimOn = z1;
    }

    static void finishAction() {
        // The upgrade starts only with a rank left and the entity idle; it is marked as upgrading
        // with its work reset and status 2, and the level info is saved.
        if (GameLogic.getRank() > 0 && !Core.detailEntity.isBusy()) {
            Entity.startUpgrade(Core.detailEntity);
            Core.detailEntity.setUpgrading(true);
            Core.detailEntity.resetWork();
            Core.detailEntity.setStatus(2);
            GameFlowController.saveLevelInfo();
        }

        // The tutorial check must run before clearUnitState, which nulls detailEntity, so that
        // step 12 sees its target finish.
        if (isStageType(12) && Core.stageTarget == Core.detailEntity) {
            Core.stageCompleted = true;
        }
        setRunning(false);
        clearUnitState();
    }

    /**
     * Draws all 8 item cells of layer 26, skipping cells that lie entirely left of the viewport or
     * start past the screen's right edge.
     */
    static void drawSlots() {
        int i = 8;
        Core.getElementRect(Core.rect, 26, 13);
        int i1 = 0;
        int i2 = 0;
        boolean z1 = false;
        Gui.setClipRect(26, 13);
        for (int i3 = 0; i3 < i; i3++) {
            int cellX = Catalog.getSlotScreenX(i, i3);
            int cellY = Catalog.getSlotX(i, i3);
            if (cellX + Core.elementRight(Core.rect, 26, 15, false, 0, 0) >= 0 && Core.screenWidth >= cellX) {
                boolean unlocked = Catalog.isActiveSlot(i3);
                int i4 = 0;
                int iconSet = Catalog.getItemField(i3, 12, 0);
                int iconFrame = Catalog.getItemField(i3, 13, 0);
                Layout.setValue(26, 19, 5, iconSet);
                Layout.setValue(26, 19, 7, iconFrame);
                int i5;
                int i6;
                // Unlocked cells use frames 15 and 20, or 16 and 22 when selected; locked cells
                // use 18 with 21, or 22 when selected, and also show lock element 14 and their
                // label.
                if (unlocked) {
                    if (Core.selectedIndex == i3) {
                        i4 = 1;
                        i5 = 16;
                        i6 = 22;
                    } else {
                        i5 = 15;
                        i6 = 20;
                    }
                } else if (Core.selectedIndex == i3) {
                    i4 = 1;
                    i5 = 18;
                    i6 = 22;
                } else {
                    i5 = 18;
                    i6 = 21;
                }
                Layout.drawSlot(MainCanvas.graphics, 26, i5, false, false, cellX, cellY);
                Layout.drawSlot(MainCanvas.graphics, 26, 19, false, false, cellX, cellY);
                Layout.drawSlot(MainCanvas.graphics, 26, i6, false, false, cellX, cellY);
                drawTroopLevels(i3, 26, 40, cellX, cellY);
                if (!unlocked) {
                    Core.drawElement(26, 14, cellX, cellY);
                    String s = Catalog.getSlotLabel(i3);
                    Core.drawTextAt(MainCanvas.graphics, s, 26, 23, false, cellX, cellY + 1);
                }
                String s = null;
                // Label 98 marks an unlocked item for which canUnlock(i3, 0) is false; otherwise a
                // null string is passed for element 28.
                if (!Catalog.canUnlock(i3, 0) && unlocked) {
                    s = Res.getLabel(98);
                }
                Core.drawTextAt(MainCanvas.graphics, s, 26, 28, false, cellX, cellY);
            }
        }

        Gui.saveTimestamps();
        Core.drawElementOnly(26, 24);
        // The scroll bar uses eight cells of cellWidth + 14 without a spare cell, and the knob
        // follows the same formula as in drawActionList.
        int i3 = (Core.cellWidth + 14) * i;
        Core.getElementRect(Core.rect, 26, 13);
        if (i3 > Core.rect[2]) {
            int i4 = 0;
            int i5 = Core.rect[2] - i3;
            short s = Layout.getSlotValue(26, 24, 5);
            short s1 = Layout.getSlotValue(26, 24, 7);
            int barWidth = Core.sprites[s].getFrameWidth(s1);
            short s2 = Layout.getSlotValue(26, 24, 2);

            short s3 = Layout.getSlotValue(26, 26, 5);
            short s4 = Layout.getSlotValue(26, 26, 7);
            short s5 = Layout.getSlotValue(26, 26, 2);
            int knobWidth = Core.sprites[s3].getFrameWidth(s4);
            Core.drawElement(26, 26, (MainCanvas.abs(Core.listScroll) * ((barWidth - knobWidth) - ((s5 - s2) * 2))) / MainCanvas.abs(i4 - i5), 0);
        }
    }

    /**
     * Stores the secondary row; drawUnitDetails turns current and next into percentages of max, so
     * max must be non-zero when shown is true.
     */
    static void setInfoText(String s, String s1, int i, int i1, int i2, boolean z1) {
        Core.secondaryShown = z1;
        Core.secondaryLabel = s;
        Core.secondaryValue = s1;
        Core.secondaryCurrent = i;
        Core.secondaryMax = i1;
        Core.secondaryNext = i2;
    }

    static boolean canUpgrade(Unit entity) {
        int i = entity.stats[0];
        // A unit at max level cannot upgrade. The main building (type 5) needs advanced mode or
        // stage 52 or later.
        if (isUnitComplete(entity)) {
            return false;
        }
        if (i == 5) {
            if (!isAdvancedMode() && getStage() < 52) {
                return false;
            }
            return true;
        } else if (!isAdvancedMode()) {
            return false;
        } else {
            // Other kinds need advanced mode and a level below the cap from unlockLevels at row
            // refreshCapacity() - 1. With a cap of 4, level 3 may upgrade and level 4 may not; a
            // kind getUnlockLevel cannot find gives -1 and never upgrades.
            int maxLevel = getUnlockLevel(Gui.getItemType(i), Gui.findSlotValue(i), Catalog.refreshCapacity() - 1);
            if (i == 2) {
                return entity.level() < maxLevel;
            }
            return entity.level() < maxLevel;
        }
    }

    /**
     * Drops the panel texts, the entity and the action list, but keeps the primary numbers;
     * callers turn running off first because drawUnitDetails reads detailEntity.
     */
    static void clearUnitState() {
        Core.detailTitle = null;
        Core.detailDescription = null;
        Core.primaryLabel = null;
        Core.primaryValue = null;
        Core.secondaryShown = false;
        Core.secondaryLabel = null;
        Core.secondaryValue = null;
        Core.tertiaryShown = false;
        Core.tertiaryLabel = null;
        Core.tertiaryValue = null;
        Core.detailEntity = null;
        Core.detailButton = -1;
        Core.recordCount = 0;
    }

    /**
     * Draws two level badges at elements i2 and i2 + 2, with their numbers at i2 + 1 and i2 + 3.
     * Levels come from the catalog, except in state 21 outside main mode, where they come from the
     * slot bytes.
     */
    static void drawTroopLevels(int i, int i1, int i2, int i3, int i4) {
        int i5 = 1;
        int i6 = 2;
        int i7 = 3;
        int i8 = 4;
        int firstLevel;
        if (Core.currentState != 21 || isMainMode()) {
            firstLevel = Catalog.getLevelStat(i, 0);
        } else {
            firstLevel = getSlotValue(i, 0);
        }
        // Level 0 shows the empty frames 91 and 93; a level of 1 or more shows frames 90 and 92
        // plus the number.
        if (firstLevel < 1) {
            Layout.setValue(i1, i2, 7, 91);
            Core.drawElement(i1, i2, i3, i4);

        } else {
            Layout.setValue(i1, i2, 7, 90);
            Core.drawElement(i1, i2, i3, i4);
            Core.drawTextAt(MainCanvas.graphics, (new StringBuffer().append("")).append(firstLevel).toString(), i1, i2 + 1, false, i3, i4);
        }
        int secondLevel;
        if (Core.currentState != 21 || isMainMode()) {
            secondLevel = Catalog.getLevelStat(i, 1);
        } else {
            secondLevel = getSlotValue(i, 1);
        }
        if (secondLevel < 1) {
            Layout.setValue(i1, i2 + 2, 7, 93);
            Core.drawElement(i1, i2 + 2, i3, i4);

        } else {
            Layout.setValue(i1, i2 + 2, 7, 92);
            Core.drawElement(i1, i2 + 2, i3, i4);
            Core.drawTextAt(MainCanvas.graphics, (new StringBuffer().append("")).append(secondLevel).toString(), i1, i2 + 3, false, i3, i4);
        }
        // The portrait at i2 + 4 is frame 94 + i when the second level is at least 1, otherwise
        // 104 + i, so item 3 with second level 0 uses frame 107.
        if (secondLevel < 1) {

            Layout.setValue(i1, i2 + 4, 7, 104 + i);
        } else {
            Layout.setValue(i1, i2 + 4, 7, 94 + i);
        }
        Core.drawElement(i1, i2 + 4, i3, i4);
    }

    /**
     * Reads byte 1 or 2 of the slot's four-byte record, i.e. level stat 0 or 1.
     */
    static int getSlotValue(int i, int i1) {
        return Game.slotUnlocks[i * 4 + 1 + i1];
    }

    /**
     * Stores the tertiary row with the same rules as setInfoText.
     */
    static void setDetailLines(String s, String s1, int i, int i1, int i2, boolean z1) {
        Core.tertiaryShown = z1;
        Core.tertiaryLabel = s;
        Core.tertiaryValue = s1;
        Core.tertiaryCurrent = i;
        Core.tertiaryMax = i1;
        Core.tertiaryNext = i2;
    }

    static int getCost(Unit entity) {
        int i = 0;
        // Returns 0 for a null unit, outside active gameplay, or when the group, kind or column
        // lookup fails with -1.
        if (entity == null || !GameFlowController.isGameplayActive()) {
            return i;
        }
        int i1 = entity.stats[0];
        int level = entity.level();
        int i2;

        // The main building reads cost-table row 10, and other kinds read the column mapped from
        // 13; both use the 0-based current row, level - 1.
        if (i1 == 5) {
            i2 = Catalog.getCostTable(10, level - 1);
        } else {
            int group = Gui.getItemType(i1);
            int kind = Gui.findSlotValue(i1);
            int column = Catalog.mapUpgradeIndex(group, 13);
            if (group == -1) {
                return i;
            } else if (kind == -1) {
                return i;
            } else if (column == -1) {
                return i;
            }
            i2 = Catalog.getTableEntry(group, kind, column, level - 1);
        }
        i = i2;
        return i;
    }

    /**
     * Builds the main building's panel entirely from the cost table: row 0 is the title, 7 the
     * description, 8 and 9 the icon, 4 health, and 5 and 6 the two capacities.
     */
    static void buildUnitDetails() {
        String s = Res.getLabel(Catalog.getCostTable(0, 0));

        String s1 = Res.getLabel(Catalog.getCostTable(7, 0));
        int i = Core.detailEntity.maxLevel() - 1;
        int i1 = Core.detailEntity.level() - 1;
        int i2 = i1 + 1;
        int i3 = i2 > i ? i : i2;
        int health = Core.detailEntity.health();
        int maxHealth = Core.detailEntity.maxHealth();
        int nextHealth = Catalog.getCostTable(4, i3);
        int topHealth = Catalog.getCostTable(4, i);
        int iconSet = Catalog.getCostTable(8, 0);
        int iconFrame = Catalog.getCostTable(9, 0);
        boolean z1 = isUnitComplete(Core.detailEntity);
        String s2 = Res.getLabel(103);
        String s3 = Res.getLabel(103);

        String s4 = ":";
        // Language 2 puts a space before the colon.
        if (Core.language == 2) {
            s4 = " :";
        }

        String s5;
        if (z1) {
            s5 = new StringBuffer().append(s2).append(":\n").append(Core.formatNumber(topHealth, Core.language)).toString();

        } else {
            s5 = new StringBuffer().append(s2).append(":\n").append(Core.formatNumber(maxHealth, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(nextHealth - maxHealth, Core.language)).toString();

        }
        String s6;
        // Language 17 shows max/current and table/stored; the other languages show current/max and
        // stored/table.
        if (Core.language == 17) {
            s6 = new StringBuffer().append(s3).append(s4).append("\n").append(Core.formatNumber(maxHealth, Core.language)).append("/").append(Core.formatNumber(health, Core.language)).toString();
        } else {
            s6 = new StringBuffer().append(s3).append(s4).append("\n").append(Core.formatNumber(health, Core.language)).append("/").append(Core.formatNumber(maxHealth, Core.language)).toString();
        }

        showDetailPanel(iconSet, iconFrame, s, s1, s5, s6, maxHealth, topHealth, nextHealth);
        // capacity(1) is compared with row 5 under label 112 and capacity(0) with row 6 under
        // label 111.
        int capacity = Core.detailEntity.capacity(1);
        int cap = Catalog.getCostTable(5, i1);

        int nextCap = Catalog.getCostTable(5, i3);
        int topCap = Catalog.getCostTable(5, i);
        String s7 = Res.getLabel(112);
        String s8 = Res.getLabel(112);
        String s9;
        if (!z1) {
            s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(cap, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(nextCap - cap, Core.language)).toString();

        } else {
            s9 = new StringBuffer().append(s7).append(":\n").append(Core.formatNumber(topCap, Core.language)).toString();

        }
        String s10;
        if (Core.language == 17) {
            s10 = new StringBuffer().append(s8).append(s4).append("\n").append(Core.formatNumber(cap, Core.language)).append("/").append(Core.formatNumber(capacity, Core.language)).toString();

        } else {
            s10 = new StringBuffer().append(s8).append(s4).append("\n").append(Core.formatNumber(capacity, Core.language)).append("/").append(Core.formatNumber(cap, Core.language)).toString();

        }
        setInfoText(s9, s10, cap, topCap, nextCap, true);
        int capacity2 = Core.detailEntity.capacity(0);
        int cap2 = Catalog.getCostTable(6, i1);

        int nextCap2 = Catalog.getCostTable(6, i3);
        int topCap2 = Catalog.getCostTable(6, i);
        String s11 = Res.getLabel(111);
        String s12 = Res.getLabel(111);
        String s13;
        if (z1) {
            s13 = new StringBuffer().append(s11).append(":\n").append(Core.formatNumber(topCap2, Core.language)).toString();

        } else {
            s13 = new StringBuffer().append(s11).append(s4).append(" ").append(Core.formatNumber(cap2, Core.language)).append(" +").append("\\").append(4).append(Core.formatNumber(nextCap2 - cap2, Core.language)).toString();

        }
        String s14;
        if (Core.language == 17) {
            s14 = new StringBuffer().append(s12).append(s4).append("\n").append(Core.formatNumber(cap2, Core.language)).append("/").append(Core.formatNumber(capacity2, Core.language)).toString();

        } else {
            s14 = new StringBuffer().append(s12).append(s4).append("\n").append(Core.formatNumber(capacity2, Core.language)).append("/").append(Core.formatNumber(cap2, Core.language)).toString();

        }
        setDetailLines(s13, s14, cap2, topCap2, nextCap2, true);
    }

    /**
     * Keeps the action list aligned: the scroll returns to 0 when the list, counted with one spare
     * cell, fits element 34. Three entries 50 px wide need (50 + 10) * 4 = 240 px.
     */
    static void handleActionScroll() {
        if (Core.recordCount <= 0) {
            return;
        }
        Core.getElementRect(Core.rect, 19, 34);
        int i = Core.recordCount;
        int i1 = (Core.actionSlotWidth + 10) * (i + 1);
        int i2 = 0;
        if (Input.isPointerMoved() && Core.pressX != Core.pointerX && i2 != 0 && i1 > Core.rect[2]) {
            int i3 = 0;
            int i4 = Core.rect[2] - i1;
            Core.recordScroll = Gui.computeScrollPos(Core.recordScroll, i4, i3, true);
        }
        if (i1 <= Core.rect[2]) {
            Core.recordScroll = 0;
        }
        if (Input.isSelectPressed() && i2 != 0) {
            for (int i3 = 0; i3 < i; i3++) {
                if (Core.isPressed(19, 35, (i3 * ((Core.actionSlotWidth + 10))) + Core.recordScroll, 0)) {
                    Core.recordIndex = i3;
                    Hud.playSound(12);

                    break;
                }
                if (i3 == i - 1) {
                    Core.recordIndex = -1;
                }
            }
            Core.getElementRect(Core.rect, 19, 34);
            if (Core.pointerX > Core.rect[0] + (i * ((Core.actionSlotWidth + 10))) + Core.recordScroll) {
                return;
            }
        }
    }

    static void adjustSlot(int i, int i1) {
        // Adds the signed delta to the count byte, floors it at 0 and saves slot 8, so -1 on a
        // count of 0 stays 0.
        Game.slotUnlocks[i * 4 + 0] += (byte) i1;
        if (Game.slotUnlocks[i * 4 + 0] < 0) {
            Game.slotUnlocks[i * 4 + 0] = 0;
        }
        Res.saveSlot(8);
    }

    /**
     * Stores the title, description and primary row; drawUnitDetails divides by the maximum i1, so
     * it must be non-zero.
     */
    static void setPanelText(String s, String s1, String s2, String s3, int i, int i1, int i2) {
        Core.detailTitle = s;

        Core.detailDescription = s1;
        Core.primaryLabel = s2;
        Core.primaryValue = s3;
        Core.primaryCurrent = i;

        Core.primaryMax = i1;
        Core.primaryNext = i2;
    }

    public static void onTick() {
    }

    /**
     * Paints the troop list once per invalidation: background, a tab for the mode, button columns
     * and the count of ready units against total upkeep, which language 17 shows the other way
     * round.
     */
    static void drawUpgradeScreen() {
        if (!Core.screenDrawn) {
            Layout.drawSlot(MainCanvas.graphics, 18, 0, false, false, 0, 0);
            GameScreens.drawColumn(MainCanvas.graphics, 18, 1, 2, -1, false);
            if (isMainMode()) {
                Layout.drawSlot(MainCanvas.graphics, 18, 3, false, false, 0, 0);
            } else {
                Layout.drawSlot(MainCanvas.graphics, 18, 4, false, false, 0, 0);
            }
            // Outside advanced mode, field 14 of element 15 is set to 1 and field 13 of element 16
            // to 0 before the columns are drawn.
            if (!isAdvancedMode()) {
                Layout.setValue(18, 15, 14, 1);
                Layout.setValue(18, 16, 13, 0);
            }
            GameScreens.drawColumn(MainCanvas.graphics, 18, 27, 32, Core.focusedButton, true);
            GameScreens.drawColumn(MainCanvas.graphics, 18, 15, 17, Core.focusedButton, true);
            if (isMainMode()) {
                GameScreens.drawColumn(MainCanvas.graphics, 18, 42, 42, Core.focusedButton, true);
            }
            drawSlotList();
            String s;
            if (Core.language == 17) {
                s = new StringBuffer().append(Res.getLabel(113)).append(": ").append(countReadyUnits()).append("/").append(Catalog.getTotalUpkeep()).toString();
            } else {
                s = new StringBuffer().append(Res.getLabel(113)).append(": ").append(Catalog.getTotalUpkeep()).append("/").append(countReadyUnits()).toString();
            }
            Core.drawText(MainCanvas.graphics, s, 18, 18);
            if (!Core.screenDrawn) {
                // Pages hold three entries: with n entries, ((n + 2) / 3) - 1 is raised by one
                // when its triple falls below n + 1. n = 4 gives 2 pages, and both n = 0 and n = 3
                // give 1.
                int i = ((Catalog.countActiveSlots() + 2) / 3) - 1;
                if ((i * 3) < (Catalog.countActiveSlots() + 1)) {
                    i++;
                }
                Input.drawPageDots(Core.highlightIndex / 3, i, 0, 111);

            }
        }
        Core.screenDrawn = true;
        // The arrows and element 48 are drawn every frame, and only when more than one entry is
        // listed.
        if (Catalog.countActiveSlots() > 1) {
            Core.drawElement(18, 22, 0, 0);
            Core.drawElement(18, 23, 0, 0);
        }
        if (Catalog.countActiveSlots() > 1) {
            Core.drawElement(18, 48, 0, 0);
        }
    }

    public static void setFading(boolean z1) {
        Core.fading = z1;
    }

    /**
     * Returns unlockLevels for the unit's index at row i2, or -1 when Core.unitIndex finds no
     * unit.
     */
    static int getUnlockLevel(int i, int i1, int i2) {
        int i3 = -1;
        int index = Core.unitIndex(i, i1);
        if (index >= 0) {
            i3 = Core.unlockLevels[index][i2];
        }
        return i3;
    }

    public static boolean isFading() {
        return Core.fading;
    }

    static void updateUpgradeScreen() {
        // Button 15 replaces the current state with state 20 and selects the first type 2 unit in
        // the catalog; button 31, also used for the back key, goes to state 14.
        Core.focusedButton = Hud.getSlotValue(18, 15, 33);
        boolean released = Input.isSelectPressed();
        if (GameFlowController.isBackPressed()) {
            released = true;
            Core.focusedButton = 31;
        }
        if (Core.focusedButton != -1 && released) {
            switch (Core.focusedButton) {
                case 15:
                    GameFlowController.popState();
                    GameFlowController.changeState(20);
                    Catalog.selectUnit(Entity.findByType(2));
                    Hud.playSound(28);
                    break;
                case 31:
                    GameFlowController.changeState(14);
                    Hud.playSound(28);
                    break;
            }
            Core.focusedButton = -1;
        }
        // Pressing element 46 returns to main mode and rebuilds the grid; the sound plays only
        // when the mode actually changes.
        if (Input.isSelectPressed() && Hud.getSlotValue(18, 46, 46) == 46) {
            if (Core.listMode != 0) {
                Hud.playSound(28);
            }
            Core.listMode = 0;
            initMenuLayout();
        }
        updateCursorScroll();
    }

    static void handleInventoryScreen(int i) {
        // Phase 0 starts in main mode with a fresh grid and sets field 12 of element 22 to 1 when
        // the selection is the first slot.
        if (i == 0) {
            Core.screenDrawn = false;
            Core.listMode = 0;
            initMenuLayout();
            if (Core.selectedIndex == 0) {
                Layout.setValue(18, 22, 12, 1);
            }
            Core.fullRedraw = true;
        }

        if (i == 1) {
            Catalog.tickTimer();
            // Input goes to at most one handler, in priority order: pending action, transition
            // dialog, open catalog menu, then the list itself.
            if (Gui.isActionPending()) {
                Gui.confirmSelection();
            } else if (Gui.isTransitionPending()) {
                Gui.handleMenuSelection();
            } else if (Catalog.isMenuOpen()) {
                Catalog.handleSelectionChoice();
            } else {
                updateUpgradeScreen();
            }
        }
        if (i == 2) {
            // The list is drawn only while nothing covers it. The catalog panel is drawn when the
            // menu is open, the action panel unless a transition is pending, and the dialog last.
            if (!(Gui.isActionPending() || Gui.isTransitionPending() || Catalog.isMenuOpen())) {
                drawUpgradeScreen();
            }
            if (!(Gui.isActionPending() || Gui.isTransitionPending() || !Catalog.isMenuOpen())) {
                Catalog.drawDetailPanel();
            }
            if (Gui.isActionPending()) {
                if (!Gui.isTransitionPending()) {
                    Gui.drawActionPanel();
                }
            } else if (Gui.isTransitionPending()) {
                Gui.drawDialog2();
            }
            Core.fullRedraw = false;
        }
        // Phase 3 marks the panel, header and footer for repaint; phase 4 requests a full redraw.
        if (i == 3) {
            Core.detailDirty = true;
            Core.redrawHeader = true;
            Core.redrawFooter = true;
            Core.screenDrawn = false;
        }
        if (i == 4) {
            Core.fullRedraw = true;
        }
    }

    /**
     * Same search as indexOfPrimaryKey but over Core.decorationSpriteIds; the first match wins,
     * and -1 means absent.
     */
    public static int indexOfSecondaryKey(int i) {
        for (int i1 = 0; i1 < Core.decorationSpriteIds.length; i1++) {
            if (i == (Core.decorationSpriteIds[i1])) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Draws each listed entry of the troop grid, mapping positions to slots through findUnitSlot.
     */
    static void drawSlotList() {
        int count;
        if (isMainMode()) {
            count = Catalog.countActiveSlots();
        } else {
            count = countActiveSlots();
        }
        if (count <= 0) {
            return;
        }
        Core.getElementRect(Core.rect, 18, 5);
        int i = 0;
        int i1 = 0;
        Gui.setClipRect(18, 5);
        for (int i2 = 0; i2 < count; i2++) {
            int i3 = -1;
            int cellX = Catalog.getSlotScreenX(count, i2);
            int cellY = Catalog.getSlotX(count, i2);
            int slot = findUnitSlot(i2);
            // Button hover is tested only while select is not pressed; otherwise no button is
            // shown as focused.
            if (!Input.isSelectPressed()) {
                i3 = Game.readLayout(18, 11, 13, cellX, cellY);
            }
            int iconSet = Catalog.getItemField(slot, 12, 0);
            int iconFrame = Catalog.getItemField(slot, 13, 0);
            Layout.setValue(18, 10, 5, iconSet);
            Layout.setValue(18, 10, 7, iconFrame);
            Layout.drawSlot(MainCanvas.graphics, 18, 6, false, false, cellX, cellY);
            int i4;
            // The highlighted entry uses frame 7 instead of 6. Main mode adds buttons 11 and 12,
            // and advanced mode adds 13 and 14.
            if (Core.highlightIndex == i2) {
                i4 = 7;
            } else {
                i4 = 6;
            }
            Layout.drawSlot(MainCanvas.graphics, 18, i4, false, false, cellX, cellY);
            Layout.drawSlot(MainCanvas.graphics, 18, 10, false, false, cellX, cellY);
            String s;
            if (isMainMode()) {
                s = new StringBuffer().append("").append(Catalog.getUnitStock(slot)).toString();
            } else {
                s = new StringBuffer().append("").append(getSlotCount(slot)).toString();
            }
            Core.drawTextAt(MainCanvas.graphics, s, 18, 9, false, cellX, cellY);

            if (isMainMode()) {
                Core.drawButtonRange(MainCanvas.graphics, 18, 11, 12, i3, true, cellX, cellY);
            }
            if (isAdvancedMode()) {
                Core.drawButtonRange(MainCanvas.graphics, 18, 13, 14, i3, true, cellX, cellY);
            }

            drawTroopLevels(slot, 18, 36, cellX, cellY);
        }

        Gui.saveTimestamps();
        // The grid's scroll bar uses count cells of cellWidth + 14 and the same knob formula as
        // drawActionList.
        int i2 = (Core.cellWidth + 14) * count;
        Core.getElementRect(Core.rect, 18, 5);
        if (i2 > Core.rect[2]) {
            Core.drawElementOnly(18, 19);
            int i3 = 0;
            int i4 = Core.rect[2] - i2;
            short s = Layout.getSlotValue(18, 19, 5);
            short s1 = Layout.getSlotValue(18, 19, 7);
            int barWidth = Core.sprites[s].getFrameWidth(s1);
            short s2 = Layout.getSlotValue(18, 19, 2);

            short s3 = Layout.getSlotValue(18, 21, 5);
            short s4 = Layout.getSlotValue(18, 21, 7);
            short s5 = Layout.getSlotValue(18, 21, 2);
            int knobWidth = Core.sprites[s3].getFrameWidth(s4);
            Core.drawElement(18, 21, (MainCanvas.abs(Core.listScroll) * ((barWidth - knobWidth) - ((s5 - s2) * 2))) / MainCanvas.abs(i3 - i4), 0);
        }
    }

    /**
     * Phase handler for the item upgrade screen on layer 26; phase 0 resets the grid and the
     * selection to slot 0.
     */
    static void moveScene(int i) {
        if (i == 0) {
            initLayout();
            Core.fullRedraw = true;
            Core.selectedIndex = 0;
            Core.screenDrawn = false;
        }

        if (i == 1) {
            Catalog.tickTimer();
            // Input follows the same priority as handleInventoryScreen, falling back to
            // handleMenuInput.
            if (Gui.isActionPending()) {
                Gui.confirmSelection();
            } else if (Gui.isTransitionPending()) {
                Gui.handleMenuSelection();
            } else if (Catalog.isMenuOpen()) {
                Catalog.handleSelectionChoice();
            } else {
                handleMenuInput();
            }
        }

        if (i == 2) {
            if (!(Catalog.isMenuOpen() || Gui.isActionPending() || Gui.isTransitionPending())) {
                drawInventory();
            }
            if (!(Gui.isActionPending() || Gui.isTransitionPending() || !Catalog.isMenuOpen())) {
                Catalog.drawDetailPanel();
            }
            // A pending transition dialog replaces the action panel in the draw order.
            if (!Gui.isTransitionPending()) {
                if (Gui.isActionPending()) {
                    Gui.drawActionPanel();
                }
            } else {
                Gui.drawDialog2();
            }
            Core.fullRedraw = false;
        }
        if (i == 3) {
            Core.detailDirty = true;
            Core.redrawHeader = true;
            Core.redrawFooter = true;
            Core.screenDrawn = false;
        }
        if (i == 4) {
            Core.fullRedraw = true;
        }
    }

    static void playAnim(int i) {
        // Needs a non-null stageAnim and restarts it on animation i.
        Core.stageAnim.resetAnim(i, -1);
    }

    static boolean isUnitComplete(Unit entity) {
        // A unit counts as complete at or above its maximum level, which hides next-level bars and
        // blocks upgrades.
        return entity.level() >= entity.maxLevel();
    }

    public static int inverseScalePercent(int i) {
        return (i * (100 - getScalePercent())) / 100;
    }

    static void drawCurrentSlot() {
        // Without a running timer only the text of element 29 is shown.
        if (!Catalog.isTimerRunning()) {
            Layout.showText(26, 29);
            return;
        }
        int iconSet = Catalog.getItemField(Game.upgradeItem, 17, 0);
        int iconFrame = Catalog.getItemField(Game.upgradeItem, 18, 0);
        Layout.setValue(26, 11, 5, iconSet);
        Layout.setValue(26, 11, 7, iconFrame);
        Core.showElement(26, 12);
        Layout.setValue(26, 12, 7, -1);
        drawRange(MainCanvas.graphics, 26, 10, 12);
        String s = Res.getLabel(226);

        int nameId = Catalog.getItemField(Game.upgradeItem, 0, 0);
        // Template 226 gets three parts. Languages 15 and 3 put the name in the middle, 16 last,
        // and the others first; level index 0 or 1 fills the other parts with label 225 and the
        // next level number.
        String[] parts = new String[3];
        if (Core.language == 15 || Core.language == 3) {
            if (Core.language == 3) {
                parts[1] = new StringBuffer().append(" ").append(Res.getLabel(nameId)).toString();
            } else {
                parts[1] = Res.getLabel(nameId);
            }
        } else if (Core.language == 16) {
            parts[2] = new StringBuffer().append(" ").append(Res.getLabel(nameId)).toString();
        } else {
            parts[0] = new StringBuffer().append(Res.getLabel(nameId)).append(" ").toString();
        }
        if (Game.upgradeLevelIndex == 1 || Game.upgradeLevelIndex == 0) {
            int i = 1;
            if (Core.language == 15 || Core.language == 3) {
                parts[0] = Res.getLabel(225);
                parts[2] = new StringBuffer().append(" ").append(Catalog.getLevelStat(Game.upgradeItem, 1) + 1).toString();
            } else if (Core.language == 16) {
                parts[0] = Res.getLabel(225);
                parts[1] = new StringBuffer().append(" ").append(Catalog.getLevelStat(Game.upgradeItem, 1) + 1).append(" ").toString();
            } else {
                parts[1] = new StringBuffer().append(Res.getLabel(225)).append(" ").toString();
                parts[2] = new StringBuffer().append("").append(Catalog.getLevelStat(Game.upgradeItem, 1) + 1).toString();
            }
        }
        String s1 = Gui.fillPlaceholders(s, parts);

        Core.drawText(MainCanvas.graphics, s1, 26, 39);
        if (Game.upgradeLevelIndex == 0 || Game.upgradeLevelIndex == 1) {
            int level = Catalog.getLevelStat(Game.upgradeItem, Game.upgradeLevelIndex);
            int i = level + 1;
            int i1 = 3;
            String s2 = Res.getLabel(103);

            // Field 3 of the item at the current and next level gives the stat line, for example
            // 40 + \4 5 for values 40 and 45.
            int current = Catalog.getItemField(Game.upgradeItem, i1, level);
            int next = Catalog.getItemField(Game.upgradeItem, i1, i);
            String s3 = new StringBuffer().append(s2).append(": ").append(current).append("+").append("\\").append(4).append(next - current).toString();

            Core.drawText(MainCanvas.graphics, s3, 26, 30);
        }
        Core.drawElementOnly(26, 37);
        int total = Catalog.getBuildTime(Game.upgradeItem, Game.upgradeLevelIndex);
        // Elapsed seconds drive the bar and the countdown: 150 of 600 gives 25% and 450 left.
        // total must be non-zero.
        int i = (int) (Input.getGameTime() / 1000L - Game.upgradeStartTime);

        int i1 = total - i;
        Hud.startTransition(26, 31, 32, (i * 100) / total);
        String s2 = Core.formatTime(i1, true);
        Core.drawText(MainCanvas.graphics, s2, 26, 38);
        Core.drawButton(26, 33, 33 == Core.focusedButton, false);
        // The premium price shown here comes from the same getCodedValue call that handleMenuInput
        // charges.
        String s3 = GameLogic.colorize(Core.formatNumber(GameLogic.getCodedValue(i1, total), Core.language), 2);
        Core.drawText(MainCanvas.graphics, s3, 26, 36);
        String s4 = Res.getLabel(91);
        Core.drawText(MainCanvas.graphics, s4, 26, 34);
        Core.drawLabel(MainCanvas.graphics, 26, 35);
    }

    static void onStageChanged() {
        // From stage 58 on, the tutorial is over: progressDone turns on advanced mode and the
        // stage animation is dropped.
        if (Core.stage >= 58) {
            Game.progressDone = true;
            clearScene();
        }
        // Free stages save slots 7, 4 and 8, plus the level info when gameplay is active in state
        // 14.
        if (isFreeStage()) {
            Res.saveSlot(7);
            if (GameFlowController.isGameplayActive() && Core.currentState == 14) {
                GameFlowController.saveLevelInfo();
            }
            Res.saveSlot(4);
            Res.saveSlot(8);
        }
    }

    static boolean addProgress(int i) {
        boolean z1 = false;
        // Gains nothing at level 100. A gain reaching the threshold pays the three rewards from
        // the old row, subtracts the cost and raises the level by one. Cost 100, with 90 held and
        // 250 gained, leaves 240 even if that exceeds the next cost. Slot 11 is saved on every
        // call.
        if (isMaxLevel()) {
            return z1;
        }

        Game.experience += i;
        int cost = getNextCost();

        if (Game.experience >= cost) {
            GameLogic.applyDelta(0, getTableValue(Core.playerLevel, 1));
            GameLogic.applyDelta(1, getTableValue(Core.playerLevel, 2));
            GameLogic.applyDelta(2, getTableValue(Core.playerLevel, 3));
            Game.experience -= cost;
            Core.playerLevel++;
            LevelLoader.addSlotValue(10, 1);
            // A level-up switches to state 24, and the call returns true.
            GameFlowController.changeState(24);
            z1 = true;
        }

        Res.saveSlot(11);
        return z1;
    }

    public static String getKeyLabel(int i) {
        String s = "";
        // Keys 0-25 are letters. The alternate layout shifted takes the last 26 entries of
        // altKeys, so with 52 entries key 3 reads index 29.
        if (i >= 0 && i <= 25) {
            if (Core.altLayout) {
                if (Core.shiftOn) {
                    s = Core.altKeys[i + Core.altKeys.length - 26];
                } else {
                    s = Core.altKeys[i];
                }
            } else {
                s = Core.letterKeys[i];
            }
        } else if (i >= 26 && i <= 30) {
            if (i == 28 && Core.altLayout) {
                s = "abc";
            } else if (i == 26 && Core.altLayout) {
                if (Core.shiftOn) {
                    s = "2/2";
                } else {
                    s = "1/2";
                }
            } else {
                s = Core.specialKeys[i - 26];
            }
        }
        // Shift upper-cases labels of keys 0 to 26, and a type 0 keyboard prefixes return with a
        // \3 code.
        if (s != "" && Core.shiftOn && i <= 26) {
            s = s.toUpperCase();
        }
        if (Core.keyboardType == 0) {
            if (s.equals("return")) {
                s = new StringBuffer().append("\\3").append(s).toString();
            }
        }
        return s;
    }

    public static void resetMode() {
        Core.keyboardOpen = false;
        Core.keyboardType = -1;
        Core.shiftOn = false;
    }

    /**
     * Returns the unit's reason label; a %s in it becomes the first 1-based position among ten
     * whose lookup value exceeds the unit's level, or 10. Values 1, 1, 2, 3 at level 2 give 4.
     */
    static String getUnitText(int i, int i1) {
        String s = Res.getLabel(Catalog.getSecondaryValue(i, i1));

        if (s.indexOf("%s") == -1) {
            return s;
        }
        int i2 = 10;

        int level = Core.detailEntity.level();
        int i3 = 0;
        for (int i4 = 0; i4 < 10; i4++) {
            if (Gui.lookupValue(i, i1, i4) > level) {
                i2 = i4 + 1;
                break;
            }
        }
        return Core.replaceToken(s, new StringBuffer().append("").append(i2).toString());
    }

    static Unit getDefaultUnit() {
        return Entity.findByType(2);
    }

    public static void initDefaults() {
        // Resets scaling to 100% with a ratio of 100, and full overlay alpha.
        Core.scaleChanged = false;
        Core.scalePercent = 100;
        Core.previousScale = Core.scalePercent;
        Core.scaleRatio = Core.scalePercent;
        Core.overlayAlpha = 255;
    }

    static boolean isMaxLevel() {
        return Core.playerLevel >= 100;
    }

    /**
     * Per-tick tutorial upkeep: counts the ticks the attack on the town (the replay that button
     * 66 starts at step type 17) has run in the current stage, which stage 7 and step type 17
     * wait on, and drops the stage prompt once its text has run out.
     */
    static void updateHints() {
        // stageTime advances only while the game is busy, so the second and third-of-a-second
        // waits in advanceState pause otherwise; a null prompt is what type 1 stages wait for.
        if (GameFlowController.isGameBusy()) {
            Core.stageTime++;
        }
        if (Core.stagePrompt != null) {
            Core.stagePrompt.update();
            if (!Core.stagePrompt.isLoaded()) {
                Core.stagePrompt = null;
            }
        }
    }

}
