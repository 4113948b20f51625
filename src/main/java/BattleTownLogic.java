/**
 * Runs a production building screen. Up to four production queues, each bound to one building's
 * team, hold up to eight (item, amount) entries that become spawned units over time. Alongside
 * them sit per-item stock, per-stat levels and a single upgrade timer. Item data comes from a
 * 40-field-per-level item table and from per-type unit tables that loadData reads once; most
 * stored numbers are written through Player.identityCopy and read through Player.identityValue.
 * handleState20Message drives each frame: state 1 advances production and the upgrade timer, then
 * routes input to the upgrade panel or the main screen, and state 2 draws whichever is active.
 * Queue rows are kept packed from the front, so checks on the head entry stay valid, and
 * findUnitSlot needs selectUnit to have bound Game.selectedBuilding to a queue first.
 */
public class BattleTownLogic {

    /**
     * Levels sit in the item's four-value block of cachedValues, after the stock at index 0, so
     * stat 0 reads index 1 and stat 1 reads index 2.
     */
    static final int getLevelStat(int item, int stat) {
        return getCachedValue(item, 1 + stat);
    }

    /**
     * Reads row 0 of the column that mapUpgradeIndex gives for stat 7, which is column 11 for
     * types 1 to 3.
     */
    static int getScaledStat(int type, int level) {
        return getTableEntry(type, level, mapUpgradeIndex(type, 7), 0);
    }

    /**
     * A slot is active when Game.isItemUnlocked reports the item unlocked for the selected
     * building; drawBattleMenu and tryUpgrade both gate on this.
     */
    static final boolean isActiveSlot(int item) {
        return Game.isItemUnlocked(Game.selectedBuilding, item);
    }

    /**
     * Level 5 is the top: canUnlock refuses further upgrades once a stat reaches it, and
     * drawDetailPanel uses the same limit as maxLevel.
     */
    static final boolean isAtMaxTier(int item, int stat) {
        return getLevelStat(item, stat) >= 5;
    }

    /**
     * The table load runs only while Game.unitTables is null, so repeated calls leave the loaded
     * tables in place.
     */
    static void loadData() {
        if (Game.unitTables == null) {
            Game.unitTables = new int[6][][];

            // Every read below comes from the pack opened here, so closePack must stay last; the
            // two LevelLoader calls are made while the pack is open, between reads, and should
            // keep that place.
            Screen.openPack("/5");
            Game.unitTables[0] = (int[][]) Screen.readPackTable(3);
            Game.unitTables[1] = (int[][]) Screen.readPackTable(4);
            Game.unitTables[2] = (int[][]) Screen.readPackTable(5);
            Game.unitTables[3] = (int[][]) Screen.readPackTable(6);
            Game.unitTables[4] = (int[][]) Screen.readPackTable(7);
            Game.unitTables[5] = (int[][]) Screen.readPackTable(8);
            // The six unit tables are decoded together after all six are read; tables 14, 12 and
            // 24 are each decoded right after their own read, and the rest are used as read.
            Game.decodeTableSet(Game.unitTables);
            Game.levelTable = (int[][]) Screen.readPackTable(9);
            Game.thresholdTable = (int[][]) Screen.readPackTable(10);
            Game.costTable = (int[][]) Screen.readPackTable(11);
            Game.resTable14 = (int[][]) Screen.readPackTable(14);
            Game.decodeTable(Game.resTable14);
            Game.resTable15 = (int[][]) Screen.readPackTable(15);
            // Table 15 is read a second time into its own field.
            Game.resTable15Copy = (int[][]) Screen.readPackTable(15);
            Game.lookupTable = (int[][]) Screen.readPackTable(20);
            Game.itemTable = (int[][]) Screen.readPackTable(12);
            Game.decodeTable(Game.itemTable);
            Core.unlockLevels = (int[][]) Screen.readPackTable(18);
            Core.stageTable = (int[][]) Screen.readPackTable(13);
            Core.xpTable = (int[][]) Screen.readPackTable(16);
            Core.unlockCounts = (int[][]) Screen.readPackTable(17);
            Game.resTable19 = (int[][]) Screen.readPackTable(19);
            Game.resTable24 = (int[][]) Screen.readPackTable(24);
            Game.decodeTable(Game.resTable24);
            Game.resTable25 = (int[][]) Screen.readPackTable(25);
            LevelLoader.loadTables();
            Game.resTable40 = (int[][]) Screen.readPackTable(40);
            LevelLoader.loadMapData();
            Screen.closePack();
        }

        // The status table is built separately, also only once, by copying the five defaults
        // before Player.placeholderArray is applied; getStatusLookup reads entries back through
        // Player.identityValue.
        if (Game.statusTable == null) {
            Game.statusTable = new int[5];

            for (int index = 0; index < 5; ++index) {
                Game.statusTable[index] = Game.statusDefaults[index];
            }

            Player.placeholderArray(Game.statusTable);
        }
    }

    /**
     * Gives the vertical coordinate of a slot, which drawBattleMenu uses as slotY. When all slots
     * fit the grid, the layout is row-major and the row advances every gridColumns slots;
     * otherwise it is column-major and wraps every gridRows slots. With the 4 by 1 grid from
     * initLayout and 8 slots, the second branch runs and each slot gets y = gridOffsetY.
     */
    static final int getSlotX(int slotCount, int slot) {
        int position;
        if (slotCount <= Game.gridColumns * Game.gridRows) {
            position = slot / Game.gridColumns * (Game.cellHeight + 10) + Game.gridOffsetY;
        } else {
            position = slot % Game.gridRows * (Game.cellHeight + 10) + Game.gridOffsetY;
        }

        return position;
    }

