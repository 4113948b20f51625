import javax.microedition.lcdui.Graphics;

class Unit {
	static int focusX;
	static int focusY;
	static int savedCell;

	static Unit[] lists;
	static boolean isLoading;
	static boolean dragging;
	static boolean flashing;
	static boolean active;

	// Members
	int type;
	int priority;
	int team;
	int posX;
	int posY;
	int state;
	int flags;
	int cellIndex;
	// Sprite used for this unit and the location it is created at
	Sprite2 sprite;
	int pixelX;
	int pixelY;
	// Index of the list this actor is linked into, -1 if unlinked
	int index = -1;

	// Link to the next unit in this list
	Unit nextUnit;
	// Link to the previous unit in this list
	Unit prev;
	// Cached z-order sort key
	int animFrame;
	// Rectangle which covers the sprite on screen
	// 0 = left X pos
	// 1 = top Y pos
	// 2 = right X pos
	// 3 = bottom Y pos
	int[] bounds = new int[4];
	int[] areaA;
	// see areaA
	int[] areaB;
	// see areaA
	int[] areaC;
	// Specific stats for each unit type
	int[] stats;
	// Extra sprites, e.g. for effects
	Sprite2 activeEffect;
	Sprite2 auxSprite;
	int cellOffsetX;
	int cellOffsetY;
	int moveX;
	int moveY;

	static int frameTime;
	static int[] spriteBuffer;
	static int[] scratchBuffer;
	long lastActionTime;

	public boolean matchesType22(Sprite2 sprite) {
		return sprite.getMap() == MainGameCanvas.effectSprites[22];
	}

	public boolean isIdleState(Sprite2 frame) {
		return frame.getMap() == MainGameCanvas.objectSprites[35]
				&& frame.getSpriteX() == 0;
	}

	public boolean canInteract(Sprite2 frame) {
		return false;
	}

	public boolean isOpenState(Sprite2 frame) {
		return frame.getMap() == MainGameCanvas.objectSprites[27];
	}

	// ---------------------------------------------------------------------------

	public Sprite2 getFrame(Sprite sprite, Sprite2 frame, int mode, int index) {
		if (frame == null || frame.getMap() != sprite)
			frame = new Sprite2(sprite, pixelX, pixelY);
		if (isSpritePlaced(frame) || frame.getSpriteX() != mode)
			frame.setAnimation(mode, index);
		return frame;
	}

	public Sprite2 selectFrame(int flag, Sprite2 frame) {
		switch (flag) {
			case 0:
			case 1:
			case 2:
			case 3:
				frame = getFrame(MainGameCanvas.effectSprites[20], frame, 1, -1);
				break;
			case 5:
				frame = getFrame(MainGameCanvas.effectSprites[24], frame, 0, 1);
				frame.setPosition(isTileInView(posX), isTileRowInView(posY));
				break;
			case 6:
				frame = getFrame(MainGameCanvas.effectSprites[25], frame, 0, 1);
				break;
		}
		return frame;
	}

	public void clearFrames() {
		activeEffect = null;
		auxSprite = null;
	}

	public void updateFrames() {
		if (activeEffect != null) {
			activeEffect.animate(frameTime);
			if (isSpriteNone(activeEffect)) {
				if (isSpritePlaced(activeEffect)) {
				}
			} else if (isSpriteOfType23(activeEffect)
					|| matchesType22(activeEffect)) {
				final int endFrame;
				final int startFrame;
				final int n;
				if (isSpriteOfType23(activeEffect)) {
					endFrame = 3;
					startFrame = 2;
					n = 0;
				} else {
					endFrame = 3;
					startFrame = 2;
					n = 0;
				}
				if (activeEffect.getSpriteX() == endFrame
						&& activeEffect.isAnimationFinished()) {
					activeEffect.setAnimation(n, -1);
				} else if (activeEffect.getSpriteX() == startFrame
						&& activeEffect.isAnimationFinished()) {
					clearFrames();
					tickProduction(true);
				}
			}
		}
		if (auxSprite != null) {
			auxSprite.animate(frameTime);
			if (isSpriteNone(auxSprite)) {
				if (isSpritePlaced(auxSprite)) {
				}
			} else if (auxSprite.isAnimationFinished()) {
				auxSprite = null;
			}
		}
	}

