class Unit {
    Unit nextUnit;
    int type;
    int state;
    int idleState;
    int posX;
    int posY;
    int flags;
    long lastActionTime;
    int[] stats;
    int[] bounds = new int[4];
    Effect activeEffect;
    Unit target;
    static Unit selectedUnit;
    static int savedFrame;
    static int focusX;
    static int focusY;
    static Unit[] lists;
    static boolean holdMode;
    static boolean canAttackFlag = false;

    public int getScreenX() {
        int i = getWidth();
        int j = getHeight();
        // Shifts the anchor to the footprint centre on the iso grid: x moves by half the sum of
        // width and height in tile widths.
        return posX + (i + j) * tilePixelWidth() / 2;
    }

    public int getScreenY() {
        int i = getWidth();
        int j = getHeight();
        return posY - (i - j) * tilePixelHeight() / 2;
    }

    public void snapToTile() {
        int i = toIsoTileX(posX, posY);
        int j = toIsoTileY(posX, posY);
        posX = tileToPixelX(i, j);
        posY = tileToPixelY(i, j);
    }

    public void drawTile(int i, int j, int k) {
        fillTiles(toIsoTileX(i, j), toIsoTileY(i, j), getWidth(), getHeight(), k);
    }

    public void drawSelectionMarker() {
        if (isLocked())
            return;
        if (!GameMode.isGameplayActive() && isTrapKind())
            return;
        if (isTowerKind())
            drawTile(posX, posY, 4);
        else if (isAlarmKind())
            drawTile(posX, posY, 8);
        else if (isFactoryKind())
            drawTile(posX, posY, 64);
        else
            drawTile(posX, posY, 2);
    }

    public boolean canMoveToTile(int i, int j) {
        int k = tileToPixelX(i, j);
        int l = tileToPixelY(i, j);
        return canOccupy(k, l);
    }

    public boolean canMoveToIndex(int i) {
        // Map indices are row-major: index = y * mapWidth + x.
        int j = i % mapWidth();
        int k = i / mapWidth();
        return canMoveToTile(j, k);
    }

    public boolean canOccupy(int i, int j) {
        int k = toIsoTileX(i, j);
        int l = toIsoTileY(i, j);
        if (!inMap(k, l))
            return false;
        int i1 = getWidth();
        int j1 = getHeight();
        // Units with neither flag 256 nor flag 512 set use the plain area test and skip the focus
        // exclusion below.
        if (!isFlag256Set() && !isFlag512Set())
            return isAreaFree(k, l, i1, j1);
        if (isAlarmKind()) {
            // For alarm kinds the sprite frame can be swapped here, so width and height are read
            // again after this block.
            if (isAlertHigh()) {
                if (hasBlockedVertical() && !hasBlockedHorizontal())
                    setSpriteFrame(getFrameIdle(), -1);
            } else if (hasBlockedHorizontal() && !hasBlockedVertical())
                setSpriteFrame(getFrameLow(), -1);
            i1 = getWidth();
            j1 = getHeight();
        }
        // The focus footprint is anchored at the tile under focusX/focusY and sized by the saved
        // frame for alarm kinds, or by the current size otherwise.
        int k1 = toIsoTileX(focusX, focusY);
        int l1 = toIsoTileY(focusX, focusY);
        int i2 = i1;
        int j2 = j1;
        if (isAlarmKind()) {
            // measure the footprint with the saved frame, then restore the current one
            int k2 = getSpriteFrame();
            setSpriteFrame(savedFrame, -1);
            i2 = getWidth();
            j2 = getHeight();
            setSpriteFrame(k2, -1);
        }
        for (int l2 = l; l2 < l + j1; l2++) {
            for (int i3 = k; i3 < k + i1; i3++) {
                // Inside the focus footprint a cell is checked only when the unit is guarded;
                // elsewhere every cell of the unit's own footprint must be checked.
                if (isGuarded() || l2 < l1 || l2 > l1 + j2 - 1 || i3 < k1 || i3 > k1 + i2 - 1) {
                    // Bit 1 of the tile value has to be set for the cell to count as buildable;
                    // any cell without it rejects the whole placement.
                    if ((getTile(i3, l2) & 1) == 0)
                        return false;
                    // While holdMode is on, a grid cell with bit 32 set also blocks placement, on
                    // top of the tile check.
                    if (holdMode && (getGrid(i3, l2) & 32) != 0)
                        return false;
                }
            }
        }
        return true;
    }

