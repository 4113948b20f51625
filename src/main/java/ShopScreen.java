/*
 * Runs the in-game shop, the premium-currency store and the action panel of a selected unit, all
 * as static methods over shared fields in GameEngine. The shop (state 19) enters through
 * handleMode: mode 1 reads input, sending it to confirmSelection while an action panel is pending,
 * to handleMenuSelection while a dialog is shown, and to handleMainMenu otherwise; mode 2 paints
 * the same layers in that priority. The store (state 26) runs through enterMode, which polls the
 * billing object in handlePurchaseState and moves between store sub-states with setSubState.
 * Dialogs open through goToScreen and close through resetPendingState, and cost prompts open
 * through showPendingMessage and close through clearPendingAction. The paint code redraws a region
 * only when its dirty flag or a cleared screenDrawn asks for it, so every state change here sets
 * those flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state; each method reads and writes static fields of GameEngine, Unit and
 * Core, so the order in which the frame loop calls update and paint decides what a paint sees.
 */
public class ShopScreen {
	/**
	 * Dialogs 204 and 291 are the ones handleMenuSelection answers by going back to state 0, so
	 * they get their own branch there.
	 */
	static boolean isSpecialScreen() {
		return GameEngine.dialogId == 204 || GameEngine.dialogId == 291;
	}

	/**
	 * Called when the shop is entered (handleMode mode 0). The layer copy is reset first, so the
	 * tab and grid sizes below are read from fresh layout values.
	 */
	static void prepareLayout() {
		TextRenderer.resetLayerCopy(4);
		initLayoutRects();
		initGridLayout();
	}

	/**
	 * Only acts in tutorial stage type 3. It reads the tutorial tab's slot (39 plus 3 per tab),
	 * adds half of its field 6 and the current tabOffset to its field 3, and compares that with
	 * the same midpoint of slot 45. If the tab lies before slot 45 it plays animation 10, and if
	 * after it plays 12, then moves the cursor there. In both cases the position is clamped to the
	 * vertical span of element 36. Equal positions move nothing.
	 */
	static void scrollToSelection() {
		if (ScreenFlow.isStageType(3)) {
			int slotX = TextRenderer.getBackupValue(4, 39 + GameEngine.tutorialTab * 3, 2);
			int pos = TextRenderer.getBackupValue(4, 39 + GameEngine.tutorialTab * 3, 3)
					+ TextRenderer.getBackupValue(4, 39 + GameEngine.tutorialTab * 3, 6) / 2 + GameEngine.tabOffset;
			int target = TextRenderer.getBackupValue(4, 45, 3) + TextRenderer.getBackupValue(4, 45, 6) / 2;
			GameEngine.getElementRect(GameEngine.tempRect, 4, 36);
			// Element 36 is the tab strip; its top and its top plus height bound the cursor, so
			// the pointer never leaves the strip.
			int min = GameEngine.tempRect[1];
			int max = GameEngine.tempRect[1] + GameEngine.tempRect[3];
			if (pos < target) {
				if (pos < min)
					pos = min;
				ScreenFlow.playAnim(10);
				ScreenFlow.moveCursor(slotX, pos + 0);
			} else if (pos > target) {
				if (pos > max)
					pos = max;
				ScreenFlow.playAnim(12);
				ScreenFlow.moveCursor(slotX, pos - 0);
			}
		}
	}

	/**
	 * True while a dialog opened by goToScreen is up. handleMode and enterMode then send input to
	 * handleMenuSelection and paint with drawDialog2 until resetPendingState clears the flag.
	 */
	static boolean isTransitionPending() {
		return GameEngine.dialogShown;
	}

	/**
	 * Callers check and deduct the price before calling this, so it only starts the selected
	 * unit's action.
	 */
	static void consumeSelectedItem() {
		Unit.selectedUnit.activate();
	}

	/**
	 * Finds the first pack whose amount reaches the value, then steps back two rows, clamping at
	 * 0. With amounts {100, 500, 1200, 2500} and value 1000, the loop stops at index 2 and returns
	 * 0. With value 3000 it runs to packCount (4) and returns 2. handlePurchaseState multiplies
	 * the result by 90 px to pre-scroll the pack list.
	 */
	public static int findPackIndex(int value) {
		int index;
		for (index = 0; index < GameEngine.packCount && GameEngine.packAmounts[index] < value; ++index)
			;
		if (index < 2)
			return 0;
		return index - 2;
	}