	public Sprite getMap() {
		Sprite sprite = null;
		if (this.sprite != null) {
			sprite = this.sprite.getMap();
		}
		return sprite;
	}

	public void updateBounds(int index, int[] bounds) {
		final int x = getSpriteX();
		final int y = getSpriteY();
		int n = getMap().getFrameId(x, y);
		if (index >= getMap().getTagCount(n)) {
			return;
		}
		getMap().getTaggedBounds(x, y, index, bounds, sprite.flip, true);
		// Shift the tagged bounds to the place where the scaled sprite is
		// actually drawn on screen
		if (MainGameCanvas.isScaled) {
			int iw = 0;
			int ih = 0;
			iw = ScreenFlow.inverseScalePercent(bounds[0]);
			ih = ScreenFlow.inverseScalePercent(bounds[1]);
			bounds[0] -= iw;
			bounds[1] -= ih;
			bounds[2] -= iw;
			bounds[3] -= ih;
		}
		bounds[0] += posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		bounds[1] += posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		bounds[2] += bounds[0];
		bounds[3] += bounds[1];
		bounds[0] <<= Settings.threadPoolSize;
		bounds[1] <<= Settings.threadPoolSize;
		bounds[2] <<= Settings.threadPoolSize;
		bounds[3] <<= Settings.threadPoolSize;
		clampSize(bounds);
	}

	public static void fillBounds(Sprite map, int[] bounds, int x, int y, int posX,
			int posY, int n) {
		posX = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		posY = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		int i = map.getFrameId(x, y);
		int offX = 0;
		int offY = 0;
		// Shift the bounds to the place where the scaled sprite is actually
		// drawn on screen
		if (MainGameCanvas.isScaled) {
			offX = ScreenFlow.inverseScalePercent(map.getFrameOffsetX(i));
			offY = ScreenFlow.inverseScalePercent(map.getFrameOffsetY(i));
		}
		map.getBounds(bounds, x, y, posX - offX, posY - offY, n);
		bounds[0] <<= Settings.threadPoolSize;
		bounds[1] <<= Settings.threadPoolSize;
		bounds[2] <<= Settings.threadPoolSize;
		bounds[3] <<= Settings.threadPoolSize;
		clampSize(bounds);
	}

	void rebuildPart(int index) {
		if (getMap() != null) {
			int x = getSpriteX();
			int y = getSpriteY();
			switch (index) {
				case 0 :
					areaA = ArrayUtils.ensureArray(areaA, 4);
					break;
				case 1 :
					areaB = ArrayUtils.ensureArray(areaB, 4);
					break;
				case 2 :
					areaC = ArrayUtils.ensureArray(areaC, 4);
					break;
				case 3 :
					ArrayUtils.clearArray(bounds);
					break;
			}
			if (x >= 0 && y >= 0) {
				switch (index) {
					case 0 :
						updateBounds(0, areaA);
						break;
					case 1 :
						updateBounds(1, areaB);
						break;
					case 2 :
						updateBounds(2, areaC);
						break;
					case 3 :
						fillBounds(sprite.getMap(), bounds, x, y, posX, posY,
								sprite.flip);
						break;
				}
			}
		} else if (type == 5) {
			int w = 6 << Settings.threadPoolSize;
			int h = 6 << Settings.threadPoolSize;
			bounds[0] = posX - w / 2;
			bounds[1] = posY - h / 2;
			bounds[2] = bounds[0] + w;
			bounds[3] = bounds[1] + h;
		}
	}

	public static void clampSize(int[] rect) {
		if (MainGameCanvas.isScaled) {
			int cx = ScreenFlow.scalePercent(getWidth(rect));
			int cy = ScreenFlow.scalePercent(getHeight(rect));
			rect[2] = rect[0] + cx;
			rect[3] = rect[1] + cy;
		}
	}

