class Unit {

    Unit nextUnit;
    int team;
    int type;
    int state;
    int prevState;
    int posX;
    int posY;
    int velX;
    int velY;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] areaA;
    int[] areaC;
    Sprite2 sprite;
    Sprite2 auxSprite;
    GridNode cursor;
    Unit target;
    Unit backupTarget;
    static int focusX;
    static int focusY;
    static Unit[] pool;
    static int poolCount;
    static Unit[] lists;
    public static long lastMoveTime;

    /**
     * Gives the tile distance from this unit to the point where the straight line toward the
     * unit's screen position first meets its adjacent area. If the line misses that area, the
     * unit's own position is used instead.
     */
    public int stepToward(final Unit unit) {
        final int[] array = getAdjacentPoints(unit, false);
        final int screenX = unit.getScreenX();
        final int screenY = unit.getScreenY();
        int x;
        int y;
        // A return of 1 means the segment hit the rectangle. The hit point comes back in tile
        // units, and the left shift turns it into the fixed-point scale that posX/posY use.
        if (GameUtil.toFixedRect(posX, posY, screenX, screenY, array[0], array[1], array[2], array[3]) == 1) {
            x = Engine.getHitX() << Settings.threadPoolSize;
            y = Engine.getHitY() << Settings.threadPoolSize;
        } else {
            x = unit.posX;
            y = unit.posY;
        }
        return World.calcTileDistance(this.posX, this.posY, x, y);
    }

    /**
     * Same distance as stepToward, but the chosen point is cached in stats[10]/stats[11]. Later
     * calls reuse it and pick no new random point.
     */
    public int stepTowardCached(final Unit unit) {
        int toFixedRect;
        int screenX;
        int screenY;
        // The cached cell counts as set only when both coordinates are positive. A zero or
        // negative value on either axis means no cell is cached.
        if (stats[10] > 0 && stats[11] > 0) {
            screenX = stats[10];
            screenY = stats[11];
        } else {
            final int[] array = getAdjacentPoints(unit, true);
            // Picks a random x between the two corner x values. The min/max keeps the range valid
            // whichever corner lies further left.
            toFixedRect = GameUtil.randomRange(Engine.min(array[0], array[2]), Engine.max(array[0], array[2]));
            if (GameUtil.toFixedRect(toFixedRect, array[1], toFixedRect, array[3], array[0], array[1], array[2], array[3]) == 1) {
                screenX = Engine.getHitX() << Settings.threadPoolSize;
                screenY = Engine.getHitY() << Settings.threadPoolSize;
            } else {
                screenX = unit.posX;
                screenY = unit.posY;
            }
            // Cache the point so the next call returns the same target rather than a new random
            // one.
            setTargetCell(screenX, screenY);
        }
        return World.calcTileDistance(this.posX, this.posY, screenX, screenY);
    }

    public boolean isTargetFar(final boolean b) {
        int n;
        if (b) {
            n = pathDistance(this.target);
        } else {
            n = directDistance(this.target);
        }
        // The target's footprint is rounded to whole tiles by adding half a tile before shifting,
        // then doubled to cover both sides. With a shift of 8 and a size of 300, (300 + 128) >> 8
        // = 1, so 2 is subtracted before comparing with the step size.
        return n - ((getScreenSize(false) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) * 2) > this.getStepSize();
    }

    public boolean isWithinShortRange(final Unit unit) {
        return directDistance(unit) <= this.getOffsetY();
    }

    public boolean isWithinMediumRange(final Unit unit) {
        return directDistance(unit) <= this.getBarY();
    }

    public boolean isWithinLongRange(final Unit unit) {
        return directDistance(unit) <= this.getMountOffset();
    }

    public boolean isStopped() {
        return this.getDelay() == this.getDamage();
    }

    public boolean isMobileState() {
        // States 0, 1, 2, 6 and 10 count as non-mobile. updateThink resets a mobile player unit to
        // state 1 once it loses its target.
        return this.state != 0 && this.state != 6 && this.state != 1 && this.state != 10 && this.state != 2;
    }

    public void refreshStatus() {
        // The player-side test reduces to isPlayerSide() || isSpecialUnit(). The highlighted check
        // runs second, so it overrides the -26 with 0.
        if (this.isPlayerSide() || (!this.isPlayerSide() && this.isSpecialUnit())) {
            this.setPathStep(-26);
        }
        if (this.isHighlighted()) {
            this.setPathStep(0);
        }
    }

    public boolean isHighlighted() {
        return this.stats[12] == 1;
    }

    public void setHighlighted(final boolean b) {
        this.stats[12] = (b ? 1 : 0);
    }

    public void updateIdle() {
        // stats[4] mirrors stats[3] right after stats[3] is refreshed, so both start each idle
        // tick equal.
        this.stats[3] = this.getStatValue(3);
        this.stats[4] = this.stats[3];
        if (GameMode.isGameplayActive() && !this.isBlockingAlly()) {
            if (this.isInsideTarget()) {
                if (this.target != null) {
                    this.setState4(9);
                }
            } else if (GameClock.getGameTime() - Unit.lastMoveTime >= 2000L && this.target != null) {
                final Unit tableEntry = getTableEntry(1, this.stats[6]);
                // When flag 512 is set on the table entry, the shared focus point is used instead
                // of the entry's own position.
                if (tableEntry.isFlag512Set()) {
                    this.posX = Unit.focusX;
                    this.posY = Unit.focusY;
                } else {
                    this.posX = tableEntry.posX;
                    this.posY = tableEntry.posY;
                }
                Unit.lastMoveTime = GameClock.getGameTime();
                this.setState4(9);
                this.rebuildPart(3);
                if (GameUtil.matchesMask(this.bounds)) {
                    Screens.showScreen(30);
                }
                this.setFlag4(false);
            }
        } else {
            // Leaving idle clears the state timer, so the next search tick rolls a new one
            // straight away.
            this.stats[15] = 0;
            this.setState4(1);
        }
    }

    public void updateSearch() {
        if (this.isFrozen()) {
            return;
        }
        if (this.isPlayerSide()) {
            if (GameMode.isGameplayActive()) {
                final int[] stats = this.stats;
                final int n = 15;
                // stats[15] is a countdown in milliseconds. It is reset to a random 3000–5000 once
                // it reaches zero.
                stats[n] -= Engine.frameTime;
                if (this.stats[15] <= 0) {
                    this.stats[15] = GameUtil.randomRange(3000, 5000);
                    // Up to 10 random tiles are tried. If none qualifies, nothing happens until
                    // the timer runs out again.
                    int n2 = 10;
                    do {
                        final int randomRange = GameUtil.randomRange(0, this.mapWidth() - 1);
                        final int randomRange2 = GameUtil.randomRange(0, this.mapHeight() - 1);
                        if (!this.isFreeTile(randomRange, randomRange2)) {
                            this.setTargetCell(this.tileToPixelX(randomRange, randomRange2), this.tileToPixelY(randomRange, randomRange2));
                            this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                            // A null cursor after buildPath means no path was produced. The unit
                            // is then highlighted but still enters state 2.
                            if (this.cursor == null) {
                                this.setHighlighted(true);
                            }
                            this.setState4(2);
                            break;
                        }
                    } while (--n2 > 0);
                }
            }
        } else if (this.isKindFive()) {
            if (this.isValidTarget(this.target)) {
                this.moveToUnit(this.target);
                if (!this.target.isStopped()) {
                    if (this.isTargetFar(false)) {
                        this.orderAttack();
                        if (this.stats[19] == 1) {
                            this.chooseFollowUp();
                        }
                    } else {
                        this.chooseFollowUp();
                    }
                }
            }
        } else if (this.findNearestEnemy()) {
            this.setState4(5);
        }
    }

    public void updateMove2() {
        if (this.cursor != null) {
            this.moveToPixel(this.cursor.posX, this.cursor.posY);
        }
        // stepTo returns true on arrival at the cached cell, which ends the move.
        if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
            this.setState4(1);
        }
        this.syncTile2();
    }

    public void chooseFollowUp() {
        if (this.isMobileKind()) {
            this.setState4(7);
        } else {
            this.setState4(3);
        }
    }

    public void updateAttack2() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        boolean b = false;
        if (this.isWithinMediumRange(this.target) && this.hasClearLine(this.posX, this.posY, this.target.getCenterX(), this.target.getCenterY(), this.getScreenSize(false))) {
            if (this.cursor != null) {
                this.applyMove();
                this.resetTarget();
                this.setTargetCell(this.target.getCenterX(), this.target.getCenterY());
            }
        } else if (this.stats[10] <= 0 || this.stats[11] <= 0) {
            if (b = true) {
                this.orderAttack();
            }
        }
        if (this.stats[19] == 0) {
            if (!this.isTargetFar(true)) {
                if (this.target.type == 4 || this.isMobileKind()) {
                    this.chooseFollowUp();
                } else {
                    this.setState4(13);
                }
                this.syncTile2();
                return;
            }
            if (this.isKindFive() && b) {
                this.setState4(1);
                this.syncTile2();
                return;
            }
            if (this.stats[10] > 0 && this.stats[11] > 0) {
                this.moveToPixel(this.stats[10], this.stats[11]);
            } else {
                this.moveToUnit(this.target);
            }
            if (!this.moveToAttack()) {
                if (this.isMobileKind()) {
                    this.chooseFollowUp();
                } else {
                    this.setState4(13);
                }
            }
        } else {
            boolean b2 = true;
            if (this.isMobileKind()) {
                // Mobile kinds pass this check only about one time in five, so they usually keep
                // walking their path before acting.
                b2 = (GameUtil.randomRange(0, 100) % 5 == 0);
            }
            if (this.isTargetFar(true) || !b2) {
                if (this.cursor != null) {
                    this.moveToPixel(this.cursor.posX, this.cursor.posY);
                    if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                        if (this.isMobileKind()) {
                            this.chooseFollowUp();
                        } else {
                            this.setState4(13);
                        }
                    }
                }
            } else if (this.isMobileKind()) {
                this.chooseFollowUp();
            } else {
                this.setState4(13);
            }
        }
        this.syncTile2();
    }

    public void updateGuard() {
        if (this.stats[10] > 0 && this.stats[11] > 0) {
            if (this.cursor != null) {
                this.moveToPixel(this.cursor.posX, this.cursor.posY);
            }
            if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                this.setState4(10);
            }
            if (!this.isInGuardRange()) {
                this.setState4(9);
            }
        } else {
            this.moveToUnit(this.target);
            this.setState4(10);
        }
        this.syncTile2();
        if (this.target != null) {
            // Flag 4 is true only while the target is active and this unit is inside it.
            if (!this.target.isActive2() || !this.isInsideTarget()) {
                this.setFlag4(false);
            } else {
                this.setFlag4(true);
            }
        }
    }

    public void updateRest() {
        final int[] stats = this.stats;
        final int n = 15;
        stats[n] -= Engine.frameTime;
        // Leaving the target's area ends the rest at once, whatever time is left on the timer.
        if (!this.isInsideTarget() || this.stats[15] <= 0) {
            this.setState4(9);
            this.stats[15] = GameUtil.randomRange(3000, 5000);
        }
    }

    public void updatePatrol() {
        final int[] stats = this.stats;
        final int n = 15;
        stats[n] -= Engine.frameTime;
        if (this.stats[15] <= 0) {
            this.setState4(1);
            this.resetTarget();
            this.clearMove();
            return;
        }
        this.moveToPixel(this.posX + this.velX, this.posY + this.velY);
        // bounce the velocity off whichever axis is blocked
        if (isEmptyRect(this.posX + this.velX, this.posY + this.velY)) {
            if (!isEmptyRect(this.posX - this.velX, this.posY + this.velY)) {
                this.velX = -this.velX;
            } else if (!isEmptyRect(this.posX + this.velX, this.posY - this.velY)) {
                this.velY = -this.velY;
            } else {
                this.velX = -this.velX;
                this.velY = -this.velY;
            }
        } else {
            this.applyMove();
        }
    }

    public void updateDrift() {
        // applyMove runs once per sprite frame change, so drift speed follows the animation rate
        // rather than the tick rate.
        if (this.stats[27] != this.sprite.getFrame()) {
            this.applyMove();
            this.stats[27] = this.sprite.getFrame();
        }
        if (this.isSpritePlaced()) {
            this.clearMove();
            this.setState4(5);
        }
    }

    public void updateApproach() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        if (this.target.type == 4) {
            this.chooseFollowUp();
            return;
        }
        if (this.stats[10] > 0 && this.stats[11] > 0) {
            this.moveToPixel(this.stats[10], this.stats[11]);
        } else {
            this.moveToUnit(this.target);
        }
        if (!this.moveToAttack()) {
            this.chooseFollowUp();
        }
    }

    public void updateReturn() {
        if (this.cursor != null) {
            this.moveToPixel(this.cursor.posX, this.cursor.posY);
            if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                this.setState4(1);
            }
        } else if (!this.moveToAttack()) {
            if (this.isMobileKind()) {
                this.chooseFollowUp();
            } else {
                this.setState4(13);
            }
        }
        this.syncTile2();
    }

    public void updateDead() {
        // Removal waits until the death animation reports the sprite placed, so the body stays
        // visible until then.
        if (this.isSpritePlaced()) {
            this.unlink();
            removeUnit(this);
            if (this.isPlayerSide()) {
                World.playerLosses++;
            }
            if (!this.isPlayerSide()) {
                // enemyStrength is reduced only while positive. One subtraction can still take it
                // below zero.
                if (World.enemyStrength > 0) {
                    World.enemyStrength -= ItemTable.getItemField(this.getKind(), 6, 0);
                }
                ++World.enemyKills;
                --World.enemyCount;
            }
            Hud.refreshActionButtons();
            // Flag 65536 is set after the unit is unlinked and removed.
            this.setFlag(65536);
        }
    }

    public void attackInArea(final boolean b, final boolean b2) {
        Unit unit = Unit.lists[1];
        while (unit != null) {
            // b lets type-3 units be hit and b2 lets type-4 units be hit. Player-side attackers
            // never hit type 3. A type-4 unit is hit only when isKindFive() matches whether it is
            // on the same side.
            if ((b || unit.type != 3) && (b2 || unit.type != 4) && (unit.type != 3 || !this.isPlayerSide()) && (unit.type != 4 || this.isKindFive() == sameSide(this, unit))) {
                unit.rebuildPart(0);
                // Only units whose area A is non-empty and exactly equals this unit's area C take
                // damage.
                if (!GameUtil.isEmptyRect(unit.areaA) && GameUtil.arraysEqual(this.areaC, unit.areaA)) {
                    this.attackTarget(unit, this.getMoveSpeed2(), 0);
                }
            }
            unit = unit.nextUnit;
        }
    }

    public void retaliate() {
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 4 && sameSide(unit, this) && unit.isKindFive() && this.directDistance(unit) < unit.getStepSize()) {
                // Integer math is used, so a speed of 10 gives 10 * 2 / 3 = 6. Only the first
                // qualifying unit triggers, and only once per call.
                this.attackTarget(this, unit.getMoveSpeed2() * 2 / 3, 1);
                return;
            }
        }
    }

    public void updateFight() {
        if (!this.isValidTarget(this.target) || (this.target.type == 3 && this.isPlayerSide()) || (this.target.type == 4 && sameSide(this, this.target))) {
            this.setState4(1);
            this.stats[16] = 0;
            return;
        }
        this.moveToUnit(this.target);
        if (this.isDepleted()) {
            this.rebuildPart(2);
            this.target.rebuildPart(0);
            // stats[16] works as a latch so each attack animation lands at most one hit. It is
            // cleared when the sprite is placed or the fight is abandoned.
            if (!GameUtil.isEmptyRect(this.areaC) && !GameUtil.isEmptyRect(this.target.areaA) && GameUtil.arraysEqual(this.areaC, this.target.areaA) && this.stats[16] == 0) {
                this.stats[16] = 1;
                if (this.isSiegeKind()) {
                    if (this.isKindThree()) {
                        this.attackInArea(true, false);
                    } else if (this.isKindSix()) {
                        this.attackInArea(true, true);
                    } else {
                        this.attackTarget(this.target, this.getMoveSpeed2(), 0);
                    }
                } else {
                    this.attackTarget(this.target, this.getMoveSpeed2(), 0);
                }
                // Roughly a 60% chance of showing the impact sprite at the centre of area C.
                if (GameUtil.randomRange(0, 100) < 60) {
                    this.auxSprite = this.selectFrame(6, this.auxSprite);
                    this.auxSprite.setPosition(this.getTileX((this.areaC[0] + this.areaC[2]) / 2), this.getTileY((this.areaC[1] + this.areaC[3]) / 2));
                }
                if (GameUtil.matchesMask(this.bounds)) {
                    if (this.isKindThree()) {
                        Screens.openOptions();
                    } else if (this.target.type == 4 && (this.target.isKindZero() || this.target.isKindTwo() || this.target.isKindSix())) {
                        Screens.openInventory();
                    } else {
                        Screens.openShop();
                    }
                }
            }
        }
        if (this.isSpritePlaced()) {
            this.stats[16] = 0;
            this.stats[14] = this.getBonusStat();
            if (this.stats[14] > 0) {
                this.setState4(4);
            } else {
                this.setState4(3);
            }
        }
    }

    public void updateRangedFight() {
        // For type-4 targets, the fight stays valid only when (isKindFive and the target is not
        // stopped) differs from being on the same side.
        if (!this.isValidTarget(this.target) || (this.target.type == 3 && this.isPlayerSide()) || (this.target.type == 4 && (this.isKindFive() && !this.target.isStopped()) != sameSide(this, this.target))) {
            this.setState4(1);
            this.stats[16] = 0;
            return;
        }
        this.moveToUnit(this.target);
        if (this.isDepleted()) {
            this.rebuildPart(2);
            if (!GameUtil.isEmptyRect(this.areaC) && this.stats[16] == 0) {
                this.stats[16] = 1;
                // Projectile kind defaults to 0. Siege kinds then override it: kind one uses 0 and
                // kind seven uses 7.
                int n = 0;
                if (this.isKindSeven()) {
                    n = 6;
                } else if (this.isKindFour()) {
                    n = 5;
                } else if (this.isKindFive()) {
                    n = 8;
                }
                if (this.isSiegeKind()) {
                    if (this.isKindOne()) {
                        n = 0;
                    } else if (this.isKindSeven()) {
                        n = 7;
                    }
                }
                int n2 = this.target.getCenterX();
                int n3 = this.target.getCenterY();
                // For type-4 targets, the projectile aims at the centre of area A when that area
                // is non-empty, and otherwise at the unit's centre.
                if (this.target.type == 4) {
                    this.target.rebuildPart(0);
                    if (!GameUtil.isEmptyRect(this.target.areaA)) {
                        n2 = rectCenterX(this.target.areaA);
                        n3 = rectCenterY(this.target.areaA);
                    }
                }
                final boolean matchesMask = GameUtil.matchesMask(this.bounds);
                final Unit launch = launch(this.areaC[0], this.areaC[1], n2, n3, n, matchesMask);
                launch.setOwnerId(this.team);
                if (this.isKindSeven()) {
                    launch.setTypeCode(this.type, 35, this.getCost(0));
                } else {
                    launch.setTypeCode(-1, -1, -1);
                }
                // The projectile is mirrored when the kind-five flag equals the player-side flag.
                launch.setMirrored(this.isKindFive() == this.isPlayerSide());
                launch.setTarget(this.target);
                launch.setPower(this.getMoveSpeed2());
            }
        }
        if (this.isSpritePlaced()) {
            this.stats[16] = 0;
            this.stats[14] = this.getBonusStat();
            this.setState4(4);
        }
    }

    public void updateCharge() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        if (this.isDepleted()) {
            if (this.isTargetFar(false)) {
                this.setState4(5);
            } else {
                this.chooseFollowUp();
            }
        }
    }

    public void updateThink() {
        if (this.isPlayerSide()) {
            if (this.isPaused()) {
                this.setHighlight(this.isKindFive());
                if (this.isValidTarget(this.target)) {
                    if (this.state != 3 && this.state != 4 && this.state != 5 && this.state != 7) {
                        this.setState4(5);
                    }
                }
            }
            if (!this.isValidTarget(this.target) && this.isMobileState()) {
                this.setState4(1);
                this.setPaused(false);
            }
        } else {
            if (!this.isValidTarget(this.target) && this.state != 8) {
                this.setState4(1);
            }
            if (!this.isValidTarget(this.target) || (this.target.type == 3 && (this.target.isTowerKind() || this.target.isAlarmKind()) && !this.isValidTarget(this.backupTarget))) {
                this.findNearestEnemy();
            }
            if (!this.isSpecialUnit()) {
                if (!this.isValidTarget(this.target) || (this.target.type == 3 && (this.target.isAlarmKind() || this.target.isTowerKind())) || this.isTargetFar(false) || (this.isKindFive() && (this.target.type != 4 || !sameSide(this, this.target) || this.target.isStopped()))) {
                    this.setHighlight(this.isKindFive());
                }
            }
            if (!this.isValidTarget(this.target) || (this.isKindFive() && this.target.isStopped())) {
                if (this.isKindFive()) {
                    if (this.isValidTarget(this.target) && !this.isWithinLongRange(this.target)) {
                        if (this.state != 5 && this.state != 7) {
                            this.setState4(5);
                        }
                    } else if (this.state != 1) {
                        this.target = null;
                        this.setState4(1);
                    }
                } else if (this.state != 8) {
                    this.setState4(8);
                    this.setPaused(false);
                }
            }
        }
    }

    public void setStun(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[23] = n;
    }

    public void updateStunTimer() {
        if (!this.isPlayerSide()) {
            return;
        }
        // Every 5th frame, stats[23] drops by 5 and 5 damage is dealt. A value of 100 therefore
        // runs for 20 ticks, or 100 frames.
        if (this.stats[23] > 0 && Engine.frameCount % 5 == 0) {
            this.stats[23] -= 5;
            this.takeDamage(null, 5, -1);
        }
    }

    public boolean isSlowed() {
        return this.stats[24] > 0;
    }

    public void setSlow(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[24] = n;
    }

    public void updateSlow() {
        if (!this.isPlayerSide()) {
            return;
        }
        // Same pattern as the stun, but on every 10th frame, so a value of 100 lasts 200 frames.
        if (this.stats[24] > 0 && Engine.frameCount % 10 == 0) {
            this.stats[24] -= 5;
            this.takeDamage(null, 5, -1);
        }
    }

    public boolean isBlinded() {
        return this.stats[20] > 0;
    }

    /**
     * Blind and silence apply only to non-player units, while stun, slow and freeze apply only to
     * player units. The update methods follow the same side rules, except that updateBlind also
     * runs for special player units.
     */
    public void setBlind(final int n) {
        if (this.isPlayerSide()) {
            return;
        }
        this.stats[20] = n;
    }

    public void updateBlind() {
        if (this.isPlayerSide() && !this.isSpecialUnit()) {
            return;
        }
        if (this.stats[20] > 0) {
            final int[] stats = this.stats;
            final int n = 20;
            stats[n] -= Engine.frameTime;
        }
    }

    public boolean isFrozen() {
        return this.stats[21] > 0;
    }

    public void freeze(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[21] = n;
        this.setState4(1);
    }

    public void updateFrozen() {
        if (!this.isPlayerSide()) {
            return;
        }
        if (this.stats[21] > 0) {
            final int[] stats = this.stats;
            final int n = 21;
            stats[n] -= Engine.frameTime;
        }
    }

    public boolean isSilenced() {
        return this.stats[22] > 0;
    }

    public void silence(final int n) {
        if (this.isPlayerSide()) {
            return;
        }
        this.stats[22] = n;
    }

    public void updateSilence() {
        if (this.isPlayerSide()) {
            return;
        }
        if (this.stats[22] > 0) {
            final int[] stats = this.stats;
            final int n = 22;
            stats[n] -= Engine.frameTime;
        }
    }

    public void cleanupDeadUnit() {
        // && binds tighter than ||, so the flag-0x80 factory check is one alternative among the
        // others. The outer draw gate must pass whatever the mode tests give.
        if ((!World.restrictDraw || World.drawOverride) && (GameMode.isGameplayActive() && (this.flags & 0x80) != 0 && this.target.isFactoryKind() || GameMode.isInLevelRange() || GameMode.isMissionMap() || GameMode.isGameBusy() || !this.isInsideTarget())) {
            this.drawHighlight();
            this.updateSprite();
            this.drawBar();
        }
    }

    /**
     * Passing true takes the full-entry branches, which reset the target, pick a guard point, or
     * choose a random animation.
     */
    public void setState4(final int n) {
        changeState2(n, true);
    }

    public void changeState2(final int state, final boolean b) {
        int n2 = 0;
        // The random value is drawn on every call, even for states that never use it.
        final int randomRange = GameUtil.randomRange(0, 100);
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 12: {
                this.setFrame(20, 1, this.getAngle(), 0);
                break;
            }
            case 11: {
                this.stats[15] = GameUtil.randomRange(3000, 5000);
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 10: {
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 9: {
                if (b) {
                    this.resetTarget();
                    this.pickGuardPoint();
                }
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 14: {
                this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            // Falls through into case 2 on purpose, so state 13 shares state 2's frame after
            // clearing its target.
            case 13: {
                this.resetTarget();
            }
            case 2: {
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 5: {
                if (b) {
                    // randomRange % 2 * 5 yields 0 or 5 and picks one of two animation rows.
                    n2 = randomRange % 2 * 5;
                    if (this.isKindSix()) {
                        n2 = 0;
                    }
                    this.setFrame(15 + n2, -1, this.getAngle(), 0);
                    break;
                }
                // Rounds the current frame down to a multiple of 5, so 17 becomes 15 and the
                // direction row is kept.
                this.setFrame(this.getSpriteX() - this.getSpriteX() % 5, -1, this.getAngle(), 0);
                break;
            }
            case 4: {
                this.resetTarget();
                if (this.isValidTarget(this.target) && this.target.type == 3 && (this.target.isTowerKind() || this.target.isAlarmKind())) {
                    if (this.isKindZero()) {
                        this.seekNearestUnit();
                        this.planAttack(this.target);
                    } else if (this.isValidTarget(this.backupTarget)) {
                        this.planAttack(this.backupTarget);
                    }
                }
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 3: {
                if (b || this.isSpecialUnit()) {
                    n2 = this.getSpriteOffset();
                    this.stats[16] = 0;
                } else if (this.isSiegeKind()) {
                    n2 = 10;
                } else {
                    n2 = 5;
                }
                this.setFrame(25 + n2, 1, this.getAngle(), 0);
                break;
            }
            case 7: {
                if (b) {
                    n2 = this.getSpriteOffset();
                    this.stats[16] = 0;
                } else if (this.isSiegeKind()) {
                    n2 = 10;
                } else {
                    n2 = 5;
                }
                this.setFrame(25 + n2, 1, this.getAngle(), 0);
                break;
            }
            case 6: {
                n2 = randomRange % 2 * 5;
                this.setFrame(40 + n2, 1, this.getAngle(), 0);
                if (GameUtil.matchesMask(this.bounds)) {
                    if (this.isKindThree() || this.isKindSeven() || this.isKindFour()) {
                        Screens.showScreen(32);
                        break;
                    }
                    Screens.showScreen(33);
                    break;
                }
                break;
            }
            case 8: {
                n2 = randomRange % 2 * 5;
                this.setFrame(5 + n2, -1, GameUtil.randomRange(0, 7), 0);
                break;
            }
        }
        // prevState is updated only after the entry actions run, so code inside the switch still
        // sees the old state in this.state.
        this.prevState = this.state;
        this.state = state;
    }

    public void update2() {
        if (!this.isFrozen()) {
            // Timers and thinking run only in states other than 0 and 6, and only when
            // isGameplayActive() is false.
            if (!GameMode.isGameplayActive() && this.state != 0 && this.state != 6) {
                this.tickTimers();
                if (this.state != 11) {
                    this.updateThink();
                }
                checkHit(this);
            }
            if (!GameMode.isGameplayActive() && !this.isStopped() && this.isExhausted()) {
                this.retaliate();
                // stats[26] is set to 1000 after retaliating.
                this.stats[26] = 1000;
            }
        }
        switch (this.state) {
            case 0: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.updateSearch();
                break;
            }
            case 2: {
                this.updateMove2();
                break;
            }
            case 9: {
                this.updateGuard();
                break;
            }
            case 13: {
                this.updateApproach();
                break;
            }
            case 3: {
                this.updateFight();
                break;
            }
            case 5: {
                this.updateAttack2();
                break;
            }
            case 7: {
                this.updateRangedFight();
                break;
            }
            case 14: {
                this.updateReturn();
                break;
            }
            case 4: {
                this.updateCharge();
                break;
            }
            case 10: {
                this.updateRest();
                break;
            }
            case 12: {
                this.updateDrift();
                break;
            }
            case 11: {
                this.updatePatrol();
                break;
            }
            case 6: {
                this.updateDead();
                break;
            }
        }
        // Only the moving states 2, 5 and 9 update the grid cell.
        if (this.state == 2 || this.state == 5 || this.state == 9) {
            this.updateCell();
        }
        if (!GameMode.isGameplayActive() && this.state != 0 && this.state != 6) {
            this.decayCooldown();
            this.updateStunTimer();
            this.updateSlow();
            this.updateBlind();
            this.updateFrozen();
            this.updateSilence();
        }
        // Counts one unit of type stats[2] per update while flag 0x80 is set. stats[2] must be a
        // valid index into typeCounters.
        if ((this.flags & 0x80) != 0x0) {
            final int[] lu = World.typeCounters;
            final int n = this.stats[2];
            ++lu[n];
        }
    }

    public void seekNearestUnit() {
        if (!this.isKindZero()) {
            return;
        }
        if (this.isPlayerSide()) {
            return;
        }
        if (GameMode.isGameBusy()) {
            return;
        }
        if (this.isValidTarget(this.target)) {
            return;
        }
        this.resetTarget();
        Unit nearest = null;
        Unit unit = Unit.lists[1];
        int n = 0;
        while (unit != null) {
            if (unit.type == 3 && !unit.isSpecialState() && !unit.isTowerKind() && !unit.isAlarmKind() && !unit.isLocked() && !unit.isWallKind() && !unit.isTrapKind()) {
                // The first match is taken as the seed. A later unit replaces it only if strictly
                // closer, so on a tie the earlier unit in the list wins.
                if (n > 0) {
                    if (this.stepToward(nearest) > this.stepToward(unit)) {
                        nearest = unit;
                    }
                } else {
                    nearest = unit;
                }
                ++n;
            }
            unit = unit.nextUnit;
        }
        // setTarget runs only if still no valid target after the scan. If nothing matched, nearest
        // is null.
        if (!this.isValidTarget(this.target)) {
            this.setTarget(nearest);
        }
    }

    public static void initPool() {
        Unit.pool = new Unit[30];
        Unit.poolCount = 0;
    }

    public static void releasePool() {
        if (Unit.pool == null) {
            return;
        }
        for (int i = 0; i < Unit.pool.length; ++i) {
            Unit.pool[i] = null;
        }
        Unit.pool = null;
    }

    public static boolean isPooled(final Unit unit) {
        if (unit == null) {
            return false;
        }
        // Compares by identity, and only over the first poolCount slots.
        for (int i = 0; i < Unit.poolCount; ++i) {
            if (Unit.pool[i] == unit) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPoolFull() {
        return Unit.poolCount >= 50;
    }
}
