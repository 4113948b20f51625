class Unit {
    int team;
    int type;
    int state;
    int posX;
    int posY;
    int moveX;
    int moveY;
    int terrainBonus;
    int[] stats;
    GridNode cursor;
    Unit target;
    Unit backupTarget;
    /**
     * Pixel position that stands in for a target's own position when that target follows the
     * focus; read by the footprint checks and wanderNearTarget.
     */
    static int focusX;
    static int focusY;
    public static Unit[] ownUnits = new Unit[10];
    public static Unit[] allUnits = new Unit[110];
    public static Unit[] effects = new Unit[60];
    
    /**
     * Retargets onto an enemy of type 4 when the current target is not a moving type-4 unit on the
     * same side. A moving, in-range enemy that is not kind five wins at once; after that the order
     * is an in-range moving kind-five enemy, a random out-of-range moving enemy, and last a
     * stopped enemy, used only when no valid target is held.
     */
    public void engageNearestEnemy() {
        if (isValidTarget(this.target) && this.target.type == 4 && sameSide(this, this.target) && !this.target.isStopped()) {
            return;
        }
        // a unit only acts on frames whose parity differs from its team's
        if (!((this.team % 2 != 0 && Game.frameCounter % 2 != 0) || (this.team % 2 == 0 && Game.frameCounter % 2 == 0))) {
            int i;
            int closeEnemyCount = 0;
            Unit[] closeEnemies = new Unit[3];
            Unit preferredEnemy = null;
            int farEnemyCount = 0;
            Unit[] farEnemies = new Unit[3];
            Unit attackableEnemy = null;
            Unit[] enemyList;
            // Enemy-side units scan every unit and player-side units scan only ownUnits;
            // engageAnyEnemy uses the opposite pools.
            if (!isPlayerSide()) {
                enemyList = allUnits;
            } else {
                enemyList = ownUnits;
            }

            for (i = 0; i < enemyList.length; i++) {
                Unit enemy = enemyList[i];
                if (!isValidTarget(enemy) || enemy.type != 4 || enemy.team == this.team) continue;

                // Within range, a moving enemy that is not kind five is taken at once; a moving
                // kind-five enemy is only remembered, and the last one seen wins.
                if (isWithinShortRange(enemy)) {
                    if (!enemy.isStopped() && !enemy.isKindFive()) {
                        setTarget(enemy);
                        resetTarget();
                        return;
                    }
                    if (!enemy.isStopped()) {
                        preferredEnemy = enemy;
                    } else if (farEnemyCount < 3 && !enemy.isKindFive()) {
                        farEnemies[farEnemyCount] = enemy;
                        farEnemyCount++;
                    }
                } else if (!enemy.isStopped()) {
                    // At most three out-of-range moving enemies are kept, so the random pick below
                    // only chooses among the earliest ones in list order.
                    if (closeEnemyCount < 3) {
                        closeEnemies[closeEnemyCount] = enemy;
                        closeEnemyCount++;
                    }
                } else {
                    // The last stopped out-of-range enemy seen is kept, and it can be overwritten
                    // by a random stopped in-range pick below.
                    attackableEnemy = enemy;
                }
            }
            if (isValidTarget(preferredEnemy)) {
                setTarget(preferredEnemy);
                resetTarget();
                return;
            }
            if (closeEnemyCount != 0) {
                setTarget(closeEnemies[Utils.randomRange(0, closeEnemyCount - 1)]);
                resetTarget();
                return;
            }
            // Stopped enemies are taken only when no valid target is held, so they never replace a
            // live one.
            if (farEnemyCount != 0 && !isValidTarget(this.target)) {
                attackableEnemy = farEnemies[Utils.randomRange(0, farEnemyCount - 1)];
            }
            if (isValidTarget(attackableEnemy) && !isValidTarget(this.target)) {
                setTarget(attackableEnemy);
                resetTarget();
            }
        }
    }

    /**
     * Takes the first valid in-range unit that is not on the same side, from the pool that is
     * opposite to engageNearestEnemy's. Kind-three units never retarget here.
     */
    public void engageAnyEnemy() {
        if (isValidTarget(target) && target.type == 4 && !sameSide(this, target)) {
            return;
        }
        if (isKindThree()) {
            return;
        }
        // a unit only acts on frames whose parity differs from its team's
        if (!((team % 2 != 0 && Game.frameCounter % 2 != 0) || (team % 2 == 0 && Game.frameCounter % 2 == 0))) {
            Unit[] pool;
            if (isPlayerSide()) {
                pool = allUnits;
            } else {
                pool = ownUnits;
            }
            for (int i = 0; i < pool.length; i++) {
                Unit candidate = pool[i];
                if (!isValidTarget(candidate) || sameSide(this, candidate)) continue;
                if (isWithinShortRange(candidate)) {
                    setTarget(candidate);
                    resetTarget();
                    return;
                }
            }
        }
    }

    /**
     * Row-major index of the unit's iso tile, for example iso (3,2) on a map 40 wide gives 3 +
     * 2*40 = 83. saveTileIndex stores the same formula in stats[13].
     */
    public int getTileIndex() {
        int isoX = toIsoTileX(posX, posY);
        return (isoX + toIsoTileY(posX, posY) * mapWidth());
    }

    public void markTile(int tx, int ty, int v) {
        fillTiles(toIsoTileX(tx, ty), toIsoTileY(tx, ty), 1, 1, v);
    }

    public void markOccupied2() {
        markTile(posX, posY, 16);
    }

    public void saveTileIndex() {
        int isoX = toIsoTileX(posX, posY);
        int isoY = toIsoTileY(posX, posY);
        stats[13] = isoY * mapWidth() + isoX;
    }

    /**
     * When the unit has changed tile, the old tile goes from mark 16 back to 1, and the new tile
     * is marked 16 only if it reads 1. Then the index is saved so that this runs once per
     * crossing.
     */
    public void syncTile2() {
        int oldTile;
        int s = getTileIndex();
        if (s != stats[13]) {
            oldTile = stats[13] % mapWidth();
            int oldIsoY = stats[13] / mapWidth();
            int px = tileToPixelX(oldTile, oldIsoY);
            int py = tileToPixelY(oldTile, oldIsoY);
            // Only a tile still marked 16 is reset, so a tile that has since been marked with
            // another value is left as it is.
            if (getTileAt(px, py) == 16) {
                markTile(px, py, 1);
            }
            if (getTileAt(posX, posY) == 1) {
                markOccupied2();
            }
            saveTileIndex();
        }
        if (GameState.isGameplayActive()) {
            oldTile = getTile(toIsoTileX(posX, posY), toIsoTileY(posX, posY));
            // Tile value 4 gives a terrain bonus of -20; any other tile clears it. This is only
            // updated during active gameplay.
            if (oldTile == 4) {
                terrainBonus = -20;
            } else {
                terrainBonus = 0;
            }
        }
    }

    public int getAngle() {
        return stats[9];
    }

    public void setAngle2(int angle) {
        stats[9] = angle;
    }

    public int getDelay() {
        return stats[3];
    }

    public int getDamage() {
        return stats[4];
    }

    /**
     * Returns offset 0 or 5 about half the time each. Because isEliteKind always returns false,
     * the value 10 is never reached.
     */
    public int getSpriteOffset() {
        int offset;
        if (Utils.randomRange(0, 100) % 2 == 0) {
            offset = 0;
        } else {
            offset = 5;
        }
        if (isEliteKind() && isValidTarget(target) && (target.isArmoredKind() || target.isFootKind() || target.isMountedKind() || target.isTollKind() || target.isRepairKind())) {
            offset = 10;
        }
        return offset;
    }

    public int getCost(int i) {
        return getCostAt(i, -1);
    }

    /**
     * A u of -1 means this unit's own kind. Outside gameplay and transitions, player-side units
     * read the table lookup (column 2 for 3, column 1 for 4); everything else reads the level
     * stats (1 for 3, 0 for 4). Any other i gives 0.
     */
    public int getCostAt(int i, int u) {
        if (u == -1) {
            u = getKind();
        }
        if (!GameState.isGameplayActive() && !GameState.isTransitioning() && isPlayerSide()) {
            if (i == 3) {
                return DataTables.getTableLookup(u, 2);
            } else if (i == 4) {
                return DataTables.getTableLookup(u, 1);
            }
        } else {
            if (i == 3) {
                return DataTables.getLevelStat(u, 1);
            } else if (i == 4) {
                return DataTables.getLevelStat(u, 0);
            }
        }
        return 0;
    }
    
    public int getKind() {
        return stats[2];
    }

    public int getStatValue(int i) {
        return DataTables.getItemField(getKind(), i, getCost(i));
    }

    public void setDelay(int delay) {
        stats[3] = delay;
    }

    public boolean isDepleted() {
        return stats[14] <= 0;
    }

    public boolean isExhausted() {
        return stats[26] <= 0;
    }

    public boolean isSiegeKind() {
        return getSpriteX() >= 35 && getSpriteX() <= 39;
    }

    /**
     * The timers in stats 14, 25 and 26 count down by the frame time, doubled when the unit is
     * blinded. A timer that is already at zero or below stops, but a decrement can still carry it
     * below zero.
     */
    public void tickTimers() {
        int elapsed = Game.frameTime;
        if (isBlinded()) {
            elapsed = (elapsed * 200) / 100;
        }
        if (stats[14] > 0) {
            stats[14] -= elapsed;
        }
        if (stats[25] > 0) {
            stats[25] -= elapsed;
        }
        if (stats[26] > 0) {
            stats[26] -= elapsed;
        }
    }

    public boolean isPlayerSide() {
        return stats[7] == 0;
    }

    /**
     * Two units are on the same side when both are valid and their stats[7] match. An invalid unit
     * is never on the same side as anything.
     */
    public static boolean sameSide(Unit u1, Unit u2) {
        return (isValidTarget(u1) && isValidTarget(u2) && u1.stats[7] == u2.stats[7]);
    }

    public boolean isKindZero() {
        return getKind() == 0;
    }

    public boolean isKindOne() {
        return getKind() == 1;
    }

    public boolean isEliteKind() {
        return false;
    }

    public boolean isKindFour() {
        return getKind() == 4;
    }

    public boolean isKindTwo() {
        return getKind() == 2;
    }

    public boolean isKindFive() {
        return getKind() == 5;
    }

    public boolean isKindSeven() {
        return getKind() == 7;
    }
    
    public boolean isKindThree() {
        return getKind() == 3;
    }
    
    public boolean isKindSix() {
        return getKind() == 6;
    }

    public boolean isMobileKind() {
        return isKindOne() || isKindFour() || isKindSeven() || isKindFive();
    }

    public void moveToUnit(Unit target) {
        if (target == null) {
            return;
        }
        moveToPixel(target.getRallyX(), target.getRallyY());
    }

    /**
     * The state is restarted only when the facing actually changes, so repeated calls toward the
     * same direction cost nothing.
     */
    public void moveToPixel(int x, int y) {
        int angle = directionOf(x - posX, y - posY);
        if (getAngle() != angle) {
            setAngle2(angle);
            changeState2(state, false);
        }
    }

    public boolean canAttackAny() {
        return UnitTypes.targetTypes[getKind()][0] != -1;
    }

    /**
     * The unit type has to match the first entry of this kind's target table. After that, kinds
     * two, six and seven accept mobile units that are not scouts, and every other kind rejects the
     * unit because isEliteKind is always false.
     */
    public boolean isValidTarget2(Unit u) {
        if (u.type != UnitTypes.targetTypes[getKind()][0]) {
            return false;
        } else if (isKindTwo() || isKindSix() || isKindSeven()) {
            return (u.isMobile() && !u.isScoutKind());
        } else if (isEliteKind()) {
            return (u.isFootKind() || u.isMountedKind() || u.isTollKind() || u.isRepairKind());
        } else {
            return false;
        }
    }

    /**
     * Walks from (px,py) in steps of (dx,dy) and counts the distinct free tiles entered. It
     * returns that count once it passes 4, -1 when another valid unit that is not an alarm or
     * tower stands in the way or the map edge is reached, and 0 at the first blocked spot.
     */
    public int scanPath(int px, int py, int dx, int dy) {
        int x = px;
        int y = py;
        int qqq = 0;
        int prevIndex1 = 0;
        int prevIndex2 = 0;
        while (isInMapAt(x + dx, y + dy)) {
            if (qqq > 4) {
                return qqq;
            }
            if (isFreeAt(x + dx, y + dy)) {
                int ix = toIsoTileX(x + dx, y + dy);
                int iy = toIsoTileY(x + dx, y + dy);
                if (ix != prevIndex1 || iy != prevIndex2) {
                    prevIndex1 = ix;
                    prevIndex2 = iy;
                    qqq++;
                }
                Unit u = unitAt(ix, iy);
                if (isValidTarget(u) && !u.isAlarmKind() && !u.isTowerKind()) {
                    return -1;
                }
                x += dx;
                y += dy;
            } else {
                // An enemy-side kind-six unit aims its move vector at the blocking point, with the
                // distance in tenths scaled into fixed point plus 1 so that it is never zero.
                if (isKindSix() && !isPlayerSide()) {
                    int angle = Game.angleOf(x + dx - posX, y + dy - posY);
                    int dist = (World.calcTileDistance(posX, posY, x + dx, y + dy) << Config.threadPoolSize) / 10 + 1;
                    // fixed-point products, rounded to the nearest integer
                    moveX = (dist * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
                    moveY = (dist * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
                    stats[27] = -1;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Probes along (dx,dy) up to the step size, stopping short by twice the rounded screen size.
     * It returns true when the unit should stop here (state 13, or a target taken); false means no
     * stop point was found or a detour state was set.
     */
    public boolean tryMoveAlong(int px, int py, int dx, int dy) {
        int x = px;
        int y = py;
        int walked = 0;
        int maxWalk = getStepSize();
        int sr = (getScreenSize(false) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        while (walked < maxWalk) {
            walked = World.calcTileDistance(px, py, x + dx, y + dy);
            if (walked <= maxWalk - sr * 2) {
                // Mobile kinds accept a free spot only when the remaining path distance to the
                // target is still longer than a full step.
                if (isFreeAt(x + dx, y + dy) && (!isMobileKind() || pathDistance(target) - walked > maxWalk)) {
                    if (state == 13) {
                        return true;
                    }
                    int ix = toIsoTileX(x + dx, y + dy);
                    int iy = toIsoTileY(x + dx, y + dy);
                    Unit u = unitAt(ix, iy);
                    // Towers and alarms are checked with scanPath. A clear run of more than 4
                    // tiles makes the unit look up to 3 tiles sideways for a blocked tile to
                    // detour around (state 14). An enemy-side kind six that is blocked at once
                    // switches to state 12.
                    if (isValidTarget(u) && (u.isTowerKind() || u.isAlarmKind())) {
                        int rr = scanPath(x, y, dx, dy);
                        if (rr > 4) {
                            int dx2 = 1;
                            int dy2 = 1;
                            if (dx < 0) {
                                if (dy < 0) {
                                    dx2 = -1;
                                } else {
                                    dy2 = -1;
                                }
                            } else if (dx > 0 && dy < 0) {
                                if (dy < 0) {
                                    dy2 = -1;
                                } else {
                                    dx2 = -1;
                                }
                            }
                            // k runs from 1 to 3, so only the three tiles next to the tower along
                            // the diagonal are tried.
                            for (int k = 1; k < 4; k++) {
                                if (!isFreeTile(ix + dx2 * k, iy + dy2 * k)) {
                                    setTargetCell(tileToPixelX(ix + dx2 * k, iy + dy2 * k), tileToPixelY(ix + dx2 * k, iy + dy2 * k));
                                    setState4(14);
                                    return false;
                                }
                            }
                        } else if (rr == 0 && isKindSix() && !isPlayerSide()) {
                            setState4(12);
                            return false;
                        }
                    }
                    setTarget(u);
                    resetTarget();
                    clearMove();
                    return true;
                }
                x += dx;
                y += dy;
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Heads for the cursor cell in stats[10..11] when both are positive, and otherwise for the
     * target's rally point. Returns true when the move was applied and false when tryMoveAlong
     * stopped the unit.
     */
    public boolean moveToAttack() {
        int tx;
        int ty;
        if (stats[10] > 0 && stats[11] > 0) {
            tx = stats[10];
            ty = stats[11];
        } else {
            tx = target.getRallyX();
            ty = target.getRallyY();
        }
        int angle = Game.angleOf(tx - posX, ty - posY);
        moveX = (getScaledSize() * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        moveY = (getScaledSize() * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        int dx = (getScreenSize(false) * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        int dy = (getScreenSize(false) * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        if (tryMoveAlong(posX, posY, dx, dy)) {
            return false;
        } else {
            applyMove();
            return true;
        }
    }

    public boolean isBlockingAlly() {
        if (!GameState.isGameplayActive()) {
            return false;
        }
        return (target != null && target.type == 3 && target.isScoutKind());
    }

    /**
     * True when the unit's iso tile lies inside the factory target's footprint, iw by ih tiles
     * from the target's (or the focus's) top tile, with both ends included.
     */
    public boolean isInsideTarget() {
        if (!GameState.isGameplayActive()) {
            return false;
        } else if (target == null || !target.isFactoryKind()) {
            return false;
        }
        int ix = toIsoTileX(posX, posY);
        int iy = toIsoTileY(posX, posY);
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        return (ix >= ix2 && ix <= ix2 + iw - 1 && iy >= iy2 && iy <= iy2 + ih - 1);
    }

    public boolean isCursorInside() {
        if (target == null) {
            return false;
        }
        int ix = toIsoTileX(stats[10], stats[11]);
        int iy = toIsoTileY(stats[10], stats[11]);
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        return (ix >= ix2 && ix <= ix2 + iw - 1 && iy >= iy2 && iy <= iy2 + ih - 1);
    }

    /**
     * The tile one step in from the footprint origin on both axes is never picked, and neither is
     * the current cursor tile. A 1x1 footprint therefore offers only its origin, and a 2x2
     * footprint whose only other choices include the cursor still leaves at least one tile.
     */
    public void wanderNearTarget() {
        if (!isValidTarget(target)) {
            return;
        }
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        int px = -1;
        int py = -1;
        if (stats[10] != -1) {
            px = toIsoTileX(stats[10], stats[11]);
            py = toIsoTileY(stats[10], stats[11]);
        }
        // pick a random tile of the target's footprint, other than the current one
        while (true) {
            int ix = Utils.randomRange(ix2, ix2 + iw - 1);
            int iy = Utils.randomRange(iy2, iy2 + ih - 1);
            if ((ix != ix2 + 1 || iy != iy2 + 1) && (px != ix || py != iy)) {
                stats[10] = tileToPixelX(ix, iy) + tilePixelWidth();
                stats[11] = tileToPixelY(ix, iy);
                break;
            }
        }
        setPathStep(-90);
        clearPath();
        buildPath(posX, posY, stats[10], stats[11], 0);
        if (cursor == null) {
            setHighlighted(true);
        }
    }

    public void orderAttack() {
        planAttack(target);
    }

    /**
     * Plans a path to a random neighbour cell of a type-3 target, or to the target's own tile
     * otherwise. Enemy-side kind-six units never plan. When no path is found, the target is reset.
     */
    public void planAttack(Unit target) {
        if (!isValidTarget(target)) {
            return;
        } else if (isKindSix() && !isPlayerSide()) {
            return;
        }
        int targetPos = -1;
        int minDistance = Integer.MAX_VALUE;
        // Path mode 1 applies only to enemy-side units that are not kind zero, two or seven; all
        // the others plan with mode 0.
        int mw = 1;
        if (isEliteKind() || isKindTwo() || isKindSeven() || isKindSeven() || isKindZero() || isPlayerSide()) {
            mw = 0;
        }
        if (target.type == 3) {
            target.addNeighborsToQueue();
            int count = Utils.getObjectCount();
            if (count > 0) {
                int rand = Utils.randomRange(0, count - 1);
                int targetPos1 = (int) World.candidateCells[rand];
                int x1 = indexToPixelX(targetPos1);
                int y1 = indexToPixelY(targetPos1);
                refreshStatus();
                int dist = buildPath(posX, posY, x1, y1, mw);
                if (dist > 0 && dist < minDistance) {
                    minDistance = dist;
                    targetPos = targetPos1;
                }
            }
        } else {
            refreshStatus();
            int dist = buildPath(posX, posY, target.posX, target.posY, mw);
            if (dist > 0 && dist < minDistance) {
                minDistance = dist;
                targetPos = target.getTileIndex();
            }
        }
        if (targetPos != -1) {
            stats[19] = 1;
            int x2 = indexToPixelX(targetPos);
            int y2 = indexToPixelY(targetPos);
            // stats[19] is set to 1 to flag that a planned cell exists. The cell is shifted right
            // by one tile width in fixed point.
            setTargetCell(x2 + (tileWidth() << Config.threadPoolSize), y2);
        } else {
            resetTarget();
        }
    }

    /**
     * Keeps the current target unless it is a type-3 tower or alarm with no valid backup.
     * Otherwise it prefers the attackable effect needing the fewest steps, and after that the
     * nearest of any valid effect that is not in its special state.
     */
    public boolean findNearestEnemy() {
        if (isValidTarget(this.target) && (this.target.type != 3 || this.target.type == 3 && (!this.target.isTowerKind() && !this.target.isAlarmKind() || isValidTarget(this.backupTarget)))) {
            return true;
        } else if (isKindFive()) {
            return false;
        } else {
            resetTarget();
            int closeEnemyCount = 0;
            Unit[] closeEnemies = new Unit[100];
            Unit targetEnemy = null;
            int spawnPos = 0;

            for (int i = 0; i < effects.length; i++) {
                if (isValidTarget(effects[i]) && !effects[i].isSpecialState()) {
                    if (canAttackAny()) {
                        if (isValidTarget2(effects[i])) {
                            if (!isValidTarget(targetEnemy)) {
                                targetEnemy = effects[i];
                                spawnPos = stepToward(targetEnemy);
                            } else {
                                int pt = stepToward(effects[i]);
                                if (pt < spawnPos) {
                                    targetEnemy = effects[i];
                                    spawnPos = pt;
                                }
                            }
                        }
                    }
                    // Every valid effect is listed here, whether or not it can be attacked. At
                    // most 60 fit, so the 100-slot array cannot overflow.
                    closeEnemies[closeEnemyCount++] = effects[i];
                }
            }
            if (isValidTarget(targetEnemy)) {
                setTarget(targetEnemy);
                return true;
            }
            if (closeEnemyCount > 0) {
                if (isValidTarget(closeEnemies[0])) {
                    int pt1 = stepToward(closeEnemies[0]);
                    for (int i = 1; i < closeEnemyCount; i++) {
                        if (isValidTarget(closeEnemies[i])) {
                            int pt2 = stepToward(closeEnemies[i]);
                            if (pt1 > pt2) {
                                closeEnemies[0] = closeEnemies[i];
                                pt1 = pt2;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
            // When the list is empty, closeEnemies[0] is null and the target is set to null, which
            // makes the method return false.
            if (!isValidTarget(target) || !isAttackable(target)) {
                setTarget(closeEnemies[0]);
            }
            return (target != null);
        }
    }

    /**
     * The stat in tenths is halved ((v*240)/480) and put into fixed point; a zero result falls
     * back to 1280. When apply_matrix is true, slowed scales the value to 70% and blinded doubles
     * it before the tick-rate scaling.
     */
    public int getScreenSize(boolean apply_matrix) {
        int s = (((getStatValue(23) * 240) / 480) << Config.threadPoolSize) / 10;
        if (s == 0) {
            s = 1280;
        }
        if (World.isScaled) {
            s = Scaler.scalePercent(s);
        }
        if (!apply_matrix) {
            return s;
        }
        if (isSlowed()) {
            s = (s * 70) / 100;
        }
        if (isBlinded()) {
            s = (s * 200) / 100;
        }
        return GameState.scaleByTickRate(s);
    }

    public int getScaledSize() {
        return getScreenSize(true);
    }

    /**
     * A base of 10 is used when the stat is missing. Against a valid typed target the value is
     * doubled for kind two and multiplied by 5 for kind three.
     */
    public int getMoveSpeed2() {
        int s = getStatValue(4);
        if (s <= 0) {
            s = 10;
        }
        if (canAttackAny() && isValidTarget2(target)) {
            if (isEliteKind()) {
                s *= 4;
            } else if (isKindTwo()) {
                s *= 2;
            } else if (isKindThree()) {
                s *= 5;
            }
        }
        return s;
    }

    /**
     * The stat is halved and then taken at three quarters, so 40 gives 15. Zero or below falls
     * back to 15.
     */
    public int getStepSize() {
        int step = (((getStatValue(20) * 240) / 480) * 3) / 4;
        if (step <= 0) {
            step = 15;
        }
        if (World.isScaled) {
            step = Scaler.scalePercent(step);
        }
        return step;
    }

    public int getBonusStat() {
        return getStatValue(21);
    }

    public int getOffsetY() {
        int oy = 112;
        if (World.isScaled) {
            oy = Scaler.scalePercent(oy);
        }
        return oy + getStepSize();
    }

    public int getBarY() {
        int by = 100;
        if (World.isScaled) {
            by = Scaler.scalePercent(by);
        }
        return by;
    }

    public int getMountOffset() {
        int y = 112;
        if (!isKindFive()) {
            return 0;
        }
        if (World.isScaled) {
            y = Scaler.scalePercent(y);
        }
        return y;
    }

    public int[] fillPixelBox(int[] source, int x1, int y1, int x2, int y2, int x3, int y3) {
        source[0] = x1;
        source[1] = y1;
        if (Utils.coinFlip()) {
            source[2] = x2;
            source[3] = y2;
        } else {
            source[2] = x3;
            source[3] = y3;
        }
        return source;
    }

    /**
     * Returns two footprint corners of the given unit as {x1,y1,x2,y2}. With adjacent set, a unit
     * lying within sr of a corner's axis gets that corner plus a random one of the two corners
     * next to it. Otherwise the nearer corners on the dominant axis are chosen.
     */
    public int[] getAdjacentPoints(Unit unit, boolean adjacent) {
        int[] bounds = new int[4];
        int uw = unit.getFootprintWidth();
        int uh = unit.getFootprintHeight();
        int cx = unit.getScreenX();
        int cy = unit.getScreenY();
        // A footprint that is not square shifts its right, up and down corners by half the
        // width-height difference in tile pixels.
        int ud = (uw - uh) * tilePixelHeight() / 2;
        int rd = (uw - uh) * tilePixelWidth() / 2;
        int left_x = unit.posX;
        int left_y = unit.posY;
        int right_x = unit.posX + (uw + uh) * tilePixelWidth();
        int right_y = cy - ud;
        int up_x = cx + rd;
        int up_y = cy - (uw + uh) * tilePixelHeight() / 2;
        int down_x = cx - rd;
        int down_y = cy + (uw + uh) * tilePixelHeight() / 2;
        if (adjacent) {
            int sr = Game.angleOf(26, 18);
            if (posX < left_x) {
                int angle = Game.angleOf(posX - left_x, posY - left_y);
                if (angle > Game.halfTurn - sr && angle < Game.halfTurn + sr) {
                    return fillPixelBox(bounds, left_x, left_y, up_x, up_y, down_x, down_y);
                }
            }
            if (posX > right_x) {
                int angle = Game.angleOf(posX - right_x, posY - right_y);
                if (angle > 0 && angle < sr || angle > Game.fullTurn - sr) {
                    return fillPixelBox(bounds, right_x, right_y, up_x, up_y, down_x, down_y);
                }
            }
            if (posY < up_y) {
                int angle = Game.angleOf(posX - up_x, posY - up_y);
                if (angle > Game.halfTurn + sr && angle < Game.fullTurn - sr) {
                    return fillPixelBox(bounds, up_x, up_y, left_x, left_y, right_x, right_y);
                }
            }
            if (posY > down_y) {
                int angle = Game.angleOf(posX - down_x, posY - down_y);
                if (angle > sr && angle < Game.halfTurn - sr) {
                    return fillPixelBox(bounds, down_x, down_y, left_x, left_y, right_x, right_y);
                }
            }
        }
        int x1;
        int y1;
        int x2;
        int y2;
        if (Game.abs(cx - posX) > Game.abs(cy - posY)) {
            if (posX < cx) {
                x1 = unit.posX;
                y1 = unit.posY;
            } else {
                x1 = unit.posX + (uw + uh) * tilePixelWidth();
                y1 = cy - ud;
            }
            if (posY < y1) {
                x2 = cx + rd;
                y2 = cy - (uw + uh) * tilePixelHeight() / 2;
            } else {
                x2 = cx - rd;
                y2 = cy + (uw + uh) * tilePixelHeight() / 2;
            }
        } else {
            if (posY < cy) {
                x2 = cx + rd;
                y2 = cy - (uw + uh) * tilePixelHeight() / 2;
            } else {
                x2 = cx - rd;
                y2 = cy + (uw + uh) * tilePixelHeight() / 2;
            }
            if (posX < x2) {
                x1 = unit.posX;
                y1 = unit.posY;
            } else {
                x1 = unit.posX + (uw + uh) * tilePixelWidth();
                y1 = cy - ud;
            }
        }
        bounds[0] = x1;
        bounds[1] = y1;
        bounds[2] = x2;
        bounds[3] = y2;
        return bounds;
    }
}