	public static int getCenterX(int[] bounds) {
		return bounds[0] + bounds[2] >> 1;
	}

	public static int getCenterY(int[] bounds) {
		return bounds[1] + bounds[3] >> 1;
	}

	public static int getWidth(int[] bounds) {
		return bounds[2] - bounds[0];
	}

	public static int getHeight(int[] bounds) {
		return bounds[3] - bounds[1];
	}

	// ---------------------------------------------------------------------------

	public static void initLists() {
		lists = new Unit[2];
		spriteBuffer = new int[4];
		scratchBuffer = new int[4];
	}

	public static void updateAll() {
		for (int i = 0; i < 2; i++) {
			if (GameFlowController.isGameplayActive() || i != 0) {
				updateList(i);
			}
		}
		refreshCursor();
		drawAll();
		processPendingAction();
		updateTimer();
	}

	public static void updateList(int lid) {
		// Update all actors; removed objects are unlinked automatically
		if (GameFlowController.isGameBusy() && GameFlowController.isLevelEnding()) {
		} else {
			Unit unit = Unit.lists[lid];
			Unit next = null;
			MainGameCanvas.teamMarkerCounts = new int[8];
			GameFlowController.markTimerStart(0);
			for (; unit != null; unit = next) {
				next = unit.nextUnit;
				unit.tick();
				if (GameFlowController.isSkipRequested() && !unit.isUnindexed()) {
					unit.tick();
				}
			}
			GameFlowController.updateTimerStep(0);
		}
	}

	public static void rescaleLists() {
		for (int i = 0; i < 2; i++) {
			rescaleList(i);
		}
		focusX = indexToPixelX(savedCell);
		focusY = indexToPixelY(savedCell);
	}

	public static void rescaleList(int lid) {
		Unit unit = lists[lid];
		for (; unit != null; unit = unit.nextUnit) {
			unit.rescale();
		}
	}

	public void rescale() {
		updatePosition();
		moveX = moveX * ScreenFlow.getRounding() / 100;
		moveY = moveY * ScreenFlow.getRounding() / 100;
		if (type == 4) {
			setTargetCell(stats[10] * ScreenFlow.getRounding() / 100, stats[11]
					* ScreenFlow.getRounding() / 100);
		} else if (type == 2) {
			stats[1] = stats[1] * ScreenFlow.getRounding() / 100;
			stats[2] = stats[2] * ScreenFlow.getRounding() / 100;
		}
		notifyWaypoints();
	}

	public void updateCell() {
		if (type == 3
				|| type == 2
				|| type == 4) {
			int i = toIsoTileX(posX, posY);
			int j = toIsoTileY(posX, posY);
			cellIndex = j * mapWidth() + i;
			if (type == 2 || type == 4) {
				int cx = indexToPixelX(cellIndex);
				int cy = indexToPixelY(cellIndex);
				cellOffsetX = posX - cx;
				cellOffsetY = posY - cy;
			}
		} else if (type == 0 || type == 6) {
			int px = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
			int py = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
			int cx = px / ScreenFlow.scalePercent(26);
			int cy = py / ScreenFlow.scalePercent(18);
			cellIndex = cy * Sprite2.getMapSize(0)
					+ cx;
			cellOffsetX = px % ScreenFlow.scalePercent(26);
			cellOffsetY = py % ScreenFlow.scalePercent(18);
		}
	}

	public void updatePosition() {
		if (type == 3
				|| type == 2
				|| type == 4) {
			posX = indexToPixelX(cellIndex);
			posY = indexToPixelY(cellIndex);
			if (type == 2 || type == 4) {
				cellOffsetX = cellOffsetX * ScreenFlow.getRounding() / 100;
				cellOffsetY = cellOffsetY * ScreenFlow.getRounding() / 100;
				posX += cellOffsetX;
				posY += cellOffsetY;
			}
			updateCell();
		} else if (type == 0 || type == 6) {
			int par1 = 0;
			int par2 = 0;
			par1 = cellIndex % Sprite2.getMapSize(0);
			par2 = cellIndex / Sprite2.getMapSize(0);
			// Convert to pixels
			posX = par1 * 26 + cellOffsetX << Settings.threadPoolSize;
			posY = par2 * 18 + cellOffsetY << Settings.threadPoolSize;
			posX = ScreenFlow.scalePercent(posX);
			posY = ScreenFlow.scalePercent(posY);
		} else {
			posX = posX * ScreenFlow.getRounding() / 100;
			posY = posY * ScreenFlow.getRounding() / 100;
		}
	}