    public void addNeighborsToQueue() {
        int i = toIsoTileX(posX, posY);
        int j = toIsoTileY(posX, posY);
        int k = getWidth();
        int l = getHeight();
        // Capacity is the perimeter 2*width + 2*height; corner diagonals are never added.
        SaveManager.resizeObjectList(k * 2 + l * 2);
        for (int i1 = i; i1 < i + k; i1++) {
            int j1 = j - 1;
            // The row above and the row below are each checked against the map height before
            // building an index, so edge units only get in-map neighbours.
            if (j1 >= 0 && j1 < mapHeight()) {
                int l1 = j1 * mapWidth() + i1;
                if (isInMapIndex(l1) && !isFreeIndex(l1))
                    SaveManager.addObject(new Integer(l1));
            }
            int k1 = j + l;
            if (k1 >= 0 && k1 < mapHeight()) {
                int i2 = k1 * mapWidth() + i1;
                if (isInMapIndex(i2) && !isFreeIndex(i2))
                    SaveManager.addObject(new Integer(i2));
            }
        }

        for (int j2 = j; j2 < j + l; j2++) {
            int l2 = i - 1;
            if (l2 >= 0 && l2 < mapWidth()) {
                int j3 = j2 * mapWidth() + l2;
                if (isInMapIndex(j3) && !isFreeIndex(j3))
                    SaveManager.addObject(new Integer(j3));
            }
            int i4 = i + k;
            if (i4 >= 0 && i4 < mapWidth()) {
                int k4 = j2 * mapWidth() + i4;
                if (isInMapIndex(k4) && !isFreeIndex(k4))
                    SaveManager.addObject(new Integer(k4));
            }
        }

    }

    public boolean containsTile(int i, int j) {
        int k = toIsoTileX(posX, posY);
        int l = toIsoTileY(posX, posY);
        int i1 = getWidth();
        int j1 = getHeight();
        if (i >= k && i < k + i1 && j >= l && j < l + j1)
            return true;
        else
            return false;
    }

    public void maybeShootProjectile(int i) {
        // With effectChanceOffset at 0, a random value below 70 returns early, so about 30% of
        // calls pass.
        if (SaveManager.randomRange(0, 100) < 70 + World.effectChanceOffset)
            return;
        int j = -1;
        int k = -1;
        // Uses integer percent of current price over build time; only units at 20% or less go on.
        // A zero build time here would throw.
        int l = getPrice() * 100 / computeBuildTime();
        if (l > 20)
            return;
        if (i == 0) {
            j = 23;
            k = SaveManager.randomRange(4, 7);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(17);
        } else
        if (i == 1) {
            j = 22;
            k = SaveManager.randomRange(4, 7);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(19);
        }
        // Any mode other than 0 or 1 leaves j and k at -1 and returns here.
        if (j < 0 || k < 0)
            return;
        int i1 = tilePixelWidth();
        int j1 = tilePixelHeight();
        int k1 = 0;
        int l1 = 0;
        if (isSpawnKind()) {
            k1 = -5120;
            l1 = -17920;
        }
        k1 = Balance.scalePercent(k1);
        l1 = Balance.scalePercent(l1);
        int i2 = posX + getWidth() * i1 + k1;
        int j2 = posY + (getHeight() - 2) * j1 + l1;
        Unit lw = createSprite(i2, j2, j, k);
        int k2 = i2 + Balance.scalePercent(SaveManager.randomRange(-13312, 13312));
        int l2 = j2 + Balance.scalePercent(SaveManager.randomRange(-4608, 4608));
        // midpoint of the arc, lifted above the higher of both ends
        int i3 = i2 + k2 >> 1;
        // Screen y grows downward, so the smaller y is the higher end; the lift from
        // scalePercent(-29952) is applied from there.
        int j3 = j2 > l2 ? l2 : j2;
        // stats[2..8] hold the arc: a value reset to 0, start (3,4), control point (5,6) and end
        // (7,8).
        lw.stats[2] = 0;
        lw.stats[3] = i2;
        lw.stats[4] = j2;
        lw.stats[5] = i3;
        l1 = Balance.scalePercent(-29952);
        lw.stats[6] = j3 + l1;
        lw.stats[7] = k2;
        lw.stats[8] = l2;
        lw.setPriority(1);
    }

