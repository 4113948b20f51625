// Single building/unit entity; units of one list are chained through nextUnit.
class Unit {
    Unit nextUnit;
    int type;
    int state;
    int posX;
    int posY;
    int pixelX;
    int pixelY;
    int[] stats;
    Sprite2 activeEffect;
    Sprite2 auxSprite;
    static Unit selectedUnit;
    static int focusX;
    static int focusY;
    static Unit[] lists;
    static int dragDirX = -1;
    static boolean dragging;
    static boolean flashing;
    static boolean active;
    static byte[] dataBytes;
    static boolean dataLoaded;
    static int sfxCounter;
    static boolean keyHeld;

    public static Unit selectNext() {
        if (hasEnoughResources()) return null;
        if (!ShopScreen.tryPurchase(2, 5, false)) return null;
        // The new piece is built at the origin first so canPlaceAt can be asked about candidate
        // cells before it is given a real position.
        Unit creator = createBuildingAt(0, 0, ScreenFlow.resolveType(14));
        int creatorTileX = cellXOf(selectedUnit.posX, selectedUnit.posY);
        int creatorTileY = cellYOf(selectedUnit.posX, selectedUnit.posY);
        int targetX = creatorTileX;
        int targetY = creatorTileY;
        boolean foundFreeSlot = false;
        // try the last used direction first: 0 up, 2 right, 4 down, 6 left
        if (dragDirX != -1) {
            switch (dragDirX) {
                case 0:
                    targetX = creatorTileX;
                    targetY = creatorTileY - 1;
                    break;
                case 2:
                    targetX = creatorTileX + 1;
                    targetY = creatorTileY;
                    break;
                case 4:
                    targetX = creatorTileX;
                    targetY = creatorTileY + 1;
                    break;
                case 6:
                    targetX = creatorTileX - 1;
                    targetY = creatorTileY;
                    break;
                default:
                    break;
            }
            if (creator.canPlaceAt(targetX, targetY)) {
                foundFreeSlot = true;
            }
        }

        // Fallback order is up, right, down, left. Each success records its direction in dragDirX
        // so the next call starts there.
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX, creatorTileY - 1)) {
            foundFreeSlot = true;
            targetX = creatorTileX;
            targetY = creatorTileY - 1;
            dragDirX = 0;
        }
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX + 1, creatorTileY)) {
            foundFreeSlot = true;
            targetX = creatorTileX + 1;
            targetY = creatorTileY;
            dragDirX = 2;
        }
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX, creatorTileY + 1)) {
            foundFreeSlot = true;
            targetX = creatorTileX;
            targetY = creatorTileY + 1;
            dragDirX = 4;
        }
        // This last check does not set foundFreeSlot because nothing follows it. If no neighbour
        // passes any check, the target keeps whatever cell was assigned last: either the
        // remembered direction's cell or the selected unit's own cell.
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX - 1, creatorTileY)) {
            targetX = creatorTileX - 1;
            targetY = creatorTileY;
            dragDirX = 6;
        }
        // Cell coordinates are converted back to pixel space before placing. After that,
        // updatePosition and the wall-shape refresh run on the final position.
        creator.posX = tileToPixelX(targetX, targetY);
        creator.posY = tileToPixelY(targetX, targetY);
        creator.setPlaced(true);
        creator.updatePosition();
        if (creator.isWall()) {
            creator.updateWallShape();
        }
        return creator;
    }

    public static void initGrid() {
        setActive(false);
        // The buffer holds one byte per map cell, indexed as y * width + x.
        dataBytes = MainGameCanvas.ensureByteBuffer(dataBytes, mapWidth() * mapHeight());
        dragging = false;
        flashing = false;
    }

    public static void setActive(boolean show) {
        active = show;
        dragging = false;
        flashing = false;
        ScreenFlow.setOverlayVisible(false);
        if (active) {
            // Opening the grid arms a 1500 countdown. updateTimer consumes it and then shows the
            // overlay.
            startTimer(1500);
        }
    }

    /**
     * dataLoaded acts as a one-shot flag. updateTimer clears it when the countdown expires, so the
     * overlay fade starts only once per arming.
     */
    public static void startTimer(int f) {
        sfxCounter = f;
        dataLoaded = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static int gridAt(int cellX, int cellY) {
        // Cells off the map read as 0, so neighbour lookups at the edges see no flags and need no
        // extra bounds checks.
        if (cellX < 0 || cellX >= mapWidth() || cellY < 0 || cellY >= mapHeight()) {
            return 0;
        }
        int dataIndex = (cellY * mapWidth()) + cellX;
        // A second index check guards against a buffer shorter than width * height.
        return dataIndex >= 0 && dataIndex < dataBytes.length ? dataBytes[dataIndex] : 0;
    }

    public static int gridAtPixel(int pixelX, int pixelY) {
        return gridAt(cellXOf(pixelX, pixelY), cellYOf(pixelX, pixelY));
    }

    public static boolean isFreeAtPixel(int pixelX, int pixelY) {
        // Bit 32 marks a cell that rebuildGrid has flagged as part of a unit's area.
        return (gridAtPixel(pixelX, pixelY) & 32) != 0;
    }

    public static void rebuildGrid(boolean showAfter) {
        // Every rebuild starts from the base grid, so flags from earlier rebuilds never pile up.
        Graphics2.arrayCopy(MainGameCanvas.emptyGrid, 0, dataBytes, 0, dataBytes.length);
        for (Unit Unit2 = lists[1]; Unit2 != null; Unit2 = Unit2.nextUnit) {
            // Only type-3 units that are live and placed contribute. Units in state 7 or dead
            // units are skipped as well.
            if (Unit2.type == 3 && !Unit2.isPendingRemoval() && !Unit2.isLocked() && !Unit2.isStored()) {
                if (!(Unit2.state == 7 || Unit2.isDead())) {
                    int bw = Unit2.getWidth();
                    int bh = Unit2.getHeight();
                    int tileX = cellXOf(Unit2.posX, Unit2.posY);
                    int tileY = cellYOf(Unit2.posX, Unit2.posY);
                    // While the selected unit is being dragged, its area follows the focus point
                    // instead of its stored position.
                    if (Unit2 == selectedUnit && selectedUnit.isDragging()) {
                        tileX = cellXOf(focusX, focusY);
                        tileY = cellYOf(focusX, focusY);
                    }
                    int offset = (tileY * mapWidth()) + tileX;
                    // Walls, and any unit on a mission map or during gameplay, mark their full
                    // range tiles. Other units mark only a border two cells wide.
                    if (Unit2.isWall() || GameFlowController.isMissionMap() || GameFlowController.isGameplayActive()) {
                        collectRangeTiles(offset, bw, bh);
                    } else {
                        collectBorderTiles(offset, bw, bh, 2);
                    }
                    for (int i = 0; i < GameUtils.collectedCount(); i++) {
                        int collectOffset = (Integer) MainGameCanvas.collectedTiles[i];
                        int collectXGrid = collectOffset % mapWidth();
                        int collectYGrid = collectOffset / mapWidth();
                        int tile = gridAt(collectXGrid, collectYGrid);
                        // A collected tile is flagged only when none of bits 2, 4, 8 or 64 are
                        // set, so cells carrying those flags keep their value.
                        if ((tile & 2) == 0 && (tile & 4) == 0 && (tile & 8) == 0 && (tile & 64) == 0) {
                            dataBytes[(mapWidth() * collectYGrid) + collectXGrid] = 32;
                        }
                    }
                    // The unit's own width-by-height footprint is always flagged, overwriting
                    // whatever value those cells had.
                    for (int y = tileY; y < tileY + bh; y++) {
                        for (int x = tileX; x < tileX + bw; x++) {
                            dataBytes[(mapWidth() * y) + x] = 32;
                        }
                    }
                }
            }
        }
        if (showAfter) {
            setActive(true);
        }
    }

    public static void updateTimer() {
        // The countdown pauses during gameplay and while the grid is hidden.
        if (GameFlowController.isGameplayActive() || !active) {
            return;
        }
        // frameTime is subtracted each frame. For example, 1500 at 50 per frame fires after 30
        // frames.
        sfxCounter -= Graphics2.frameTime;
        if (sfxCounter > 0 || !dataLoaded) {
            return;
        }
        dataLoaded = false;
        dragging = false;
        ScreenGame.requestRedraw();
        ScreenFlow.setOverlayVisible(true);
        ScreenFlow.startFade(255, -255);
    }

    public static void drawGrid() {
        if (!isActive()) {
            return;
        }
        int mapW = mapWidth();
        int mapH = mapHeight();
        for (int y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                int frame = 0;
                if ((gridAt(x, y) & 32) != 0) {
                    int above = gridAt(x, y - 1);
                    int aboveGfx = gridAt(x, y - 1);
                    // 78 is 2 + 4 + 8 + 64, the same blocking bits rebuildGrid checks. A neighbour
                    // counts as joined if it is flagged or carries any of those bits.
                    if ((above & 32) != 0 || (aboveGfx & 78) != 0) {
                        // The neighbour mask uses up 1, down 16, left 64 and right 4, the same
                        // encoding updateWallShape uses. For example, up plus right gives 5.
                        frame = addFlag(0, 1);
                    }
                    int below = gridAt(x, y + 1);
                    int belowGfx = gridAt(x, y + 1);
                    if ((below & 32) != 0 || (belowGfx & 78) != 0) {
                        frame = addFlag(frame, 16);
                    }
                    int left = gridAt(x - 1, y);
                    int leftGfx = gridAt(x - 1, y);
                    if ((left & 32) != 0 || (leftGfx & 78) != 0) {
                        frame = addFlag(frame, 64);
                    }
                    int right = gridAt(x + 1, y);
                    int rightGfx = gridAt(x + 1, y);
                    if ((right & 32) != 0 || (rightGfx & 78) != 0) {
                        frame = addFlag(frame, 4);
                    }
                    // Only masks listed in modeTable get drawn. A flagged cell whose mask is not
                    // found draws nothing.
                    int mapSize = LookupTables.modeTable.length;
                    for (int i = 0; i < mapSize; i++) {
                        if (frame == LookupTables.modeTable[i][0]) {
                            int iPixelToTileX;
                            int iPixelToTileY;
                            if (dragging) {
                                // This rounds a fixed-point position to the nearest whole unit by
                                // adding half a step before shifting. With a shift of 8, 383
                                // becomes (383 + 128) >> 8 = 1.
                                iPixelToTileX = (tileToPixelX(x, y) + (1 << FixedPoint.shift - 1)) >> FixedPoint.shift;
                                iPixelToTileY = (tileToPixelY(x, y) + (1 << FixedPoint.shift - 1)) >> FixedPoint.shift;
                            } else {
                                iPixelToTileX = toTileX(tileToPixelX(x, y));
                                iPixelToTileY = toTileY(tileToPixelY(x, y));
                            }
                            ScreenFlow.pushState();
                            Sprite la = MainGameCanvas.sprites[12];
                            int frame2 = LookupTables.modeTable[i][1];
                            if (dragging) {
                                Sprite2.paintFrame(0, la, frame2, iPixelToTileX, iPixelToTileY, 0, flashing);
                            } else {
                                la.drawFrame(Graphics2.graphics, LookupTables.modeTable[i][1], iPixelToTileX, iPixelToTileY, 0);
                            }
                            ScreenFlow.popState();
                            break;
                        }
                    }
                }
            }
        }
        // flashing lasts for a single drawn frame and is cleared once the whole grid has been
        // painted.
        if (flashing) {
            flashing = false;
        }
    }

    public void drawFootprint(boolean flash) {
        // In edit mode the footprint is hidden for plain finished buildings, and for obstacles
        // that are neither leveled nor wide. Non-leveled units being dragged are also hidden.
        if (ScreenFlow.isEditMode() && !isLeveledBuilding() && !isWideBuilding() && (isObstacle() || !isConstructing() && !isUpgrading()) || !isLeveledBuilding() && isDragging()) {
            return;
        }
        if (isWall() || isDecoration() || isLocked() || isConstructing() && isObstacle()) {
            return;
        }
        int drawWidth = getWidth();
        int drawHeight = getHeight();
        Sprite la = MainGameCanvas.sprites[12];
        // The frame is picked by footprint height, starting at 10. For example, a height of 3
        // gives frame 12.
        int frame = 10 + drawHeight - 1;
        if (isLeveledBuilding()) {
            // Leveled buildings pick frames 14 to 23 by level, with the level clamped to the range
            // 1 to 10.
            frame = 14 + GameUtils.clamp(getLevel(), 1, 10) - 1;
        }
        // Non-obstacles under construction or upgrade switch to sprite 30, starting at frame 0.
        if (!isObstacle() && (isConstructing() || isUpgrading())) {
            la = MainGameCanvas.sprites[30];
            frame = 0 + drawHeight - 1;
        }
        ScreenFlow.pushState();
        if (isDragging()) {
            // A dragged unit is drawn at its synced screen position. Otherwise the fixed-point
            // position is rounded, the same way drawGrid does it.
            syncTile();
            int x = pixelX;
            int y = pixelY;
            la.drawFrame(Graphics2.graphics, frame, x, y, 0);
        } else {
            int tileX = (posX + (1 << FixedPoint.shift - 1)) >> FixedPoint.shift;
            int tileY = (posY + (1 << FixedPoint.shift - 1)) >> FixedPoint.shift;
            Sprite2.paintFrame(0, la, frame, tileX, tileY, 0, flash);
        }
        ScreenFlow.popState();
    }

    public static void drawAllFootprints(boolean flash) {
        Unit unit = lists[1];
        boolean flash2 = false;
        GameFlowController.markTimerStart(2);
        while (unit != null) {
            if (unit.type == 3 && !unit.isDead()) {
                unit.drawFootprint(flash2);
            }
            unit = unit.nextUnit;
        }
        GameFlowController.updateTimerStep(2);
    }

    public static int countOfKind(int dataId) {
        int count = 0;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId) {
                count++;
            }
            unit = unit.nextUnit;
        }
        return count;
    }

    public static Unit findClosestToFinish() {
        Unit lowestDamageSilo = null;
        Unit unit = lists[1];
        // The unit with the smallest coded value for remaining time versus total wins. Ties keep
        // the first one in list order. The result is null if no unit is upgrading.
        int bestRatio = Integer.MAX_VALUE;
        while (unit != null) {
            if (unit.type == 3 && unit.isUpgrading()) {
                int max = unit.getTotalSeconds();
                int ratio = GameLogic.getCodedValue(max - unit.getElapsedSeconds(), max);
                if (ratio < bestRatio) {
                    bestRatio = ratio;
                    lowestDamageSilo = unit;
                }
            }
            unit = unit.nextUnit;
        }
        return lowestDamageSilo;
    }

    public static Unit findAt(int cellX, int cellY) {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.occupiesCell(cellX, cellY)) {
                return unit;
            }
            unit = unit.nextUnit;
        }
        return null;
    }

    public static Unit findByKind(int dataId) {
        Unit targetGateway = null;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId) {
                // kind 2 may exist several times: pick the one with the highest level
                if (dataId != 2) {
                    return unit;
                } else if (targetGateway == null) {
                    targetGateway = unit;
                } else if (unit.getLevel() > targetGateway.getLevel()) {
                    targetGateway = unit;
                }
            }
            unit = unit.nextUnit;
        }
        return targetGateway;
    }

    public static Unit findBuildingAt(int cellX, int cellY, int dataId) {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId && unit.occupiesCell(cellX, cellY)) {
                return unit;
            }
            unit = unit.nextUnit;
        }
        return null;
    }

    public static int countObstacles() {
        int count = 0;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.isObstacle()) {
                count++;
            }
            unit = unit.nextUnit;
        }
        return count;
    }

    public static void spawnObstacles() {
        if (!GameFlowController.isGameplayActive()) {
            return;
        }
        // At most 20 obstacles exist at once. count is how many more may be spawned during this
        // call.
        int max = 20;
        int count = max - countObstacles();
        if (count <= 0) {
            return;
        }
        boolean translated = false;
        for (int kindIndex = 0; kindIndex < MainGameCanvas.spawnKinds.length; kindIndex++) {
            // The interval is read in seconds and compared in milliseconds. For example, 30
            // becomes 30000.
            int actionDuration = getSpawnInterval(kindIndex) * 1000;
            int elapsed = MenuLogic.getGameTime() - (int) ShopScreen.getTimestamp(kindIndex);
            if (elapsed >= actionDuration) {
                int cellX;
                int cellY;
                do {
                    // The central square is half the map width on each side. For a 40-wide map,
                    // that is 20 cells, running from cell 10 to cell 30, bounds included. A cell
                    // drawn inside it is pushed outside on one randomly chosen axis.
                    int centralCordon = mapWidth() / 2;
                    int safeZoneMinX = (mapWidth() - centralCordon) / 2;
                    int safeZoneMaxX = safeZoneMinX + centralCordon;
                    int safeZoneMinY = (mapHeight() - centralCordon) / 2;
                    int safeZoneMaxY = safeZoneMinY + centralCordon;
                    cellX = GameUtils.randomInt(0, mapWidth() - 1);
                    cellY = GameUtils.randomInt(0, mapHeight() - 1);
                    if (cellX >= safeZoneMinX && cellX <= safeZoneMaxX && cellY >= safeZoneMinY && cellY <= safeZoneMaxY) {
                        if (GameUtils.randomInt(0, 100) < 50) {
                            cellX = MainGameCanvas.randomOutside(0, mapWidth() - 1, safeZoneMinX, safeZoneMaxX);
                        } else {
                            cellY = MainGameCanvas.randomOutside(0, mapHeight() - 1, safeZoneMinY, safeZoneMaxY);
                        }
                    }
                } while (!isAreaFree(cellX, cellY, 2, 2));
                Unit createdBuilding = createBuildingAt(tileToPixelX(cellX, cellY), tileToPixelY(cellX, cellY), ScreenFlow.resolveType(MainGameCanvas.spawnKinds[kindIndex]));
                createdBuilding.setEnabled(false);
                createdBuilding.onSpawned();
                count--;
                ShopScreen.recordTimestamp(kindIndex);
                translated = true;
            }
            // Spawning stops as soon as the cap is reached, even if more kinds are due.
            if (count <= 0) {
                break;
            }
        }
        // The event fires and the level is saved only when at least one obstacle was actually
        // spawned.
        if (translated) {
            GameUtils.triggerEvent(3);
            GameFlowController.saveLevelInfo();
        }
    }

    public static int getSpawnInterval(int kindIndex) {
        // spawn interval in seconds
        return ShopScreen.getItemField(kindIndex, 6);
    }

    public void removeObstacle() {
        if (isObstacle()) {
            setState(1);
            ShopScreen.setDirty(true);
            if (GameLogic.getRank() > 0) {
                notifyRemoved(this);
            }
            GameFlowController.saveLevelInfo();
        }
    }

    public void rollReward() {
        int kindIndex = ShopScreen.findItemSlot(stats[0]);
        int chance = ShopScreen.getItemField(kindIndex, 7);
        // chance is compared with a value from 0 to 100 using <=, so a chance of 0 can still hit
        // when the roll is 0.
        if (GameUtils.randomInt(0, 100) <= chance) {
            GameLogic.applyDelta(2, ShopScreen.getItemField(kindIndex, 8));
        }
    }

    public static void updateAllWalls() {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.isWall()) {
                unit.updateWallShape();
            }
            unit = unit.nextUnit;
        }
    }

    /**
     * dir uses 0 up, 2 right, 4 down, 6 left. A neighbour counts only if the tile type is 4 and a
     * kind-14 building on that cell reports isWall.
     */
    public Unit findWallNeighbor(int dir) {
        Unit neighborWall = null;
        int originX = cellXOf(posX, posY);
        int originY = cellYOf(posX, posY);
        int wallTile = 4;
        int targetTile;
        switch (dir) {
            case 0:
                targetTile = tileTypeAt(originX, originY - 1);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX, originY - 1, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 2:
                targetTile = tileTypeAt(originX + 1, originY);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX + 1, originY, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 4:
                targetTile = tileTypeAt(originX, originY + 1);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX, originY + 1, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 6:
                targetTile = tileTypeAt(originX - 1, originY);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX - 1, originY, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            default:
                break;
        }
        return neighborWall;
    }

    public void updateWallShape() {
        // bit mask of neighbouring wall pieces: up 1, right 4, down 16, left 64
        int mask = 0;
        if (findWallNeighbor(0) != null) mask = addFlag(0, 1);
        if (findWallNeighbor(4) != null) mask = addFlag(mask, 16);
        if (findWallNeighbor(6) != null) mask = addFlag(mask, 64);
        if (findWallNeighbor(2) != null) mask = addFlag(mask, 4);
        int animationCount = LookupTables.codeTable.length;
        for (int a = 0; a < animationCount; a++) {
            if (mask == LookupTables.codeTable[a][0]) {
                // codeTable supplies the base frame for each mask. The level, clamped to 1 to 10,
                // offsets from that base, so level 3 adds 2.
                int level = GameUtils.clamp(getLevel(), 1, 10);
                setAnimation(LookupTables.codeTable[a][1] + level - 1, -1);
                break;
            }
        }
    }

    public int getBounceOffset() { return stats[2]; }

    public boolean isBouncing() { return stats[3] != 0; }

    public static void setBounceRequested(boolean b) { keyHeld = b; }

    public static boolean isBounceRequested() { return keyHeld; }

    public static void startBounce() {
        if (selectedUnit == null || selectedUnit.isBouncing()) {
            return;
        }
        // A bounce starts only when requested and no bounce is already running. The request is
        // consumed here.
        if (keyHeld) {
            selectedUnit.stats[2] = 0;
            selectedUnit.stats[3] = 2;
            setBounceRequested(false);
        }
    }

    public void updateBounce() {
        if (!isBouncing()) {
            return;
        }
        // The offset climbs by the scaled step until it reaches 12. The step then reverses, and
        // the offset falls back to 0, where the bounce stops.
        stats[2] += GameFlowController.scaleByTickRate(stats[3]);
        if (stats[2] >= 12) {
            stats[2] = 12;
            stats[3] = -1 * stats[3];
        } else if (stats[2] <= 0) {
            stats[2] = 0;
            stats[3] = 0;
        }
    }

    public void onAction(boolean action) {
    }

    public void onUpdate() {
    }

    public void drawEffects() {
        if (activeEffect == null && auxSprite == null) {
            return;
        }
        int tileW = tileWidth();
        int tileH = tileHeight();
        syncTile();
        if (activeEffect != null && state != 2) {
            int newX = pixelX;
            int newY = pixelY;
            int tmpX = 0;
            int tmpY = 0;
            // Bubbles sit two tiles above the footprint's top, at its right edge. The aux sprite
            // is drawn underneath at the same anchor.
            if (isCollectBubble(activeEffect) || isAlertBubble(activeEffect) || isStatusBubble(activeEffect)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 2) * tileH;
                int eff2 = newX + tmpX;
                int eff3 = newY - tmpY;
                if (auxSprite != null) {
                    drawAnchoredEffect(auxSprite, eff2, eff3, 0, true);
                }
                drawAnchoredEffect(activeEffect, eff2, eff3, 0, true);
                // A tap on the bubble is accepted only during gameplay, in input mode 3, with no
                // dialog open and camera control allowed.
                boolean showEff3 = (isCollectBubble(activeEffect) || isAlertBubble(activeEffect)) && GameFlowController.isGameplayActive() && MainGameCanvas.activeDialog == -1 && MainGameCanvas.inputMode == 3 && MenuLogic.canControlCamera();
                if (showEff3) {
                    Sprite la = activeEffect.getSprite();
                    int frameIx = activeEffect.getFrameIndex();
                    int modeIx = activeEffect.getModeIndex();
                    int[] boundingBox = new int[4];
                    la.getFrameBounds(boundingBox, frameIx, modeIx, eff2, eff3, 0);
                    boundingBox[3] += 0;
                    boolean inView = boundingBox[0] > -1 && boundingBox[1] > -1 && hitTest(boundingBox);
                    if (inView && (Graphics2.getTouchState() == 5 || Graphics2.getTouchState() == 11)) {
                        setReady(false, true);
                        int slotIndex = -1;
                        // Slot -1 is passed when the unit is neither a primary nor a secondary
                        // collector.
                        if (isPrimaryCollector()) {
                            slotIndex = 0;
                        } else if (isSecondaryCollector()) {
                            slotIndex = 1;
                        }
                        GameLogic.sumSlotValues(slotIndex);
                        GameLogic.readStat(slotIndex);
                        resetCollection();
                    }
                }
            } else {
                if (isCornerEffect(activeEffect)) {
                    tmpX = getWidth() * tileW;
                    tmpY = (getHeight() - 1) * tileH;
                    boolean raisedTop = hasRaisedTop();
                    boolean wideBuilding = isWideBuilding();
                    // The corner effect is shifted 15 pixels further up for raised-top buildings
                    // and 15 pixels further right for wide buildings.
                    if (raisedTop) {
                        tmpY -= 15;
                    }
                    if (wideBuilding) {
                        tmpX += 15;
                    }
                    newX += tmpX;
                    newY -= tmpY;
                }
                drawEffect(activeEffect, newX, newY, 0);
            }
        }
        if (auxSprite != null) {
            int newX = pixelX;
            int newY = pixelY;
            int tmpX = 0;
            int tmpY = 0;
            // High and center icons sit two tiles above the footprint and mid icons sit one tile
            // above. Center icons are horizontally centred on half the width, using integer
            // division.
            if (isHighIcon(auxSprite)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 2) * tileH;
            } else if (isMidIcon(auxSprite)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 1) * tileH;
            } else if (isCenterIcon(auxSprite)) {
                tmpX = (getWidth() / 2) * tileWidth();
                tmpY = (getHeight() + 2) * tileHeight();
            }
            newX += tmpX;
            newY -= tmpY;
            drawEffect(auxSprite, newX, newY, 0);
        }
    }

    public void drawHealthBar() {
        if (GameFlowController.isGameplayActive() || getStatValue(11) <= 0 || isConstructing()) {
            return;
        }
        int tileW = tileWidth();
        int tileH = tileHeight();
        int barW = 30;
        int barH = 4;
        if (isPositionDirty()) {
            syncTile();
        }
        // The 30-pixel bar is offset from the footprint's right edge by half its width. Its
        // vertical offset from the footprint's top uses the bar width.
        int originX = pixelX + (getWidth() * tileW) - barW / 2;
        int originY = pixelY - (getHeight() * tileH) - barW;
        drawBar(originX, originY, barW, barH, getHealth(), getMaxHealth());
    }

    public void drawEllipse(int tileCX, int tileCY, int w, int h, int lineThick, int color) {
        // Scaling can shrink the line thickness to 0, so it is kept at a minimum of 1 pixel.
        if (MainGameCanvas.scaleGraphics) {
            w = ScreenFlow.scale(w);
            h = ScreenFlow.scale(h);
            lineThick = ScreenFlow.scale(lineThick);
            if (lineThick < 1) {
                lineThick = 1;
            }
        }
        Graphics2.setColor(color);
        // Three passes of arcs are drawn, each shrinking or offsetting by one pixel per step of
        // thickness, to build a thick outline.
        for (int i = 0; i < lineThick; i++) {
            Graphics2.drawArc(tileCX + i - (w / 2), tileCY + i - (h / 2), w - (i * 2), h - (i * 2), 0, 360);
        }
        for (int i2 = 0; i2 < lineThick; i2++) {
            Graphics2.drawArc(tileCX + i2 - (w / 2), tileCY + i2 - (h / 2), w - i2, h - i2, 0, 360);
        }
        for (int i3 = 0; i3 < lineThick; i3++) {
            Graphics2.drawArc(tileCX - (w / 2), tileCY - (h / 2), w - i3, h - i3, 0, 360);
        }
    }

    public int getAttackRange() {
        int unitId = stats[0];
        int level = getLevel() - 1;
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            // If the unit's data cannot be found, the range falls back to 10.
            return 10;
        }
        int result = BattleTownLogic.getDataValue(dataId, dataVersion, 12, level);
        // Long shot applies only from level 10 upward, with a 20 percent chance per call of a
        // range of 1500.
        if (hasLongShot() && (getLevel() >= 10) && (GameUtils.randomInt(0, 100) < 20)) {
            result = 1500;
        }
        // An active boost scales the range by 175/100. For example, 400 becomes 700.
        return hasBoostItem() && isBoostActive() ? (result * 175) / 100 : result;
    }

    public int getCooldown() {
        int unitId = stats[0];
        int level = getLevel() - 1;
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            return 2000;
        }
        int result = BattleTownLogic.getDataValue(dataId, dataVersion, 16, level);
        // An active boost removes the cooldown entirely.
        return (hasBoostItem() && isBoostActive()) ? 0 : result;
    }

    public int getRangeRadius() {
        // The stat is multiplied by 18 to get the radius. For example, 5 becomes 90.
        return getStatScaled(13) * 18;
    }

    public int getMinRangeRadius() {
        return getStatScaled(15) * 18;
    }

    public int getStatScaled(int statField) {
        int level;
        int unitId = stats[0];
        int level2 = getLevel() - 1;
        // Levels below 1 read row 0 of the data table.
        if (level2 < 0) {
            level = 0;
        } else {
            level = level2;
        }
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            return 7;
        }
        int result = BattleTownLogic.getDataValue(dataId, dataVersion, statField, level);
        return result;
    }

    public void drawRangeCircles() {
        if (!showsRange()) {
            return;
        }
        int tileW = tileWidth();
        tileHeight();
        int lineThick = 1;
        int attackW = getRangeRadius() * 2;
        if (isBouncing()) {
            // Each point of bounce offset shrinks the width by 6, so the peak of 12 removes 72.
            attackW -= getBounceOffset() * 6;
        }
        // squash height
        int attackH = (attackW * 18) / 26;
        int centerX = pixelX + (getWidth() * tileW);
        int centerY = pixelY;
        drawEllipse(centerX, centerY, attackW, attackH, lineThick, 16777215);
        int radar = getMinRangeRadius();
        // The minimum-range ring is drawn in red only when it is positive.
        if (radar > 0) {
            int radarW = radar * 2;
            if (isBouncing()) {
                radarW -= getBounceOffset() * 6;
            }
            int radarH = (radarW * 18) / 26;
            drawEllipse(centerX, centerY, radarW, radarH, lineThick, 16711680);
        }
    }
}