	public static Unit findUnitById(int listNr, int id) {
		Unit unit = lists[listNr];
		for (; unit != null; unit = unit.nextUnit) {
			if (unit.team == id) {
				return unit;
			}
		}
		return null;
	}

	public static void renderAll() {
		int i = 0;
		clearPathState();
		if (active) {
			drawEdges();
		}
		GameFlowController.markTimerStart(1);
		for (i = 0; i < 2; i++) {
			if (GameFlowController.isGameplayActive() || i != 0) {
				renderList(i);
			}
		}
		GameFlowController.updateTimerStep(1);
	}

	public static void renderList(int lid) {
		Unit unit = lists[lid];
		int extend = 50;
		for (; unit != null; unit = unit.nextUnit) {
			if ((isTileInView(unit.bounds[2]) >= 0 - extend
					&& isTileInView(unit.bounds[0]) <= MainGameCanvas.screenTilesW + extend
					&& isTileRowInView(unit.bounds[3]) >= 0 - extend
					&& isTileRowInView(unit.bounds[1]) <= MainGameCanvas.screenTilesH + extend
					|| MainGameCanvas.forceRedraw)
					&& ((unit.flags & 0x1000) == 0
							|| unit.activeEffect != null
							|| unit.auxSprite != null
							|| (unit.flags & 0x20000) != 0)) {
				unit.updateActor();
			} else if (!unit.isFactoryKind() && !unit.isScoutKind()
					|| !GameFlowController.isGameplayActive()
					|| isTileInView(unit.bounds[2]) < 0
					|| isTileInView(unit.bounds[0]) > MainGameCanvas.screenTilesW
					|| isTileRowInView(unit.bounds[3]) < 0
					|| isTileRowInView(unit.bounds[1]) > MainGameCanvas.screenTilesH) {
				if (unit.type == 3) {
					if (!GameFlowController.isGameplayActive()) {
						unit.drawHealthBar();
					} else {
						unit.drawAttachments();
					}
				}
			} else {
				// Visible unit that is not redrawn: only update its ratio
				unit.drawRatioLabel();
			}
		}
	}

	public static boolean applyPendingMoves() {
		boolean changed = false;
		for (int i = 0; i < 2; i++) {
			Unit unit = lists[i];
			for (; unit != null; unit = unit.nextUnit) {
				if (unit.isFlag8192Set()) {
					unit.setFlag8192(false);
					unit.setFlag4096(true);
					changed = true;
				}
			}
		}
		return changed;
	}

	public static void updateAllActors() {
		if (GameFlowController.isGameplayActive()
				|| GameFlowController.isMissionMap()) {
			processList(0, false);
		}
		boolean squashing = Unit.flashing || applyPendingMoves();
		if (Unit.dragging) {
			drawEdges();
		}
		if (MainGameCanvas.forceRedraw
				|| MenuLogic.isDisabled()
				|| MainGameCanvas.scrollDX != 0 || MainGameCanvas.scrollDY != 0) {
			redrawAll(squashing);
		}
		processList(1, squashing);
	}