    public void applyDamage(int i, int j) {
        if (isSpecialState())
            return;
        int k = getPrice();
        setPrice(k - i);
        setTimer(11, 3000);
        // k is the price before damage; while it was positive the unit stays alive and only shows
        // a damage effect.
        if (k > 0) {
            if (j == 0) {
                setPaused(true);
                updateFollowers(this);
            }
            // The effect starts once the old price is at or below 20% of build time, or on any hit
            // of type 1 against a non-tower unit.
            if (k <= computeBuildTime() * 20 / 100 || j == 1 && !isTowerKind()) {
                // The effect frame is chosen by footprint width: 1, 2, 3, then everything wider.
                int l = getWidth();
                if (l <= 1)
                    activeEffect = selectFrame(0, activeEffect);
                else
                if (l <= 2)
                    activeEffect = selectFrame(1, activeEffect);
                else
                if (l <= 3)
                    activeEffect = selectFrame(2, activeEffect);
                else
                    activeEffect = selectFrame(3, activeEffect);
            }
        } else
        if (!isSpecialState())
            setState3(6);
        if (GameMode.isMissionMap() && World.missionPhase <= 4) {
            if (stats[0] == 8) {
                PlayerStats.addProgress(4);
                // missionNumber is 1-based, so the row is missionNumber-1; column 2 holds the
                // progress target and column 3 the spent target.
                int i1 = World.missionTargets[World.missionNumber - 1][2];
                if (World.missionProgress < i1)
                    maybeShootProjectile(0);
            } else
            if (stats[0] == 7) {
                PlayerStats.addSpentB(4);
                int j1 = World.missionTargets[World.missionNumber - 1][3];
                if (World.missionSpent < j1)
                    ;
            }
        } else {
            int k1 = 0;
            if (isMountedKind() || isFootKind() || isRepairKind() || isTollKind()) {
                int l1 = -1;
                int i2 = -1;
                if (isFootKind() || isRepairKind()) {
                    l1 = 22;
                    i2 = 24;
                } else
                if (isMountedKind() || isTollKind()) {
                    l1 = 23;
                    i2 = 25;
                }
                // An empty or negative pool is reset to zero and ends the call, so the spawn-kind
                // drain below is skipped as well.
                if (stats[l1] <= 0) {
                    stats[l1] = 0;
                    return;
                }
                int k2 = stats[i2];
                // Drain scales with damage as a share of build time, plus k2/1000+1 as a floor.
                // Example: k2=5000, i=50, build time 1000 gives 5000*50/1000 + 6 = 256.
                int i3 = k2 * (i * 1000 / computeBuildTime()) / 1000 + (k2 / 1000 + 1);
                if (i3 < 1)
                    i3 = 1;
                // The drain is capped so the pool in stats[l1] never goes below zero.
                if (i3 > stats[l1])
                    i3 = stats[l1];
                if (isMountedKind() || isTollKind()) {
                    PlayerStats.addSpentB(i3);
                    maybeShootProjectile(1);
                } else
                if (isFootKind() || isRepairKind()) {
                    PlayerStats.addProgress(i3);
                    maybeShootProjectile(0);
                }
                stats[l1] -= i3;
                syncFacing();
            }
            if (isSpawnKind()) {
                int j2 = stats[25];
                int j3 = stats[24];
                // Same scaling as above but at 1/10000 precision, with the floor term j2/10000+1.
                int k3 = j2 * (i * 10000 / computeBuildTime()) / 10000;
                int l3 = j3 * (i * 10000 / computeBuildTime()) / 10000;
                k3 += j2 / 10000 + 1;
                l3 += j3 / 10000 + 1;
                if (k3 < 1)
                    k3 = 1;
                if (l3 < 1)
                    l3 = 1;
                if (stats[23] > 0) {
                    if (k3 > stats[23])
                        k3 = stats[23];
                    PlayerStats.addSpentB(k3);
                    maybeShootProjectile(1);
                    stats[23] -= k3;
                } else {
                    stats[23] = 0;
                }
                if (stats[22] > 0) {
                    if (l3 > stats[22])
                        l3 = stats[22];
                    PlayerStats.addProgress(l3);
                    stats[22] -= l3;
                    maybeShootProjectile(0);
                } else {
                    stats[22] = 0;
                }
            }
        }
    }

