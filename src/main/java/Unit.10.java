/**
 * Serves both as a pooled projectile and as a short-lived effect sprite. The meaning of each stats
 * slot depends on which role the unit has: projectiles keep their kind in stats[2] and their arc
 * in stats[9..16], while effect sprites keep a lifetime in stats[2] and a speed and chase flag in
 * stats[9] and stats[10].
 */
class Unit {
    Unit nextUnit;       // next in list
    int team;
    int type;
    int state;
    int prevState;

    int posX;     // position
    int posY;
    int moveX;     // velocity
    int moveY;
    int pixelX;    // current draw pos
    int pixelY;
    int[] stats;
    int[] bounds = new int[4];
    int[] areaA;
    Sprite2 sprite;
    Sprite2 activeEffect;     // created effect child
    Unit target;         // target unit

    static Unit pool[];
    static int poolCount;
    static Unit lists[];

    /**
     * The pool grows by exactly one slot when it is full, so every overflow copies the whole
     * array. A null unit is ignored and never takes a slot.
     */
    public static void addToPool(Unit unit) {
        if (unit == null) {
            return;
        } else if (poolCount < pool.length) {
            Unit units[] = pool;
            int size = poolCount;
            poolCount = size + 1;
            units[size] = unit;
        } else {
            Unit units[] = new Unit[pool.length + 1];
            Graphics2.arrayCopy(pool, 0, units, 0, pool.length);
            pool = units;
            pool[poolCount++] = unit;
        }
    }