	public static void processList(int listNr, boolean squashing) {
		Unit unit = lists[listNr];
		int extend = 50;
		for (; unit != null; unit = unit.nextUnit) {
			unit.clearFlag(131072);
			unit.rebuildPart(3);
			if (MenuLogic.isDisabled()
					|| MainGameCanvas.forceRedraw
					|| MainGameCanvas.unitsDirty
					|| MainGameCanvas.overlayDirty
					|| MainGameCanvas.scrollDX != 0
					|| MainGameCanvas.scrollDY != 0) {
				if ((unit.flags & 4096) != 0
						|| (unit.flags & 8192) != 0) {
					if (isTileInView(unit.bounds[2]) >= 0 - extend
							&& isTileInView(unit.bounds[0]) <= MainGameCanvas.screenTilesW + extend
							&& isTileRowInView(unit.bounds[3]) >= 0 - extend
							&& isTileRowInView(unit.bounds[1]) <= MainGameCanvas.screenTilesH + extend) {
						unit.render(squashing);
					}
				}
			}
		}
	}

	public static void cleanupAll() {
		for (int i = 0; i < 2; i++) {
			clearList(i);
		}
	}

	public static void clearList(int lid) {
		for (; lists[lid] != null;) {
			lists[lid].unlink();
		}
	}

	// Insert the given actor in the z ordered list; the sort key is
	// priority, then row, then column
	public static void insertSorted(Unit unit, int lid) {
		unit.index = lid;
		unit.animFrame = (unit.priority << 20) + (unit.posY + 128 >> 8 << 10)
				+ (unit.posX + 128 >> 8);
		Unit before = null;
		Unit lowestSuited = lists[lid];
		for (; lowestSuited != null; lowestSuited = lowestSuited.nextUnit) {
			if (unit.animFrame <= (lowestSuited.priority << 20)
					+ (lowestSuited.posY + 128 >> 8 << 10)
					+ (lowestSuited.posX + 128 >> 8)) {
				break;
			}
			before = lowestSuited;
		}
		unit.prev = before;
		unit.nextUnit = lowestSuited;
		if (before == null) {
			lists[lid] = unit;
		} else {
			before.nextUnit = unit;
		}
		if (lowestSuited != null) {
			lowestSuited.prev = unit;
		}
	}

	public static void resortList(int lid) {
		Unit unit = lists[lid];
		Unit changed = null;
		Unit next;
		for (; unit != null; unit = next) {
			next = unit.nextUnit;
			int key = (unit.priority << 20) + (unit.posY + 128 >> 8 << 10)
					+ (unit.posX + 128 >> 8);
			if (key != unit.animFrame) {
				unit.animFrame = key;
				unit.unlink();
				unit.nextUnit = changed;
				changed = unit;
			}
		}
		if (!isSorted(lid)) {
			Graphics2
					.check(false,
							"ActorLists_UpdateSortZ: After removal of all changes in z something is not in order!");
		}
		Unit nextChanged;
		for (; changed != null; changed = nextChanged) {
			nextChanged = changed.nextUnit;
			insertSorted(changed, lid);
		}
	}

	public void unlink() {
		// Remove from old list
		if (prev != null) {
			prev.nextUnit = nextUnit;
		} else {
			lists[index] = nextUnit;
		}
		if (nextUnit != null) {
			nextUnit.prev = prev;
		}
		index = -1;
		nextUnit = null;
		prev = null;
	}

	public static boolean isSorted(int lid) {
		Unit unit = lists[lid];
		for (; unit != null; unit = unit.nextUnit) {
			if (unit.nextUnit == null) {
				continue;
			}
			if ((unit.priority << 20)
					+ (unit.posY + 128 >> 8 << 10)
					+ (unit.posX + 128 >> 8) > (unit.nextUnit.priority << 20)
					+ (unit.nextUnit.posY + 128 >> 8 << 10)
					+ (unit.nextUnit.posX + 128 >> 8)) {
				Graphics2.log("Incorrect ZOrder!!!");
				return false;
			}
		}
		return true;
	}

