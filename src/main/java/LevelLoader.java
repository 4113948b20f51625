/**
 * Runs the lord-attack screens and the mission and help lists on static state kept in
 * MainGameCanvas. Lord attacks live in lordSlots as up to five rows of eight int fields.
 * scheduleLordAttack picks a due time, and initAttackTimer later pushes a new row of type 0 to the
 * front. The lord screen (layout 36) turns that row through rewardLord, applyLevelAction,
 * beginLevel or a ransom paid through completeMission, and removeDefeated drops rows of type 3.
 * Missions read their steps from Game.resTable40 through getStat and keep a next-step index and a
 * progress amount each in missionProgress. The run...State methods take a phase number from the
 * screen loop: 0 sets up, 1 handles input, 2 draws, and higher numbers reset focus, redraw or
 * visibility flags, with changes saved through SaveManager.saveSlot.
 */
class LevelLoader {

    /**
     * Returns true on every call; it reads no input and no state.
     */
    static boolean isAvailable() {
        return true;
    }

    // each lord slot holds 8 consecutive fields
    static int getSlotField(int i, int f) {
        // Field 0 is the row type (0 a pending attack, 1 and 2 the results applyLevelAction
        // records, 3 defeated), 1 the lord, 2 the army, 3 the city taken or -1, 4 that city's
        // earlier state, 5 the value beginLevel adds to 2, and 6 and 7 the amounts taken from
        // resources 0 and 1. For example, row 2 field 3 is index 19; no bound is checked.
        return MainGameCanvas.lordSlots[i * 8 + f];
    }

    /**
     * Screen lifecycle: 0 is enter, 1 is update, 2 is draw, 3 is leave, 4 is hide and 5 is
     * show.
     */
    static void runScreenState(int state) {
        if (state == 0) {
            // initSelectionLayout loads layout 36 again, then measures a row from element 12 and
            // the list area from element 11 and puts slotScroll back to 0.
            TextRenderer.loadLayout(36);
            initSelectionLayout();
            MainGameCanvas.scrollText = null;
            MainGameCanvas.hintVisible = false;
            MainGameCanvas.needsRedraw = true;
            // Buttons 14 and 15 are the two actions drawMenu puts on each row; lastItemIndex 1
            // bounds the focus, and selectedItem starts on 14 in row 0.
            MainGameCanvas.menuItems = new int[]{14, 15};
            MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
            MainGameCanvas.selectedIndex = 0;
            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
            MainGameCanvas.selectedSlot = 0;
        }
        if (state == 1) {
            // Only row 0, the newest attack, can raise a tip, and each tip shows once: its flag is
            // set and saved (slot 20) before text 440 starts for a type 0 row or text 441 for a
            // type 2 row.
            if (MainGameCanvas.lordSlotCount > 0) {
                int first = getSlotField(0, 0);
                if (!MainGameCanvas.attackTipShown && first == 0) {
                    MainGameCanvas.attackTipShown = true;
                    SaveManager.saveSlot(20);
                    MainGameCanvas.scrollText = new ScrollText();
                    int text = 440;
                    int params = text;
                    // The third init argument is five seconds counted in frames, for example 150
                    // at 30 fps; the text id is passed as both of the first two arguments.
                    int callback = 5 * Settings.fps;
                    MainGameCanvas.scrollText.init(text, params, callback);
                } else if (!MainGameCanvas.defenseTipShown && first == 2) {
                    MainGameCanvas.defenseTipShown = true;
                    SaveManager.saveSlot(20);
                    MainGameCanvas.scrollText = new ScrollText();
                    int text = 441;
                    int params = text;
                    int callback = 5 * Settings.fps;
                    MainGameCanvas.scrollText.init(text, params, callback);
                }
            }
            // Update priority: a running scroll text takes the frame and is dropped once
            // isLoaded() turns false, then a pending action, then a pending transition; row input
            // runs only when none of these is active.
            if (MainGameCanvas.scrollText != null) {
                MainGameCanvas.needsRedraw = true;
                MainGameCanvas.scrollText.update();
                if (!MainGameCanvas.scrollText.isLoaded()) {
                    MainGameCanvas.scrollText = null;
                }
            } else if (ShopScreen.isActionPending()) {
                ShopScreen.confirmSelection();
            } else if (ShopScreen.isTransitionPending()) {
                ShopScreen.handleMenuSelection();
            } else {
                handleSelectAction();
            }
        }
        if (state == 2) {
            // Drawing is skipped unless something asked for it, the screen was left, a hint is up
            // or a redraw is forced, so an unchanged list is not drawn again.
            if (MainGameCanvas.needsRedraw || !MainGameCanvas.screenDrawn || MainGameCanvas.hintVisible || MainGameCanvas.forceRedraw) {
                // While either ShopScreen dialog is pending, neither the background slot nor the
                // list is drawn under it. The action panel wins over the transition dialog, and
                // when both are pending neither is drawn.
                if (!ShopScreen.isTransitionPending() && !ShopScreen.isActionPending()) {
                    TextRenderer.drawSlot(Graphics2.graphics, 36, 0, false, false, 0, 0);
                }
                if (!ShopScreen.isActionPending() && !ShopScreen.isTransitionPending()) {
                    drawMenu();
                }
                if (ShopScreen.isActionPending()) {
                    if (!ShopScreen.isTransitionPending()) {
                        ShopScreen.drawActionPanel();
                    }
                } else if (ShopScreen.isTransitionPending()) {
                    ShopScreen.drawDialog2();
                }
                if (MainGameCanvas.scrollText != null) {
                    // The frame goes down before the scroll text, so the text sits above the list.
                    SaveManager.drawFrame(Integer.MIN_VALUE, -1);
                    MainGameCanvas.scrollText.draw();
                }
                // Clearing the flags here means the next frame draws only if update or input sets
                // one of them again.
                MainGameCanvas.needsRedraw = false;
                MainGameCanvas.screenDrawn = true;
                MainGameCanvas.forceRedraw = false;
            }
        }
        if (state == 3) {
            // Leaving forces a full draw the next time the screen is shown.
            MainGameCanvas.forceRedraw = true;
            MainGameCanvas.screenDrawn = false;
        }
        if (state == 4) {
            MainGameCanvas.visible = false;
        }
        if (state == 5) {
            MainGameCanvas.visible = true;
        }
    }

    /**
     * Drives a help detail panel on layout 40. Phase 0 places element 3 and marks a redraw, 1
     * reads the single close button 6, 2 draws two labels picked from helpTable, 3 clears focus
     * and scroll, and 4 asks for a redraw.
     */
    static void runListPanelState(int state) {
        if (state == 0) {
            TextRenderer.loadLayout(40);
            // Element 3 field 16 gets minus a quarter of the screen height, for example -80 on a
            // 320-pixel screen.
            TextRenderer.setValue(40, 3, 16, -(Graphics2.getScreenHeight() * 1 / 4));
            MainGameCanvas.needsRedraw = true;
            MainGameCanvas.panelScroll = 0;
        }
        if (state == 1) {
            MainGameCanvas.focusedItem = GameScreens.getSlotValue(40, 6, 6);
            boolean callback = MenuLogic.isSelectPressed();
            // Back counts as pressing button 6, so back, or select with button 6 focused, leaves
            // through popAndChangeState with sound 28.
            if (GameFlowController.isBackPressed()) {
                callback = true;
                MainGameCanvas.focusedItem = 6;
            }
            if (MainGameCanvas.focusedItem != -1 && callback && MainGameCanvas.focusedItem == 6) {
                GameFlowController.popAndChangeState();
                GameScreens.playSound(28);
            }
        }
        if (state == 2) {
            if (!MenuLogic.canSkipRedraw() || MainGameCanvas.needsRedraw) {
                GameScreens.renderHud();
                ScreenFlow.drawRange(Graphics2.graphics, 40, 0, 2);
                // Category 4 uses the fixed labels 540 and 69. Any other category reads entry [1]
                // for element 3 and entry [0] for element 5 from
                // helpTable[helpCategory][helpItem], so helpItem must lie within that category's
                // rows.
                int id = MainGameCanvas.helpCategory == 4 ? 540 : MainGameCanvas.helpTable[MainGameCanvas.helpCategory][MainGameCanvas.helpItem][1];
                String string = SaveManager.getLabel(id);
                MainGameCanvas.drawLabel(Graphics2.graphics, string, 40, 3);
                MainGameCanvas.drawElement(40, 4);
                id = MainGameCanvas.helpCategory == 4 ? 69 : MainGameCanvas.helpTable[MainGameCanvas.helpCategory][MainGameCanvas.helpItem][0];
                String string2 = SaveManager.getLabel(id);
                MainGameCanvas.drawLabel(Graphics2.graphics, string2, 40, 5);
                MainGameCanvas.drawButtons(Graphics2.graphics, 40, 6, 7, MainGameCanvas.focusedItem, true);
            }
        }
        if (state == 3) {
            MainGameCanvas.focusedItem = -1;
            MainGameCanvas.panelScroll = 0;
        }
        if (state == 4) {
            MainGameCanvas.needsRedraw = true;
        }
    }