    /**
     * Returns the first pooled unit whose stats[4] is not 1, so the lowest free index is reused
     * first. Returns null when every unit is in flight or the pool is empty.
     */
    public static Unit findInactive() {
        for (int i = 0; i < poolCount; i++) {
            Unit unit = pool[i];
            if (unit != null && !unit.isActive3()) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Spawns the impact effects at (x, y) in fixed point. Kinds 7 and 6 also leave a damaging area
     * sprite whose per-tick damage comes from the bullet power.
     */
    public void explode(int x, int y) {
        if (SaveManager.randomRange(0, 100) < 60 && target != null && target.type == 3) {
            int vx = 1;
            createSprite(x, y, 25, vx).setSpriteFrames(vx, 1);
        }
        int type = 0;
        if (isKindSeven2()) {
            Unit linker = createSprite(x, y, 40, 0);
            linker.setSpriteFrames(0, 1);
            linker.setPriority(-10);
            if (isDisabled()) {
                type = 3000;
                linker.setLifetime(type);
                if (stats[18] >= 8) {
                    // Integer multiplier of 1.5: with power 400 and baseValue 2 the result is
                    // 400*150/200 = 300.
                    type = getPower() * 150 / (BaseConstants.baseValue * 100);
                } else {
                    type = getPower() / BaseConstants.baseValue;
                }
            } else if (isSpecialA()) {
                type = 6000;
                linker.setLifetime(type);
                // Multiplier of 1.75 applied to power over baseValue.
                type = getPower() * 175 / (BaseConstants.baseValue * 100);
            } else if (isSpecialB()) {
                type = 3000;
                linker.setLifetime(type);
                // Multiplier of 1.4 applied to power over baseValue.
                type = getPower() * 140 / (BaseConstants.baseValue * 100);
            } else {
                type = 3000;
                linker.setLifetime(type);
                type = getPower() / BaseConstants.baseValue;
            }
            // Integer division can round a low power down to 0, so the damage is kept at 1 or
            // more.
            if (type == 0) {
                type = 1;
            }
            linker.setSpeed(type);
            // The area sprite copies the bullet's side, which decides in updateChasers which units
            // it damages.
            linker.setChasing(isMirrored());
            int[] pixels = new int[4];
            MainGameCanvas.spriteSheets[40].getBounds(pixels, 0, 0, 0, 0, 0);
            // Scatter radius is a third of the sprite width, converted to fixed point before the
            // division so that precision is kept.
            pixels[2] = (pixels[2] - pixels[0] << Settings.threadPoolSize) / 3;
            pixels[3] = (pixels[3] - pixels[1] << Settings.threadPoolSize) / 3;
            for (int k = 0; k < 2; k++) {
                int rx = SaveManager.randomRange(x - pixels[2], x + pixels[2]);
                int ry = SaveManager.randomRange(y - pixels[3], y + pixels[3]);
                int vx = 1;
                Unit unit = createSprite(rx, ry, 20, vx);
                unit.setSpriteFrames(vx, -1);
                // The smoke pieces point at the area sprite, and update3 case 20 unlinks them once
                // that sprite is unindexed.
                unit.target = linker;
            }
        } else if (isKindSix2()) {
            Unit linker = createSprite(x, y, 24, 8);
            linker.setSpriteFrames(8, 1);
            linker.setPriority(-10);
            type = getPower() / BaseConstants.baseValue;
            if (type == 0) {
                type = 1;
            }
            linker.setSpeed(type);
            linker.setChasing(isMirrored());
        }
    }

    /**
     * Tests every pooled bullet against one target and resolves only the first overlap. At most
     * one hit is processed per call, and the result is true when a hit happened.
     */
    public static boolean checkHit(Unit target) {
        if (target == null || poolCount == 0) {
            return false;
        }
        // The target's hit box must be rebuilt before comparing, since bounds is only refreshed by
        // rebuildPart.
        target.rebuildPart(3);
        for (int i = 0, type = 0; i < poolCount; i++) {
            Unit bullet = pool[i];
            // Skips bullets that are null, locked onto another unit, owned by the target's team or
            // already landed. It also skips side or kind mismatches: type 3 targets are only hit
            // by mirrored bullets that are not kind 8, and type 4 targets only by bullets whose
            // mirror flag equals their player side.
            if (bullet == null || bullet.target != null && bullet.target != target
                    && bullet.target != null || bullet.getOwnerId() == target.team || bullet.state == 2
                    || target.type == 3 && (!bullet.isMirrored() || bullet.isKindEight())
                    || target.type == 4 && target.isPlayerSide() != bullet.isMirrored()) {
                continue;
            }
            bullet.rebuildPart(3);
            // Arcing kinds 6 and 7 can only hit once their step counter reaches the final step, so
            // they pass over units while in flight.
            if ((bullet.isKindSix2() || bullet.isKindSeven2())
                    && bullet.stats[15] < bullet.stats[16]) {
                continue;
            }
            if (SaveManager.arraysEqual(bullet.bounds, target.bounds)) {
                // The bullet is marked landed before it explodes, so a later call in the same
                // frame skips it through the state check.
                bullet.setState2(2);
                bullet.explode(getCenterX(bullet.bounds), getCenterY(bullet.bounds));
                // The damage is credited to the unit whose id is stored as the owner in stats[5].
                // The hit still counts when that owner is gone, but then no damage is dealt.
                Unit unit = findById(1, bullet.stats[5]);
                if (isValidTarget(unit)) {
                    type = 0;
                    if (bullet.isKindEight()) {
                        type = 1;
                    }
                    unit.attackTarget(target, bullet.getPower(), type);
                    if (target.type == 4 && bullet.isKindFour2()) {
                        target.setSlow(bullet.getPower() * 175 * 4 / 100);
                    }
                }
                if (SaveManager.matchesMask(target.bounds)) {
                    if (target.type == 4) {
                        if (bullet.isKindZero2() || bullet.isKindOne2() || bullet.isKindTwo2() || bullet.isKindThree2() || bullet.isKindFour2() || bullet.isKindFive2()) {
                            GameScreens.openHelp();
                        }
                    }
                    if (bullet.isKindSix2() || bullet.isKindSeven2()) {
                        if (GameScreens.isSlotActive(39)) {
                            Sprite2.playHitEffect();
                        }
                        if (target.type == 4) {
                            GameScreens.openMenuA();
                        } else {
                            GameScreens.openPanel();
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    public static Unit create(int x, int y, int subtype) {
        int[] ai = new int[7];
        ai[0] = 5;
        ai[1] = nextIndex();
        // Rounds fixed point to whole tiles by adding half a unit before the shift. With a shift
        // of 8, x = 384 gives (384 + 128) >> 8 = 2.
        ai[2] = x + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[3] = y + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[6] = subtype;
        return parse(ai[0], ai);
    }

    /**
     * Reuses an inactive pooled bullet when one exists and creates a new one otherwise. Kinds 0 to
     * 7 fly a curve through a raised midpoint, and the other kinds fly straight at a fixed
     * velocity.
     */
    public static Unit launch(int fromX, int fromY, int toX, int toY, int sub, boolean notify) {
        Unit unit = findInactive();
        if (unit == null) {
            if (isPoolFull()) {
                Graphics2.debugLog("Bullet number is full!");
            }
            unit = create(fromX, fromY, sub);
            addToPool(unit);
        } else {
            unit.posX = fromX;
            unit.posY = fromY;
        }
        unit.setKind(sub);
        unit.setPriority(1);
        unit.applyImage();
        unit.setActive(true);
        unit.setTarget(null);
        int angle = Graphics2.angleOf(toX - fromX, toY - fromY);
        if (unit.isKindZero2() || unit.isKindOne2() || unit.isKindTwo2() || unit.isKindThree2() || unit.isKindFour2() || unit.isKindFive2() || unit.isKindSix2() || unit.isKindSeven2()) {
            // curved flight through a raised midpoint
            unit.stats[9] = fromX;
            unit.stats[10] = fromY;
            // The control point sits halfway along x, above the higher of the two endpoints.
            unit.stats[11] = fromX + toX >> 1;
            int offset = -7680;
            if (unit.isKindZero2() || unit.isKindOne2() || unit.isKindTwo2() || unit.isKindThree2() || unit.isKindFour2() || unit.isKindFive2()) {
                // Kinds 0 to 5 arc half as high as kinds 6 and 7.
                offset = -3840;
            }
            int midY = (fromY >= toY ? toY : fromY) + offset;
            // Within these two angle bands the arc is flattened, with the midpoint at the higher
            // endpoint's height and no extra rise.
            if (angle >= 53 && angle <= 74 || angle >= 181 && angle <= 202) {
                midY = fromY >= toY ? toY : fromY;
            }
            unit.stats[12] = midY;
            unit.stats[13] = toX;
            unit.stats[14] = toY;
            unit.stats[15] = 0;
            int totalDistance = MainGameCanvas.calcTileDistance(fromX, fromY, toX, toY);
            // The step count is distance over per-frame speed, with a minimum of 1 so the division
            // in stepMoving is safe.
            unit.stats[16] = totalDistance / unit.getDamage2();
            if (unit.stats[16] == 0) {
                unit.stats[16] = 1;
            }
            if (unit.isKindSix2() || unit.isKindSeven2()) {
                // Kinds 6 and 7 get one more step, so their flight lasts one frame longer before
                // they can hit.
                unit.stats[16]++;
            }
            // Sets the initial facing toward the first curve point before the first move.
            unit.stepTrajectory();
            unit.setPhase(1);
        } else {
            int velX = unit.getDamage2() * Graphics2.cos(angle);
            int velY = unit.getDamage2() * Graphics2.sin(angle);
            unit.moveX = velX;
            unit.moveY = velY;
            unit.setAngle(angle);
            unit.setPhase(0);
        }
        if (notify) {
            if (unit.isKindZero2() || unit.isKindOne2() || unit.isKindTwo2() || unit.isKindThree2() || unit.isKindFour2()) {
                GameScreens.openSettings();
            } else if (unit.isKindFive2()) {
                GameScreens.openRecords();
            } else if (unit.isKindSix2() || unit.isKindSeven2()) {
                GameScreens.openScores();
            } else if (unit.isKindEight()) {
                GameScreens.showScreen(27);
            }
        }

        return unit;
    }

    /**
     * Per-frame travel distance for each kind, passed through scalePercent. Any kind outside 0 to
     * 8 gets a speed of 0, and launch would then divide by it.
     */
    public int getDamage2() {
        int base = 0;
        if (isKindZero2() || isKindOne2()) {
            base = 12;
        } else if (isKindTwo2() || isKindThree2() || isKindFour2() || isKindFive2()) {
            base = 15;
        } else if (isKindSix2()) {
            base = 7;
        } else if (isKindSeven2()) {
            base = 7;
        } else if (isKindEight()) {
            base = 7;
        }
        return ScreenFlow.scalePercent(base);
    }

    public void applyImage() {
        SpriteSheet sheet = MainGameCanvas.spriteSheets[32];
        int frame = 2;
        if (isKindZero2()) {
            frame = 0;
        } else if (isKindOne2()) {
            frame = 0;
        } else if (isKindEight()) {
            frame = 7;
        } else if (isKindSix2()) {
            frame = 5;
        } else if (isKindSeven2()) {
            frame = 6;
        } else if (isKindFour2()) {
            frame = 2;
        } else if (isKindThree2()) {
            frame = 2;
        }
        bindSprite(32, frame, -1);
    }


    public void drawSprite() {
        ScreenFlow.setSelection(getAngle2());
        // Only kinds 0 to 5 pick a directional frame. The other kinds keep the frame that
        // applyImage bound.
        if (isKindTwo2() || isKindZero2() || isKindFive2() || isKindOne2() || isKindThree2() || isKindFour2()) {
            updateSprite(getAngle2());
        }
        updateSprite();
        ScreenFlow.setSelection(0);
    }

    public void setActive(boolean flag) {
        if (flag) {
            // stats[4] is the pool's in-use flag that findInactive reads, and activating always
            // restarts the state machine at 0.
            stats[4] = 1;
            setActive2(true);
            setState2(0);
        } else {
            stats[4] = 0;
            setActive2(false);
        }
    }

    public boolean isActive3() {
        return stats[4] == 1;
    }

    public int getOwnerId() {
        return stats[5];
    }

    public void setOwnerId(int ownerId) {
        stats[5] = ownerId;
    }

    public void setTypeCode(int typeCode, int subCode, int flags) {
        stats[17] = typeCode;
        stats[18] = subCode;
        stats[19] = flags;
    }

    public boolean isSpecialA() {
        return stats[17] == 3 && stats[18] == 4;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean isSpecialB() {
        return stats[17] == 4 && stats[18] == 35;
    }

    public boolean isMirrored() {
        return stats[7] == 1;
    }

    public void setMirrored(boolean mirrored) {
        stats[7] = mirrored ? 1 : 0;
    }



    public boolean isKindZero2() {
        return getKind2() == 0;
    }

    public boolean isKindOne2() {
        return getKind2() == 1;
    }

    public boolean isKindTwo2() {
        return getKind2() == 2;
    }

    public boolean isKindThree2() {
        return getKind2() == 3;
    }

    public boolean isKindFour2() {
        return getKind2() == 4;
    }

    public boolean isKindFive2() {
        return getKind2() == 5;
    }

    public boolean isKindSix2() {
        return getKind2() == 6;
    }

    public boolean isKindSeven2() {
        return getKind2() == 7;
    }

    public boolean isKindEight() {
        return getKind2() == 8;
    }

    public int getKind2() {
        return stats[2];
    }

    public void setKind(int kind) {
        stats[2] = kind;
    }

    public boolean isPhaseOne() {
        return getPhase() == 1;
    }

    public int getPhase() {
        return stats[3];
    }

    public void setPhase(int phase) {
        stats[3] = phase;
    }

    public void setAngle(int angle) {
        stats[6] = angle;
    }

    public int getAngle2() {
        return stats[6];
    }

    public void setPower(int power) {
        stats[8] = power;
    }

    public int getPower() {
        return stats[8];
    }

    /**
     * Aims the unit at the next curve point without moving it. Parameter t is step/total scaled to
     * curveScale.
     */
    public void stepTrajectory() {
        int step = stats[15] + 1;
        if (step <= stats[16]) {
            Graphics2.curvePoint(toTileX(stats[9]), toTileY(stats[10]), toTileX(stats[11]), toTileY(stats[12]), toTileX(stats[13]), toTileY(stats[14]), step * Graphics2.curveScale / stats[16]);
            int tx = fromTileX(Graphics2.curveX());
            int ty = fromTileY(Graphics2.curveY());
            setAngle(Graphics2.angleOf(tx - posX, ty - posY));
        }
    }

    public void stepWaiting() {
        setState2(1);
    }

    public void stepMoving() {
        if (isPhaseOne()) {
            // Uses a post-increment: with stats[16] = 3, the calls place points 1, 2 and 3, and
            // the fourth call explodes.
            if (stats[15]++ < stats[16]) {
                Graphics2.curvePoint(toTileX(stats[9]), toTileY(stats[10]), toTileX(stats[11]), toTileY(stats[12]), toTileX(stats[13]), toTileY(stats[14]), stats[15] * Graphics2.curveScale / stats[16]);
                pixelX = Graphics2.curveX();
                pixelY = Graphics2.curveY();
                syncPos();
                stepTrajectory();
            } else {
                // The bounds are rebuilt so that the explosion is centred on the final position.
                rebuildPart(3);
                explode(getCenterX(bounds), getCenterY(bounds));
                setState2(2);
            }
        } else {
            applyMove();
            int maxX = MainGameCanvas.mapWidth << Settings.threadPoolSize;
            int maxY = MainGameCanvas.mapHeight << Settings.threadPoolSize;
            // Straight shots land when they leave the map rectangle in fixed point or reach a cell
            // that isMapAt rejects.
            if (posX < 0 || posX > maxX || posY < 0 || posY > maxY || !isInMapAt(posX, posY)) {
                setState2(2);
            }
        }
    }

    /**
     * Depending on isPoolFull2, a landed unit is either kept and deactivated for reuse, or
     * unlinked.
     */
    public void stepLanded() {
        if (isPoolFull2(this)) {
            setActive(false);
        } else {
            unlink();
        }
    }

    /**
     * Keeps the previous state so that callers can tell which state a unit came from.
     */
    public void setState2(int newState) {
        switch (newState) {
        }
        prevState = state;
        state = newState;
    }

    public void step() {
        switch (state) {
            case 0:
                stepWaiting();
                break;
            case 1:
                stepMoving();
                break;
            case 2:
                stepLanded();
                break;
        }
    }

    /**
     * Maps an angle to one of four frames plus a mirror or rotate transform. The frame block
     * starts at 13 for kinds 2 to 5 and at 9 for the others, and the fallback frame is base.
     */
    public void updateSprite(int angle) {
        int offset;
        int base;
        if (isKindTwo2() || isKindFive2() || isKindFour2() || isKindThree2()) {
            offset = 13;
            base = 2;
        } else {
            offset = 9;
            base = 0;
        }
        if (angle > 250 && angle <= 280 || angle >= 0 && angle < 10) {
            sprite.setSpriteFrame(base, -1);
            sprite.setTransform(0);
        }
        if (angle > 10 && angle <= 20) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(0);
        } else if (angle > 20 && angle <= 40) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(0);
        } else if (angle > 40 && angle <= 60) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(0);
        } else if (angle > 60 && angle <= 80) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(0);
        } else if (angle > 80 && angle <= 95) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(5);
        } else if (angle > 95 && angle <= 110) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(5);
        } else if (angle > 110 && angle <= 125) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(5);
        } else if (angle > 125 && angle <= 140) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(5);
        } else if (angle > 140 && angle <= 155) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(3);
        } else if (angle > 155 && angle <= 170) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(3);
        } else if (angle > 170 && angle <= 185) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(3);
        } else if (angle > 185 && angle <= 195) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(3);
        } else if (angle > 195 && angle <= 220) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(6);
        } else if (angle > 220 && angle <= 240) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(6);
        } else if (angle > 240 && angle <= 250) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(6);
        } else {
            sprite.setSpriteFrame(base, -1);
            sprite.setTransform(0);
        }
    }

    public void renderIfOnScreen() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            updateSprite();
        }
    }

    public void updateVisibility() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            if (ScreenFlow.isDisabled()) {
                int layer = sprite.getFrameIndex();
                int x = getMap().getFrameWidth(layer);
                int y = getMap().getFrameHeight(layer);
                if (x < 100 && y < 100) {
                    setFlag4(true);
                }
            } else {
                setFlag4(false);
            }
        }
    }


    /**
     * Builds a type 7 effect record at the rounded tile of (fromX, fromY), with the same half-unit
     * rounding as create.
     */
    public static Unit createSprite(int fromX, int fromY, int spriteIdx, int offset) {
        int[] ai = new int[6];
        ai[0] = 7;
        ai[1] = nextIndex();
        ai[2] = fromX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[3] = fromY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[4] = spriteIdx;
        ai[5] = offset;
        return parse(ai[0], ai);
    }

    /**
     * Weapon indexes 0 to 5 map to offsets in sheet 24, and mapIndex reverses this mapping. Any
     * other index spawns nothing but is still counted in the stat.
     */
    public static void fireWeapon(int x, int y, int weaponIdx) {
        int spriteIdx = -1;
        int offset = 0;
        switch (weaponIdx) {
            case 0: // '\0'
                spriteIdx = 24;
                offset = 4;
                break;

            case 1: // '\001'
                spriteIdx = 24;
                offset = 2;
                break;

            case 2: // '\002'
                spriteIdx = 24;
                offset = 5;
                break;

            case 3: // '\003'
                spriteIdx = 24;
                offset = 3;
                break;

            case 4: // '\004'
                spriteIdx = 24;
                offset = 6;
                break;

            case 5: // '\005'
                spriteIdx = 24;
                offset = 7;
                break;
        }
        if (spriteIdx != -1 && offset != -1) {
            Unit unit = createSprite(x, y, spriteIdx, offset);
            unit.setSpriteFrames(offset, 1);
            if (weaponIdx == 5) {
                unit.activeEffect = unit.getFrame(MainGameCanvas.spriteSheets[spriteIdx], unit.activeEffect, 7, 1);
            }
            GameFlowController.writeUnitRecord(unit);
        }
        LevelLoader.addStat(5, 1);
        if (weaponIdx == 4) {
            GameScreens.showScreen(27);
        } else {
            GameScreens.showScreen(26);
        }
    }

    /**
     * Inverse of fireWeapon: (24, offset 4) gives 0, and (24, 7) gives 5. Unknown pairs return 0.
     */
    public static int mapIndex(int spriteIdx, int offset) {
        switch (spriteIdx) {
            case 24: // '\030'
                switch (offset) {
                    case 4: // '\004'
                        return 0;

                    case 2: // '\002'
                        return 1;

                    case 5: // '\005'
                        return 2;

                    case 3: // '\003'
                        return 3;

                    case 6: // '\006'
                        return 4;

                    case 7: // '\007'
                        return 5;
                }
                // fall through

            default:
                return 0;
        }
    }

    /**
     * Only sheet 24 effects can hit, and which units they hit depends on the weapon value from
     * getOwnerId2. Every case here has a matching branch in applyEffect.
     */
    public boolean canHit(Unit target) {
        boolean canHit = false;
        switch (stats[0]) {
            case 24:
                switch (getOwnerId2()) {
                    case 2: // '\002'
                        canHit = target.type == 4 && !target.isPlayerSide();
                        break;

                    case 3: // '\003'
                        canHit = target.type == 4 && target.isPlayerSide();
                        break;

                    case 6: // '\006'
                        canHit = target.type == 4 && !target.isPlayerSide();
                        break;

                    case 5: // '\005'
                        canHit = target.type == 3 && target.isMobile();
                        break;

                    case 4: // '\004'
                        canHit = target.type == 4 && target.isPlayerSide();
                        break;

                    case 7: // '\007'
                        canHit = target.type == 3 || target.type == 4 && target.isPlayerSide();
                        break;
                }
                break;
        }

        return canHit;
    }

    public void applyEffect(Unit target) {
        switch (stats[0]) {
            case 24: // '\030'
                switch (getOwnerId2()) {
                    case 2: // '\002'
                        target.setBlind(15000);
                        break;

                    case 3: // '\003'
                        target.setSlow(25);
                        break;

                    case 6: // '\006'
                        target.setDelay(target.getDamage());
                        target.silence(10000);
                        break;

                    case 5: // '\005'
                        target.startTimerB(10000);
                        break;

                    case 4: // '\004'
                        target.freeze(10000);
                        break;

                    case 7: // '\007'
                        // Type 3 units and type 4 units take this damage and hold through
                        // different calls.
                        if (target.type == 3) {
                            target.applyDamage(120, 1);
                            target.setTimerA(80);
                        } else {
                            target.takeDamage(null, 120, -1);
                            target.setStun(80);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Runs only while the sprite's y is 0 or less, and tests overlap through areaA, which is
     * rebuilt on both sides before each compare.
     */
    public void updateTargets() {
        if (getSpriteY() > 0) {
            return;
        }
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (canHit(unit)) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    applyEffect(unit);
                }
            }
        }
    }

    /**
     * A chasing sprite damages type 3 units and player side type 4 units. A non-chasing sprite
     * damages only enemy type 4 units. The damage each frame equals getSpeed.
     */
    public void updateChasers() {
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            boolean chase = isChasing() && unit.type == 3 || isChasing() && unit.type == 4 && unit.isPlayerSide();
            boolean hitEnemy = !isChasing() && unit.type == 4 && !unit.isPlayerSide();
            if (chase || hitEnemy) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    if (unit.type == 4) {
                        unit.takeDamage(null, getSpeed(), -1);
                    } else if (unit.type == 3) {
                        unit.applyDamage(getSpeed(), 2);
                    }
                }
            }
        }
    }

    public void updateLockOn() {
        if (getSpriteY() > 0) {
            return;
        }
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 4 && !unit.isPlayerSide()) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    unit.takeDamage(null, getSpeed(), -1);
                }
            }
        }
    }

    public boolean isChasing() {
        return stats[10] == 1;
    }

    public void setChasing(boolean flag) {
        stats[10] = flag ? 1 : 0;
    }

    public int getSpeed() {
        return stats[9];
    }

    public void setSpeed(int speed) {
        stats[9] = speed;
    }

    public void setLifetime(int lifetime) {
        stats[2] = lifetime;
    }

    /**
     * Counts down by frameMillis each frame. A 3000 lifetime at 50 ms frames expires on the 60th
     * tick.
     */
    public boolean tickLifetime() {
        stats[2] -= Graphics2.frameMillis;
        if (stats[2] <= 0) {
            return true;
        }
        return false;
    }

    public void renderIfShown() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            updateSprite();
        }
    }

    /**
     * Per-frame behaviour of effect sprites, chosen by the sprite sheet index in stats[0].
     */
    public void update3() {
        switch (stats[0]) {
            case 20: // '\024'
                if (target.isUnindexed()) {
                    unlink();
                }
                break;

            case 22: // '\026'
            case 23: // '\027'
                // Arc sprites store the curve points in stats[3..8] and advance one step of
                // TimeLimits.timeLimit each frame.
                if (++stats[2] <= TimeLimits.timeLimit) {
                    Graphics2.curvePoint(toTileX(stats[3]), toTileY(stats[4]), toTileX(stats[5]), toTileY(stats[6]), toTileX(stats[7]), toTileY(stats[8]), stats[2] * Graphics2.curveScale / TimeLimits.timeLimit);
                    pixelX = Graphics2.curveX();
                    pixelY = Graphics2.curveY();
                    syncPos();
                } else {
                    unlink();
                }
                break;

            // Sheet 24 applies its effects every frame until it is placed. Weapon 8 also deals
            // chaser damage.
            case 24: // '\030'
                updateTargets();
                if (getOwnerId2() == 8) {
                    updateChasers();
                }
                // falls through to the placement check
            case 25: // '\031'
                if (isSpritePlaced()) {
                    unlink();
                }
                break;

            case 32: // ' '
                updateLockOn();
                if (isSpritePlaced()) {
                    unlink();
                }
                break;

            case 40: // '('
                updateChasers();
                if (stats[0] == 40) {
                    if (tickLifetime()) {
                        unlink();
                    }
                } else if (isSpritePlaced()) {
                    unlink();
                }
                break;
        }
    }

}