	public void initFromArray(int type, int[] unit) {
		this.type = type;
		team = unit[1];
		posX = unit[2] << Settings.threadPoolSize;
		posY = unit[3] << Settings.threadPoolSize;
		if ((this.type == 2 || this.type == 3)
				&& (unit[2] & ~0x7fff) != 0
				&& (unit[3] & ~0x7fff) != 0) {
			int tx = unit[2] & 0x7fff;
			int ty = unit[3] & 0x7fff;
			posX = toTileX(tx, ty);
			posY = toTileY(tx, ty);
		}
		syncTile();
		int spriteIndex = 0;
		int spriteNr = -1;
		switch (this.type) {
			case 0 :
				stats = new int[2];
				stats[0] = unit[4];
				stats[1] = unit[5];
				setPriority(-10);
				updateCell();
				break;
			case 1 :
				stats = new int[3];
				stats[0] = unit[4];
				stats[1] = unit[5];
				stats[2] = unit[6];
				paintFootprint();
				break;
			case 2 :
				stats = new int[9];
				stats[5] = unit[5];
				spriteNr = stats[6] = MainGameCanvas.landscapeSpriteIds[unit[5]];
				updateCell();
				break;
			case 3 :
				stats = new int[30];
				spriteNr = MainGameCanvas.unitSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				stats[2] = 0;
				setLevel(unit[6]);
				setStock(0);
				stats[17] = 0;
				stats[18] = 0;
				stats[19] = 0;
				stats[20] = 0;
				stats[21] = 0;
				if (isSpawnerKind() || isRepairKind()) {
					lastActionTime = MenuLogic.getGameTime();
				}
				int lx = 160;
				setFlag(lx);
				updateFlag1024();
				if (GameFlowController.isGameplayActive()
						|| (GameFlowController.isInLevelRange() && 
								(isFactoryKind()
										|| isScoutKind()
										|| !isMobile()
										|| isHeadquarters() || isHunterKind()))
						|| MainGameCanvas.levelNr < 12) {
					setFlag(2048);
				}
				if (isWorkerKind()) {
					setBonus(5);
					spriteIndex = getSpriteIndex2();
				}
				snapToTile();
				if (!isLoading) {
					if (isAlarmKind()) {
						bindSprite(spriteNr, spriteIndex, -1);
					}
					drawSelectionMarker();
					updateCell();
				}
				break;
			case 4 :
				stats = new int[28];
				spriteNr = MainGameCanvas.mobileSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				stats[2] = unit[6];
				updateCell();
				if (MainGameCanvas.teamMarkerCounts[stats[2]] < 2) {
					setFlag(128);
					MainGameCanvas.teamMarkerCounts[stats[2]]++;
				}
				break;
			case 5 :
				stats = new int[20];
				break;
			case 6 :
				stats = new int[2];
				spriteNr = MainGameCanvas.decorationSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				setFlag(2048);
				setFlag4096(true);
				updateCell();
				break;
			case 7 :
				stats = new int[11];
				spriteNr = stats[0] = unit[4];
				spriteIndex = stats[1] = unit[5];
				break;
			default :
				this.type = -1;
		}
		try {
			if (spriteNr < 0) {
				spriteNr = MainGameCanvas.defaultSpriteIds[this.type];
			}
			if (spriteNr >= 0) {
				bindSprite(spriteNr, spriteIndex, -1);
			}
		} catch (Exception e) {
		}
	}