	/**
	 * Reads the five-digit code keypad on layer 37. The button range reaches slot 44 when the
	 * billing type string equals "cc_2d" and slot 41 otherwise, so buttons 42 to 44 exist only for
	 * that type.
	 */
	static void handleCodeEntry() {
		GloftTCMP instance = GloftTCMP.instance;
		boolean equals = ((Graphics2) GloftTCMP.game).getBillingType(0).equals("cc_2d");
		if (equals)
			GameEngine.buttonSelection = GameScreens.getSlotValue(37, 0, 44);
		else
			GameEngine.buttonSelection = GameScreens.getSlotValue(37, 0, 41);
		boolean pressed = MenuLogic.isSelectPressed();
		// When GameFlowController.isFeatureDisabled() is true, the frame counts as a press of
		// button 2, which clears the code and closes the keypad.
		if (GameFlowController.isFeatureDisabled()) {
			pressed = true;
			GameEngine.buttonSelection = 2;
		}
		// Any press first calls showScreen(28), then acts on the button. Each branch leaves
		// codeLength between 0 and 5, which keeps codeDigits indexes in range.
		if (pressed) {
			GameScreens.showScreen(28);
			// Buttons 6 to 14 are digits 1 to 9 through (selection - 6) % 10 + 1; for example
			// button 6 gives 1 and button 14 gives 9. Button 15 writes 0. Input is ignored once
			// five digits are held.
			if (GameEngine.buttonSelection >= 6 && GameEngine.buttonSelection <= 15 && GameEngine.codeLength < 5) {
				if (GameEngine.buttonSelection == 15)
					GameEngine.codeDigits[GameEngine.codeLength] = 0;
				else
					GameEngine.codeDigits[GameEngine.codeLength] = (byte) ((GameEngine.buttonSelection - 6) % 10 + 1);
				++GameEngine.codeLength;
			} else if (GameEngine.buttonSelection == 17 && GameEngine.codeLength > 0) {
				--GameEngine.codeLength;
				GameEngine.codeDigits[GameEngine.codeLength] = -1;
			} else if (GameEngine.buttonSelection == 42) {
				if (equals) {
					GameScreens.showScreen(28);
					goToScreen(479);
				}
			} else if (GameEngine.buttonSelection == 16) {
				for (int i = 0; i < 5; ++i) {
					GameEngine.codeDigits[i] = -1;
					GameEngine.codeLength = 0;
				}
				// The early return keeps codeEntryActive true, so the keypad stays up behind
				// dialog 516.
				if (Graphics2.getBillingMode() == 7) {
					goToScreen(516);
					return;
				}
				GloftTCMP instance1 = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).resetBilling();
				GameEngine.codeEntryActive = false;
			} else if (GameEngine.buttonSelection == 2) {
				for (int i = 0; i < 5; ++i) {
					GameEngine.codeDigits[i] = -1;
					GameEngine.codeLength = 0;
				}
				GameEngine.codeEntryActive = false;
				// Layer 37 is reset so its buttons start unhighlighted the next time the keypad
				// opens. Only the "cc_2d" billing type also leaves the state.
				TextRenderer.resetLayerCopy(37);
				if (equals)
					GameFlowController.popAndChangeState();
			} else if (GameEngine.buttonSelection == 40) {
				// Submit needs all five digits; a shorter code opens dialog 448 and keeps the
				// digits entered so far.
				String digits = "";
				if (GameEngine.codeLength < 5) {
					goToScreen(448);
					GameEngine.buttonSelection = -1;
					return;
				}
				// Digits are joined in order and then cleared. Integer.parseInt drops leading
				// zeros: 0,1,2,3,4 gives "01234", which parses to 1234. A false result from
				// submitCode opens dialog 249.
				for (int i = 0; i < 5; ++i) {
					if (GameEngine.codeDigits[i] != -1)
						digits = new StringBuffer().append(digits).append(GameEngine.codeDigits[i]).toString();
					GameEngine.codeDigits[i] = -1;
				}
				GameEngine.codeLength = 0;
				int parsed = Integer.parseInt(digits);
				GloftTCMP instance2 = GloftTCMP.instance;
				if (!((Graphics2) GloftTCMP.game).submitCode(parsed))
					goToScreen(249);
			}
			// Reset after every handled press so the same button is not acted on again next frame.
			GameEngine.buttonSelection = -1;
		}
	}

	/**
	 * Returns true when the limit at the headquarters' level equals the current count
	 * for this type and row. Type 4 reads its limit from the slot value, row 4 of type 3 uses the
	 * score, and every other case uses the card value.
	 */
	static boolean isAtMaxCount(int type, int row) {
		int lookedUp = lookupValue(type, row, BattleTownLogic.refreshCapacity() - 1);
		int limit;
		if (type == 4)
			limit = BattleTownLogic.getSlotValue(row);
		else if (type == 3 && row == 4)
			limit = GameLogic.getScore();
		else
			limit = BattleTownLogic.getCardAt(type, row);
		// Equality means the limit is reached. canAfford needs the looked-up value to be strictly
		// greater, and describeItem shows label 240 when this returns true.
		return lookedUp == limit;
	}

	/**
	 * Keeps the lifetime premium total in record "Cash_Save" as one 4-byte int. Saving writes the
	 * current totalCash. Loading with no record sets it to 0. reset() loads it, and setSubState(6)
	 * saves it right after adding a purchase.
	 */
	public static void persistCash(boolean save) {
		if (save) {
			byte[] bytes = new byte[4];
			Graphics2.writeInt(bytes, 0, GameEngine.totalCash);
			SaveManager.writeRecord("Cash_Save", bytes);
		} else {
			byte[] bytes = Graphics2.readRecord("Cash_Save");
			if (bytes == null)
				GameEngine.totalCash = 0;
			else
				GameEngine.totalCash = Graphics2.readInt(bytes, 0);
		}
	}

	/**
	 * Paints the selected unit's panel on layer 5 while the panel is open (isBuyPending) and the
	 * move menu is not (isPurchaseActive). The title text is skipped while a yes/no dialog is
	 * open.
	 */
	static void updateCashScreen() {
		if (isBuyPending() && !isPurchaseActive()) {
			if (!GameFlowController.isGameplayActive())
				return;
			if (!GameEngine.dialogOpen) {
				// The title's label id comes from a different table per unit. Unit type 5 reads
				// cost table (0, 0). Wall kinds read column 0 of their wallItems row. All other
				// kinds map their unit type through itemTable to an item type and row, then read
				// the table entry at upgrade column 0. A -1 anywhere leaves the title empty.
				int unitType = Unit.selectedUnit.stats[0];
				int cost;
				if (unitType == 5)
					cost = BattleTownLogic.getCostTable(0, 0);
				else if (Unit.selectedUnit.isWallKind())
					cost = getItemField(findItemSlot(unitType), 0);
				else {
					int itemType = getItemType(unitType);
					int slotValue = findSlotValue(unitType);
					int mapped = BattleTownLogic.mapUpgradeIndex(itemType, 0);
					if (itemType == -1 || itemType == -1 || mapped == -1)
						cost = -1;
					else
						cost = BattleTownLogic.getTableEntry(itemType, slotValue, mapped, 0);
				}
				String label = "";
				if (cost != -1)
					label = SaveManager.getLabel(cost);
				// Units whose range exceeds 1 get " (label 45 level)" appended, with the level
				// shown as at least 1; level 0 prints as 1.
				if (Unit.selectedUnit.getRange() > 1) {
					int level = Unit.selectedUnit.getLevel();
					label = new StringBuffer().append(label).append(" (").append(SaveManager.getLabel(45)).append(" ")
							.append(level < 1 ? 1 : level).append(")").toString();
				}
				GameEngine.drawText(Graphics2.screenGraphics, label, 5, 35);
			}
			// Busy units show the countdown panel and wall kinds show their price panel. Every
			// other unit gets 2 to 4 action buttons.
			if (Unit.selectedUnit.isActive2())
				drawStatusBar();
			else if (Unit.selectedUnit.isWallKind())
				drawItemDetail();
			else {
				int first = 0;
				int second = -1;
				int third = -1;
				int fourth = -1;
				// panelLayout is the button count minus 2 (set by populateSlots). first is the
				// number of rows. second, third and fourth are the first row's button, icon and
				// text slots, and each later row adds 3. For layout 1 that gives rows (8, 9, 10),
				// (11, 12, 13) and (14, 15, 16).
				switch (GameEngine.panelLayout) {
				case 0:
					first = 2;
					second = 1;
					third = 2;
					fourth = 3;
					GameEngine.drawItem(5, 0);
					ScreenFlow.drawRange(Graphics2.screenGraphics, 5, 33, 34);
					break;

				case 1:
					first = 3;
					second = 8;
					third = 9;
					fourth = 10;
					GameEngine.drawItem(5, 7);
					if (Core.stage == 25 && Unit.selectedUnit != null && Unit.selectedUnit.isDepotKind())
						GameEngine.drawItem(3, 91);
					ScreenFlow.drawRange(Graphics2.screenGraphics, 5, 33, 34);
					break;

				case 2:
					first = 4;
					second = 18;
					third = 19;
					fourth = 20;
					GameEngine.drawItem(5, 17);
					ScreenFlow.drawRange(Graphics2.screenGraphics, 5, 33, 34);
					break;

				default:
					break;
				}

				int rowCount = 3;
				for (int row = 0; row < first; ++row) {
					boolean selected = false;
					int rowA = second + 3 * row;
					int rowB = third + 3 * row;
					int rowC = fourth + 3 * row;
					// In tutorial stage types 7, 11 and 15, the row whose icon value matches the
					// action icon that stage points at is drawn as selected, so the player sees
					// which button to press.
					if (ScreenFlow.isStageType(7) || ScreenFlow.isStageType(11) || ScreenFlow.isStageType(15)) {
						short value = TextRenderer.getSlotValue(5, rowB, 7);
						if (ScreenFlow.isStageType(7) && value == GameEngine.actionIcons[28]
								|| ScreenFlow.isStageType(11) && value == GameEngine.actionIcons[37]
								|| ScreenFlow.isStageType(15) && value == GameEngine.actionIcons[22])
							selected = true;
					}
					GameEngine.drawButton(5, rowA, GameEngine.focusId == rowA, selected);
					GameEngine.drawItem(5, rowB);
					TextRenderer.showText(5, rowC);
				}
				// Slots 51 and 52 are the tutorial markers, drawn only when the stage's target
				// unit is the one selected.
				GameEngine.drawItem(5, 30);
				if (ScreenFlow.isStageType(11) && Core.stageTarget == Unit.selectedUnit)
					GameEngine.drawItem(5, 51);
				else if ((ScreenFlow.isStageType(7) || ScreenFlow.isStageType(15))
						&& Core.stageTarget == Unit.selectedUnit)
					GameEngine.drawItem(5, 52);
			}
			return;
		}
	}

	/**
	 * True while a drag offset is non-zero and MenuLogic.isOptionEnabled() is false. handleMode
	 * then repaints the shop every frame.
	 */
	static boolean isDisabledItemPanel() {
		return (GameEngine.dragX != 0 || GameEngine.dragY != 0) && !MenuLogic.isOptionEnabled();
	}

	/**
	 * Confirm button (31) of the move menu. In tutorial stage 14 the touched button is recorded
	 * for the stage check when the target unit is selected.
	 */
	static void useItemAction() {
		if (ScreenFlow.isStageType(14) && Core.stageTarget == Unit.selectedUnit)
			Core.pressedButton = GameEngine.touchSelection;
		// A guarded unit must fit where it stands, or message 119 is shown. With rank above 0 it
		// is placed, and if it then becomes busy a helper is spawned after screens 28 and 20, with
		// about 100 ms of sleep between them. With rank 0 the prompt for action 199 opens instead.
		if (Unit.selectedUnit.isGuarded()) {
			if (!Unit.selectedUnit.canOccupy(Unit.selectedUnit.posX, Unit.selectedUnit.posY)) {
				GameScreens.showScreen(22);
				GameLogic.showMessage(119, 0);
				return;
			}
			if (GameLogic.getRank() > 0) {
				Unit.selectedUnit.handleTouch(true);
				if (Unit.selectedUnit.isActive2()) {
					GameScreens.showScreen(28);
					try {
						Thread.sleep(50L);
					} catch (Exception exception) {
					}
					try {
						Thread.sleep(50L);
					} catch (Exception exception) {
					}
					GameScreens.showScreen(20);
					Unit.spawnHelper(Unit.selectedUnit);
				}
			} else {
				GameScreens.showScreen(22);
				showPendingMessage(199, -1, -1);
			}
		} else
			Unit.selectedUnit.handleTouch(true);
	}

	/**
	 * Reads the store's front menu (layer 38, buttons 5 to 12). Button 11 leaves, and is also
	 * forced when isFeatureDisabled() is true.
	 */
	static void handleMenuInput() {
		GameEngine.buttonSelection = GameScreens.getSlotValue(38, 5, 12);
		boolean pressed = MenuLogic.isSelectPressed();
		if (GameFlowController.isFeatureDisabled()) {
			pressed = true;
			GameEngine.buttonSelection = 11;
		}
		if (pressed)
			switch (GameEngine.buttonSelection) {
			case 9:
				GameScreens.showScreen(28);
				goToScreen(479);
				break;

			// Button 5 opens the code keypad with an empty buffer and focus on the keypad's
			// top-left key. From then on enterMode sends input to handleCodeEntry.
			case 5:
				GameScreens.showScreen(28);
				for (int i = 0; i < 5; ++i) {
					GameEngine.codeDigits[i] = -1;
					GameEngine.codeLength = 0;
				}
				GameEngine.codeEntryActive = true;
				GameEngine.keypadRow = 0;
				GameEngine.keypadColumn = 0;
				GameEngine.focusId = GameEngine.keypadLayout[GameEngine.keypadRow][GameEngine.keypadColumn];
				break;

			case 7:
				GameScreens.showScreen(28);
				goToScreen(39);
				GameEngine.buttonSelection = -1;
				break;

			case 11:
				GameScreens.showScreen(28);
				GameFlowController.popAndChangeState();
				break;

			default:
				break;
			}
	}

	/**
	 * Paints the keypad. Key labels for slots 23 to 32 come from (i - 23 + 1) % 10, so they read 1
	 * to 9 and slot 32 reads 0. The five entry slots 35 to 39 show codeDigits, and a -1 entry
	 * stays blank.
	 */
	static void drawCodeEntry() {
		SaveManager.drawFrame(Integer.MIN_VALUE, -1);
		GloftTCMP instance = GloftTCMP.instance;
		boolean equals = ((Graphics2) GloftTCMP.game).getBillingType(0).equals("cc_2d");
		GameScreens.drawColumn(Graphics2.screenGraphics, 37, 0, 39, GameEngine.focusId, true);
		for (int i = 23; i <= 32; ++i)
			GameEngine.drawText(Graphics2.screenGraphics,
					new StringBuffer().append((i - 23 + 1) % 10).append("").toString(), 37, i);
		for (int i = 35; i <= 39; ++i) {
			int slot = i - 35;
			if (GameEngine.codeDigits[slot] >= 0)
				GameEngine.drawText(Graphics2.screenGraphics,
						new StringBuffer().append(GameEngine.codeDigits[slot]).append("").toString(), 37, i);
		}
		// The extra buttons 42 and 43 are drawn only for the "cc_2d" billing type, matching the
		// wider range handleCodeEntry reads.
		if (equals)
			GameScreens.drawColumn(Graphics2.screenGraphics, 37, 42, 43, GameEngine.buttonSelection, true);
		GameScreens.drawColumn(Graphics2.screenGraphics, 37, 40, 41, GameEngine.buttonSelection, true);
	}

	/**
	 * Empties the code buffer. handlePurchaseState calls it when the pack list first loads.
	 */
	public static void clearEntryBuffer() {
		for (int i = 0; i < 5; ++i)
			GameEngine.codeDigits[i] = -1;
		GameEngine.codeLength = 0;
	}

	// Converts an amount into premium currency using the tier whose threshold the count reaches.
	static int computeCost(int type, int amount, int count) {
		// Types 0 and 1 use tier table 0, type 3 uses tier table 1, and every other type costs 0.
		// Each table holds (threshold, divisor) pairs, which are scanned from the last pair down.
		// The first pair whose threshold the count reaches is used, and pair 0 is the fallback.
		// The quotient is rounded up. For example, with pairs {0, 10, 1000, 20}, count 1500 and
		// amount 45, the second pair gives 45 / 20 = 2 with remainder 5, so the result is 3.
		int result = 0;
		int tier = -1;
		if (type == 0 || type == 1)
			tier = 0;
		else if (type == 3)
			tier = 1;
		if (tier >= 0) {
			int steps = GameEngine.costTiers[tier].length / 2;
			for (int step = steps - 1; step >= 0; --step)
				if (count >= GameEngine.costTiers[tier][step * 2 + 0] || step == 0) {
					int divisor = GameEngine.costTiers[tier][step * 2 + 1];
					int quotient = amount / divisor;
					if (amount % divisor != 0)
						return quotient + 1;
					return quotient;
				}
		}
		return result;
	}

	/**
	 * True while saveSlotAction has the selected unit's panel open.
	 */
	static boolean isBuyPending() {
		return GameEngine.unitPanelOpen;
	}

	/**
	 * Closing the panel drops its layout and action list, so populateSlots rebuilds both next
	 * time.
	 */
	static void resetSelection() {
		GameEngine.panelLayout = -1;
		GameEngine.panelActions = null;
	}

	/**
	 * Index of the unit type in wallTypes, which is also the row for getItemField, or -1 when the
	 * type is not listed.
	 */
	static int findItemSlot(int value) {
		for (int i = 0; i < GameEngine.wallTypes.length; ++i)
			if (value == GameEngine.wallTypes[i])
				return i;
		return -1;
	}

	public static boolean isPurchaseActive() {
		return GameEngine.purchaseActive;
	}

	/**
	 * Feeds each part in array order to GameEngine.replaceToken. A null array returns the text
	 * unchanged.
	 */
	static String fillPlaceholders(String text, String[] parts) {
		if (parts != null)
			for (int i = 0; i < parts.length; ++i)
				text = GameEngine.replaceToken(text, parts[i]);
		return text;
	}

	/**
	 * itemTable rows hold, by how this class reads them, the item type in column 0, the row within
	 * that type in column 1, the unit type in column 2 and a slot-mask index in column 3. This
	 * method maps a unit type to its row, or to -1.
	 */
	static int findSlotValue(int value) {
		for (int i = 0; i < GameEngine.itemTable.length; ++i)
			if (GameEngine.itemTable[i][2] == value)
				return GameEngine.itemTable[i][1];
		return -1;
	}

	public static void setTouchPoint(int x, int yPos) {
		GameEngine.touchX = x;
		GameEngine.touchY = yPos;
	}

	/**
	 * Dialog 1161 looks for units with stat type 8 and dialog 1162 for stat type 7. It returns the
	 * first unit in list 1 of type 3 that is not guarded, has a level above 0, can be upgraded and
	 * is not busy, or null.
	 */
	static Unit findPendingItem() {
		Unit found = null;
		int type = -1;
		if (GameEngine.dialogId == 1161)
			type = 8;
		else if (GameEngine.dialogId == 1162)
			type = 7;
		for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit)
			if (unit.type == 3 && unit.stats[0] == type && !unit.isGuarded() && unit.getLevel() > 0
					&& ScreenFlow.canUpgrade(unit) && !unit.isActive2()) {
				found = unit;
				break;
			}
		return found;
	}

	/**
	 * Core.unitIndex maps the type and row to an entry of unlockLevels; -1 is returned when there
	 * is no entry.
	 */
	static int lookupTable(int type, int row, int column) {
		int result = -1;
		int index = Core.unitIndex(type, row);
		if (index >= 0)
			result = Core.unlockLevels[index][column];
		return result;
	}

	/**
	 * Runs once, while tabRect is still null. tabSpacing is the difference between the field 3
	 * values of tab slots 37 and 40, which enterTab uses to shift the strip one tab at a time. The
	 * rect is filled as two corners and then turned into a width that reaches the right edge of
	 * element 36, plus a height.
	 */
	static void initLayoutRects() {
		if (GameEngine.tabRect == null) {
			GameEngine.tabRect = new int[4];
			GameEngine.tabSpacing = TextRenderer.getSlotValue(4, 40, 3) - TextRenderer.getSlotValue(4, 37, 3);
			Game.fillSlotRange(GameEngine.tabRect, 4, 37, false, 0, 0);
			int[] rect = new int[4];
			GameEngine.getElementRect(rect, 4, 36);
			int right = rect[0] + rect[2];
			GameEngine.tabRect[2] = right - GameEngine.tabRect[0];
			GameEngine.tabRect[3] = GameEngine.tabRect[3] - GameEngine.tabRect[1];
		}
	}

	/**
	 * Input for the action panel on layer 21, where button 4 confirms and button 7 cancels. A
	 * forced frame (isFeatureDisabled) picks button 7.
	 */
	static void confirmSelection() {
		if (!isActionPending())
			return;
		// A speed-up prompt (199) closes by itself once its unit is no longer busy or its time has
		// run out, so the player is not charged for finished work.
		if (GameEngine.pendingAction == 199) {
			int remaining = GameEngine.pendingUnit.getActionDuration() - GameEngine.pendingUnit.getElapsedSeconds();
			if (GameEngine.pendingUnit != null && (!GameEngine.pendingUnit.isActive2() || remaining <= 0)) {
				clearPendingAction();
				return;
			}
		}
		TextRenderer.resetLayer(21);
		GameEngine.dialogSelection = GameScreens.getSlotValue(21, 4, 7);
		boolean pressed = MenuLogic.isSelectPressed();
		if (GameFlowController.isFeatureDisabled()) {
			pressed = true;
			GameEngine.dialogSelection = 7;
			GameEngine.keyHandled = false;
		}
		if (GameEngine.dialogSelection != -1 && pressed) {
			GameEngine.needsRedraw = true;
			// Confirm. Action 180 buys one score point for the price in table 3 row 4. Action 199
			// pays premium currency (stat 2) to finish the pending unit. Action 208 opens the shop
			// or store. Any other action buys the missing amount of a resource with premium
			// currency.
			if (GameEngine.dialogSelection == 4) {
				if (GameEngine.pendingAction == 180) {
					int stat = BattleTownLogic.getAltTableValue(3, 4, 0);
					int cost = BattleTownLogic.getAdjustedValue(3, 4, 0);
					// If the stat covers the price, it is deducted, a score point is added, and
					// the tutorial stage 16 is marked done. Otherwise the prompt is replaced by
					// action 181 for the shortfall.
					if (GameLogic.readStat(stat) >= cost) {
						GameLogic.applyDelta(stat, -cost);
						GameLogic.addScoreAndRank(1);
						if (ScreenFlow.isStageType(16) && Core.stageTarget == Unit.selectedUnit)
							Core.stageCompleted = true;
						clearPendingAction();
						GameScreens.playResultSound(stat);
					} else
						showPendingMessage(181, stat, cost - GameLogic.readStat(stat));
				} else if (GameEngine.pendingAction == 199) {
					// The speed-up price comes from GameLogic.getCodedValue(remaining seconds,
					// total duration). Once it is paid, the unit finishes and slot 4 is saved, and
					// then the purchase that started the prompt is completed.
					int stat = 2;
					int remaining = GameEngine.pendingUnit.getActionDuration();
					int cost = GameLogic.getCodedValue(remaining - GameEngine.pendingUnit.getElapsedSeconds(), remaining);
					if (GameLogic.readStat(stat) >= cost) {
						GameEngine.pendingUnit.finishTurn();
						GameLogic.applyDelta(stat, -cost);
						SaveManager.saveSlot(4);
						Unit unit = Unit.selectedUnit;
						if (unit == null)
							unit = Core.detailEntity;
						// Wall kinds are started only when the other stat still covers
						// pendingAmount. Guarded units are placed and get a helper. Other units
						// finish their action only with rank above 0, or when they are a tower or
						// alarm kind; if the stat is short, a 181 prompt for the difference opens
						// instead.
						if (unit.isWallKind()) {
							if (GameLogic.readStat(GameEngine.pendingTarget) >= GameEngine.pendingAmount) {
								GameLogic.applyDelta(GameEngine.pendingTarget, -GameEngine.pendingAmount);
								consumeSelectedItem();
							}
							clearPendingAction();
						} else if (unit.isGuarded()) {
							unit.handleTouch(true);
							Unit.spawnHelper(unit);
							clearPendingAction();
						} else {
							if (GameLogic.readStat(GameEngine.pendingTarget) >= GameEngine.pendingAmount) {
								if (GameLogic.getRank() > 0 && !Core.detailEntity.isActive2() || unit.isTowerKind()
										|| unit.isAlarmKind()) {
									GameLogic.applyDelta(GameEngine.pendingTarget, -GameEngine.pendingAmount);
									ScreenFlow.finishAction();
								}
								clearPendingAction();
							} else
								showPendingMessage(181, GameEngine.pendingTarget,
										GameEngine.pendingAmount - GameLogic.readStat(GameEngine.pendingTarget));
						}
						GameScreens.playResultSound(stat);
					} else
						showPendingMessage(181, stat, cost - GameLogic.readStat(stat));
				} else if (GameEngine.pendingAction == 208) {
					// With the bonus enabled and IAP not ready, tab 0 is opened and the grid is
					// scrolled to bonus item 6. That happens at once when already in the shop, or
					// through jumpToBonus after changing to state 19. Otherwise the store state
					// (26) is entered.
					if (LevelLoader.isBonusEnabled() && !GameEngine.iapReady)
						if (GameEngine.currentState == 19) {
							enterTab(0);
							GameEngine.jumpToBonus = true;
							if (GameEngine.jumpToBonus) {
								GameEngine.gridScroll = -558;
								GameEngine.itemCount = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
								GameEngine.showArrows = true;
								GameEngine.selectedItem = 6;
								GameEngine.jumpToBonus = false;
							}
						} else {
							GameScreens.showScreen(23);
							GameFlowController.changeState(19);
							enterTab(0);
							GameEngine.jumpToBonus = true;
						}
					else {
						GameScreens.showScreen(23);
						GameFlowController.changeState(26);
					}
					clearPendingAction();
					GameScreens.showScreen(28);
				} else {
					// The count passed is the amount itself, so the price tier is chosen by how
					// much is bought.
					int cost = computeCost(GameEngine.pendingTarget, GameEngine.pendingAmount, GameEngine.pendingAmount);
					if (GameLogic.readStat(2) >= cost) {
						// The purchase must fit in storage: capacity at least current plus amount.
						// If it does not fit, dialog 1161 (target 0) or 1162 (target 1) offers to
						// upgrade storage instead.
						if (GameLogic.sumSlotValues(GameEngine.pendingTarget) >= GameLogic
								.readStat(GameEngine.pendingTarget) + GameEngine.pendingAmount) {
							GameScreens.showScreen(13);
							GameLogic.applyDelta(2, -cost);
							// After paying, the purchase that was blocked is resumed according to
							// the state: on the map (14) the running placement or the wall item,
							// in the shop (19) the selected item, and in states 20, 21, 28 and 31
							// their own slot or timer actions.
							if (GameEngine.currentState == 14) {
								if (ScreenFlow.isRunning()) {
									// With rank 0, the return skips clearPendingAction, so the 199
									// prompt that showPendingMessage just stored stays open for
									// the unit.
									if (GameLogic.getRank() > 0)
										ScreenFlow.finishAction();
									else {
										GameScreens.showScreen(22);
										showPendingMessage(199, GameEngine.pendingTarget,
												GameLogic.readStat(GameEngine.pendingTarget) + GameEngine.pendingAmount);
										GameLogic.applyDelta(GameEngine.pendingTarget, GameEngine.pendingAmount);
										return;
									}
								} else if (isBuyPending() && Unit.selectedUnit.isWallKind())
									if (GameLogic.getRank() > 0)
										consumeSelectedItem();
									else {
										GameScreens.showScreen(22);
										showPendingMessage(199, GameEngine.pendingTarget,
												GameLogic.readStat(GameEngine.pendingTarget) + GameEngine.pendingAmount);
										GameLogic.applyDelta(GameEngine.pendingTarget, GameEngine.pendingAmount);
										return;
									}
								else
									applyItem(GameEngine.currentTab, GameEngine.selectedItem);
							} else if (GameEngine.currentState == 19)
								applyItem(GameEngine.currentTab, GameEngine.selectedItem);
							else if (GameEngine.currentState == 20) {
								if (BattleTownLogic.isMenuOpen()) {
									BattleTownLogic.startTimer(GameEngine.targetX, GameEngine.targetY);
									BattleTownLogic.onUnitChanged(GameEngine.targetX, GameEngine.targetY);
								} else {
									BattleTownLogic.occupySlot(GameEngine.selectedSlot);
									BattleTownLogic.onSlotChanged(GameEngine.selectedSlot);
								}
							} else if (GameEngine.currentState == 21 || GameEngine.currentState == 28) {
								if (BattleTownLogic.isMenuOpen()) {
									BattleTownLogic.startTimer(GameEngine.targetX, GameEngine.targetY);
									BattleTownLogic.onUnitChanged(GameEngine.targetX, GameEngine.targetY);
								}
							} else if (GameEngine.currentState == 31) {
								LevelLoader.completeMission(MainGameCanvas.selectedSlot);
								LevelLoader.removeSlot(MainGameCanvas.selectedSlot);
								// Any int modulo 1 is 0, so only the first branch can run. The
								// selected row is stepped back when it was the last.
								if (MainGameCanvas.selectedSlot % 1 == 0 && MainGameCanvas.selectedSlot > 0) {
									if (MainGameCanvas.selectedSlot == MainGameCanvas.lordSlotCount) {
										--MainGameCanvas.selectedSlot;
										MainGameCanvas.slotScroll += 172;
									}
								} else if (MainGameCanvas.selectedSlot % 1 != 0)
									--MainGameCanvas.selectedSlot;
							}
							GameLogic.applyDelta(GameEngine.pendingTarget, -GameLogic.readStat(GameEngine.pendingTarget));
						} else {
							if (GameEngine.pendingTarget == 0)
								goToScreen(1161);
							else if (GameEngine.pendingTarget == 1)
								goToScreen(1162);
							GameScreens.showScreen(22);
						}
						clearPendingAction();
					} else
						showPendingMessage(208, 2, cost - GameLogic.readStat(2));
				}
			} else if (GameEngine.dialogSelection == 7) {
				GameScreens.showScreen(28);
				if (GameEngine.pendingAction == 199) {
					Unit unit = Unit.selectedUnit;
					if (unit == null)
						unit = Core.detailEntity;
					if (unit.isGuarded())
						GameEngine.unitChanged = true;
				} else if (GameEngine.pendingAction == 180)
					Core.pressedButton = GameEngine.dialogSelection;
				if (GameEngine.currentState == 14 && GameFlowController.isGameplayActive() && Unit.selectedUnit.isGuarded())
					applyTouchAction();
				clearPendingAction();
			}
		}
	}

	/**
	 * The two storage-full dialogs, 1161 and 1162, which offer an upgrade or a shop visit.
	 */
	static boolean isPackScreen() {
		return GameEngine.dialogId == 1161 || GameEngine.dialogId == 1162;
	}

	/**
	 * Builds the counter text shown on an unlocked shop cell. Language 17 writes the two numbers
	 * in the other order; for example a limit 2 and count 5 reads "5 / 2" there and "2 / 5"
	 * otherwise. Type 3 row 4 pairs the score with the fixed number 5. Type 0 shows only the
	 * refill amount from column 2.
	 */
	static String describeStat(int type, int row) {
		String text = "";
		switch (type) {
		case 1 :
		case 2 :
		case 3 :
		case 4 : {
			if (type == 3 && row == 4) {
				int score = GameLogic.getScore();
				if (GameEngine.language == 17)
					text = new StringBuffer().append("5 / ").append(score).toString();
				else
					text = new StringBuffer().append(score).append(" / ").append(5).toString();
			} else {
				// Column refreshCapacity() - 1 is the headquarters-level entry, as in isAtMaxCount
				// and canAfford.
				int current = lookupValue(type, row, BattleTownLogic.refreshCapacity() - 1);
				int limit;
				if (type == 4)
					limit = BattleTownLogic.getSlotValue(row);
				else
					limit = BattleTownLogic.getCardAt(type, row);
				if (GameEngine.language == 17)
					text = new StringBuffer().append("").append(current).append(" / ").append(limit).toString();
				else
					text = new StringBuffer().append("").append(limit).append(" / ").append(current).toString();
			}
			break;
		}

		case 0 :
			text = new StringBuffer().append("")
					.append(GameEngine.formatNumber(BattleTownLogic.getTableEntry(type, row, 2, 0), GameEngine.language))
					.toString();
			break;
		default :
			break;
		}
		return text;
	}

	/**
	 * Opens the cost prompt that confirmSelection answers. Lack of premium currency (target 2) is
	 * turned into action 208, the offer to visit the store. In bonus mode on shop tab 0, dialog
	 * 1346 is shown instead.
	 */
	static void showPendingMessage(int action, int target, int amount) {
		if (target == 2) {
			GameScreens.showScreen(22);
			action = 208;
		}
		if (LevelLoader.isBonusEnabled() && action == 208 && GameEngine.currentState == 19 && GameEngine.currentTab == 0) {
			clearPendingAction();
			goToScreen(1346);
			return;
		}
		// Sound/screen cue: screen 22 for resource targets 0 and 1, otherwise screen 28 unless it
		// is already active.
		if (target == 0 || target == 1)
			GameScreens.showScreen(22);
		else if (!GameScreens.isSlotActive(28))
			GameScreens.showScreen(28);
		GameEngine.actionDirty = true;
		// Only resource targets 0 and 1 and actions 180, 199 and 208 open a panel; anything else
		// just clears the pending state. For 199, the panel also needs the closest ready unit, or
		// it is cleared again at once.
		if (target == 0 || target == 1 || action == 180 || action == 199 || action == 208) {
			GameEngine.pendingAction = action;
			GameEngine.pendingTarget = target;
			GameEngine.pendingAmount = amount;
			GameEngine.dialogSelection = -1;
			GameEngine.actionPending = true;
			if (action == 199) {
				GameEngine.pendingUnit = Unit.findClosestReady();
				if (GameEngine.pendingUnit == null)
					clearPendingAction();
			}
		} else
			clearPendingAction();
	}

	/**
	 * Message handler of the shop state; the mode numbers are described at handleState19Message.
	 */
	static void handleMode(int mode) {
		if (mode == 0) {
			GameEngine.screenDrawn = false;
			prepareLayout();
			GameEngine.needsRedraw = true;
			GameEngine.showArrows = false;
			// Without a tutorial item or a jump request, the tab itself is focused and no cell is
			// selected. A jump keeps the selection chosen by initGridLayout or confirmSelection,
			// shows the arrows and clears the request.
			if (GameEngine.tutorialItem == -1 && !GameEngine.jumpToItem && !GameEngine.jumpToBonus) {
				GameEngine.selectedItem = -1;
				GameEngine.buttonSelection = GameEngine.currentTab;
			} else if (GameEngine.jumpToItem || GameEngine.jumpToBonus) {
				GameEngine.showArrows = true;
				GameEngine.jumpToItem = false;
				GameEngine.jumpToBonus = false;
			}
			GameEngine.itemCount = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
			MenuLogic.resetMenuFlags();
		}
		// Update: the cost panel takes input before a dialog, and a dialog before the main menu.
		// Tutorial stages 30 and 48 pin the grid scroll to -279 each frame until the tutorial is
		// done.
		if (mode == 1) {
			if (isActionPending())
				confirmSelection();
			else if (isTransitionPending())
				handleMenuSelection();
			else
				handleMainMenu();
			ScreenFlow.advanceState();
			if (!GameEngine.tutorialDone) {
				if (Core.stage == 30) {
					GameEngine.gridScroll = -279;
					GameEngine.selectedItem = 3;
				}
				if (Core.stage == 48)
					GameEngine.gridScroll = -279;
			}
		}
		if (mode == 2) {
			// Repaints when navigation is idle, when something is dirty, in tutorial stage types
			// 3, 4 and 21, or while dragging. The main screen is drawn only under no panel, and
			// the cost panel is not drawn while a dialog is up.
			if (!MenuLogic.isNavActive() || GameEngine.needsRedraw || !GameEngine.screenDrawn
					|| ScreenFlow.isStageType(3) || ScreenFlow.isStageType(4) || ScreenFlow.isStageType(21)
					|| isDisabledItemPanel()) {
				if (ScreenFlow.isStageType(21))
					;
				if (!isActionPending() && !isTransitionPending())
					drawMainScreen();
				if (isActionPending()) {
					if (!isTransitionPending())
						drawActionPanel();
				} else if (isTransitionPending())
					drawDialog2();
			}
			GameEngine.needsRedraw = false;
			GameEngine.screenDrawn = true;
		}
		// Leave: marks every region dirty so the next entry draws everything again.
		if (mode == 3) {
			GameEngine.buttonSelection = -1;
			GameEngine.detailDirty = true;
			GameEngine.actionDirty = true;
			GameEngine.dialogDirty = true;
			GameEngine.screenDrawn = false;
		}
		// Resume: the main screen is redrawn under an open panel or dialog, and the item list is
		// redrawn while a cost panel is pending.
		if (mode == 4) {
			GameEngine.needsRedraw = true;
			GameEngine.screenDrawn = false;
			if (isTransitionPending() || isActionPending())
				drawMainScreen();
			if (isActionPending())
				drawItemList();
		}
	}

	/**
	 * Bar for stat 0 over five consecutive slots from y0. The fill percent is the current value
	 * times 100 divided by capacity, with a capacity of 0 treated as 1; for example 250 of 1000
	 * gives 25. Values above 1,000,000 use MenuLogic.formatNumber.
	 */
	static void drawCashBar(Graphics graphics, int x, int y0) {
		int total = GameLogic.sumSlotValues(0);
		if (total == 0)
			total = 1;
		GameScreens.startTransition(x, y0, y0 + 1, GameLogic.getHealthBase() * 100 / total);
		GameEngine.drawItem(x, y0 + 2);
		String text;
		if (GameLogic.getHealthBase() > 1000000)
			text = MenuLogic.formatNumber(GameLogic.getHealthBase());
		else
			text = GameEngine.formatNumber(GameLogic.getHealthBase(), GameEngine.language);
		GameEngine.drawText(graphics, text, x, y0 + 3);
		GameScreens.drawColumn(graphics, x, y0 + 4, y0 + 3, GameEngine.menuSelection, true);
		// The capacity label is drawn only when x is 3.
		if (x == 3) {
			String label;
			if (total > 1000000)
				label = new StringBuffer().append(SaveManager.getLabel(228)).append(": ")
						.append(MenuLogic.formatNumber(total)).toString();
			else
				label = new StringBuffer().append(SaveManager.getLabel(228)).append(": ")
						.append(GameEngine.formatNumber(total, GameEngine.language)).toString();
			GameEngine.drawText(graphics, label, 3, 97);
		}
	}

	/**
	 * Resets the clip to the whole screen after a clipped region has been drawn.
	 */
	static void saveTimestamps() {
		Graphics2.setClip(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
	}

	/**
	 * Rebuilds the store's pack arrays from the billing object. Packs with an empty or blank name
	 * are skipped, so packCount can be lower than getPackCount() and packSlots keeps each pack's
	 * billing index.
	 */
	public static void buildItemList() {
		GameEngine.packCount = 0;
		String label = "";
		for (int i = 0; i < Graphics2.getPackCount(); ++i) {
			// When a billing mode is set, a price label is formed for the pack; mode 12 replaces
			// it with label 480. Language 17 places it before the name and the other languages
			// after.
			if (Graphics2.getBillingMode() != 0) {
				label = Graphics2.getPackText(i, "Cash", SaveManager.getString((int) GameEngine.packAmounts[i]), 4);
				if (Graphics2.getBillingMode() == 12) {
					label = SaveManager.getLabel(480);
				}
			}
			GloftTCMP instance = GloftTCMP.instance;
			String name = ((Graphics2) GloftTCMP.game).getPackName(i);
			if (name == null || name.trim().equals(""))
				continue;
			Graphics2.preparePack(i);
			GameEngine.packNames[GameEngine.packCount] = name;
			if (label != null && !label.trim().equals("") && name != null && !name.trim().equals(""))
				if (GameEngine.language == 17)
					GameEngine.packNames[GameEngine.packCount] = new StringBuffer().append(label).append(" ")
							.append(GameEngine.packNames[GameEngine.packCount]).toString();
				else
					GameEngine.packNames[GameEngine.packCount] = new StringBuffer()
							.append(GameEngine.packNames[GameEngine.packCount]).append(" ").append(label).toString();
			GameEngine.packSlots[GameEngine.packCount] = i;
			GameEngine.packAmounts[GameEngine.packCount] = Graphics2.getPackAmount(i);
			GameEngine.packPrices[GameEngine.packCount] = Graphics2.getPackPrice(i);
			// With confirmClearDraft, titles come from the billing object and language 17 text is
			// passed through SaveManager.shapeText. Otherwise titles are labels 190 + i and
			// content ids "IAP-ContentID-Cash-1", "-2" and so on, which the pack list compares
			// when painting.
			if (Settings.confirmClearDraft) {
				GameEngine.packTitles[GameEngine.packCount] = Graphics2.getPackTitle(i);
				if (GameEngine.language == 17) {
					GameEngine.packNames[GameEngine.packCount] = SaveManager
							.shapeText(GameEngine.packNames[GameEngine.packCount]);
					GameEngine.packTitles[GameEngine.packCount] = SaveManager
							.shapeText(GameEngine.packTitles[GameEngine.packCount]);
				}
			} else {
				GameEngine.packTitles[GameEngine.packCount] = SaveManager.getLabel(190 + i);
				GameEngine.packContentIds[GameEngine.packCount] = new StringBuffer().append("IAP-ContentID-Cash-")
						.append(i + 1).toString();
			}
			++GameEngine.packCount;
		}
		// Focus order is the pack order, starting on the first pack.
		GameEngine.focusList = new int[GameEngine.packCount];
		for (int i = 0; i < GameEngine.packCount; ++i)
			GameEngine.focusList[i] = i;
		GameEngine.focusLast = GameEngine.focusList.length - 1;
		GameEngine.focusIndex = 0;
		GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
	}

	/**
	 * Shield bar. While the shield is active, the percent is the remaining seconds times 100 over
	 * the charge: with a charge of 3600 and 900 seconds elapsed, it reads 75 and the text shows
	 * 2700 seconds as a time. Without a shield it is empty and shows label 175.
	 */
	static void drawTimerBar(Graphics graphics, int x, int y0) {
		int percent;
		String text;
		if (GameLogic.isShieldActive()) {
			int elapsed = (int) (MenuLogic.getGameTime() / 1000L - GameLogic.getShieldStart());
			percent = (GameLogic.getShieldCharge() - elapsed) * 100 / GameLogic.getShieldCharge();
			text = GameEngine.formatTime(GameLogic.getShieldCharge() - elapsed, true);
		} else {
			percent = 0;
			text = SaveManager.getLabel(175);
		}
		GameScreens.startTransition(x, y0, y0 + 1, percent);
		GameEngine.drawItem(x, y0 + 2);
		GameEngine.drawText(graphics, text, x, y0 + 3);
		GameScreens.drawColumn(graphics, x, y0 + 4, y0 + 3, GameEngine.menuSelection, true);
	}

	/**
	 * Refreshes refill rows 0 to 5 of shop tab 0. Rows 0 to 2 refill stat 0 and rows 3 to 5 stat
	 * 1; column 1 holds the stat, column 2 the amount and column 4 the premium price.
	 */
	static void initTableRewards() {
		if (GameEngine.currentTab == 0) {
			int stat0 = GameLogic.sumSlotValues(0);
			int stat1 = GameLogic.sumSlotValues(1);
			for (int i = 0; i < BattleTownLogic.getDefaultCount(0); ++i)
				if (i <= 5) {
					int limit;
					int group;
					if (i <= 2) {
						limit = stat0;
						group = 0;
						BattleTownLogic.setTableEntry(GameEngine.currentTab, 0 + i, 1, 0, 0);
					} else {
						limit = stat1;
						group = 1;
						BattleTownLogic.setTableEntry(GameEngine.currentTab, 0 + i, 1, 0, 1);
					}
					int amount;
					// Rows 2 and 5 fill storage to capacity. Other rows give refillPercents of
					// capacity; for example 10% of 2000 is 200. The price is then
					// computeCost(stat, amount, capacity), so the tier depends on the storage
					// size.
					if (i == 2)
						amount = limit - GameLogic.getHealthBase();
					else if (i == 5)
						amount = limit - GameLogic.getMaxValue();
					else
						amount = limit * GameEngine.refillPercents[i] / 100;
					int scaled = computeCost(group, amount, limit);
					BattleTownLogic.setTableEntry(GameEngine.currentTab, 0 + i, 4, 0, scaled);
					BattleTownLogic.setTableEntry(GameEngine.currentTab, 0 + i, 2, 0, amount);
				} else if (LevelLoader.isBonusEnabled()) {}
		}
	}

	// Draws a tiled speech box sized to the wrapped text and places the text inside it.
	static void drawTextBox(Graphics graphics, String text, Sprite sprite, int x, int y0, int x2, int y2) {
		// Nothing is drawn for a null text or font. layoutText wraps to the given width and
		// returns line data whose entry 0 is the line count. A single line is measured directly
		// instead.
		if (text == null || sprite == null)
			return;
		TextRenderer.updateHudCounters();
		sprite.setPalette(0);
		int top = y2 + 0;
		short[] ss = sprite.layoutText(text, top, GameEngine.screenHeight - 40, GameEngine.language == 8);
		int unused1 = 0;
		int unused2 = 0;
		int boxW;
		int boxH;
		if (ss[0] > 1) {
			boxW = top - 6;
			boxH = (sprite.getLineHeight() + sprite.getLineSpacing()) * ss[0];
		} else {
			sprite.measureText(text);
			boxW = Sprite.getTextWidth();
			boxH = Sprite.getTextHeight();
		}
		int w9;
		int h10;
		int left;
		int top12;
		// x2 is a Graphics anchor and is also passed to drawText. RIGHT (8) puts the box left of
		// x, HCENTER (1) centres it on x, BOTTOM (32) puts it above y0, and VCENTER (2) centres it
		// on y0. Any other value, such as LEFT|TOP, puts it to the right of x and below y0.
		switch (x2) {
		default :
			w9 = boxW + 6;
			h10 = boxH + 4;
			left = x - 3;
			top12 = y0 - 2;
			break;

		case 8 :
		case 24 :
			w9 = boxW + 6;
			h10 = boxH + 4;
			left = x - w9 + 3;
			top12 = y0 - 2;
			break;

		case 17 :
			w9 = boxW + 6;
			h10 = boxH + 4;
			left = x - w9 / 2;
			top12 = y0 - 2;
			break;

		case 40 :
			w9 = boxW + 6;
			h10 = boxH + 4;
			left = x - w9 + 3;
			top12 = y0 - h10 + 2;
			break;

		case 32 :
		case 36 :
			w9 = boxW + 6;
			h10 = boxH + 4;
			left = x - 3;
			top12 = y0 - h10 + 2;
			break;

		case 33 :
			w9 = boxW + 4;
			h10 = boxH + 4;
			left = x - w9 / 2;
			top12 = y0 - h10 + 2;
			break;

		case 6 :
			w9 = boxW + 6;
			h10 = boxH + 2;
			left = x - 3;
			top12 = y0 - h10 / 2;
			break;

		case 3 :
			w9 = boxW + 6;
			h10 = boxH + 2;
			left = x - w9 / 2;
			top12 = y0 - h10 / 2;
			break;
		}
		// A box reaching past 25 px from the right edge is shifted left, and the text anchor with
		// it. For example, on a 480 px screen, left 400 and width 120 overflow by 65.
		if (left + w9 > GameEngine.screenWidth - 25) {
			int overflow = left + w9 - (GameEngine.screenWidth - 25);
			left -= overflow;
			x -= overflow;
		}
		int tileId = 72;
		Sprite tileSprite = GameEngine.sprites[3];
		int tileW = tileSprite.getFrameWidth(tileId);
		int tileH = tileSprite.getFrameHeight(tileId);
		// Columns are the box width in tiles, rounded up: width 100 with 24 px tiles gives 5.
		int cols = w9 % tileW != 0 ? w9 / tileW + 1 : w9 / tileW;
		int rowsUnused = 0;
		int rows;
		// Languages 16 and 15 add one and two extra tile rows to wrapped text, and languages 15,
		// 16 and 17 then add two more, so their taller glyphs fit.
		if (GameEngine.language == 16)
			rows = ss[0] > 1 ? ss[0] + 1 : (int) ss[0];
		else if (GameEngine.language == 15)
			rows = ss[0] > 1 ? ss[0] + 1 + 1 : (int) ss[0];
		else
			rows = ss[0];
		int offX = 0;
		int offY = 0;
		if (GameEngine.currentState == 14 && GameEngine.mapZoomed) {
			offX = 0;
			offY = 0;
		}
		if (GameEngine.currentState == 19) {
			offX = 0;
			offY = 0;
		}
		if (GameEngine.currentState == 20)
			offY = -30;
		if (GameEngine.language == 15 || GameEngine.language == 16 || GameEngine.language == 17)
			rows += 2;
		// Frame 68 is drawn at the top-left and 70 at the top-right. Inside the loop, 72 fills
		// each cell, 75 and 76 draw the left and right edges, and 73 and 74 the top and bottom
		// edges; frames 69 and 71 close the bottom corners.
		tileSprite.drawFrame(graphics, 68, left + 0 + offX, top12 + offY, 0);
		tileSprite.drawFrame(graphics, 70, left + cols * tileW + 0 + offX, top12 + offY, 0);
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				tileSprite.drawFrame(graphics, tileId, left + col * tileW + 0 + offX, top12 + row * tileH + offY, 0);
				if (col == 0)
					tileSprite.drawFrame(graphics, 75, left + col * tileW + 0 + offX, top12 + row * tileH + offY, 0);
				if (col == cols - 1)
					tileSprite.drawFrame(graphics, 76, left + cols * tileW + 0 + offX, top12 + row * tileH + offY, 0);
				if (row == 0)
					tileSprite.drawFrame(graphics, 73, left + col * tileW + 0 + offX, top12 + row * tileH + offY, 0);
				if (row == rows - 1)
					tileSprite.drawFrame(graphics, 74, left + col * tileW + 0 + offX, top12 + rows * tileH + offY, 0);
			}
		}
		tileSprite.drawFrame(graphics, 69, left + 0 + offX, top12 + rows * tileH + offY, 0);
		tileSprite.drawFrame(graphics, 71, left + cols * tileW + 0 + offX, top12 + rows * tileH + offY, 0);
		// Centres the text in the tiled area, which can be larger than the measured box because of
		// rounding and extra rows.
		int textX = (cols * tileW - w9 + 4) / 2;
		int textY = (rows * tileH - h10) / 2;
		sprite.setPalette(0);
		sprite.drawText(graphics, text, ss, x + textX + 0 + offX, y0 + textY + 0 + offY, 0, ss[0], x2);
	}

	/**
	 * Scroll position for a drag. It moves by twice the pointer delta since the last call plus the
	 * drag offset on that axis, and is clamped to min and max. For example, value -100 with a 15
	 * px move and a zero offset gives -70. The last pointer is stored so the next call only adds
	 * new movement.
	 */
	static int computeScrollPos(int value, int min, int max, boolean horizontal) {
		int pos;
		if (horizontal) {
			pos = value + ((GameEngine.pointerX - GameEngine.lastPointerX) * 2 + getOffsetX());
			GameEngine.lastPointerX = GameEngine.pointerX;
		} else {
			pos = value + ((GameEngine.pointerY - GameEngine.lastPointerY) * 2 + getOffsetY());
			GameEngine.lastPointerY = GameEngine.pointerY;
		}
		if (pos < min)
			pos = min;
		else if (pos > max)
			pos = max;
		return pos;
	}

	/**
	 * Panel input for a busy unit. Button 43 pays premium currency (stat 2) to finish the unit
	 * now, and button 48 asks through yes/no dialog 131 whether to cancel. The four values read
	 * first are the unit's refund stat and amount for each table kind.
	 */
	static void handleItemAction() {
		int unitType = Unit.selectedUnit.stats[0];
		int itemType = getItemType(unitType);
		int slotValue = findSlotValue(unitType);
		int level = Unit.selectedUnit.getLevel();
		int cost, reward;
		if (unitType == 5) {
			cost = BattleTownLogic.getCostTable(1, level);
			reward = BattleTownLogic.getCostTable(2, level);
		} else if (Unit.selectedUnit.isWallKind()) {
			int itemSlot = findItemSlot(unitType);
			cost = getItemField(itemSlot, 2);
			reward = getItemField(itemSlot, 3);
		} else {
			cost = BattleTownLogic.getTableEntry(itemType, slotValue,
					BattleTownLogic.mapUpgradeIndex(itemType, 3), level);
			reward = BattleTownLogic.getTableEntry(itemType, slotValue,
					BattleTownLogic.mapUpgradeIndex(itemType, 4), level);
		}
		// The dialog's answer arrives a frame later through Game.dialogClosed. A yes ends the
		// tutorial stage 5 check, refunds half the amount, reopens the panel and cancels the
		// action. Unless a menu is open, focus goes to the last button of the new layout.
		if (Game.dialogClosed) {
			Game.dialogClosed = false;
			GameEngine.needsRedraw = true;
			if (GameEngine.dialogId == 131 && GameEngine.dialogResult == 1) {
				if (ScreenFlow.isStageType(5) && Core.stageTarget == Unit.selectedUnit)
					Core.stageAborted = true;
				GameLogic.applyDelta(cost, reward / 2);
				saveSlotAction(true);
				Unit.selectedUnit.onCancelAction();
				if (BattleTownLogic.isMenuOpen())
					return;
				switch (GameEngine.panelLayout) {
				case 0:
					GameEngine.focusList = new int[]{4, 1};
					break;

				case 1:
					GameEngine.focusList = new int[]{14, 11, 8};
					break;

				case 2:
					GameEngine.focusList = new int[]{27, 24, 21, 18};
					break;

				default:
					break;
				}
				GameEngine.focusLast = GameEngine.focusList.length - 1;
				GameEngine.focusIndex = GameEngine.focusLast;
				GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
			}
		} else {
			// Reads buttons 43 to 48 and consumes the touch so it is not seen again.
			GameEngine.buttonSelection = GameScreens.getSlotValue(5, 43, 48);
			Game.takeTouch(5, 43, 48, 0, 0);
			if (GameEngine.buttonSelection != -1 && MenuLogic.isSelectPressed()) {
				switch (GameEngine.buttonSelection) {
				case 43: {
					int stat = 2;
					int remaining = Unit.selectedUnit.getActionDuration();
					int amount = GameLogic.getCodedValue(remaining - Unit.selectedUnit.getElapsedSeconds(), remaining);
					// If stat 2 covers the speed-up price, it is paid, slot 4 saved, the unit
					// finished and the panel closed. Otherwise a store offer (208) for the
					// shortfall opens.
					if (GameLogic.readStat(stat) >= amount) {
						GameScreens.showScreen(13);
						try {
							Thread.sleep(200L);
						} catch (Exception exception) {
						}
						if (Unit.selectedUnit.isWallKind())
							GameScreens.showScreen(11);
						else
							GameScreens.showScreen(21);
						GameLogic.applyDelta(stat, -amount);
						SaveManager.saveSlot(4);
						Unit.selectedUnit.finishTurn();
						if (ScreenFlow.isStageType(5) && Core.stageTarget == Unit.selectedUnit)
							Core.stageSkipped = true;
						Unit.selectedUnit = null;
						saveSlotAction(false);
					} else {
						showPendingMessage(208, stat, amount - GameLogic.readStat(stat));
						GameScreens.showScreen(22);
					}
					break;
				}

				case 48:
					GameScreens.showScreen(28);
					Game.showDialog(131, -1, 0, 2);
					GameEngine.screenDrawn = false;
					GameEngine.dialogOpen = true;
					break;

				default:
					break;
				}
				GameEngine.buttonSelection = -1;
			}
		}
	}

	/**
	 * Paints the move menu, only while both purchase and buy mode are on. Tutorial stage 14 draws
	 * slots 33 and 34 separately.
	 */
	static void drawTopBar() {
		if (!isPurchaseActive() || !isBuyMode())
			return;
		if (!ScreenFlow.isStageType(14))
			GameEngine.drawButtonRange(Graphics2.screenGraphics, 5, 31, 34, GameEngine.touchSelection, true, 0, 0);
		else {
			GameEngine.drawButtonRange(Graphics2.screenGraphics, 5, 31, 32, GameEngine.touchSelection, true, 0, 0);
			TextRenderer.drawSlotExt(Graphics2.screenGraphics, 5, 33, false, true, false, 0, 0);
			TextRenderer.drawSlot(Graphics2.screenGraphics, 5, 34, true, false, 0, 0);
		}
		TextRenderer.showText(5, 66);
	}

	static boolean isActionPending() {
		return GameEngine.actionPending;
	}

	static int findItemId(int row, int column) {
		for (int i = 0; i < GameEngine.itemTable.length; ++i)
			if (GameEngine.itemTable[i][0] == row && GameEngine.itemTable[i][1] == column)
				return GameEngine.itemTable[i][2];
		return -1;
	}

	/**
	 * Prefixes the text with "^0", the value, a backslash and 1. Languages other than 17 pad with
	 * ten spaces before the backslash.
	 */
	static String formatLabel(String text, int value) {
		if (GameEngine.language == 17)
			return new StringBuffer().append("^0").append(value).append("\\").append(1).append(text).toString();
		return new StringBuffer().append("^0").append(value).append("          \\").append(1).append(text).toString();
	}

	/**
	 * Decides whether a shop cell is open to buy. Everything is open with unlockAll, and outside
	 * advanced mode only the tutorial's own cell is. Tab 5 follows the cooldown.
	 */
	static boolean canAfford(int type, int row) {
		if (GameEngine.unlockAll)
			return true;
		if (!ScreenFlow.isAdvancedMode()) {
			if (type == GameEngine.tutorialTab && row == GameEngine.tutorialItem)
				return true;
			return false;
		}
		if (type == 5)
			return GameLogic.isCooldownExpired(row);
		// Refill rows (0 to 5) need a positive amount that still fits in storage. Bonus rows need
		// the stat in column 3 to cover the amount in column 4.
		if (type == 0) {
			if (row <= 5) {
				int cost = BattleTownLogic.getTableEntry(GameEngine.currentTab, 0 + row, 2, 0);
				if (row < 3)
					return cost > 0 && GameLogic.readStat(0) + cost <= GameLogic.sumSlotValues(0);
				else
					return cost > 0 && GameLogic.readStat(1) + cost <= GameLogic.sumSlotValues(1);
			} else if (LevelLoader.isBonusEnabled()) {
				int statA = BattleTownLogic.getTableEntry(GameEngine.currentTab, 0 + row, 3, 0);
				int statB = BattleTownLogic.getTableEntry(GameEngine.currentTab, 0 + row, 4, 0);
				return GameLogic.readStat(statA) >= statB;
			} else
				return false;
		}
		// Other tabs are open while the headquarters-level entry exceeds the owned count; for
		// example 3 allowed against 2 owned gives true, and 3 against 3 gives false.
		int current = lookupValue(type, row, BattleTownLogic.refreshCapacity() - 1);
		int limit;
		if (type == 4)
			limit = BattleTownLogic.getSlotValue(row);
		else if (type == 3 && row == 4)
			limit = GameLogic.getScore();
		else
			limit = BattleTownLogic.getCardAt(type, row);
		return current > limit;
	}

	/**
	 * Closes the cost panel and marks every region dirty so the screen below is drawn again.
	 */
	static void clearPendingAction() {
		GameEngine.actionPending = false;
		GameEngine.pendingAction = -1;
		GameEngine.pendingTarget = -1;
		GameEngine.pendingAmount = -1;
		GameEngine.dialogSelection = -1;
		GameEngine.pendingUnit = null;
		GameEngine.actionDirty = true;
		GameEngine.dialogDirty = true;
		GameEngine.detailDirty = true;
		GameEngine.hudDirty = true;
		GameEngine.screenDrawn = false;
	}

	/**
	 * Buy button (59) of a wall item's panel, in advanced mode only. Column 2 of its wallItems row
	 * is the stat paid and column 3 the amount.
	 */
	static void handleCoinPurchase() {
		GameEngine.buttonSelection = GameScreens.getSlotValue(5, 59, 59);
		Game.takeTouch(5, 59, 59, 0, 0);
		if (GameEngine.buttonSelection != -1 && MenuLogic.isSelectPressed() && ScreenFlow.isAdvancedMode()) {
			int itemSlot = findItemSlot(Unit.selectedUnit.stats[0]);
			int statA = getItemField(itemSlot, 2);
			int statB = getItemField(itemSlot, 3);
			if (GameLogic.readStat(statA) >= statB) {
				// With rank 0 and a unit that is not a tower or alarm, a 199 prompt opens for the
				// item instead. If the stat is short, a 181 prompt for the difference opens.
				if (GameLogic.getRank() > 0 || Unit.selectedUnit.isTowerKind() || Unit.selectedUnit.isAlarmKind()) {
					GameLogic.applyDelta(statA, -statB);
					consumeSelectedItem();
					GameScreens.playResultSound(statA);
				} else {
					GameScreens.showScreen(22);
					showPendingMessage(199, statA, statB);
				}
			} else {
				GameScreens.showScreen(22);
				showPendingMessage(181, statA, statB - GameLogic.readStat(statA));
			}
			GameEngine.buttonSelection = -1;
		}
		// Outside advanced mode a press only plays screen 22.
		if (GameEngine.buttonSelection != -1 && MenuLogic.isSelectPressed() && !ScreenFlow.isAdvancedMode())
			GameScreens.showScreen(22);
	}

	static long getTimestamp(int index) {
		return GameEngine.timestamps[index];
	}

	/**
	 * The purchase confirmation dialogs, including the configurable confirmDialogId. goToScreen
	 * swaps their buttons and drawDialog2 fills them from pack data.
	 */
	static boolean isPackScreenAlt() {
		return GameEngine.dialogId == 492 || GameEngine.dialogId == 486 || GameEngine.dialogId == GameEngine.confirmDialogId
				|| GameEngine.dialogId == 488 || GameEngine.dialogId == 516;
	}

	/**
	 * Paints the cost panel opened by showPendingMessage. Its frame is drawn only when actionDirty
	 * is set.
	 */
	static void drawActionPanel() {
		if (!isActionPending())
			return;
		if (GameEngine.actionDirty) {
			GameScreens.drawColumn(Graphics2.screenGraphics, 21, 0, 2, GameEngine.dialogSelection, true);
			GameEngine.actionDirty = false;
		}
		// In tutorial stage 16 with its target selected, or in stage 54, the confirm button is
		// drawn in its other style.
		if (ScreenFlow.isStageType(16) && Core.stageTarget == Unit.selectedUnit || Core.stage == 54)
			GameEngine.drawButton(21, 4, false, true);
		else
			GameEngine.drawButton(21, 4, GameEngine.dialogSelection == 4, false);
		GameEngine.drawItemAlt(21, 5);
		GameScreens.drawColumn(Graphics2.screenGraphics, 21, 7, 8, GameEngine.dialogSelection, true);
		String title = "";
		String line1 = "";
		String line2 = "";
		// Texts by action: 180 shows the score price, 199 the speed-up price in stat 2, 181 the
		// missing amount and its premium price, and 208 the shortfall with label 523 or 209.
		if (GameEngine.pendingAction == 180) {
			title = SaveManager.getLabel(180);
			int itemType = BattleTownLogic.getAltTableValue(3, 4, 0);
			line1 = GameLogic.colorize(
					GameEngine.formatNumber(BattleTownLogic.getAdjustedValue(3, 4, 0), GameEngine.language), itemType);
		} else if (GameEngine.pendingAction == 199) {
			title = SaveManager.getLabel(199);
			int remaining = GameEngine.pendingUnit.getActionDuration();
			line1 = GameLogic.colorize(GameEngine.formatNumber(
					GameLogic.getCodedValue(remaining - GameEngine.pendingUnit.getElapsedSeconds(), remaining),
					GameEngine.language), 2);
		} else if (GameEngine.pendingAction == 181 || GameEngine.pendingAction == 208) {
			String detail = formatLabel(new StringBuffer().append("           ")
					.append(GameEngine.formatNumber(GameEngine.pendingAmount, GameEngine.language)).toString(),
					GameEngine.pendingTarget);
			if (GameEngine.pendingAction == 181) {
				title = SaveManager.getLabel(181);
				line2 = detail;
				line1 = GameLogic.colorize(GameEngine.formatNumber(
						computeCost(GameEngine.pendingTarget, GameEngine.pendingAmount, GameEngine.pendingAmount),
						GameEngine.language), 2);
			} else if (GameEngine.pendingAction == 208) {
				title = SaveManager.getLabel(208);
				line2 = detail;
				if (!GameLogic.hasPendingAction())
					line1 = SaveManager.getLabel(523);
				else
					line1 = SaveManager.getLabel(209);
			}
		}
		GameEngine.drawText(Graphics2.screenGraphics, title, 21, 2);
		GameEngine.drawText(Graphics2.screenGraphics, line2, 21, 3);
		GameEngine.drawText(Graphics2.screenGraphics, line1, 21, 6);
		if (!ScreenFlow.isAdvancedMode()
				&& (GameEngine.currentState != 20 || ScreenFlow.getStage() >= 22 && ScreenFlow.getStage() <= 24)
				&& Core.stage == 49)
			GameEngine.drawItem(21, 9);
	}

	/**
	 * y of a grid cell. When the items fit in the grid, they go row by row, index / gridColumns.
	 * Otherwise they go column by column, index % gridRows, which with the single row set by
	 * initGridLayout puts every cell at gridY.
	 */
	static int cellPosition(int count, int index) {
		int pos;
		if (count <= GameEngine.gridColumns * GameEngine.gridRows)
			pos = index / GameEngine.gridColumns * (GameEngine.cellHeight + 5) + GameEngine.gridY;
		else
			pos = index % GameEngine.gridRows * (GameEngine.cellHeight + 5) + GameEngine.gridY;
		return pos;
	}

	static int getOffsetY() {
		return GameEngine.dragY;
	}

	/**
	 * Clips drawing to the layout element's rect.
	 */
	static void setClipRect(int type, int row) {
		GameEngine.getElementRect(GameEngine.tempRect, type, row);
		Graphics2.setClip(GameEngine.tempRect[0], GameEngine.tempRect[1], GameEngine.tempRect[2], GameEngine.tempRect[3]);
	}

	/**
	 * Paints the shop grid for the current tab, clipped to element 55. The icon values of slot 76
	 * are set per cell before it is drawn.
	 */
	static void drawItemList() {
		int count = BattleTownLogic.getDefaultCount(GameEngine.currentTab);
		boolean anySelected;
		GameEngine.getElementRect(GameEngine.tempRect, 4, 55);
		int touchMode = 0;
		setClipRect(4, 55);
		TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 32, false, false, 0, 0);
		if (GameEngine.showArrows || !ScreenFlow.isAdvancedMode())
			ScreenFlow.drawRange(Graphics2.screenGraphics, 4, 33, 34);
		anySelected = false;
		TextRenderer.setTableSize(true, count);
		for (int index = 0; index < count; ++index) {
			TextRenderer.setCursor(0, index);
			int cellX = cellX(count, index);
			int cellY = cellPosition(count, index);
			boolean hit = false;
			int highlight = 0;
			if (touchMode != 0)
				hit = GameEngine.isTouched(4, 77, cellX, cellY);
			boolean affordable = canAfford(GameEngine.currentTab, index);
			int valueA = BattleTownLogic.getAlternateValue(GameEngine.currentTab, index, 0);
			int valueB = BattleTownLogic.getDerivedValue(GameEngine.currentTab, index, 0);
			TextRenderer.setValue(4, 76, 5, valueA);
			TextRenderer.setValue(4, 76, 7, valueB);
			int frameA, frameB, frameC;
			// Open cells use frames 57/62, or 59/63 when selected, and text slot 68. Locked cells
			// use 60/64 and text slot 67, with the selected frames also overriding.
			if (affordable) {
				TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 57, false, false, cellX, cellY);
				if (GameEngine.selectedItem == index) {
					frameA = 59;
					frameB = 63;
				} else {
					frameA = 57;
					frameB = 62;
				}
				frameC = 68;
			} else {
				TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 60, false, false, cellX, cellY);
				frameA = 60;
				frameB = 64;
				frameC = 67;
				if (GameEngine.selectedItem == index) {
					frameA = 59;
					frameB = 63;
				}
			}
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, frameA, false, false, cellX, cellY);
			int unused6 = 0;
			int unused7 = 0;
			int costId = BattleTownLogic.getAltTableValue(GameEngine.currentTab, index, 0);
			int capValue = BattleTownLogic.getAdjustedValue(GameEngine.currentTab, index, 0);
			int unused8 = 0;
			if (highlight != 0 && !MenuLogic.isSelectPressed())
				TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 59, false, false, cellX, cellY);
			// In tutorial stage 4 the tutorial cell gets a pointer (slot 61) until it is touched.
			if (ScreenFlow.isStageType(4) && GameEngine.tutorialItem == index) {
				if (hit)
					anySelected = true;
				else
					TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 61, false, false, cellX, cellY);
			}
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 76, false, false, cellX, cellY);
			if (affordable)
				TextRenderer.drawSlot(Graphics2.screenGraphics, 4, frameB, false, false, cellX, cellY);
			String labelA = SaveManager.getLabel(BattleTownLogic.getPrimaryValue(GameEngine.currentTab, index));
			if (GameEngine.selectedItem == index)
				GameEngine.drawTextAt(Graphics2.screenGraphics, labelA, 4, frameC, false, 0, 0);
			String costText = GameLogic.colorize(GameEngine.formatNumber(capValue, GameEngine.language), costId);
			// Open cells show their price in slot 72 when the stat cannot cover it and in slot 71
			// otherwise. Locked cells show describeItem's reason.
			if (GameLogic.readStat(costId) < capValue && affordable)
				GameEngine.drawTextAt(Graphics2.screenGraphics, costText, 4, 72, false, cellX, cellY);
			else if (affordable)
				GameEngine.drawTextAt(Graphics2.screenGraphics, costText, 4, 71, false, cellX, cellY);
			if (affordable) {
				String descA = describeStat(GameEngine.currentTab, index);
				int offX = 0;
				int offY = 0;
				if (unused6 != 0 || unused8 > 0)
					offY = -TextRenderer.getSlotValue(4, 74, 6);
				GameEngine.drawTextAt(Graphics2.screenGraphics, descA, 4, 73, false, cellX + offX, cellY + offY);
			}
			if (!affordable) {
				GameEngine.drawItemOffset(4, 56, cellX, cellY);
				String descB = describeItem(GameEngine.currentTab, index);
				GameEngine.drawTextAt(Graphics2.screenGraphics, descB, 4, 69, false, cellX, cellY);
			}
			boolean highlight2 = !isActionPending() && !isTransitionPending() && hit && !MenuLogic.isSelectPressed();
			if (!ScreenFlow.isAdvancedMode())
				TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 77, false, true, false, cellX, cellY);
			else
				TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 77, highlight2, false, false, cellX, cellY);
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 78, false, false, cellX, cellY);
		}
		TextRenderer.setTableSize(false, count);
		if (GameEngine.itemCount != 3 && GameEngine.tutorialTab == -1);
		// When the tutorial cell was not touched, the hand (slot 85 or 86, by which half of the
		// screen the cell's right edge falls in) is clamped inside element 55.
		if (ScreenFlow.isStageType(4) && !anySelected) {
			int cellX = cellX(count, GameEngine.tutorialItem);
			int cellY = cellPosition(count, GameEngine.tutorialItem);
			int rightEdge = TextRenderer.getSlotValue(4, 76, 2) + cellX;
			int slotId;
			if (rightEdge <= GameEngine.screenCenterX)
				slotId = 85;
			else
				slotId = 86;
			short slotW = TextRenderer.getSlotValue(4, slotId, 2);
			GameEngine.getElementRect(GameEngine.tempRect, 4, 55);
			if (slotW + cellX <= GameEngine.tempRect[0])
				cellX = GameEngine.tempRect[0] - slotW;
			else if (slotW + cellX > GameEngine.tempRect[0] + GameEngine.tempRect[2])
				cellX = (GameEngine.tempRect[0] + GameEngine.tempRect[2]) - slotW;
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, slotId, false, false, cellX, cellY);
		}
		saveTimestamps();
		TextRenderer.setValue(4, 88, 12, 0);
		TextRenderer.setValue(4, 89, 12, 0);
		// Page arrows: slot 89 while more items follow, and slot 88 once the selection is past the
		// first three.
		if (GameEngine.itemCount > 3
				&& (GameEngine.selectedItem < 3 || GameEngine.selectedItem < GameEngine.itemCount - 3))
			GameEngine.drawItemOffset(4, 89, 0, 0);
		if (GameEngine.itemCount > 3 && GameEngine.selectedItem > 2)
			GameEngine.drawItemOffset(4, 88, 0, 0);
		ScreenFlow.drawRange(Graphics2.screenGraphics, 4, 34, 34);
		int totalWidth = (GameEngine.cellWidth + 5) * count;
		GameEngine.getElementRect(GameEngine.tempRect, 4, 55);
		// When the cells are wider than the view, a scroll bar is drawn. The thumb offset is
		// |gridScroll| times the track length, divided by how far the content overflows. For
		// example, 900 px of cells in a 500 px view overflow by 400, and a scroll of -200 puts the
		// thumb half way.
		if (totalWidth > GameEngine.tempRect[2] && count > GameEngine.gridColumns) {
			GameEngine.drawItem(4, 79);
			int scrollStart = 0;
			int overflow = GameEngine.tempRect[2] - totalWidth;
			short s0 = TextRenderer.getSlotValue(4, 79, 5);
			short s1 = TextRenderer.getSlotValue(4, 79, 7);
			int r0 = GameEngine.sprites[s0].getFrameWidth(s1);
			short s2 = TextRenderer.getSlotValue(4, 79, 2);
			short s3 = TextRenderer.getSlotValue(4, 81, 5);
			short s4 = TextRenderer.getSlotValue(4, 81, 7);
			short s5 = TextRenderer.getSlotValue(4, 81, 2);
			int r1 = GameEngine.sprites[s3].getFrameWidth(s4);
			GameEngine.drawItemOffset(4, 81, Graphics2.abs(GameEngine.gridScroll) * (r0 - r1 - (s5 - s2) * 2)
					/ Graphics2.abs(scrollStart - overflow), 0);
		}
		// Tooltip for the touched item. Tabs 1 to 3 add a bonus line when the bonus is above 0.
		// The box is centred at 5/8 of the width and 3/5 of the height.
		if (GameEngine.tooltipVisible) {
			String text = SaveManager.getLabel(BattleTownLogic.getBaseValue(GameEngine.currentTab, GameEngine.tooltipItem));
			if (GameEngine.currentTab == 1 || GameEngine.currentTab == 2 || GameEngine.currentTab == 3) {
				String template = SaveManager.getLabel(1328);
				int bonusMapped = BattleTownLogic.mapUpgradeIndex(GameEngine.currentTab, 9);
				int bonus = BattleTownLogic.getTableEntry(GameEngine.currentTab, GameEngine.tooltipItem, bonusMapped, 0);
				String bonusText = GameEngine.replaceToken(template, ScreenFlow.formatValue(bonus));
				if (bonus > 0)
					text = new StringBuffer().append(text).append(" \n").append(bonusText).toString();
			}
			int boxX = (Graphics2.getScreenWidth() * 5) / 8 + 0;
			int boxY = (Graphics2.getScreenHeight() * 3) / 5 + 0;
			drawTextBox(Graphics2.screenGraphics, text, GameEngine.fonts[0], boxX, boxY, 3, 120);
		}
	}

	/**
	 * Same lookup as lookupTable but in unlockCounts, returning -1 for an unknown type and row.
	 */
	static int lookupValue(int type, int row, int column) {
		int result = -1;
		int index = Core.unitIndex(type, row);
		if (index >= 0)
			result = Core.unlockCounts[index][column];
		return result;
	}

	static int getOffsetX() {
		return GameEngine.dragX;
	}

	/**
	 * Grid metrics for the shop state only. The cell size comes from slot 57's corners, with a 5
	 * px gap between cells: a 500 px view with 150 px cells holds (500 + 5) / 155 = 3 columns.
	 */
	static void initGridLayout() {
		if (GameEngine.currentState != 19)
			return;
		SaveManager.fillRange(GameEngine.tempRect, 4, 57, false);
		GameEngine.cellWidth = GameEngine.tempRect[2] - GameEngine.tempRect[0];
		GameEngine.cellHeight = GameEngine.tempRect[3] - GameEngine.tempRect[1];
		GameEngine.getElementRect(GameEngine.tempRect, 4, 55);
		GameEngine.gridColumns = (GameEngine.tempRect[2] + 5) / (GameEngine.cellWidth + 5);
		GameEngine.gridRows = 1;
		GameEngine.gridY = 0;
		GameEngine.gridScroll = 0;
		// Tutorial items past the third start scrolled, and a bonus jump starts at item 6 with its
		// arrows shown.
		if (GameEngine.tutorialItem > 3)
			GameEngine.gridScroll = -GameEngine.tutorialScroll;
		if (GameEngine.jumpToBonus) {
			GameEngine.gridScroll = -558;
			GameEngine.showArrows = true;
			GameEngine.selectedItem = 6;
		}
		GameEngine.tooltipVisible = false;
		GameEngine.tooltipItem = -1;
	}

	/**
	 * x of a pack in the store list: with one row, index times the cell width plus 10.
	 */
	static int rowOffset(int count, int index) {
		return index / GameEngine.gridRows * (GameEngine.cellWidth + 10);
	}

	/**
	 * Paints the shop's base layers. The background, list, header and page dots are drawn only
	 * when the screen has not been drawn yet. The tabs are also redrawn, clipped, during tutorial
	 * stage type 3.
	 */
	static void drawMainScreen() {
		if (!GameEngine.screenDrawn)
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 0, false, false, 0, 0);
		int zero = 0;
		if (!GameEngine.screenDrawn || zero != 0 || ScreenFlow.isStageType(3)) {
			if (GameEngine.screenDrawn && (zero != 0 || ScreenFlow.isStageType(3)))
				setClipRect(4, 36);
			drawTabBar();
			if (zero != 0)
				saveTimestamps();
		}
		if ((!GameEngine.screenDrawn || 0 != 0 || ScreenFlow.isStageType(4)) && !isActionPending())
			drawItemList();
		if (!GameEngine.screenDrawn)
			drawHeader();
		// Page count is the item count divided by 3, rounded up: 7 items give 3 pages, and
		// selection 4 is on page 1.
		if (!GameEngine.screenDrawn)
			MenuLogic.drawPageDots(GameEngine.selectedItem / 3,
					GameEngine.itemCount % 3 == 0 ? GameEngine.itemCount / 3 : GameEngine.itemCount / 3 + 1, 0, 10);
		TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 93, false, false, 0, 0);
		if (ScreenFlow.isStageType(3))
			ScreenFlow.flushPending();
		// Tutorial stage type 21 redraws the area round button 26, 75 px wider to the left, so the
		// highlighted back button shows.
		if (ScreenFlow.isStageType(21)) {
			short s0 = TextRenderer.getSlotValue(4, 26, 5);
			short s1 = TextRenderer.getSlotValue(4, 26, 7);
			Graphics2.setClip(TextRenderer.getSlotValue(4, 26, 2) - 75, TextRenderer.getSlotValue(4, 26, 3) - 15,
					GameEngine.sprites[s0].getFrameWidth(s1) + 75, GameEngine.sprites[s0].getFrameHeight(s1) + 5);
			TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 0, false, false, 0, 0);
			GameEngine.drawButton(4, 26, GameEngine.menuSelection == 26, false);
			GameEngine.drawItem(4, 27);
			GameEngine.drawItem(4, 92);
		}
	}

	/**
	 * True only when the application property "IAP-EnableIAP" is exactly "1"; a missing property
	 * gives false.
	 */
	public static final boolean isIapEnabled() {
		int enabled = 1;
		String appProperty = Graphics2.midlet.getAppProperty("IAP-EnableIAP");
		if (appProperty != null && appProperty.length() != 0 && appProperty.equals("1"))
			return true;
		return false;
	}

	/**
	 * wallItems rows, by how this class reads them: column 0 is the panel title label, 1 the value
	 * shown in the detail, 2 the stat paid and 3 the amount.
	 */
	static int getItemField(int row, int column) {
		return GameEngine.wallItems[row][column];
	}

	/**
	 * Message handler of the store state; handleState26Message gives its mode numbers.
	 */
	static void enterMode(int mode) {
		int i;
		// Enter: resets the list, selection and code buffer, tells the billing object the game
		// language when confirmClearDraft is set, and in sub-state 3 focuses the front menu's
		// first button.
		if (mode == 0) {
			initListLayout();
			GameEngine.listScroll = 0;
			GameEngine.needsRedraw = true;
			GameEngine.selectedPack = -1;
			GameEngine.listLoaded = false;
			for (i = 0; i < 5; ++i) {
				GameEngine.codeDigits[i] = -1;
				GameEngine.codeLength = 0;
			}
			if (Settings.confirmClearDraft) {
				GloftTCMP instance = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).setLanguage(((Graphics2) GloftTCMP.game).getLanguageCode(GameEngine.language));
			}
			GameEngine.screenDrawn = false;
			if (GameEngine.shopState == 3) {
				GameEngine.focusList = new int[]{5, 7, 9};
				GameEngine.focusLast = GameEngine.focusList.length - 1;
				GameEngine.focusIndex = 0;
				GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
			}
		}
		if (mode == 3) {
			TextRenderer.resetLayerCopy(22);
			GameEngine.listScroll = 0;
			GameEngine.listScrolled = false;
			GameEngine.detailDirty = true;
			GameEngine.dialogDirty = true;
			GameEngine.screenDrawn = false;
		}
		// Update. An open info overlay only scrolls its text: field 15 of slot 89 is doubled while
		// key 8 or 1 is held, zeroed for key 14 or 2, and otherwise restored from the backup copy.
		if (mode == 1) {
			if (GameEngine.infoOpen) {
				int value;
				if (!Graphics2.isKeyHeld(8) && !Graphics2.isKeyHeld(1)) {
					if (!Graphics2.isKeyHeld(14) && !Graphics2.isKeyHeld(2))
						value = TextRenderer.getBackupValue(22, 89, 15);
					else
						value = 0;
				} else
					value = TextRenderer.getBackupValue(22, 89, 15) * 2;
				TextRenderer.setValue(22, 89, 15, value);
				return;
			}
			if (isTransitionPending()) {
				handleMenuSelection();
				return;
			}
			// Billing is polled first, so a sub-state change shows up in the same frame.
			if (GameEngine.iapReady)
				handlePurchaseState();
			// While a billing request is in flight (replay recording or billing state 9 or 1),
			// only the timed prompt runs. A forced frame arms a 2000 ms notice that counts down by
			// frame time.
			if (GameFlowController.isRecordingReplay() || GameEngine.billingState == 9 || GameEngine.billingState == 1) {
				if (GameFlowController.isFeatureDisabled()) {
					GameEngine.promptTimer = 2000;
					GameScreens.showScreen(28);
				}
				if (GameEngine.promptTimer > 0)
					GameEngine.promptTimer -= Graphics2.frameTime;
				GameFlowController.updateTimedPrompt();
				TextRenderer.resetLayer(6);
				return;
			}
			// Sub-state 0 is the pack list. Each pack row is 90 px further down, shifted by
			// listScroll. Pressing one stores selectedPack, and the next handlePurchaseState opens
			// its confirmation.
			if (GameEngine.shopState == 0) {
				GameEngine.getElementRect(new int[4], 22, 6);
				GameEngine.touchSelection = -1;
				int index = 0;
				while (index < GameEngine.packCount) {
					GameEngine.buttonSelection = Game.readLayout(22, 17, 17, index * 90 + GameEngine.listScroll, 0);
					if (GameEngine.buttonSelection == -1) {
						++index;
					} else {
						GameEngine.touchSelection = index;
						if (MenuLogic.isSelectPressed()) {
							GameScreens.showScreen(28);
							GameEngine.selectedPack = index;
							switch (Graphics2.getBillingMode()) {
							default : {
								int slotRef = GameEngine.packInfo[GameEngine.selectedPack][0];
								GameEngine.purchaseBusy = false;
								break;
							}
							}
						}
						break;
					}
				}
				GameEngine.menuSelection = GameScreens.getSlotValue(22, 10, 86);
				boolean pressed = MenuLogic.isSelectPressed();
				if (GameFlowController.isFeatureDisabled()) {
					pressed = true;
					GameEngine.menuSelection = 10;
				}
				// Button 86 opens the billing info overlay, scrolled up by twice the screen
				// height, unless the billing type is "cc_2d". Button 10 leaves the store.
				if (pressed && GameEngine.menuSelection != -1) {
					switch (GameEngine.menuSelection) {
					case 86: {
						GloftTCMP instance = GloftTCMP.instance;
						int cc = ((Graphics2) GloftTCMP.game).getBillingType(0) == "cc_2d" ? 1 : 0;
						if (cc == 0) {
							GameScreens.showScreen(28);
							GameEngine.infoOpen = true;
							GameEngine.resetElement(22, 89);
							TextRenderer.setValue(22, 92, 16, -(Graphics2.getScreenHeight() * 2));
						}
						break;
					}

					case 10:
						GameFlowController.popAndChangeState();
						GameScreens.showScreen(28);
						break;

					default:
						break;
					}
					GameEngine.getElementRect(GameEngine.tempRect, 22, 6);
					GameEngine.menuSelection = -1;
				}
			} else if (GameEngine.shopState == 3) {
				// Sub-state 3 is the code-entry mode: the front menu until the keypad opens, with
				// "cc_2d" billing going straight to the keypad.
				GloftTCMP instance = GloftTCMP.instance;
				int cc = ((Graphics2) GloftTCMP.game).getBillingType(0) == "cc_2d" ? 1 : 0;
				if (!GameEngine.codeEntryActive && cc == 0)
					handleMenuInput();
				else
					handleCodeEntry();
			}
			SaveManager.tickFade(true);
		}
		// Paint. The list is drawn only when the screen has not been drawn yet and the pack data
		// is loaded; each pack gets its title, icon, amount, focus frame and name.
		if (mode == 2) {
			if (!GameEngine.screenDrawn)
				TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 0, false, false, 0, 0);
			if (!GameEngine.screenDrawn)
				GameScreens.drawColumn(Graphics2.screenGraphics, 22, 1, 11, GameEngine.menuSelection, true);
			if (!GameEngine.screenDrawn) {
				setClipRect(22, 6);
				if (GameEngine.iapReady) {
					if (GameEngine.listLoaded) {
						TextRenderer.setTableSize(true, GameEngine.packCount);
						for (int index = 0; index < GameEngine.packCount; ++index) {
							String label = "";
							int packId = 0;
							try {
								label = GameEngine.packTitles[index];
								if (GameEngine.packContentIds[index].equals(((new StringBuffer())
										.append("IAP-ContentID-Cash-")).append(index + 1).toString()))
									packId = index;
							} catch (Exception e) {
								Graphics2.log("error while convert pack id && name");
							}
							int cellX = rowOffset(GameEngine.packCount, index) + GameEngine.listScroll;
							int cellY = colOffset(GameEngine.packCount, index);
							TextRenderer.setCursor(0, index);
							TextRenderer.drawSlotExt(Graphics2.screenGraphics, 22, 12, false, false, false, cellX, cellY);
							TextRenderer.setValue(22, 18, 7, packId);
							GameEngine.drawItemOffset(22, 18, cellX, cellY);
							GameEngine.drawTextAt(Graphics2.screenGraphics, label, 22, 13, false, cellX, cellY);
							// Bonus badge for packs after the first. The first pack's amount is
							// scaled by the price ratio, and the extra is shown in percent. For
							// example, 100 for 1.0 and 600 for 5.0 give a base of 500, so "+20%".
							if (index >= 1) {
								float base = Graphics2.getPackPriceValue(0);
								int scaledBase = (int) (Graphics2.getPackPriceValue(index) / base * GameEngine.packAmounts[0]);
								int diff = (int) GameEngine.packAmounts[index] - scaledBase;
								if (scaledBase > 0) {
									int percent = diff * 100 / scaledBase;
									if (percent > 0)
										GameEngine.drawTextAt(Graphics2.screenGraphics,
												(new StringBuffer()).append("+").append(percent).append("%").toString(),
												22, 20, false, cellX, cellY);
								}
							}
							long amount = GameEngine.packAmounts[index];
							GameEngine.drawTextAt(Graphics2.screenGraphics,
									(new StringBuffer()).append(SaveManager.getString((int) amount)).append("").toString(),
									22, 15, false, cellX, cellY);
							TextRenderer.drawSlotExt(Graphics2.screenGraphics, 22, 17, GameEngine.focusId == index,
									false, false, cellX, cellY);
							String itemText = GameEngine.packNames[index];
							GameEngine.drawTextAt(Graphics2.screenGraphics, itemText, 22, 19, false, cellX, cellY);
						}
						TextRenderer.setTableSize(false, GameEngine.packCount);
					}
					Graphics2.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					// With more than three packs, slot 93 is the arrow shown at the top of the
					// list and slot 94 once scrolled.
					if (GameEngine.packCount > 3) {
						int unusedRows = (GameEngine.packCount / 3 + GameEngine.packCount % 3);
						if (GameEngine.listScroll == 0)
							TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 93, false, false, 0, 0);
						if (GameEngine.listScroll < 0)
							TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 94, false, false, 0, 0);
					}
					if (GameEngine.packCount > 0) {
						try {
							GloftTCMP instance = GloftTCMP.instance;
							boolean equals = ((Graphics2) GloftTCMP.game).getBillingType(0).equals("cc_2d");
							if (!equals) {
								GameEngine.drawButton(22, 86, GameEngine.menuSelection == 86, false);
								if (Graphics2.getBillingMode() == 16)
									GameEngine.drawTextAt(Graphics2.screenGraphics, SaveManager.getLabel(487), 22, 87,
											false, 0, 0);
								else
									TextRenderer.showText(22, 87);
							}
							if (Graphics2.getBillingMode() == 4)
								GameEngine.drawTextAt(Graphics2.screenGraphics, SaveManager.getLabel(482), 22, 92, false,
										0, 0);
							switch (GameEngine.shopState) {
							case 3 : {
								if (!GameEngine.codeEntryActive && !equals)
									drawCodeHeader();
								else
									drawCodeEntry();
								break;
							}

							default : {
								break;
							}
							}
						}

						catch (Exception e) {
							Graphics2.log("error while process IAP");
						}
					}
				}
				// Over the list: the dialog, or the in-flight prompt and, while promptTimer runs,
				// label 471 in a box.
				if (isTransitionPending())
					drawDialog2();
				else if (GameFlowController.isRecordingReplay() || GameEngine.billingState == 9
						|| GameEngine.billingState == 1) {
					GameFlowController.drawPrompt();
					if (GameEngine.promptTimer > 0)
						drawTextBox(Graphics2.screenGraphics, SaveManager.getLabel(471), GameEngine.fonts[4], 390, 100,
								17, 150);
				}
				// The info overlay draws the billing text with label 487 (billing mode 16) or 458
				// as its title.
				if (GameEngine.infoOpen) {
					SaveManager.drawFrame(Integer.MIN_VALUE, -1);
					GloftTCMP instance = GloftTCMP.instance;
					String text = ((Graphics2) GloftTCMP.game).getBillingText(0);
					GameEngine.drawLayer(Graphics2.screenGraphics, 22, 7);
					if (Graphics2.getBillingMode() == 16)
						GameEngine.drawText(Graphics2.screenGraphics, SaveManager.getLabel(487), 22, 8);
					else
						GameEngine.drawText(Graphics2.screenGraphics, SaveManager.getLabel(458), 22, 8);
					GameEngine.drawLayer(Graphics2.screenGraphics, 22, 88);
					GameEngine.drawButton(22, 90, GameEngine.menuSelection == 90, false);
					GameEngine.drawLayer(Graphics2.screenGraphics, 22, 91);
					GameEngine.drawText(Graphics2.screenGraphics, text, 22, 89);
				}
				if (!MenuLogic.isNavActive() && GameEngine.menuSelection == 10) {
					TextRenderer.drawSlotExt(Graphics2.screenGraphics, 22, 10, true, false, false, 0, 0);
					TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 11, false, false, 0, 0);
				}
				if (!GameEngine.infoOpen && !isTransitionPending() && !GameFlowController.isRecordingReplay()
						&& GameEngine.billingState != 9 && GameEngine.billingState != 1)
					TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 95, false, false, 0, 0);
			}
		}
	}

	/**
	 * Six tabs at slots 37 to 52, three apart, drawn highlighted when focused or current and
	 * shifted by tabOffset, inside the clip of element 36.
	 */
	static void drawTabBar() {
		TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 1, false, false, 0, 0);
		TextRenderer.drawSlot(Graphics2.screenGraphics, 4, 32, false, false, 0, 0);
		if (GameEngine.showArrows || !ScreenFlow.isAdvancedMode())
			ScreenFlow.drawRange(Graphics2.screenGraphics, 4, 33, 34);
		setClipRect(4, 36);
		boolean tab0 = GameEngine.buttonSelection == 0 || GameEngine.currentTab == 0;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 37, tab0, false, false, 0, GameEngine.tabOffset);
		boolean tab1 = GameEngine.buttonSelection == 1 || GameEngine.currentTab == 1;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 40, tab1, false, false, 0, GameEngine.tabOffset);
		boolean tab2 = GameEngine.buttonSelection == 2 || GameEngine.currentTab == 2;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 43, tab2, false, false, 0, GameEngine.tabOffset);
		boolean tab3 = GameEngine.buttonSelection == 3 || GameEngine.currentTab == 3;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 46, tab3, false, false, 0, GameEngine.tabOffset);
		boolean tab4 = GameEngine.buttonSelection == 4 || GameEngine.currentTab == 4;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 49, tab4, false, false, 0, GameEngine.tabOffset);
		boolean tab5 = GameEngine.buttonSelection == 5 || GameEngine.currentTab == 5;
		TextRenderer.drawSlotExt(Graphics2.screenGraphics, 4, 52, tab5, false, false, 0, GameEngine.tabOffset);
		GameScreens.drawTilesOfType(Graphics2.screenGraphics, 4, 37, 54, 0, GameEngine.tabOffset);
		saveTimestamps();
	}

	public static boolean isBuyMode() {
		return GameEngine.buyMode;
	}

	/**
	 * Input for the selected unit's panel. With no unit selected, the panel is closed first. Busy
	 * units and wall items have their own handlers, and the rest read 2 to 4 action buttons.
	 */
	static void handleInput() {
		if (Unit.selectedUnit == null)
			saveSlotAction(false);
		TextRenderer.resetLayer(5);
		if (!isBuyPending() || isPurchaseActive()) {
			GameEngine.buttonSelection = -1;
			return;
		}
		if (Unit.selectedUnit.isActive2())
			handleItemAction();
		else if (Unit.selectedUnit.isWallKind())
			handleCoinPurchase();
		else {
			switch (GameEngine.panelLayout) {
			case 0:
				GameEngine.buttonSelection = GameScreens.getSlotValue(5, 1, 4);
				Game.takeTouch(5, 1, 4, 0, 0);
				break;

			case 1:
				GameEngine.buttonSelection = GameScreens.getSlotValue(5, 8, 14);
				Game.takeTouch(5, 8, 14, 0, 0);
				break;

			case 2:
				GameEngine.buttonSelection = GameScreens.getSlotValue(5, 18, 27);
				Game.takeTouch(5, 18, 27, 0, 0);
				break;

			default:
				break;
			}
			if (GameEngine.buttonSelection != -1 && MenuLogic.isSelectPressed()) {
				int category = -1;
				// Maps the button to its index in the layout: 1, 8 and 18 are first, 4, 11 and 21
				// second, 14 and 24 third, and 27 fourth. panelActions then gives the action.
				switch (GameEngine.buttonSelection) {
				case 1:
				case 8:
				case 18:
					category = 0;
					break;

				case 4:
				case 11:
				case 21:
					category = 1;
					break;

				case 14:
				case 24:
					category = 2;
					break;

				case 27:
					category = 3;
					break;

				default:
					break;
				}
				GameEngine.buttonSelection = -1;
				int action = GameEngine.panelActions[category];
				// Feedback screen for actions that will run: 23 for action 12, 12 for 13, and 28
				// for the rest except action 11 in advanced mode.
				if (action == 3 || action == 5 || action == 6 || action == 7 && Core.stage >= 49
						|| action == 8 || action == 9 || action == 11 && ScreenFlow.isAdvancedMode()
						|| action == 13 && ScreenFlow.isAdvancedMode() || action == 12 && Core.stage >= 53
						|| action == 4 || action == 10 || action == 2 || ScreenFlow.isAdvancedMode()) {
					if (action == 12)
						GameScreens.showScreen(23);
					else if (action == 13)
						GameScreens.showScreen(12);
					else if (action != 11 || !ScreenFlow.isAdvancedMode())
						GameScreens.showScreen(28);
					SoundPlayer.resetIfStopped();
				}
				switch (action) {
				case 3:
					GameFlowController.changeState(29);
					GameScreens.showScreen(28);
					break;

				case 4:
					GameFlowController.changeState(28);
					GameScreens.showScreen(28);
					break;

				case 5:
					Unit.selectedUnit.collect(true, true);
					GameScreens.showScreen(28);
					break;

				case 6:
					Unit.selectedUnit.collect(true, true);
					GameScreens.showScreen(28);
					break;

				// Action 7 buys a score point: at 5 or more it shows dialog 241, otherwise the 180
				// prompt. Outside advanced mode it works only in tutorial stage 48.
				case 7:
					if (!ScreenFlow.isAdvancedMode() && Core.stage != 48) {
						GameScreens.showScreen(22);
						break;
					}
					GameScreens.showScreen(28);
					if (GameLogic.getScore() >= 5) {
						goToScreen(241);
						GameScreens.showScreen(22);
					} else {
						showPendingMessage(180, -1, -1);
						if (ScreenFlow.isStageType(15) && Core.stageTarget == Unit.selectedUnit)
							Core.stageConfirmed = true;
					}
					break;

				case 8:
					GameFlowController.changeState(21);
					GameScreens.showScreen(28);
					break;

				case 9:
					GameFlowController.changeState(20);
					BattleTownLogic.selectUnit(Unit.selectedUnit);
					if (ScreenFlow.isStageType(7) && Core.stageTarget == Unit.selectedUnit)
						Core.stageConfirmed = true;
					else
						GameScreens.showScreen(28);
					break;

				case 11:
					if (ScreenFlow.isAdvancedMode()) {
						Unit.selectedUnit.commitMove();
						GameEngine.unitChanged = true;
						GameScreens.showScreen(28);
					}
					break;

				// Actions 12 and 13 start the running mode on the unit. Tutorial stages 20 to 23
				// block 12 but not 13, and 13 first clears the banner.
				case 12:
				case 13:
					if ((Core.stage == 20 || Core.stage == 21 || Core.stage == 22
							|| Core.stage == 23) && action != 13)
						break;
					if (action == 13)
						GameLogic.clearBanner();
					ScreenFlow.setRunning(true);
					ScreenFlow.selectUnit(Unit.selectedUnit);
					if (ScreenFlow.isStageType(11) && Core.stageTarget == Unit.selectedUnit)
						Core.stageConfirmed = true;
					GameScreens.showScreen(28);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * For the storage-full dialogs, tests whether the matching storage upgrade (type 3 row 2 for
	 * 1161, row 3 for 1162) can be bought.
	 */
	static boolean canUseItem() {
		if (GameEngine.dialogId == 1161)
			return canAfford(3, 2);
		else if (GameEngine.dialogId == 1162)
			return canAfford(3, 3);
		return false;
	}

	/**
	 * Wall item panel: value from column 1, price from column 3 coloured by stat column 2, and
	 * label 200.
	 */
	static void drawItemDetail() {
		ScreenFlow.drawRange(Graphics2.screenGraphics, 5, 54, 55);
		if (!ScreenFlow.isAdvancedMode())
			GameEngine.drawItem(5, 57);
		else
			GameEngine.drawButton(5, 59, 59 == GameEngine.buttonSelection, false);
		int itemSlot = findItemSlot(Unit.selectedUnit.stats[0]);
		String titleText = ScreenFlow.formatValue(getItemField(itemSlot, 1));
		GameEngine.drawText(Graphics2.screenGraphics, titleText, 5, 56);
		int value = getItemField(itemSlot, 3);
		int limit = getItemField(itemSlot, 2);
		String valueText = GameLogic.colorize(GameEngine.formatNumber(value, GameEngine.language), limit);
		GameEngine.drawText(Graphics2.screenGraphics, valueText, 5, 62);
		String labelText = SaveManager.getLabel(200);
		GameEngine.drawText(Graphics2.screenGraphics, labelText, 5, 61);
		GameEngine.drawLayer(Graphics2.screenGraphics, 5, 45);
		ScreenFlow.drawRange(Graphics2.screenGraphics, 5, 33, 34);
	}

	/**
	 * Reads the open dialog's buttons. The slot range depends on the dialog kind and, for purchase
	 * confirmations, on the billing mode.
	 */
	static void handleMenuSelection() {
		if (isPackScreen())
			GameEngine.dialogSelection = GameScreens.getSlotValue(31, 3, 7);
		else if (isCashResultScreen())
			GameEngine.dialogSelection = GameScreens.getSlotValue(43, 2, 2);
		else if (isPackScreenAlt() || GameEngine.dialogId == 529) {
			GameEngine.dialogSelection = GameScreens.getSlotValue(15, 15, 18);
			if (Graphics2.getBillingMode() == 4)
				GameEngine.dialogSelection = GameScreens.getSlotValue(15, 9, 14);
			if ((Graphics2.getBillingMode() == 5) || (Graphics2.getBillingMode() == 2))
				GameEngine.dialogSelection = GameScreens.getSlotValue(15, 7, 14);
		} else
			GameEngine.dialogSelection = GameScreens.getSlotValue(15, 3, 5);
		boolean pressed = MenuLogic.isSelectPressed();
		if (GameEngine.dialogSelection != -1 && pressed)
			if (isPackScreen()) {
				if (!GameEngine.dialogLocked) {
					if (GameEngine.dialogSelection == 3) {
						Unit pending = findPendingItem();
						if (pending != null) {
							GameScreens.showScreen(28);
							if (GameEngine.currentState != 14)
								GameFlowController.changeState(14);
							ScreenFlow.clearUnitState();
							if (Unit.selectedUnit != null && (Unit.selectedUnit.flags & 0x1000) == 0)
								Unit.selectedUnit.setFlag(4096);
							Unit.selectedUnit = pending;
							Unit.setSelectMode(true);
							GameScreens.setCamera(pending, true);
							saveSlotAction(true);
							ScreenFlow.setRunning(true);
							ScreenFlow.selectUnit(pending);
							resetPendingState();
						} else
							GameScreens.showScreen(22);
					} else if (GameEngine.dialogSelection == 5) {
						if (canUseItem()) {
							GameScreens.showScreen(23);
							if (Unit.selectedUnit != null && (Unit.selectedUnit.flags & 0x1000) == 0)
								Unit.selectedUnit.setFlag(4096);
							ScreenFlow.clearUnitState();
							ScreenFlow.setRunning(false);
							GameFlowController.changeState(19);
							enterTab(3);
							resetPendingState();
						} else
							GameScreens.showScreen(22);
					} else if (GameEngine.dialogSelection == 7) {
						GameScreens.showScreen(28);
						resetPendingState();
						if (BattleTownLogic.isMenuOpen())
							return;
						switch (GameEngine.panelLayout) {
						case 0:
							GameEngine.focusList = new int[]{4, 1};
							break;

						case 1:
							GameEngine.focusList = new int[]{14, 11, 8};
							break;

						case 2:
							GameEngine.focusList = new int[]{27, 24, 21, 18};
							break;

						default:
							break;
						}
						GameEngine.focusLast = GameEngine.focusList.length - 1;
						GameEngine.focusIndex = GameEngine.focusLast;
						GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
					}
				}
				// A locked dialog ignores its first press and unlocks, so the press that opened it
				// cannot also answer it.
				if (GameEngine.dialogLocked) {
					GameEngine.dialogLocked = false;
					GameEngine.dialogSelection = -1;
				}
			} else if (isCashResultScreen()) {
				resetPendingState();
				GameFlowController.popAndChangeState();
				GameScreens.showScreen(16);
				GameEngine.focusList = new int[GameEngine.packCount];
				for (int i = 0; i < GameEngine.packCount; i++)
					GameEngine.focusList[i] = i;
				GameEngine.focusLast = GameEngine.focusList.length - 1;
				GameEngine.focusIndex = 0;
				GameEngine.listScroll = 0;
				GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
			} else if (isPackScreenAlt() || GameEngine.dialogId == 529) {
				if (GameEngine.dialogSelection != 7)
					resetPendingState();
				if (GameEngine.dialogSelection == 15) {
					if (GameEngine.dialogId == 516) {
						GameScreens.showScreen(16);
						GloftTCMP instance = GloftTCMP.instance;
						((Graphics2) GloftTCMP.game).resetBilling();
						GameEngine.codeEntryActive = false;
					} else {
						GloftTCMP instance = GloftTCMP.instance;
						((Graphics2) GloftTCMP.game).buyPack(GameEngine.selectedPack, "Cash");
						setSubState(2);
						SaveManager.saveSlot(23);
						GameEngine.purchaseBusy = false;
						GameEngine.selectedPack = -1;
						GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
					}
					TextRenderer.resetLayerCopy(15);
				} else if (GameEngine.dialogSelection == 7) {
					if (GameEngine.dialogId == 488 || (Graphics2.getBillingMode() == 5)
							|| (Graphics2.getBillingMode() == 2)) {
						GameEngine.infoOpen = true;
						GameEngine.dialogSelection = -1;
						GameEngine.menuSelection = -1;
					}
				} else if (GameEngine.dialogSelection == 11) {
					resetPendingState();
					GameEngine.selectedPack = -1;
				} else if (GameEngine.dialogSelection == 18) {
					resetPendingState();
					GameEngine.selectedPack = -1;
					TextRenderer.resetLayerCopy(15);
				} else if (GameEngine.dialogSelection == 9) {
					GloftTCMP instance = GloftTCMP.instance;
					((Graphics2) GloftTCMP.game).buyPack(GameEngine.selectedPack, "Cash");
					setSubState(2);
					SaveManager.saveSlot(23);
					GameEngine.purchaseBusy = false;
					GameEngine.selectedPack = -1;
				}
			} else if (GameEngine.dialogId == 222 || GameEngine.dialogId == 293 || GameEngine.dialogId == 402
					|| GameEngine.dialogId == 249 || GameEngine.dialogId == 243 || GameEngine.dialogId == 423
					|| GameEngine.dialogId == 409 || GameEngine.dialogId == 525 || GameEngine.dialogId == 447
					|| GameEngine.dialogId == 448 || GameEngine.dialogId == 1337 || GameEngine.dialogId == 1338
					|| GameEngine.dialogId == 241 || GameEngine.dialogId == 455 || GameEngine.dialogId == 39
					|| GameEngine.dialogId == 466 || GameEngine.dialogId == 467 || GameEngine.dialogId == 1347
					|| GameEngine.dialogId == 1348 || GameEngine.dialogId == 471 || GameEngine.dialogId == 468
					|| GameEngine.dialogId == 483 || GameEngine.dialogId == 465 || GameEngine.dialogId == 1346
					|| GameEngine.dialogId == 1342 || GameEngine.dialogId == 400 || GameEngine.dialogId == 479
					|| GameEngine.dialogId == 1342 || GameEngine.dialogId == 484 || GameEngine.dialogId == 411) {
				// Message dialogs: button 5 is OK and closes the dialog, and some ids also change
				// state.
				if (GameEngine.dialogSelection == 5) {
					GameScreens.showScreen(16);
					resetPendingState();
					// The network error (525), like a failed purchase (455), goes back to the pack list.
					if (GameEngine.dialogId == 409)
						GameFlowController.popAndChangeState();
					else if (GameEngine.dialogId == 455 || GameEngine.dialogId == 525) {
						GameEngine.selectedPack = -1;
						GameEngine.purchaseBusy = true;
					} else if (GameEngine.dialogId == 39) {
						Game.exitToMenu();
						GameEngine.needsRedraw = false;
					} else if (GameEngine.dialogId == 469) {
						if (!ScreenFlow.isAdvancedMode()) {
							if (Core.stage == 57)
								ScreenFlow.startMode(0);
						}
					} else if (GameEngine.dialogId == 468) {
						GameFlowController.changeState(19);
						enterTab(1);
					} else if (GameEngine.dialogId == 1342) {
						GameFlowController.changeState(20);
						BattleTownLogic.selectUnit(Core.detailEntity);
					} else if (GameEngine.dialogId == 483)
						resetPendingState();
					else if (GameEngine.dialogId == 1346) {
						if (GameLogic.hasPendingAction()) {
							GameFlowController.changeState(26);
							GameScreens.showScreen(23);
						}
					} else if (GameEngine.dialogId == 479) {
						GameEngine.purchaseBusy = false;
						GameEngine.selectedPack = -1;
						GloftTCMP instance = GloftTCMP.instance;
						((Graphics2) GloftTCMP.game).closeBilling();
						if (Settings.confirmClearDraft) {
							GloftTCMP instance1 = GloftTCMP.instance;
							((Graphics2) GloftTCMP.game).openBilling();
						}
						else {
							GloftTCMP instance1 = GloftTCMP.instance;
							((Graphics2) GloftTCMP.game).requestPacks(
									((Graphics2) GloftTCMP.game).getLanguageCode(GameEngine.language), 200L, 0L);
						}
						GameEngine.focusList = new int[GameEngine.packCount];
						for (int i = 0; i < GameEngine.packCount; i++)
							GameEngine.focusList[i] = i;
						GameEngine.focusLast = GameEngine.focusList.length - 1;
						GameEngine.focusIndex = 0;
						GameEngine.listScroll = 0;
						GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
					}
				} else if (GameEngine.dialogSelection == 3) {
					if (GameEngine.inputMode == 2)
						GameScreens.showScreen(28);

					if (GameEngine.dialogId == 204 || GameEngine.dialogId == 291 || GameEngine.dialogId == 423
							|| GameEngine.dialogId == 39 || GameEngine.dialogId == 467 || GameEngine.dialogId == 1347
							|| GameEngine.dialogId == 1348 || GameEngine.dialogId == 1342 || GameEngine.dialogId == 479) {
						if (GameEngine.dialogId == 409)
							GameFlowController.popAndChangeState();

						resetPendingState();
					}
				}
			} else if (isSpecialScreen()) {
				if (GameEngine.dialogSelection == 5) {
					if (GameEngine.dialogId == 204) {
						GameScreens.showScreen(16);
						GameFlowController.changeStateDirect(0);
						GameFlowController.setupReplayPhase();
						if (!ScreenFlow.isAdvancedMode()) {
							GameEngine.menuIndex = 0;
							ScreenFlow.enterStage(6);
							GameEngine.needsRedraw = false;
						}
					} else if (GameEngine.dialogId == 291) {
						GameScreens.showScreen(16);
						GameFlowController.changeStateDirect(0);
						GameFlowController.clearTransitionFlags();
						if (!ScreenFlow.isAdvancedMode())
							Core.stage = 10;
						GameEngine.needsRedraw = false;
					}
				} else if (GameEngine.dialogSelection == 3)
					GameScreens.showScreen(28);
				resetPendingState();
			} else if (GameEngine.dialogId == 348) {
				GameScreens.showScreen(16);
				if (GameEngine.dialogSelection == 5)
					GameFlowController.changeState(14);
			} else if (GameEngine.dialogId == 73 || GameEngine.dialogId == 131 || GameEngine.dialogId == 134) {
				// The yes/no dialogs of Game.showDialog: the screen that asked reads the answer
				// (dialogResult 1 yes) once dialogClosed is set.
				resetPendingState();
				Game.dialogResult = GameEngine.dialogSelection == 5 ? 1 : 0;
				Game.dialogClosed = true;
			}
	}

	/**
	 * Polls the billing object once per update and maps its state to a store sub-state. The key
	 * read first lets states 4 and 5 be confirmed or cancelled from the keypad.
	 */
	public static void handlePurchaseState() {
		int key = Graphics2.getLastKey();
		GameEngine.billingState = -1;
		GloftTCMP instance = GloftTCMP.instance;
		GameEngine.billingState = ((Graphics2) GloftTCMP.game).getBillingState();
		GameEngine.purchaseBusy = false;
		GloftTCMP instance1 = GloftTCMP.instance;
		GameEngine.billingError = ((Graphics2) GloftTCMP.game).getBillingError();
		switch (GameEngine.billingState) {
		case 0 :
			if (Settings.confirmClearDraft) {
				Graphics2.instance.setLanguage(((Graphics2) GloftTCMP.game).getLanguageCode(GameEngine.language));
				GloftTCMP instance2 = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).openBilling();
			} else {
				GloftTCMP instance3 = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).requestPacks(
						((Graphics2) GloftTCMP.game).getLanguageCode(GameEngine.language), 200L, 0L);
			}
			break;

		// States 6 and 10: the pack list is ready. It is built once, and a selected pack then
		// opens a confirmation: confirmDialogId for most billing modes, 529 for mode 8, or a
		// direct purchase otherwise. With no pack selected, the list is scrolled once near
		// defaultCashTarget.
		case 10 :
		case 6 :
			if (!GameEngine.listLoaded) {
				buildItemList();
				clearEntryBuffer();
				GameEngine.listLoaded = true;
			}
			if (GameEngine.selectedPack != -1) {
				GameEngine.purchaseBusy = true;
				if (GameEngine.selectedPack != -1) {
					GameEngine.purchasedPackName = GameEngine.packTitles[GameEngine.selectedPack];
					if (Graphics2.getBillingMode() == 1 || Graphics2.getBillingMode() == 2
							|| Graphics2.getBillingMode() == 3 || Graphics2.getBillingMode() == 4
							|| Graphics2.getBillingMode() == 5 || Graphics2.getBillingMode() == 6
							|| Graphics2.getBillingMode() == 7 || Graphics2.getBillingMode() == 9
							|| Graphics2.getBillingMode() == 10 || Graphics2.getBillingMode() == 11
							|| Graphics2.getBillingMode() == 12 || Graphics2.getBillingMode() == 13
							|| Graphics2.getBillingMode() == 14 || Graphics2.getBillingMode() == 15
							|| Graphics2.getBillingMode() == 16) {
						goToScreen(GameEngine.confirmDialogId);
						GameEngine.focusId = 9;
					} else if (Graphics2.getBillingMode() == 8)
						goToScreen(529);
					else {
						GloftTCMP instance2 = GloftTCMP.instance;
						((Graphics2) GloftTCMP.game).buyPack(GameEngine.selectedPack, "Cash");
						setSubState(2);
						SaveManager.saveSlot(23);
						GameEngine.purchaseBusy = false;
						GameEngine.selectedPack = -1;
					}
				}
				GameEngine.packSelected = false;
			} else {
				setSubState(0);
				if (!GameEngine.listScrolled) {
					GameEngine.listScroll = -findPackIndex(GameEngine.defaultCashTarget) * 90;
					GameEngine.listScrolled = true;
				}
				return;
			}
			break;

		case 11 :
			// Billing error -7 shows dialog 525, and other errors show 409.
			if (GameEngine.billingError == -7) {
				// Sub-state 7 shows 409; the network error is shown after it, so it is the one seen.
				setSubState(7);
				goToScreen(525);
				GameFlowController.setReplayMode(false);
			} else {
				goToScreen(409);
				GameFlowController.setReplayMode(false);
				setSubState(7);
			}
			break;

		case 3 :
			setSubState(5);
			return;

		case 2 : {
			GloftTCMP instance2 = GloftTCMP.instance;
			MainGameCanvas game = GloftTCMP.game;
			// The billing pack id starts at 1, so pack 1 is packTitles[0].
			int packIndex = Graphics2.getPurchasedPackId();
			GameEngine.purchasedPackName = GameEngine.packTitles[packIndex - 1];
			Graphics2.log(new StringBuffer()
					.append("packID================").append(packIndex)
					.append("s_packNameBuy========").append(GameEngine.purchasedPackName).toString());
			setSubState(3);
			break;
		}

		// States 5 and 4 fetch their code or item lists once. Key 16 drops them, and keys 18, 5 or
		// 11 confirm the selected entry.
		case 5 :
			if (GameEngine.itemCodes == null) {
				GloftTCMP instance2 = GloftTCMP.instance;
				GameEngine.itemCodes = ((Graphics2) GloftTCMP.game).getItemCodes();
			}
			if (GameEngine.itemCodes != null && GameEngine.itemCodes.length > 0 && !GameEngine.listLoaded)
				GameEngine.listLoaded = true;
			if (key == 16) {
				GameEngine.itemIds = null;
				GameEngine.itemCodes = null;
				GameEngine.listLoaded = false;
				GameEngine.purchaseBusy = false;
			} else if (key == 18 || key == 5 || key == 11) {
				GloftTCMP instance3 = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).confirmCode(GameEngine.itemCodes[GameEngine.selectedPack]);
				GameEngine.listLoaded = false;
			}
			break;

		case 4 :
			if (GameEngine.itemIds == null) {
				GloftTCMP instance2 = GloftTCMP.instance;
				GameEngine.itemIds = ((Graphics2) GloftTCMP.game).getItemIds();
			}
			if (GameEngine.itemIds != null && GameEngine.itemIds.length > 0 && !GameEngine.listLoaded)
				GameEngine.listLoaded = true;
			if (key == 18 || key == 5 || key == 11) {
				GloftTCMP instance3 = GloftTCMP.instance;
				((Graphics2) GloftTCMP.game).confirmItem(GameEngine.itemIds[GameEngine.selectedPack]);
				GameEngine.listLoaded = false;
			}
			break;

		// State 7 credits the purchase through sub-state 6. States 12, 1, 9 and 8 map to
		// sub-states 9, 2, 1 and 8.
		case 7 :
			setSubState(6);
			break;

		case 12 :
			setSubState(9);
			break;

		case 1 :
			setSubState(2);
			break;

		case 9 :
			setSubState(1);
			break;

		case 8 :
			setSubState(8);
			break;
		}
	}

	/**
	 * Fills button row index of the unit panel. actionIcons holds three values per action, written
	 * to fields 5, 7 and 11 of the row's icon and text slots. Hidden rows get value 28 in the
	 * button slot.
	 */
	static void fillSlotCell(int index) {
		int value1 = GameEngine.actionIcons[(GameEngine.panelActions[index] * 3 + 1)];
		int value0 = GameEngine.actionIcons[(GameEngine.panelActions[index] * 3 + 0)];
		int value2 = GameEngine.actionIcons[(GameEngine.panelActions[index] * 3 + 2)];
		int unused3 = 3;
		boolean hidden = false;
		int icon = 28;
		// Icon 15 becomes 23 with text 305 once the unit is complete. It is hidden before stage 53
		// outside advanced mode and hidden as icon 130 in stages 20 to 23.
		if (value1 == 15) {
			if (ScreenFlow.isUnitComplete(Unit.selectedUnit)
					|| Unit.selectedUnit.isMountedKind()
					&& ScreenFlow.isUnitComplete(Unit.selectedUnit)) {
				value1 = 23;
				value2 = 305;
			}
			if (!ScreenFlow.isAdvancedMode() && Core.stage < 53)
				hidden = true;
			if ((Core.stage == 20 || Core.stage == 21 || Core.stage == 22
					|| Core.stage == 23)) {
				hidden = true;
				value1 = 130;
			}
		}
		// Icon 19 stays hidden up to stage 40 outside advanced mode, and icons 16 (becoming 129)
		// and 23 are hidden there too.
		if (value1 == 19)
			if (!ScreenFlow.isAdvancedMode() && Core.stage <= 40)
				hidden = true;
			else {
				hidden = false;
			}
		if (value1 == 16 && !ScreenFlow.isAdvancedMode()) {
			hidden = true;
			value1 = 129;
		}
		if (value1 == 23 && !ScreenFlow.isAdvancedMode())
			hidden = true;
		// Rows start at slot 1, 8 or 18 for layouts 0, 1 and 2, three slots per row: button, icon,
		// text.
		switch (GameEngine.panelLayout) {
		case 0 :
			TextRenderer.setValue(5, 2 + 3 * index, 5, value0);
			if (hidden)
				TextRenderer.setValue(5, 1 + 3 * index, 7, 28);
			TextRenderer.setValue(5, 2 + 3 * index, 7, value1);
			TextRenderer.setValue(5, 3 + 3 * index, 11, value2);
			break;

		case 1 :
			TextRenderer.setValue(5, 9 + 3 * index, 5, value0);
			if (hidden)
				TextRenderer.setValue(5, 8 + 3 * index, 7, 28);
			TextRenderer.setValue(5, 9 + 3 * index, 7, value1);
			TextRenderer.setValue(5, 10 + 3 * index, 11, value2);
			break;

		case 2 :
			TextRenderer.setValue(5, 19 + 3 * index, 5, value0);
			if (hidden)
				TextRenderer.setValue(5, 18 + 3 * index, 7, 28);
			TextRenderer.setValue(5, 19 + 3 * index, 7, value1);
			TextRenderer.setValue(5, 20 + 3 * index, 11, value2);
			break;

		default:
			break;
		}
	}

	/**
	 * Grants a bought shop item and then refreshes the refill rows, whose amounts depend on
	 * storage. The row is recorded for tutorial checks.
	 */
	static void applyItem(int type, int row) {
		Core.pressedButton = row;
		switch (type) {
		case 0 :
			GameLogic.applyDelta(BattleTownLogic.getTableEntry(type, row, 1, 0),
					BattleTownLogic.getTableEntry(type, row, 2, 0));
			break;

		// Shields: column 1 times 3,600,000 / 1000 is column 1 times 3600 seconds, so 24 gives
		// 86,400. The start time is stored in seconds.
		case 5 : {
			GameLogic.setTimestamp(row, (int) (MenuLogic.getGameTime() / 1000L));
			int shield = BattleTownLogic.getTableEntry(type, row, 1, 0) * 3600000 / 1000;
			GameEngine.shieldLevel = row + 1;
			GameLogic.setShieldCharge(shield);
			break;
		}

		case 4 :
			BattleTownLogic.addSlotValue(row, 1);
			break;

		case 1 :
		case 2 :
		// Building items go to the map state (back if it was the previous one). A new building is
		// placed, moved to a free spot and selected; tutorial stage 4 targets it.
		case 3 : {
			if (type == 3 && row == 4)
				GameLogic.addScoreAndRank(1);
			else {
				int itemId = findItemId(type, row);
				if (itemId != -1) {
					if (GameEngine.currentState != 14)
						if (GameEngine.previousState == 14)
							GameFlowController.popAndChangeState();
						else
							GameFlowController.changeState(14);
					Unit created = Unit.createBuildingAt(0, 0, ScreenFlow.indexOfPrimaryKey(itemId));
					Unit.renderUnits(false);
					Unit.holdMode = true;
					Unit.tryMoveTo(created);
					Unit.holdMode = false;
					created.setSelected(true);
					created.commitMove();
					if (ScreenFlow.isStageType(4))
						Core.stageTarget = created;
				}
			}
			break;
		}

		default:
			break;
		}
		initTableRewards();
	}

	/**
	 * Opens a tab and scrolls the strip by two tab spacings minus one per tab: tab 0 shifts by 2 *
	 * tabSpacing, tab 2 by 0 and tab 5 by -3 * tabSpacing. A tutorial tab overrides the choice and
	 * selects its item.
	 */
	static void enterTab(int tab) {
		initLayoutRects();
		initGridLayout();
		GameEngine.currentTab = tab;
		GameEngine.tabOffset = (2 - GameEngine.currentTab) * GameEngine.tabSpacing;
		if (ScreenFlow.isStageType(3) && ScreenFlow.getStage() == 29 && GameEngine.currentTab == 3)
			GameEngine.gridScroll = (GameEngine.tutorialItem - GameEngine.gridColumns - 2) * GameEngine.cellWidth;
		if (GameEngine.tutorialTab != -1) {
			GameEngine.currentTab = GameEngine.tutorialTab;
			GameEngine.selectedItem = GameEngine.tutorialItem;
			GameEngine.tabOffset = (2 - GameEngine.currentTab) * GameEngine.tabSpacing;
		}
		GameEngine.buttonSelection = GameEngine.currentTab;
		initTableRewards();
		scrollToSelection();
	}

	/**
	 * Header bars for stat 0, stat 1 and the shield, five slots each from slots 8, 14 and 20, then
	 * menu buttons 26 to 31 and the tab's title.
	 */
	static void drawHeader() {
		GameEngine.drawLayer(Graphics2.screenGraphics, 4, 2);
		GameEngine.drawLayerBackground(Graphics2.screenGraphics, 4, 3);
		drawCashBar(Graphics2.screenGraphics, 4, 8);
		drawSecondaryBar(Graphics2.screenGraphics, 4, 14);
		drawTimerBar(Graphics2.screenGraphics, 4, 20);
		GameScreens.drawColumn(Graphics2.screenGraphics, 4, 26, 31, GameEngine.menuSelection, true);
		GameEngine.drawTextAt(Graphics2.screenGraphics, null, 4, 39 + 3 * GameEngine.currentTab, false, 0, 0);
	}

	/**
	 * Same bar as drawCashBar for stat 1, whose capacity label is shifted 6 px per character
	 * beyond 13.
	 */
	static void drawSecondaryBar(Graphics graphics, int x, int y0) {
		int total = GameLogic.sumSlotValues(1);
		if (total == 0)
			total = 1;
		GameScreens.startTransition(x, y0, y0 + 1, GameLogic.getMaxValue() * 100 / total);
		GameEngine.drawItem(x, y0 + 2);
		String text;
		if (GameLogic.getMaxValue() > 1000000)
			text = MenuLogic.formatNumber(GameLogic.getMaxValue());
		else
			text = GameEngine.formatNumber(GameLogic.getMaxValue(), GameEngine.language);
		GameEngine.drawText(graphics, text, x, y0 + 3);
		GameScreens.drawColumn(graphics, x, y0 + 4, y0 + 3, GameEngine.menuSelection, true);
		if (x == 3) {
			String label;
			if (total > 1000000)
				label = new StringBuffer().append(SaveManager.getLabel(228)).append(": ")
						.append(MenuLogic.formatNumber(total)).toString();
			else
				label = new StringBuffer().append(SaveManager.getLabel(228)).append(": ")
						.append(GameEngine.formatNumber(total, GameEngine.language)).toString();
			GameEngine.drawTextAt(graphics, label, 3, 98, true, -6 * (label.length() - 13), 0);
		}
	}

	static boolean isCashResultScreen() {
		return GameEngine.dialogId == 243;
	}

	/**
	 * Opens or closes the selected unit's panel, only during gameplay. Wall items, busy units and
	 * units without stock get buttons at once.
	 */
	static void saveSlotAction(boolean save) {
		if (!GameFlowController.isGameplayActive())
			return;
		GameEngine.unitPanelOpen = save;
		if (GameEngine.unitPanelOpen) {
			if (Unit.selectedUnit.isWallKind() || Unit.selectedUnit.isActive2() || !Unit.selectedUnit.hasStock()) {
				populateSlots();
			} else {
				// A unit with stock is collected first. A repair kind fills stat 0 and a toll kind
				// stat 1. The panel opens only if that storage is now full; otherwise a floater
				// shows and the selection is dropped.
				GameEngine.floaterTime = MenuLogic.getGameTime();
				GameEngine.floaterShown = false;
				Unit.selectedUnit.collect(false, true);
				int slot = -1;
				if (Unit.selectedUnit.isRepairKind())
					slot = 0;
				else if (Unit.selectedUnit.isTollKind())
					slot = 1;
				int slotMax = GameLogic.sumSlotValues(slot);
				if (GameLogic.readStat(slot) >= slotMax) {
					populateSlots();
					return;
				}
				Unit.selectedUnit.updateFloater();
				Unit.selectedUnit = null;
				GameEngine.unitPanelOpen = false;
			}
		} else
			resetSelection();
	}


	/**
	 * Text for a locked shop cell: empty outside advanced mode for tabs 0 and 5 and the score
	 * item, label 240 at the maximum, or the item's label. A "%s" in it is filled with the level
	 * needed or the cooldown.
	 */
	static String describeItem(int type, int row) {
		if (!ScreenFlow.isAdvancedMode() && (type == 5 || type == 0 || type == 3 && row == 4))
			return "";
		if (isAtMaxCount(type, row)) {
			return SaveManager.getLabel(240);
		}
		String text = SaveManager.getLabel(BattleTownLogic.getSecondaryValue(type, row));
		if (text.indexOf("%s") == -1)
			return text;
		String resolved;
		if (type != 5 || GameLogic.isCooldownExpired(row)) {
			int tierNum, limit, threshold;
			tierNum = 10;
			limit = threshold = 0;
			if (type == 4)
				limit = BattleTownLogic.getSlotValue(row);
			else
				limit = BattleTownLogic.getCardAt(type, row);
			// The level needed is the first step whose allowed count exceeds the owned count, plus
			// one, or 10 when none does. For example, with allowed counts {1, 1, 2} and 1 owned,
			// step 2 gives "3".
			for (int step = 0; step < 10; ++step) {
				threshold = lookupValue(type, row, step);
				if (threshold > limit) {
					tierNum = step + 1;
					break;
				}
			}

			resolved = GameEngine.replaceToken(text, new StringBuffer().append("").append(tierNum).toString());
			if (!ScreenFlow.isAdvancedMode() && BattleTownLogic.refreshCapacity() >= tierNum && limit < threshold)
				return "";
			return resolved;
		} else {
			// Cooldown text: column 8 of tab 5 minus the seconds since the stored time.
			int timestamp = GameLogic.getTimestamp(row);
			resolved = GameEngine.replaceToken(text, GameEngine.formatTime(BattleTownLogic.getTableEntry(5, row, 8, 0)
					- ((int) (MenuLogic.getGameTime() / 1000L) - timestamp), true));
		}
		return resolved;
	}

	/**
	 * Store front menu on layer 38, with a dialog over it.
	 */
	static void drawCodeHeader() {
		SaveManager.drawFrame(Integer.MIN_VALUE, -1);
		GameScreens.drawColumn(Graphics2.screenGraphics, 38, 0, 12, GameEngine.focusId, true);
		if (isTransitionPending())
			drawDialog2();
	}

	/**
	 * Paints the open dialog for each dialog kind read by handleMenuSelection. The store state
	 * repaints its frame every time.
	 */
	static void drawDialog2() {
		if (GameEngine.currentState == 26)
			GameEngine.dialogDirty = true;
		if (isPackScreen()) {
			if (GameEngine.dialogDirty)
				ScreenFlow.drawRange(Graphics2.screenGraphics, 31, 0, 2);
			GameEngine.dialogDirty = false;
			// Storage-full dialog: the send button is drawn disabled when no unit can be upgraded
			// and the shop button when the storage upgrade is not open. The dialog unlocks on a
			// press.
			boolean noItem = findPendingItem() == null;
			boolean hiA = GameEngine.dialogSelection == 3 && !noItem && !GameEngine.dialogLocked;
			boolean disabledA = findPendingItem() == null && !canUseItem();
			String textA;
			if (GameEngine.dialogId == 1161)
				textA = SaveManager.getLabel(1164);
			else
				textA = SaveManager.getLabel(1166);
			GameEngine.drawButton(31, 3, GameEngine.focusId == 3 && !disabledA, noItem);
			GameEngine.drawText(Graphics2.screenGraphics, textA, 31, 4);
			boolean noItemB = !canUseItem();
			boolean hiB = GameEngine.dialogSelection == 5 && !noItemB && !GameEngine.dialogLocked;
			String textB;
			if (GameEngine.dialogId == 1161)
				textB = SaveManager.getLabel(1163);
			else
				textB = SaveManager.getLabel(1165);
			GameEngine.drawButton(31, 5, GameEngine.focusId == 5 && !disabledA, noItemB);
			GameEngine.drawText(Graphics2.screenGraphics, textB, 31, 6);
			GameScreens.drawColumn(Graphics2.screenGraphics, 31, 7, 8, GameEngine.dialogSelection, true);
			GameEngine.drawItem(31, 9);
			if (MenuLogic.isSelectPressed())
				GameEngine.dialogLocked = false;
		} else if (isCashResultScreen()) {
			SaveManager.drawFrame(Integer.MIN_VALUE, -1);
			GameScreens.drawColumn(Graphics2.screenGraphics, 43, 0, 3, GameEngine.dialogSelection, true);
			String title = SaveManager.getLabel(478);
			GameEngine.drawText(Graphics2.screenGraphics, title, 43, 4);
			GameEngine.drawItem(43, 7);
			GameEngine.drawText(Graphics2.screenGraphics, GameEngine.purchasedPackName, 43, 5);
			GameEngine.drawText(Graphics2.screenGraphics, SaveManager.getString(GameEngine.purchasedAmount), 43, 6);
		} else if (isPackScreenAlt() || GameEngine.dialogId == 529) {
			SaveManager.drawFrame(Integer.MIN_VALUE, -1);
			String text = "";
			// Dialog 488 and billing modes 5 and 2 show pack texts 0 to 2 and label 518. Dialog
			// 486 and mode 4 show text 2 and label 533. Other modes show the first pack's texts 2
			// and 3.
			if (GameEngine.dialogId == 488 || (Graphics2.getBillingMode() == 5) || (Graphics2.getBillingMode() == 2)) {
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 0, 2, GameEngine.dialogSelection, true);
				String s1 = Graphics2.getPackText(GameEngine.selectedPack, "Cash",
						SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]), 1);
				GloftTCMP instance = GloftTCMP.instance;
				text = GameEngine.replaceToken(s1, ((Graphics2) GloftTCMP.game).getPackName(GameEngine.selectedPack));
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 7, 13, GameEngine.focusId, true);
				GameEngine.drawText(Graphics2.screenGraphics, Graphics2.getPackText(GameEngine.selectedPack, "Cash",
						SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]), 2), 15, 10);
				GameEngine.drawText(Graphics2.screenGraphics, Graphics2.getPackText(GameEngine.selectedPack, "Cash",
						SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]), 0), 15, 8);
				GameEngine.drawText(Graphics2.screenGraphics, SaveManager.getLabel(518), 15, 14);
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 3, 4, GameEngine.dialogSelection, true);
				TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 95, false, false, 0, 0);
			} else if (GameEngine.dialogId == 486 || (Graphics2.getBillingMode() == 4)) {
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 0, 2, GameEngine.dialogSelection, true);
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 9, 9, GameEngine.focusId, true);
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 11, 13, GameEngine.dialogSelection, true);
				GameEngine.drawText(Graphics2.screenGraphics, SaveManager.getLabel(533), 15, 14);
				GameEngine.drawText(Graphics2.screenGraphics, Graphics2.getPackText(GameEngine.selectedPack, "Cash",
						SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]), 2), 15, 10);
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 3, 4, GameEngine.dialogSelection, true);
				TextRenderer.drawSlot(Graphics2.screenGraphics, 22, 95, false, false, 0, 0);
			} else {
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 0, 2, GameEngine.dialogSelection, true);
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 15, 20, GameEngine.dialogSelection, true);
				if ((Graphics2.getBillingMode() == 11) || (Graphics2.getBillingMode() == 10)
						|| (Graphics2.getBillingMode() == 14)) {
					TextRenderer.drawSlot(Graphics2.screenGraphics, 15, 16, false, false, 0, 0);
				}
				if (GameEngine.dialogId != 516) {
					GameEngine.drawText(Graphics2.screenGraphics, Graphics2.getPackText(0, "Cash",
							SaveManager.getString((int) GameEngine.packAmounts[0]), 2), 15, 17);
					GameEngine.drawText(Graphics2.screenGraphics, Graphics2.getPackText(0, "Cash",
							SaveManager.getString((int) GameEngine.packAmounts[0]), 3), 15, 20);
				}
			}
			String body;
			// Dialog 516 labels its buttons "Yes" and "No". The configurable confirm dialog fills
			// its body from the pack by billing mode. Others fill label 529 with the pack name.
			if (GameEngine.dialogId == 516) {
				body = SaveManager.getLabel(GameEngine.dialogId);
				GameEngine.drawText(Graphics2.screenGraphics, "Yes", 15, 17);
				GameEngine.drawText(Graphics2.screenGraphics, "No", 15, 20);
			} else if (GameEngine.dialogId == GameEngine.confirmDialogId) {
				if (Graphics2.getBillingMode() == 11) {
					GameEngine.confirmArgs[0] = new StringBuffer().append(GameEngine.packAmounts[GameEngine.selectedPack])
							.append(" token").toString();
					GameEngine.confirmArgs[1] = GameEngine.packNames[GameEngine.selectedPack];
					body = fillPlaceholders(SaveManager.getLabel(535), GameEngine.confirmArgs);
				} else if (Graphics2.getBillingMode() == 6 && GameEngine.selectedPack > 2) {
					String s2 = PaySmsLog.formatPrice(Graphics2.getPackPriceText(GameEngine.selectedPack, "Cash"), "Cash");
					body = fillPlaceholders(
							fillPlaceholders("  Confirmer l'achat de cet item ?  Co\u00fbt :   %s0+ prix de %s2 SMS.",
									new String[] {s2,
											SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]),
											"2"}),
							new String[] {"", "", "2"});
				} else
					body = Graphics2.getPackText(GameEngine.selectedPack, "Cash",
							SaveManager.getString((int) GameEngine.packAmounts[GameEngine.selectedPack]), 1);
			} else {
				String s2 = GameEngine.replaceToken(SaveManager.getLabel(529), GameEngine.packNames[GameEngine.selectedPack]);
				int itemIndex = GameEngine.selectedPack;
				GloftTCMP instance = GloftTCMP.instance;
				body = GameEngine.replaceToken(s2, ((Graphics2) GloftTCMP.game).getPackName(itemIndex));
			}
			GameEngine.drawText(Graphics2.screenGraphics, body, 15, 1);
		} else {
			// Reward dialog 222: the item name and level go in different placeholders for
			// languages 15, 3 and 16, so each language's word order fits label 222.
			if (GameEngine.dialogId == 222) {
				if (GameEngine.dialogDirty) {
					SaveManager.drawFrame(Integer.MIN_VALUE, -1);
					ScreenFlow.drawRange(Graphics2.screenGraphics, 15, 0, 0);
					GameEngine.dialogDirty = false;
				}
				String s = SaveManager.getLabel(222);
				int nameId = BattleTownLogic.getItemField(GameEngine.rewardItem, 0, 0);
				String[] ss = new String[3];
				if ((GameEngine.language == 15) || (GameEngine.language == 3)) {
					if (GameEngine.language == 3)
						ss[1] = new StringBuffer().append(" ").append(SaveManager.getLabel(nameId)).toString();
					else
						ss[1] = SaveManager.getLabel(nameId);
				} else if (GameEngine.language == 16)
					ss[2] = new StringBuffer().append(" ").append(SaveManager.getLabel(nameId)).toString();
				else
					ss[0] = new StringBuffer().append(SaveManager.getLabel(nameId)).append(" ").toString();
				if (GameEngine.rewardType == 1 || GameEngine.rewardType == 0) {
					int level = 1;
					if ((GameEngine.language == 15) || (GameEngine.language == 3)) {
						ss[0] = SaveManager.getLabel(225);
						ss[2] = new StringBuffer().append(" ")
								.append(BattleTownLogic.getLevelStat(GameEngine.rewardItem, level) + 1).toString();
					} else if (GameEngine.language == 16) {
						ss[0] = SaveManager.getLabel(225);
						ss[1] = new StringBuffer().append(" ")
								.append(BattleTownLogic.getLevelStat(GameEngine.rewardItem, level) + 1)
								.append(" ").toString();
					} else {
						ss[1] = new StringBuffer().append(SaveManager.getLabel(225)).append(" ").toString();
						ss[2] = new StringBuffer().append("")
								.append(BattleTownLogic.getLevelStat(GameEngine.rewardItem, level) + 1).toString();
					}
				}
				String filled = fillPlaceholders(s, ss);
				GameEngine.drawText(Graphics2.screenGraphics, filled, 15, 2);
			} else if (GameEngine.dialogDirty) {
				SaveManager.drawFrame(Integer.MIN_VALUE, -1);
				ScreenFlow.drawRange(Graphics2.screenGraphics, 15, 0, 2);
				GameEngine.dialogDirty = false;
			}
			GameScreens.drawColumn(Graphics2.screenGraphics, 15, 5, 6, GameEngine.dialogSelection, true);
			if (GameEngine.dialogId == 204 || GameEngine.dialogId == 291 || GameEngine.dialogId == 290
					|| GameEngine.dialogId == 423 || GameEngine.dialogId == 39 || GameEngine.dialogId == 467
					|| GameEngine.dialogId == 1347 || GameEngine.dialogId == 1348 || GameEngine.dialogId == 1342
					|| GameEngine.dialogId == 479)
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 3, 4, GameEngine.dialogSelection, true);
			// Game.showDialog's yes/no dialogs show their cancel button too.
			if (GameEngine.dialogId == 73 || GameEngine.dialogId == 131 || GameEngine.dialogId == 134)
				GameScreens.drawColumn(Graphics2.screenGraphics, 15, 3, 4, GameEngine.dialogSelection, true);
		}
	}

	/**
	 * Builds the unit panel's action list from the unit's slot mask, defaulting to mask 1. Each
	 * set bit among 14 becomes an action: bits 3 and 5 give actions {3, 5} and layout 0. The
	 * layout is the action count minus 2.
	 */
	static void populateSlots() {
		if (!Unit.selectedUnit.isWallKind()) {
			if (GameEngine.panelActions == null)
				GameEngine.panelActions = new int[14];
			TextRenderer.resetLayerCopy(5);
			int mask = findSlotMask(Unit.selectedUnit.stats[0]);
			if (mask == -1)
				mask = 1;
			int bits = GameEngine.slotMasks[mask];
			int count = 0;
			for (int bit = 0; bit < 14; ++bit)
				if ((bits & 1 << bit) != 0) {
					GameEngine.panelActions[count] = bit;
					++count;
				}
			GameEngine.panelLayout = 0 + count - 2;
			for (int index = 0; index < count; ++index)
				fillSlotCell(index);
			// With a dialog shown, focus is left alone. Otherwise it starts on the last button, or
			// on the first in stage 52.
			if (GameEngine.dialogShown)
				return;
			switch (GameEngine.panelLayout) {
			case 0:
				GameEngine.focusList = new int[]{4, 1};
				break;

			case 1:
				GameEngine.focusList = new int[]{14, 11, 8};
				break;

			case 2:
				GameEngine.focusList = new int[]{27, 24, 21, 18};
				break;

			default:
				break;
			}
			GameEngine.focusLast = GameEngine.focusList.length - 1;
			GameEngine.focusIndex = GameEngine.focusLast;
			if (Core.stage == 52)
				GameEngine.focusIndex = 0;
			GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
		}
	}

	/**
	 * Countdown panel for a busy unit, hidden under dialog 131 or any dialog. The bar shows
	 * elapsed * 100 / duration, for example 30 of 120 seconds gives 25. The speed-up price comes
	 * from getCodedValue.
	 */
	static void drawStatusBar() {
		if (GameEngine.dialogOpen && GameEngine.dialogId == 131 || GameEngine.dialogShown)
			return;
		GameEngine.drawItem(5, 38);
		int elapsed = Unit.selectedUnit.getElapsedSeconds();
		int duration = Unit.selectedUnit.getActionDuration();
		GameScreens.startTransition(5, 39, 40, elapsed * 100 / duration);
		GameScreens.drawColumn(Graphics2.screenGraphics, 5, 41, 42, GameEngine.buttonSelection, true);
		boolean hiddenFlag = false;
		if (ScreenFlow.isStageType(5))
			hiddenFlag = true;
		GameEngine.drawButton(5, 43, 43 == GameEngine.buttonSelection, hiddenFlag);
		GameEngine.drawItem(5, 45);
		GameScreens.drawColumn(Graphics2.screenGraphics, 5, 48, 50, GameEngine.buttonSelection, true);
		GameScreens.drawColumn(Graphics2.screenGraphics, 5, 33, 34, GameEngine.buttonSelection, true);
		int remaining = duration - elapsed;
		String timeText = ScreenFlow.formatValue(remaining);
		GameEngine.drawText(Graphics2.screenGraphics, timeText, 5, 42);
		String costText = GameLogic.colorize(
				GameEngine.formatNumber(GameLogic.getCodedValue(remaining, duration), GameEngine.language), 2);
		GameEngine.drawText(Graphics2.screenGraphics, costText, 5, 46);
		String labelText = SaveManager.getLabel(91);
		GameEngine.drawText(Graphics2.screenGraphics, labelText, 5, 44);
		if (ScreenFlow.isStageType(5) && Core.stageTarget == Unit.selectedUnit)
			GameEngine.drawItem(5, 53);
	}

	/**
	 * Maps a unit type to its item type (itemTable column 0), or -1.
	 */
	static int getItemType(int value) {
		for (int i = 0; i < GameEngine.itemTable.length; ++i)
			if (GameEngine.itemTable[i][2] == value)
				return GameEngine.itemTable[i][0];
		return -1;
	}

	/**
	 * x of a grid cell: row by row when everything fits, else one column per index with the single
	 * row, always shifted by gridScroll.
	 */
	static int cellX(int count, int index) {
		int pos;
		if (count <= GameEngine.gridColumns * GameEngine.gridRows)
			pos = index % GameEngine.gridColumns * (GameEngine.cellWidth + 5) + GameEngine.gridScroll;
		else
			pos = index / GameEngine.gridRows * (GameEngine.cellWidth + 5) + GameEngine.gridScroll;
		return pos;
	}

	/**
	 * Moves the store to a sub-state and runs its entry once; setting the current sub-state again
	 * does nothing. States 1, 2 and 9 show a timed wait prompt except for "cc_2d" billing.
	 */
	static void setSubState(int state) {
		if (GameEngine.shopState == state)
			return;
		GameEngine.shopState = state;
		switch (GameEngine.shopState) {
		case 0:
			GameFlowController.setReplayMode(false);
			break;

		case 1:
			GameFlowController.showTimedPrompt(450, false);
			GameFlowController.setReplayMode(true);
			break;

		case 2: {
			GloftTCMP instance = GloftTCMP.instance;
			if ((((Graphics2) GloftTCMP.game).getBillingType(0) == "cc_2d" ? 1 : 0) == 0) {
				GameFlowController.showTimedPrompt(449, false);
				GameFlowController.setReplayMode(true);
				break;
			}
			GameFlowController.setReplayMode(false);
			break;
		}

		// Sub-state 3 shows the code-entry front menu and rebuilds the pack list.
		case 3:
			GameFlowController.setReplayMode(false);
			GameEngine.packsShown = true;
			buildItemList();
			GameEngine.focusList = new int[]{5, 7, 9};
			GameEngine.focusLast = GameEngine.focusList.length - 1;
			GameEngine.focusIndex = 0;
			GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
			break;

		case 4:
			GameFlowController.setReplayMode(false);
			break;

		case 5:
			GameFlowController.setReplayMode(false);
			goToScreen(455);
			break;

		// Sub-state 6 credits a completed purchase: the amount is added to the lifetime total
		// (saved at once) and to premium stat 2, dialog 243 shows it and billing is closed.
		case 6: {
			GloftTCMP instance = GloftTCMP.instance;
			MainGameCanvas game = GloftTCMP.game;
			GameEngine.purchasedPackId = Graphics2.getPurchasedPackId();
			GloftTCMP instance1 = GloftTCMP.instance;
			MainGameCanvas game1 = GloftTCMP.game;
			GameEngine.purchasedAmount = (int) Graphics2.getPurchasedAmount();
			GameEngine.totalCash += GameEngine.purchasedAmount;
			persistCash(true);
			GameLogic.applyDelta(2, GameEngine.purchasedAmount);
			GameEngine.purchaseBusy = true;
			GameEngine.codeEntryActive = false;
			GameEngine.packsShown = false;
			GameEngine.selectedPack = -1;
			GameFlowController.setReplayMode(false);
			goToScreen(243);
			GloftTCMP instance2 = GloftTCMP.instance;
			((Graphics2) GloftTCMP.game).closeBilling();
			break;
		}

		// Sub-states 7 and 8 show dialogs 409 and 455, 5 shows 455, and 9 restarts billing.
		case 7:
			goToScreen(409);
			GameFlowController.setReplayMode(false);
			break;

		case 8:
			goToScreen(455);
			GameFlowController.setReplayMode(false);
			break;

		case 9: {
			GloftTCMP instance = GloftTCMP.instance;
			int noPrompt = ((Graphics2) GloftTCMP.game).getBillingType(0) == "cc_2d" ? 1 : 0;
			if (noPrompt == 0) {
				GameFlowController.showTimedPrompt(449, false);
				GameFlowController.setReplayMode(true);
			} else
				GameFlowController.setReplayMode(false);

			GloftTCMP instance1 = GloftTCMP.instance;
			((Graphics2) GloftTCMP.game).restartBilling();
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Input for the move menu, read only while purchase and buy mode are both on. Button 31
	 * confirms through useItemAction, and any other button cancels through applyTouchAction. A
	 * forced frame presses 33, and outside advanced mode in tutorial stage 14 it also shows
	 * loading text 471.
	 */
	static void handleTouchInput() {
		if (!isPurchaseActive() || !isBuyMode())
			return;
		TextRenderer.resetLayer(5);
		if (!isPurchaseActive())
			return;
		GameEngine.touchSelection = Game.readLayout(5, 31, 33, 0, 0);
		Game.takeTouch(5, 31, 33, 0, 0);
		boolean pressed = MenuLogic.isSelectPressed();
		if (GameFlowController.isFeatureDisabled()) {
			if (!ScreenFlow.isAdvancedMode() && ScreenFlow.isStageType(14))
				goToScreen(471);
			pressed = true;
			GameEngine.touchSelection = 33;
			GameEngine.keyHandled = false;
		}
		if (GameEngine.touchSelection != -1 && pressed) {
			if (GameEngine.touchSelection == 31)
				useItemAction();
			else
				applyTouchAction();
			GameEngine.unitChanged = true;
			GameEngine.touchSelection = -1;
		}
	}

	/**
	 * Cancels a placement, except in tutorial stage 14. A guarded unit gets its table amount
	 * (columns 3 and 4) added back before the touch is handled.
	 */
	static void applyTouchAction() {
		if (ScreenFlow.isStageType(14))
			return;
		GameScreens.showScreen(28);
		if (Unit.selectedUnit.isGuarded()) {
			int unitType = Unit.selectedUnit.stats[0];
			int itemType = getItemType(unitType);
			int slotValue = findSlotValue(unitType);
			if (itemType > -1 && slotValue > -1)
				GameLogic.applyDelta(
						BattleTownLogic.getTableEntry(itemType, slotValue,
								BattleTownLogic.mapUpgradeIndex(itemType, 3), 0),
						BattleTownLogic.getTableEntry(itemType, slotValue,
								BattleTownLogic.mapUpgradeIndex(itemType, 4), 0));
		}
		Unit.selectedUnit.handleTouch(false);
	}

	/**
	 * Writes one 8-byte timestamp per wall type into saveData from offset 19: index 2 lands at 35.
	 * loadTimestamps reads the same layout.
	 */
	static void saveTimestampsAll() {
		for (int i = 0; i < GameEngine.wallTypes.length; i++)
			Graphics2.writeLong(GameEngine.saveData, 19 + i * 8, GameEngine.timestamps[i]);
	}

	/**
	 * Opens a dialog. Id 471 is loading text instead and changes nothing. The id is written to the
	 * dialog layer (31, 43 or 15) so it shows the matching label.
	 */
	static void goToScreen(int screen) {
		if (screen == 471)
			GameFlowController.showLoadingText(SaveManager.getLabel(screen));
		else {
			GameEngine.dialogId = screen;
			GameEngine.dialogShown = true;
			GameEngine.dialogSelection = -1;
			if (isPackScreen()) {
				TextRenderer.setValue(31, 2, 11, screen);
				// Storage-full focus: send only, send and shop, or shop only, by what is possible.
				if (findPendingItem() != null)
					if (!canUseItem())
						GameEngine.focusList = new int[]{3};
					else
						GameEngine.focusList = new int[]{3, 5};
				else
					GameEngine.focusList = new int[]{5};
				GameEngine.focusLast = GameEngine.focusList.length - 1;
				GameEngine.focusIndex = 0;
				GameEngine.focusId = GameEngine.focusList[GameEngine.focusIndex];
			} else if (isCashResultScreen())
				TextRenderer.setValue(43, 1, 11, screen);
			else
				TextRenderer.setValue(15, 2, 11, screen);
			GameEngine.dialogDirty = true;
			// For billing modes 11, 10 and 14, each time a confirmation opens, field 2 of slots 17
			// and 20 and of slots 15 and 18 is exchanged.
			if (isPackScreenAlt()) {
				if ((Graphics2.getBillingMode() == 11) || (Graphics2.getBillingMode() == 10)
						|| (Graphics2.getBillingMode() == 14)) {
					// Swap the confirm and cancel button positions for these billing modes.
					short s = TextRenderer.getSlotValue(15, 17, 2);
					TextRenderer.setValue(15, 17, 2, TextRenderer.getSlotValue(15, 20, 2));
					TextRenderer.setValue(15, 20, 2, s);
					short s1 = TextRenderer.getSlotValue(15, 15, 2);
					TextRenderer.setValue(15, 15, 2, TextRenderer.getSlotValue(15, 18, 2));
					TextRenderer.setValue(15, 18, 2, s1);
				}
			}
		}
	}

	/**
	 * Shop menu input. Button 6 opens the pending action's store or tab 0 at the bonus. Button 24
	 * opens tab 5. Button 26 leaves and rebuilds a selected unit's panel; it is also forced when
	 * isFeatureDisabled() is true.
	 */
	static void handleMainMenu() {
		GameEngine.menuSelection = GameScreens.getSlotValue(4, 0, 26);
		Core.pressedButton = GameEngine.menuSelection;
		boolean pressed = MenuLogic.isSelectPressed();
		if (GameFlowController.isFeatureDisabled()) {
			pressed = true;
			GameEngine.menuSelection = 26;
		}
		if (GameEngine.menuSelection != -1 && pressed) {
			switch (GameEngine.menuSelection) {
			case 6: {
				if (GameLogic.hasPendingAction()) {
					GameFlowController.changeState(26);
					GameScreens.showScreen(23);
				} else if (GameLogic.canStartGame()) {
					GameEngine.screenDrawn = false;
					enterTab(0);
					GameEngine.jumpToBonus = true;
					GameScreens.showScreen(28);
				}
			}

			break;

			case 24: {
				GameScreens.showScreen(28);
				GameEngine.screenDrawn = false;
				enterTab(5);
			}

			break;

			case 26: {
				GameFlowController.popAndChangeState();
				GameScreens.showScreen(28);
				if (Unit.selectedUnit != null) {
					populateSlots();
				}

			}

			break;

			default:
				break;
			}
			GameEngine.menuSelection = -1;
		}
		TextRenderer.resetLayer(4);
	}

	/**
	 * Stores the current game time for a wall type; saveTimestampsAll persists it.
	 */
	static void recordTimestamp(int index) {
		GameEngine.timestamps[index] = MenuLogic.getGameTime();
	}

	/**
	 * Closes the dialog and marks every region dirty so the screen is painted again next frame.
	 */
	static void resetPendingState() {
		GameEngine.dialogShown = false;
		GameEngine.actionDirty = true;
		GameEngine.dialogDirty = true;
		GameEngine.hudDirty = true;
		GameEngine.screenDrawn = false;
	}

	/**
	 * Buys a shop item: locked items play screen 22 and fail. Otherwise the price is paid from
	 * stat column 0, the item is granted when apply is true, and a shortfall opens a 181 prompt.
	 */
	static boolean tryPurchase(int type, int row, boolean apply) {
		if (!canAfford(type, row)) {
			GameScreens.showScreen(22);
			return false;
		}
		int statA = BattleTownLogic.getAltTableValue(type, row, 0);
		int statB = BattleTownLogic.getAdjustedValue(type, row, 0);
		GameEngine.selectedItem = row;
		if (GameLogic.readStat(statA) >= statB) {
			GameLogic.applyDelta(statA, -statB);
			if (apply) {
				applyItem(type, row);
				GameScreens.playResultSound(statA);
			}
			return true;
		}
		GameScreens.showScreen(22);
		showPendingMessage(181, statA, statB - GameLogic.readStat(statA));
		return false;
	}

	static int colOffset(int count, int index) {
		return index % GameEngine.gridRows * (GameEngine.cellHeight + 10);
	}

	/**
	 * Turns the move menu on or off. On shows the selected unit's two cost values in slot 64 (cost
	 * table 8 and 9, or its item table values) and clears unit flags 0x800 and 0x1000.
	 */
	public static void setPurchaseActive(boolean active) {
		GameEngine.purchaseActive = active;
		if (GameEngine.purchaseActive) {
			if (Unit.selectedUnit != null) {
				int costA = -1;
				int costB = -1;
				if (Unit.selectedUnit.usesCostTable()) {
					costA = BattleTownLogic.getCostTable(8, 0);
					costB = BattleTownLogic.getCostTable(9, 0);
				} else if (!Unit.selectedUnit.isWallKind()) {
					int unitType = Unit.selectedUnit.stats[0];
					int itemType = getItemType(unitType);
					int slotValue = findSlotValue(unitType);
					costA = BattleTownLogic.getAlternateValue(itemType, slotValue, 0);
					costB = BattleTownLogic.getDerivedValue(itemType, slotValue, 0);
				}
				TextRenderer.setValue(5, 64, 5, costA);
				TextRenderer.setValue(5, 64, 7, costB);
			}
			GameEngine.buyMode = true;
			if ((Unit.selectedUnit.flags & 0x800) != 0)
				Unit.selectedUnit.clearFlag(2048);
			if ((Unit.selectedUnit.flags & 0x1000) != 0)
				Unit.selectedUnit.clearFlag(4096);
		}
	}

	/**
	 * Store list metrics: cell size from slot 26 and columns with 10 px gaps, on one row.
	 */
	static void initListLayout() {
		SaveManager.fillRange(GameEngine.tempRect, 22, 26, false);
		GameEngine.cellWidth = GameEngine.tempRect[2] - GameEngine.tempRect[0];
		GameEngine.cellHeight = GameEngine.tempRect[3] - GameEngine.tempRect[1];
		GameEngine.getElementRect(GameEngine.tempRect, 22, 6);
		GameEngine.gridColumns = (GameEngine.tempRect[2] + 10) / (GameEngine.cellWidth + 10);
		GameEngine.gridRows = 1;
	}

	static void loadTimestamps() {
		for (int i = 0; i < GameEngine.wallTypes.length; i++)
			GameEngine.timestamps[i] = Graphics2.readLong(GameEngine.saveData, 19 + i * 8);
	}

	/**
	 * Maps a unit type to its slot-mask index (itemTable column 3), or -1.
	 */
	static int findSlotMask(int value) {
		for (int i = 0; i < GameEngine.itemTable.length; ++i)
			if (GameEngine.itemTable[i][2] == value)
				return GameEngine.itemTable[i][3];
		return -1;
	}

	/**
	 * The shop state (19): enter, update, paint, leave and resume (0 to 4) go to handleMode;
	 * pause (5) needs nothing.
	 */
	static void handleState19Message(int message) {
		handleMode(message);
	}

	/**
	 * The premium store state (26): enter, update, paint and leave (0 to 3) go to enterMode.
	 */
	static void handleState26Message(int message) {
		enterMode(message);
	}

	/**
	 * Closes the shop's dialog and any pending payment as a level starts, and reads whether the
	 * premium store is on and how much premium currency was bought so far.
	 */
	static void reset() {
		clearPendingAction();
		resetPendingState();
		GameEngine.iapReady = isIapEnabled();
		persistCash(false);
	}

	/** Shows or hides the scroll arrows of the item grid. */
	static void showArrow(boolean show) {
		GameEngine.showArrows = show;
	}

	/** Asks for the screen to be drawn again, as after an obstacle was removed. */
	static void setDirty(boolean dirty) {
		GameEngine.needsRedraw = dirty;
	}

	/** True unless the JAD's HAS-SOUND-QUESTION is "0", as the start-up reads it. */
	static boolean isSoundPromptEnabled() {
		String value = Graphics2.midlet.getAppProperty("HAS-SOUND-QUESTION");
		return value == null || !value.equals("0");
	}

	/** Turns the buttons of the unit's move menu on or off (drawTopBar, handleTouchInput). */
	static void setPlacementMode(boolean on) {
		GameEngine.buyMode = on;
	}
}