    public void tickCooldown() {
        if (stats[11] > 0)
            stats[11] -= Timing.frameDelta;
    }

    public static void collectRangeTiles(int i, int j, int k) {
        collectBorderTiles(i, j, k, 1);
    }

    public static void collectBorderTiles(int i, int j, int k, int l) {
        // Capacity covers the four edge strips of depth l plus four l-by-l corners. Example: 3x3
        // area with l=1 gives 12+4=16 slots.
        SaveManager.resizeObjectList((j * 2 + k * 2) * l + 4 * l * l);
        int i1 = i % mapWidth();
        int j1 = i / mapWidth();
        // The top and bottom strips run along the width of the area; the left and right strips
        // that follow run along its height.
        for (int k1 = i1; k1 < i1 + j; k1++) {
            // Each strip is added only when the neighbouring row or column lies inside the map.
            // isInMapIndex also filters each index.
            if (j1 - 1 >= 0) {
                for (int i2 = 1; i2 <= l; i2++) {
                    int l2 = (j1 - i2) * mapWidth() + k1;
                    if (!isInMapIndex(l2))
                        continue;
                    SaveManager.addObject(new Integer(l2));
                }

            }
            if (j1 + k <= mapHeight() - 1) {
                for (int k2 = 1; k2 <= l; k2++) {
                    int i3 = (j1 + k + (k2 - 1)) * mapWidth() + k1;
                    if (!isInMapIndex(i3))
                        continue;
                    SaveManager.addObject(new Integer(i3));
                }

            }
        }

        for (int l1 = j1; l1 < j1 + k; l1++) {
            if (i1 - 1 >= 0) {
                for (int j2 = 1; j2 <= l; j2++) {
                    int j3 = l1 * mapWidth() + (i1 - j2);
                    if (!isInMapIndex(j3))
                        continue;
                    SaveManager.addObject(new Integer(j3));
                }

            }
            if (i1 + j <= mapWidth() - 1) {
                for (int k3 = 1; k3 <= l; k3++) {
                    int l3 = l1 * mapWidth() + (i1 + j + (k3 - 1));
                    if (!isInMapIndex(l3))
                        continue;
                    SaveManager.addObject(new Integer(l3));
                }

            }
        }

        // corner blocks of size l x l
        if (i1 - 1 >= 0 && j1 - 1 >= 0) {
            for (int i2 = 0; i2 < l * l; i2++) {
                // i2 % l steps up the rows and i2 / l steps left along the columns, so the loop
                // fills the l-by-l block above and to the left of the area.
                int k4 = (j1 - (i2 % l + 1)) * mapWidth() + i1 - (i2 / l + 1);
                if (!isInMapIndex(k4))
                    continue;
                SaveManager.addObject(new Integer(k4));
            }

        }
        if (i1 + j <= mapWidth() - 1 && j1 - 1 >= 0) {
            for (int j2 = 0; j2 < l * l; j2++) {
                int l4 = (j1 - (j2 % l + 1)) * mapWidth() + i1 + j + j2 / l;
                if (!isInMapIndex(l4))
                    continue;
                SaveManager.addObject(new Integer(l4));
            }

        }
        if (i1 - 1 >= 0 && j1 + k <= mapHeight() - 1) {
            for (int k2 = 0; k2 < l * l; k2++) {
                int i5 = (j1 + k + k2 % l) * mapWidth() + i1 - (k2 / l + 1);
                if (!isInMapIndex(i5))
                    continue;
                SaveManager.addObject(new Integer(i5));
            }

        }
        if (i1 + j <= mapWidth() - 1 && j1 + k <= mapHeight() - 1) {
            for (int l2 = 0; l2 < l * l; l2++) {
                int j5 = (j1 + k + l2 % l) * mapWidth() + i1 + j + l2 / l;
                if (!isInMapIndex(j5))
                    continue;
                SaveManager.addObject(new Integer(j5));
            }

        }
    }

