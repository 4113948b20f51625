/**
 * Turns each frame's keys and touch into actions for the game's menus, shop, unit lists and town,
 * and draws the shop pages, unit lists, page dots, soft keyboard and map cursor. updateInput
 * clears pendingAction, maps the device key to pressedAction with getKeyAction, and then
 * dispatchScreen passes control to one handler chosen by MainGameCanvas.currentState, or to
 * resetSelection while a ShopScreen transition is pending. The handlers share MainGameCanvas's
 * static fields (menuItems, selectedIndex, selectedItem, softkeyMode and the scroll offsets). They
 * mostly answer by writing a code to pendingAction or by calling GameScreens.showScreen, rather
 * than acting themselves. The camera helpers keep a map-pixel cursor inside cursorBounds and
 * scroll the fixed-point camera when the cursor leaves them, while the drawing helpers page the
 * shop by moving layout frames past the screen and lay out list cells with slotX and slotY.
 */
public class MenuLogic {

    /**
     * 矩形 {x, y, 幅, 高さ} 同士の交差判定。
     */
    static boolean rectsIntersect(int[] rectA, int[] rectB) {
        // Converts each {x, y, width, height} array to corner form (left, top, right, bottom)
        // before the Graphics2 test; for example {10, 20, 5, 5} becomes 10, 20, 15, 25. Both
        // arrays need at least four entries, and hitTestButton calls this with the shared hitRect
        // and targetRect buffers.
        return Graphics2.rectsIntersect(rectA[0], rectA[1], rectA[0] + rectA[2], rectA[1] + rectA[3], rectB[0], rectB[1], rectB[0] + rectB[2], rectB[1] + rectB[3]);
    }
    /**
     * カメラを移動し、マップ範囲内に収める。
     */
    public static void scrollCamera(int i, int i2) {
        // The deltas are added unscaled, so they are in whatever unit the caller used;
        // moveCameraBy passes the same step it just applied to the cursor.
        MainGameCanvas.cameraX += i;
        MainGameCanvas.cameraY += i2;
        // Clamping to 0..(mapWidth - screenWidth) keeps a full screen of map in view; with
        // mapWidth 800 and screenWidth 240, cameraX is held within 0..560. The vertical clamp on
        // the next line works the same way with heights.
        MainGameCanvas.cameraX = SaveManager.clamp(MainGameCanvas.cameraX, 0, MainGameCanvas.mapWidth - MainGameCanvas.screenWidth);
        MainGameCanvas.cameraY = SaveManager.clamp(MainGameCanvas.cameraY, 0, MainGameCanvas.mapHeight - MainGameCanvas.screenHeight);
        // Copying the clamped position into targetX and targetY leaves the target and the camera
        // on the same point after a manual scroll.
        MainGameCanvas.targetX = MainGameCanvas.cameraX;
        MainGameCanvas.targetY = MainGameCanvas.cameraY;
    }