    /**
     * Refreshes targets for units in list 1 of type 3 that have a tracking or anchored mode; other
     * units are skipped. Only the first matching mode applies, tested in the order X tracking, Y
     * tracking, X anchor, Y anchor, both, so a unit with X tracking set never reaches the last
     * branch. Each branch writes a value and its copy: attribute 24 into 22 for x, attribute 25
     * into 23 for y.
     */
    static void updateCarriers() {
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type != 3 || (!unit.isTrackingY() && !unit.isTrackingX() && !unit.isTrackingBoth() && !unit.isAnchoredX() && !unit.isAnchoredY())) {
                continue;
            }
            if (unit.isTrackingX()) {
                unit.attributes[24] = unit.getTrackTarget(-1);
                unit.attributes[22] = unit.attributes[24];
            } else if (unit.isTrackingY()) {
                unit.attributes[25] = unit.getTrackTarget(-1);
                unit.attributes[23] = unit.attributes[25];
            } else if (unit.isAnchoredX()) {
                // An anchored axis takes attribute 16 and also passes it to GameLogic.addBonus,
                // with index 0 for x and 1 for y.
                unit.attributes[24] = unit.attributes[16];
                unit.attributes[22] = unit.attributes[24];
                GameLogic.addBonus(0, unit.attributes[24]);
            } else if (unit.isAnchoredY()) {
                unit.attributes[25] = unit.attributes[16];
                unit.attributes[23] = unit.attributes[25];
                GameLogic.addBonus(1, unit.attributes[25]);
            } else if (unit.isTrackingBoth()) {
                // Tracking both axes asks getTrackTarget with 1 for y and 0 for x, where
                // single-axis tracking passes -1.
                unit.attributes[25] = unit.getTrackTarget(1);
                unit.attributes[23] = unit.attributes[25];
                unit.attributes[24] = unit.getTrackTarget(0);
                unit.attributes[22] = unit.attributes[24];
            }
        }
    }

    /**
     * Both branches give 15, the mission count that the mission list, countAvailable, countAll and
     * countAllowed loop over.
     */
    static int getMaxSlots() {
        return !isOnlineMode() ? 15 : 15;
    }

    /**
     * Sets a row's type to action, applies its effects, then saves slot 20. Action 0 marks a fresh
     * attack and resets the round. Actions 1 and 2 take a random percentage of two resources, 1 to
     * 5 for action 1 and 5 to 20 for action 2, which also gives up a city through
     * assignDefenseCity. Any other value, such as 3 from completeMission, only changes the type.
     */
    static void applyLevelAction(int i, int action) {
        // The type goes in first because resetSlot, called at the end of actions 1 and 2, reads
        // field 0 to choose how it fills field 5.
        setSlotField(i, 0, action);
        switch (action) {
            case 0:
                GameLogic.resetRoundState();
                break;

            case 1:
            case 2: {
                long i2;
                if (action == 2) {
                    // The city is taken before the amounts so that field 3 already holds it when
                    // resetSlot copies it into field 5 for a type 2 row.
                    assignDefenseCity(i);
                    i2 = SaveManager.randomRange(5, 20);
                } else {
                    i2 = SaveManager.randomRange(1, 5);
                }
                int n8;
                int n9;
                // With stored resources, the stored amounts clamped to their caps are the base and
                // pendingState becomes 31; otherwise the caps from getHealthBase and getMaxValue
                // are the base. For example, a base of 8,000 at 12 percent takes 960.
                if (GameFlowController.hasStoredResources()) {
                    MainGameCanvas.storedGold = SaveManager.clamp(MainGameCanvas.storedGold, 0, GameLogic.getHealthBase());
                    MainGameCanvas.storedFood = SaveManager.clamp(MainGameCanvas.storedFood, 0, GameLogic.getMaxValue());
                    // i2 is a long, so the product is worked out in 64 bits before dividing by 100
                    // and cannot overflow int on the way.
                    n8 = (int) (MainGameCanvas.storedGold * i2 / 100L);
                    n9 = (int) (MainGameCanvas.storedFood * i2 / 100L);

                    MainGameCanvas.pendingState = 31;
                    GameLogic.resetRoundState();
                } else {
                    n8 = (int) (GameLogic.getHealthBase() * i2 / 100L);
                    n9 = (int) (GameLogic.getMaxValue() * i2 / 100L);
                }
                // Fields 6 and 7 keep the amounts for drawMenu to show, and the same amounts are
                // subtracted from resources 0 and 1.
                setSlotField(i, 6, n8);
                setSlotField(i, 7, n9);
                GameLogic.applyDelta(0, -n8);
                GameLogic.applyDelta(1, -n9);
                resetSlot(i);
                break;
            }

            default:
                break;
        }
        SaveManager.saveSlot(20);
    }

    /**
     * Runs the settings screen on layout 44, where button 1 returns to state 0. settingsChanged is
     * cleared on entry, and phase 2 draws every frame with no redraw check.
     */
    static void runSettingsState(int state) {
        if(state == 0) {
            MainGameCanvas.settingsChanged = false;
            TextRenderer.loadLayout(44);
            MainGameCanvas.needsRedraw = true;

            // A fade time of 1000 is set and event 2 is queued after the slots are cleared, the
            // same way runTitleState queues event 3.
            GameScreens.setFadeTime(1000);
            GameScreens.clearSlots();
            GameScreens.queueEventIfEnabled(2, false);
        }
        if(state == 1) {
            MainGameCanvas.focusedAction = GameScreens.getSlotValue(44, 1, 1);
            boolean keyJustPressed = MenuLogic.isSelectPressed();
            if(GameFlowController.isBackPressed()) {
                keyJustPressed = true;
                MainGameCanvas.focusedAction = 1;
            }
            // A pending transition dialog takes the frame's input: it handles the selection, and
            // the button press is dropped, so back cannot leave from under the dialog.
            if(ShopScreen.isTransitionPending()) {
                ShopScreen.handleMenuSelection();
                MainGameCanvas.focusedAction = -1;
                keyJustPressed = false;
            }
            if(keyJustPressed && MainGameCanvas.focusedAction == 1) {
                GameScreens.playSound(28);
                GameFlowController.changeStateDirect(0);
            }
        }
        if(state == 2) {
            GameScreens.renderHud();
            SaveManager.drawFrame(Integer.MIN_VALUE, -1);
            MainGameCanvas.drawButtonsAt(Graphics2.graphics, 44, 0, 3, MainGameCanvas.focusedAction, true,0,0);
            if(ShopScreen.isTransitionPending()) {
                ShopScreen.drawDialog2();
            }
        }
        if(state == 3) {
            MainGameCanvas.focusedAction = -1;
        }
        if(state == 4) {
            MainGameCanvas.needsRedraw = true;
        }
    }

    /**
     * Returns stat 2 at step 0 of the mission, its number of steps; isFull compares the next-step
     * index against it.
     */
    static int getSlotCount(int lordIndex) {
        return getStat(lordIndex, 2, 0);
    }

    /**
     * Writes the empty row: -1 for type, lord, army, city and field 5, and 0 for field 4 and both
     * taken amounts. removeSlot writes the same pattern into the row it frees.
     */
    static void clearSlot(int i) {
        MainGameCanvas.lordSlots[0 + i * 8] = -1;
        MainGameCanvas.lordSlots[1 + i * 8] = -1;
        MainGameCanvas.lordSlots[2 + i * 8] = -1;
        MainGameCanvas.lordSlots[3 + i * 8] = -1;
        MainGameCanvas.lordSlots[4 + i * 8] = 0;
        MainGameCanvas.lordSlots[5 + i * 8] = -1;
        MainGameCanvas.lordSlots[6 + i * 8] = 0;
        MainGameCanvas.lordSlots[7 + i * 8] = 0;
    }

    /**
     * listRect serves twice. It is first filled from element 3 of layout 39 to measure one row as
     * bottom minus top (indexes 3 and 1). It is then overwritten with element 2, the list area
     * that clips and bounds the rows.
     */
    static void initSelectionView() {
        SaveManager.fillRange(MainGameCanvas.listRect, 39, 3, false);
        MainGameCanvas.rowHeight = MainGameCanvas.listRect[3] - MainGameCanvas.listRect[1];
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 39, 2);
        MainGameCanvas.columns = 1;
        TextRenderer.loadLayout(39);
    }

    /**
     * Returns true only for -1; isSentinelB to isSentinelF have the same body.
     */
    public static boolean isSentinelA(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Counts steps, across all 15 missions, whose threshold (stat 3) is at most the mission's
     * progress amount, claimed or not, because the next-step index is not read. For example,
     * thresholds 10, 50 and 100 with progress 60 count 2.
     */
    static int countAvailable() {
        int n = 0;
        int n2 = getMaxSlots();
        for (int i = 0; i < n2; i++) {
            int slotCount = getSlotCount(i);

            for (int j = 0; j < slotCount; j++) {
                if (getSlotValue2(i, 1) >= getStat(i, 3, j)) {
                    ++n;
                }
            }
        }

        return n;
    }

    public static boolean isSentinelB(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Looks for a mission isMissionReady accepts, first from n up to the last one, then from n
     * down to 0.
     */
    static void selectNearestSlot(int n) {
        int n2 = -1;
        int n3 = getMaxSlots();
        int i;
        for (i = n; i < n3; ++i) {
            if (MainGameCanvas.isMissionReady(i)) {
                n2 = i;
                break;
            }
        }
        if (n2 == -1) {
            for (i = n; i >= 0; --i) {
                if (MainGameCanvas.isMissionReady(i)) {
                    n2 = i;
                    break;
                }
            }
        }

        if (n2 != -1) {
            return;
        }
    }

    /**
     * Runs the layout 42 screen that shows label 84 followed by the MIDlet-Version application
     * property, with button 2 or key 19 to leave.
     */
    static void runTitleState(int n) {
        if (n == 0) {
            MainGameCanvas.versionText = SaveManager.getLabel(84);
            MainGameCanvas.versionText = Graphics2.appendText(MainGameCanvas.versionText, Graphics2.midlet.getAppProperty("MIDlet-Version"));
            TextRenderer.loadLayout(42);
            // Element 1 field 16 is set to minus three quarters of the screen height, for example
            // -240 on a 320-pixel screen.
            TextRenderer.setValue(42, 1, 16, -(Graphics2.getScreenHeight() * 3 / 4));

            GameScreens.clearSlots();
            GameScreens.queueEventIfEnabled(3, false);
        }
        if (n == 1) {
            // Event 3 is queued again whenever no slot is active, so it keeps going for as long as
            // the screen is open.
            if(!GameScreens.hasActiveSlot()) {
                GameScreens.queueEventIfEnabled(3, false);
            }
            int keysClick = Graphics2.getLastKey();
            MainGameCanvas.focusedItem = GameScreens.getSlotValue(42, 2, 2);
            // Key 19 leaves at once; select leaves only while button 2 is focused.
            if (keysClick == 19 || (MainGameCanvas.focusedItem == 2 && MenuLogic.isSelectPressed())) {
                GameFlowController.popAndChangeState();
                GameScreens.playSound(28);
            }

            int n2;
            // Field 15 of element 1 is rebuilt from its backup each frame: doubled while key 8 or
            // 1 is held, 0 while key 14 or 2 is held, otherwise the backup itself, so releasing
            // the key restores the first value. With a backup of 3, holding key 8 gives 6.
            if (!Graphics2.isKeyHeld(8) && !Graphics2.isKeyHeld(1)) {
                if (!Graphics2.isKeyHeld(14) && !Graphics2.isKeyHeld(2)) {
                    n2 = TextRenderer.getBackupValue(42, 1, 15);
                } else {
                    n2 = 0;
                }
            } else {
                n2 = TextRenderer.getBackupValue(42, 1, 15) * 2;
            }
            TextRenderer.setValue(42, 1, 15, n2);
        }
        if (n == 2) {
            GameScreens.renderHud();
            TextRenderer.drawIcon(42, 0);
            MainGameCanvas.drawLabel(Graphics2.graphics, MainGameCanvas.versionText, 42, 1);
            MainGameCanvas.drawButtons(Graphics2.graphics, 42, 2, 3, MainGameCanvas.focusedItem, true);
            TextRenderer.drawSlot(Graphics2.graphics, 42, 4, false, false, 0, 0);
        }
        if (n == 3) {
            GameScreens.clearSlots();
            // Leaving clears the slots and waits 100 ms; an interrupt during the wait is ignored.
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            MainGameCanvas.focusedItem = -1;
        }
    }

    /**
     * Runs the layout 39 list drawn by renderMenuList, with button 15 (or back) to leave.
     * renderMenuList shows categories while the current state is 34 and the items of helpCategory
     * otherwise, and getRowOffset scrolls by categoryScroll or itemScroll to match.
     */
    static void runTimerState(int state) {
        if (state == 0) {
            // itemScroll restarts only when arriving from state 34; arriving from anywhere else
            // keeps the last position.
            if (MainGameCanvas.previousState == 34) {
                MainGameCanvas.itemScroll = 0;
            }
            initSelectionView();
            MainGameCanvas.needsRedraw = true;
        }
        if (state == 1) {
            MainGameCanvas.focusedItem = GameScreens.getSlotValue(39, 15, 15);
            boolean callback = MenuLogic.isSelectPressed();
            if (GameFlowController.isBackPressed()) {
                callback = true;
                MainGameCanvas.focusedItem = 15;
            }
            if (MainGameCanvas.focusedItem != -1 && callback && MainGameCanvas.focusedItem == 15) {
                GameFlowController.popAndChangeState();
                GameScreens.playSound(28);
            }
        }
        if (state == 2) {
            if (!MenuLogic.canSkipRedraw() || MainGameCanvas.needsRedraw || ShopScreen.isDisabledItemPanel()) {
                renderMenuList();
            }
        }
        if (state == 3) {
            MainGameCanvas.focusedItem = -1;
        }
        if (state == 4) {
            MainGameCanvas.needsRedraw = true;
        }
    }

    /**
     * Reads the EnableOnline application property: only a trimmed value of "0" sets enable, and a
     * missing property leaves it false. The result also needs isTestBuild to be false, and
     * isTestBuild returns true, so this returns false.
     */
    static boolean isOnlineEnabled() {
        String prop = Graphics2.midlet.getAppProperty("EnableOnline");
        boolean enable = false;
        if (prop != null) {
            enable = prop.trim().equals("0");
        }
        return !isTestBuild() && enable;
    }

    /**
     * A step is open when its mission still has steps left and either allUnlocked is set or the
     * progress amount has reached the step's threshold (stat 3). countAllowed calls this for each
     * unclaimed step.
     */
    static boolean canSlotAttack(int lordIndex, int slotIndex) {
        if (isFull(lordIndex)) {
            return false;
        }

        if (MainGameCanvas.allUnlocked) {
            return true;
        }

        return getSlotValue2(lordIndex, 1) >= getStat(lordIndex, 3, slotIndex);
    }

    public static boolean isSentinelC(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Both branches allocate five categories, and the array is made once and kept. Only in online
     * mode are they filled: pack tables 36 to 39 give categories 0 to 3 and table 35 gives
     * category 4, whose rows supply the category labels in renderMenuList.
     */
    static void loadMapData() {
        if (MainGameCanvas.helpTable == null) {
            if (isOnlineMode()) {
                MainGameCanvas.helpTable = new int[5][][];
            } else {
                MainGameCanvas.helpTable = new int[5][][];
            }
        }

        if (isOnlineMode()) {
            MainGameCanvas.helpTable[0] = (int[][]) (int[][]) Graphics2.readPackTable(36);
            MainGameCanvas.helpTable[1] = (int[][]) (int[][]) Graphics2.readPackTable(37);
            MainGameCanvas.helpTable[2] = (int[][]) (int[][]) Graphics2.readPackTable(38);
            MainGameCanvas.helpTable[3] = (int[][]) (int[][]) Graphics2.readPackTable(39);
            MainGameCanvas.helpTable[4] = (int[][]) (int[][]) Graphics2.readPackTable(35);
        }
    }

    /**
     * Sets up the mission list on layout 33: a row is measured from element 5, the list area from
     * element 4, and there is one column of 15 rows from the top with levelIndex 0 marked. Element
     * 19 field 12 is set to 1. runSlotSelect sets screenDrawn back to false right after this call,
     * so the first frame draws.
     */
    static void initMapView() {
        TextRenderer.loadLayout(33);
        SaveManager.fillRange(MainGameCanvas.listRect, 33, 5, false);
        MainGameCanvas.rowHeight = MainGameCanvas.listRect[3] - MainGameCanvas.listRect[1];
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 33, 4);
        MainGameCanvas.columns = 1;
        MainGameCanvas.rowCount = getMaxSlots();
        MainGameCanvas.missionScroll = 0;
        selectNearestSlot(0);
        MainGameCanvas.levelIndex = 0;
        TextRenderer.setValue(33, 19, 12, 1);
        MainGameCanvas.screenDrawn = true;
    }

    /**
     * isTestBuild returns true, so this is true, and the online branch of each isOnlineMode test
     * in this class is the one that runs.
     */
    static boolean isOnlineMode() {
        return isTestBuild() || isOnlineEnabled();
    }

    static boolean isLegacy() {
        return false;
    }

    /**
     * Advances the spawn clock by one tick. When a spawn point is pending, it draws a new delay
     * and interval from their min-max ranges and keeps picking random tiles until Unit.isFreeTile
     * accepts one, then stores that tile's pixel position with the map's x offset added.
     */
    static void tickSpawn() {
        ++MainGameCanvas.spawnTick;
        if (MainGameCanvas.spawnPending) {
            MainGameCanvas.spawnPending = false;
            MainGameCanvas.spawnDelay = SaveManager.randomRange(MainGameCanvas.spawnDelayMin, MainGameCanvas.spawnDelayMax);
            MainGameCanvas.spawnInterval = SaveManager.randomRange(MainGameCanvas.spawnIntervalMin, MainGameCanvas.spawnIntervalMax);

            int x;
            int y;
            do {
                x = SaveManager.randomRange(0, Unit.getMapColumns() - 1);
                y = SaveManager.randomRange(0, Unit.getMapRows() - 1);
            } while (!Unit.isFreeTile(x, y));

            MainGameCanvas.spawnX = Unit.getTileX(x, y) + Unit.getMapOffsetX();
            MainGameCanvas.spawnY = Unit.getTileY(x, y);
        } else if (MainGameCanvas.spawnTick % MainGameCanvas.spawnDelayMax == 0) {
            MainGameCanvas.spawnPending = true;
        }
    }

    /**
     * Empties all five rows and the schedule and saves slot 20. With resetTips set, lord attacks
     * are also switched off and both tips may show again; initAttackTimer passes false, so tips
     * already seen stay seen.
     */
    static void resetAttackData(boolean resetTips) {
        int i;
        for (i = 0; i < 5; ++i) {
            clearSlot(i);
        }

        MainGameCanvas.lordSlotCount = 0;
        MainGameCanvas.selectedSlot = 0;
        MainGameCanvas.pendingState = -1;
        MainGameCanvas.lordAttackCount = 0;
        MainGameCanvas.lordAttackTimerStart = 0;
        MainGameCanvas.lordAttackDelay = 0;
        if (resetTips) {
            MainGameCanvas.lordAttacksEnabled = false;
            MainGameCanvas.attackTipShown = false;
            MainGameCanvas.defenseTipShown = false;
        }

        SaveManager.saveSlot(20);
    }

    /**
     * Drops rows of type 3, the type completeMission leaves; removeSlot shifts the later rows up
     * and saves.
     */
    static void removeDefeated() {
        for (int defeated = 0; defeated < MainGameCanvas.lordSlotCount; defeated++) {
            if (getSlotField(defeated, 0) == 3) {
                removeSlot(defeated);
            }
        }
    }

    /**
     * Adds n to a mission's progress amount and saves slot 15. A finished mission is left alone,
     * and during the tutorial the amount changes only when there are stored resources.
     */
    static void addSlotValue(int i, int n) {
        if (!isFull(i) && (!GameFlowController.isTutorial() || GameFlowController.hasStoredResources())) {
            if (hasLimit()) {
                int n2 = getStat(i, 2, 0);

                for (int j = 0; j < n2; j++) {
                    if (getSlotValue2(i, 1) < getStat(i, 3, j)) {
                        break;
                    }
                }
            }

            MainGameCanvas.missionProgress[i * 2 + 1] += n;
            SaveManager.saveSlot(15);
        }
    }

    /**
     * Draws the layout 39 list in one of two modes. In state 34 it lists categories: five rows
     * online, four labels from helpTable[4] plus a fifth with label 69, or four offline, with
     * focus on helpCategory and title 68. Otherwise it lists the items of helpCategory with focus
     * on helpItem and that category's title from helpTable[4].
     */
    static void renderMenuList() {
        GameScreens.renderHud();
        ScreenFlow.drawRange(Graphics2.graphics, 39, 0, 1);

        MainGameCanvas.drawElement(39, 13);
        int offsetX = 0;
        int offsetY = 0;
        boolean bShowBar = true;
        boolean displayHostMenu = MainGameCanvas.currentState == 34;
        int count;
        if (displayHostMenu) {
            if (isOnlineMode()) {
                count = 5;
            } else {
                count = 4;
            }
        } else {
            count = MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length;
            // When the category's first row has -1 in entry [1], its items are drawn as plain text
            // with element 6 and no button.
            bShowBar = MainGameCanvas.helpTable[MainGameCanvas.helpCategory][0][1] != -1;
        }

        ShopScreen.setClipRect(39, 2);
        TextRenderer.setTableSize(true, count);
        for (int i = 0; i < count; i++) {
            TextRenderer.setCursor(0, i);
            int y = getRowOffset(count, i);

            int text;
            int textId;
            if (displayHostMenu) {
                text = 4;
                if (isOnlineMode()) {
                    if (i == 4) {
                        textId = 69;
                    } else {
                        textId = MainGameCanvas.helpTable[4][i][0];
                    }
                } else {
                    textId = MainGameCanvas.helpTable[4][i][0];
                }
            } else {
                text = 3;
                textId = MainGameCanvas.helpTable[MainGameCanvas.helpCategory][i][0];
            }

            TextRenderer.drawSlot(Graphics2.graphics, 39, text, false, false, offsetX, y);

            String title = SaveManager.getLabel(textId);
            if (bShowBar) {
                MainGameCanvas.drawLabelAt(Graphics2.graphics, title, 39, 5, false, offsetX, y);
                boolean focused = false;
                if (displayHostMenu) {
                    focused = i == MainGameCanvas.helpCategory;
                } else {
                    focused = i == MainGameCanvas.helpItem;
                }
                MainGameCanvas.drawButtonsAt(Graphics2.graphics, 39, 7, 8, 7, focused, offsetX, y);
            } else {
                y += i * 0;
                MainGameCanvas.drawLabelAt(Graphics2.graphics, title, 39, 6, false, offsetX, y);
            }
        }

        TextRenderer.setTableSize(false, count);
        ShopScreen.saveTimestamps();
        int listHeight = (count / MainGameCanvas.columns + (count % MainGameCanvas.columns == 0 ? 0 : 1)) * (MainGameCanvas.rowHeight + 5);
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 39, 2);

        if (displayHostMenu) {
            if (MainGameCanvas.helpCategory > 0) {
                MainGameCanvas.drawElement(39, 11);
            }

            if (MainGameCanvas.helpCategory < 4) {
                MainGameCanvas.drawElement(39, 12);
            }
        } else {
            if (MainGameCanvas.helpItem > 0) {
                MainGameCanvas.drawElement(39, 11);
            }

            // The down arrow shows while another item follows, but in category 3 it stops four
            // items early: with 10 items it shows only while helpItem is below 6.
            if (MainGameCanvas.helpItem < MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length - 1 && MainGameCanvas.helpCategory != 3 || MainGameCanvas.helpCategory == 3 && MainGameCanvas.helpItem < MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length - 4) {
                MainGameCanvas.drawElement(39, 12);
            }
        }

        int titleId;
        String title;
        if (displayHostMenu) {
            titleId = 68;
            title = SaveManager.getLabel(titleId);
        } else {
            titleId = 0;
            if (isOnlineMode()) {
                titleId = MainGameCanvas.helpTable[4][MainGameCanvas.helpCategory][0];
            } else {
                titleId = MainGameCanvas.helpTable[4][MainGameCanvas.helpCategory][0];
            }
            title = SaveManager.getLabel(titleId);
        }
        MainGameCanvas.drawLabel(Graphics2.graphics, title, 39, 14);
        MainGameCanvas.drawButtons(Graphics2.graphics, 39, 15, 16, MainGameCanvas.focusedItem, true);
        TextRenderer.drawSlot(Graphics2.graphics, 39, 17, false, false, 0, 0);
    }

    /**
     * Same flow as runTimerState on the shared layout 39 list; here categoryScroll restarts only
     * when arriving from state 32.
     */
    static void runMenuState(int state) {
        if (state == 0) {
            if (MainGameCanvas.previousState == 32) {
                MainGameCanvas.categoryScroll = 0;
            }
            initSelectionView();
            MainGameCanvas.needsRedraw = true;
        }
        if (state == 1) {
            MainGameCanvas.focusedItem = GameScreens.getSlotValue(39, 15, 15);
            boolean callback = MenuLogic.isSelectPressed();
            if (GameFlowController.isBackPressed()) {
                callback = true;
                MainGameCanvas.focusedItem = 15;
            }
            if (MainGameCanvas.focusedItem != -1 && callback && MainGameCanvas.focusedItem == 15) {
                GameFlowController.popAndChangeState();
                GameScreens.playSound(28);
            }
        }
        if (state == 2) {
            if (!MenuLogic.canSkipRedraw() || MainGameCanvas.needsRedraw || ShopScreen.isDisabledItemPanel()) {
                renderMenuList();
            }
        }
        if (state == 3) {
            MainGameCanvas.focusedItem = -1;
        }
        if (state == 4) {
            MainGameCanvas.needsRedraw = true;
        }
    }

    /**
     * While the selected row's army still has units in missionPool, the spawn clock ticks. At each
     * multiple of spawnIntervalMax, one unit is taken from the pool and spawned at the current
     * spawn point. The isSlotEmpty check is what lets pickRandomMission end, since that method
     * retries until it finds a pair with units left.
     */
    static void updateMission() {
        if (!isSlotEmpty()) {
            tickSpawn();
            if (MainGameCanvas.spawnTick % MainGameCanvas.spawnIntervalMax == 0) {
                int pickRandomMission = pickRandomMission();
                Unit.spawn(MainGameCanvas.spawnX, MainGameCanvas.spawnY, pickRandomMission, 1);
            }
        }
    }

    /**
     * Sets when the next lord attack falls due, in seconds of game time, and saves it for
     * initAttackTimer to check. Nothing happens outside active gameplay in advanced mode, or when
     * canScheduleAttack refuses.
     */
    static void scheduleLordAttack() {
        if (GameFlowController.isGameplayActive() && ScreenFlow.isAdvancedMode()) {
            if (!canScheduleAttack()) {
                return;
            }

            MainGameCanvas.lordAttackTimerStart = (int) (MenuLogic.getGameTime() / 1000L);
            GameLogic.checkShieldTimeout();
            // While a shield is up, the attack waits for the shield's remaining charge plus 600
            // seconds. For example, a charge of 14400 with 4000 seconds elapsed gives 11000.
            if (GameLogic.isShieldActive()) {
                int elapsed = (int) (MenuLogic.getGameTime() / 1000L - GameLogic.getShieldStart());
                MainGameCanvas.lordAttackDelay = GameLogic.getShieldCharge() - elapsed + 600;
            } else if (MainGameCanvas.fastLordTimer) {
                MainGameCanvas.lordAttackDelay = 5;
            } else {
                MainGameCanvas.lordAttackDelay = 3600;
            }

            int chanceSum = 0;
            int i = 0;
            // The chance is the sum of rows 1 to 4 in the first of the five level columns whose
            // row 0 bound is at least the current level index. For example, bounds 5, 10 and 20 at
            // level 7 pick column 1.
            while (i < 5) {
                int n = MainGameCanvas.lordAttackChance[0][i];
                if (ScreenFlow.getLevelIndex() > n) {
                    ++i;
                } else {
                    for (int j = 1; j <= 4; ++j) {
                        chanceSum += MainGameCanvas.lordAttackChance[j][i];
                    }
                    break;
                }
            }

            // Each roll above the chance adds another full period. A chance of 40 adds at least
            // one period with probability 60 percent and at least two with 36 percent.
            while (SaveManager.randomRange(1, 100) > chanceSum) {
                if (MainGameCanvas.fastLordTimer) {
                    MainGameCanvas.lordAttackDelay += 5;
                } else {
                    MainGameCanvas.lordAttackDelay += 3600;
                }
            }

            // Clearing lordAttackChecked lets initAttackTimer evaluate this schedule once.
            MainGameCanvas.lordAttackChecked = false;
            SaveManager.saveSlot(20);
            Graphics2.log("***ScheduleLordAttackPN***lord attack after secondes:" + MainGameCanvas.lordAttackDelay);
            return;
        }
    }

    /**
     * Runs the mission list on layout 33, drawn by drawMissionList, with button 24 to go back. It
     * draws once per screenDrawn reset: phases 0 and 4 clear the flag, and phase 2 sets it after
     * drawing.
     */
    static void runSlotSelect(int state) {
        if (state == 0) {
            initMapView();
            MainGameCanvas.needsRedraw = true;
            GameScreens.playSound(23);
            MainGameCanvas.screenDrawn = false;
        }
        if (state == 1) {
            MainGameCanvas.focusedAction = GameScreens.getSlotValue(33, 24, 24);
            boolean callback = MenuLogic.isSelectPressed();
            if (GameFlowController.isBackPressed()) {
                callback = true;
                MainGameCanvas.focusedAction = 24;
            }

            // Back while a notice is up closes the notice and clears the focus, so the same press
            // does not also leave the screen.
            if (MainGameCanvas.noticeVisible && GameFlowController.isBackPressed()) {
                MainGameCanvas.noticeVisible = false;
                MainGameCanvas.noticeText = null;
                if (GameFlowController.isBackPressed()) {
                    MainGameCanvas.focusedAction = -1;
                }
            }

            if (MainGameCanvas.focusedAction != -1 && callback && MainGameCanvas.focusedAction == 24) {
                GameFlowController.popAndChangeState();
                GameScreens.playSound(28);
            }
            // The scroll bar is updated on every update phase, after the input above is handled.
            updateScrollBar();
        }
        if (state == 2) {
            if (!MainGameCanvas.screenDrawn) {
                if (!MenuLogic.canSkipRedraw() || MainGameCanvas.needsRedraw || ShopScreen.isDisabledItemPanel()) {
                    drawMissionList();
                }
                MainGameCanvas.screenDrawn = true;
            }
        }
        if (state == 3) {
            MainGameCanvas.focusedAction = -1;
        }
        if (state == 4) {
            MainGameCanvas.needsRedraw = true;
            MainGameCanvas.screenDrawn = false;
        }
    }

    /**
     * Handles the lord list's close button 1, with back acting as a press of it; any other focus
     * goes to handleMenuInput.
     */
    static void handleSelectAction() {
        MainGameCanvas.focusedAction = GameScreens.getSlotValue(36, 1, 1);

        int n = -1;
        if (MainGameCanvas.lordSlotCount > 0) {
            n = getSlotField(0, 0);
        }

        boolean keyJustPressed = MenuLogic.isSelectPressed();
        if (GameFlowController.isBackPressed()) {
            keyJustPressed = true;
            MainGameCanvas.focusedAction = 1;
        }

        // On a press, the rows are scanned for a pending attack (type 0). With none, or with no
        // rows at all (n stays -1), the screen is left. With one, leaving is refused: back opens
        // screen 471, and select does nothing more. Either way, defeated rows are then removed and
        // the focus is cleared.
        if (MainGameCanvas.focusedAction == 1) {
            if (keyJustPressed) {
                for (int i = 0; i < MainGameCanvas.lordSlotCount; i++) {
                    n = getSlotField(i, 0);
                    if (n == 0) {
                        break;
                    }
                }

                if (n != 0) {
                    GameFlowController.popAndChangeState();
                    GameScreens.playSound(28);
                } else {
                    if (GameFlowController.isBackPressed()) {
                        ShopScreen.goToScreen(471);
                    }
                }

                GameScreens.playSound(28);
                removeDefeated();
                MainGameCanvas.focusedAction = -1;
            }
        } else {
            handleMenuInput();
        }
    }

    /**
     * True when every count in the selected row's army is 0 or less. Counts sit at odd offsets
     * from session * 12, so army 2 pair 3 reads index 24 + 1 + 6 = 31.
     */
    static boolean isSlotEmpty() {

        int missionsPerType = 2;
        int availableMissionSize = 12 / missionsPerType;
        int type = getSlotField(MainGameCanvas.selectedSlot, 1);
        int session = getSlotField(MainGameCanvas.selectedSlot, 2);

        for (int i = 0; i < availableMissionSize; i++) {
            if (MainGameCanvas.missionPool[type][session * 12 + 1 + i * missionsPerType] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * A key counts only with resource directory "/7": ids 1 to 9, 17, 31 and 33 to 38.
     */
    static boolean isSpecialDevice(int keys) {
        if (Graphics2.getResourceDir() != "/7") {
            return false;
        } else if (keys <= 38 && keys >= 35) {
            return true;
        } else if (keys <= 34 && keys >= 33) {
            return true;
        } else if (keys == 31) {
            return true;
        } else if (keys == 17) {
            return true;
        } else {
            return keys >= 1 && keys <= 9;
        }
    }

    /**
     * Counts the unclaimed steps that canSlotAttack accepts across all missions and caches the
     * result in allowedCountCache. A negative cache means recount, which resetSession asks for;
     * once cached, later progress does not change the value until the next reset.
     */
    static int countAllowed() {
        if (MainGameCanvas.allowedCountCache < 0) {
            int n = 0;
            int n2 = getMaxSlots();

            for (int i = 0; i < n2; i++) {
                int n3 = getSlotCount(i);

                for (int j = getSlotValue2(i, 0); j < n3; j++) {
                    if (canSlotAttack(i, j)) {
                        ++n;
                    }
                }
            }

            MainGameCanvas.allowedCountCache = n;
            return n;
        } else {
            return MainGameCanvas.allowedCountCache;
        }
    }

    /**
     * Counts an attack only in advanced mode while a shield is active.
     */
    static void countAttacks() {
        if (ScreenFlow.isAdvancedMode() && GameLogic.isShieldActive()) {
            ++MainGameCanvas.lordAttackCount;
        }
    }

    /**
     * Claims a mission's next step. The step's stat 4 names the resource and stat 5 the amount
     * paid into it, and stat 6 is added to ScreenFlow progress. The step index then advances and
     * is saved (slot 15). A notice shows the payment, then event 1 is queued when music is on, or
     * else sound 16 plays.
     */
    static void applyMission(int lordIndex) {
        int index = getSlotValue2(lordIndex, 0);

        int costIndex = getStat(lordIndex, 4, index);
        int cost = getStat(lordIndex, 5, index);
        int n = getStat(lordIndex, 6, index);

        showNotice(lordIndex, cost);
        GameLogic.applyDelta(costIndex, cost);

        ScreenFlow.addProgress(n);

        index += 1;
        MainGameCanvas.missionProgress[lordIndex * 2 + 0] = index;
        SaveManager.saveSlot(15);

        if (GameScreens.isMusicOn()) {
            GameScreens.queueEventIfEnabled(1, false);
        } else {
            GameScreens.playSound(16);
        }
    }

    /**
     * Gives icon 17, 18 or 19 for step 0, 1 or any later step; a finished mission uses its last
     * step, so one with 3 steps shows 19.
     */
    static int getSlotIcon(int lordIndex) {
        int icon = -1;
        int index = getSlotValue2(lordIndex, 0);
        if (isFull(lordIndex)) {
            index -= 1;
        }

        if (index == 0) {
            icon = 17;
        } else if (index == 1) {
            icon = 18;
        } else {
            icon = 19;
        }
        return icon;
    }

    /**
     * Same spacing as getRowY, row * (rowHeight + 5) plus a scroll, but the scroll is
     * categoryScroll while state 34 is current and itemScroll otherwise. Row 3 at height 40 with a
     * scroll of -20 sits at 115.
     */
    static int getRowOffset(int count, int i) {
        int offset = 0;
        if (MainGameCanvas.currentState == 34) {
            offset = MainGameCanvas.categoryScroll;
        } else {
            offset = MainGameCanvas.itemScroll;
        }
        return i / MainGameCanvas.columns * (MainGameCanvas.rowHeight + 5) + offset;
    }

    static void handleMenuInput() {
        if (MainGameCanvas.lordSlotCount <= 0) {
            return;
        }
        // text holds the row count used by the tap scan and by getRowPos.
        int text = MainGameCanvas.lordSlotCount;
        int row;
        boolean backPressed = MenuLogic.isSelectPressed();
        if (!backPressed) {
            return;
        }
        // A row's hint (16, 18) is closed by the next press, which acts on nothing under it.
        if (MainGameCanvas.hintVisible) {
            MainGameCanvas.hintVisible = false;
            MainGameCanvas.screenDrawn = false;
            return;
        }

        row = MainGameCanvas.selectedSlot;
        // A tap acts on the row whose drawn button it falls on (drawMenu draws row i a further
        // 48 pixels lower for each row before it); a tap on no button presses none.
        if (MenuLogic.isPointerReleased()) {
            for (row = text - 1; row >= 0 && Game.readLayout(36, 14, 18, 0, getRowPos(text, row) + 48 * row) == -1; row--) {
            }
            if (row < 0) {
                return;
            }
        }

        // n4 is the row's y as drawMenu placed it. readLayout at that offset gives the button id
        // from 14 to 18 under the input, or -1 as the scan above treats it.
        int slotType = getSlotField(row, 0);
        int n4 = getRowPos(text,row);
        n4 += 48 * row;
        // The tapped row becomes the selected one, scrolled to as the keys scroll a row (172
        // pixels): the ransom and the lord battle's result read the selected row.
        MainGameCanvas.slotScroll -= 172 * (row - MainGameCanvas.selectedSlot);
        MainGameCanvas.selectedSlot = row;
        // The list draws only when asked (runScreenState): it is drawn again as it now stands.
        MainGameCanvas.screenDrawn = false;
        switch(Game.readLayout(36, 14, 18, 0, n4)) {
            // Button 14 on a pending attack defends with the army on hand (rewardLord). On a row
            // of type 1 or 2, it starts the battle back through beginLevel and clears the pending
            // state and the attack count.
            case 14:
                if(slotType == 0) {
                    rewardLord(row);
                    GameScreens.playSound(28);
                    MainGameCanvas.screenDrawn = false;
                } else if(slotType == 1 || slotType == 2) {
                    beginLevel(row);
                    MainGameCanvas.pendingState = -1;
                    MainGameCanvas.lordAttackCount = 0;
                    GameScreens.playSound(28);
                    MainGameCanvas.screenDrawn = false;
                }
                break;
            case 15:
                // Button 15 on a pending attack goes to state 0 and starts a battle with
                // pendingBattle set.
                if(slotType == 0) {
                    GameFlowController.changeStateDirect(0);
                    MainGameCanvas.pendingBattle = true;
                    GameFlowController.startBattle();
                    MainGameCanvas.needsRedraw = false;
                    GameScreens.playSound(28);
                    MainGameCanvas.screenDrawn = false;
                } else if (slotType == 2) {
                    // On a lost city (type 2), button 15 pays a ransom from resource 0: the cost
                    // is column 2 of the table row city + 2. If it is covered, the city is given
                    // back, the row removed and the selection reset to the first row. Otherwise
                    // message 181 shows the shortfall, for example 180 for a cost of 500 with 320
                    // on hand.
                    int cost = GameLogic.getTableValue(getSlotField(row, 3) + 2, 2);

                    if (GameLogic.readStat(0) >= cost) {
                        GameScreens.playSound(13);

                        GameLogic.applyDelta(0, -cost);
                        completeMission(row);
                        removeSlot(MainGameCanvas.selectedSlot);
                        
                        MainGameCanvas.selectedSlot = 0;
                        MainGameCanvas.selectedIndex = 0;
                        MainGameCanvas.slotScroll = 0;
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                    } else {
                        GameScreens.playSound(22);
                        ShopScreen.showPendingMessage(181, 0, cost - GameLogic.readStat(0));
                    }
                    MainGameCanvas.screenDrawn = false;
                } else if (slotType == 1) {
                    // A type 1 row has no ransom, so the press only plays sound 22.
                    GameScreens.playSound(22);
                }
                break;
                
            case 16:
                if (slotType == 2 || slotType == 1) {
                    MainGameCanvas.hintVisible = true;
                    MainGameCanvas.hintIndex = 0;
                    GameScreens.playSound(12);
                }
                break;
            case 18:
                if (slotType == 2 || slotType == 1) {
                    MainGameCanvas.hintVisible = true;
                    MainGameCanvas.hintIndex = 1;
                    GameScreens.playSound(12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first operand is false, so the block runs only while ShopScreen.isDisabledItemPanel() is
     * true. The scroll range runs from 0 down to listRect[3] minus the content height minus 2: 15
     * rows of 40 pixels plus 5 spacing make 675, and a listRect[3] of 300 gives -377 to 0.
     */
    static void updateScrollBar() {
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 33, 4);
        if (0 != 0 && GameScreens.isDragging() || ShopScreen.isDisabledItemPanel()) {
            int slotTotal = getMaxSlots();

            boolean update = MenuLogic.isPointerMoved() || ShopScreen.isDisabledItemPanel();
            if (update && MainGameCanvas.pointerState != MainGameCanvas.pointerReleased) {
                int n = (slotTotal / MainGameCanvas.columns + (slotTotal % MainGameCanvas.columns == 0 ? 0 : 1)) * (MainGameCanvas.rowHeight + 5);
                if (n > MainGameCanvas.listRect[3]) {
                    int scrollMax = 0;
                    int scrollMin = MainGameCanvas.listRect[3] - n - 2;
                    MainGameCanvas.missionScroll = ShopScreen.computeScrollPos(MainGameCanvas.missionScroll, scrollMin, scrollMax, false);
                }
            }

            if (MenuLogic.isSelectPressed()) {}

            return;
        }

    }

    /**
     * Writes a field of row lordIndex at lordIndex * 8 + field; callers save slot 20 themselves.
     */
    static void setSlotField(int lordIndex, int field, int value) {
        MainGameCanvas.lordSlots[lordIndex * 8 + field] = value;
    }

    /**
     * A city is locked while a row of type 1 or 2 names it in field 3 and its slotStates entry is
     * still 0, the value assignDefenseCity gives a taken city; completeMission sets it back to 1.
     */
    static boolean isLocked(int city) {
        boolean attacked = false;

        for (int i = 0; i < MainGameCanvas.lordSlotCount; ++i) {
            int slotCity = getSlotField(i, 3);
            int slotType = getSlotField(i, 0);
            if (slotCity == city && (slotType == 1 || slotType == 2)) {
                attacked = true;
                break;
            }
        }

        return attacked && MainGameCanvas.slotStates[city] == 0;
    }

    /**
     * Returns false on every call; addSlotValue and setSlotValue2 test it before their step scans.
     */
    static boolean hasLimit() {
        return false;
    }

    /**
     * Each mission has two progress ints: field 0 is the index of the next step to claim, and
     * field 1 is the amount compared with step thresholds. Mission 7 field 1 is index 15.
     */
    static int getSlotValue2(int lordIndex, int f) {
        return MainGameCanvas.missionProgress[lordIndex * 2 + f];
    }

    /**
     * Starts the battle for a lord row. In a test build the game state is saved first, and
     * isTestBuild returns true. Army size, capacity and upkeep are recorded, the counters are
     * cleared, and the state becomes 2 plus the row's field 5, for example state 5 for a field 5
     * of 3. isSelectionReady reports lordBattleStarted.
     */
    static void beginLevel(int slot) {
        if (isTestBuild()) {
            GameLogic.saveState();
        }

        MainGameCanvas.stageParam = BattleTownLogic.sumUnitsCount();
        MainGameCanvas.unitCapacity = BattleTownLogic.getCapacity();
        GameLogic.updateMaxLevel();
        MainGameCanvas.unitLimit = BattleTownLogic.getTotalUpkeep();

        MainGameCanvas.tutorialActive = false;

        MainGameCanvas.battleKills = 0;
        MainGameCanvas.battleLosses = 0;

        GameFlowController.changeStateDirect(2 + getSlotField(slot, 5));
        MainGameCanvas.lordBattleStarted = true;
    }

    /**
     * Draws the lord list on layout 36. A pending attack blocks the close button: hasPending is
     * true when any row has type 0, because the scan stops on the first such row and otherwise
     * ends on the last row's type, or -1 with no rows.
     */
    static void drawMenu() {
        int firstType = -1;
        if (MainGameCanvas.lordSlotCount > 0) {
            for (int i = 0; i < MainGameCanvas.lordSlotCount; ++i) {
                firstType = getSlotField(i, 0);
                if (firstType == 0) {
                    break;
                }
            }
        }

        boolean hasPending = firstType == 0;
        MainGameCanvas.setElementState(36, 1, !hasPending && MainGameCanvas.focusedAction == 1, hasPending);
        MainGameCanvas.setElementVisible(36, 2, hasPending);
        MainGameCanvas.drawButtons(Graphics2.graphics, 36, 3, 8, MainGameCanvas.focusedAction, true);
        // Elements 9 and 10 are drawn only offline, and isOnlineMode rules that out.
        if (!isOnlineMode()) {
            if (firstType == 0) {
                TextRenderer.setValue(36, 9, 8, 3);
                TextRenderer.setValue(36, 10, 8, 3);
            } else {
                TextRenderer.setValue(36, 9, 8, 0);
                TextRenderer.setValue(36, 10, 8, 0);
            }

            MainGameCanvas.drawButtons(Graphics2.graphics, 36, 9, 10, -1, false);
        }

        // With no rows, element 38 is drawn with no text and the rest is skipped.
        if (MainGameCanvas.lordSlotCount <= 0) {
            MainGameCanvas.drawLabelAt(Graphics2.graphics, null, 36, 38, false, 0, 0);
            return;
        }

        int count = MainGameCanvas.lordSlotCount;
        ShopScreen.setClipRect(36, 11);
        TextRenderer.setTableSize(true, count);
        for (int i = 0; i < count; i++) {
            TextRenderer.setCursor(0, i);
            int lordType = getSlotField(i, 0);
            // A row's y is its slot position plus 48 pixels for each earlier row. With a rowHeight
            // of 100 and slotScroll 0, row 2 sits at 2 * 105 + 96 = 306; handleMenuInput tests
            // input against the same sum.
            int y = getRowPos(count,i);

            if (i > 0) {
                y += 48 * i;
            }
            
            // Only the selected row shows focus. No row does while a dialog is pending, and a type
            // 0 or 2 row shows none while a tip is scrolling.
            int buttonFocus = MainGameCanvas.selectedItem;
            if (ShopScreen.isTransitionPending() || ShopScreen.isActionPending()) {
                buttonFocus = -1;
            }

            MainGameCanvas.drawElementAt(36, 12, 0, y);

            int lordIndex = getSlotField(i, 1);
            int missionIndex = getSlotField(i, 2);
            // Element 13 field 7 is 37 plus the lord index, for example 39 for lord 2.
            TextRenderer.setValue(36, 13, 7, 37 + lordIndex);

            MainGameCanvas.drawElementAt(36, 13, 0, y);

            if (lordType == 0) {
                if (MainGameCanvas.scrollText != null) {
                    buttonFocus = -1;
                }

                String badge1 = SaveManager.getLabel(373 + lordIndex);
                String title1 = MainGameCanvas.replaceToken(SaveManager.getLabel(377), badge1);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, title1, 36, 22, false, 0, y);

                int stat_amount = 6;

                // An army is six (unit, count) pairs from missionIndex * 12 in the lord's table
                // row, so pair 2 of army 1 reads the unit at 16 and the count at 17. Only pairs
                // with a count above 0 are drawn, using item fields 17 and 18 of that unit.
                for (int statIdx = 0; statIdx < stat_amount; statIdx++) {
                    int statRow = 27 + statIdx;
                    if (MainGameCanvas.lordArmyTable[lordIndex][missionIndex * 12 + 1 + statIdx * 2] > 0) {
                        int statKey = MainGameCanvas.lordArmyTable[lordIndex][missionIndex * 12 + 0 + statIdx * 2];
                        int statVal1 = BattleTownLogic.getItemField(statKey, 17, 0);
                        int statVal2 = BattleTownLogic.getItemField(statKey, 18, 0);
                        TextRenderer.setValue(36, statRow, 5, statVal1);
                        TextRenderer.setValue(36, statRow, 7, statVal2);
                        MainGameCanvas.drawElementAt(36, statRow, 0, y);
                    }
                }

                if (MainGameCanvas.selectedSlot == i) {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 15, buttonFocus, true, 0, y);
                } else {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 15, -1, true, 0, y);
                }

                String statusTitle = SaveManager.getLabel(378);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, statusTitle, 36, 20, false, 0, y);

                String statusValue = SaveManager.getLabel(379);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, statusValue, 36, 21, false, 0, y);
            } else if (lordType == 1) {
                String statusLabel = SaveManager.getLabel(380);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, statusLabel, 36, 22, false, 0, y);

                String resourceLabel = SaveManager.getLabel(390);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, resourceLabel, 36, 24, false, 0, y);

                // A non-zero taken amount gets a minus sign in front; 0 is shown as it is.
                int cost1 = getSlotField(i, 6);
                String costText1 = MainGameCanvas.formatNumber(cost1, MainGameCanvas.language);
                String displayCost1;
                if (cost1 == 0) {
                    displayCost1 = GameLogic.colorize(new StringBuffer().append("").append(costText1).toString(), 0);
                } else {
                    displayCost1 = GameLogic.colorize(new StringBuffer().append("-").append(costText1).toString(), 0);
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, displayCost1, 36, 25, false, 0, y);
                int cost2 = getSlotField(i, 7);
                String costText2 = MainGameCanvas.formatNumber(cost2, MainGameCanvas.language);
                String displayCost2;
                if (cost2 == 0) {
                    displayCost2 = GameLogic.colorize(new StringBuffer().append("").append(costText2).toString(), 1);
                } else {
                    displayCost2 = GameLogic.colorize(new StringBuffer().append("-").append(costText2).toString(), 1);
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, displayCost2, 36, 26, false, 0, y);
                // A type 1 row offers only button 14. Button 15 is drawn through drawSlotExt,
                // highlighted only when this is the selected row and 15 is the selected item.
                if (MainGameCanvas.selectedSlot == i) {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 14, buttonFocus, true, 0, y);
                } else {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 14, -1, true, 0, y);
                }

                String confirmButton = SaveManager.getLabel(383);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, confirmButton, 36, 20, false, 0, y);
                if (MainGameCanvas.selectedSlot == i && MainGameCanvas.selectedItem == 15) {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 36, 15, true, true, false, 0, y);
                } else {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 36, 15, false, true, false, 0, y);
                }

                String cancelButton = SaveManager.getLabel(384);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, cancelButton, 36, 21, false, 0, y);
                MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 16, 19, buttonFocus, true, 0, y);
            } else if (lordType == 2) {
                if (MainGameCanvas.scrollText != null) {
                    buttonFocus = -1;
                }

                String statusLabel = SaveManager.getLabel(381);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, statusLabel, 36, 22, false, 0, y);

                String waitingLabel = SaveManager.getLabel(382);
                int unitID = getSlotField(i, 3);
                // The city name label comes from getTableTime(city + 2), the same row offset the
                // ransom cost uses.
                String localName = SaveManager.getLabel(GameLogic.getTableTime(unitID + 2));
                String title2 = MainGameCanvas.replaceToken(waitingLabel, localName);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, title2, 36, 23, false, 0, y);

                String resourceLabel = SaveManager.getLabel(390);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, resourceLabel, 36, 24, false, 0, y);

                int cost3 = getSlotField(i, 6);
                // Amounts of a million or more are formatted by MenuLogic.formatNumber, and
                // smaller ones by the language formatter.
                String costText3 = cost3 >= 1000000 ? MenuLogic.formatNumber(cost3) : MainGameCanvas.formatNumber(cost3, MainGameCanvas.language);
                String displayCost3;
                if (cost3 == 0) {
                    displayCost3 = GameLogic.colorize(new StringBuffer().append("").append(costText3).toString(), 0);
                } else {
                    displayCost3 = GameLogic.colorize(new StringBuffer().append("-").append(costText3).toString(), 0);
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, displayCost3, 36, 25, false, 0, y);
                int cost4 = getSlotField(i, 7);
                String costText4 = cost4 >= 1000000 ? MenuLogic.formatNumber(cost4) : MainGameCanvas.formatNumber(cost4, MainGameCanvas.language);
                String displayCost4;
                if (cost4 == 0) {
                    displayCost4 = GameLogic.colorize(new StringBuffer().append("").append(costText4).toString(), 1);
                } else {
                    displayCost4 = GameLogic.colorize(new StringBuffer().append("-").append(costText4).toString(), 1);
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, displayCost4, 36, 26, false, 0, y);
                if (MainGameCanvas.selectedSlot == i) {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 15, buttonFocus, true, 0, y);
                } else {
                    MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 14, 15, -1, true, 0, y);
                }

                String confirmButton = SaveManager.getLabel(383);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, confirmButton, 36, 20, false, 0, y);
                // The ransom shown is the same cost handleMenuInput charges for button 15.
                int missionCost = GameLogic.getTableValue(unitID + 2, 2);
                String missionCostString = GameLogic.colorize(MainGameCanvas.formatNumber(missionCost, MainGameCanvas.language), 0);
                String separator = "    ";
                String displayCost5;
                if (MainGameCanvas.language == 17) {
                    displayCost5 = new StringBuffer().append(SaveManager.getLabel(384)).append(separator).append(missionCostString).toString();
                } else {
                    displayCost5 = new StringBuffer().append(SaveManager.getLabel(384)).append(separator).append(missionCostString).toString();
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, displayCost5, 36, 21, false, 0, y);
                MainGameCanvas.drawButtonsAt(Graphics2.graphics, 36, 16, 19, buttonFocus, true, 0, y);
            } else if (lordType == 3) {
                String defeatedLabel = SaveManager.getLabel(385);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, defeatedLabel, 36, 39, false, 0, y);
            }
        }

        TextRenderer.setTableSize(false, count);
        // The hint box for the selected row's button 16 or 18 is drawn centred on screen, with
        // text 443 or 444 chosen by hintIndex.
        if (MainGameCanvas.hintVisible) {
            int r = getRowPos(count, MainGameCanvas.selectedSlot);
            r += TextRenderer.getSlotValue(36, 12, 3);
            r += MainGameCanvas.rowHeight / 2;
            int nn = r;
            int mm = Graphics2.getScreenHeight() >> 1;
            String text;
            if (MainGameCanvas.hintIndex == 0) {
                text = SaveManager.getLabel(443);
            } else {
                text = SaveManager.getLabel(444);
            }
            ShopScreen.drawTextBox(Graphics2.graphics, text, MainGameCanvas.fonts[4], Graphics2.getScreenWidth() / 2, mm + 0, 3, 100);
        }
        ShopScreen.saveTimestamps();
        // Arrow element 40 shows while a row follows the selected one, and element 41 while one
        // comes before it.
        if (MainGameCanvas.selectedSlot < MainGameCanvas.lordSlotCount - 1 && MainGameCanvas.lordSlotCount > 1) {
            MainGameCanvas.drawElementAt(36, 40, 0, 0);
        }

        if (MainGameCanvas.selectedSlot > 0 && MainGameCanvas.lordSlotCount > 1) {
            MainGameCanvas.drawElementAt(36, 41, 0, 0);
        }

        TextRenderer.drawSlot(Graphics2.graphics, 36, 42, false, false, 0, 0);
    }

    /**
     * Draws the mission list on layout 33. It puts up a counter of reached steps over all steps,
     * then a row per mission with its name, its current step's threshold, either a progress bar or
     * a claim button, and the step's reward. A scroll knob follows when the rows overflow, and any
     * notice from applyMission goes on top.
     */
    static void drawMissionList() {
        if (MainGameCanvas.screenDrawn) {
            MainGameCanvas.screenDrawn = false;
        }

        MainGameCanvas.drawButtons(Graphics2.graphics, 33, 0, 2, MainGameCanvas.focusedAction, true);
        MainGameCanvas.drawButtons(Graphics2.graphics, 33, 22, 23, -1, false);
        MainGameCanvas.drawButtons(Graphics2.graphics, 33, 23, 23, -1, false);

        MainGameCanvas.drawElementAt(33, 19, 0, 0);
        MainGameCanvas.drawElementAt(33, 20, 0, 0);

        String countMission;
        // Language 17 writes the counter the other way round, for example "30/12" for 12 reached
        // out of 30.
        if (MainGameCanvas.language == 17) {
            countMission = new StringBuffer().append("").append(countAll()).append("/").append(countAvailable()).toString();
        } else {
            countMission = new StringBuffer().append("").append(countAvailable()).append("/").append(countAll()).toString();
        }

        MainGameCanvas.drawLabelAt(Graphics2.graphics, countMission, 33, 3, false, 0, 0);
        int missionSize = getMaxSlots();
        int left = 0;
        int top = 0;
        ShopScreen.setClipRect(33, 4);
        TextRenderer.setTableSize(true, missionSize);

        for (int mission = 0; mission < missionSize; mission++) {
            TextRenderer.setCursor(0, mission);
            int y = getRowY(missionSize,mission);
            boolean ready = MainGameCanvas.isMissionReady(mission);
            boolean full = isFull(mission);

            // Background 6 marks a ready or finished mission, and 5 one still in progress.
            int background = !ready && !full ? 5 : 6;

            TextRenderer.drawSlot(Graphics2.graphics, 33, background, false, false, left, y);
            TextRenderer.setValue(33, 7, 7, getSlotIcon(mission));
            TextRenderer.drawSlot(Graphics2.graphics, 33, 7, false, false, left, y);

            String missionName = SaveManager.getLabel(getStat(mission, 0, 0));
            MainGameCanvas.drawLabelAt(Graphics2.graphics, missionName, 33, 8, false, left, y);

            int typeID = getStat(mission, 1, 0);
            int index = getSlotValue2(mission, 0);
            // A finished mission shows its last step, since its step index is one past the end.
            if (full) {
                index = getStat(mission, 2, 0) - 1;
            }

            long amount = getStat(mission, 3, index);

            String resource = SaveManager.getString((int) amount);
            MainGameCanvas.drawLabelAt(Graphics2.graphics, MainGameCanvas.replaceToken(SaveManager.getLabel(typeID), resource), 33, 9, false, left + 0, y + 0);

            int bottomPercentage = MainGameCanvas.language == 15 ? 2 : (MainGameCanvas.language == 17 ? 5 : 0);
            if (ready || full) {
                if (!full) {
                    boolean isFocus = MainGameCanvas.isElementFocused(33, 10, left, y);
                    if (MainGameCanvas.levelIndex == mission) {
                        TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, true, false, false, left, y);
                    } else {
                        TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, isFocus, false, false, left, y);
                    }
                    MainGameCanvas.drawLabelAt(Graphics2.graphics, null, 33, 11, false, left, y);
                }
            } else {
                // Progress is capped at the threshold before the percentage, so 150 of 120 draws
                // 100 and 30 of 120 draws 25; a threshold of 0 would divide by zero.
                long curAmount = (long) getSlotValue2(mission, 1);
                if (curAmount > amount) {
                    curAmount = amount;
                }
                int percent = (int) (curAmount * 100L / amount);
                MainGameCanvas.drawProgressBar(33, 14, 15, percent, left, y);

                String progressText;
                if (MainGameCanvas.language == 17) {
                    progressText = new StringBuffer().append(SaveManager.getString((int) amount)).append("/").append(SaveManager.getString((int) curAmount)).toString();
                } else {
                    progressText = new StringBuffer().append(SaveManager.getString((int) curAmount)).append("/").append(SaveManager.getString((int) amount)).toString();
                }
                MainGameCanvas.drawLabelAt(Graphics2.graphics, progressText, 33, 16, false, left, y);

                if (MainGameCanvas.levelIndex == mission) {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, true, false, false, left, y);
                } else {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, false, true, false, left, y);
                }

                MainGameCanvas.drawLabelAt(Graphics2.graphics, null, 33, 11, false, left, y);
            }

            if (!full) {
                MainGameCanvas.drawLabelAt(Graphics2.graphics, null, 33, 12, false, left, y);
                // The reward text is the step's stat 5 amount coloured by its stat 4 resource
                // index, the same pair applyMission pays out.
                int rewardType = getStat(mission, 5, index);
                int rewardAmount = getStat(mission, 4, index);

                String rewardText = GameLogic.colorize(MainGameCanvas.formatNumber(rewardType, MainGameCanvas.language), rewardAmount);
                MainGameCanvas.drawLabelAt(Graphics2.graphics, rewardText, 33, 13, false, left, y);
            } else {
                if (MainGameCanvas.levelIndex == mission) {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, true, false, false, left, y);
                } else {
                    TextRenderer.drawSlotExt(Graphics2.graphics, 33, 10, false, true, false, left, y);
                }
                TextRenderer.drawSlot(Graphics2.graphics, 33, 21, false, false, left, y);
            }
        }

        TextRenderer.setTableSize(false, missionSize);
        ShopScreen.saveTimestamps();

        MainGameCanvas.drawButtons(Graphics2.graphics, 33, 24, 25, MainGameCanvas.focusedAction, true);
        MainGameCanvas.drawElement(33, 17);
        int maxHeight = (missionSize / MainGameCanvas.columns + (missionSize % MainGameCanvas.columns == 0 ? 0 : 1)) * (MainGameCanvas.rowHeight + 5);
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 33, 4);

        // The knob moves with half the scroll distance: its y is |missionScroll / 2| * (barHeight
        // - knobHeight - (knobY - barY) + 60) / |scrollTop - scrollBottom|. With a scroll of -200,
        // a bar of 200, a knob of 20, equal tops and 675 pixels of rows in a 300 list, that is 100
        // * 240 / 375 = 64.
        if (maxHeight > MainGameCanvas.listRect[3]) {
            int scrollTop = 0;
            int scrollBottom = MainGameCanvas.listRect[3] - maxHeight;
            short barSprite = TextRenderer.getSlotValue(33, 17, 5);
            short barFrame = TextRenderer.getSlotValue(33, 17, 7);
            int barHeight = MainGameCanvas.sprites[barSprite].getFrameHeight(barFrame);
            short barY = TextRenderer.getSlotValue(33, 17, 3);
            short knobSprite = TextRenderer.getSlotValue(33, 18, 5);
            short knobFrame = TextRenderer.getSlotValue(33, 18, 7);
            short knobY = TextRenderer.getSlotValue(33, 18, 3);
            int knobHeight = MainGameCanvas.sprites[knobSprite].getFrameHeight(knobFrame);
            MainGameCanvas.drawElementAt(33, 18, 0, Graphics2.abs(MainGameCanvas.missionScroll / 2) * (barHeight - knobHeight - (knobY - barY) + 60) / Graphics2.abs(scrollTop - scrollBottom));
        }

        TextRenderer.drawSlot(Graphics2.graphics, 33, 26, false, false, 0, 0);
        // The notice from showNotice stays up until back closes it in runSlotSelect.
        if (MainGameCanvas.noticeVisible) {
            ShopScreen.drawTextBox(Graphics2.graphics, MainGameCanvas.noticeText, MainGameCanvas.fonts[0], (Graphics2.getScreenWidth() >> 1) + 0, 72, 17, 200);
        }
    }

    /**
     * True once beginLevel has started a lord battle.
     */
    static boolean isSelectionReady() {
        return MainGameCanvas.lordBattleStarted;
    }

    /**
     * A mission row's y is row * (rowHeight + 5) + missionScroll, so row 3 at height 40 with a
     * scroll of -20 sits at 115.
     */
    static int getRowY(int count, int i) {
        return (i / MainGameCanvas.columns * (MainGameCanvas.rowHeight + 5) + MainGameCanvas.missionScroll);
    }

    /**
     * Scans the 49 city states from index 48 down and stops at the first one that is not 0, 4 or
     * 5. An attack can be scheduled only if such a city exists, advanced mode is on and lord
     * attacks are enabled.
     */
    static boolean canScheduleAttack() {
        int n = 0;
        for (int s = 48; s >= 0; s--) {
            if (MainGameCanvas.slotStates[s] != 5 && MainGameCanvas.slotStates[s] != 4 && MainGameCanvas.slotStates[s] != 0) {
                n++;
                break;
            }
        }
        return n > 0 && ScreenFlow.isAdvancedMode() && MainGameCanvas.lordAttacksEnabled;
    }

    /**
     * Takes a city from the player for row i. Cities in a state other than 0, 4 or 5 are collected
     * from index 48 down, and one of the first five collected (the highest indexes) is chosen at
     * random, or one of all of them when fewer were found. The row keeps the city in field 3 and
     * its old state in field 4, and the city's state becomes 0; slots 20 and 10 are saved.
     */
    static void assignDefenseCity(int i) {
        int n = 0;
        int[] array = new int[49];
        for (int s = 48; s >= 0; s--) {
            if (MainGameCanvas.slotStates[s] != 5 && MainGameCanvas.slotStates[s] != 4 && MainGameCanvas.slotStates[s] != 0) {
                array[n] = s;
                n++;
            }
        }
        byte b;
        if (n < 5) {
            b = (byte) array[SaveManager.randomRange(0, n - 1)];
        } else {
            b = (byte) array[SaveManager.randomRange(0, 5 - 1)];
        }

        setSlotField(i, 3, (int) b);
        setSlotField(i, 4, MainGameCanvas.slotStates[b]);
        SaveManager.saveSlot(20);

        MainGameCanvas.slotStates[b] = 0;
        SaveManager.saveSlot(10);

        Graphics2.log(new StringBuffer().append("***defense fiald***lose city index:").append(b).append(" ownMissions:").append(n).toString());
    }

    /**
     * Game time from MenuLogic in whole seconds; 12,345 ms gives 12.
     */
    static long getTimeSeconds() {
        return MenuLogic.getGameTime() / 1000L;
    }

    static boolean isTestBuild() {
        return true;
    }

    /**
     * Sums the step counts of the 15 missions, the second number of the mission counter.
     */
    static int countAll() {
        int n = 0;
        int n2 = getMaxSlots();
        for (int i = 0; i < n2; i++) {
            n += getSlotCount(i);
        }
        return n;
    }

    /**
     * The lord battle can end once the selected row's pool has no units left and no unit of type 4
     * in list 1 is unfinished. The loop leaves unit non-null when it breaks on such a unit.
     */
    static boolean canFinish() {
        if (isSlotEmpty()) {
            Unit unit;
            for (unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
                if (unit.type == 4 && !unit.isFinished()) {
                    break;
                }
            }

            return unit == null;
        } else {
            return false;
        }
    }

    /**
     * Overwrites a mission's progress amount and saves slot 15; finished missions, and any mission
     * during the tutorial, keep theirs.
     */
    static void setSlotValue2(int lordIndex, int value) {
        if (!isFull(lordIndex)) {
            if (GameFlowController.isTutorial()) {
                return;
            }

            if (hasLimit()) {
                int stepCount = getStat(lordIndex, 2, 0);

                for (int j = 0; j < stepCount; j++) {
                    if (getSlotValue2(lordIndex, 1) < getStat(lordIndex, 3, j)) {
                        break;
                    }
                }
            }

            MainGameCanvas.missionProgress[lordIndex * 2 + 1] = value;
            SaveManager.saveSlot(15);
        }
    }

    /**
     * Decides a defence against the lord of row lordIndex. The player's strength is the sum of
     * getStrength over living type-3 units whose attribute 0 is one of six kinds. The loss chance
     * is row 1 + lord of the first of five columns whose row 0 bound reaches that strength, and it
     * stays 0 above every bound. A roll of 1 to 100 at or below the chance loses a city (action
     * 2); otherwise action 1 applies. Strength 250 with bounds 100 and 300 uses column 1.
     */
    static void rewardLord(int lordIndex) {
        int n = 0;

        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 3 && (unit.attributes[0] == 1 || unit.attributes[0] == 11 || unit.attributes[0] == 4 || unit.attributes[0] == 10 || unit.attributes[0] == 41 || unit.attributes[0] == 39) && !unit.isDestroyed()) {
                n += unit.getStrength();
            }
        }

        int n2 = 0;
        int state = getSlotField(lordIndex, 1);

        for (int i = 0; i < 5; i++) {
            if (n <= MainGameCanvas.lordWinRates[0][i]) {
                n2 = MainGameCanvas.lordWinRates[1 + state][i];
                break;
            }
        }

        int roll = SaveManager.randomRange(1, 100);
        if (roll <= n2) {
            applyLevelAction(lordIndex, 2);
        } else {
            applyLevelAction(lordIndex, 1);
        }

        int s_prem_revengeMissionIndex = getSlotField(lordIndex, 5);
        int s_prem_lostCoinOnLord = getSlotField(lordIndex, 6);
        int s_prem_lostFoodOnLord = getSlotField(lordIndex, 7);
        
        Graphics2.log(new StringBuffer().append("***lord adjust check***: lordWinRate==").append(n2).append(" defence lose=").append(roll <= n2).append("  lost coin=").append(s_prem_lostCoinOnLord).append(" lost food=").append(s_prem_lostFoodOnLord).append(" s_prem_attackLordIndex=").append(state).append(" s_prem_revengeMissionIndex=").append(s_prem_revengeMissionIndex).toString());
    }

    /**
     * A lord row's y before drawMenu adds its 48-pixel step: row * (rowHeight + 5) + slotScroll.
     */
    static int getRowPos(int count, int row) {
        return (row / MainGameCanvas.columns * (MainGameCanvas.rowHeight + 5) + MainGameCanvas.slotScroll);
    }

    /**
     * A mission is finished when its next-step index has reached its step count, for example index
     * 3 of 3 steps.
     */
    static boolean isFull(int lordIndex) {
        return getSlotValue2(lordIndex, 0) >= getStat(lordIndex, 2, 0);
    }

    /**
     * Binds each raw key code (the second argument) to a game key id (the third) through
     * Graphics2.mapKey; the negative codes come from the device's special keys.
     */
    public static void registerIcons() {
        Graphics2.mapKey(true, -1, 1);
        Graphics2.mapKey(true, -2, 2);
        Graphics2.mapKey(true, -3, 3);
        Graphics2.mapKey(true, -4, 4);
        Graphics2.mapKey(true, -5, 5);
        Graphics2.mapKey(true, -6, 18);
        Graphics2.mapKey(true, -7, 19);
        Graphics2.mapKey(true, 114, 7);
        Graphics2.mapKey(true, 50, 8);
        Graphics2.mapKey(true, 121, 9);
        Graphics2.mapKey(true, 52, 10);
        Graphics2.mapKey(true, 53, 11);
        Graphics2.mapKey(true, 54, 12);
        Graphics2.mapKey(true, 118, 13);
        Graphics2.mapKey(true, 56, 14);
        Graphics2.mapKey(true, 110, 15);
        Graphics2.mapKey(true, 109, 6);
        Graphics2.mapKey(true, 106, 17);
        Graphics2.mapKey(true, 82, 16);
        Graphics2.mapKey(true, 80, 48);
        Graphics2.mapKey(true, 32, 59);
    }

    /**
     * Draws one unit from the selected row's army: it picks one of the six pairs at random until
     * it finds a count above 0, lowers that count in missionPool and returns the pair's unit id.
     * It needs at least one count above 0, which updateMission checks first through isSlotEmpty.
     */
    static int pickRandomMission() {
        int r = -1;
        int missionID = -1;
        int missionsPerType = 2;
        int availableMissionSize = 12 / missionsPerType;
        int type = getSlotField(MainGameCanvas.selectedSlot, 1);
        int session = getSlotField(MainGameCanvas.selectedSlot, 2);

        int i;
        do {
            i = SaveManager.randomRange(0, availableMissionSize - 1);
        } while (MainGameCanvas.missionPool[type][session * 12 + 1 + i * missionsPerType] <= 0);

        int[] array = MainGameCanvas.missionPool[type];
        int n3 = session * 12 + 1 + i * missionsPerType;
        --array[n3];

        missionID = MainGameCanvas.missionPool[type][session * 12 + 0 + i * missionsPerType];
        return missionID;
    }

    public static boolean isSentinelD(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Recovers the city held by the slot. A first recovery sets its flag and adds 1 progress to
     * mission 7. The city returns to state 1 and the slot becomes defeated (type 3). A slot that
     * holds no city (field 3 is -1 after a lost attack) only becomes defeated.
     */
    static void completeMission(int lordIndex) {
        int n = getSlotField(lordIndex, 3);
        // No city to give back: as the lord battle's result skips a negative stage, only action 3
        // is applied (field 3 is -1 already).
        if (n < 0) {
            applyLevelAction(lordIndex, 3);
            return;
        }
        if (MainGameCanvas.cityFlags[n] < 1) {
            MainGameCanvas.cityFlags[n] = 1;
            addSlotValue(7, 1);
        }

        // State 1 counts as held again for canScheduleAttack and assignDefenseCity, and it ends
        // the lock isLocked reports.
        MainGameCanvas.slotStates[n] = 1;
        SaveManager.saveSlot(10);

        setSlotField(lordIndex, 3, -1);
        applyLevelAction(lordIndex, 3);
        SaveManager.saveSlot(20);
    }

    /**
     * resTable40 has a row per mission with seven stats per step: stat s of step t is at s + t *
     * 7, so stat 3 of step 2 is index 17. Stats 0 to 2 are read at step 0.
     */
    static int getStat(int missionIndex, int statIndex, int typeIndex) {
        return GameLogic.identityValue(Game.resTable40[missionIndex][statIndex + typeIndex * 7]);
    }

    /**
     * Turns a due schedule into a new attack row. It runs once per schedule, guarded by
     * lordAttackChecked, and does nothing while a shield is up or no delay is set. If the due time
     * has passed, it takes the level column the same way scheduleLordAttack does and picks a lord
     * and a random army 0 to 2 for a new row 0. The schedule is cleared and saved whether or not
     * an attack was made.
     */
    static void initAttackTimer() {
        if (!MainGameCanvas.lordAttackChecked) {
            MainGameCanvas.lordAttackChecked = true;

            GameLogic.checkShieldTimeout();
            if (!GameLogic.isShieldActive() && MainGameCanvas.lordAttackDelay != 0) {
                if (MenuLogic.getGameTime() / 1000L >= MainGameCanvas.lordAttackTimerStart + MainGameCanvas.lordAttackDelay) {
                    int row;
                    int picked;
                    for (row = 0; row < 5; ++row) {
                        int n = MainGameCanvas.lordAttackChance[0][row];
                        if (ScreenFlow.getLevelIndex() <= n) {
                            picked = 0;

                            while (picked == 0) {
                                for (int s = 1; s <= 4; ++s) {
                                    // Lord s is taken when its chance is at least a fresh roll of
                                    // 1 to 100; the lords are tried from 1 to 4 in each pass, so a
                                    // chance of 30 hits 30 percent of the time.
                                    if (MainGameCanvas.lordAttackChance[s][row] >= SaveManager.randomRange(1, 100)) {
                                        picked = 1;
                                        byte lordIndex = (byte) (s - 1);
                                        byte armyIndex = (byte) SaveManager.randomRange(0, 2);
                                        // Set before resetAttackData zeroes the schedule it is
                                        // counted from.
                                        // The shield charge is 14400 seconds minus how far the
                                        // current time has passed the scheduled attack time. For
                                        // example, a timer start of 1000, a delay of 3600 and a
                                        // current time of 5000 give 14400 - 400 = 14000.
                                        GameLogic.setShieldCharge(14400 - (int) (MenuLogic.getGameTime() / 1000L - (MainGameCanvas.lordAttackTimerStart + MainGameCanvas.lordAttackDelay)));
                                        // With no rows yet, the whole attack state is cleared
                                        // first, while the tips already seen stay marked.
                                        if (MainGameCanvas.lordSlotCount == 0) {
                                            resetAttackData(false);
                                        }

                                        // shift existing slots down to free slot 0
                                        for (int slot = 3; slot >= 0; --slot) {
                                            // Rows 0 to 3 move to 1 to 4, highest first so that no
                                            // row is copied twice; with five rows the old content
                                            // of row 4 is overwritten.
                                            for (int f = 0; f < 8; ++f) {
                                                MainGameCanvas.lordSlots[f + (slot + 1) * 8] = MainGameCanvas.lordSlots[f + slot * 8];
                                            }
                                        }

                                        clearSlot(0);
                                        setSlotField(0, 1, lordIndex);
                                        setSlotField(0, 2, armyIndex);

                                        // pendingState 31 is set, then applyLevelAction(0, 0)
                                        // marks the row as a fresh attack and resets the round;
                                        // the count is capped at five rows.
                                        MainGameCanvas.pendingState = 31;

                                        applyLevelAction(0, 0);
                                        ++MainGameCanvas.lordSlotCount;
                                        if (MainGameCanvas.lordSlotCount > 5) {
                                            MainGameCanvas.lordSlotCount = 5;
                                        }

                                        Graphics2.log(new StringBuffer().append("***Init attack data***s_prem_attackLordIndex:").append(lordIndex).append(" s_prem_lordArmyIndex:").append(armyIndex).toString());
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

            }

            Graphics2.log(new StringBuffer().append("***Init attack data***s_prem_lordAttackTimerStartpoint_sec:").append(MainGameCanvas.lordAttackTimerStart).append(" s_prem_lordAttackDelayTime_sec:").append(MainGameCanvas.lordAttackDelay).toString());
            // Start and delay both go to 0, so later checks do nothing until scheduleLordAttack
            // sets a new delay.
            MainGameCanvas.lordAttackTimerStart = MainGameCanvas.lordAttackDelay = 0;
            SaveManager.saveSlot(20);
        }
    }

    /**
     * Sets field 5, the value beginLevel adds to 2 for the battle state. A city-loss row (type 2)
     * uses its city index. Other rows read row 1 + the row's lord (field 1) of revengeTable, in
     * the first of five columns whose bound reaches the level, minus 1, and keep -1 when no column
     * does. The table value is cast to byte before the subtraction, so 6 gives 5.
     */
    static void resetSlot(int i) {
        int revengeIndex = -1;
        int type = getSlotField(i, 0);
        if (type != 2) {
            int level = ScreenFlow.getLevelIndex();

            for (int j = 0; j < 5; j++) {
                if (level <= MainGameCanvas.revengeTable[0][j]) {
                    int missionType = getSlotField(i, 1);
                    revengeIndex = (byte) MainGameCanvas.revengeTable[1 + missionType][j] - 1;
                    break;
                }
            }
        } else {
            revengeIndex = getSlotField(i, 3);
        }
        setSlotField(i, 5, revengeIndex);
        SaveManager.saveSlot(20);
    }

    /**
     * Reads the four lord tables from the pack: armies (26), attack chances (27), revenge stages
     * (28) and defence win rates (29). initSlots copies the army table, so it must run after this.
     */
    static void loadTables() {
        MainGameCanvas.lordArmyTable = (int[][]) (int[][]) Graphics2.readPackTable(26);
        MainGameCanvas.lordWinRates = (int[][]) (int[][]) Graphics2.readPackTable(29);
        MainGameCanvas.lordAttackChance = (int[][]) (int[][]) Graphics2.readPackTable(27);
        MainGameCanvas.revengeTable = (int[][]) (int[][]) Graphics2.readPackTable(28);
    }

    public static boolean isSentinelE(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same listRect measuring as initSelectionView, for layout 36: rows come from element 12, the
     * list area from element 11, and there is one column with a row per lord row.
     */
    static void initSelectionLayout() {
        TextRenderer.loadLayout(36);
        SaveManager.fillRange(MainGameCanvas.listRect, 36, 12, false);
        MainGameCanvas.rowHeight = MainGameCanvas.listRect[3] - MainGameCanvas.listRect[1];
        MainGameCanvas.getElementRect(MainGameCanvas.listRect, 36, 11);
        MainGameCanvas.columns = 1;
        MainGameCanvas.rowCount = MainGameCanvas.lordSlotCount;
        MainGameCanvas.slotScroll = 0;
    }

    /**
     * Builds the notice for a claimed step: label 475 with the mission's name and the paid amount
     * filled in. drawMissionList draws it while noticeVisible is set.
     */
    static void showNotice(int lordIndex, int value) {
        MainGameCanvas.noticeVisible = true;
        int n = getStat(lordIndex, 0, 0);
        String[] array = new String[2];
        array[0] = SaveManager.getLabel(n);
        array[1] = new StringBuffer().append("").append(SaveManager.getString(value)).toString();
        MainGameCanvas.noticeText = ShopScreen.fillPlaceholders(SaveManager.getLabel(475), array);
    }

    /**
     * Moves the rows after i up by one, writes the empty pattern into the last used row and lowers
     * the count. It needs at least one row: with a count of 0, the last-row index is -1 and the
     * writes fall below the array start.
     */
    static void removeSlot(int i) {
        for (int j = i; j < MainGameCanvas.lordSlotCount - 1; j++) {
            for (int f = 0; f < 8; f++) {
                MainGameCanvas.lordSlots[f + j * 8] = MainGameCanvas.lordSlots[f + (j + 1) * 8];
            }
        }

        MainGameCanvas.lordSlots[0 + (MainGameCanvas.lordSlotCount - 1) * 8] = -1;
        MainGameCanvas.lordSlots[1 + (MainGameCanvas.lordSlotCount - 1) * 8] = -1;
        MainGameCanvas.lordSlots[2 + (MainGameCanvas.lordSlotCount - 1) * 8] = -1;
        MainGameCanvas.lordSlots[3 + (MainGameCanvas.lordSlotCount - 1) * 8] = -1;
        MainGameCanvas.lordSlots[4 + (MainGameCanvas.lordSlotCount - 1) * 8] = 0;
        MainGameCanvas.lordSlots[5 + (MainGameCanvas.lordSlotCount - 1) * 8] = -1;
        MainGameCanvas.lordSlots[6 + (MainGameCanvas.lordSlotCount - 1) * 8] = 0;
        MainGameCanvas.lordSlots[7 + (MainGameCanvas.lordSlotCount - 1) * 8] = 0;
        MainGameCanvas.lordSlotCount--;
        // The lord list's keys move over the rows that remain.
        MainGameCanvas.rowCount = MainGameCanvas.lordSlotCount;
        SaveManager.saveSlot(20);
    }

    public static boolean isSentinelF(int i) {
        switch (i) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies every army row of lordArmyTable into missionPool so that spawning can lower counts
     * without touching the table. It then asks for a new spawn point and restarts the spawn clock.
     */
    static void initSlots() {
        int i = MainGameCanvas.lordArmyTable.length;
        MainGameCanvas.missionPool = new int[i][];

        for (i = 0; i < MainGameCanvas.missionPool.length; i++) {
            MainGameCanvas.missionPool[i] = new int[MainGameCanvas.lordArmyTable[i].length];
            Graphics2.copyArray(MainGameCanvas.lordArmyTable[i], 0, MainGameCanvas.missionPool[i], 0, MainGameCanvas.lordArmyTable[i].length);
        }

        MainGameCanvas.spawnPending = true;
        MainGameCanvas.spawnTick = 0;
    }

    /**
     * Sets up the lord's army for the fight that starts in the town: a fresh spawn pool, and the
     * player's strength at the start, which the end of the fight measures losses against.
     */
    static void startBoss() {
        initSlots();
        MainGameCanvas.startingStrength = Unit.unitCount;
    }

    /**
     * A new session counts again the mission steps that can be claimed.
     */
    static void resetSession() {
        MainGameCanvas.allowedCountCache = -1;
    }

    /**
     * True when at least one mission step has been reached, as counted by countAvailable.
     */
    static boolean hasProgress() {
        return countAvailable() > 0;
    }

    /**
     * Stars, unlocks and records of the campaign are saved together.
     */
    static void saveProgress() {
        SaveManager.saveSlot(10);
    }

    /**
     * The campaign map can always be opened from the town.
     */
    static boolean canEdit() {
        return true;
    }

    /**
     * Replaying a stage that already has stars pays no gold again.
     */
    static boolean isRewardRepeatable() {
        return false;
    }

    /**
     * The result screen uses its full layout, with the continue button.
     */
    static boolean isCompactResult() {
        return false;
    }

    /**
     * No stage gives a bonus record, so the shop has no bonus tab and a gem shortage leads to the
     * store.
     */
    static boolean hasBonus() {
        return false;
    }

    /**
     * Gives 0, matching hasBonus returning false.
     */
    static long getBonus() {
        return 0L;
    }

    /**
     * Follows hasBonus, so it returns false.
     */
    static boolean isBonusEnabled() {
        return hasBonus();
    }

    /**
     * Returns false on every call.
     */
    static boolean isLoadingHints() {
        return false;
    }
}