    public static boolean tryMoveTo(Unit lw) {
        if (lw == null)
            return false;
        int i = World.cursorX;
        int j = World.cursorY;
        int k = fromTileX(i);
        int l = fromTileY(j);
        int i1 = toIsoTileX(k, l);
        int j1 = toIsoTileY(k, l);
        if (lw.canOccupy(k, l)) {
            lw.posX = k;
            lw.posY = l;
            lw.snapToTile();
            return true;
        }
        int k1 = -1;
        // search growing rings around the cursor for a free spot
        for (int l1 = 0; l1 < 5; l1++) {
            int i2 = i1 - l1 - 1;
            int j2 = j1 - l1 - 1;
            int k2 = i2;
            int l2 = j2;
            // Ring l1 is a (3+2*l1)-square whose origin lies l1+1 tiles above and left of the
            // cursor tile, so only its border is collected. Rings grow from 3x3 up to 11x11.
            collectRangeTiles(k2 + l2 * mapWidth(), 3 + 2 * l1, 3 + 2 * l1);
            // World.objectList holds the indices that collectRangeTiles just added; the first free
            // one wins.
            for (int i3 = 0; i3 < SaveManager.getObjectCount(); i3++) {
                int j3 = ((Integer)World.objectList[i3]).intValue();
                if (lw.canMoveToIndex(j3)) {
                    k1 = j3;
                    break;
                }
            }

            if (k1 != -1)
                break;
        }

        if (k1 != -1) {
            lw.posX = indexToPixelX(k1);
            lw.posY = indexToPixelY(k1);
            lw.snapToTile();
            int l3 = tileWidth();
            int k4 = tileHeight();
            // round fixed-point coordinates to whole units
            int i4 = lw.posX;
            // Adding half of 2^threadPoolSize before the shift rounds to nearest instead of
            // truncating.
            i4 = i4 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
            i4 += lw.getWidth() * l3;
            int l4 = lw.posY;
            l4 = l4 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
            World.scrollTo(i4, l4, true);
            return true;
        } else {
            lw.posX = k;
            lw.posY = l;
            lw.snapToTile();
            return true;
        }
    }

    public int getRange() {
        if (isSpawnKind())
            return 10;
        if (isWallKind())
            return 1;
        int i = stats[0];
        int j = ItemCatalog.getItemType(i);
        int k = ItemCatalog.findSlotValue(i);
        return Balance.getJkValue(j, k, 9);
    }

    public int getSpriteIndex2() {
        // The level is clamped to 1..range, so the frame index never goes past the last level's
        // block.
        int i = SaveManager.clamp(getLevel(), 1, getRange());
        if (isMountedKind() || isFootKind()) {
            int j = getYieldFor(-1);
            int l = 0;
            if (j > 0)
                l = getAssignedCount(-1) * 100 / j / 25;
            return (i - 1) * 4 + SaveManager.clamp(l, 0, 3);
        }
        if (isAlarmKind()) {
            if (GameMode.isGameplayActive()) {
                if (isAlertHigh())
                    return getFrameHigh();
                else
                    return getFrameMid();
            }
            if (isAlertHigh())
                return getFrameLow();
            else
                return getFrameIdle();
        }
        if (isTowerKind()) {
            if (isTowerRangeA())
                return getFrameNorth();
            if (isTowerRangeB())
                return getFrameWest();
            else
                return getFrameFront();
        }
        if (hasVariants())
            return (i - 1) * 8 + getBonus();
        else
            return i - 1;
    }

    public void onIdle2() {
        drawSelectionMarker();
        if (isTowerKind() || isAlarmKind())
            return;
        setFlag4096(false);
        if (!isWallKind()) {
                int i = getHeight();
                bindSprite(21, SpriteTables.pairTable[i - 1][0], 1);
                activeEffect = selectFrame(4, activeEffect);
                // Tutorial step 14 shows screen 20 once after a 500 ms pause on the calling
                // thread. The slot check stops it from opening twice.
                if (!ScreenManager.isSlotActive(20) && Core.stage == 14) {
                    try {
                        Thread.sleep(500L);
                    }
                    catch(Exception exception1) { }
                    ScreenManager.showScreen(20);
                }
            }
        // The action timer starts only if it is not already running, so repeated idles do not
        // restart it.
        if (lastActionTime == 0L)
            lastActionTime = Clock.getGameTime();
        if (isFactoryKind())
            setChildrenVisible(true);
    }