    /**
     * Input handler that dispatchScreen calls for currentState 26. It tests its modes in a fixed
     * order and returns after the first match: no key, IAP not ready, overlay shown, a pending
     * ShopScreen transition, sub-screen type 3, a locked menu, and finally the plain item list.
     * Reordering these tests changes which mode wins when several flags are set at once.
     */
    public static void handleShopInput() {
        // softkeyMode is written before the no-key return, so the soft-key layout for this screen
        // is set on every frame, not only on frames with a key.
        MainGameCanvas.softkeyMode = 22;
        if (MainGameCanvas.pressedAction == -1) {
            return;
        }
        // Without IAP ready, action 6 is the only key handled: it leaves to state 14 and drops the
        // focused element, and every other key is ignored.
        if (!MainGameCanvas.iapReady) {
            switch (MainGameCanvas.pressedAction) {
                case 6: {
                    GameScreens.showScreen(28);
                    GameFlowController.changeState(14);
                    MainGameCanvas.focusedElement = -1;
                    break;
                }
            }
            return;
        }
        // While the overlay that action 10 opened is up, action 6 closes it and resets element 89
        // of layout 22, the element that action 10 shifted through property 16.
        if (MainGameCanvas.overlayShown) {
            switch (MainGameCanvas.pressedAction) {
                case 6: {
                    GameScreens.showScreen(28);
                    MainGameCanvas.overlayShown = false;
                    MainGameCanvas.resetElement(22, 89);
                    break;
                }
            }
            return;
        }
        // A pending ShopScreen transition puts a dialog over the shop. On the alternate pack
        // screen or on dialog 529, the meaning of each key depends on Graphics2.getBillingMode();
        // otherwise the generic dialog mapping further down applies.
        if (ShopScreen.isTransitionPending()) {
            if (ShopScreen.isPackScreenAlt() || MainGameCanvas.dialogId == 529) {
                // Billing mode 4: action 5 requests 9, and action 6 takes the highlighted list
                // item and requests 11.
                if (Graphics2.getBillingMode() == 4) {
                    switch (MainGameCanvas.pressedAction) {
                        case 5: {
                            MainGameCanvas.pendingAction = 9;
                            break;
                        }
                        case 6: {
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            MainGameCanvas.pendingAction = 11;
                            break;
                        }
                    }
                } else if (Graphics2.getBillingMode() == 5 || Graphics2.getBillingMode() == 2) {
                    // Billing modes 5 and 2 turn actions 1 and 4 into a two-button toggle between
                    // items 9 and 7, and action 5 requests whichever is chosen; for example,
                    // action 1 then action 5 gives pendingAction 9.
                    switch (MainGameCanvas.pressedAction) {
                        case 1: {
                            MainGameCanvas.selectedItem = 9;
                            break;
                        }
                        case 5: {
                            MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                            break;
                        }
                        case 6: {
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            MainGameCanvas.pendingAction = 11;
                            break;
                        }
                        case 4: {
                            MainGameCanvas.selectedItem = 7;
                            break;
                        }
                    }
                } else if (Graphics2.getBillingMode() == 11 || Graphics2.getBillingMode() == 10 || Graphics2.getBillingMode() == 14) {
                    // Billing modes 11, 10 and 14: action 7 confirms the focused entry and
                    // requests 18, while action 6 requests 15. The entry comes from menuGrid when
                    // gridMenuMode is set and from menuItems otherwise. The group that follows
                    // swaps these two keys for every other billing mode.
                    switch (MainGameCanvas.pressedAction) {
                        case 7: {
                            if (MainGameCanvas.gridMenuMode) {
                                MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                            } else {
                                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            }
                            MainGameCanvas.pendingAction = 18;
                            break;
                        }
                        case 6: {
                            MainGameCanvas.pendingAction = 15;
                            break;
                        }
                    }
                } else {
                    // Every other billing mode: action 7 requests 15, and action 6 confirms the
                    // focused entry and requests 18, the reverse of the group above.
                    switch (MainGameCanvas.pressedAction) {
                        case 7: {
                            MainGameCanvas.pendingAction = 15;
                            break;
                        }
                        case 6: {
                            if (MainGameCanvas.gridMenuMode) {
                                MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                            } else {
                                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            }
                            MainGameCanvas.pendingAction = 18;
                            break;
                        }
                    }
                }
            } else {
                // Generic dialog mapping: action 6 requests 3, refreshing selectedItem from the
                // list unless a grid is in use. Action 7 requests 2 on the cash-result screen and
                // 5 otherwise, first refreshing selectedItem when dialogId is 455.
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        if (!MainGameCanvas.gridMenuMode) {
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        }
                        MainGameCanvas.pendingAction = 3;
                        break;
                    }
                    case 7: {
                        if (MainGameCanvas.dialogId == 455) {
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        }
                        if (ShopScreen.isCashResultScreen()) {
                            MainGameCanvas.pendingAction = 2;
                            break;
                        }
                        MainGameCanvas.pendingAction = 5;
                        break;
                    }
                }
            }
            return;
        }
        if (MainGameCanvas.subScreenType == 3) {
            // Sub-screen type 3 in grid mode moves over menuGrid with wrap-around on both axes,
            // and each move sets selectedItem to the cell now under the cursor.
            if (MainGameCanvas.gridMenuMode) {
                switch (MainGameCanvas.pressedAction) {
                    case 1: {
                        // Moving up from row 0 wraps to the last row, so with three rows, row 0
                        // becomes row 2. gridColumn is kept as it is.
                        if (MainGameCanvas.gridRow > 0) {
                            MainGameCanvas.gridRow--;
                        } else {
                            MainGameCanvas.gridRow = MainGameCanvas.menuGrid.length - 1;
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                        break;
                    }
                    case 2: {
                        if (MainGameCanvas.gridColumn > 0) {
                            MainGameCanvas.gridColumn--;
                        } else {
                            // Wrapping left uses the length of the current row, so rows of
                            // different lengths each wrap at their own end; in a row of 4, column
                            // 0 becomes column 3.
                            MainGameCanvas.gridColumn = MainGameCanvas.menuGrid[MainGameCanvas.gridRow].length - 1;
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                        break;
                    }
                    case 3: {
                        // Moving right past the current row's last column wraps to column 0.
                        if (MainGameCanvas.gridColumn < MainGameCanvas.menuGrid[MainGameCanvas.gridRow].length - 1) {
                            MainGameCanvas.gridColumn++;
                        } else {
                            MainGameCanvas.gridColumn = 0;
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                        break;
                    }
                    case 4: {
                        // Moving down from the last row wraps to row 0.
                        if (MainGameCanvas.gridRow < MainGameCanvas.menuGrid.length - 1) {
                            MainGameCanvas.gridRow++;
                        } else {
                            MainGameCanvas.gridRow = 0;
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuGrid[MainGameCanvas.gridRow][MainGameCanvas.gridColumn];
                        break;
                    }
                    case 5: {
                        // Action 5 requests the item of the highlighted grid cell.
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        break;
                    }
                    case 6: {
                        // Action 6 requests 2 and swaps in the three-item menu {5, 7, 9}, focused
                        // on its first entry (item 5), so the list view starts from a known state.
                        MainGameCanvas.pendingAction = 2;
                        MainGameCanvas.menuItems = new int[]{5, 7, 9};
                        MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                        MainGameCanvas.selectedIndex = 0;
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    }
                    case 7: {
                        // Action 7 requests 40.
                        MainGameCanvas.pendingAction = 40;
                        break;
                    }
                }
                return;
            }
            // Sub-screen type 3 without a grid is a vertical list: actions 1 and 4 move through
            // moveSelection, action 5 requests the focused item, and action 6 requests 11.
            switch (MainGameCanvas.pressedAction) {
                case 5: {
                    MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                    break;
                }
                case 1: {
                    moveSelection(false);
                    break;
                }
                case 4: {
                    moveSelection(true);
                    break;
                }
                case 6: {
                    MainGameCanvas.pendingAction = 11;
                    break;
                }
            }
            return;
        }
        // When the menu is locked or screenVariant is 9 or 1, only action 6 acts, and only when
        // canGoBack is set; it then requests 7.
        if (GameFlowController.isMenuLocked() || MainGameCanvas.screenVariant == 9 || MainGameCanvas.screenVariant == 1) {
            switch (MainGameCanvas.pressedAction) {
                case 6: {
                    if (MainGameCanvas.canGoBack) {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    break;
                }
            }
            return;
        }
        // Plain horizontal item list: actions 2 and 3 step selectedIndex, action 5 stores the item
        // as chosenItem, action 6 leaves, and action 10 opens the overlay.
        switch (MainGameCanvas.pressedAction) {
            case 5: {
                MainGameCanvas.chosenItem = MainGameCanvas.selectedItem;
                break;
            }
            case 2: {
                // At the first item, action 2 returns without touching selectedItem or the scroll.
                if (MainGameCanvas.selectedIndex == 0) {
                    return;
                }
                MainGameCanvas.selectedIndex--;
                // listScrollX shifts by 288 when the focus crosses between index 2 and index 3.
                // The forward rule only shifts while listScrollX is 0, so a list that starts at
                // offset 0 stays at 0 or -288. Moving from index 3 to 2 takes -288 back to 0.
                if (MainGameCanvas.selectedIndex < 3 && MainGameCanvas.listScrollX < 0) {
                    MainGameCanvas.listScrollX += 288;
                }
                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                break;
            }
            case 3: {
                // The upper stop is itemCount - 1 rather than lastItemIndex; itemCount is expected
                // to hold the number of entries in menuItems.
                if (MainGameCanvas.selectedIndex == MainGameCanvas.itemCount - 1) {
                    return;
                }
                MainGameCanvas.selectedIndex++;
                // Moving from index 2 to 3 with listScrollX at 0 shifts the list one page, to
                // -288.
                if (MainGameCanvas.selectedIndex > 2 && MainGameCanvas.listScrollX == 0) {
                    MainGameCanvas.listScrollX -= 288;
                }
                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                break;
            }
            case 6: {
                // Action 6 leaves for state 14. When a buy is pending, the menu for menuSet 0, 1
                // or 2 is rebuilt and focused on its last entry; for menuSet 1 that is {14, 11, 8}
                // with index 2 and item 8. Any other menuSet keeps the current menuItems but still
                // moves the focus to its last entry.
                GameScreens.showScreen(28);
                GameFlowController.changeState(14);
                if (ShopScreen.isBuyPending()) {
                    switch (MainGameCanvas.menuSet) {
                        case 0: {
                            MainGameCanvas.menuItems = new int[]{4, 1};
                            break;
                        }
                        case 1: {
                            MainGameCanvas.menuItems = new int[]{14, 11, 8};
                            break;
                        }
                        case 2: {
                            MainGameCanvas.menuItems = new int[]{27, 24, 21, 18};
                            break;
                        }
                    }
                    MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                    MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
                    MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                }
                MainGameCanvas.focusedElement = -1;
                break;
            }
            case 10: {
                // Action 10 opens the overlay only when IAP is ready and the billing type check
                // for index 0 passes. It raises element 89 of layout 22 by two thirds of the
                // screen height less 10, through property 16; with a 320-pixel screen that is
                // -(213 - 10) = -203.
                if (MainGameCanvas.iapReady) {
                    if (((Graphics2) GloftTCMP.game).getBillingType(0) != "cc_2d") {
                        GameScreens.showScreen(28);
                        MainGameCanvas.overlayShown = true;
                        TextRenderer.setValue(22, 89, 16, -(Graphics2.getScreenHeight() * 2 / 3 - 10));
                    }
                }
                break;
            }
        }
    }

    static boolean isRunningState() {
        // True on any frame in which updateInput found a mapped key; handleTextInput uses it to
        // act only on such frames.
        return MainGameCanvas.pressedAction != -1;
    }

    /**
     * カーソル位置を許容範囲内に収める。
     */
    public static void clampCamera() {
        // The bounds array is read as {minX, minY, maxX, maxY}. The check also sets cursorClamped
        // as a side effect, and a cursor inside the bounds is left untouched.
        if (isCameraOutOfBounds()) {
            // Each axis is clamped into its range with nested conditionals; with bounds {10, 20,
            // 200, 150}, a cursor at (5, 180) becomes (10, 150).
            MainGameCanvas.cursorX = MainGameCanvas.cursorX < MainGameCanvas.cursorBounds[0] ? MainGameCanvas.cursorBounds[0] : MainGameCanvas.cursorX > MainGameCanvas.cursorBounds[2] ? MainGameCanvas.cursorBounds[2] : MainGameCanvas.cursorX;
            MainGameCanvas.cursorY = MainGameCanvas.cursorY < MainGameCanvas.cursorBounds[1] ? MainGameCanvas.cursorBounds[1] : MainGameCanvas.cursorY > MainGameCanvas.cursorBounds[3] ? MainGameCanvas.cursorBounds[3] : MainGameCanvas.cursorY;
        }
    }

    public static void handleSliderInput() {
        // Input handler for currentState 36. sliderValue is kept in 0..2: action 1 raises it,
        // action 4 lowers it, and either key is ignored at the end of the range. Action 6 requests
        // 6. Any key clears keyRepeatAllowed for the rest of the frame.
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 1: {
                    if (MainGameCanvas.sliderValue < 2) {
                        MainGameCanvas.sliderValue++;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (MainGameCanvas.sliderValue > 0) {
                        MainGameCanvas.sliderValue--;
                        break;
                    }
                    break;
                }
                case 6: {
                    MainGameCanvas.pendingAction = 6;
                    break;
                }
            }
        }
    }

    /**
     * 所持数が1以上のスロットのうち、target番目(0始まり)のスロット番号を返す。無ければ-1。
     */
    static int findNthSlot(int target, boolean fromStock) {
        int found = 0;
        // Walks the eight slots in order, counts only those with a positive count, and returns the
        // slot where the count reaches target + 1. With counts {0, 3, 0, 1, 2, ...} and target 1,
        // slots 1 and 3 are counted and 3 is returned. A negative target, or fewer than target + 1
        // non-empty slots, gives -1.
        for (int index = 0; index < 8; index++) {
            int count;
            // fromStock selects which counter is read: BattleTownLogic.getUnitStock for the stock
            // list and getUnitCount for the reserve list, matching getSlotIcon.
            if (fromStock) {
                count = BattleTownLogic.getUnitStock(index);
            } else {
                count = BattleTownLogic.getUnitCount(index);
            }
            if (count > 0) {
                found++;
                if (found == target + 1) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static void handlePageInput() {
        // Input handler for currentState 34, a list of help categories 0..4 shown four per page.
        // Actions 4 and 1 step the category, action 5 opens it, and action 6 requests 15.
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 4: {
                    if (MainGameCanvas.helpCategory == 4) {
                        return;
                    }
                    MainGameCanvas.helpCategory++;
                    // Moving forward onto a multiple of 4 starts a new page, so categoryScroll
                    // drops by 160; going from 3 to 4 takes the scroll from 0 to -160.
                    if (MainGameCanvas.helpCategory % 4 == 0) {
                        MainGameCanvas.categoryScroll -= 160;
                    }
                    GameScreens.showScreen(28);
                    break;
                }
                case 1: {
                    if (MainGameCanvas.helpCategory == 0) {
                        return;
                    }
                    MainGameCanvas.helpCategory--;
                    // Moving back onto a category where index % 4 is 3 returns to the previous
                    // page; going from 4 to 3 raises the scroll by 160 again.
                    if (MainGameCanvas.helpCategory % 4 == 3) {
                        MainGameCanvas.categoryScroll += 160;
                    }
                    GameScreens.showScreen(28);
                    break;
                }
                case 5: {
                    // helpItem is reset before opening, so the item list starts at its first
                    // entry. Categories with a single entry, and category 4, go to state 36; the
                    // rest go to state 35.
                    MainGameCanvas.helpItem = 0;
                    if (MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length == 1 || MainGameCanvas.helpCategory == 4) {
                        GameFlowController.changeState(36);
                    } else {
                        GameFlowController.changeState(35);
                    }
                    GameScreens.showScreen(28);
                    break;
                }
                case 6: {
                    MainGameCanvas.pendingAction = 15;
                    break;
                }
            }
        }
    }

    public static void handleMainMenuInput() {
        // Input handler for currentState 21. unitSlot is resolved from unitSelection before any
        // key test because actions 8 and 21 both need it. The modes are tested in order: the pack
        // screen with a pending transition, any other pending transition, a pending action,
        // confirmMode, and then the unit list itself.
        MainGameCanvas.keyRepeatAllowed = false;
        MainGameCanvas.softkeyMode = 18;
        int unitSlot = ScreenFlow.findUnitSlot(MainGameCanvas.unitSelection);
        if (MainGameCanvas.pressedAction != -1) {
            // Pack screen over a pending transition: actions 1 and 4 move through the pack menu,
            // action 5 requests the focused item, and action 6 requests 7. In confirmMode, going
            // back also resets the menu to the single item 26.
            if (ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()) {
                MainGameCanvas.softkeyMode = 31;
                switch (MainGameCanvas.pressedAction) {
                    case 1: {
                        moveSelection(false);
                        break;
                    }
                    case 4: {
                        moveSelection(true);
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        break;
                    }
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        if (MainGameCanvas.confirmMode) {
                            MainGameCanvas.menuItems = new int[]{26};
                            MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                            MainGameCanvas.selectedIndex = 0;
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            // Any other pending transition reacts only to action 7, which requests 5.
            if (ShopScreen.isTransitionPending()) {
                if (MainGameCanvas.pressedAction != -1) {
                    switch (MainGameCanvas.pressedAction) {
                        case 7: {
                            MainGameCanvas.pendingAction = 5;
                            break;
                        }
                    }
                }
                return;
            }
            // While ShopScreen has an action pending, action 6 requests 7 and action 7 requests 4.
            if (ShopScreen.isActionPending()) {
                MainGameCanvas.softkeyMode = 21;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                }
                return;
            }
            if (MainGameCanvas.confirmMode) {
                // With the confirm dialog open, any key closes it and is consumed, so the key does
                // not also act on the menu below.
                if (MainGameCanvas.confirmDialogOpen) {
                    MainGameCanvas.confirmDialogOpen = false;
                    GameScreens.showScreen(16);
                    return;
                }
                switch (MainGameCanvas.pressedAction) {
                    case 5: {
                        // Action 5 requests the item at selectedIndex, read straight from
                        // menuItems rather than from selectedItem.
                        MainGameCanvas.pendingAction = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    }
                    case 8: {
                        MainGameCanvas.confirmDialogOpen = true;
                        GameScreens.showScreen(16);
                        break;
                    }
                    case 6: {
                        // Backing out requests 12 and restores the unit selection that was saved
                        // when action 8 opened the upgrade view.
                        MainGameCanvas.pendingAction = 12;
                        MainGameCanvas.unitSelection = MainGameCanvas.savedUnitSelection;
                        break;
                    }
                    case 1: {
                        // Moving is skipped for a one-item menu, so a lone item keeps its focus
                        // and no redraw is requested.
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(true);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 8: {
                    // Action 8 opens the upgrade view for the selected unit's slot only when the
                    // total upkeep is non-zero. unitSelection is saved first so that action 6 in
                    // confirmMode can restore it.
                    if (BattleTownLogic.getTotalUpkeep() != 0) {
                        MainGameCanvas.savedUnitSelection = MainGameCanvas.unitSelection;
                        BattleTownLogic.setMenuOpen(true);
                        BattleTownLogic.selectUpgrade(unitSlot);
                        GameScreens.showScreen(16);
                        break;
                    }
                    break;
                }
                case 10: {
                    // Action 10 returns the list to its start and requests 15.
                    MainGameCanvas.listScroll = 0;
                    MainGameCanvas.unitSelection = 0;
                    MainGameCanvas.pendingAction = 15;
                    break;
                }
                case 6: {
                    // Action 6 also returns the list to its start. In confirmMode it only closes
                    // the upgrade menu; otherwise it requests 31 and has ShopScreen repopulate its
                    // slots.
                    MainGameCanvas.listScroll = 0;
                    MainGameCanvas.unitSelection = 0;
                    if (MainGameCanvas.confirmMode) {
                        MainGameCanvas.softkeyMode = 25;
                        BattleTownLogic.setMenuOpen(false);
                        GameScreens.showScreen(28);
                        break;
                    }
                    MainGameCanvas.pendingAction = 31;
                    ShopScreen.populateSlots();
                    break;
                }
                case 7: {
                    MainGameCanvas.pendingAction = 33;
                    break;
                }
                case 3: {
                    // Action 3 advances through the active slots and stops at the last one. The
                    // list shows three entries per page, so landing on a multiple of 3 scrolls it
                    // by 306; from 2 to 3, listScroll drops by 306.
                    if (MainGameCanvas.unitSelection < BattleTownLogic.countActiveSlots() - 1) {
                        GameScreens.showScreen(28);
                        MainGameCanvas.unitSelection++;
                        if (MainGameCanvas.unitSelection % 3 == 0) {
                            MainGameCanvas.listScroll -= 306;
                        }
                        // Property 12 of elements 22 and 23 in layout 18 is 1 only at an end of
                        // the list: element 23 on the last entry here, element 22 on the first
                        // entry in the action 2 branch, and both 0 in between.
                        if (MainGameCanvas.unitSelection == BattleTownLogic.countActiveSlots() - 1) {
                            TextRenderer.setValue(18, 22, 12, 0);
                            TextRenderer.setValue(18, 23, 12, 1);
                        } else {
                            TextRenderer.setValue(18, 22, 12, 0);
                            TextRenderer.setValue(18, 23, 12, 0);
                        }
                    }
                    break;
                }
                case 2: {
                    // Action 2 steps back. Landing on an index where index % 3 is 2 returns to the
                    // previous page, so from 3 to 2, listScroll rises by 306.
                    if (MainGameCanvas.unitSelection > 0) {
                        GameScreens.showScreen(28);
                        MainGameCanvas.unitSelection--;
                        if (MainGameCanvas.unitSelection % 3 == 2) {
                            MainGameCanvas.listScroll += 306;
                        }
                        if (MainGameCanvas.unitSelection == 0) {
                            TextRenderer.setValue(18, 22, 12, 1);
                            TextRenderer.setValue(18, 23, 12, 0);
                        } else {
                            TextRenderer.setValue(18, 22, 12, 0);
                            TextRenderer.setValue(18, 23, 12, 0);
                        }
                    }
                    break;
                }
                case 21: {
                    // Action 21 works only in advanced mode with a non-zero total upkeep; it
                    // releases the first unit of the selected slot through Unit.releaseFirst.
                    if (BattleTownLogic.getTotalUpkeep() != 0 && ScreenFlow.isAdvancedMode()) {
                        GameScreens.showScreen(28);
                        Unit.releaseFirst(unitSlot);
                        // If the release removed an active slot, unitSelection can equal
                        // countActiveSlots and point one past the end; the list is then reset to
                        // its start. For example, with 3 slots and selection 2, one slot fewer
                        // makes 2 == 2 and the list returns to 0.
                        if (MainGameCanvas.unitSelection == BattleTownLogic.countActiveSlots() && MainGameCanvas.unitSelection > 0) {
                            MainGameCanvas.unitSelection = 0;
                            MainGameCanvas.listScroll = 0;
                            TextRenderer.setValue(18, 22, 12, 1);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public static boolean isSpecialState() {
        // True for pointerState 11 or 5 only.
        return MainGameCanvas.pointerState == 11 || MainGameCanvas.pointerState == 5;
    }

    public static boolean isItemUsable(int item) {
        // An item counts as usable whenever getItemCost gives zero or more. Every id outside that
        // table (cost -1) is unusable, and ids 8 to 12 follow the sign of itemFlags.
        if (getItemCost(item) >= 0) {
            return true;
        }
        return false;
    }

    public static int getItemCount(int item) {
        // Returns 1 for every item; the argument is not read.
        return 1;
    }

    public static int getCameraX() {
        // The cursor is cached only while camera control is allowed. While a menu, dialog or
        // tutorial blocks control, callers keep getting the position from the last allowed frame.
        // getCameraY does the same for the vertical axis.
        if (canControlCamera()) {
            MainGameCanvas.lastCursorX = MainGameCanvas.cursorX;
        }
        return MainGameCanvas.lastCursorX;
    }

    public static boolean isMoveUpHeld() {
        // Keys 12 and 4 are the two codes that getKeyAction maps to action 3; handleSlotNavInput
        // uses this as a held-key test for forward movement.
        return Graphics2.isKeyHeld(12) || Graphics2.isKeyHeld(4);
    }

    public static void handleConfirmInput() {
        // Input handler for currentState 23. The first action 5 reveals the message when it has
        // been neither shown nor completed; a later action 5 requests 18. Other keys are ignored.
        MainGameCanvas.softkeyMode = 16;
        if (MainGameCanvas.pressedAction != -1) {
            switch (MainGameCanvas.pressedAction) {
                case 5: {
                    if (!MainGameCanvas.messageShown && !MainGameCanvas.messageDone) {
                        MainGameCanvas.messageShown = true;
                        break;
                    }
                    MainGameCanvas.pendingAction = 18;
                    break;
                }
            }
        }
    }

    /**
     * 文字列中の oldStr をすべて newStr に置換。
     */
    public static final String replaceAll(String str, String oldStr, String newStr) {
        // Builds the result piece by piece. Each match appends the text before it plus newStr,
        // then str is cut to the text after the match, so the next search starts at 0 of the
        // shorter string. For example, replaceAll("1.250", ".", "") appends "1" and then "250",
        // giving "1250".
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (true) {
            int indexOf = str.indexOf(oldStr, i);
            if (indexOf != -1) {
                stringBuffer.append(new StringBuffer().append(str.substring(0, indexOf)).append(newStr).toString());
                str = str.substring(indexOf + oldStr.length());
                i = 0;
            } else {
                // With no further match, the remaining tail is appended unchanged.
                stringBuffer.append(str);
                return stringBuffer.toString();
            }
        }
    }

    public static int findFreeSlot(int owner, int start, int end) {
        // Scans elements start..end of layout owner, both ends included, and returns the first one
        // whose frame entry 0 is 1 and whose GameScreens flag is set. It gives -1 when input is
        // inactive or no element qualifies. handleTextInput uses it to find the soft-keyboard
        // button pressed among 2..32.
        if (!GameScreens.isInputActive()) {
            return -1;
        }
        for (int index = start; index <= end; index++) {
            if (MainGameCanvas.frames[owner][index][0] == 1 && GameScreens.hasFlag(owner, index)) {
                return index;
            }
        }
        return -1;
    }

    public static void handleListInput() {
        // Input handler for currentState 14, the main in-game screen. Any key clears
        // keyRepeatAllowed. The else-if chain tests, in order: a blocking hint, a pack or other
        // transition, a pending shop action, the records list, an item purchase, the buy panel, an
        // attack or replay HUD, the battle keys, and finally the town. Only the first match
        // handles the key.
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
        }
        // A blocking hint takes the keys: only action 5 reacts, and it requests 4.
        if (Game.hint != null && Game.hint.isBlocking()) {
            MainGameCanvas.softkeyMode = 17;
            if (MainGameCanvas.pressedAction == -1) {
                return;
            }
            switch (MainGameCanvas.pressedAction) {
                case 5: {
                    MainGameCanvas.pendingAction = 4;
                    break;
                }
            }
        } else if (ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()) {
            // Pack screen over a transition: this works as in the other handlers, except that
            // going back also sets refreshRequested.
            MainGameCanvas.softkeyMode = 31;
            switch (MainGameCanvas.pressedAction) {
                case 6: {
                    MainGameCanvas.pendingAction = 7;
                    MainGameCanvas.refreshRequested = true;
                    break;
                }
                case 1: {
                    moveSelection(false);
                    break;
                }
                case 4: {
                    moveSelection(true);
                    break;
                }
                case 5: {
                    MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                    break;
                }
            }
        } else if (ShopScreen.isTransitionPending()) {
            // Any key during a plain transition sets refreshRequested; action 6 requests 3 and
            // action 7 requests 5.
            if (MainGameCanvas.pressedAction != -1) {
                MainGameCanvas.refreshRequested = true;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 3;
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 5;
                        break;
                    }
                }
            }
        } else if (ShopScreen.isActionPending()) {
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                }
            }
        } else if (ScreenFlow.isRunning()) {
            // Records list (ScreenFlow.isRunning): recordIndex runs from -1, meaning nothing
            // selected, up to recordCount - 1.
            MainGameCanvas.softkeyMode = 19;
            if (MainGameCanvas.pressedAction == -1) {
                return;
            }
            // With the delete confirmation open and not busy, any key closes it and is consumed.
            if (MainGameCanvas.deleteConfirmOpen && !MainGameCanvas.busy) {
                MainGameCanvas.deleteConfirmOpen = false;
                MainGameCanvas.refreshRequested = true;
                GameScreens.showScreen(12);
                return;
            }
            switch (MainGameCanvas.pressedAction) {
                case 8: {
                    GameScreens.showScreen(12);
                    MainGameCanvas.deleteConfirmOpen = true;
                    break;
                }
                case 6: {
                    // Back requests 8 and resets the list to no selection at the top, with the
                    // flags of elements 36 and 37 set to match index -1.
                    MainGameCanvas.pendingAction = 8;
                    MainGameCanvas.recordIndex = -1;
                    MainGameCanvas.recordScroll = 0;
                    TextRenderer.setValue(19, 36, 12, 1);
                    TextRenderer.setValue(19, 37, 12, 0);
                    GameScreens.showScreen(28);
                    break;
                }
                case 2: {
                    // Actions 2 and 3 are ignored while the selected unit exists and is not idle.
                    if (Unit.selectedUnit != null && !Unit.selectedUnit.isIdle()) {
                        break;
                    }
                    if (MainGameCanvas.recordIndex > -1) {
                        MainGameCanvas.recordIndex--;
                        // Records scroll in pages of six. Stepping back onto an index where index
                        // % 6 is 5 (and the index is above 2) returns a page; from 6 to 5,
                        // recordScroll rises by 294.
                        if (MainGameCanvas.recordIndex % 6 == 5 && MainGameCanvas.recordIndex > 2) {
                            MainGameCanvas.recordScroll += 294;
                        }
                        GameScreens.showScreen(28);
                        TextRenderer.setValue(19, 36, 12, 0);
                        TextRenderer.setValue(19, 37, 12, 0);
                    }
                    // At index -1, the flag of element 36 is raised and the flag of element 37
                    // lowered; at the last record it is the other way round.
                    if (MainGameCanvas.recordIndex == -1) {
                        TextRenderer.setValue(19, 36, 12, 1);
                        TextRenderer.setValue(19, 37, 12, 0);
                    }
                    break;
                }
                case 3: {
                    if (Unit.selectedUnit != null && !Unit.selectedUnit.isIdle()) {
                        break;
                    }
                    if (MainGameCanvas.recordIndex < MainGameCanvas.recordCount - 1) {
                        MainGameCanvas.recordIndex++;
                        // Stepping forward onto a positive multiple of 6 scrolls forward a page;
                        // from 5 to 6, recordScroll drops by 294.
                        if (MainGameCanvas.recordIndex % 6 == 0 && MainGameCanvas.recordIndex > 0) {
                            MainGameCanvas.recordScroll -= 294;
                        }
                        GameScreens.showScreen(28);
                        TextRenderer.setValue(19, 36, 12, 0);
                        TextRenderer.setValue(19, 37, 12, 0);
                    }
                    if (MainGameCanvas.recordIndex == MainGameCanvas.recordCount - 1) {
                        TextRenderer.setValue(19, 36, 12, 0);
                        TextRenderer.setValue(19, 37, 12, 1);
                    }
                    break;
                }
                case 7: {
                    // Action 7 requests 50.
                    MainGameCanvas.pendingAction = 50;
                    break;
                }
            }
        } else if (ShopScreen.isPurchaseActive()) {
            // While a purchase is active, actions 7 and 5 both apply the touch action. Action 6
            // uses the item and then calls showScreen(28) in advanced mode or showScreen(22)
            // otherwise.
            MainGameCanvas.softkeyMode = 5;
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 7: {
                        ShopScreen.applyTouchAction();
                        break;
                    }
                    case 5: {
                        ShopScreen.applyTouchAction();
                        break;
                    }
                    case 6: {
                        ShopScreen.useItemAction();
                        if (ScreenFlow.isAdvancedMode()) {
                            GameScreens.showScreen(28);
                            break;
                        } else {
                            GameScreens.showScreen(22);
                            break;
                        }
                    }
                }
            }
        } else if (ShopScreen.isBuyPending() && !ShopScreen.isPurchaseActive()) {
            // Buy panel without an active purchase. This branch reads Unit.selectedUnit without a
            // null test in several cases, so the panel expects a selected unit.
            MainGameCanvas.softkeyMode = 5;
            // The keys move over the panel's buttons, the focus list ShopScreen built for it.
            if (MainGameCanvas.menuItems != GameEngine.focusList) {
                MainGameCanvas.menuItems = GameEngine.focusList;
                MainGameCanvas.lastItemIndex = GameEngine.focusLast;
                MainGameCanvas.selectedIndex = GameEngine.focusIndex;
                MainGameCanvas.selectedItem = GameEngine.focusId;
            }
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 1: {
                        // Moving the focus is blocked while the selected unit is busy.
                        if (!Unit.selectedUnit.isBusy()) {
                            moveSelection(false);
                        }
                        break;
                    }
                    case 4: {
                        if (!Unit.selectedUnit.isBusy()) {
                            moveSelection(true);
                        }
                        break;
                    }
                    case 5: {
                        // Outside advanced mode, showScreen(22) is called for each refused case: a
                        // busy unit, index 0 on stages 20 and 21, and index 1 when there is no
                        // unit or the unit is neither in battle nor busy. These calls do not stop
                        // the code that follows.
                        if (!ScreenFlow.isAdvancedMode()) {
                            if (Unit.selectedUnit.isBusy()) {
                                GameScreens.showScreen(22);
                            }
                            if (MainGameCanvas.selectedIndex == 0 && (Core.stage == 20 || Core.stage == 21)) {
                                GameScreens.showScreen(22);
                            }
                            if ((Unit.selectedUnit == null || (!Unit.selectedUnit.isInBattle() && !Unit.selectedUnit.isBusy())) && MainGameCanvas.selectedIndex == 1) {
                                GameScreens.showScreen(22);
                            }
                        }
                        // A unit that is busy but not in battle ends the press here, with nothing
                        // requested.
                        if (Unit.selectedUnit != null && Unit.selectedUnit.isBusy() && !Unit.selectedUnit.isInBattle()) {
                            break;
                        }
                        // A unit in battle gets dialog 131 instead of the action, and
                        // GameEngine.dialogShown records this; otherwise the focused item is
                        // requested.
                        if (Unit.selectedUnit != null && Unit.selectedUnit.isInBattle()) {
                            if (ScreenFlow.isAdvancedMode()) {
                                GameScreens.showScreen(23);
                            }
                            MainGameCanvas.showDialog(131, -1, 0, 2);
                            GameEngine.dialogShown = true;
                        } else {
                            MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        }
                        // Index 0 calls showScreen(23); other indexes call showScreen(28) unless
                        // the unit is in battle.
                        if (MainGameCanvas.selectedIndex == 0) {
                            GameScreens.showScreen(23);
                            break;
                        }
                        if (!Unit.selectedUnit.isInBattle()) {
                            GameScreens.showScreen(28);
                        }
                        break;
                    }
                    case 7: {
                        // Action 7 repeats the refusal calls of action 5, then requests 43 for a
                        // unit that is in battle or busy, and the focused item otherwise.
                        if (!ScreenFlow.isAdvancedMode()) {
                            if (Unit.selectedUnit.isBusy()) {
                                GameScreens.showScreen(22);
                            }
                            if (MainGameCanvas.selectedIndex == 0 && (Core.stage == 20 || Core.stage == 21)) {
                                GameScreens.showScreen(22);
                            }
                            if ((Unit.selectedUnit == null || (!Unit.selectedUnit.isInBattle() && !Unit.selectedUnit.isBusy())) && MainGameCanvas.selectedIndex == 1) {
                                GameScreens.showScreen(22);
                            }
                        }
                        if (Unit.selectedUnit != null && (Unit.selectedUnit.isInBattle() || Unit.selectedUnit.isBusy())) {
                            MainGameCanvas.pendingAction = 43;
                            break;
                        }
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        if (MainGameCanvas.selectedIndex == 0) {
                            GameScreens.showScreen(23);
                            break;
                        }
                        if (!Unit.selectedUnit.isInBattle()) {
                            GameScreens.showScreen(28);
                        }
                        break;
                    }
                    case 6: {
                        // Closing the panel marks the unit with flags 2048 (0x800) and 4096
                        // (0x1000), each added only if missing, unless the unit's state is 1, 2 or
                        // 3. The unit is then deselected, the slot action is saved with false, and
                        // a resume is requested.
                        if (Unit.selectedUnit.state != 1 && Unit.selectedUnit.state != 2 && Unit.selectedUnit.state != 3) {
                            if ((Unit.selectedUnit.flags & 0x800) == 0) {
                                Unit.selectedUnit.addFlag(2048);
                            }
                            if ((Unit.selectedUnit.flags & 0x1000) == 0) {
                                Unit.selectedUnit.addFlag(4096);
                            }
                        }
                        Unit.selectedUnit.setSelected(false);
                        ShopScreen.saveSlotAction(false);
                        MainGameCanvas.resumeRequested = true;
                        GameScreens.showScreen(28);
                        break;
                    }
                }
                // What the keys chose is the panel's focus, which ShopScreen draws.
                GameEngine.focusIndex = MainGameCanvas.selectedIndex;
                GameEngine.focusId = MainGameCanvas.selectedItem;
            }
        } else if (GameFlowController.isGameBusy()) {
            // The HUD of an attack or a replay (layout 24, GameFlowController.updateGameplayMenu):
            // its buttons 3, 5 (skip) and 8 (end).
            MainGameCanvas.softkeyMode = 24;
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        // Action 6 acts only outside advanced mode. During a transition it
                        // switches softkeyMode to 15 and requests 3; otherwise it requests 8. In
                        // advanced mode it does nothing.
                        if (!ScreenFlow.isAdvancedMode()) {
                            if (ShopScreen.isTransitionPending()) {
                                MainGameCanvas.softkeyMode = 15;
                                MainGameCanvas.pendingAction = 3;
                                break;
                            }
                            MainGameCanvas.pendingAction = 8;
                        }
                        break;
                    }
                    case 7: {
                        // Action 7 requests 5 in every case; a pending transition also sets
                        // softkeyMode to 15 and skips the showScreen call.
                        if (ShopScreen.isTransitionPending()) {
                            MainGameCanvas.softkeyMode = 15;
                            MainGameCanvas.pendingAction = 5;
                            break;
                        }
                        if (!ScreenFlow.isAdvancedMode()) {
                            GameScreens.showScreen(22);
                        } else {
                            GameScreens.showScreen(28);
                        }
                        MainGameCanvas.pendingAction = 5;
                        break;
                    }
                }
            }
        } else if ((!GameFlowController.isTouchMode() || MainGameCanvas.pressedAction == 20) && !GameFlowController.isGameplayActive()) {
            // The battle's keys; on a touch phone its menu key alone, so the menu's buttons can be drawn and tapped.
            MainGameCanvas.softkeyMode = 8;
            // The battle keys: while the quick menu is open, actions 1 and 4 move through it and
            // action 5 picks, while actions 7, 21 and 8 are ignored.
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 1: {
                        if (MainGameCanvas.quickMenuOpen) {
                            moveSelection(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (MainGameCanvas.quickMenuOpen) {
                            moveSelection(true);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // Action 7 opens the shop. idleTimer restarts at 5000 first, so even a
                        // refused press counts as activity.
                        MainGameCanvas.idleTimer = 5000;
                        if (MainGameCanvas.quickMenuOpen) {
                            return;
                        }
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(13)) {
                            GameScreens.showScreen(22);
                            return;
                        }
                        // The first press only marks a page switch (both flags) and stops there
                        // when ScreenFlow is locked; later presses go on to open the shop.
                        if (!MainGameCanvas.pageSwitched) {
                            MainGameCanvas.pageSwitchPending = true;
                            MainGameCanvas.pageSwitched = true;
                            MainGameCanvas.idleTimer = 5000;
                            if (ScreenFlow.isLocked()) {
                                return;
                            }
                        }
                        // spellMode is already true at this point, so the last clause reduces to
                        // Core.stage != 65. At level 3, with ScreenFlow unlocked and the stage not
                        // 65, the spell shop is refused.
                        if (Game.spellMode && !ScreenFlow.isLocked() && MainGameCanvas.playerLevel == 3 && (Core.stage != 65 || !Game.spellMode)) {
                            GameScreens.showScreen(22);
                            return;
                        }
                        // Requests 51 and restores the last chosen spell page and unit type page,
                        // falling back to page 0 when none was chosen (-1).
                        MainGameCanvas.pendingAction = 51;
                        MainGameCanvas.shopPage = 0;
                        if (Game.lastSpell > -1) {
                            Game.selectedSpell = Game.lastSpell;
                        } else {
                            Game.selectedSpell = MainGameCanvas.shopPage;
                        }
                        if (Game.lastUnitType > -1) {
                            Game.selectedUnitType = Game.lastUnitType;
                        } else {
                            Game.selectedUnitType = MainGameCanvas.shopPage;
                        }
                        if (!Game.spellMode) {
                            // Outside spell mode, elements 138 and 139 of layout 8 get property 12
                            // set to 1 while the spell cooldown runs and 0 otherwise, and the
                            // spell page is then laid out through applyTopPage. In spell mode the
                            // two flags are cleared and the unit-type page is laid out through
                            // applyLowerPage.
                            if (Game.spellCooldown <= 0) {
                                TextRenderer.setValue(8, 138, 12, 0);
                                TextRenderer.setValue(8, 139, 12, 0);
                            } else {
                                TextRenderer.setValue(8, 138, 12, 1);
                                TextRenderer.setValue(8, 139, 12, 1);
                            }
                            MainGameCanvas.shopPage = Game.selectedSpell;
                            applyTopPage(MainGameCanvas.shopPage);
                            break;
                        }
                        TextRenderer.setValue(8, 138, 12, 0);
                        TextRenderer.setValue(8, 139, 12, 0);
                        MainGameCanvas.shopPage = Game.selectedUnitType;
                        applyLowerPage(MainGameCanvas.shopPage);
                        break;
                    }
                    case 21: {
                        // Action 21 pages forward and action 8 pages backward. Both are ignored in
                        // the quick menu and, outside advanced mode, on stage type 13. Both
                        // restart idleTimer and mark a page switch.
                        if (MainGameCanvas.quickMenuOpen) {
                            return;
                        }
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(13)) {
                            return;
                        }
                        MainGameCanvas.idleTimer = 5000;
                        MainGameCanvas.pageSwitched = true;
                        MainGameCanvas.pageSwitchPending = true;
                        if (!Game.spellMode) {
                            // Outside spell mode, shopPage wraps after lastNormalPage; with
                            // lastNormalPage 2 it goes 0, 1, 2, 0. The unit type follows the page.
                            MainGameCanvas.shopPage++;
                            if (MainGameCanvas.shopPage > MainGameCanvas.lastNormalPage) {
                                MainGameCanvas.shopPage = 0;
                            }
                            applyLowerPage(MainGameCanvas.shopPage);
                            Game.selectedUnitType = MainGameCanvas.shopPage;
                        } else {
                            // In spell mode, level 3 blocks forward paging unless ScreenFlow is
                            // locked, and a running cooldown leaves the page as it is and skips
                            // the redraw. Spell pages wrap over 0..5, the six pages that
                            // drawItemList draws.
                            if (!ScreenFlow.isLocked() && MainGameCanvas.playerLevel == 3) {
                                return;
                            }
                            if (Game.spellCooldown > 0) {
                                break;
                            }
                            MainGameCanvas.shopPage++;
                            if (MainGameCanvas.shopPage > 5) {
                                MainGameCanvas.shopPage = 0;
                            }
                            applyTopPage(MainGameCanvas.shopPage);
                        }
                        // With a single normal page nothing moved, so no redraw is requested.
                        if (!Game.spellMode && MainGameCanvas.lastNormalPage == 0) {
                            break;
                        }
                        GameScreens.showScreen(28);
                        break;
                    }
                    case 8: {
                        if (MainGameCanvas.quickMenuOpen) {
                            return;
                        }
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(13)) {
                            return;
                        }
                        MainGameCanvas.idleTimer = 5000;
                        MainGameCanvas.pageSwitched = true;
                        MainGameCanvas.pageSwitchPending = true;
                        if (!Game.spellMode) {
                            // Paging backward from page 0 wraps to lastNormalPage.
                            MainGameCanvas.shopPage--;
                            if (MainGameCanvas.shopPage < 0) {
                                MainGameCanvas.shopPage = MainGameCanvas.lastNormalPage;
                            }
                            applyLowerPage(MainGameCanvas.shopPage);
                            Game.selectedUnitType = MainGameCanvas.shopPage;
                        } else {
                            // In spell mode, level 3 (with ScreenFlow unlocked) blocks backward
                            // paging only from page 5; pages wrap from 0 to 5.
                            if (!ScreenFlow.isLocked() && MainGameCanvas.playerLevel == 3 && MainGameCanvas.shopPage == 5) {
                                return;
                            }
                            if (Game.spellCooldown > 0) {
                                break;
                            }
                            MainGameCanvas.shopPage--;
                            if (MainGameCanvas.shopPage < 0) {
                                MainGameCanvas.shopPage = 5;
                            }
                            applyTopPage(MainGameCanvas.shopPage);
                        }
                        if (!Game.spellMode && MainGameCanvas.lastNormalPage == 0) {
                            break;
                        }
                        GameScreens.showScreen(28);
                        break;
                    }
                    case 6: {
                        // Action 6 changes to state 10.
                        GameFlowController.changeState(10);
                        break;
                    }
                    case 20: {
                        // Action 20 toggles the quick menu. Opening it loads {30, 28, 26} focused
                        // on the last entry, 26; closing it clears selectedItem to -1.
                        MainGameCanvas.quickMenuOpen = !MainGameCanvas.quickMenuOpen;
                        MainGameCanvas.selectedIndex = 0;
                        if (!MainGameCanvas.quickMenuOpen) {
                            MainGameCanvas.selectedItem = -1;
                        } else {
                            MainGameCanvas.menuItems = new int[]{30, 28, 26};
                            MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                            MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        }
                        GameScreens.showScreen(23);
                        break;
                    }
                    case 5: {
                        // In the quick menu, action 5 requests the focused item; outside advanced
                        // mode, items 30 and 28 are refused instead.
                        MainGameCanvas.idleTimer = 5000;
                        if (MainGameCanvas.quickMenuOpen) {
                            if (!ScreenFlow.isAdvancedMode() && MainGameCanvas.selectedItem == 30) {
                                GameScreens.showScreen(22);
                                break;
                            }
                            if (!ScreenFlow.isAdvancedMode() && MainGameCanvas.selectedItem == 28) {
                                GameScreens.showScreen(22);
                                break;
                            }
                            MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        }
                        break;
                    }
                }
            }
        } else {
            // The town: actions 1 and 4 move only while the action menu or side menu is open,
            // action 6 goes to state 10, action 8 requests 14, and action 10 goes to state 30.
            MainGameCanvas.softkeyMode = 3;
            if (MainGameCanvas.pressedAction != -1) {
                switch (MainGameCanvas.pressedAction) {
                    case 1: {
                        if (MainGameCanvas.actionMenuOpen || MainGameCanvas.sideMenuOpen) {
                            moveSelection(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (MainGameCanvas.actionMenuOpen || MainGameCanvas.sideMenuOpen) {
                            moveSelection(true);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        GameFlowController.changeState(10);
                        break;
                    }
                    case 7: {
                        // Action 7 closes the action menu on every press. On a touch device it
                        // toggles the side menu, which keeps its state on other devices. An open
                        // side menu requests 53, and a closed one clears selectedItem.
                        MainGameCanvas.actionMenuOpen = false;
                        if (isTouchEnabled()) {
                            MainGameCanvas.sideMenuOpen = !MainGameCanvas.sideMenuOpen;
                        }
                        if (MainGameCanvas.sideMenuOpen) {
                            MainGameCanvas.pendingAction = 53;
                        } else {
                            MainGameCanvas.selectedItem = -1;
                        }
                        GameScreens.showScreen(23);
                        break;
                    }
                    case 8: {
                        MainGameCanvas.pendingAction = 14;
                        break;
                    }
                    case 10: {
                        GameFlowController.changeState(30);
                        break;
                    }
                    case 20: {
                        // Action 20 mirrors action 7 for the action menu. When open, the action
                        // menu holds {66, 70, 72} focused on the last entry, except on stage 6,
                        // where the first entry is focused.
                        MainGameCanvas.sideMenuOpen = false;
                        if (isTouchEnabled()) {
                            MainGameCanvas.actionMenuOpen = !MainGameCanvas.actionMenuOpen;
                        }
                        if (MainGameCanvas.actionMenuOpen) {
                            MainGameCanvas.menuItems = new int[]{66, 70, 72};
                            MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                            MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
                            if (Core.stage == 6) {
                                MainGameCanvas.selectedIndex = 0;
                            }
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        } else {
                            MainGameCanvas.selectedItem = -1;
                        }
                        GameScreens.showScreen(23);
                        break;
                    }
                    case 5: {
                        if (MainGameCanvas.actionMenuOpen || MainGameCanvas.sideMenuOpen) {
                            // Outside advanced mode, item 66 is refused unless the stage type is
                            // 17, and item 72 is refused unless it is 13.
                            if (MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] == 66 && !ScreenFlow.isAdvancedMode() && !ScreenFlow.isStageType(17)) {
                                GameScreens.showScreen(22);
                                return;
                            } else if (MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] == 72 && !ScreenFlow.isAdvancedMode() && !ScreenFlow.isStageType(13)) {
                                GameScreens.showScreen(22);
                                return;
                            } else {
                                // An accepted pick requests the item, closes both menus and clears
                                // the focus. Item 72, or selectedItem 51, also calls
                                // showScreen(23) when music is on.
                                if ((MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] == 72 || MainGameCanvas.selectedItem == 51) && GameScreens.isMusicOn()) {
                                    GameScreens.showScreen(23);
                                }
                                MainGameCanvas.pendingAction = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                                MainGameCanvas.actionMenuOpen = false;
                                MainGameCanvas.sideMenuOpen = false;
                                MainGameCanvas.selectedIndex = 0;
                                MainGameCanvas.selectedItem = -1;
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * ページ位置を示すドットを画面下部中央に描画。
     */
    static void drawPageDots(int pageIndex, int pageCount, int offsetX, int offsetY) {
        // A single page gets no dots.
        if (pageCount == 1) {
            return;
        }
        int dotSpacing = 12;
        int selectedOffset = 0;
        int margin = 3;
        int startX;
        // startX is the distance from the centre to the first dot. For three pages it is 12, which
        // puts the dots at centre - 15, - 3 and + 9. For four pages it is 24 - 6 = 18, which puts
        // them at centre - 21, - 9, + 3 and + 15. In both cases the row is centred on screenWidth
        // / 2 - 3, margin included.
        if (pageCount % 2 == 0) {
            startX = ((pageCount / 2) * dotSpacing) - (dotSpacing / 2);
        } else {
            startX = (pageCount / 2) * dotSpacing;
        }
        int x = (MainGameCanvas.screenWidth >> 1) - startX - margin + offsetX;
        // offsetY is measured up from the bottom edge of the screen.
        int y = MainGameCanvas.screenHeight - offsetY;
        Sprite sprite = MainGameCanvas.sprites[41];
        for (int index = 0; index < pageCount; index++) {
            // Frame 93 of sprite 41 marks the current page and frame 92 the others; a pageCount of
            // 0 or less draws nothing.
            if (index == pageIndex) {
                sprite.drawFrame(Graphics2.graphics, 93, x, y, 0);
            } else {
                sprite.drawFrame(Graphics2.graphics, 92, x, y, 0);
            }
            x += dotSpacing;
        }
    }

    public static void handleGridInput() {
        // Input handler for currentState 20, the upgrade list. Any key clears keyRepeatAllowed and
        // any running scrollDelay. The mode order matches handleMainMenuInput: pack transition,
        // other transition, pending action, confirmMode, then the list.
        MainGameCanvas.softkeyMode = 11;
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            if (MainGameCanvas.scrollDelay > 0) {
                MainGameCanvas.scrollDelay = 0;
            }
            if (ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()) {
                MainGameCanvas.softkeyMode = 31;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        if (MainGameCanvas.confirmMode) {
                            MainGameCanvas.menuItems = new int[]{26};
                            MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                            MainGameCanvas.selectedIndex = 0;
                            MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                            break;
                        }
                        break;
                    }
                    case 1: {
                        moveSelection(false);
                        break;
                    }
                    case 4: {
                        moveSelection(true);
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        break;
                    }
                }
                return;
            }
            if (ShopScreen.isTransitionPending()) {
                if (MainGameCanvas.pressedAction != -1) {
                    switch (MainGameCanvas.pressedAction) {
                        case 7: {
                            MainGameCanvas.pendingAction = 5;
                            break;
                        }
                    }
                }
                return;
            }
            if (ShopScreen.isActionPending()) {
                MainGameCanvas.softkeyMode = 21;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                }
                return;
            }
            if (MainGameCanvas.confirmMode) {
                // With the confirm dialog open, any key closes it and is consumed.
                if (MainGameCanvas.confirmDialogOpen) {
                    MainGameCanvas.confirmDialogOpen = false;
                    GameScreens.showScreen(28);
                    return;
                }
                switch (MainGameCanvas.pressedAction) {
                    case 8: {
                        MainGameCanvas.confirmDialogOpen = true;
                        GameScreens.showScreen(16);
                        break;
                    }
                    case 6: {
                        MainGameCanvas.pendingAction = 12;
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    }
                    case 1: {
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(true);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            switch (MainGameCanvas.pressedAction) {
                case 2: {
                    // Action 2 steps upgradeIndex back, outside confirmMode only. Three entries
                    // fit a page, so landing where index % 3 is 2 scrolls back by 306. From 3 to
                    // 2, listScroll rises by 306, and the flag of element 77 is raised because the
                    // index is below 3.
                    if (!MainGameCanvas.confirmMode && MainGameCanvas.upgradeIndex > 0) {
                        MainGameCanvas.upgradeIndex--;
                        if (MainGameCanvas.upgradeIndex % 3 == 2) {
                            MainGameCanvas.listScroll += 306;
                        }
                        GameScreens.showScreen(28);
                        if (MainGameCanvas.upgradeIndex > 2) {
                            TextRenderer.setValue(11, 77, 12, 0);
                        }
                        if (MainGameCanvas.upgradeIndex < 6) {
                            TextRenderer.setValue(11, 78, 12, 0);
                        }
                        if (MainGameCanvas.upgradeIndex < 3) {
                            TextRenderer.setValue(11, 77, 12, 1);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Action 3 needs advanced mode and stops at index 7, so upgradeIndex stays in
                    // 0..7. From 5 to 6, 6 % 3 is 0, so listScroll drops by 306, and the flag of
                    // element 78 is raised because the index is past 5.
                    if (!MainGameCanvas.confirmMode && ScreenFlow.isAdvancedMode() && MainGameCanvas.upgradeIndex < 7) {
                        MainGameCanvas.upgradeIndex++;
                        if (MainGameCanvas.upgradeIndex % 3 == 0) {
                            MainGameCanvas.listScroll -= 306;
                        }
                        GameScreens.showScreen(28);
                        if (MainGameCanvas.upgradeIndex > 2) {
                            TextRenderer.setValue(11, 77, 12, 0);
                        }
                        TextRenderer.setValue(11, 78, 12, 0);
                        if (MainGameCanvas.upgradeIndex > 5) {
                            TextRenderer.setValue(11, 78, 12, 1);
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    // Action 7 requests 4 while an action is pending; otherwise it requests 63
                    // unless the selected upgrade is depleted.
                    if (ShopScreen.isActionPending()) {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                    if (!BattleTownLogic.isSelectedDepleted()) {
                        MainGameCanvas.pendingAction = 63;
                        break;
                    }
                    break;
                }
                case 6: {
                    // Action 6 has three outcomes, and each of them saves slots 6 and 4
                    // afterwards. Leaving the list also resets upgradeIndex and requests 32.
                    if (ShopScreen.isActionPending()) {
                        MainGameCanvas.pendingAction = 7;
                    } else if (MainGameCanvas.confirmMode) {
                        MainGameCanvas.softkeyMode = 25;
                        BattleTownLogic.setMenuOpen(false);
                        GameScreens.showScreen(28);
                    } else {
                        MainGameCanvas.pendingAction = 32;
                        MainGameCanvas.upgradeIndex = 0;
                    }
                    SaveManager.saveSlot(6);
                    SaveManager.saveSlot(4);
                    break;
                }
                case 5: {
                    // Action 5 tries the upgrade at the focused index; BattleTownLogic decides
                    // whether it succeeds.
                    BattleTownLogic.tryUpgrade(MainGameCanvas.upgradeIndex);
                    break;
                }
                case 10: {
                    // Action 10 unpauses and goes to state 21, with the focus and the index reset.
                    GameFlowController.setPaused(false);
                    GameFlowController.changeState(21);
                    MainGameCanvas.focusedElement = -1;
                    GameScreens.showScreen(28);
                    MainGameCanvas.upgradeIndex = 0;
                    break;
                }
                case 21: {
                    // Action 21 in advanced mode scans the building's production queue, where
                    // entry 3 + 2k holds an upgrade id and entry 2 + 2k its count, for k in 0..7.
                    // The first entry for the focused upgrade with a positive count has one unit
                    // consumed, and item fields 7 and 8 are passed to addResources.
                    if (ScreenFlow.isAdvancedMode()) {
                        int town = BattleTownLogic.findUnitSlot(MainGameCanvas.selectedBuilding);
                        for (int index = 0; index < 8; index++) {
                            if (MainGameCanvas.productionQueues[town][3 + index * 2] == MainGameCanvas.upgradeIndex && MainGameCanvas.productionQueues[town][2 + index * 2] > 0L) {
                                BattleTownLogic.consumeUnit(MainGameCanvas.upgradeIndex);
                                GameLogic.addResources(BattleTownLogic.getItemField(MainGameCanvas.upgradeIndex, 7, 0), BattleTownLogic.getItemField(MainGameCanvas.upgradeIndex, 8, 0));
                                GameScreens.showScreen(28);
                                SaveManager.saveSlot(6);
                                // This break leaves the for loop only, so at most one unit is
                                // consumed per press.
                                break;
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    // Action 8 opens the upgrade detail in advanced mode and calls showScreen(22)
                    // otherwise.
                    if (ScreenFlow.isAdvancedMode()) {
                        BattleTownLogic.setMenuOpen(true);
                        BattleTownLogic.selectUpgrade(MainGameCanvas.upgradeIndex);
                        GameScreens.showScreen(16);
                        break;
                    }
                    GameScreens.showScreen(22);
                    break;
                }
            }
        } else if (!ShopScreen.isTransitionPending() && !ShopScreen.isActionPending() && !MainGameCanvas.confirmMode && BattleTownLogic.getQueuedCount() > 0 && isActionHeld() && Graphics2.frameCounter % 3 == 0 && MainGameCanvas.keyRepeatAllowed) {
            // With no new key, a held fire key repeats tryUpgrade on every third frame. This
            // happens only on the plain list, while upgrades are queued and keyRepeatAllowed is
            // true; updateInput sets that flag when no key came this frame and getPressedDirection
            // is non-zero.
            BattleTownLogic.tryUpgrade(MainGameCanvas.upgradeIndex);
        }
    }

    /**
     * 指定スロットのコストを払えるだけの容量が残っているか判定。
     */
    static boolean hasEnoughResources(int index, boolean fromStock) {
        // The cost is field 6 of the slot that findNthSlot finds. The reserve list (fromStock
        // false) compares it against countReadyUnits and getTotalUpkeep; the stock list compares
        // it against the table value for the selected unit's level and the weighted upkeep. With
        // capacity 10 and 7 used, a cost of 3 fits and a cost of 4 does not.
        int cost = BattleTownLogic.getItemField(findNthSlot(index, fromStock), 6, 0);
        int capacity;
        int used;
        if (!fromStock) {
            capacity = ScreenFlow.countReadyUnits();
            used = BattleTownLogic.getTotalUpkeep();
        } else {
            // Level 1 reads column 0 of the table; this needs a selected unit.
            capacity = BattleTownLogic.getTableEntry(2, 4, 14, Unit.selectedUnit.getLevel() - 1);
            used = BattleTownLogic.getWeightedUpkeep();
        }
        return capacity >= used + cost;
    }

    /**
     * カーソルを移動し、範囲外ならカメラもスクロールする。
     * @param i X軸の移動量
     * @param i2 Y軸の移動量
     */
    public static void moveCameraBy(int i, int i2) {
        // Each axis moves at most once per frame: handleCameraPan clears horizontalMoved and
        // verticalMoved before calling, and a zero delta leaves its flag alone.
        if (!MainGameCanvas.horizontalMoved && i != 0) {
            // Going through double and truncating back gives the same result as cursorX + i for
            // int steps.
            MainGameCanvas.cursorX = (int) (((double) MainGameCanvas.cursorX) + i * 1.0);
            MainGameCanvas.horizontalMoved = true;
        }
        if (!MainGameCanvas.verticalMoved && i2 != 0) {
            MainGameCanvas.cursorY = (int) (((double) MainGameCanvas.cursorY) + i2 * 1.0);
            MainGameCanvas.verticalMoved = true;
        }
        // Once the cursor leaves cursorBounds, the camera scrolls by the same step and
        // handleCameraPan then clamps the cursor back. With the cursor at maxX and a step of 4,
        // the cursor goes to maxX + 4, the camera moves by 4, and clampCamera returns the cursor
        // to maxX, so the view moves instead of the cursor.
        if (isCameraOutOfBounds()) {
            scrollCamera(i, i2);
        }
    }

    public static void handleYesNoInput() {
        // Input handler for currentState 3: action 7 requests 1 and action 6 requests 3.
        if (MainGameCanvas.pressedAction != -1) {
            switch (MainGameCanvas.pressedAction) {
                case 7: {
                    MainGameCanvas.pendingAction = 1;
                    break;
                }
                case 6: {
                    MainGameCanvas.pendingAction = 3;
                    break;
                }
            }
        }
    }

    /**
     * メニューやダイアログが開いていない時のみカーソル操作を許可。
     */
    public static boolean canControlCamera() {
        // Each blocking condition returns false on its own, so control needs all of them clear: no
        // open menu, no unskippable cutscene, no blocking hint, no dialog, no running unpaused
        // tutorial, and no transition.
        if (MainGameCanvas.actionMenuOpen || MainGameCanvas.sideMenuOpen) {
            return false;
        }
        if (MainGameCanvas.cutsceneActive && !MainGameCanvas.cinematicSkippable) {
            return false;
        }
        if (MainGameCanvas.quickMenuOpen) {
            return false;
        }
        if (Game.hint != null && Game.hint.isBlocking()) {
            return false;
        }
        if (MainGameCanvas.dialogActive) {
            return false;
        }
        if (GameFlowController.isTutorial() && !GameFlowController.isTutorialPaused()) {
            return false;
        }
        if (MainGameCanvas.transitioning) {
            return false;
        }
        return true;
    }

    /**
     * 時刻オフセットを適用した現在時刻。
     */
    static long getGameTime() {
        // When enabled, Game.timerTotal is added to the wall-clock time in milliseconds.
        if (MainGameCanvas.timeOffsetEnabled) {
            return System.currentTimeMillis() + Game.timerTotal;
        }
        return System.currentTimeMillis();
    }

    public static void drawOverlay() {
        // Draws frame 0 of overlaySprite at the fixed point (65, 237), only in state 14 with the
        // HUD visible and with no dialog, shop flow, records list or tutorial active.
        if (MainGameCanvas.overlaySprite == null) {
            return;
        }
        if (GameLogic.isNoDialogActive() && !ShopScreen.isActionPending() && !ShopScreen.isTransitionPending() && !ShopScreen.isPurchaseActive() && !ScreenFlow.isRunning() && !ShopScreen.isBuyPending() && !GameFlowController.isTutorial() && GameFlowController.isHudVisible() && MainGameCanvas.currentState == 14) {
            MainGameCanvas.overlaySprite.drawFrame(Graphics2.graphics, 0, 65, 237, 0);
        }
    }

    public static boolean isTouchEnabled() {
        // True exactly when GameFlowController reports touch mode.
        if (GameFlowController.isTouchMode()) {
            return true;
        }
        return false;
    }

    public static void onIdle() {
    }

    public static void handleMenu36Input(){
        // Input handler for currentState 31.
        MainGameCanvas.softkeyMode = 36;
        if(MainGameCanvas.pressedAction!=-1){
            // Any key clears keyRepeatAllowed, except action 5 during a pending transition.
            if(!ShopScreen.isTransitionPending()||MainGameCanvas.pressedAction!=5)MainGameCanvas.keyRepeatAllowed=false;
            // An open detail view is closed by any key, and that key is consumed.
            if(MainGameCanvas.detailOpen){MainGameCanvas.detailOpen=false;GameScreens.showScreen(28);return;}
            if(ShopScreen.isActionPending()){
                MainGameCanvas.softkeyMode=21;
                switch(MainGameCanvas.pressedAction){
                    // With a pending action, action 6 cancels it through ShopScreen and action 7
                    // requests 4.
                    case 6:ShopScreen.clearPendingAction();break;
                    case 7:MainGameCanvas.pendingAction=4;break;
                }
            }else if(ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()){
                MainGameCanvas.softkeyMode=31;
                switch(MainGameCanvas.pressedAction){
                    case 1:moveSelection(false);break;
                    case 4:moveSelection(true);break;
                    case 5:MainGameCanvas.pendingAction=MainGameCanvas.selectedItem;break;
                    case 6:
                        MainGameCanvas.pendingAction=7;
                        MainGameCanvas.refreshRequested=true;
                        // Going back from the pack screen requests 7 and resets the two-item rows
                        // to {14, 15} at row 0, item 0, with the scroll at the top.
                        MainGameCanvas.menuItems=new int[]{14,15};
                        MainGameCanvas.lastItemIndex=MainGameCanvas.menuItems.length-1;
                        MainGameCanvas.selectedIndex=0;
                        MainGameCanvas.selectedItem=MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        MainGameCanvas.selectedSlot=0;
                        MainGameCanvas.slotScroll=0;
                    break;
                }
            }else if(ShopScreen.isTransitionPending()){
                switch(MainGameCanvas.pressedAction){
                    case 7:
                        MainGameCanvas.pendingAction=5;
                        break;
                }
            }else{
                // The list draws only when asked (LevelLoader.runScreenState): a key draws it
                // again, so the moved focus shows.
                MainGameCanvas.screenDrawn=false;
                // The list is made of rows of two items: selectedSlot is the row, selectedIndex (0
                // or 1) is the item within it, and menuItems holds the two item ids.
                switch(MainGameCanvas.pressedAction){
                    case 6:MainGameCanvas.pendingAction=1;break;
                    case 8:
                        // Action 8 requests 16 for item 14 and 18 for item 15; any other item
                        // requests nothing.
                        if(MainGameCanvas.selectedItem==14)MainGameCanvas.pendingAction=16;
                        else if(MainGameCanvas.selectedItem==15)MainGameCanvas.pendingAction=18;
                        GameScreens.showScreen(12);
                        break;
                    case 5:MainGameCanvas.pendingAction=MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];break;
                    case 1:
                        // Action 1 stops at row 0, item 0. Stepping back from item 0 wraps to item
                        // 1 of the row above; from row 2, item 0, it moves to row 1, item 1, and
                        // slotScroll rises by 172.
                        if(MainGameCanvas.selectedSlot==0&&MainGameCanvas.selectedIndex==0)break;
                        MainGameCanvas.selectedIndex--;
                        if(MainGameCanvas.selectedIndex<0){
                            MainGameCanvas.selectedIndex=1;
                            MainGameCanvas.selectedSlot--;
                            // Any integer % 1 is 0, so every row change moves slotScroll by 172.
                            if(MainGameCanvas.selectedSlot%1==0)MainGameCanvas.slotScroll+=172;
                        }
                        // The redraw is requested only when the list has rows.
                        if(MainGameCanvas.rowCount>0)GameScreens.showScreen(28);
                        MainGameCanvas.selectedItem=MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    case 4:
                        // Action 4 stops on the second item of the last row. Stepping past item 1
                        // goes to item 0 of the next row, and slotScroll drops by 172.
                        if(MainGameCanvas.selectedSlot==MainGameCanvas.rowCount-1&&MainGameCanvas.selectedIndex>0)break;
                        MainGameCanvas.selectedIndex++;
                        if(MainGameCanvas.selectedIndex>1){
                            MainGameCanvas.selectedIndex=0;
                            MainGameCanvas.selectedSlot++;
                            if(MainGameCanvas.selectedSlot%1==0)MainGameCanvas.slotScroll-=172;
                        }
                        if(MainGameCanvas.rowCount>0)GameScreens.showScreen(28);
                        MainGameCanvas.selectedItem=MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                }
            }
        }
    }

    public static boolean isRightPressed() {
        // Keys 14 and 2 are the two codes that getKeyAction maps to action 4.
        return Graphics2.isKeyHeld(14) || Graphics2.isKeyHeld(2);
    }

    /**
     * 控えユニット一覧と容量表示を描画。
     */
    static void drawPageList() {
        // Draws the reserve list of layout 29 (elements 24 to 37): header buttons, a capacity bar,
        // the capacity text, and one cell per unit type clipped to element 27's rectangle. A
        // scroll thumb follows when the cells overflow.
        MainGameCanvas.drawButtonsAt(Graphics2.graphics, 29, 24, 26, -1, false, 0, 0);
        int total = BattleTownLogic.getTableEntry(2, 4, 14, Unit.selectedUnit.getLevel() - 1);
        int weighted = BattleTownLogic.getWeightedUpkeep();
        // The bar receives the weighted upkeep as a percentage of the level's capacity; 5 of 20
        // gives 25.
        GameScreens.startTransition(29, 28, 29, (weighted * 100) / total);
        String str;
        // Language 17 writes the capacity first: 20/5 rather than 5/20.
        if (MainGameCanvas.language == 17) {
            str = new StringBuffer().append("").append(total).append("/").append(weighted).toString();
        } else {
            str = new StringBuffer().append("").append(weighted).append("/").append(total).toString();
        }
        MainGameCanvas.drawText(Graphics2.graphics, str, 29, 30);
        int unitTypes = BattleTownLogic.countUnitTypes();
        MainGameCanvas.getElementRect(MainGameCanvas.rectBuffer, 29, 27);
        boolean flag = false;
        ShopScreen.setClipRect(29, 27);
        for (int i = 0; i < unitTypes; i++) {
            // slotY gives the cell's horizontal offset and slotX its vertical offset, whatever the
            // variable names say.
            int slotLeft = slotY(unitTypes, i, false);
            int slotTop = slotX(unitTypes, i, false);
            boolean enough = hasEnoughResources(i, false);
            // Item fields 12 and 14 go into properties 5 and 7 of element 33. The scroll-bar code
            // reads these same properties as a sprite index and a frame, so each cell draws its
            // own image.
            int slotId = findNthSlot(i, false);
            int price = BattleTownLogic.getItemField(slotId, 12, 0);
            int level = BattleTownLogic.getItemField(slotId, 14, 0);
            TextRenderer.setValue(29, 33, 5, price);
            TextRenderer.setValue(29, 33, 7, level);
            // An affordable cell draws element 31 normally; an unaffordable one draws it with the
            // second flag set and adds element 35 on top. In both cases element 32 marks the
            // focused cell on the reserve tab (stockTab false), and element 33 shows the unit.
            if (enough) {
                boolean touched = MainGameCanvas.isElementFocused(29, 31, slotLeft, slotTop);
                boolean inside = flag && touched;
                TextRenderer.drawSlotExt(Graphics2.graphics, 29, 31, inside, false, false, slotLeft, slotTop);
                if (!MainGameCanvas.stockTab && MainGameCanvas.slotIndex == i) {
                    TextRenderer.drawSlot(Graphics2.graphics, 29, 32, false, false, slotLeft, slotTop);
                }
                if (inside) {
                    TextRenderer.drawSlot(Graphics2.graphics, 29, 32, false, false, slotLeft, slotTop);
                }
                TextRenderer.drawSlot(Graphics2.graphics, 29, 33, false, false, slotLeft, slotTop);
            } else {
                TextRenderer.drawSlotExt(Graphics2.graphics, 29, 31, false, true, false, slotLeft, slotTop);
                if (!MainGameCanvas.stockTab && MainGameCanvas.slotIndex == i) {
                    TextRenderer.drawSlot(Graphics2.graphics, 29, 32, false, false, slotLeft, slotTop);
                }
                TextRenderer.drawSlot(Graphics2.graphics, 29, 33, false, false, slotLeft, slotTop);
                MainGameCanvas.drawElementAt(Graphics2.graphics, 29, 35, slotLeft, slotTop);
            }
            // The count label is "X" followed by the reserve count.
            String str2 = new StringBuffer().append("X").append(getSlotIcon(slotId, false)).toString();
            MainGameCanvas.drawTextAt(Graphics2.graphics, str2, 29, 34, false, slotLeft, slotTop);
        }
        ShopScreen.saveTimestamps();
        MainGameCanvas.drawItem(29, 36);
        // The row count is the number of unit types divided by columnsPerRow, rounded up, and each
        // row is cellHeight + 5 tall. For example, 7 types in 3 columns with cellHeight 40 give 3
        // rows, 135 pixels in all.
        int listHeight = ((unitTypes / MainGameCanvas.columnsPerRow) + (unitTypes % MainGameCanvas.columnsPerRow == 0 ? 0 : 1)) * (MainGameCanvas.cellHeight + 5);
        MainGameCanvas.getElementRect(MainGameCanvas.rectBuffer, 29, 27);
        // A scroll thumb is drawn only when the list is taller than the view height
        // (rectBuffer[3]). Its offset is |stockScrollY| times the track's travel (track height
        // less thumb height less twice the thumb's inset), divided by the scroll range. A view of
        // 100 and a list of 135 give a range of 35; a track of 80, a thumb of 20 and an inset of 2
        // give a travel of 56, so a scroll of -35 puts the thumb at 56.
        if (listHeight > MainGameCanvas.rectBuffer[3]) {
            int scrollMax = 0;
            int scrollMin = MainGameCanvas.rectBuffer[3] - listHeight;
            short trackSprite = TextRenderer.getSlotValue(29, 36, 5);
            short trackFrame = TextRenderer.getSlotValue(29, 36, 7);
            int trackHeight = MainGameCanvas.sprites[trackSprite].getFrameHeight(trackFrame);
            short trackY = TextRenderer.getSlotValue(29, 36, 3);
            short thumbSprite = TextRenderer.getSlotValue(29, 37, 5);
            short thumbFrame = TextRenderer.getSlotValue(29, 37, 7);
            short thumbY = TextRenderer.getSlotValue(29, 37, 3);
            int thumbHeight = MainGameCanvas.sprites[thumbSprite].getFrameHeight(thumbFrame);
            MainGameCanvas.drawElementAt(29, 37, 0, Graphics2.abs(MainGameCanvas.stockScrollY) * (trackHeight - thumbHeight - (thumbY - trackY) * 2) / Graphics2.abs(scrollMax - scrollMin));
        }
    }

    public static String getDisplayText(int i, int i2) {
        Object obj = null;
        String text;
        // Only category 27 has text, read by id through MainGameCanvas.getText; every other
        // category gives null.
        if (i == 27) {
            text = MainGameCanvas.getText(i2);
        } else {
            text = null;
        }
        return text;
    }

    public static int getItemCost(int itemId) {
        // Item costs used by isItemUsable. Unlisted ids give -1. Ids 8 to 12 return itemFlags
        // unchanged, and id 31 returns itemFlags with bit 0 set: itemFlags 4 gives 5, and
        // itemFlags 5 stays 5.
        switch (itemId) {
            case -1: {
                return 1;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 1;
            }
            case 5: {
                return 1;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return MainGameCanvas.itemFlags;
            case 15: {
                return 1;
            }
            case 18: {
                return 1;
            }
            case 23: {
                return 1;
            }
            case 24: {
                return 1;
            }
            case 25: {
                return 3;
            }
            case 26: {
                return 13;
            }
            case 27: {
                return 1;
            }
            case 28: {
                return 1;
            }
            case 31: {
                return 1 | MainGameCanvas.itemFlags;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * 現在の画面に応じた入力処理を呼び出す。
     */
    public static void dispatchScreen() {
        // A pending ShopScreen transition overrides every state: resetSelection handles its keys
        // instead of the state's own handler. States missing from the switch ignore input.
        if (ShopScreen.isTransitionPending()) {
            resetSelection();
        } else {
            switch (MainGameCanvas.currentState) {
                case 3: {
                    handleYesNoInput();
                    return;
                }
                case 5: {
                    handleBackInput();
                    return;
                }
                case 6: {
                    onEnterEmpty();
                    return;
                }
                case 7: {
                    onTickEmpty();
                    return;
                }
                case 10: {
                    handleActionInput();
                    return;
                }
                case 11: {
                    handleOptionsInput();
                    return;
                }
                case 14: {
                    handleListInput();
                    return;
                }
                case 15: {
                    onIdle();
                    return;
                }
                case 19: {
                    handleSelectionInput();
                    return;
                }
                case 20: {
                    handleGridInput();
                    return;
                }
                case 21: {
                    handleMainMenuInput();
                    return;
                }
                case 22: {
                    handleSlotNavInput();
                    return;
                }
                case 23: {
                    handleConfirmInput();
                    return;
                }
                case 24: {
                    handleSubmitInput();
                    return;
                }
                case 26: {
                    handleShopInput();
                    return;
                }
                case 28: {
                    handleListInputDetail();
                    return;
                }
                case 29: {
                    handleSecondaryInput();
                    return;
                }
                case 30: {
                    handleScrollInput();
                    return;
                }
                case 31: {
                    handleMenu36Input();
                    return;
                }
                case 34: {
                    handlePageInput();
                    return;
                }
                case 35: {
                    handleGridNavInput();
                    return;
                }
                case 36: {
                    handleSliderInput();
                    return;
                }
                case 37: {
                    handleCloseInput();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public static void resetSelection() {
        // Runs each time dispatchScreen runs during a pending transition, so the focus is held on
        // index 0 and softkeyMode on 15. Action 6 gives 3 and action 7 gives 5, written to both
        // pendingAction and dialogResult; any other key leaves both unchanged.
        MainGameCanvas.selectedIndex = 0;
        MainGameCanvas.softkeyMode = 15;
        switch (MainGameCanvas.pressedAction) {
            case 6: {
                MainGameCanvas.pendingAction = 3;
                MainGameCanvas.dialogResult = 3;
                return;
            }
            case 7: {
                MainGameCanvas.pendingAction = 5;
                MainGameCanvas.dialogResult = 5;
                return;
            }
            default:
                return;
        }
    }

    public static void handleListInputDetail() {
        // Input handler for currentState 28. It uses the same mode order as handleGridInput, and
        // on the plain list softkeyMode becomes 26.
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            MainGameCanvas.softkeyMode = 25;
            if (ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()) {
                MainGameCanvas.softkeyMode = 31;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        MainGameCanvas.menuItems = new int[]{26};
                        MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                        MainGameCanvas.selectedIndex = 0;
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    }
                    case 1: {
                        moveSelection(false);
                        break;
                    }
                    case 4: {
                        moveSelection(true);
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        // Choosing from the pack menu also leaves confirmMode.
                        MainGameCanvas.confirmMode = false;
                        break;
                    }
                }
                return;
            }
            if (ShopScreen.isTransitionPending()) {
                if (MainGameCanvas.pressedAction != -1) {
                    switch (MainGameCanvas.pressedAction) {
                        case 7: {
                            MainGameCanvas.pendingAction = 5;
                            break;
                        }
                    }
                }
                return;
            }
            if (ShopScreen.isActionPending()) {
                MainGameCanvas.softkeyMode = 21;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        // With a pending action, action 6 cancels it through ShopScreen instead of
                        // requesting 7.
                        ShopScreen.clearPendingAction();
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (MainGameCanvas.confirmMode) {
                if (MainGameCanvas.confirmDialogOpen) {
                    MainGameCanvas.confirmDialogOpen = false;
                    GameScreens.showScreen(28);
                    return;
                }
                switch (MainGameCanvas.pressedAction) {
                    case 8: {
                        MainGameCanvas.confirmDialogOpen = true;
                        GameScreens.showScreen(16);
                        break;
                    }
                    case 6: {
                        MainGameCanvas.pendingAction = 12;
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        break;
                    }
                    case 1: {
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (MainGameCanvas.menuItems.length > 1) {
                            moveSelection(true);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            MainGameCanvas.softkeyMode = 26;
            switch (MainGameCanvas.pressedAction) {
                case 2: {
                    // Action 2 steps back through indexes 0..7, three per page; from 3 to 2,
                    // listScroll rises by 306. In layout 26, the flag of element 46 is 1 only at
                    // index 0, and the flag of element 47 only at index 7.
                    if (MainGameCanvas.selectedIndex > 0) {
                        MainGameCanvas.selectedIndex--;
                        if (MainGameCanvas.selectedIndex % 3 == 2) {
                            MainGameCanvas.listScroll += 306;
                        }
                        GameScreens.showScreen(28);
                    }
                    if (MainGameCanvas.selectedIndex == 0) {
                        TextRenderer.setValue(26, 46, 12, 1);
                        TextRenderer.setValue(26, 47, 12, 0);
                        return;
                    } else {
                        TextRenderer.setValue(26, 46, 12, 0);
                        TextRenderer.setValue(26, 47, 12, 0);
                        return;
                    }
                }
                case 3: {
                    // Action 3 stops at index 7; from 5 to 6, 6 % 3 is 0, so listScroll drops by
                    // 306.
                    if (MainGameCanvas.selectedIndex < 7) {
                        MainGameCanvas.selectedIndex++;
                        if (MainGameCanvas.selectedIndex % 3 == 0) {
                            MainGameCanvas.listScroll -= 306;
                        }
                        GameScreens.showScreen(28);
                    }
                    if (MainGameCanvas.selectedIndex == 7) {
                        TextRenderer.setValue(26, 46, 12, 0);
                        TextRenderer.setValue(26, 47, 12, 1);
                        return;
                    } else {
                        TextRenderer.setValue(26, 46, 12, 0);
                        TextRenderer.setValue(26, 47, 12, 0);
                        return;
                    }
                }
                case 6: {
                    // Action 6 requests 7 while an action is pending and 5 otherwise.
                    if (ShopScreen.isActionPending()) {
                        MainGameCanvas.pendingAction = 7;
                        return;
                    }
                    MainGameCanvas.pendingAction = 5;
                    return;
                }
                case 7: {
                    // Action 7 requests 33 and returns listScroll to the top.
                    MainGameCanvas.pendingAction = 33;
                    MainGameCanvas.listScroll = 0;
                    return;
                }
                case 5: {
                    // Action 5 opens the upgrade menu for the focused index when there is enough
                    // gold, and calls showScreen(22) otherwise.
                    if (BattleTownLogic.hasEnoughGold(MainGameCanvas.selectedIndex)) {
                        BattleTownLogic.setMenuOpen(true);
                        BattleTownLogic.selectUpgrade(MainGameCanvas.selectedIndex);
                        MainGameCanvas.listScroll = 0;
                        GameScreens.showScreen(28);
                        return;
                    }
                    GameScreens.showScreen(22);
                    return;
                }
            }
        }
    }

    static int slotX(int count, int index, boolean flag) {
        // Vertical offset of cell index. If count fits on one page (columnsPerRow x rowsPerPage),
        // cells fill rows, so with 3 columns, index 4 sits in row 1. Otherwise the row is index %
        // rowsPerPage. With rowsPerPage 1, as initLayout sets it, every cell shares row 0 and
        // slotY spreads the cells sideways into one scrolling strip.
        int base = flag ? MainGameCanvas.stockScrollY : MainGameCanvas.reserveScrollY;
        if (count <= MainGameCanvas.columnsPerRow * MainGameCanvas.rowsPerPage) {
            return ((index / MainGameCanvas.columnsPerRow) * (MainGameCanvas.cellHeight + 5)) + base;
        }
        return ((index % MainGameCanvas.rowsPerPage) * (MainGameCanvas.cellHeight + 5)) + base;
    }

    /**
     * テンプレート中の token を values の値で順に置き換える。
     */
    static String fillPlaceholders(String template, String[] values, char token) {
        // Each token character is replaced by the next entry of values, in order, and other
        // characters are copied; fillPlaceholders("%k", {"12"}, '%') gives "12k". values needs at
        // least as many entries as the template has tokens, otherwise indexing past its end throws
        // ArrayIndexOutOfBoundsException.
        int index = 0;
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            if (template.charAt(i) == token) {
                result = new StringBuffer().append(result).append(values[index]).toString();
                index++;
            } else {
                result = new StringBuffer().append(result).append(template.charAt(i)).toString();
            }
        }
        return result;
    }

    static void setSlotPageIndicator(int index) {
        int page;
        // Indexes above 6 are folded by 7, so 8 shows as 1. The result becomes property 7 of
        // element 0 in layout 13.
        if (index > 6) {
            page = index - 7;
        } else {
            page = index;
        }
        TextRenderer.setValue(13, 0, 7, page);
    }

    public static void resetScreen() {
        // Clears state 0 in MainGameCanvas.
        MainGameCanvas.clearState(0);
    }

    /**
     * 特別ショップ(1ページ5要素)の項目を描画。
     */
    static void drawItemList() {
        // Draws the spell shop: elements 103 to 132 of layout 8, thirty elements in six pages of
        // five. Property 0 of each element selects its kind: 1 is a button, 2 an overlay and 3 a
        // text.
        if (!Game.spellMode) {
            return;
        }
        // With no cooldown, the flags of elements 138 and 139 are cleared before drawing.
        if (Game.spellCooldown <= 0) {
            TextRenderer.setValue(8, 138, 12, 0);
            TextRenderer.setValue(8, 139, 12, 0);
        }
        for (int i = 103; i <= 132; i++) {
            int perPage = 5;
            // The page of element i is (i - 103) / 5, so element 118 lies on page 3.
            int page = (i - 103) / perPage;
            short slotValue = TextRenderer.getSlotValue(8, i, 0);
            boolean cooling = Game.spellCooldown > 0;
            int cashCost = GameLogic.getCashCost(page);
            switch (slotValue) {
                case 1: {
                    // When ScreenFlow is unlocked and it is not free play, the button is
                    // highlighted when it is the page's second element (selectedSpell x 5 + 104)
                    // and no cooldown runs. It is dimmed when health is below the cost, a cooldown
                    // runs, or playerLevel is 3 or lower on any element but 129.
                    if (!ScreenFlow.isLocked() && !GameFlowController.isFreePlay()) {
                        if (!ScreenFlow.isLocked()) {
                            TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, i == Game.selectedSpell * perPage + 104 && !cooling,
                                    GameLogic.getHealth() < cashCost || cooling || MainGameCanvas.playerLevel <= 3 && i != 129, false, 0, 0);
                        }
                        break;
                    }
                    // When ScreenFlow is locked or it is free play, highlighting also needs the
                    // spell to be affordable or already held (slot value above 0). Dimming needs
                    // it to be both unaffordable and not held, or a cooldown to be running.
                    TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, i == Game.selectedSpell * perPage + 104 && !cooling && (GameLogic.getHealth() >= cashCost || BattleTownLogic.getSlotValue(page) > 0),
                            GameLogic.getHealth() < cashCost && BattleTownLogic.getSlotValue(page) < 1 || cooling, false, 0, 0);
                    break;
                }
                case 2: {
                    // (i - 105) % 5 == 0 picks the third element of each page (105, 110, ...); the
                    // later tests pick the fifth element (107, 112, ...) and the first (103, 108,
                    // ...).
                    if ((i - 105) % perPage == 0) {
                        if (!ScreenFlow.isLocked() && !GameFlowController.isFreePlay()) {
                            if (!ScreenFlow.isLocked()) {
                                // The element is dimmed when nothing is held and it is
                                // unaffordable, cooling, or blocked at level 3 or lower (except
                                // element 130); a cooldown dims it in any case.
                                boolean disabled = BattleTownLogic.getSlotValue(page) <= 0 && (GameLogic.getHealth() < cashCost || cooling || MainGameCanvas.playerLevel <= 3 && i != 130);
                                if (cooling) {
                                    disabled = true;
                                }
                                TextRenderer.drawSlot(Graphics2.graphics, 8, i, disabled, false, 0, 0);
                            }
                            break;
                        }
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, GameLogic.getHealth() < cashCost && BattleTownLogic.getSlotValue(page) < 1 || cooling, false, 0, 0);
                        break;
                    }
                    // The fifth element is drawn only with no cooldown and nothing held; the first
                    // element only with no cooldown.
                    if ((i - 107) % perPage == 0 && Game.spellCooldown <= 0 && BattleTownLogic.getSlotValue(page) <= 0) {
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                        break;
                    }
                    if ((i - 105) % perPage == 0) {
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                        break;
                    }
                    if ((i - 103) % perPage == 0 && Game.spellCooldown <= 0) {
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                    }
                    break;
                }
                case 3: {
                    // Text elements stay empty during a cooldown. A held spell shows "x" and its
                    // count, with property 8 set to 4; otherwise the cash cost is shown.
                    if (!cooling) {
                        if (BattleTownLogic.getSlotValue(page) > 0) {
                            TextRenderer.setValue(8, i, 8, 4);
                            MainGameCanvas.drawText(Graphics2.graphics, new StringBuffer().append("x ").append(BattleTownLogic.getSlotValue(page)).toString(), 8, i);
                            break;
                        }
                        MainGameCanvas.drawText(Graphics2.graphics, new StringBuffer().append("").append(cashCost).toString(), 8, i);
                    }
                    break;
                }
            }
        }
        // Draws six page dots 10 pixels above the bottom, then elements 138 and 139 unless the
        // stage type is 13.
        drawPageDots(MainGameCanvas.shopPage, 6, 0, 10);
        if (!ScreenFlow.isStageType(13)) {
            TextRenderer.drawSlot(Graphics2.graphics, 8, 138, false, false, 0, 0);
            TextRenderer.drawSlot(Graphics2.graphics, 8, 139, false, false, 0, 0);
        }
    }

    public static void handleSelectionInput() {
        // Input handler for currentState 19, a row of six tabs (0..5) above an item grid.
        // showArrows is true while the focus is inside the grid, and a draggedItem other than -1
        // blocks movement.
        MainGameCanvas.softkeyMode = 4;
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            // An open tooltip is closed by any key, and that key is consumed.
            if (GameEngine.tooltipVisible) {
                GameEngine.tooltipVisible = false;
                GameEngine.tooltipItem = -1;
                GameScreens.showScreen(28);
                return;
            }
            if (ShopScreen.isActionPending()) {
                MainGameCanvas.softkeyMode = 21;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    case 7: {
                        MainGameCanvas.pendingAction = 4;
                        break;
                    }
                }
            } else if (ShopScreen.isPackScreen() && ShopScreen.isTransitionPending()) {
                MainGameCanvas.softkeyMode = 31;
                switch (MainGameCanvas.pressedAction) {
                    case 6: {
                        MainGameCanvas.pendingAction = 7;
                        break;
                    }
                    case 1: {
                        moveSelection(false);
                        break;
                    }
                    case 4: {
                        moveSelection(true);
                        break;
                    }
                    case 5: {
                        MainGameCanvas.pendingAction = MainGameCanvas.selectedItem;
                        break;
                    }
                }
            } else if (ShopScreen.isTransitionPending()) {
                if (MainGameCanvas.pressedAction != -1) {
                    switch (MainGameCanvas.pressedAction) {
                        case 6: {
                            MainGameCanvas.pendingAction = 3;
                            break;
                        }
                        case 7: {
                            MainGameCanvas.pendingAction = 5;
                            break;
                        }
                    }
                }
            } else {
                // Clearing screenDrawn has the screen drawn again after each key in this mode.
                MainGameCanvas.screenDrawn = false;
                switch (MainGameCanvas.pressedAction) {
                    case 2: {
                        if (MainGameCanvas.draggedItem != -1) {
                            return;
                        }
                        // On the tab row, action 2 moves to the previous tab, resets tabScroll,
                        // and loads that tab's default item count; it stops at tab 0.
                        if (!GameEngine.showArrows) {
                            if (GameEngine.currentTab == 0) {
                                return;
                            }
                            GameEngine.currentTab--;
                            MainGameCanvas.tabScroll = 0;
                            GameEngine.buttonSelection = GameEngine.currentTab;
                            GameEngine.itemCount = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
                            GameScreens.showScreen(28);
                            return;
                        } else if (GameEngine.selectedItem <= 0) {
                            return;
                        } else {
                            GameScreens.showScreen(28);
                            // In the grid, action 2 steps selectedItem back. Three items fit a
                            // page, so landing where index % 3 is 2 scrolls by 279; from 3 to 2,
                            // gridScroll rises by 279.
                            GameEngine.selectedItem--;
                            if (GameEngine.selectedItem >= GameEngine.itemCount || GameEngine.selectedItem % 3 != 2) {
                                return;
                            }
                            GameEngine.gridScroll += 279;
                            return;
                        }
                    }
                    case 3: {
                        if (MainGameCanvas.draggedItem != -1) {
                            return;
                        }
                        if (!GameEngine.showArrows) {
                            // On the tab row, action 3 moves to the next tab and stops at tab 5.
                            if (GameEngine.currentTab == 5) {
                                return;
                            }
                            GameEngine.currentTab++;
                            // Moving to the next tab shifts tabScroll by the tab width, while
                            // moving back resets tabScroll.
                            MainGameCanvas.tabScroll -= MainGameCanvas.tabWidth;
                            GameEngine.buttonSelection = GameEngine.currentTab;
                            GameEngine.itemCount = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
                            GameScreens.showScreen(28);
                            return;
                        } else if (GameEngine.selectedItem >= GameEngine.itemCount - 1) {
                            return;
                        } else {
                            GameScreens.showScreen(28);
                            // In the grid, action 3 stops at the last item. From 2 to 3, the new
                            // index is past 2 and a multiple of 3, so gridScroll drops by 279.
                            GameEngine.selectedItem++;
                            if (GameEngine.selectedItem <= 2 || GameEngine.selectedItem % 3 != 0) {
                                return;
                            }
                            GameEngine.gridScroll -= 279;
                            return;
                        }
                    }
                    case 1: {
                        if (MainGameCanvas.draggedItem != -1) {
                            return;
                        }
                        // Action 1 leaves the grid for the tab row, resetting the grid scroll and
                        // selection and putting the button focus back on the current tab.
                        if (GameEngine.showArrows) {
                            GameEngine.showArrows = false;
                            GameEngine.gridScroll = 0;
                            GameEngine.buttonSelection = GameEngine.currentTab;
                            GameEngine.selectedItem = -1;
                            GameScreens.showScreen(28);
                            return;
                        }
                        return;
                    }
                    case 7: {
                        // Action 7 shows the tooltip for the focused grid item in advanced mode;
                        // outside advanced mode it calls showScreen(22).
                        if (GameEngine.showArrows && ScreenFlow.isAdvancedMode()) {
                            GameScreens.showScreen(12);
                            GameEngine.tooltipVisible = true;
                            GameEngine.tooltipItem = GameEngine.selectedItem;
                        }
                        if (!ScreenFlow.isAdvancedMode()) {
                            GameScreens.showScreen(22);
                            return;
                        }
                        return;
                    }
                    case 6: {
                        // Action 6 requests 26 and resets to tab 0 with no button focus. Outside
                        // advanced mode, on stage type 4, the stage also steps back by 2.
                        MainGameCanvas.pendingAction = 26;
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(4)) {
                            ScreenFlow.enterStage(Core.stage - 2);
                        }
                        GameEngine.currentTab = 0;
                        GameEngine.buttonSelection = -1;
                        return;
                    }
                    case 4: {
                        // Action 4 enters the grid at item 0 with the tab's default count, unless
                        // the focus is already in the grid or an item is being dragged.
                        if (MainGameCanvas.draggedItem != -1 || GameEngine.showArrows) {
                            return;
                        }
                        GameEngine.itemCount = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
                        GameEngine.showArrows = true;
                        GameEngine.buttonSelection = -1;
                        GameEngine.selectedItem = 0;
                        GameScreens.showScreen(28);
                        return;
                    }
                    case 5: {
                        // Stage 49 ignores action 5. Otherwise a purchase is tried when the grid
                        // has focus or an item is dragged, and slots 7 and 4 are saved even when
                        // no purchase was tried.
                        if (Core.stage == 49) {
                            return;
                        }
                        if (GameEngine.showArrows || MainGameCanvas.draggedItem != -1) {
                            ShopScreen.tryPurchase(GameEngine.currentTab, GameEngine.selectedItem, true);
                        }
                        SaveManager.saveSlot(7);
                        SaveManager.saveSlot(4);
                        return;
                    }
                    case 8: {
                        // Action 8 changes to state 26, in advanced mode with IAP ready only.
                        if (ScreenFlow.isAdvancedMode() && MainGameCanvas.iapReady) {
                            GameFlowController.changeState(26);
                            GameScreens.showScreen(23);
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }

    public static void handleOptionsInput() {
        // Input handler for currentState 11, which has two rows: index 0 is music and any other
        // index is sound effects. Action 2 turns the row's setting off and action 3 turns it on;
        // each is ignored when the setting already has that value.
        MainGameCanvas.softkeyMode = 10;
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 2: {
                    if (MainGameCanvas.selectedIndex == 0) {
                        if (GameScreens.isMusicOn()) {
                            GameScreens.clearSlots();
                            GameScreens.setMusicVolume(0);
                            int i = 170;
                            // Switching off sets property 2 of the row's element to 170, property
                            // 2 of the next element to 154 (16 less), and property 11 of the next
                            // element to 35. Switching on uses 230, 214 and 34.
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex], 2, i);
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 2, i - 16);
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 11, 35);
                            return;
                        }
                        return;
                    } else if (GameScreens.isSfxOn()) {
                        // Turning sound effects off also clears the extra slots when the current
                        // sound on channel 0 is above 11.
                        if (SoundPlayer.getCurrentSound(0) > 11) {
                            GameScreens.clearExtraSlots();
                        }
                        GameScreens.setSfxVolume(0);
                        int i = 170;
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex], 2, i);
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 2, i - 16);
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 11, 35);
                        return;
                    } else {
                        return;
                    }
                }
                case 1: {
                    moveSelection(false);
                    return;
                }
                case 4: {
                    moveSelection(true);
                    return;
                }
                case 3: {
                    if (MainGameCanvas.selectedIndex == 0) {
                        if (!GameScreens.isMusicOn()) {
                            int i = 230;
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex], 2, i);
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 2, i - 16);
                            TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 11, 34);
                            // Turning music on restores volume 100 and queues event 2 through
                            // queueEventIfEnabled.
                            GameScreens.setMusicVolume(100);
                            GameScreens.queueEventIfEnabled(2, false);
                            return;
                        }
                        return;
                    } else if (!GameScreens.isSfxOn()) {
                        int i2 = 230;
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex], 2, i2);
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 2, i2 - 16);
                        TextRenderer.setValue(10, MainGameCanvas.menuItems[MainGameCanvas.selectedIndex] + 1, 11, 34);
                        // Turning sound effects on clears the slots, sets volume 100, and calls
                        // showScreen(17).
                        GameScreens.clearSlots();
                        GameScreens.setSfxVolume(100);
                        GameScreens.showScreen(17);
                        return;
                    } else {
                        return;
                    }
                }
                case 6: {
                    // Action 6 requests 20 and also sets selectedItem to 20.
                    GameScreens.showScreen(28);
                    MainGameCanvas.pendingAction = 20;
                    MainGameCanvas.selectedItem = 20;
                    return;
                }
                default:
                    return;
            }
        }
    }

    static boolean isNavActive() {
        // Same test as isRunningState: a mapped key arrived this frame.
        return MainGameCanvas.pressedAction != -1;
    }

    public static boolean isLeftPressed() {
        // Keys 10 and 3 are the codes that getKeyAction maps to action 2.
        return Graphics2.isKeyHeld(10) || Graphics2.isKeyHeld(3);
    }

    /**
     * 固定小数点のカメラ座標から表示領域を設定。
     */
    public static void updateViewport() {
        // cameraX and cameraY are fixed-point values with Settings.fixedShift fraction bits, and
        // adding half a unit before the shift rounds to the nearest pixel; with a shift of 8,
        // cameraX 1000 gives (1000 + 128) >> 8 = 4. The view is then inset by 16 on the left and
        // 56 at the top, and narrowed by 44 and 118.
        MainGameCanvas.setViewport(((MainGameCanvas.cameraX + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift) + 16,
                ((MainGameCanvas.cameraY + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift) + 56,
                MainGameCanvas.screenWidth - 44,
                MainGameCanvas.screenHeight - 118);
    }

    public static boolean isAsciiLetter(char c) {
        // True only for A to Z and a to z; accented letters and digits give false.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static void handleGridNavInput(){
        // Input handler for currentState 35, the items of the open help category. Category 3 is a
        // grid four items wide, so actions 1 and 4 move a whole row there; in other categories
        // they move one item.
        if(MainGameCanvas.pressedAction!=-1){
            MainGameCanvas.keyRepeatAllowed=false;
            switch(MainGameCanvas.pressedAction){
                case 1:
                    if(MainGameCanvas.helpItem==0)return;
                    // In category 3, action 1 moves up a row: helpItem drops by 4 and itemScroll
                    // rises by 160.
                    if(MainGameCanvas.helpCategory==3){
                        MainGameCanvas.helpItem-=4;
                        MainGameCanvas.itemScroll+=160;
                        GameScreens.showScreen(28);
                        return;
                    }
                    MainGameCanvas.helpItem--;
                    // Outside category 3, the list scrolls only once, between item 3 and item 4;
                    // moving back to item 3 in a scrolled list adds 160.
                    if(MainGameCanvas.helpItem==3 && MainGameCanvas.itemScroll<0)MainGameCanvas.itemScroll+=160;
                    GameScreens.showScreen(28);
                    break;
                case 4:
                    // Action 4 stops at the category's last item. In category 3 it also stops when
                    // fewer than four items come after the current one.
                    if(MainGameCanvas.helpItem==MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length-1)return;
                    if(MainGameCanvas.helpCategory==3){
                        if(MainGameCanvas.helpItem>=MainGameCanvas.helpTable[MainGameCanvas.helpCategory].length-4)return;
                        MainGameCanvas.helpItem+=4;
                        MainGameCanvas.itemScroll-=160;
                        GameScreens.showScreen(28);
                        return;
                    }
                    MainGameCanvas.helpItem++;
                    // Moving onto item 4 (or another positive multiple of 4) while the list is
                    // unscrolled drops itemScroll by 160; from 3 to 4, the scroll goes from 0 to
                    // -160.
                    if(MainGameCanvas.helpItem%4==0 && MainGameCanvas.helpItem>0 && MainGameCanvas.itemScroll==0)MainGameCanvas.itemScroll-=160;
                    GameScreens.showScreen(28);
                    break;
                case 6:MainGameCanvas.pendingAction=15;break;
                case 5:
                    // Action 5 opens the item (state 36), except in category 3.
                    if(MainGameCanvas.helpCategory==3)break;
                    GameFlowController.changeState(36);
                    GameScreens.showScreen(28);
                    break;
            }
        }
    }

    public static void onEnterEmpty() {
    }

    public static void handleScrollInput(){
        // Input handler for currentState 30, a list of 15 missions (indexes 0..14) shown three at
        // a time.
        MainGameCanvas.softkeyMode = 33;
        int rows = 15;
        if(MainGameCanvas.pressedAction!=-1){
            // The list draws only when asked (LevelLoader.runSlotSelect): a key draws it again.
            MainGameCanvas.screenDrawn=false;
            // Any key closes the level popup and drops its data before the key is handled.
            if(MainGameCanvas.levelPopupOpen){
                MainGameCanvas.levelPopupOpen=false;
                MainGameCanvas.levelPopupData=null;
            }
            switch(MainGameCanvas.pressedAction){
                case 1:
                    // Moving back onto an index where index % 3 is 2 returns a page; from 3 to 2,
                    // missionScroll rises by 159. The flag of element 19 is set below index 3, and
                    // the flag of element 20 is cleared below index 12.
                    if(MainGameCanvas.levelIndex>0){
                        MainGameCanvas.levelIndex--;
                        if(MainGameCanvas.levelIndex%3==2)MainGameCanvas.missionScroll+=159;
                        GameScreens.showScreen(28);
                    }
                    if(MainGameCanvas.levelIndex<3)TextRenderer.setValue(33,19,12,1);
                    if(MainGameCanvas.levelIndex<rows-3)TextRenderer.setValue(33,20,12,0);
                    MainGameCanvas.keyRepeatAllowed=false;
                    break;
                case 4:
                    // Moving forward onto a multiple of 3 advances a page; from 2 to 3,
                    // missionScroll drops by 159. The flag of element 19 clears past index 2, and
                    // the flag of element 20 is set past index 11, the last page.
                    if(MainGameCanvas.levelIndex<rows-1){
                        MainGameCanvas.levelIndex++;
                        if(MainGameCanvas.levelIndex%3==0)MainGameCanvas.missionScroll-=159;
                        GameScreens.showScreen(28);
                    }
                    if(MainGameCanvas.levelIndex>2)TextRenderer.setValue(33,19,12,0);
                    if(MainGameCanvas.levelIndex>rows-4)TextRenderer.setValue(33,20,12,1);
                    MainGameCanvas.keyRepeatAllowed=false;
                    break;
                case 5:
                    // A ready mission clears the slots, queues event 1, and is applied through
                    // LevelLoader; a mission that is not ready calls showScreen(22).
                    if(MainGameCanvas.isMissionReady(MainGameCanvas.levelIndex)){
                        GameScreens.clearSlots();
                        GameScreens.queueEventIfEnabled(1,false);
                        LevelLoader.applyMission(MainGameCanvas.levelIndex);
                        for(int i=MainGameCanvas.levelIndex;i<rows;i++){
                            if(MainGameCanvas.isMissionReady(i)){
                                break;
                            }
                        }
                        MainGameCanvas.keyRepeatAllowed=false;
                        break;
                    }
                    GameScreens.showScreen(22);
                    break;
                case 6:
                    // Action 6 requests 24.
                    MainGameCanvas.pendingAction=24;
                    break;
            }
        }
    }

    static void resetMenuFlags() {
        // Closes all three menus and puts the focus on index 0; menuItems and selectedItem are
        // left as they are.
        MainGameCanvas.selectedIndex = 0;
        MainGameCanvas.sideMenuOpen = false;
        MainGameCanvas.actionMenuOpen = false;
        MainGameCanvas.quickMenuOpen = false;
    }

    /**
     * 文字入力中のソフトキーボードを描画。
     */
    public static void drawFrame() {
        // Draws only while ScreenFlow allows the overlay.
        if (!ScreenFlow.canShowOverlay()) {
            return;
        }
        // The text marker is switched to '~' for the keyboard's 64 buttons (0 to 63 of layout 27)
        // and set back to '|' afterwards, so other text keeps the usual marker. The button that
        // handleTextInput found pressed is passed in for highlighting.
        Sprite.setTextMarker('~');
        MainGameCanvas.drawButtons(Graphics2.graphics, 27, 0, 63, MainGameCanvas.pressedKeyButton, true);
        Sprite.setTextMarker('|');
    }

    /**
     * カーソルを画面中央に置き、表示領域を初期化。
     */
    public static void initCamera() {
        // The cursor starts at the screen's centre in map pixels. With a shift of 8, cameraX 2560
        // (10 pixels) and screenWidth 240, cursorX is 10 + 120 = 130.
        MainGameCanvas.cursorX = (((MainGameCanvas.cameraX + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift) + (MainGameCanvas.screenWidth >> 1));
        MainGameCanvas.cursorY = (((MainGameCanvas.cameraY + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift) + (MainGameCanvas.screenHeight >> 1));
        // A fresh zeroed cursorBounds array replaces the old one before updateViewport sets the
        // view.
        MainGameCanvas.cursorBounds = new int[4];
        updateViewport();
    }

    /**
     * 一覧のセルサイズと列数を計算し、スクロール位置を初期化。
     */
    static void initLayout() {
        // Element 17's rectangle is read as corners, so its width and height give the cell size.
        // Element 13's rectangle is read with its third entry as a width, and columnsPerRow is how
        // many cells plus a 5-pixel gap fit in it; a width of 200 and a cell of 60 give 200 / 65 =
        // 3.
        SaveManager.fillRange(MainGameCanvas.rectBuffer, 29, 17, false);
        MainGameCanvas.cellWidth = MainGameCanvas.rectBuffer[2] - MainGameCanvas.rectBuffer[0];
        MainGameCanvas.cellHeight = MainGameCanvas.rectBuffer[3] - MainGameCanvas.rectBuffer[1];
        MainGameCanvas.getElementRect(MainGameCanvas.rectBuffer, 29, 13);
        MainGameCanvas.columnsPerRow = MainGameCanvas.rectBuffer[2] / (MainGameCanvas.cellWidth + 5);
        // rowsPerPage 1 makes longer lists a single horizontal strip (see slotX), and all four
        // scroll offsets start at 0.
        MainGameCanvas.rowsPerPage = 1;
        MainGameCanvas.stockScrollX = 0;
        MainGameCanvas.stockScrollY = 0;
        MainGameCanvas.reserveScrollX = 0;
        MainGameCanvas.reserveScrollY = 0;
    }

    /**
     * 数値を千/百万単位の短縮表記に整形。
     */
    static String formatNumber(int number) {
        String str = "";
        boolean z = false;
        // The sign is taken off first and added back at the end, so the steps that follow work on
        // a non-negative number.
        if (number < 0) {
            z = true;
            number *= -1;
        }
        if (number >= 1000000) {
            // Millions use label 530, whose template gets the whole millions for % and two digits
            // of the remainder (tens of thousands) for #. 1,250,000 gives 1 and "25". 1,200,000
            // gives "20", whose trailing 0 is dropped to leave "2". 1,000,000 gives "00", so the
            // #, commas and dots are stripped from the template and only the whole part remains.
            str = SaveManager.getLabel(530);
            boolean z2 = false;
            int i = number / 1000000;
            String num = Integer.toString((number % 1000000) / 10000);
            if (num.length() == 1) {
                num = new StringBuffer().append("0").append(num).toString();
            }
            if (num.length() == 2 && num.charAt(1) == '0') {
                if (num.charAt(0) == '0') {
                    z2 = true;
                    str = replaceAll(replaceAll(replaceAll(str, "#", ""), ",", ""), ".", "");
                } else {
                    num = new StringBuffer().append("").append(num.charAt(0)).toString();
                }
            }
            // The whole part is grouped for the current language, with a no-break space as the
            // separator.
            MainGameCanvas.formatArgs[0] = Graphics2.formatWithSeparator(i, MainGameCanvas.language, "\u00a0");
            str = fillPlaceholders(str, MainGameCanvas.formatArgs, '%');
            if (!z2) {
                MainGameCanvas.formatArgs[0] = num;
                str = fillPlaceholders(str, MainGameCanvas.formatArgs, '#');
            }
        } else if (number >= 1000) {
            // Thousands use label 537 with the same rules: 1,500 gives 1 and "5", 12,340 gives 12
            // and "34", and 3,000 gives only 3.
            str = SaveManager.getLabel(537);
            boolean z3 = false;
            int i2 = number / 1000;
            String num2 = Integer.toString((number % 1000) / 10);
            if (num2.length() == 1) {
                num2 = new StringBuffer().append("0").append(num2).toString();
            }
            if (num2.length() == 2 && num2.charAt(1) == '0') {
                if (num2.charAt(0) == '0') {
                    z3 = true;
                    str = replaceAll(replaceAll(replaceAll(str, "#", ""), ",", ""), ".", "");
                } else {
                    num2 = new StringBuffer().append("").append(num2.charAt(0)).toString();
                }
            }
            MainGameCanvas.formatArgs[0] = Graphics2.formatWithSeparator(i2, MainGameCanvas.language, "\u00a0");
            str = fillPlaceholders(str, MainGameCanvas.formatArgs, '%');
            if (!z3) {
                MainGameCanvas.formatArgs[0] = num2;
                str = fillPlaceholders(str, MainGameCanvas.formatArgs, '#');
            }
        } else {
            // Below 1000, the number is only grouped by formatWithSeparator.
            str = Graphics2.formatWithSeparator(number, MainGameCanvas.language, "\u00a0");
        }
        if (z) {
            str = new StringBuffer().append("-").append(str).toString();
        }
        return str;
    }

    public static boolean isSpecialIcon(int icon) {
        // These twelve codes are exactly the key codes that handleCameraPan tests with isKeyHeld,
        // which checks this against Graphics2.getPressedDirection before moving the cursor.
        return icon == 1 || icon == 2 || icon == 3 || icon == 4 || icon == 7 || icon == 8 ||
                icon == 9 || icon == 10 || icon == 12 || icon == 13 || icon == 14 || icon == 15;
    }

    /**
     * 座標周辺12×12の矩形と対象矩形の交差判定。
     */
    static boolean hitTestButton(int x, int y, int itemX, int itemY, int itemWidth, int itemHeight) {
        // Builds a 12 x 12 box centred on the point and tests it against the item's rectangle, so
        // a touch within 6 pixels of an item still hits it. The point (100, 50) gives a box from
        // 94 to 106 across and 44 to 56 down. The two shared arrays are overwritten on each call.
        MainGameCanvas.hitRect[0] = x - 6;
        MainGameCanvas.hitRect[1] = y - 6;
        MainGameCanvas.hitRect[2] = 12;
        MainGameCanvas.hitRect[3] = 12;
        MainGameCanvas.targetRect[0] = itemX;
        MainGameCanvas.targetRect[1] = itemY;
        MainGameCanvas.targetRect[2] = itemWidth;
        MainGameCanvas.targetRect[3] = itemHeight;
        if (rectsIntersect(MainGameCanvas.hitRect, MainGameCanvas.targetRect)) {
            return true;
        }
        return false;
    }

    static boolean isConfirmPending() {
        // True when the fire action came this frame and GameLogic has no pending work;
        // isConfirmReady runs the same test.
        return MainGameCanvas.pressedAction == 5 && !GameLogic.hasPendingWork();
    }

    /**
     * 0: 初期化、2: 描画、4: 再描画要求。
     */
    static void handleScreenEvent(int eventType) {
        // Event 0 does the setup: it chooses the stock tab, resets layer 29, requests a redraw,
        // and recomputes the cell layout.
        if (eventType == 0) {
            MainGameCanvas.stockTab = true;
            TextRenderer.resetLayerCopy(29);
            MainGameCanvas.redrawRequested = true;
            initLayout();
        }
        // Event 2 draws only on frames without a key, or when a redraw was requested;
        // redrawRequested is not cleared here.
        if (eventType == 2 && (!isNavActive() || MainGameCanvas.redrawRequested)) {
            TextRenderer.drawSlot(Graphics2.graphics, 29, 0, false, false, 0, 0);
            MainGameCanvas.drawButtonsAt(Graphics2.graphics, 29, 1, 9, MainGameCanvas.focusedElement, true, 0, 0);
            drawSecondaryList();
            drawPageList();
            // Elements 38 and 39 belong to the stock tab and elements 40 and 41 to the reserve
            // tab, each pair drawn only when its list has more than one entry. Element 42 is drawn
            // when either list has any entry.
            if (BattleTownLogic.countActiveSlots() > 1 && MainGameCanvas.stockTab) {
                MainGameCanvas.drawElementAt(29, 38, 0, 0);
                MainGameCanvas.drawElementAt(29, 39, 0, 0);
            }
            if (BattleTownLogic.countUnitTypes() > 1 && !MainGameCanvas.stockTab) {
                MainGameCanvas.drawElementAt(29, 40, 0, 0);
                MainGameCanvas.drawElementAt(29, 41, 0, 0);
            }
            if (BattleTownLogic.countActiveSlots() != 0 || BattleTownLogic.countUnitTypes() != 0) {
                TextRenderer.drawSlot(Graphics2.graphics, 29, 42, false, false, 0, 0);
            }
        }
        if (eventType == 4) {
            MainGameCanvas.redrawRequested = true;
        }
    }

    static boolean isConfirmReady() {
        return MainGameCanvas.pressedAction == 5 && !GameLogic.hasPendingWork();
    }

    public static boolean isUpPressed() {
        return Graphics2.isKeyHeld(8) || Graphics2.isKeyHeld(1);
    }

    public static void handleCloseInput(){
        // Input handler for currentState 37: only action 5 acts, changing directly to state 0.
        MainGameCanvas.softkeyMode=44;
        if(MainGameCanvas.pressedAction!=-1){
            MainGameCanvas.keyRepeatAllowed=false;
            switch(MainGameCanvas.pressedAction){
                case 5:
                    GameScreens.showScreen(28);
                    GameFlowController.changeStateDirect(0);
                    break;
            }
        }
    }

    /**
     * ソフトキーボードのキー入力を処理。
     */
    public static void handleTextInput() {
        if(!ScreenFlow.canShowOverlay()){
            return;
        }
        // The layer is reset and the pressed button is looked up on every call, even on frames
        // without a key, so pressedKeyButton reflects this frame for drawFrame.
        TextRenderer.resetLayer(27);
        MainGameCanvas.pressedKeyButton=findFreeSlot(27,2,32);
        if(isRunningState()){
            boolean z=false;
            // Buttons 2 to 27 type the label of key button - 2. A character is added only while
            // inputCursor + 1 does not exceed inputMax; a full field sets z, so showScreen(22) is
            // called instead of showScreen(28). inputOffset grows by the character's width in font
            // 0.
            if(MainGameCanvas.pressedKeyButton>=2 && MainGameCanvas.pressedKeyButton<=27){
                String tmp="";
                tmp=ScreenFlow.getKeyLabel(MainGameCanvas.pressedKeyButton-2);
                if(Core.inputCursor+1<=Core.inputMax){
                    if(tmp.length()>0){
                        Core.inputText= new StringBuffer().append(Core.inputText).append(tmp).toString();
                        Core.inputCursor+=1;
                        Core.inputOffset+=MainGameCanvas.fonts[0].charWidth(tmp.charAt(0));
                    }
                }else{
                    z=true;
                }
                // Typing a letter releases shift, so shift applies to one letter only.
                if(Core.shiftOn && isAsciiLetter(tmp.charAt(0))){
                    Core.shiftOn=false;
                }
            }else if(MainGameCanvas.pressedKeyButton==28){
                // Button 28 toggles shift.
                Core.shiftOn=!Core.shiftOn;
            }else if(MainGameCanvas.pressedKeyButton==29){
                // Button 29 deletes the last character, removes its width from inputOffset, and
                // takes one from inputCursor. When confirmedText ends in the same character, it is
                // shortened too, so the two texts stay aligned.
                if(Core.inputText!=null && Core.inputText.length()>=1){
                    if(MainGameCanvas.confirmedText!=null&& MainGameCanvas.confirmedText.length()>=1
                            && Core.inputText.charAt(Core.inputText.length()-1)==MainGameCanvas.confirmedText.charAt(MainGameCanvas.confirmedText.length()-1)
                    ){
                        MainGameCanvas.confirmedText=MainGameCanvas.confirmedText.substring(0,MainGameCanvas.confirmedText.length()-1);
                    }
                    Core.inputCursor-=1;
                    Core.inputOffset-=MainGameCanvas.fonts[0].charWidth(Core.inputText.charAt(Core.inputText.length()-1));
                    Core.inputText=Core.inputText.substring(0,Core.inputText.length()-1);
                }
            }else if(MainGameCanvas.pressedKeyButton==30){
                // Button 30 switches the layout and releases shift.
                Core.altLayout=!Core.altLayout;
                Core.shiftOn=false;
            }else if(MainGameCanvas.pressedKeyButton==31){
                // Button 31 adds a space only after some text and with room to spare. Its test is
                // inputCursor + 1 < inputMax, stricter than the one for characters: with inputMax
                // 10, a letter can still go in at cursor 9, but a space only up to cursor 8.
                // Keyboard type 0 also appends the space to confirmedText.
                if(Core.inputText!=null && Core.inputText.length()>=1&& Core.inputCursor+1 <Core.inputMax){
                    if(Core.keyboardType==0){
                        MainGameCanvas.confirmedText= new StringBuffer().append(MainGameCanvas.confirmedText).append(" ").toString();
                    }
                    Core.inputText= new StringBuffer().append(Core.inputText).append(" ").toString();
                    Core.inputCursor+=1;
                    Core.inputOffset+=MainGameCanvas.fonts[0].spaceWidth();
                }
            }else if(MainGameCanvas.pressedKeyButton==32){
                // Button 32 ends input: types 3 and 1 reset the mode, other types except 0 reset
                // the text and then the mode, and type 0 does neither.
                if(Core.keyboardType==3 || Core.keyboardType==1){
                    ScreenFlow.resetMode();
                }else if(Core.keyboardType!=0){
                    ScreenFlow.resetText();
                    ScreenFlow.resetMode();
                }
            }
            if(z){
                GameScreens.showScreen(22);
            }else{
                GameScreens.showScreen(28);
            }
        }
        // For keyboard type 0, button 32 is not kept as the pressed button, so drawFrame does not
        // highlight it.
        if(MainGameCanvas.pressedKeyButton==32 && Core.keyboardType==0){
            MainGameCanvas.pressedKeyButton=-1;
        }
    }
    /**
     * 方向キーでカーソルを加速しながら移動。
     */
    public static void handleCameraPan() {
        // Runs only while camera control is allowed; otherwise the cursor stays still and no
        // clamping happens.
        if (canControlCamera()) {
            // The viewport is refreshed before the bounds test, so the test uses this frame's
            // view.
            updateViewport();
            if (!isCameraOutOfBounds()) {
                if (isSpecialIcon(Graphics2.getPressedDirection())) {
                    // While a cursor key is held, scrollAcceleration grows by one per frame up to
                    // 12. The step is therefore scrollSpeed + 1 on the first frame and scrollSpeed
                    // + 12 from the twelfth frame on; with scrollSpeed 2, that is 3 rising to 14.
                    // Releasing the keys resets it to 0.
                    MainGameCanvas.scrollAcceleration++;
                    if (MainGameCanvas.scrollAcceleration > 12) {
                        MainGameCanvas.scrollAcceleration = 12;
                    }
                    int stepX = MainGameCanvas.scrollSpeed + MainGameCanvas.scrollAcceleration;
                    int stepY = MainGameCanvas.scrollSpeed + MainGameCanvas.scrollAcceleration;
                    // Clearing both flags lets moveCameraBy move each axis once this frame.
                    MainGameCanvas.horizontalMoved = false;
                    MainGameCanvas.verticalMoved = false;
                    // Diagonal codes 7, 9, 13 and 15 move on both axes, and the straight
                    // directions accept two codes each, as getKeyAction does. Only the first held
                    // match moves.
                    if (Graphics2.isKeyHeld(7)) {
                        moveCameraBy(-stepX, -stepY);
                    } else if (Graphics2.isKeyHeld(8) || Graphics2.isKeyHeld(1)) {
                        moveCameraBy(0, -stepY);
                    } else if (Graphics2.isKeyHeld(9)) {
                        moveCameraBy(stepX, -stepY);
                    } else if (Graphics2.isKeyHeld(10) || Graphics2.isKeyHeld(3)) {
                        moveCameraBy(-stepX, 0);
                    } else if (Graphics2.isKeyHeld(12) || Graphics2.isKeyHeld(4)) {
                        moveCameraBy(stepX, 0);
                    } else if (Graphics2.isKeyHeld(13)) {
                        moveCameraBy(-stepX, stepY);
                    } else if (Graphics2.isKeyHeld(14) || Graphics2.isKeyHeld(2)) {
                        moveCameraBy(0, stepY);
                    } else if (Graphics2.isKeyHeld(15)) {
                        moveCameraBy(stepX, stepY);
                    }
                } else {
                    MainGameCanvas.scrollAcceleration = 0;
                }
            }
            // Clamping runs whether or not a key moved the cursor, pulling back any cursor that
            // moveCameraBy left outside the bounds.
            clampCamera();
        }
    }

    public static void handleSlotNavInput() {
        // Input handler for currentState 22, a list of slots shown ten per page, up to page 6.
        // Navigation works only with no slot chosen (selectedSlot -1), slot navigation enabled,
        // and a stage other than 25.
        MainGameCanvas.softkeyMode = 13;
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 1:
                case 2:
                    if (Core.stage != 25 && MainGameCanvas.selectedSlot == -1 && MainGameCanvas.slotNavigationEnabled) {
                        // Action 1 or 2 steps back and stops at 0. Landing where index % 10 is 9
                        // crosses to the previous page, so from 10 to 9, slotPage drops by 1 and
                        // slotScroll rises by screenWidth. At index 0 nothing changes, since 0 %
                        // 10 is 0.
                        if (MainGameCanvas.selectedIndex > 0) {
                            GameScreens.showScreen(28);
                            MainGameCanvas.selectedIndex--;
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        if (MainGameCanvas.selectedIndex % 10 == 9) {
                            MainGameCanvas.slotPage--;
                            MainGameCanvas.slotScroll += MainGameCanvas.screenWidth;
                            setSlotPageIndicator(MainGameCanvas.slotPage);
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                case 4:
                    if (Core.stage != 25 && MainGameCanvas.selectedSlot == -1 && MainGameCanvas.slotNavigationEnabled) {
                        boolean advanced = false;
                        // Action 3 or 4 steps forward up to lastItemIndex. Only a real step onto a
                        // multiple of 10 turns the page, so from 9 to 10, slotPage rises and
                        // slotScroll drops by screenWidth.
                        if (MainGameCanvas.selectedIndex < MainGameCanvas.lastItemIndex) {
                            MainGameCanvas.selectedIndex++;
                            advanced = true;
                            GameScreens.showScreen(28);
                        }
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        if (advanced && MainGameCanvas.selectedIndex % 10 == 0) {
                            MainGameCanvas.slotPage++;
                            MainGameCanvas.slotScroll -= MainGameCanvas.screenWidth;
                            setSlotPageIndicator(MainGameCanvas.slotPage);
                            return;
                        }
                        return;
                    }
                    return;
                case 5:
                    // Action 5 refuses a slot in state 5 with showScreen(22). Otherwise, if no
                    // slot is chosen yet, the focused slot becomes the chosen one.
                    if (MainGameCanvas.slotStates[MainGameCanvas.selectedIndex] == 5) {
                        GameScreens.showScreen(22);
                        return;
                    } else if (MainGameCanvas.selectedSlot == -1) {
                        GameScreens.showScreen(16);
                        MainGameCanvas.selectedSlot = MainGameCanvas.selectedIndex;
                        return;
                    } else {
                        return;
                    }
                case 6:
                    // Action 6 first clears a chosen slot; with no slot chosen, it requests 400.
                    GameScreens.showScreen(28);
                    if (MainGameCanvas.selectedSlot != -1) {
                        MainGameCanvas.selectedSlot = -1;
                        return;
                    } else {
                        MainGameCanvas.pendingAction = 400;
                        return;
                    }
                case 7:
                    // Action 7 chooses the focused slot as action 5 does. With a slot already
                    // chosen and not in state 5, it calls showScreen(16), sleeps the calling
                    // thread for 500 ms, and requests 410. If the chosen slot is slot 1 in state 4
                    // and slot value 5 is 0, it also adds 1 to slot value 5.
                    if (MainGameCanvas.slotStates[MainGameCanvas.selectedIndex] == 5) {
                        GameScreens.showScreen(22);
                    } else if (MainGameCanvas.selectedSlot == -1) {
                        GameScreens.showScreen(16);
                        MainGameCanvas.selectedSlot = MainGameCanvas.selectedIndex;
                    } else if (MainGameCanvas.slotStates[MainGameCanvas.selectedSlot] != 5) {
                        GameScreens.showScreen(16);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        MainGameCanvas.pendingAction = 410;
                        if (MainGameCanvas.selectedSlot == 1 && MainGameCanvas.slotStates[MainGameCanvas.selectedSlot] == 4 && BattleTownLogic.getSlotValue(5) == 0) {
                            BattleTownLogic.addSlotValue(5, 1);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                    return;
                case 21:
                    // Limited to page 6 and to the pages actually present (up to the last item's
                    // page), and jumps to the first item of the new page.
                    if (MainGameCanvas.selectedSlot == -1 && MainGameCanvas.slotPage < 6 && Core.stage != 25 && MainGameCanvas.slotPage < (MainGameCanvas.menuItems.length - 1) / 10) {
                        // The last page is (menuItems.length - 1) / 10; 25 items give pages 0 to
                        // 2, so action 21 stops at page 2.
                        MainGameCanvas.slotPage++;
                        MainGameCanvas.selectedIndex = MainGameCanvas.slotPage * 10;
                        MainGameCanvas.slotScroll -= MainGameCanvas.screenWidth;
                        setSlotPageIndicator(MainGameCanvas.slotPage);
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                case 8:
                    // Action 8 goes back a page and focuses its first item; from page 2 it moves
                    // to page 1, index 10.
                    if (MainGameCanvas.selectedSlot == -1 && Core.stage != 25 && MainGameCanvas.slotPage > 0) {
                        MainGameCanvas.slotPage--;
                        MainGameCanvas.selectedIndex = MainGameCanvas.slotPage * 10;
                        MainGameCanvas.slotScroll += MainGameCanvas.screenWidth;
                        setSlotPageIndicator(MainGameCanvas.slotPage);
                        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (MainGameCanvas.selectedSlot == -1 || MainGameCanvas.slotNavigationEnabled) {
            // With no new key, held direction keys repeat every third frame while keyRepeatAllowed
            // holds. The left and up keys step back and the two forward keys step forward, each
            // with the same page rules as actions 1 to 4.
            if ((isLeftPressed() && Graphics2.frameCounter % 3 == 0 && MainGameCanvas.keyRepeatAllowed) || (isUpPressed() && Graphics2.frameCounter % 3 == 0 && MainGameCanvas.keyRepeatAllowed)) {
                if (MainGameCanvas.selectedSlot != -1 || !MainGameCanvas.slotNavigationEnabled) {
                    return;
                }
                if (MainGameCanvas.selectedIndex > 0) {
                    GameScreens.showScreen(28);
                    MainGameCanvas.selectedIndex--;
                }
                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                if (MainGameCanvas.selectedIndex % 10 == 9) {
                    MainGameCanvas.slotPage--;
                    MainGameCanvas.slotScroll += MainGameCanvas.screenWidth;
                    setSlotPageIndicator(MainGameCanvas.slotPage);
                }
                // Clearing keyRepeatAllowed stops the forward test below from also stepping on
                // this frame; updateInput sets it again on the next frame.
                MainGameCanvas.keyRepeatAllowed = false;
            }
            if ((isMoveUpHeld() && Graphics2.frameCounter % 3 == 0 && MainGameCanvas.keyRepeatAllowed) || (isRightPressed() && Graphics2.frameCounter % 3 == 0 && MainGameCanvas.keyRepeatAllowed)) {
                if (MainGameCanvas.selectedSlot != -1 || !MainGameCanvas.slotNavigationEnabled) {
                    return;
                }
                boolean advanced = false;
                if (MainGameCanvas.selectedIndex < MainGameCanvas.lastItemIndex) {
                    MainGameCanvas.selectedIndex++;
                    advanced = true;
                    GameScreens.showScreen(28);
                }
                MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                if (advanced && MainGameCanvas.selectedIndex % 10 == 0) {
                    MainGameCanvas.slotPage++;
                    MainGameCanvas.slotScroll -= MainGameCanvas.screenWidth;
                    setSlotPageIndicator(MainGameCanvas.slotPage);
                }
                MainGameCanvas.keyRepeatAllowed = false;
            }
        }
    }

    /**
     * 特別ショップの全要素を画面外へ移し、選択ページの5要素だけを元の位置に戻す。
     */
    static void applyTopPage(int page) {
        // Entries 2 and 3 of the frame of every spell element, 103 to 132, are first set to the
        // screen size plus the hidden offsets, which puts them beyond the screen.
        for (int i = 103; i <= 132; i++) {
            MainGameCanvas.frames[8][i][2] = (short) (MainGameCanvas.screenWidth + MainGameCanvas.hiddenOffsetX);
            MainGameCanvas.frames[8][i][3] = (short) (MainGameCanvas.screenHeight + MainGameCanvas.hiddenOffsetY);
        }
        int perPage = 5;
        // The five elements of the chosen page then take the positions of page 0's elements from
        // originalFrames, so each page reuses one layout; page 2 puts elements 113 to 117 where
        // elements 103 to 107 were drawn.
        int first = 103 + page * perPage;
        for (int i = 0; i < perPage; i++) {
            MainGameCanvas.frames[8][first + i][2] = MainGameCanvas.originalFrames[8][103 + i][2];
            MainGameCanvas.frames[8][first + i][3] = MainGameCanvas.originalFrames[8][103 + i][3];
        }
        // The page is also recorded as the selected spell and as lastSpecialPage, and shopTimer
        // restarts at 5000.
        Game.selectedSpell = page;
        MainGameCanvas.lastSpecialPage = Game.selectedSpell;
        MainGameCanvas.shopTimer = 5000;
        // With ScreenFlow unlocked on stage 63, reaching page 5 moves on to the next stage.
        if (!ScreenFlow.isLocked() && Core.stage == 63 && Game.selectedSpell == 5) {
            ScreenFlow.enterStage(Core.stage + 1);
        }
    }

    public static int getCameraY() {
        // Same caching as getCameraX, for the vertical axis.
        if (canControlCamera()) {
            MainGameCanvas.lastCursorY = MainGameCanvas.cursorY;
        }
        return MainGameCanvas.lastCursorY;
    }

    /**
     * 出撃ユニット一覧と容量表示を描画。
     */
    static void drawSecondaryList() {
        // Draws the stock list of layout 29 (elements 10 to 23) the same way drawPageList draws
        // the reserve list, with the capacity bar taken from the total upkeep over
        // countReadyUnits.
        MainGameCanvas.drawButtonsAt(Graphics2.graphics, 29, 10, 12, -1, false, 0, 0);
        int ql = ScreenFlow.countReadyUnits();
        int pG = BattleTownLogic.getTotalUpkeep();
        // An upkeep of 6 with 8 ready units gives 75 percent.
        GameScreens.startTransition(29, 14, 15, (pG * 100) / ql);
        String str;
        // Language 17 again puts the capacity first.
        if (MainGameCanvas.language == 17) {
            str = new StringBuffer().append("").append(ql).append("/").append(pG).toString();
        } else {
            str = new StringBuffer().append("").append(pG).append("/").append(ql).toString();
        }
        MainGameCanvas.drawText(Graphics2.graphics, str, 29, 16);
        int pC = BattleTownLogic.countActiveSlots();
        MainGameCanvas.getElementRect(MainGameCanvas.rectBuffer, 29, 13);
        boolean flag = false;
        ShopScreen.setClipRect(29, 13);
        for (int i = 0; i < pC; i++) {
            int slotLeft = slotY(pC, i, true);
            int slotTop = slotX(pC, i, true);
            boolean hasEnoughResources = hasEnoughResources(i, true);
            int slotId = findNthSlot(i, true);
            int price = BattleTownLogic.getItemField(slotId, 12, 0);
            int level = BattleTownLogic.getItemField(slotId, 14, 0);
            TextRenderer.setValue(29, 19, 5, price);
            TextRenderer.setValue(29, 19, 7, level);
            if (hasEnoughResources) {
                boolean inside = MainGameCanvas.isElementFocused(29, 17, slotLeft, slotTop) && flag;
                TextRenderer.drawSlotExt(Graphics2.graphics, 29, 17, inside, false, false, slotLeft, slotTop);
                // Element 18 marks the focused cell when the stock tab is active.
                if (MainGameCanvas.stockTab && MainGameCanvas.slotIndex == i) {
                    TextRenderer.drawSlot(Graphics2.graphics, 29, 18, false, false, slotLeft, slotTop);
                }
                TextRenderer.drawSlot(Graphics2.graphics, 29, 19, false, false, slotLeft, slotTop);
            } else {
                TextRenderer.drawSlotExt(Graphics2.graphics, 29, 17, false, true, false, slotLeft, slotTop);
                if (MainGameCanvas.stockTab && MainGameCanvas.slotIndex == i) {
                    TextRenderer.drawSlot(Graphics2.graphics, 29, 18, false, false, slotLeft, slotTop);
                }
                TextRenderer.drawSlot(Graphics2.graphics, 29, 19, false, false, slotLeft, slotTop);
            }
            String str2 = new StringBuffer().append("X").append(getSlotIcon(slotId, true)).toString();
            MainGameCanvas.drawTextAt(Graphics2.graphics, str2, 29, 20, false, slotLeft, slotTop);
        }
        ShopScreen.saveTimestamps();
        MainGameCanvas.drawItem(29, 22);
        // Same height and thumb arithmetic as drawPageList, using element 13's rectangle and
        // elements 22 and 23.
        int listHeight = ((pC / MainGameCanvas.columnsPerRow) + (pC % MainGameCanvas.columnsPerRow == 0 ? 0 : 1)) * (MainGameCanvas.cellHeight + 5);
        MainGameCanvas.getElementRect(MainGameCanvas.rectBuffer, 29, 13);
        if (listHeight > MainGameCanvas.rectBuffer[3]) {
            int scrollMax = 0;
            int scrollMin = MainGameCanvas.rectBuffer[3] - listHeight;
            short trackSprite = TextRenderer.getSlotValue(29, 22, 5);
            short trackFrame = TextRenderer.getSlotValue(29, 22, 7);
            int trackHeight = MainGameCanvas.sprites[trackSprite].getFrameHeight(trackFrame);
            short trackY = TextRenderer.getSlotValue(29, 22, 3);
            short thumbSprite = TextRenderer.getSlotValue(29, 23, 5);
            short thumbFrame = TextRenderer.getSlotValue(29, 23, 7);
            short thumbY = TextRenderer.getSlotValue(29, 23, 3);
            int thumbHeight = MainGameCanvas.sprites[thumbSprite].getFrameHeight(thumbFrame);
            MainGameCanvas.drawElementAt(29, 23, 0, Graphics2.abs(MainGameCanvas.stockScrollY) * (trackHeight - thumbHeight - (thumbY - trackY) * 2) / Graphics2.abs(scrollMax - scrollMin));
        }
    }

    public static void handleSecondaryInput() {
        // Input handler for currentState 29, the stock and reserve tabs that handleScreenEvent
        // draws. pC is the entry count of the tab in use, and with no active slots the reserve tab
        // is forced. The resource test for the focused entry is made before the key is read, for
        // use by action 5.
        MainGameCanvas.softkeyMode = 29;
        int pC;
        if (MainGameCanvas.stockTab) {
            pC = BattleTownLogic.countActiveSlots();
        } else {
            pC = BattleTownLogic.countUnitTypes();
        }
        if (BattleTownLogic.countActiveSlots() == 0) {
            MainGameCanvas.stockTab = false;
        }
        boolean hasEnoughResources = hasEnoughResources(MainGameCanvas.slotIndex, MainGameCanvas.stockTab);
        if (MainGameCanvas.pressedAction != -1) {
            switch (MainGameCanvas.pressedAction) {
                case 1:
                    // Action 1 switches to the stock tab when it has entries, resetting the focus
                    // and both horizontal scrolls.
                    if (!MainGameCanvas.stockTab && BattleTownLogic.countActiveSlots() > 0) {
                        TextRenderer.setValue(29, 41, 12, 1);
                        TextRenderer.setValue(29, 40, 12, 0);
                        MainGameCanvas.slotIndex = 0;
                        MainGameCanvas.stockScrollX = 0;
                        MainGameCanvas.reserveScrollX = 0;
                        MainGameCanvas.stockTab = true;
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                case 2:
                    // Action 2 steps back. Four cells fit a page, so landing where index % 4 is 3
                    // scrolls the active tab back by 211; from 4 to 3, the scroll rises by 211.
                    if (MainGameCanvas.slotIndex > 0) {
                        MainGameCanvas.slotIndex--;
                        if (MainGameCanvas.slotIndex % 4 == 3) {
                            if (MainGameCanvas.stockTab) {
                                MainGameCanvas.stockScrollX += 211;
                            } else {
                                MainGameCanvas.reserveScrollX += 211;
                            }
                        }
                        // Element flags: elements 39 (stock) and 41 (reserve) are set at index 0,
                        // elements 38 and 40 at the last entry, and all are cleared in between.
                        if (MainGameCanvas.slotIndex == 0) {
                            if (MainGameCanvas.stockTab) {
                                TextRenderer.setValue(29, 39, 12, 1);
                                TextRenderer.setValue(29, 38, 12, 0);
                            } else {
                                TextRenderer.setValue(29, 41, 12, 1);
                                TextRenderer.setValue(29, 40, 12, 0);
                            }
                        } else if (MainGameCanvas.stockTab) {
                            TextRenderer.setValue(29, 39, 12, 0);
                            TextRenderer.setValue(29, 38, 12, 0);
                        } else {
                            TextRenderer.setValue(29, 41, 12, 0);
                            TextRenderer.setValue(29, 40, 12, 0);
                        }
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                case 3:
                    // Action 3 steps forward up to pC - 1; from 3 to 4, 4 % 4 is 0, so the active
                    // tab scrolls by -211.
                    if (MainGameCanvas.slotIndex < pC - 1) {
                        MainGameCanvas.slotIndex++;
                        if (MainGameCanvas.slotIndex % 4 == 0) {
                            if (MainGameCanvas.stockTab) {
                                MainGameCanvas.stockScrollX -= 211;
                            } else {
                                MainGameCanvas.reserveScrollX -= 211;
                            }
                        }
                        if (MainGameCanvas.slotIndex == pC - 1) {
                            if (MainGameCanvas.stockTab) {
                                TextRenderer.setValue(29, 39, 12, 0);
                                TextRenderer.setValue(29, 38, 12, 1);
                            } else {
                                TextRenderer.setValue(29, 41, 12, 0);
                                TextRenderer.setValue(29, 40, 12, 1);
                            }
                        } else if (MainGameCanvas.stockTab) {
                            TextRenderer.setValue(29, 39, 12, 0);
                            TextRenderer.setValue(29, 38, 12, 0);
                        } else {
                            TextRenderer.setValue(29, 41, 12, 0);
                            TextRenderer.setValue(29, 40, 12, 0);
                        }
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                case 4:
                    // Action 4 switches to the reserve tab when it has entries.
                    if (MainGameCanvas.stockTab && BattleTownLogic.countUnitTypes() > 0) {
                        TextRenderer.setValue(29, 39, 12, 1);
                        TextRenderer.setValue(29, 38, 12, 0);
                        MainGameCanvas.slotIndex = 0;
                        MainGameCanvas.stockScrollX = 0;
                        MainGameCanvas.reserveScrollX = 0;
                        MainGameCanvas.stockTab = false;
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                case 6:
                    // Action 6 goes to state 14 and rebuilds the menu for menuSet 0 to 2, focused
                    // on its last entry; selectedItem is not updated here.
                    GameFlowController.changeState(14);
                    MainGameCanvas.focusedElement = -1;
                    MainGameCanvas.slotIndex = 0;
                    switch (MainGameCanvas.menuSet) {
                        case 0:
                            MainGameCanvas.menuItems = new int[]{4, 1};
                            break;
                        case 1:
                            MainGameCanvas.menuItems = new int[]{14, 11, 8};
                            break;
                        case 2:
                            MainGameCanvas.menuItems = new int[]{27, 24, 21, 18};
                            break;
                    }
                    MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                    MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
                    return;
                case 5:
                    // Action 5 deploys the focused entry when its cost fits, through
                    // Unit.deployStock on the stock tab and deployReserve on the reserve tab. When
                    // that empties the tab, the other tab is chosen and the element flags of
                    // layout 29 are set to match.
                    if (hasEnoughResources) {
                        int findNthSlot = findNthSlot(MainGameCanvas.slotIndex, MainGameCanvas.stockTab);
                        if (MainGameCanvas.stockTab) {
                            Unit.deployStock(findNthSlot);
                            if (BattleTownLogic.countActiveSlots() == 0) {
                                MainGameCanvas.stockTab = false;
                                TextRenderer.setValue(29, 39, 12, 1);
                                TextRenderer.setValue(29, 38, 12, 0);
                            }
                        } else {
                            Unit.deployReserve(findNthSlot);
                            if (BattleTownLogic.countUnitTypes() == 0) {
                                MainGameCanvas.stockTab = true;
                                TextRenderer.setValue(29, 41, 12, 1);
                                TextRenderer.setValue(29, 40, 12, 0);
                            }
                        }
                        // If the deployed slot's count is now 0 in either list and the focus was
                        // on the last entry (other than the first) or on the last cell of a page,
                        // the focus steps back one. If that step crosses a page, the tab scrolls
                        // back by 211.
                        if ((MainGameCanvas.slotIndex == pC - 1 && MainGameCanvas.slotIndex > 0) || MainGameCanvas.slotIndex % 4 == 3) {
                            if (getSlotIcon(findNthSlot, true) == 0 || getSlotIcon(findNthSlot, false) == 0) {
                                MainGameCanvas.slotIndex--;
                                if (MainGameCanvas.slotIndex % 4 == 3) {
                                    if (MainGameCanvas.stockTab) {
                                        MainGameCanvas.stockScrollX += 211;
                                    } else {
                                        MainGameCanvas.reserveScrollX += 211;
                                    }
                                }
                            }
                        }
                        // A focus resting on the last cell of any page but the first (index 7, 11,
                        // ...) scrolls the tab back by a further 211.
                        if (MainGameCanvas.slotIndex % 4 == 3 && MainGameCanvas.slotIndex != 3) {
                            if (MainGameCanvas.stockTab) {
                                MainGameCanvas.stockScrollX += 211;
                            } else {
                                MainGameCanvas.reserveScrollX += 211;
                            }
                        }
                        GameScreens.showScreen(28);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * メニューの選択位置を前後に移動。画面10では左右の列ごとに巡回する。
     * @param forward true=正方向, false=負方向
     */
    public static void moveSelection(boolean forward) {
        // i2, the size of the first column, matters only in state 10, where indexes 0..i2-1 and
        // i2..lastItemIndex form two columns and each column wraps within itself. i2 is 4, or 3
        // with the side or action menu open. Other states wrap over the whole list.
        int i = MainGameCanvas.selectedIndex;
        int i2 = 4;
        if (MainGameCanvas.currentState == 25) {
            i2 = 19;
        }
        if (MainGameCanvas.sideMenuOpen || MainGameCanvas.actionMenuOpen) {
            i2 = 3;
        }
        if (forward) {
            // Forward in state 10 with i2 4 and lastItemIndex 7: indexes 0 to 2 step up and 3
            // wraps to 0, while 4 to 6 step up and 7 wraps to 4. Outside state 10, the last index
            // wraps to 0.
            if (MainGameCanvas.selectedIndex < MainGameCanvas.lastItemIndex && (MainGameCanvas.currentState != 10 || (MainGameCanvas.selectedIndex != i2 - 1 && MainGameCanvas.currentState == 10))) {
                MainGameCanvas.selectedIndex++;
            } else if ((MainGameCanvas.selectedIndex < i2 && MainGameCanvas.currentState == 10) || MainGameCanvas.currentState != 10) {
                MainGameCanvas.selectedIndex = 0;
            } else {
                MainGameCanvas.selectedIndex = i2;
            }
        } else if (MainGameCanvas.selectedIndex > 0 && (MainGameCanvas.currentState != 10 || (MainGameCanvas.selectedIndex != i2 && MainGameCanvas.currentState == 10))) {
            // Backward in state 10, index 4 wraps to 7 and index 0 wraps to 3; in other states,
            // index 0 wraps to lastItemIndex.
            MainGameCanvas.selectedIndex--;
        } else if (MainGameCanvas.selectedIndex < i2 && MainGameCanvas.currentState == 10) {
            MainGameCanvas.selectedIndex = i2 - 1;
        } else {
            MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
        }
        // selectedItem follows the new index. A redraw is requested when the selected unit is
        // neither in battle nor busy; with no unit, when IgpInitializer is available; and
        // otherwise unless the focus landed on the last index.
        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
        if (Unit.selectedUnit != null) {
            if (!Unit.selectedUnit.isInBattle() && !Unit.selectedUnit.isBusy()) {
                GameScreens.showScreen(28);
            }
        } else if (IgpInitializer.isAvailable()) {
            GameScreens.showScreen(28);
        } else if (MainGameCanvas.selectedIndex != MainGameCanvas.lastItemIndex) {
            GameScreens.showScreen(28);
        }
    }

    static int slotY(int count, int index, boolean flag) {
        // Horizontal offset of cell index, the counterpart of slotX. Within one page it is the
        // column (index % columnsPerRow); past one page, with rowsPerPage 1, each index gets its
        // own column. A cell width of 60 puts index 2 at 130 plus the scroll.
        int base = flag ? MainGameCanvas.stockScrollX : MainGameCanvas.reserveScrollX;
        if (count <= MainGameCanvas.columnsPerRow * MainGameCanvas.rowsPerPage) {
            return ((index % MainGameCanvas.columnsPerRow) * (MainGameCanvas.cellWidth + 5)) + base;
        }
        return ((index / MainGameCanvas.rowsPerPage) * (MainGameCanvas.cellWidth + 5)) + base;
    }

    /**
     * 通常ショップ(1ページ6要素)の項目を描画。
     */
    static void drawShopList() {
        // Draws the normal shop: elements 55 to 102 of layout 8, forty-eight elements in eight
        // pages of six. Nothing is drawn in spell mode.
        if (Game.spellMode) {
            return;
        }
        for (int i = 55; i <= 102; i++) {
            int perPage = 6;
            // page is (i - 55) / 6, so element 70 is on page 2. gx is the number of units on hand
            // for the page: the stock plus ScreenFlow's slot count.
            int page = (i - 55) / perPage;
            int gx = BattleTownLogic.getUnitStock(page) + ScreenFlow.getSlotCount(page);
            int cashCost = GameLogic.getCost(page);
            int i3 = Game.unitCapacity;
            // Outside advanced mode, stage 4 caps the units used at 10 instead of
            // Game.unitCapacity.
            if (!ScreenFlow.isAdvancedMode() && Core.stage == 4) {
                i3 = 10;
            }
            switch (TextRenderer.getSlotValue(8, i, 0)) {
                case 1:
                    // A button is available when units are on hand or health exceeds the cost, the
                    // unit cap is not reached, the page is unlocked, and no cooldown runs while
                    // nothing is on hand. An available button is highlighted when it is the page's
                    // second element (selectedUnitType x 6 + 56).
                    if (gx <= 0 && GameLogic.getHealth() <= cashCost || Game.unitsUsed >= i3 || !GameLogic.isUnlocked(page) || Game.unitCooldown > 0 && gx <= 0) {
                        // An unavailable button is still drawn plain when health exceeds the cost,
                        // the cap has room, the page is unlocked and no cooldown runs; every other
                        // case draws it dimmed.
                        if (GameLogic.getHealth() > cashCost && Game.unitsUsed < i3 && GameLogic.isUnlocked(page) && Game.unitCooldown <= 0) {
                            TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, false, false, false, 0, 0);
                            break;
                        }
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(13)) {
                            if (page != 0) {
                                TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, false, true, false, 0, 0);
                                break;
                            }
                            TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, false, true, false, 0, 0);
                            break;
                        }
                        TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, false, true, false, 0, 0);
                        break;
                    }
                    TextRenderer.drawSlotExt(Graphics2.graphics, 8, i, i == Game.selectedUnitType * perPage + 56, false, false, 0, 0);
                    break;
                case 2:
                    // Overlays: with units on hand on an unlocked page, the overlay is dimmed only
                    // at the unit cap. With none on hand and the page usable, the third element of
                    // each page ((i - 57) % 6 == 0) is dimmed unless health exceeds the cost. In
                    // the remaining cases the overlay is dimmed.
                    if (gx > 0 && GameLogic.isUnlocked(page)) {
                        if (Game.unitsUsed < i3 && (Game.unitCooldown <= 0 || gx > 0)) {
                            TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                            break;
                        }
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, true, false, 0, 0);
                        break;
                    }
                    if (gx <= 0) {
                        if (GameLogic.isUnlocked(page) && Game.unitsUsed < i3 && Game.unitCooldown <= 0) {
                            if ((i - 57) % perPage == 0) {
                                if (GameLogic.getHealth() > cashCost) {
                                    TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                                    break;
                                }
                                TextRenderer.drawSlot(Graphics2.graphics, 8, i, true, false, 0, 0);
                                break;
                            }
                            TextRenderer.drawSlot(Graphics2.graphics, 8, i, false, false, 0, 0);
                            break;
                        }
                        if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(13)) {
                            if (GameLogic.isUnlocked(page)) {
                                TextRenderer.drawSlot(Graphics2.graphics, 8, i, true, false, 0, 0);
                                break;
                            }
                            TextRenderer.drawSlot(Graphics2.graphics, 8, i, true, false, 0, 0);
                            break;
                        }
                        TextRenderer.drawSlot(Graphics2.graphics, 8, i, true, false, 0, 0);
                    }
                    break;
                case 3:
                    // Text: an even element with units on hand shows "x" and the count, then skips
                    // the next two elements (i += 2 plus the loop's i++). An odd element shows the
                    // cost.
                    if (i % 2 != 1 && gx > 0) {
                        MainGameCanvas.drawTextAt(Graphics2.graphics, new StringBuffer().append("x ").append(gx).toString(), 8, i, true, 0, 0);
                        i += 2;
                        break;
                    }
                    if (i % 2 == 1) {
                        MainGameCanvas.drawText(Graphics2.graphics, new StringBuffer().append("").append(cashCost).toString(), 8, i);
                    }
                    break;
                default:
                    break;
            }
        }
        // Draws one dot per normal page. Elements 138 and 139 appear only with more than one page
        // and not on stage type 13.
        drawPageDots(MainGameCanvas.shopPage, MainGameCanvas.lastNormalPage + 1, 0, 10);
        if (!ScreenFlow.isStageType(13) && MainGameCanvas.lastNormalPage > 0) {
            TextRenderer.drawSlot(Graphics2.graphics, 8, 138, false, false, 0, 0);
            TextRenderer.drawSlot(Graphics2.graphics, 8, 139, false, false, 0, 0);
        }
    }

    public static void handleActionInput() {
        // Input handler for currentState 10, a two-column menu: actions 1 and 4 move within a
        // column, and actions 2 and 3 jump between columns through moveHorizontalPage.
        MainGameCanvas.softkeyMode = 7;
        if (MainGameCanvas.pressedAction != -1) {
            MainGameCanvas.keyRepeatAllowed = false;
            switch (MainGameCanvas.pressedAction) {
                case 1:
                    moveSelection(false);
                    return;
                case 2:
                    moveHorizontalPage(false);
                    return;
                case 3:
                    moveHorizontalPage(true);
                    return;
                case 4:
                    moveSelection(true);
                    return;
                case 5:
                    // Action 5 acts according to selectedItem. Items 5 and 15 set nextScreen 4,
                    // with return screens 11 and 25. Items 19 and 13 set nextScreen 2, with
                    // dialogs 39 and 73. Item 11 goes to state 34, item 9 to state 18 and item 7
                    // to state 33, and item 3 starts IgpInitializer when it is pending. A redraw
                    // follows in every case.
                    if (MainGameCanvas.selectedItem == 5) {
                        MainGameCanvas.nextScreen = 4;
                        MainGameCanvas.returnScreen = 11;
                    } else if (MainGameCanvas.selectedItem == 19) {
                        MainGameCanvas.nextScreen = 2;
                        MainGameCanvas.showDialog(39, -1, 0, 2);
                    } else if (MainGameCanvas.selectedItem == 15) {
                        MainGameCanvas.nextScreen = 4;
                        MainGameCanvas.returnScreen = 25;
                    } else if (MainGameCanvas.selectedItem == 13) {
                        MainGameCanvas.nextScreen = 2;
                        MainGameCanvas.showDialog(73, -1, 0, 2);
                    } else if (MainGameCanvas.selectedItem == 1) {
                        try {
                            // Item 1 starts a BackgroundTask thread and then blocks this thread
                            // for one second; an exception from either step is swallowed.
                            new Thread(new BackgroundTask()).start();
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                    } else if (MainGameCanvas.selectedItem == 11) {
                        GameFlowController.changeState(34);
                    } else if (MainGameCanvas.selectedItem == 9) {
                        GameScreens.resetActiveSlot();
                        GameScreens.showScreen(28);
                        GameFlowController.changeState(18);
                    } else if (MainGameCanvas.selectedItem == 3) {
                        if (IgpInitializer.isPending()) {
                            IgpInitializer.start();
                        }
                    } else if (MainGameCanvas.selectedItem == 7) {
                        GameFlowController.changeState(33);
                    }
                    GameScreens.showScreen(28);
                    return;
                case 6:
                    // Action 6 clears busy and sets nextScreen 4, returning to screen 14. When a
                    // unit is selected and menuSet is 0 to 2, it also rebuilds that menu focused
                    // on its last entry, or on its first on stage 52.
                    MainGameCanvas.busy = false;
                    MainGameCanvas.nextScreen = 4;
                    MainGameCanvas.returnScreen = 14;
                    GameScreens.showScreen(28);
                    if (MainGameCanvas.menuSet < 0 || Unit.selectedUnit == null) {
                        return;
                    }
                    switch (MainGameCanvas.menuSet) {
                        case 0:
                            MainGameCanvas.menuItems = new int[]{4, 1};
                            break;
                        case 1:
                            MainGameCanvas.menuItems = new int[]{14, 11, 8};
                            break;
                        case 2:
                            MainGameCanvas.menuItems = new int[]{27, 24, 21, 18};
                            break;
                    }
                    MainGameCanvas.lastItemIndex = MainGameCanvas.menuItems.length - 1;
                    MainGameCanvas.selectedIndex = MainGameCanvas.lastItemIndex;
                    if (Core.stage == 52) {
                        MainGameCanvas.selectedIndex = 0;
                    }
                    MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
                    return;
                case 7:
                    // Action 7 sets nextScreen 2 and opens dialog 39, as item 19 does.
                    MainGameCanvas.nextScreen = 2;
                    MainGameCanvas.showDialog(39, -1, 0, 2);
                    GameScreens.showScreen(28);
                    return;
                default:
                    return;
            }
        }
    }

    public static void handleBackInput() {
        // Input handler for currentState 5: action 5 or 7 requests 1.
        MainGameCanvas.softkeyMode = 2;
        if (MainGameCanvas.pressedAction != -1) {
            switch (MainGameCanvas.pressedAction) {
                case 5:
                case 7:
                    MainGameCanvas.pendingAction = 1;
                    return;
                default:
                    return;
            }
        }
    }

    public static void handleSubmitInput() {
        // Input handler for currentState 24: action 5 requests 10.
        MainGameCanvas.softkeyMode = 23;
        if (MainGameCanvas.pressedAction != -1) {
            switch (MainGameCanvas.pressedAction) {
                case 5:
                    MainGameCanvas.pendingAction = 10;
                    return;
                default:
                    return;
            }
        }
    }

    public static boolean isActionHeld() {
        // Keys 11 and 5 are the codes that getKeyAction maps to action 5.
        return Graphics2.isKeyHeld(11) || Graphics2.isKeyHeld(5);
    }

    static int getSlotIcon(int index, boolean flag) {
        // Returns the unit count of a slot, from the stock list when flag is true and from the
        // reserve list otherwise. The drawing code uses it for the "X" count label, and
        // handleSecondaryInput tests it for 0.
        if (flag) {
            return BattleTownLogic.getUnitStock(index);
        }
        return BattleTownLogic.getUnitCount(index);
    }

    /**
     * 通常ショップの全要素を画面外へ移し、選択ページの6要素だけを元の位置に戻す。
     */
    static void applyLowerPage(int page) {
        // Same paging as applyTopPage, for the normal shop: all forty-eight elements are moved
        // past the screen, then the six elements of the chosen page take page 0's positions; page
        // 3 puts elements 73 to 78 where elements 55 to 60 were. Unlike applyTopPage, this leaves
        // the selected unit type to the caller.
        for (int i = 55; i <= 102; i++) {
            MainGameCanvas.frames[8][i][2] = (short) (MainGameCanvas.screenWidth + MainGameCanvas.hiddenOffsetX);
            MainGameCanvas.frames[8][i][3] = (short) (MainGameCanvas.screenHeight + MainGameCanvas.hiddenOffsetY);
        }
        int i2 = 6;
        int i3 = 55 + (page * i2);
        for (int i4 = 0; i4 < i2; i4++) {
            MainGameCanvas.frames[8][i3 + i4][2] = MainGameCanvas.originalFrames[8][55 + i4][2];
            MainGameCanvas.frames[8][i3 + i4][3] = MainGameCanvas.originalFrames[8][55 + i4][3];
        }
    }

    static boolean isOptionEnabled() {
        // Returns false on every call.
        return false;
    }

    /**
     * 2段のメニューで上下の段を切り替える(4項目単位)。
     */
    public static void moveHorizontalPage(boolean forward) {
        // Jumps between the two columns of a four-row menu by adding or subtracting 4.
        int i = MainGameCanvas.selectedIndex;
        if (forward) {
            // Moves forward only from indexes 0 to 3, and index 1 moves only when IgpInitializer
            // is available. A target past lastItemIndex is undone: with lastItemIndex 6, index 3
            // would become 7, so it stays 3.
            if (MainGameCanvas.selectedIndex < 4) {
                if (MainGameCanvas.selectedIndex == 1) {
                    if (IgpInitializer.isAvailable()) {
                        MainGameCanvas.selectedIndex += 4;
                    }
                } else {
                    MainGameCanvas.selectedIndex += 4;
                }
                if (MainGameCanvas.selectedIndex >= MainGameCanvas.lastItemIndex + 1) {
                    MainGameCanvas.selectedIndex = i;
                }
                if (MainGameCanvas.selectedIndex != i) {
                    GameScreens.showScreen(28);
                }
            }
        } else if (MainGameCanvas.selectedIndex > 3) {
            // Moves backward only from index 4 and up, and a result still above 3 (from index 8 or
            // more) is undone. Index 5 becomes 1.
            MainGameCanvas.selectedIndex -= 4;
            if (MainGameCanvas.selectedIndex > 3) {
                MainGameCanvas.selectedIndex = i;
            }
            if (MainGameCanvas.selectedIndex != i) {
                GameScreens.showScreen(28);
            }
        }
        // selectedItem is refreshed from the final index whether or not the focus moved, while a
        // redraw is requested only when it moved.
        MainGameCanvas.selectedItem = MainGameCanvas.menuItems[MainGameCanvas.selectedIndex];
    }

    public static void onTickEmpty() {
    }

    /**
     * カーソルが許容範囲外ならフラグを立てて true を返す。
     */
    public static boolean isCameraOutOfBounds() {
        // All four bounds are inclusive, so a cursor exactly on maxX is inside.
        if (MainGameCanvas.cursorX >= MainGameCanvas.cursorBounds[0] && MainGameCanvas.cursorY >= MainGameCanvas.cursorBounds[1] && MainGameCanvas.cursorX <= MainGameCanvas.cursorBounds[2] && MainGameCanvas.cursorY <= MainGameCanvas.cursorBounds[3]) {
            return false;
        }
        // This method sets cursorClamped but never clears it.
        MainGameCanvas.cursorClamped = true;
        return true;
    }

    /**
     * Reads the frame's keys and touch, which Graphics2 latches at the start of each frame. The
     * game key pressed since the last frame becomes pressedAction (-1 for none), and
     * dispatchScreen hands it to the handler of the current state's screen; a handler that picks
     * a layout element puts it in pendingAction, where getSlotValue and isSelectPressed find it
     * on this frame.
     */
    public static void updateInput() {
        // pendingAction is cleared first, so a choice recorded on an earlier frame cannot be taken
        // again on this one.
        MainGameCanvas.pendingAction = -1;
        MainGameCanvas.pressedAction = getKeyAction(Graphics2.getLastKey());
        // A held key repeats (every third frame, see handleSlotNavInput) once no new key came.
        MainGameCanvas.keyRepeatAllowed = MainGameCanvas.pressedAction == -1 && Graphics2.getPressedDirection() != 0;
        // pointerPressed is true only on the frame the touch goes from up to down, because
        // pointerDown still holds last frame's state when it is compared.
        MainGameCanvas.pointerPressed = Graphics2.touchHeld && !MainGameCanvas.pointerDown;
        MainGameCanvas.pointerDown = Graphics2.touchHeld;
        // A key or a touch has the screens that draw their panel once (panelDrawn) draw it again.
        if (!canSkipRedraw()) Game.panelDrawn = false;
        // The handler runs last, after pressedAction, keyRepeatAllowed and the pointer flags for
        // this frame are set.
        dispatchScreen();
    }

    /**
     * The screen action of a game key (LevelLoader.registerIcons maps the device keys): 1 up,
     * 2 left, 3 right, 4 down, 5 fire (the arrows or keys 2, 4, 6, 8 and 5), 6 the right soft
     * key (back), 7 the left one, 8 and 21 the keys * and # (page back and on), 20 the key 0
     * (the town's action menu) and 10 the space key; -1 for any other key.
     */
    static int getKeyAction(int p_Key) {
        // Two device codes feed each of actions 1 to 5, and one code feeds each of the other
        // actions; 0 and every unlisted code give -1.
        switch (p_Key) {
            case 1:
            case 8:
                return 1;
            case 3:
            case 10:
                return 2;
            case 4:
            case 12:
                return 3;
            case 2:
            case 14:
                return 4;
            case 5:
            case 11:
                return 5;
            case 19:
                return 6;
            case 18:
                return 7;
            case 16:
                return 8;
            case 17:
                return 21;
            case 6:
                return 20;
            case 59:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * True on the frame the focused element is chosen: a key picked it (pendingAction), or the
     * screen was tapped.
     */
    static boolean isSelectPressed() {
        return MainGameCanvas.pendingAction != -1 || isPointerReleased();
    }

    /**
     * True on the frame the pointer was lifted. Graphics2 reports a tap as touch state 5, as it
     * does the fire key, so a key pressed this frame rules it out.
     */
    static boolean isPointerReleased() {
        return Graphics2.getTouchState() == 5 && Graphics2.getLastKey() == 0;
    }

    /** True while the pointer is down, or on the frame the fire key presses (isPressed). */
    static boolean isHeld() {
        return Graphics2.touchHeld || isPressed();
    }

    /**
     * True on the frame the pointer went down, or the fire key that no screen took (it presses
     * at the town's cursor).
     */
    static boolean isPressed() {
        return MainGameCanvas.pointerPressed || MainGameCanvas.pressedAction == 5 && MainGameCanvas.pendingAction == -1;
    }

    /** True while the pointer is down and moved since the last frame. */
    static boolean isPointerMoved() {
        return Graphics2.touchHeld && GameScreens.isDragging();
    }

    /**
     * True when the screen drawn last may stay: no key, no touch and no interruption came
     * since then.
     */
    static boolean canSkipRedraw() {
        return !Graphics2.interrupted && !isNavActive() && !Graphics2.touchHeld && Graphics2.getTouchState() == 0;
    }

    /** True when the pointer lies on the map (the field), not past its edge. */
    static boolean isInsideField() {
        // The pointer is in screen pixels, and adding the camera offset turns it into map
        // coordinates; pointerX 10 with cameraX 100 tests 110 against 0..mapWidth - 1.
        int t_X = MainGameCanvas.pointerX + MainGameCanvas.cameraX;
        int t_Y = MainGameCanvas.pointerY + MainGameCanvas.cameraY;
        return t_X >= 0 && t_X < MainGameCanvas.mapWidth && t_Y >= 0 && t_Y < MainGameCanvas.mapHeight;
    }

    /**
     * Draws the cursor the keys move over the town (handleCameraPan), at its place on the
     * screen as updateViewport computes it; a touch screen has none.
     */
    static void drawCursor() {
        if (isTouchEnabled() || !canControlCamera()) {
            return;
        }
        // Subtracting the rounded camera from the cursor's map position gives its screen position,
        // and a 10 x 10 white outline is drawn centred on that point.
        int t_X = MainGameCanvas.cursorX - ((MainGameCanvas.cameraX + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift);
        int t_Y = MainGameCanvas.cursorY - ((MainGameCanvas.cameraY + (1 << (Settings.fixedShift - 1))) >> Settings.fixedShift);
        Graphics2.setColor(0xFFFFFF);
        Graphics2.drawRect(t_X - 5, t_Y - 5, 10, 10);
    }
}