	public void tick() {
		if (GameFlowController.isGameplayActive()
				&& (type == 4 && state == 10 && isInsideTarget() && stats[15] > 0
						|| type == 2 && !hasActiveAnimation())
				&& !isPointVisible(posX, posY, 0, 0, 0, 0)) {
			return;
		}
		if (!isFlag8Clear()) {
			return;
		}
		syncSpriteFlag();
		frameTime = Graphics2.frameDelta;
		if (type == 4) {
			if (isBlinded()) {
				frameTime = frameTime * 200 / 100;
			}
		} else if (type == 3) {
			frameTime = frameTime * (100 + 0) / 100;
		}
		if (sprite != null) {
			sprite.animate(frameTime);
		}
		updateFrames();
		if (!isFlag16Clear()) {
			return;
		}
		switch (type) {
			case -1 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					unlink();
				}
				break;
			case 2 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					updateState();
				}
				break;
			case 3 :
				update();
				break;
			case 4 :
				updateMobile();
				break;
			case 5 :
				step();
				break;
			case 6 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					updateVisibility();
				}
				break;
			case 7 :
				updateProduction();
				break;
		}
	}

	public void render(boolean squashing) {
		if (isFlag4Set()) {
			return;
		}
		if (!isFlag4096Set()) {
			return;
		}
		// Get the sprite coords
		int px = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		int py = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		Sprite map = getMap();
		int index = sprite.getFrameIndex();
		int flip = sprite.flip;
		ScreenFlow.checkSelection();
		Sprite2.drawFrame(0, map, index, px, py, flip, squashing);
		ScreenFlow.onTick();
	}

	// Clips to the intersection of both rectangles; false if it is empty or
	// off screen
	public static boolean fillRect(Graphics graphics, int[] mainBounds, int[] subBounds) {
		int x = isTileInView(Graphics2.max(mainBounds[0], subBounds[0]));
		int y = isTileRowInView(Graphics2.max(mainBounds[1], subBounds[1]));
		int x2 = isTileInView(Graphics2.min(mainBounds[2], subBounds[2]));
		int y2 = isTileRowInView(Graphics2.min(mainBounds[3], subBounds[3]));
		int w = x2 - x;
		int h = y2 - y;
		if (x > MainGameCanvas.screenTilesW || x + w < 0
				|| y > MainGameCanvas.screenTilesH || y + h < 0) {
			return false;
		}
		if (w > 0 && h > 0) {
			Graphics2.setClip(graphics, x - 0, y - 0,
					w + 0, h + 0);
			return true;
		}
		return false;
	}

	public void checkCollisions() {
		if (type == 2 || type == 4) {
			Unit unit = lists[1];
			for (; unit != null; unit = unit.nextUnit) {
				if (type == 4 && (flags & 0x80) == 0 && isInsideTarget()) {
					unit = unit.nextUnit;
				}

				if (unit.isFlag4096Set()) {
					if (!unit.isFlag4Set()) {
						if (!unit.isLocked()
								&& !unit.isSpecialState()) {
							int z1 = (unit.priority << 20)
									+ (unit.posY + 128 >> 8 << 10)
									+ (unit.posX + 128 >> 8);
							int z2 = (priority << 20)
									+ (posY + 128 >> 8 << 10)
									+ (posX + 128 >> 8);
							if (z1 > z2
									&& (!unit.isFlag64Set())) {
								unit.rebuildPart(3);
								if (GameFlowController.isGameplayActive()) {
									if (fillRect(Graphics2.graphics, bounds,
											unit.bounds)) {
										unit.syncTile();
										unit.updateSprite();
										Graphics2.setClip(Graphics2.graphics, 0, 0,
												MainGameCanvas.screenTilesW, MainGameCanvas.screenTilesH);
									}
								} else if (ArrayUtils.arraysEqual(bounds,
										unit.bounds)) {
									unit.setFlag(131072);
								}
							}
						}
					}
				}
			}
		}
	}

	public void updateActor() {
		if (type == 4 && (flags & 0x80) == 0) {
			if (isInsideTarget()) {
				return;
			}
		}
		boolean forced = isActive() && !dragging
				&& type != 6;
		if (isFlag4Set() || isFlag4096Set()
				&& (flags & 0x20000) == 0 && !forced) {
			if (isFlag4096Set()) {
				if (type == 3) {
					drawAttachments();
					drawHealthBar();
				}
				onPlaced();
			}
			return;
		}
		rebuildPart(3);
		if (!ArrayUtils.matchesMask(bounds)) {
			return;
		}
		syncTile();
		ArrayUtils.clearArray(spriteBuffer);
		switch (type) {
			case 2 :
				if (GameFlowController.isGameplayActive()) {
					processFrame();
				}
				break;
			case 3 :
				drawSprite();
				break;
			case 4 :
				cleanupDeadUnit();
				break;
			case 5 :
				drawEffect();
				break;
			case 6 :
				if (GameFlowController.isGameplayActive()) {
					renderIfOnScreen();
				}
				break;
			case 7 :
				renderIfShown();
				break;
		}
		checkCollisions();
		onPlaced();
	}
}