    public void onMoveStart() {
        int i = getHeight();
        int j = getElapsedSeconds();
        int k = getActionDuration();
        if (!isWallKind() && isSpriteReady()) {
            setSpriteFrame(SpriteTables.pairTable[i - 1][1], 1);
            return;
        }
    }

    public void finishTurn() {
        if (!isAlarmKind() && !isTowerKind() && !isDefeated())
            PlayerStats.addRank(1);
        if (isWallKind()) {
            ScreenManager.showScreen(11);
            setState3(6);
            if (selectedUnit == this)
                selectedUnit = null;
            if (World.screenId != 199)
                ItemCatalog.setPurchaseActive(false);
        } else {
            if (!isDefeated()) {
                setLevel(getLevel() + 1);
                onTurnEnd();
                int i = Balance.getCost(this);
                Balance.addProgress(i);
                if (hasState(1)) {
                    if (isWorkerKind() || isRepairKind()) {
                        if (isWorkerKind())
                            Achievements.add(3, 1);
                        else
                        if (isRepairKind())
                            Achievements.add(2, 1);
                    }
                } else
                if (hasState(2))
                    if (isSpawnKind())
                        Achievements.add(4, 1);
                    else
                    if (isWorkerKind()) {
                        int l = Achievements.get(6, 1);
                        if (getLevel() > l)
                            Achievements.set(6, getLevel());
                    }
            }
            // Price goes back to full build time once a turn has finished.
            setPrice(computeBuildTime());
            int j = getSpriteIndex2();
            bindSprite(stats[0], j, -1);
            clearFrames();
            // Toll and repair kinds restart their timer straight away; others stop it at 0.
            if (isTollKind() || isRepairKind())
                lastActionTime = Clock.getGameTime();
            else
                lastActionTime = 0L;
            if (isFlag64Set()) {
                if (state == 2 || state == 1)
                    ItemCatalog.setPurchaseActive(true);
                setFlag(16384);
            } else {
                setFlag8192(true);
            }
            setSelectMode(true);
            if (isTowerKind() || isAlarmKind()) {
                if (state == 2)
                    activeEffect = selectFrame(7, activeEffect);
            } else {
                activeEffect = selectFrame(7, activeEffect);
            }
            World.needsSave = true;
            setState3(4);
            refreshFacing();
            updateFlag1024();
            // Flag 4096 is set only if it is not already set.
            if ((flags & 0x1000) == 0)
                setFlag(4096);
            if (isFactoryKind())
                setChildrenVisible(false);
            GameMode.saveLevelInfo();
        }
        if (!isWallKind()) {
            ScreenManager.releaseSlot(20);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(21);
        }
    }

    public void onCancelAction() {
        World.needsSave = true;
        PlayerStats.addRank(1);
        if (state == 2 || isWallKind()) {
            int i = getSpriteIndex2();
            bindSprite(stats[0], i, -1);
            if (isTollKind() || isRepairKind())
                lastActionTime = Clock.getGameTime();
            else
                lastActionTime = 0L;
            setState3(4);
            if (!isFlag64Set())
                setFlag8192(true);
            updateFlag1024();
            if (isFactoryKind())
                setChildrenVisible(false);
        } else {
            unlink();
            setFlag(65536);
            selectedUnit = null;
            ItemCatalog.setPurchaseActive(false);
            drawTile(posX, posY, 1);
            ScreenManager.requestCameraSnap();
        }
        clearFrames();
        GameMode.saveLevelInfo();
        if (!isWallKind()) {
            ScreenManager.releaseSlot(20);
        }
    }

    public void onTurnEnd() {
    }

    public boolean isActive2() {
        return state == 1 || state == 2 || state == 3;
    }

    public boolean hasState(int i) {
        return state == i;
    }

    public boolean isDefeated() {
        return state == 3;
    }