    /**
     * Translates a stat number into the column of that type's unit-table row, because each of the
     * six types orders its columns differently. A type outside 0 to 5, or a stat the type does not
     * list, yields -1. Types 1 to 3 agree on stats 0 to 11 and differ only for stats 12 and 13;
     * type 5 lists no stat 7 or 8 and sends stat 9 to column 8.
     */
    static final int mapUpgradeIndex(int type, int stat) {
        if (type >= 0 && type < 6) {
            int column = -1;
            switch (type) {
                case 0:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 5;
                    } else if (stat == 2) {
                        column = 6;
                    } else if (stat == 3) {
                        column = 3;
                    } else if (stat == 4) {
                        column = 4;
                    } else if (stat == 5) {
                        column = 7;
                    } else if (stat == 6) {
                        column = 8;
                    }
                    break;
                case 1:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 5;
                    } else if (stat == 2) {
                        column = 6;
                    } else if (stat == 3) {
                        column = 3;
                    } else if (stat == 4) {
                        column = 4;
                    } else if (stat == 5) {
                        column = 8;
                    } else if (stat == 6) {
                        column = 9;
                    } else if (stat == 7) {
                        column = 11;
                    } else if (stat == 8) {
                        column = 10;
                    } else if (stat == 9) {
                        column = 2;
                    } else if (stat == 10) {
                        column = 1;
                    } else if (stat == 11) {
                        column = 7;
                    } else if (stat == 12) {
                        column = 13;
                    } else if (stat == 13) {
                        column = 14;
                    }
                    break;
                case 2:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 5;
                    } else if (stat == 2) {
                        column = 6;
                    } else if (stat == 3) {
                        column = 3;
                    } else if (stat == 4) {
                        column = 4;
                    } else if (stat == 5) {
                        column = 8;
                    } else if (stat == 6) {
                        column = 9;
                    } else if (stat == 7) {
                        column = 11;
                    } else if (stat == 8) {
                        column = 10;
                    } else if (stat == 9) {
                        column = 2;
                    } else if (stat == 10) {
                        column = 1;
                    } else if (stat == 11) {
                        column = 7;
                    } else if (stat == 12) {
                        column = 17;
                    } else if (stat == 13) {
                        column = 18;
                    }
                    break;
                case 3:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 5;
                    } else if (stat == 2) {
                        column = 6;
                    } else if (stat == 3) {
                        column = 3;
                    } else if (stat == 4) {
                        column = 4;
                    } else if (stat == 5) {
                        column = 8;
                    } else if (stat == 6) {
                        column = 9;
                    } else if (stat == 7) {
                        column = 11;
                    } else if (stat == 8) {
                        column = 10;
                    } else if (stat == 9) {
                        column = 2;
                    } else if (stat == 10) {
                        column = 1;
                    } else if (stat == 11) {
                        column = 7;
                    } else if (stat == 12) {
                        column = 14;
                    } else if (stat == 13) {
                        column = 15;
                    }
                    break;
                case 4:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 3;
                    } else if (stat == 2) {
                        column = 4;
                    } else if (stat == 3) {
                        column = 1;
                    } else if (stat == 4) {
                        column = 2;
                    } else if (stat == 5) {
                        column = 5;
                    } else if (stat == 6) {
                        column = 6;
                    }
                    break;
                case 5:
                    if (stat == 0) {
                        column = 0;
                    } else if (stat == 1) {
                        column = 4;
                    } else if (stat == 2) {
                        column = 5;
                    } else if (stat == 3) {
                        column = 2;
                    } else if (stat == 4) {
                        column = 3;
                    } else if (stat == 5) {
                        column = 6;
                    } else if (stat == 6) {
                        column = 7;
                    } else if (stat == 9) {
                        column = 8;
                    }
                    break;
                default:
                    break;
            }

            return column;
        } else {
            return -1;
        }
    }

    /**
     * True when the head entry of the selected building's queue has no units left, which means the
     * whole row is empty.
     */
    static final boolean isSelectedDepleted() {
        return isSlotEmpty(findUnitSlot(Game.selectedBuilding));
    }

    /**
     * Compares the item's field 1 requirement at level 0 with Unit.maxCapacityOf(2); equal values
     * pass.
     */
    static final boolean hasEnoughGold(int item) {
        int maxCapacity = Unit.maxCapacityOf(2);
        return getItemField(item, 1, 0) <= maxCapacity;
    }

    /**
     * Completes the running upgrade by raising the stored level of Game.upgradeItem for
     * Game.upgradeLevelIndex by one, then clears the timer and saves. tickTimer calls it when time
     * runs out, and handleSelectionChoice calls it when the player pays to finish early.
     */
    static final void resetBattle() {
        int level = getCachedValue(Game.upgradeItem, 1 + Game.upgradeLevelIndex);
        setCachedValue(Game.upgradeItem, 1 + Game.upgradeLevelIndex, level + 1);
        // Raising stat 0 also writes the same new level into stat 1's slot, so the two move
        // together; e.g. item 3 at level 2 stores 3 at cachedValues indices 13 and 14.
        if (Game.upgradeLevelIndex == 0) {
            setCachedValue(Game.upgradeItem, 2, level + 1);
        }

        // clearSelection must come after the level read above, because it resets the upgrade item
        // and index to -1.
        clearSelection();
        Util.saveSlot(8);
        // Sets the panel's single focusable element: 26, which handleSelectionChoice treats as the
        // upgrade action, while another level can still be unlocked, otherwise 42.
        if (!canUnlock(Game.selectedItem, 0)) {
            Game.menuItems = new int[]{42};
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;
            Game.focusedElement = Game.menuItems[Game.selectedIndex];
        } else {
            Game.menuItems = new int[]{26};
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;
            Game.focusedElement = Game.menuItems[Game.selectedIndex];
        }
    }

    /**
     * Counts item kinds 0 to 7 that have positive stock, not the number of units.
     */
    static final int countActiveSlots() {
        int count = 0;

        for (int item = 0; item < 8; ++item) {
            if (getUnitStock(item) > 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Game.confirmMode doubles as the open flag of the upgrade panel; setMenuOpen writes it.
     */
    static final boolean isMenuOpen() {
        return Game.confirmMode;
    }

    /**
     * Reads field 2 at the level after the current one and treats zero or negative entries as a
     * requirement of 1.
     */
    static final int getRequiredCount(int item, int stat) {
        int required = getItemField(item, 2, getLevelStat(item, stat) + 1);
        return required < 1 ? 1 : required;
    }

    /**
     * Takes one unit of the item out of the selected building's queue, from the first entry that
     * holds it with a positive amount, and saves the queues.
     */
    static final void consumeUnit(int item) {
        int queue = findUnitSlot(Game.selectedBuilding);
        int entry = 0;

        while (entry < 8) {
            // A queue row holds the owner team at 0 and the head start time at 1, then eight
            // pairs: amount at 2 + 2 * entry and item at 3 + 2 * entry.
            if (Game.productionQueues[queue][3 + entry * 2] != item || Game.productionQueues[queue][2 + entry * 2] <= 0L) {
                ++entry;
                continue;
            }

            Game.productionQueues[queue][2 + entry * 2] -= 1L;
            // Read after the decrement, so 0 here means the entry was used up and is about to be
            // removed.
            int remaining = (int) Game.productionQueues[queue][2 + entry * 2];
            if (Game.productionQueues[queue][2 + entry * 2] <= 0L) {
                // shift the following entries one place forward
                for (int index = 4 + entry * 2; index < 18; index += 2) {
                    // The loop reads up to index 17, so the last pair is copied into 14 and 15
                    // before it is cleared below; e.g. removing entry 1 moves entries 2 to 7 into
                    // 1 to 6.
                    Game.productionQueues[queue][index - 2] = Game.productionQueues[queue][index];
                    Game.productionQueues[queue][index - 1] = Game.productionQueues[queue][index + 1];
                }

                // Clearing the final pair leaves the row packed, with no copy of the old tail
                // entry.
                Game.productionQueues[queue][16] = 0L;
                Game.productionQueues[queue][17] = 0L;
            }

            // When the emptied entry was the head, the next entry becomes the head and its build
            // time restarts from now.
            if (!isSlotEmpty(queue) && entry == 0 && remaining == 0) {
                Game.productionQueues[queue][1] = MenuLogic.getGameTime() / 1000L;
            }
            break;
        }

        Util.saveSlot(6);
    }

    /**
     * The cost table is one flat row with 11 items per level, so item 4 at level 2 reads index 26.
     */
    static final int getCostTable(int item, int level) {
        return Game.costTable[0][level * 11 + item];
    }

    /**
     * Draws the strip of eight item slots with icon, price, lock state and queued marker. It draws
     * when the screen is not yet drawn, and on every frame in non-advanced mode while highlightId
     * is 22.
     */
    static final void drawBattleMenu() {
        // && binds before ||, so the test reads (not advanced and highlight 22) or not yet drawn.
        if (!ScreenFlow.isAdvancedMode() && Game.highlightId == 22 || !Game.screenDrawn) {
            // A partial redraw repaints only element 34; a full draw paints both background
            // columns.
            if (Game.screenDrawn) {
                Game.drawLayoutItem(11, 34);
            } else {
                GameScreens.drawColumn(Screen.graphics, 11, 25, 34, -1, false);
                GameScreens.drawColumn(Screen.graphics, 11, 84, 87, -1, false);
            }

            if (ScreenFlow.isAdvancedMode()) {
                Game.drawElementAt(11, 78, 0, 0);
                Game.drawElementAt(11, 77, 0, 0);
            }

            int slotCount = 8;
            Game.getElementRect(Game.rectBuffer, 11, 35);
            int columnIndex = 0;
            int rowIndex = 0;
            int drawnCount = 0;
            Overlay.setClipRect(11, 35);
            Layout.setTableSize(true, slotCount);

            for (int slot = 0; slot < slotCount; ++slot) {
                Layout.setCursor(0, slot);
                int slotX = getSlotScreenX(slotCount, slot);
                int slotY = getSlotX(slotCount, slot);
                // Skips slots that lie wholly left of x = 0 or start past the screen width; the
                // width comes from element 37 measured into rectBuffer.
                if (slotX + Game.measureElement(Game.rectBuffer, 11, 37, false, 0, 0) >= 0 && Game.screenWidth >= slotX) {
                    boolean touched = Core.isPressed(11, 51, slotX, slotY);
                    boolean unlocked = isActiveSlot(slot);
                    boolean pressed = false;
                    int iconSprite = getItemField(slot, 12, 0);
                    int iconFrame = getItemField(slot, 13, 0);
                    Layout.setValue(11, 50, 5, iconSprite);
                    Layout.setValue(11, 50, 7, iconFrame);
                    int backgroundElement;
                    int frameElement;
                    // Unlocked slots use elements 37 and 42, or 38 and 43 when the slot is
                    // Game.upgradeIndex; locked slots use 40 and 44, with frame 43 when selected.
                    if (unlocked) {
                        if (Game.upgradeIndex == slot) {
                            backgroundElement = 38;
                            frameElement = 43;
                        } else {
                            backgroundElement = 37;
                            frameElement = 42;
                        }

                        int overlayElement = 46;
                    } else {
                        backgroundElement = 40;
                        frameElement = 44;
                        int overlayElement = 45;
                        if (Game.upgradeIndex == slot) {
                            frameElement = 43;
                        }
                    }

                    Layout.drawSlot(Screen.graphics, 11, backgroundElement, false, false, slotX, slotY);
                    if (pressed && !MenuLogic.isSelectPressed()) {
                        Layout.drawSlot(Screen.graphics, 11, 39, false, false, slotX, slotY);
                    }

                    if (ScreenFlow.isStageType(8) && slot == 0) {
                        Layout.drawSlot(Screen.graphics, 11, 41, false, false, slotX, slotY);
                    }

                    Layout.drawSlot(Screen.graphics, 11, 50, false, false, slotX, slotY);
                    Layout.drawSlot(Screen.graphics, 11, frameElement, false, false, slotX, slotY);
                    int currency = getItemField(slot, 7, 0);
                    // The price is field 8 at the item's stat-0 level, in the currency from field
                    // 7, the same pair tryUpgrade charges.
                    int price = getItemField(slot, 8, getLevelStat(slot, 0));
                    String priceText = Player.colorize(Game.formatNumber(price, Game.languageId), currency);
                    // An unaffordable price on an unlocked slot uses text element 49 instead of
                    // 48; locked slots always use 48.
                    if (Player.readStat(currency) < price && unlocked) {
                        Game.drawTextAt(Screen.graphics, priceText, 11, 49, false, slotX, slotY);
                    } else {
                        Game.drawTextAt(Screen.graphics, priceText, 11, 48, false, slotX, slotY);
                    }

                    // Locked slots add a cover and the label from getSlotLabel.
                    if (!unlocked) {
                        Game.drawElementAt(11, 36, slotX, slotY);
                        String label = getSlotLabel(slot);
                        Game.drawTextAt(Screen.graphics, label, 11, 47, false, slotX, slotY);
                    }

                    if (!ScreenFlow.isAdvancedMode()) {
                        Layout.drawSlotExt(Screen.graphics, 11, 51, false, true, false, slotX, slotY);
                    } else {
                        Layout.drawSlotExt(Screen.graphics, 11, 51, touched && !isMenuOpen() && !MenuLogic.isSelectPressed(), false, false, slotX, slotY);
                    }

                    Layout.drawSlot(Screen.graphics, 11, 52, false, false, slotX, slotY);
                    // findUnitSlot has to find a queue here, because its result indexes
                    // productionQueues directly.
                    int queue = findUnitSlot(Game.selectedBuilding);
                    boolean queued = false;

                    // The queued marker shows when any entry of the selected queue holds this item
                    // with a positive amount.
                    for (int entry = 0; entry < 8; ++entry) {
                        if (Game.productionQueues[queue][3 + entry * 2] == slot && Game.productionQueues[queue][2 + entry * 2] > 0L) {
                            queued = true;
                            break;
                        }
                    }

                    if (queued) {
                        if (ScreenFlow.isAdvancedMode()) {
                            Layout.drawSlotExt(Screen.graphics, 11, 53, pressed, false, false, slotX, 0);
                            Game.drawElementAt(11, 54, slotX, 0);
                        } else {
                            Layout.drawSlotExt(Screen.graphics, 11, 53, false, true, false, slotX, 0);
                        }
                    } else {
                        Layout.drawSlotExt(Screen.graphics, 11, 53, false, true, false, slotX, 0);
                    }

                    ScreenFlow.drawTroopLevels(slot, 11, 91, slotX, slotY);
                }
            }

            Layout.setTableSize(false, slotCount);
            Overlay.saveTimestamps();
            // In stage type 8 for the selected building, a pointer is drawn at slot 0 and shifted
            // so it stays inside the area of element 35.
            if (ScreenFlow.isStageType(8) && Core.stageTarget == Game.selectedBuilding) {
                Overlay.setClipRect(11, 35);
                int slotX = getSlotScreenX(slotCount, 0);
                int slotY = getSlotX(slotCount, 0);
                short pointerOffset = Layout.getSlotValue(11, 88, 2);
                Game.getElementRect(Game.rectBuffer, 11, 35);
                // rectBuffer holds x, y, width, height here, so rectBuffer[0] + rectBuffer[2] is
                // the right edge. E.g. left 10, offset 30, slotX -25: 5 <= 10, so slotX becomes 10
                // - 30 + 15 = -5.
                if (pointerOffset + slotX <= Game.rectBuffer[0]) {
                    slotX = Game.rectBuffer[0] - pointerOffset + 15;
                } else if (pointerOffset + slotX > Game.rectBuffer[0] + Game.rectBuffer[2]) {
                    slotX = Game.rectBuffer[0] + Game.rectBuffer[2] - pointerOffset;
                }

                Layout.drawSlot(Screen.graphics, 11, 88, false, false, slotX, slotY + 0);
                if (!Game.screenDrawn) {
                    Overlay.saveTimestamps();
                }
            } else if (ScreenFlow.isStageType(10) && Core.stageTarget == Game.selectedBuilding) {
                Game.drawElementAt(11, 90, 0, 0);
            }

            return;
        }
    }

    /**
     * Makes a building current and binds it to a production queue. A queue that already carries
     * its team is reused; otherwise the first queue whose owner is 0 or less is claimed. It acts
     * only during active gameplay. A null or non-producer building is replaced by the first unit
     * of type 2, and the call repeats with that unit.
     */
    static final void selectUnit(Unit building) {
        if (!App.isGameplayActive()) {
            return;
        } else {
            Game.selectedBuilding = building;
            if (Game.selectedBuilding != null && Game.selectedBuilding.isProducer()) {
                int freeQueue = -1;
                boolean isNew = true;

                for (int queue = 0; queue < 4; ++queue) {
                    // The scan does not stop at the first free queue, so a queue owned by this
                    // team further on still wins over it.
                    if (Game.productionQueues[queue][0] <= 0L && freeQueue < 0) {
                        freeQueue = queue;
                    } else if (Game.selectedBuilding.team == Game.productionQueues[queue][0]) {
                        isNew = false;
                        Game.selectedQueue = queue;
                        break;
                    }
                }

                if (isNew) {
                    Game.productionQueues[freeQueue][0] = Game.selectedBuilding.team;

                    Game.selectedQueue = freeQueue;
                }

            } else {
                Unit fallback = Unit.findUnitOfType(2);
                if (fallback != null) {
                    selectUnit(fallback);
                }

            }
        }
    }

    /**
     * Slot values are written through Player.identityCopy and read back through
     * Player.identityValue in getSlotValue, so both sides must stay paired.
     */
    static void setSlotValue(int slot, int value) {
        Game.slotValues[slot] = Player.identityCopy(value);
    }

    /**
     * Build time is field 28 at the next level, the level the upgrade leads to.
     */
    static int getBuildTime(int item, int stat) {
        return getItemField(item, 28, getLevelStat(item, stat) + 1);
    }

    /**
     * When the label contains %s, the placeholder is replaced with the item's field 1 requirement,
     * e.g. a requirement of 7 puts 7 in its place.
     */
    static final String getSlotLabel(int item) {
        String label = Util.getLabel(getItemField(item, 11, 0));
        if (label.indexOf("%s") == -1) {
            return label;
        } else {
            int requiredLevel = getItemField(item, 1, 0);
            String value = "" + requiredLevel;
            return Game.replacePlaceholder(label, value);
        }
    }

    /**
     * True only for the exact item and stat whose upgrade timer is running.
     */
    static final boolean isSelected(int item, int stat) {
        return Game.upgradeItem == item && Game.upgradeLevelIndex == stat;
    }

    /**
     * Empty hook that tryUpgrade calls after a unit is queued.
     */
    static void onSlotChanged(int item) {
    }

    static final int getSlotValue(int slot) {
        return Player.identityValue(Game.slotValues[slot]);
    }

    /**
     * Only types 1 to 3 have this value, and the rest return -1; it reads row 0 of the column that
     * stat 11 maps to.
     */
    static final int getBonusTotal(int type, int level) {
        if (type >= 1 && type <= 3) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 11), 0);
        } else {
            return -1;
        }
    }

    /**
     * Reads cachedValues at a flat index, unlike getCachedValue, which computes item * 4 + index.
     */
    static int getCachedStat(int index) {
        return Player.identityValue(Game.cachedValues[index]);
    }

    /**
     * Totals the stock of all eight items.
     */
    static final int sumUnitsCount() {
        int total = 0;

        for (int item = 0; item < 8; ++item) {
            total += getUnitStock(item);
        }

        return total;
    }

    /**
     * Reads the stat-4 column at the given row, except for type 3 at level 4, which takes a status
     * value indexed by Player.getScore clamped to 0..4.
     */
    static final int getAdjustedValue(int type, int level, int row) {
        if (type >= 0 && type < 6) {
            int value = getTableEntry(type, level, mapUpgradeIndex(type, 4), row);
            if (type == 3 && level == 4) {
                value = getStatusLookup(Util.clamp(Player.getScore(), 0, Game.statusTable.length - 1));
                // In non-advanced mode on stage 49, the status index is pinned to 1 whatever the
                // score.
                if (!ScreenFlow.isAdvancedMode() && ScreenFlow.getStage() == 49) {
                    value = getStatusLookup(1);
                }
            }

            return value;
        } else {
            return -1;
        }
    }

    /**
     * Reads row 0 of the column for stat 8.
     */
    static int getUpgradeBonus(int type, int level) {
        return getTableEntry(type, level, mapUpgradeIndex(type, 8), 0);
    }

    /**
     * Upkeep of all stocked units, stock times field 6 per item; e.g. 3 units at 2 and 1 unit at 5
     * give 11. canBuildNow and isOverCapacity compare this with getCapacity.
     */
    static int getTotalUpkeep() {
        int total = 0;

        for (int item = 0; item < 8; ++item) {
            int stock = getUnitStock(item);
            total += stock * getItemField(item, 6, 0);
        }

        return total;
    }

    /**
     * Row 0 of the column for stat 1; types outside 0 to 5 give -1.
     */
    static final int getBaseValue(int type, int level) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 1), 0);
        } else {
            return -1;
        }
    }

    /**
     * The limit comes from unit table type 1, level 0, column 12, at row building level - 1, so a
     * level-1 building reads row 0 and the building must be at least level 1. The item's own
     * upkeep is added to what this building already has queued.
     */
    static final boolean hasCapacityFor(int item) {
        int limit = getTableEntry(1, 0, 12, Game.selectedBuilding.getLevel() - 1);
        return getItemField(item, 6, 0) + getCapacityUsed() <= limit;
    }

    /**
     * Fills layer 25 with the item's sprites and labels and focuses the upgrade button; an index
     * outside 0 to 7 closes the panel instead. panelOpening is set in both cases, so the next
     * drawDetailPanel paints its frame.
     */
    static final void selectUpgrade(int item) {
        Game.panelOpening = true;
        if (item >= 0 && item <= 7) {
            Game.panelSelection = -1;
            Game.selectedItem = item;
            Layout.resetLayerCopy(25);
            int sprite = getItemField(item, 15, 0);
            int frame = getItemField(item, 16, 0);
            Layout.setValue(25, 14, 5, sprite);
            Layout.setValue(25, 14, 7, frame);
            int nameParam = getItemField(item, 0, 0);
            int descriptionParam = getItemField(item, 10, 0);
            Layout.setValue(25, 10, 11, nameParam);
            Layout.setValue(25, 15, 11, descriptionParam);
            int iconSprite = getItemField(item, 33, 0);
            int iconFrame = getItemField(item, 34, 0);
            Layout.setValue(25, 5, 5, iconSprite);
            Layout.setValue(25, 5, 7, iconFrame);
            Game.menuItems = new int[]{26};
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;
            Game.focusedElement = Game.menuItems[Game.selectedIndex];
            Game.showDescription = false;
        } else {
            setMenuOpen(false);
        }
    }

    /**
     * Total build time in the selected queue, amount times field 5 per entry, without taking off
     * time already spent on the head; e.g. A×2 at 30 and B×1 at 45 give 105.
     */
    static final int getSlotProduction() {
        int queue = findUnitSlot(Game.selectedBuilding);
        int total = 0;

        for (int entry = 0; entry < 8; ++entry) {
            int amount = (int) Game.productionQueues[queue][2 + entry * 2];
            if (amount > 0) {
                total += amount * getItemField((int) Game.productionQueues[queue][3 + entry * 2], 5, 0);
            }
        }

        return total;
    }

    /**
     * Stops at the first empty entry because the row is packed, and returns true when queued
     * upkeep plus stocked upkeep exceeds capacity.
     */
    static final boolean isOverCapacity() {
        int queue = findUnitSlot(Game.selectedBuilding);
        int total = 0;

        for (int entry = 0; entry < 8; ++entry) {
            int amount = (int) Game.productionQueues[queue][2 + entry * 2];
            if (amount <= 0) {
                break;
            }

            total += amount * getItemField((int) Game.productionQueues[queue][3 + entry * 2], 6, 0);
        }

        return total + getTotalUpkeep() > getCapacity();
    }

    /**
     * Queues one unit of the item at the selected building when it is unlocked, fits the limits
     * and can be paid for; each refusal plays sound 22.
     */
    static final void tryUpgrade(int item) {
        // Non-advanced mode adds a cap: item 0 stock plus everything queued here may not reach 10.
        // In this mode the capacity check only raises the warning, and the refusal itself comes
        // from the general check below.
        if (!ScreenFlow.isAdvancedMode()) {
            if (!hasCapacityFor(item)) {
                UiHelper.playSound(22);
                Game.warningTimer = Constants.tripleBase;
            }

            if (getUnitStock(0) + getQueuedCount() >= 10) {
                UiHelper.playSound(22);
                return;
            }
        }

        if (!isActiveSlot(item)) {
            UiHelper.playSound(22);
        } else if (!hasCapacityFor(item)) {
            UiHelper.playSound(22);
            Game.warningTimer = Constants.tripleBase;
        } else {
            int currency = getItemField(item, 7, 0);
            int price = getItemField(item, 8, getLevelStat(item, 0));
            // On payment the unit is queued first and the price taken after. When money is short,
            // e.g. price 50 with 30 held, message 181 shows the 20 missing and the slot becomes
            // Game.upgradeIndex.
            if (Player.readStat(currency) >= price) {
                occupySlot(item);
                Player.applyDelta(currency, -price);
                onSlotChanged(item);
                UiHelper.playResultSound(currency);
            } else {
                Game.upgradeIndex = item;
                Overlay.showPendingMessage(181, currency, price - Player.readStat(currency));
            }
        }
    }

    /**
     * Spawns, one per loop pass and across all four queues, every unit whose build time has
     * passed. It stops at the first head that is not yet due or that does not fit capacity, and it
     * does nothing while gameplay is inactive or appState is 4.
     */
    static void updateProduction() {
        if (App.isGameplayActive() && Game.appState != 4) {
            while (true) {
                int nextQueue = -1;
                long earliest = Long.MAX_VALUE;

                // Picks the queue whose head finishes first, using its start time plus the head
                // item's field 5 duration.
                for (int queue = 0; queue < 4; ++queue) {
                    if (!isSlotEmpty(queue)) {
                        int duration = getItemField((int) Game.productionQueues[queue][3], 5, 0);
                        long started = Game.productionQueues[queue][1];
                        if (earliest > duration + started) {
                            earliest = duration + started;
                            nextQueue = queue;
                        }
                    }
                }

                if (earliest == Long.MAX_VALUE) {
                    return;
                }

                int item = (int) Game.productionQueues[nextQueue][3];
                int duration = getItemField(item, 5, 0);
                int elapsed = (int) (MenuLogic.getGameTime() / 1000L - Game.productionQueues[nextQueue][1]);
                // A head that is due but blocked by canBuildNow ends the whole pass.
                if (elapsed <= duration || !canBuildNow(item)) {
                    break;
                }

                Game.needsRedraw = true;
                consumeStock(item, 1);
                int owner = (int) Game.productionQueues[nextQueue][0];
                // The new unit is tagged with the queue's owner and given Unit.findLeastDelayUnit
                // as its target, whose priority then rises by one.
                Unit unit = Unit.spawnForOwner(item, owner);
                unit.setAttribute(6, owner);
                unit.setTarget(Unit.findLeastDelayUnit());
                unit.target.addPriority(1);
                unit.setFlag4(true);
                Game.productionQueues[nextQueue][2] -= 1L;
                // Removes the spent head with the same forward shift consumeUnit uses.
                if (Game.productionQueues[nextQueue][2] <= 0L) {
                    for (int index = 4; index < 18; index += 2) {
                        Game.productionQueues[nextQueue][index - 2] = Game.productionQueues[nextQueue][index];
                        Game.productionQueues[nextQueue][index - 1] = Game.productionQueues[nextQueue][index + 1];
                    }

                    Game.productionQueues[nextQueue][16] = 0L;
                    Game.productionQueues[nextQueue][17] = 0L;
                }

                if (!isSlotEmpty(nextQueue)) {
                    // The next start moves forward by one duration, so time past the due point
                    // carries over. E.g. start 100, duration 30, now 175: spawn and start becomes
                    // 130; the next pass sees elapsed 45, spawns and sets 160; then elapsed 15
                    // ends the loop.
                    if (elapsed - duration > 0) {
                        Game.productionQueues[nextQueue][1] += (long) duration;
                    } else {
                        Game.productionQueues[nextQueue][1] = MenuLogic.getGameTime() / 1000L;
                    }
                }

                // Each spawn forces a redraw and saves the queues before the next pass.
                Game.screenDrawn = false;
                Util.saveSlot(6);
            }

            return;
        }
    }

    /**
     * Same sum as getTotalUpkeep but weighted by Game.unitCounts instead of stock.
     */
    static final int getWeightedUpkeep() {
        int total = 0;

        for (int item = 0; item < 8; ++item) {
            int count = getUnitCount(item);
            total += getItemField(item, 6, 0) * count;
        }

        return total;
    }

    /**
     * Reads the column for stat 5 at the given row; types outside 0 to 5 give -1.
     */
    static final int getAlternateValue(int type, int level, int row) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 5), row);
        } else {
            return -1;
        }
    }

    /**
     * Clamped to 0 from below; a sum that overflows int wraps negative first and so also lands on
     * 0. The result is saved to slot 9.
     */
    static final void addSlotValue(int slot, int amount) {
        setSlotValue(slot, Util.clamp(getSlotValue(slot) + amount, 0, Integer.MAX_VALUE));
        Util.saveSlot(9);
    }

    /**
     * Write counterpart of getCachedStat, storing at a flat index through Player.identityCopy.
     */
    static void setCachedStat(int index, int value) {
        Game.cachedValues[index] = Player.identityCopy(value);
    }

    /**
     * Handles input on the upgrade panel: element 12 or back closes it, and element 26 acts on
     * stat 0. If that stat's upgrade is already running, the player can finish it now with
     * currency 2; otherwise a new upgrade starts when canUnlock allows it and no other timer is
     * running.
     */
    static final void handleSelectionChoice() {
        if (!isMenuOpen()) {
            return;
        }

        boolean released = MenuLogic.isSelectPressed();
        Game.panelSelection = UiHelper.getSlotValue(25, 12, 42);
        int stat = -1;
        if (App.isBackPressed()) {
            released = true;
            Game.panelSelection = 12;
        }

        if (Game.panelSelection != -1 && released) {
            switch (Game.panelSelection) {
                case 12:
                    setMenuOpen(false);
                    Game.needsRedraw = true;
                    UiHelper.playSound(28);
                    Game.screenDrawn = false;
                    break;
                case 26:
                    stat = 0;
                    break;
                default:
                    break;
            }

            Game.panelSelection = -1;
        }

        if (stat >= 0) {
            if (isSelected(Game.selectedItem, stat)) {
                int buildTime = getBuildTime(Game.selectedItem, stat);
                // The finish-now price comes from Player.getCodedValue with the time left and the
                // full build time; e.g. a build time of 60 started 45 units ago passes 15 and 60.
                int cost = Player.getCodedValue(buildTime - (int) (MenuLogic.getGameTime() / 1000L - Game.upgradeStartTime), buildTime);
                if (Player.readStat(2) >= cost) {
                    Player.applyDelta(2, -cost);
                    resetBattle();
                    UiHelper.playResultSound(2);
                } else {
                    UiHelper.playSound(22);
                    Overlay.showPendingMessage(208, 2, cost - Player.readStat(2));
                }
            } else if (canUnlock(Game.selectedItem, stat)) {
                // Only one upgrade timer exists, so a second upgrade is refused and screen 222 is
                // shown.
                if (isTimerRunning()) {
                    UiHelper.playSound(22);
                    Overlay.goToScreen(222);
                } else {
                    // The upgrade price uses fields 26 (currency) and 27 (amount) at the next
                    // level, unlike the unit price in fields 7 and 8.
                    int nextLevel = getLevelStat(Game.selectedItem, stat) + 1;
                    int costTypeField = 26;
                    int costAmountField = 27;
                    int currency = getItemField(Game.selectedItem, costTypeField, nextLevel);
                    int price = getItemField(Game.selectedItem, costAmountField, nextLevel);
                    if (Player.readStat(currency) >= price) {
                        Player.applyDelta(currency, -price);
                        startTimer(Game.selectedItem, stat);
                        UiHelper.playResultSound(currency);
                        onUnitChanged(Game.selectedItem, stat);
                    } else {
                        // Remembers which stat the player tried, then shows the missing amount.
                        Game.pendingUpgradeLevel = stat;
                        UiHelper.playSound(22);
                        Overlay.showPendingMessage(181, currency, price - Player.readStat(currency));
                    }
                }
            }
        }
    }

    /**
     * Reads the column for stat 6 at the given row; types outside 0 to 5 give -1.
     */
    static final int getDerivedValue(int type, int level, int row) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 6), row);
        } else {
            return -1;
        }
    }

    /**
     * Caches the main unit's level in Game.cachedLevel and returns the last cached value when no
     * main unit exists.
     */
    static int refreshCapacity() {
        if (Unit.mainUnit != null) {
            Game.cachedLevel = Unit.mainUnit.getLevel();
        }

        return Game.cachedLevel;
    }

    /**
     * Sets up the slot grid from layout element sizes and resets scroll, selection and the panel
     * flag. handleState20Message calls it in state 0, after layer 11 is reset.
     */
    static void initLayout() {
        // fillRange leaves the bounds as left, top, right, bottom, so width and height are
        // differences; getElementRect results are read elsewhere as x, y, width, height.
        Util.fillRange(Game.rectBuffer, 11, 37, false);
        Game.cellWidth = Game.rectBuffer[2] - Game.rectBuffer[0];
        Game.cellHeight = Game.rectBuffer[3] - Game.rectBuffer[1];
        Game.getElementRect(Game.rectBuffer, 11, 35);
        // A 4 by 1 grid with 8 slots sends the slot helpers into their column-major branch, giving
        // one row in which x advances by cellWidth + 14 per slot.
        Game.gridColumns = 4;
        Game.gridRows = 1;
        Game.gridOffsetY = 0;
        Game.listScroll = 0;
        setMenuOpen(false);
        Util.fillRange(Game.rectBuffer, 11, 69, false);
        Game.queueIconWidth = Game.rectBuffer[2] - Game.rectBuffer[0];
        Game.queueScrollX = 0;
        Game.selectedItem = 0;
        Game.upgradeIndex = 0;
    }

    /**
     * Per-type limits: type 0 drops from 12 to 6 in compact mode, and unknown types give 0.
     */
    static int getDefaultCount(int type) {
        int limit = 0;
        switch (type) {
            case 0:
                if (!Game.compactMode) {
                    limit = 12;
                    break;
                }
                limit = 6;
                break;
            case 1:
                limit = 3;
                break;
            case 2:
                limit = 9;
                break;
            case 3:
                limit = 5;
                break;
            case 4:
                limit = 6;
                break;
            case 5:
                limit = 3;
                break;
            default:
                break;
        }

        return limit;
    }

    /**
     * Head start time of the selected building's queue, in the same game time / 1000 units used
     * everywhere in this class.
     */
    static final long getStartTime() {
        int queue = findUnitSlot(Game.selectedBuilding);
        return Game.productionQueues[queue][1];
    }

    /**
     * Queued upkeep across all four queues, unlike getCapacityUsed, which covers only the selected
     * building.
     */
    static final int sumActiveUpkeep() {
        int total = 0;

        for (int queue = 0; queue < 4; ++queue) {
            if (!isSlotEmpty(queue)) {
                for (int entry = 0; entry < 8; ++entry) {
                    int amount = (int) Game.productionQueues[queue][2 + entry * 2];
                    if (amount > 0) {
                        total += amount * getItemField((int) Game.productionQueues[queue][3 + entry * 2], 6, 0);
                    }
                }
            }
        }

        return total;
    }

    /**
     * Walks the linked list Unit.lists[1]. For each unguarded type-3 unit with stats[0] equal to
     * 9, it adds unit table type 2, level 4, column 14 at row level - 1.
     */
    static final int sumTowerBonus() {
        int total = 0;

        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 3 && unit.stats[0] == 9 && !unit.isGuarded()) {
                total += getTableEntry(2, 4, 14, unit.getLevel() - 1);
            }
        }

        return total;
    }

    static final void setMenuOpen(boolean open) {
        Game.confirmMode = open;
    }

    /**
     * The lookup table has one row per map starting at map 2 and 4 columns per row; e.g. map 3,
     * row 1, column 2 reads lookupTable[1][6].
     */
    static final int getTableLookup(int row, int column) {
        int stage = Game.currentMap - 2;
        return Game.lookupTable[stage][row * 4 + column];
    }

    /**
     * Draws the selected building's queue panel: overall upkeep against capacity, queued upkeep
     * against the building's limit, time left, one icon per entry, the finish-now cost, and a
     * scroll bar when the icons overflow.
     */
    static final void drawInfoPanel() {
        if (!Game.screenDrawn) {
            GameScreens.drawColumn(Screen.graphics, 11, 55, 56, Game.menuSelection, true);
        }

        // Counts stocked units plus everything queued in all four queues.
        int used = getTotalUpkeep() + sumActiveUpkeep();
        String usageText;
        // Language 17 shows the two numbers in reverse order, and queueText below follows the same
        // rule.
        if (Game.languageId == 17) {
            usageText = "" + getCapacity() + "/" + used;
        } else {
            usageText = "" + used + "/" + getCapacity();
        }

        if (!Game.screenDrawn) {
            if (used > getCapacity()) {
                Game.drawText(Screen.graphics, usageText, 11, 30);
            } else {
                Game.drawText(Screen.graphics, usageText, 11, 29);
            }
        }

        // An empty queue shows only element 57 on a full draw, because the rest of the panel needs
        // a head entry.
        if (isSelectedDepleted()) {
            if (!Game.screenDrawn) {
                Game.drawElementOverlay(Screen.graphics, 11, 57);
            }
        } else {
            if (Game.screenDrawn) {
                short sprite = Layout.getSlotValue(11, 58, 5);
                short frame = Layout.getSlotValue(11, 58, 7);
                Screen.setClip(Layout.getSlotValue(11, 58, 2), Layout.getSlotValue(11, 58, 3), Game.sprites[sprite].getFrameWidth(frame), Game.sprites[sprite].getFrameHeight(frame));
            }

            GameScreens.drawColumn(Screen.graphics, 11, 58, 62, Game.menuSelection, true);
            boolean highlight = false;
            if (ScreenFlow.isStageType(9)) {
                highlight = true;
            }

            // When the total already exceeds capacity, the inactive button 64 replaces 63;
            // handleSelectionAction also checks isOverCapacity before acting on 63.
            if (used > getCapacity()) {
                Game.drawButton(11, 64, false, false);
            } else {
                Game.drawButton(11, 63, 63 == Game.menuSelection, highlight);
                Game.drawElementIcon(Screen.graphics, 11, 65);
            }

            int queuedUpkeep = getCapacityUsed();
            int limit = getTableEntry(1, 0, 12, Game.selectedBuilding.getLevel() - 1);
            String queueText;
            if (Game.languageId == 17) {
                queueText = "" + limit + "/" + queuedUpkeep;
            } else {
                queueText = "" + queuedUpkeep + "/" + limit;
            }

            if (queuedUpkeep < limit) {
                Game.drawText(Screen.graphics, queueText, 11, 60);
            } else {
                Game.drawText(Screen.graphics, queueText, 11, 61);
            }

            int queue = findUnitSlot(Game.selectedBuilding);
            int firstItem = (int) Game.productionQueues[queue][3];
            int elapsed = (int) (MenuLogic.getGameTime() / 1000L - getStartTime());
            int totalTime = getSlotProduction();
            int remaining;
            // A head that does not fit capacity is not counting down, so elapsed time is not
            // subtracted.
            if (!canBuildNow(firstItem)) {
                remaining = totalTime;
            } else {
                remaining = totalTime - elapsed;
            }

            String timeText = ScreenFlow.formatValue(remaining);
            Game.drawText(Screen.graphics, timeText, 11, 62);
            Game.getElementRect(Game.rectBuffer, 11, 68);
            int unusedOffset = 0;
            int entryCount = countActiveSlotsForInfo();
            Overlay.setClipRect(11, 68);

            for (int entry = 0; entry < entryCount; ++entry) {
                int unusedIndex = 0;
                // Icons step by queueIconWidth + 10 and shift by Game.queueScrollX.
                int iconX = entry * (Game.queueIconWidth + 10) + Game.queueScrollX;
                int iconY = 0;
                // entries after the fifth go to a second row
                if (entry > 4) {
                    // The second row moves back 220 pixels and down 38.
                    iconX -= 220;
                    iconY = 38;
                }

                Game.drawElementAt(11, 69, iconX, iconY);
                int item = (int) Game.productionQueues[queue][3 + entry * 2];
                int amount = (int) Game.productionQueues[queue][2 + entry * 2];
                int sprite = getItemField(item, 17, 0);
                int frame = getItemField(item, 18, 0);
                Layout.setValue(11, 70, 5, sprite);
                Layout.setValue(11, 70, 7, frame);
                Game.drawElementAt(11, 70, iconX, iconY);
                String amountText = "X" + amount;
                // Only a buildable head gets a progress bar, at elapsed * 100 / head duration;
                // e.g. 12 of 48 gives 25.
                if (entry == 0 && canBuildNow(item)) {
                    Game.drawProgressBar(11, 71, 72, elapsed * 100 / getSlotMaxLevel(), iconX, iconY);
                    Game.drawTextAt(Screen.graphics, amountText, 11, 73, false, iconX, iconY);
                } else {
                    Game.drawTextAt(Screen.graphics, amountText, 11, 73, false, iconX, iconY);
                }
            }

            if (Game.highlightId == 23) {
                short sprite = Layout.getSlotValue(11, 63, 5);
                short frame = Layout.getSlotValue(11, 63, 7);
                Screen.setClip(0, Layout.getSlotValue(11, 63, 3) - 45, Game.sprites[sprite].getFrameWidth(frame), Game.sprites[sprite].getFrameHeight(frame) + 45);
            }

            if (!Game.screenDrawn) {
                Overlay.saveTimestamps();
            }

            // The cost line passes the remaining time and the total time to getCodedValue, close
            // to what tryPayUpkeep charges.
            String costText = Player.colorize(Game.formatNumber(Player.getCodedValue(remaining, totalTime), Game.languageId), 2);
            Game.drawTextAt(Screen.graphics, costText, 11, 67, false, 0, 0);
            String label = Util.getLabel(91);
            Game.drawText(Screen.graphics, label, 11, 66);
            int contentWidth = (Game.queueIconWidth + 10) * entryCount;
            Game.getElementRect(Game.rectBuffer, 11, 68);
            // scrollEnd, area width - content width - 10, is the most negative scroll, and the
            // knob moves in proportion. E.g. area 200 and content 350 give -160; with scroll -80,
            // track 180, knob 20 and inset 5 the knob sits at 80 * 150 / 160 = 75. Because content
            // is wider than the area, the divisor is at least 11.
            if (contentWidth > Game.rectBuffer[2]) {
                Game.drawLayoutItem(11, 79);
                ScreenFlow.drawRange(Screen.graphics, 11, 82, 83);
                int scrollStart = 0;
                int scrollEnd = Game.rectBuffer[2] - contentWidth - 10;
                short trackSprite = Layout.getSlotValue(11, 79, 5);
                short trackFrame = Layout.getSlotValue(11, 79, 7);
                int trackWidth = Game.sprites[trackSprite].getFrameWidth(trackFrame);
                short trackX = Layout.getSlotValue(11, 79, 2);
                short knobSprite = Layout.getSlotValue(11, 81, 5);
                short knobFrame = Layout.getSlotValue(11, 81, 7);
                short knobX = Layout.getSlotValue(11, 81, 2);
                int knobWidth = Game.sprites[knobSprite].getFrameWidth(knobFrame);
                Game.drawElementAt(11, 81, Screen.abs(Game.queueScrollX) * (trackWidth - knobWidth - (knobX - trackX) * 2) / Screen.abs(scrollStart - scrollEnd), 0);
            }
        }

        if (ScreenFlow.isStageType(9) && Core.stageTarget == Game.selectedBuilding) {
            Game.drawLayoutItem(11, 89);
        }
    }

    /**
     * Number of entries with a positive amount in the selected queue, 0 when its head is empty;
     * drawInfoPanel draws that many icons.
     */
    static final int countActiveSlotsForInfo() {
        int queue = findUnitSlot(Game.selectedBuilding);
        if (isSlotEmpty(queue)) {
            return 0;
        } else {
            int count = 0;

            for (int entry = 0; entry < 8; ++entry) {
                if (Game.productionQueues[queue][2 + entry * 2] > 0L) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Write counterpart of getTableEntry, storing at stride * row + column through
     * Player.identityCopy.
     */
    static final void setTableEntry(int type, int level, int column, int row, int value) {
        int stride = getTableStride(type);
        Game.unitTables[type][level][stride * row + column] = Player.identityCopy(value);
    }

    /**
     * Returns the first queue whose owner equals the building's team, or -1. Callers index
     * productionQueues with the result directly, so selectUnit must have bound the building first.
     */
    static final int findUnitSlot(Unit building) {
        int slot = -1;

        for (int queue = 0; queue < 4; ++queue) {
            if (building.team == Game.productionQueues[queue][0]) {
                slot = queue;
                break;
            }
        }

        return slot;
    }

    /**
     * Finishes the upgrade once the time since Game.upgradeStartTime reaches the build time of the
     * level being upgraded to.
     */
    static void tickTimer() {
        if (!App.isGameplayActive()) {
            return;
        }

        if (isTimerRunning() && (int) (MenuLogic.getGameTime() / 1000L - Game.upgradeStartTime) >= getBuildTime(Game.upgradeItem, Game.upgradeLevelIndex)) {
            resetBattle();
        }
    }

    /**
     * Counts units of the type that Overlay.findItemId gives for the row and column.
     */
    static final int getCardAt(int row, int column) {
        return Unit.countUnitsOfType(Overlay.findItemId(row, column));
    }

    /**
     * -1 in all three fields is the idle state that isTimerRunning tests for.
     */
    static void clearSelection() {
        Game.upgradeStartTime = -1L;
        Game.upgradeItem = -1;
        Game.upgradeLevelIndex = -1;
        Game.screenDrawn = false;
    }

    /**
     * Draws the static chrome only on a full redraw; the cash, secondary and timer bars are drawn
     * only while the upgrade panel is closed.
     */
    static void drawHeader() {
        if (Game.screenDrawn) {
            return;
        }

        Game.drawElement(Screen.graphics, 11, 1);
        if (!isMenuOpen()) {
            Game.drawElementBackground(Screen.graphics, 11, 2);
            Overlay.drawCashBar(Screen.graphics, 11, 7);
            Overlay.drawSecondaryBar(Screen.graphics, 11, 13);
            Overlay.drawTimerBar(Screen.graphics, 11, 19);
        }

        if (!Game.confirmMode) {
            Game.drawButton(11, 32, Game.menuSelection == 32, false);
            Game.drawLayoutItem(11, 33);
        }
    }

    /**
     * A unit may leave the queue only if its field 6 upkeep plus the upkeep of all stocked units
     * stays within getCapacity; an equal total passes.
     */
    static final boolean canBuildNow(int item) {
        return getItemField(item, 6, 0) + getTotalUpkeep() <= getCapacity();
    }

    /**
     * Each item row packs 40 fields per level, so item 2, level 3, field 8 reads
     * itemTable[2][128]. A negative item, such as an unset index, gives 0.
     */
    static final int getItemField(int item, int field, int level) {
        if (item < 0) {
            return 0;
        } else {
            return Player.identityValue(Game.itemTable[item][level * 40 + field]);
        }
    }

    /**
     * Each row is as wide as the type's stride from getTableStride; e.g. type 1, column 12, row 2
     * reads index 15 * 2 + 12 = 42 within the given level.
     */
    static final int getTableEntry(int type, int level, int column, int row) {
        int stride = getTableStride(type);
        return Player.identityValue(Game.unitTables[type][level][stride * row + column]);
    }

    static final int getUnitCount(int item) {
        return Game.unitCounts[item];
    }

    /**
     * Screen lifecycle dispatcher: 0 sets up, 1 updates and handles input, 2 draws, 3 flags menus
     * and HUD for refresh on leaving, and 4 requests a redraw. The ifs are independent, so only
     * the block for the given state runs.
     */
    static final void handleState20Message(int state) {
        if (state == 0) {
            Game.screenDrawn = false;
            Layout.resetLayerCopy(11);
            initLayout();
            Game.needsRedraw = true;
        }

        if (state == 1) {
            // Production and the upgrade timer advance before input, so the handlers see current
            // queues. Input then goes to the first that applies: pending action, pending
            // transition, open panel, or main screen.
            updateProduction();
            tickTimer();
            if (Overlay.isActionPending()) {
                Overlay.confirmSelection();
            } else if (Overlay.isTransitionPending()) {
                Overlay.handleMenuSelection();
            } else if (isMenuOpen()) {
                handleSelectionChoice();
            } else {
                handleSelectionAction();
            }
        }

        if (state == 2) {
            if (Overlay.isTransitionPending()) {
                Game.screenDrawn = false;
            }

            // On partial redraws these clips limit repainting to the slot strip, the batch button
            // area or the exit button area, depending on the highlight or stage.
            if (Game.highlightId == 22 && Game.screenDrawn) {
                Overlay.setClipRect(11, 35);
            }

            if (Game.highlightId == 23 && Game.screenDrawn) {
                short sprite = Layout.getSlotValue(11, 63, 5);
                short frame = Layout.getSlotValue(11, 63, 7);
                Screen.setClip(0, Layout.getSlotValue(11, 63, 3) - 45, Game.sprites[sprite].getFrameWidth(frame) + 10, Game.sprites[sprite].getFrameHeight(frame) + 45);
                Layout.drawSlot(Screen.graphics, 11, 0, false, false, 0, 0);
                GameScreens.drawColumn(Screen.graphics, 11, 25, 26, -1, false);
                Game.drawButton(11, 63, 63 == Game.menuSelection, true);
                Game.drawElementIcon(Screen.graphics, 11, 65);
            }

            if (ScreenFlow.isStageType(10) && Game.screenDrawn) {
                short sprite = Layout.getSlotValue(11, 32, 5);
                short frame = Layout.getSlotValue(11, 32, 7);
                Screen.setClip(Layout.getSlotValue(11, 32, 2) - 65, Layout.getSlotValue(11, 32, 3) - 17, Game.sprites[sprite].getFrameWidth(frame) + 75, Game.sprites[sprite].getFrameHeight(frame) + 12);
                Layout.drawSlot(Screen.graphics, 11, 0, false, false, 0, 0);
                Game.drawButton(11, 32, Game.menuSelection == 32, false);
                Game.drawLayoutItem(11, 33);
                Game.drawLayoutItem(11, 90);
            }

            // At most one content layer draws: the main screen when nothing else is open, the
            // panel over the header when it is open, then the action panel, or the dialog when a
            // transition is pending.
            if (!isMenuOpen() && !Overlay.isActionPending() && !Overlay.isTransitionPending()) {
                drawMainScreen();
            }

            if (!Overlay.isTransitionPending() && !Overlay.isActionPending() && isMenuOpen()) {
                drawHeader();
                drawDetailPanel();
            }

            if (!Overlay.isTransitionPending() && Overlay.isActionPending()) {
                Overlay.drawActionPanel();
            }

            if (Overlay.isTransitionPending()) {
                Game.refreshOverlay = true;
                Overlay.drawDialog2();
            }

            Game.needsRedraw = false;
        }

        if (state == 3) {
            Game.menuClosed = true;
            Game.refreshHud = true;
            Game.refreshOverlay = true;
            Game.screenDrawn = false;
        }

        if (state == 4) {
            Game.needsRedraw = true;
        }
    }

    /**
     * An upgrade is possible only below level 5, when the gold test passes, and when a type-3 unit
     * exists whose level meets getRequiredCount; without such a unit the answer is false.
     */
    static final boolean canUnlock(int item, int stat) {
        if (!isAtMaxTier(item, stat) && hasEnoughGold(item)) {
            int required = getRequiredCount(item, stat);
            Unit hall = Unit.findUnitOfType(3);
            if (hall == null) {
                return false;
            } else {
                return hall.getLevel() >= required;
            }
        } else {
            return false;
        }
    }

    /**
     * Sum of the entry amounts in the selected queue, 0 when its head is empty.
     */
    static int getQueuedCount() {
        int queue = findUnitSlot(Game.selectedBuilding);
        if (isSlotEmpty(queue)) {
            return 0;
        }

        int total = 0;

        for (int entry = 0; entry < 8; ++entry) {
            if (Game.productionQueues[queue][2 + entry * 2] >= 0L) {
                total += (int) Game.productionQueues[queue][2 + entry * 2];
            }
        }

        return total;
    }

    /**
     * Number of item kinds with a positive Game.unitCounts entry.
     */
    static final int countUnitTypes() {
        int count = 0;

        for (int item = 0; item < 8; ++item) {
            if (getUnitCount(item) > 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Counts how many units from the front of the queue fit within capacity, in queue order, and
     * stops at the first that does not. Every unit that fits is produced only when the player can
     * pay the coded cost for the batch time minus the elapsed head time, which is then charged.
     */
    static final void processBatch() {
        int queue = findUnitSlot(Game.selectedBuilding);
        int batchUpkeep = 0;
        int capacity = getCapacity();
        int upkeep = getTotalUpkeep();
        Game.batchCount = 0;
        int batchTime = 0;
        boolean full = false;

        // The walk stops at the first empty entry or at the first unit that would exceed capacity.
        // E.g. capacity 20, stock upkeep 14, A×3 at upkeep 2 then B×2 at 1: A brings the batch to
        // 6, the first B makes 7 and 21 > 20, so batchCount is 3.
        for (int entry = 0; entry < 8 && !full; ++entry) {
            int amount = (int) Game.productionQueues[queue][2 + entry * 2];
            if (amount <= 0) {
                break;
            }

            int item = (int) Game.productionQueues[queue][3 + entry * 2];
            int itemUpkeep = getItemField(item, 6, 0);
            int itemTime = getItemField(item, 5, 0);

            for (int unit = 0; unit < amount; ++unit) {
                batchUpkeep += itemUpkeep;
                if (batchUpkeep + upkeep > capacity) {
                    full = true;
                    break;
                }

                ++Game.batchCount;
                batchTime += itemTime;
            }
        }

        if (Game.batchCount <= 0) {
            return;
        }

        int totalTime = getSlotProduction();
        // Elapsed head time is taken off the batch time, and the whole queue time is passed to
        // getCodedValue as its second argument.
        int cost = Player.getCodedValue(batchTime - (int) (MenuLogic.getGameTime() / 1000L - getStartTime()), totalTime);
        if (Player.readStat(2) >= cost) {
            Player.applyDelta(2, -cost);
            UiHelper.playSound(13);

            // produceOne removes from the head each time, matching the front-to-back count above.
            for (int index = 0; index < Game.batchCount; ++index) {
                produceOne();
            }
        } else {
            Overlay.showPendingMessage(208, 2, cost - Player.readStat(2));
            UiHelper.playSound(28);
        }
    }

    /**
     * Draws the upgrade panel for Game.selectedItem: name, type, build time and upkeep, then two
     * stat lines with bars, and after that the upgrade offer, the requirement text, or the running
     * upgrade with its finish-now cost. Later frames repaint only the clipped parts.
     */
    static final void drawDetailPanel() {
        if (!isMenuOpen()) {
            return;
        }

        if (Overlay.isTransitionPending()) {
            return;
        }

        String titleColor = "\\2";
        String textColor = "\\0";
        if (Game.screenDrawn) {
            short clipX = Layout.getSlotValue(25, 15, 2);
            short clipY = Layout.getSlotValue(25, 15, 3);
            short clipWidth = Layout.getSlotValue(25, 15, 5);
            short clipHeight = Layout.getSlotValue(25, 15, 6);
            int margin = 0;
            Screen.setClip(clipX, clipY - margin, clipWidth, clipHeight + margin);
        }

        if (Game.panelOpening) {
            Game.drawLayoutItem(25, 1);
        }

        GameScreens.drawColumn(Screen.graphics, 25, 1, 15, Game.panelSelection, true);
        String name = Util.getLabel(getItemField(Game.selectedItem, 38, 0));
        String text = titleColor + Util.getLabel(499) + ":\n " + textColor + name;
        Game.drawText(Screen.graphics, text, 25, 16);
        int typeLabel = getItemField(Game.selectedItem, 39, 0);
        text = titleColor + Util.getLabel(500) + ":\n " + textColor + Util.getLabel(typeLabel);
        Game.drawText(Screen.graphics, text, 25, 17);
        int productionTime = getItemField(Game.selectedItem, 5, 0);
        text = titleColor + Util.getLabel(106) + ":\n" + textColor + ScreenFlow.formatValue(productionTime);
        Game.drawText(Screen.graphics, text, 25, 18);
        int upkeep = getItemField(Game.selectedItem, 6, 0);
        text = titleColor + Util.getLabel(107) + ":\n " + textColor + Util.getString(upkeep);
        Game.drawText(Screen.graphics, text, 25, 19);
        // Stat A is field 4 at stat 0's level and stat B is field 3 at stat 1's level; resetBattle
        // writes stat 1's level along with stat 0's, so both follow the same upgrades.
        int levelA = getLevelStat(Game.selectedItem, 0);
        int statA = getItemField(Game.selectedItem, 4, levelA);
        int levelB = getLevelStat(Game.selectedItem, 1);
        int statB = getItemField(Game.selectedItem, 3, levelB);
        // Only items 1, 4, 5 and 7 show the field 36 line.
        if (Game.selectedItem == 1 || Game.selectedItem == 4 || Game.selectedItem == 5 || Game.selectedItem == 7) {
            int bonus = getItemField(Game.selectedItem, 36, 0);
            text = titleColor + Util.getLabel(105) + ":\n " + textColor + Util.getString(bonus);
            Game.drawText(Screen.graphics, text, 25, 20);
        }

        int maxLevel = 5;
        boolean maxedA = levelA >= maxLevel;
        // At level 5 the next level stays 5, and the difference text is left off.
        int nextLevelA = maxedA ? levelA : levelA + 1;
        int nextStatA = getItemField(Game.selectedItem, 4, nextLevelA);
        int maxStatA = getItemField(Game.selectedItem, 4, maxLevel);
        String statAText = Util.getLabel(104) + ": " + Util.getString(statA);
        if (!maxedA) {
            statAText = statAText + " +" + "\\" + 4 + Util.getString(nextStatA - statA);
        }

        if (Game.screenDrawn) {
            Util.fillRange(Game.rectBuffer, 25, 2, false);
            int clipHeight = Game.rectBuffer[3] - Game.rectBuffer[1] - 15;
            int clipWidth = Game.rectBuffer[2] - Game.rectBuffer[0];
            Screen.setClip(Game.rectBuffer[0], Game.rectBuffer[1] + 15, clipWidth, clipHeight);
            ScreenFlow.drawRange(Screen.graphics, 25, 2, 2);
            Overlay.saveTimestamps();
        }

        Game.drawText(Screen.graphics, statAText, 25, 22);
        int currency = getItemField(Game.selectedItem, 7, 0);
        int price = getItemField(Game.selectedItem, 8, levelA);
        int nextPrice = getItemField(Game.selectedItem, 8, nextLevelA);
        String priceLabel = Util.getLabel(311) + ": ";
        String priceText;
        if (!maxedA) {
            priceText = priceLabel + Player.colorize(Game.formatNumber(price, Game.languageId), currency) + " +" + "\\" + 4 + Util.getString(nextPrice - price);
        } else {
            priceText = priceLabel + Player.colorize(Game.formatNumber(price, Game.languageId), currency);
        }

        if (!isSelected(Game.selectedItem, 0)) {
            // Bars are percentages of the level-5 value; e.g. current 40, next 55 and max 100 put
            // bar 25 at 55 and bar 24 at 40.
            UiHelper.startTransition(25, 23, 25, nextStatA * 100 / maxStatA);
            if (!maxedA) {
                UiHelper.startTransition(25, -1, 24, statA * 100 / maxStatA);
                if (canUnlock(Game.selectedItem, 0)) {
                    Game.drawLayoutItem(25, 29);
                    String timeText = Game.formatTime(getItemField(Game.selectedItem, 28, nextLevelA), true);
                    Game.drawText(Screen.graphics, timeText, 25, 30);
                    Game.drawButton(25, 26, 26 == Game.focusedElement, false);
                    int costType = getItemField(Game.selectedItem, 26, nextLevelA);
                    int costAmount = getItemField(Game.selectedItem, 27, nextLevelA);
                    String upgradeLabel = Util.getLabel(117);
                    String upgradeText;
                    if (Game.languageId == 17) {
                        upgradeText = upgradeLabel + "  \n    " + Player.colorize(Game.formatNumber(costAmount, Game.languageId), costType);
                    } else {
                        upgradeText = upgradeLabel + " \n " + Player.colorize(Game.formatNumber(costAmount, Game.languageId), costType);
                    }

                    Game.drawText(Screen.graphics, upgradeText, 25, 28);
                    Screen.setClip(0, Game.screenHeight - 30, Game.screenWidth, 30);
                    Game.drawElement(Screen.graphics, 25, 27);
                } else {
                    // The requirement text uses priceText as its template. If the type-3 unit's
                    // level is high enough but the gold test fails, it shows label 1113 with the
                    // field 1 amount; if that unit is missing or its level is too low, it shows
                    // label 218 with the required level.
                    int required = getRequiredCount(Game.selectedItem, 0);
                    Unit hall = Unit.findUnitOfType(3);
                    if (hall != null && hall.getLevel() >= required) {
                        if (!hasEnoughGold(Game.selectedItem)) {
                            priceText = Util.getLabel(1113);
                            required = getItemField(Game.selectedItem, 1, 0);
                        }
                    } else {
                        priceText = Util.getLabel(218);
                    }

                    String requirementText = Game.replacePlaceholder(priceText, "" + required);
                    Game.drawText(Screen.graphics, requirementText, 25, 32);
                }
            }
        } else {
            // While this item's stat 0 upgrade runs, the bar shows time progress, e.g. 30 of 120
            // gives 25. The cost comes from getCodedValue(remaining, duration), the same pair
            // handleSelectionChoice charges.
            int elapsed = (int) (MenuLogic.getGameTime() / 1000L - Game.upgradeStartTime);
            int duration = getItemField(Game.selectedItem, 28, nextLevelA);
            int remaining = duration - elapsed;
            UiHelper.startTransition(25, 23, 25, elapsed * 100 / duration);
            Game.drawLayoutItem(25, 29);
            String timeText = Game.formatTime(remaining, true);
            Game.drawText(Screen.graphics, timeText, 25, 30);
            Game.drawElementOverlay(Screen.graphics, 25, 31);
            Game.drawButton(25, 26, 26 == Game.focusedElement, false);
            int cost = Player.getCodedValue(remaining, duration);
            String label = Util.getLabel(91);
            String costText = label + "\n" + Player.colorize(Game.formatNumber(cost, Game.languageId), 2);
            Game.drawText(Screen.graphics, costText, 25, 28);
            Screen.setClip(0, Game.screenHeight - 30, Game.screenWidth, 30);
            Game.drawElement(Screen.graphics, 25, 27);
        }

        boolean maxedB = levelB >= maxLevel;
        int nextLevelB = maxedB ? levelB : levelB + 1;
        int nextStatB = getItemField(Game.selectedItem, 3, nextLevelB);
        int maxStatB = getItemField(Game.selectedItem, 3, maxLevel);
        String statBText = Util.getLabel(103) + ": " + Util.getString(statB);
        if (!maxedB) {
            statBText = statBText + " +" + "\\" + 4 + Util.getString(nextStatB - statB);
        }

        Game.drawText(Screen.graphics, statBText, 25, 34);
        // The stat B bars follow stat 0's upgrade state, because the upgrade raises both levels.
        if (!isSelected(Game.selectedItem, 0)) {
            UiHelper.startTransition(25, 35, 37, nextStatB * 100 / maxStatB);
            if (!maxedB) {
                UiHelper.startTransition(25, -1, 36, statB * 100 / maxStatB);
            }
        } else {
            int elapsed = (int) (MenuLogic.getGameTime() / 1000L - Game.upgradeStartTime);
            int duration = getItemField(Game.selectedItem, 28, nextLevelB);
            int remaining = duration - elapsed;
            UiHelper.startTransition(25, 35, 37, elapsed * 100 / duration);
            Game.drawElementOverlay(Screen.graphics, 25, 38);
        }

        // The description box uses a full-screen clip so it can extend past the panel.
        if (Game.showDescription) {
            Screen.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            String description = Util.getLabel(getItemField(Game.selectedItem, 10, 0));
            Overlay.drawTextBox(Screen.graphics, description, Game.fonts[0], 125, 125, 3, 200);
        }

        // Setting screenDrawn sends later frames down the clipped paths above.
        Game.panelOpening = false;
        Game.screenDrawn = true;
        if (!Game.confirmMode) {
            Layout.drawSlot(Screen.graphics, 25, 27, false, false, 0, 0);
        }
    }

    /**
     * Only the head amount is checked; removal shifts entries forward, so an empty head means an
     * empty row.
     */
    static final boolean isSlotEmpty(int queue) {
        return Game.productionQueues[queue][2] <= 0L;
    }

    /**
     * Field 5 of the head item, the per-unit duration that the progress bar treats as 100 percent.
     */
    static final int getSlotMaxLevel() {
        int queue = findUnitSlot(Game.selectedBuilding);
        return getItemField((int) Game.productionQueues[queue][3], 5, 0);
    }

    /**
     * Stock sits at index 0 of the item's four cached values.
     */
    static final int getUnitStock(int item) {
        return getCachedValue(item, 0);
    }

    /**
     * True when some non-empty queue owned by the building's team has a head item that fits
     * capacity.
     */
    static boolean hasNearbyProducer(Unit building) {
        for (int queue = 0; queue < 4; ++queue) {
            if (!isSlotEmpty(queue)) {
                int owner = (int) Game.productionQueues[queue][0];
                if (building.team == owner) {
                    int item = (int) Game.productionQueues[queue][3];
                    if (item >= 0 && canBuildNow(item)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Spawns the head unit of the selected queue at once if it fits capacity, removes it, and
     * restarts the next head's timer from now, without the carry-over that updateProduction
     * applies.
     */
    static final void produceOne() {
        int queue = findUnitSlot(Game.selectedBuilding);
        int item = (int) Game.productionQueues[queue][3];
        if (canBuildNow(item)) {
            consumeStock(item, 1);
            Unit unit = Unit.spawnAt(item, Game.selectedBuilding);
            unit.setAttribute(6, Game.selectedBuilding.team);
            unit.setTarget(Unit.findLeastDelayUnit());
            unit.target.addPriority(1);
            unit.setFlag4(true);
            Game.productionQueues[queue][2] -= 1L;
            if (Game.productionQueues[queue][2] <= 0L) {
                for (int index = 4; index < 18; index += 2) {
                    Game.productionQueues[queue][index - 2] = Game.productionQueues[queue][index];
                    Game.productionQueues[queue][index - 1] = Game.productionQueues[queue][index + 1];
                }

                Game.productionQueues[queue][16] = 0L;
                Game.productionQueues[queue][17] = 0L;
            }

            if (!isSlotEmpty(queue)) {
                Game.productionQueues[queue][1] = MenuLogic.getGameTime() / 1000L;
            }

            Util.saveSlot(6);
        }
    }

    /**
     * Clamped at 0 so removals never go negative; slot 8 is saved on each call.
     */
    static void addUnitCount(int item, int amount) {
        Game.unitCounts[item] += amount;
        if (Game.unitCounts[item] < 0) {
            Game.unitCounts[item] = 0;
        }

        Util.saveSlot(8);
    }

    static final int getStatusLookup(int index) {
        return Player.identityValue(Game.statusTable[index]);
    }

    /**
     * Row 0 of the column for stat 2; types outside 0 to 5 give -1.
     */
    static final int getSecondaryValue(int type, int level) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 2), 0);
        } else {
            return -1;
        }
    }

    /**
     * Horizontal counterpart of getSlotX. With the 4 by 1 grid and 8 slots, x = slot * (cellWidth
     * + 14) + listScroll; e.g. a cellWidth of 60 puts slot 3 at 222 + listScroll.
     */
    static int getSlotScreenX(int slotCount, int slot) {
        int position;
        if (slotCount <= Game.gridColumns * Game.gridRows) {
            position = slot % Game.gridColumns * (Game.cellWidth + 14) + Game.listScroll;
        } else {
            position = slot / Game.gridRows * (Game.cellWidth + 14) + Game.listScroll;
        }

        return position;
    }

    /**
     * Handles taps on the main screen: 5 opens a pending action or the shop, 11 and 17 open shop
     * tab 0 (17 also sets the alternate flag), 23 opens tab 5, 32 or back leaves to state 14, and
     * 63 runs processBatch when the queue is not over capacity.
     */
    static final void handleSelectionAction() {
        Game.menuSelection = UiHelper.getSlotValue(11, 0, 63);
        boolean released = MenuLogic.isSelectPressed();
        if (App.isBackPressed()) {
            released = true;
            Game.menuSelection = 32;
        }

        if (Game.menuSelection != -1 && released) {
            switch (Game.menuSelection) {
                case 5:
                    if (Player.hasPendingAction()) {
                        App.changeState(26);
                    } else if (Player.canStartGame()) {
                        App.changeState(19);
                        Overlay.enterTab(0);
                        Game.shopQuickOpen = true;
                    }

                    UiHelper.playSound(28);
                    break;
                case 11:
                case 17:
                    App.changeState(19);
                    Overlay.enterTab(0);
                    if (Game.menuSelection == 17) {
                        Game.shopAltTab = true;
                    }

                    UiHelper.playSound(28);
                    break;
                case 23:
                    App.changeState(19);
                    Overlay.enterTab(5);
                    UiHelper.playSound(28);
                    break;
                case 32:
                    App.changeState(14);
                    // In stage types 8 to 10 for the selected building, the exit press is recorded
                    // in Core.pressedButton.
                    if ((ScreenFlow.isStageType(8) || ScreenFlow.isStageType(9) || ScreenFlow.isStageType(10)) && Core.stageTarget == Game.selectedBuilding) {
                        Core.pressedButton = 32;
                    }

                    Overlay.populateSlots();
                    UiHelper.playSound(28);
                    break;
                case 63:
                    if (!isOverCapacity()) {
                        processBatch();
                        Game.screenDrawn = false;
                        break;
                    }

                    UiHelper.playSound(22);
                    break;
                default:
                    break;
            }

            Game.menuSelection = -1;
        }

        // These two calls run on every frame, whether or not a selection was made.
        ScreenFlow.advanceState();
        Layout.resetLayer(11);
    }

    /**
     * Four cached values per item: stock at 0, then one level per stat.
     */
    static final int getCachedValue(int item, int index) {
        return Player.identityValue(Game.cachedValues[item * 4 + index]);
    }

    /**
     * Row 0 of the column for stat 3; types outside 0 to 5 give -1.
     */
    static final int getAltTableValue(int type, int level, int row) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 3), 0);
        } else {
            return -1;
        }
    }

    /**
     * Adds one unit of the item to the selected queue. An entry already holding the item, anywhere
     * in the row, gains one; otherwise the first empty entry takes it, e.g. A×2, B×1 plus A gives
     * A×3, B×1. If all eight entries hold other items, nothing is added.
     */
    static final void occupySlot(int item) {
        int queue = findUnitSlot(Game.selectedBuilding);
        int entry = 0;

        while (entry < 8) {
            if (Game.productionQueues[queue][3 + entry * 2] == item && Game.productionQueues[queue][2 + entry * 2] > 0L) {
                Game.productionQueues[queue][2 + entry * 2] += 1L;
                Util.saveSlot(6);
                break;
            }

            if (Game.productionQueues[queue][2 + entry * 2] > 0L) {
                ++entry;
                continue;
            }

            Game.productionQueues[queue][2 + entry * 2] = 1L;
            Game.productionQueues[queue][3 + entry * 2] = item;
            // A new head starts its build time now.
            if (entry == 0) {
                Game.productionQueues[queue][1] = MenuLogic.getGameTime() / 1000L;
            }
            break;
        }

        Util.saveSlot(6);
    }

    static void onUnitChanged(int item, int stat) {
    }

    /**
     * Capacity is the count that ScreenFlow.countReadyUnits returns.
     */
    static int getCapacity() {
        return ScreenFlow.countReadyUnits();
    }

    /**
     * Adds amount to the item's stock, clamped at 0, and saves only in advanced mode.
     */
    static void consumeStock(int item, int amount) {
        setCachedValue(item, 0, Util.clamp(getUnitStock(item) + amount, 0, Integer.MAX_VALUE));
        if (ScreenFlow.isAdvancedMode()) {
            Util.saveSlot(8);
        }
    }

    /**
     * All three fields must be set, and clearSelection resets all three.
     */
    static final boolean isTimerRunning() {
        return Game.upgradeStartTime != -1L && Game.upgradeItem != -1 && Game.upgradeLevelIndex != -1;
    }

    /**
     * Charges currency 2 to finish the whole queue, with the cost from getCodedValue on total time
     * minus elapsed head time. It returns whether payment succeeded; when it does not, message 208
     * shows the shortfall.
     */
    static final boolean tryPayUpkeep() {
        int totalTime = getSlotProduction();
        int cost = Player.getCodedValue(totalTime - (int) (MenuLogic.getGameTime() / 1000L - getStartTime()), totalTime);
        boolean paid = Player.readStat(2) >= cost;
        if (paid) {
            Player.applyDelta(2, -cost);
        } else {
            Overlay.showPendingMessage(208, 2, cost - Player.readStat(2));
        }

        return paid;
    }

    /**
     * Drawing order is background, header, slot strip, info panel, then the warning box while
     * Game.warningTimer is positive.
     */
    static final void drawMainScreen() {
        if (!Game.screenDrawn) {
            Layout.drawSlot(Screen.graphics, 11, 0, false, false, 0, 0);
        }

        drawHeader();
        drawBattleMenu();
        drawInfoPanel();
        if (Game.warningTimer > 0) {
            // Other languages raise the warning box 7 pixels above centre.
            if (Game.languageId == 15) {
                Overlay.drawTextBox(Screen.graphics, Util.getLabel(1237), Game.fonts[0], (Screen.getScreenWidth() >> 1) + 0, (Screen.getScreenHeight() >> 1) - 0, 3, Screen.getScreenWidth() * 3 / 4 + 0);
            } else {
                Overlay.drawTextBox(Screen.graphics, Util.getLabel(1237), Game.fonts[0], (Screen.getScreenWidth() >> 1) + 0, (Screen.getScreenHeight() >> 1) - 7, 3, Screen.getScreenWidth() * 3 / 4 + 0);
            }
        }

        if (!Game.screenDrawn) {
            // Pages hold three slots: 2 * 3 < 8 raises the count to 3, and upgradeIndex 7 falls on
            // page 2.
            int pageCount = 2;
            if (pageCount * 3 < 8) {
                pageCount++;
            }

            MenuLogic.drawPageDots(Game.upgradeIndex / 3, pageCount, 0, 114);
            Layout.drawSlot(Screen.graphics, 11, 97, false, false, 0, 0);
        }

        Game.screenDrawn = true;
    }

    /**
     * Row 0 of the column for stat 0; types outside 0 to 5 give -1.
     */
    static int getPrimaryValue(int type, int level) {
        if (type >= 0 && type < 6) {
            return getTableEntry(type, level, mapUpgradeIndex(type, 0), 0);
        } else {
            return -1;
        }
    }

    /**
     * The start time is stored in game time / 1000 units, the same units tickTimer and
     * drawDetailPanel subtract from.
     */
    static void startTimer(int item, int stat) {
        Game.upgradeStartTime = MenuLogic.getGameTime() / 1000L;
        Game.upgradeItem = item;
        Game.upgradeLevelIndex = stat;
        Util.saveSlot(8);
    }

    static final void setCachedValue(int item, int index, int value) {
        Game.cachedValues[item * 4 + index] = Player.identityCopy(value);
    }

    /**
     * Row widths of the six unit tables; an unknown type gives 0, so every row then reads only its
     * column offset.
     */
    static final int getTableStride(int type) {
        int stride = 0;
        switch (type) {
            case 0:
                stride = 9;
                break;
            case 1:
                stride = 15;
                break;
            case 2:
                stride = 23;
                break;
            case 3:
                stride = 16;
                break;
            case 4:
                stride = 9;
                break;
            case 5:
                stride = 9;
                break;
            default:
                break;
        }

        return stride;
    }

    /**
     * Upkeep queued at the selected building only, which hasCapacityFor and drawInfoPanel compare
     * with the building's level limit.
     */
    static int getCapacityUsed() {
        int total = 0;
        int queue = findUnitSlot(Game.selectedBuilding);
        if (!isSlotEmpty(queue)) {
            for (int entry = 0; entry < 8; ++entry) {
                int amount = (int) Game.productionQueues[queue][2 + entry * 2];
                if (amount > 0) {
                    total += amount * getItemField((int) Game.productionQueues[queue][3 + entry * 2], 6, 0);
                }
            }
        }

        return total;
    }
}