    public int getElapsedSeconds() {
        return (int)((Clock.getGameTime() - lastActionTime) / 1000L);
    }

    public int getActionDuration() {
        int i = stats[0];
        int j = getLevel();
        if (i == 5)
            return UpgradeTable.getCostTable(3, j);
        if (isWallKind())
            return ItemCatalog.getItemField(ItemCatalog.findItemSlot(i), 1);
        int l = ItemCatalog.getItemType(i);
        int k1 = ItemCatalog.findSlotValue(i);
        return UpgradeTable.getTableEntry(l, k1, UpgradeTable.mapUpgradeIndex(l, 9), j);
    }

    public void updateTurn() {
        clearFlag(1024);
        if (isDefeated()) {
            stepCountdown();
            // While stats[26] counts down, a defeated unit waits; after that it returns to
            // idleState 1 or 2, or finishes the turn.
            if (stats[26] > 0)
                return;
            if (idleState == 1 || idleState == 2)
                setState3(idleState);
            else
                finishTurn();
        } else {
            int i = getElapsedSeconds();
            int j = getActionDuration();
            // A turn ends once elapsed whole seconds reach the action duration. Example: timer
            // started 12500 ms ago with duration 12 finishes.
            if (i >= j)
                finishTurn();
            else
                onMoveStart();
        }
    }

    public void setChildrenVisible(boolean visible) {
        for (Unit lw = lists[1]; lw != null; lw = lw.nextUnit) {
            // Only type-4 units in lists[1] that point at this unit as target get toggled.
            if (lw.type == 4 && lw.target == this) {
                if (visible)
                    lw.setEnabled(true);
                else
                    lw.setEnabled(false);
            }
        }
    }

    public static Unit findLeastDelayUnit() {
        Unit lw = null;
        // Starts at Integer.MAX_VALUE, so any factory found replaces it; null is returned when
        // lists[1] has no type-3 factory.
        int i = 0x7fffffff;
        for (Unit lw1 = lists[1]; lw1 != null; lw1 = lw1.nextUnit) {
            if (lw1.type != 3)
                continue;
            if (!lw1.isFactoryKind())
                continue;
            int k = lw1.getPriority();
            if (k < i) {
                lw = lw1;
                i = k;
            }
        }

        return lw;
    }

    public void addPriority(int i) {
        stats[29] += i;
        // Priority is kept at zero or above.
        if (stats[29] < 0)
            stats[29] = 0;
    }

    public int getPriority() {
        return stats[29];
    }

    public void updateAfterMove() {
        if (isGuarded())
            return;
        if (!isLocked())
            drawSelectionMarker();
        if (isTrapKind()) {
            setPriority(-1);
            if (!GameMode.isGameplayActive())
                setEnabled(true);
        }
        if (isAlarmKind()) {
            if (GameMode.isGameplayActive())
                setAlerted(true);
            else
                setAlerted(false);
        }
        if (!GameMode.isGameplayActive() && hasTimerB())
            canAttackFlag = sumCounts() > 0;
        setState3(4);
        setPrice(computeBuildTime());
        setFlag8192(true);
        if (GameMode.isGameplayActive())
            refreshFacing();
    }

    public void finishRound() {
        if (isDefeatedFlag())
            return;
        tickProduction(false);
        updateNavTarget();
        updateAi();
        endRound();
    }

    public boolean isReadyToAttack() {
        if (GameMode.isGameplayActive())
            return false;
        if (!isMobile() && !isTrapKind())
            return false;
        if (hasTimerB())
            return canAttackFlag;
        // This cooldown only counts down while gameplay is not active. Each call subtracts one
        // frame delta, so calling it also uses up time.
        stats[12] -= Timing.frameDelta;
        if (stats[12] > 0)
            return false;
        else
            return true;
    }

    public boolean isInAttackRange() {
        if (!isValidTarget(target))
            return false;
        int i = getScreenX();
        int j = getScreenY();
        int k = getSightRange();
        int l = getSightWidth();
        int i1 = World.distance(i, j, target.posX, target.posY);
        // The target has to lie in the band from sight range to sight width inclusive; a target
        // closer than the sight range is out of reach.
        if (i1 >= k && i1 <= l)
            return true;
        else
            return false;
    }

}
