class Unit {
    Unit nextUnit;
    int team;
    int type;
    int posX;
    int posY;
    int pixelX;
    int pixelY;
    long lastActionTime;
    int[] stats;
    int[] bounds = new int[4];
    SpriteAnimation activeEffect;
    static int savedFrame;
    static int focusX;
    static int focusY;
    static Unit[] lists;

    public void drawTimerBar() {
        if (isUpgrading() && !isDefeated()) {
            int tileW = tileWidth();
            int tileH = tileHeight();
            int x = this.pixelX + getWidth() * tileW;
            int y = this.pixelY;
            rebuildPart(3);
            x += 12;
            // The panel is anchored above the top of the bounds rectangle. rebuildPart(3) runs
            // first so bounds[1] is current when it is read here.
            y = toScreenY(this.bounds[1]) - tileH;
            int elapsed = getElapsedSeconds();
            int duration = getActionDuration();
            // Integer percent truncates toward zero. With elapsed 45 and duration 60 it gives 4500
            // / 60 = 75. A duration of 0 throws ArithmeticException.
            int percent = elapsed * 100 / duration;
            // The label shows the time left, not the elapsed time. With 60 and 45 it formats 15
            // seconds.
            String string = MainGameCanvas.formatDuration(duration - elapsed, true);
            MainGameCanvas.drawPanel(3, 85, x, y);
            MainGameCanvas.drawProgressBar(3, 85, 86, percent, x, y, true);
            MainGameCanvas.drawText(Graphics2.graphics, string, 3, 87, false, x, y);
        }
    }

    public void drawCountdown() {
        if (isTimedKind() && MainGameCanvas.buildingType >= 0 && GameFlowController.isGameplayActive()) {
            int tileW = tileWidth();
            int tileH = tileHeight();
            int x = this.pixelX + getWidth() * tileW;
            int y = this.pixelY;
            rebuildPart(3);
            x += 0;
            y = toScreenY(this.bounds[1]) - tileH;
            y += 0;
            MainGameCanvas.drawPanel(3, 85, x, y);
            int buildTime = BattleTownLogic.getBuildTime(MainGameCanvas.buildingType, MainGameCanvas.buildingLevel);
            // Game time is in milliseconds and is divided down to whole seconds before the stored
            // start second is subtracted. At game time 125400 ms with start 100, elapsed is 25.
            int elapsed = (int)(MenuLogic.getGameTime() / 1000L - MainGameCanvas.buildStartSeconds);
            int remaining = buildTime - elapsed;
            // If the build time for the current type and level is 0, this throws
            // ArithmeticException. Elapsed can exceed buildTime, which gives a percent above 100
            // and a negative remaining.
            int percent = elapsed * 100 / buildTime;
            MainGameCanvas.drawProgressBar(3, 85, 86, percent, x, y, true);
            String string = MainGameCanvas.formatDuration(remaining, true);
            MainGameCanvas.drawText(Graphics2.graphics, string, 3, 87, false, x, y);
        }
    }

    public void drawRatioLabel() {
        if (GameFlowController.isGameplayActive() && (this.isFactoryKind() || this.isScoutKind())) {
            if (!this.isGuarded() && !this.isUpgrading() && !this.isSpecialState()) {
                if (this.isFlag4096Set()) {
                    this.syncTile();
                }

                // The shift halves the tile size, so a 32 px tile gives 16. The panel sits up and
                // left of the unit, further away for larger footprints.
                int halfTileW = tileWidth() >> 1;
                int halfTileH = tileHeight() >> 1;
                int x = this.pixelX - (4 + this.getWidth()) * halfTileW;
                int y = this.pixelY - (2 + this.getHeight()) * halfTileH;
                x += 0;
                y += 0;
                MainGameCanvas.drawPanel(5, 67, x, y);
                String string = "";
                if (this.isFactoryKind()) {
                    // Language 17 puts the two numbers in reverse order. The label is still the
                    // same pair joined by a slash.
                    if (MainGameCanvas.languageId == 17) {
                        string = string + "" + ScreenFlow.countReadyUnits() + "/" + BattleTownLogic.getTotalUpkeep();
                    } else {
                        string = string + "" + BattleTownLogic.getTotalUpkeep() + "/" + ScreenFlow.countReadyUnits();
                    }
                } else {
                    // A scout shows tower bonus against weighted upkeep. A factory instead shows
                    // ready units against total upkeep.
                    int towerBonus = BattleTownLogic.sumTowerBonus();
                    int upkeep = BattleTownLogic.getWeightedUpkeep();
                    if (MainGameCanvas.languageId == 17) {
                        string = string + "" + towerBonus + "/" + upkeep;
                    } else {
                        string = string + "" + upkeep + "/" + towerBonus;
                    }
                }

                MainGameCanvas.drawText(Graphics2.graphics, string, 5, 68, false, x, y);
            }
        }
    }

    public void setLevel(int level) {
        // The level is stored through identityCopy, and getLevel reads the slot back directly.
        this.stats[8] = GameLogic.identityCopy(level);
        if (this.isSpawnKind()) {
            // Only during gameplay is the spawn level saved and slot 16 persisted. The global
            // spawnLevel is updated in either case.
            if (GameFlowController.isGameplayActive()) {
                MainGameCanvas.savedSpawnLevel = this.getLevel();
                SaveManager.saveSlot(16);
            }

            MainGameCanvas.spawnLevel = this.getLevel();
        }
    }

    public int getLevel() {
        return this.stats[8];
    }

    public void setBonus(int bonus) {
        this.stats[9] = bonus;
    }

    public int getBonus() {
        return this.stats[9];
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isWallKind() {
        int kind = this.stats[0];
        return kind == 26 || kind == 29;
    }

    public boolean isSpawnKind() {
        return this.stats[0] == 5;
    }

    public boolean isDepotKind() {
        return this.stats[0] == 2;
    }

    public boolean isTimedKind() {
        return this.stats[0] == 3;
    }

    public boolean isRepairKind() {
        return this.stats[0] == 18;
    }

    public boolean isTollKind() {
        return this.stats[0] == 6;
    }

    public boolean isFactoryKind() {
        return this.stats[0] == 16;
    }

    public boolean isMobile() {
        return this.isScoutKind() || this.isWorkerKind() || this.isHeadquarters();
    }

    public boolean isScoutKind() {
        return this.stats[0] == 9;
    }

    public boolean isWorkerKind() {
        return this.stats[0] == 4 || this.stats[0] == 10 || this.stats[0] == 11;
    }

    public boolean isWorkerOrHome() {
        return this.stats[0] == 4 || this.stats[0] == 10 || this.stats[0] == 11 || this.stats[0] == 1;
    }

    public int computeYield(int index) {
        int yield = 0;
        if (this.isWorkerOrHome()) {
            // Yield comes from column 19 of the shop table for this kind. The index is passed
            // through unchanged.
            yield = BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 19, index);
        }

        // Negative table entries are clamped to 0, so callers never see a negative yield.
        return yield < 0 ? 0 : yield;
    }

    public boolean isFarmerKind() {
        return this.stats[0] == 4;
    }

    public boolean isHunterKind() {
        return this.stats[0] == 11;
    }

    public boolean hasCharge() {
        return this.stats[15] > 0;
    }

    public boolean isMinerKind() {
        return this.stats[0] == 10;
    }

    public boolean isHeadquarters() {
        return this.stats[0] == 1;
    }

    public boolean isTrapKind() {
        return this.stats[0] == 39 || this.stats[0] == 41;
    }

    public boolean isTrapA() {
        return this.stats[0] == 39;
    }

    public boolean isTrapB() {
        return this.stats[0] == 41;
    }

    public boolean isTowerKind() {
        return this.stats[0] == 14;
    }

    public boolean isTowerRangeA() {
        return this.isTowerKind() && this.getSpriteX() >= 0 && this.getSpriteX() <= 9;
    }

    public boolean isTowerRangeB() {
        return this.isTowerKind() && this.getSpriteX() >= 20 && this.getSpriteX() <= 29;
    }

    public int getFrameNorth() {
        // Each facing uses a block of 10 frames, one per level. The level is clamped to 1..10
        // first, so level 3 facing west gives 20 + 3 - 1 = 22. East and south share the same
        // block, 30..39.
        return 0 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameEast() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameWest() {
        return 20 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameSouth() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameFront() {
        return 10 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameBack() {
        return 40 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public boolean isAlarmKind() {
        return this.stats[0] == 15;
    }

    public void checkDetectionTrigger() {
        // The check runs only outside active gameplay or while the game is busy.
        if (this.isAlarmKind() && (!GameFlowController.isGameplayActive() || GameFlowController.isGameBusy())) {
            Unit unit = lists[1];
            // Vertically facing alarms are reset unless an intruder is inside them
            boolean noIntruder = false;
            if (this.isVerticalFacing()) {
                noIntruder = true;
            }

            for (; unit != null; unit = unit.nextUnit) {
                if (this.isVerticalFacing()) {
                    if (unit.type == 4 && this.containsTile(this.toIsoTileX(unit.posX, unit.posY), this.toIsoTileY(unit.posX, unit.posY))) {
                        noIntruder = false;
                        break;
                    }
                } else if (unit.type == 4 && (unit.isPlayerSide() || !unit.isPlayerSide() && unit.isKindOne()) && this.containsTile(this.toIsoTileX(unit.posX, unit.posY), this.toIsoTileY(unit.posX, unit.posY))) {
                    this.setAlerted(true);
                    break;
                }
            }

            if (noIntruder) {
                this.setAlerted(false);
            }
        }
    }

    public void setAlerted(boolean alerted) {
        if (alerted) {
            // The high/low frame block is picked from the current sprite frame. Alert frames are
            // 30/20 and idle frames are 10/0, each plus level - 1.
            if (this.isAlertHigh()) {
                this.setSpriteFrame(this.getFrameHigh(), -1);
            } else {
                this.setSpriteFrame(this.getFrameMid(), -1);
            }

            // Outside gameplay the tile under the unit is redrawn, with mode 1 when alerted and
            // mode 8 when not.
            if (!GameFlowController.isGameplayActive()) {
                this.drawTile(this.posX, this.posY, 1);
            }
        } else {
            if (this.isAlertHigh()) {
                this.setSpriteFrame(this.getFrameLow(), -1);
            } else {
                this.setSpriteFrame(this.getFrameIdle(), -1);
            }

            if (!GameFlowController.isGameplayActive()) {
                this.drawTile(this.posX, this.posY, 8);
            }
        }
    }

    public int getFrameLow() {
        return 10 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameIdle() {
        return 0 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameHigh() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameMid() {
        return 20 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameMax() {
        return 50 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameAlt() {
        return 40 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public boolean isAlertHigh() {
        return this.isAlarmKind() && isIndexHigh(this.getSpriteX());
    }

    public static boolean isIndexHigh(int index) {
        // A frame index within each group of 20 is "high" in its second half, 10..19 and 30..39.
        // isIndexLow covers 0..9 and 20..29, and the two never overlap.
        return index >= 10 && index <= 19 || index >= 30 && index <= 39;
    }

    public boolean isAlertLow() {
        return this.isAlarmKind() && isIndexLow(this.getSpriteX());
    }

    public static boolean isIndexLow(int index) {
        return index >= 0 && index <= 9 || index >= 20 && index <= 29;
    }

    public boolean isVerticalFacing() {
        int frame = this.getSpriteX();
        // This covers the 20..39 range: both the low group 20..29 and the high group 30..39.
        return frame >= 30 && frame <= 39 || frame >= 20 && frame <= 29;
    }

    public boolean hasBlockedVertical() {
        int tileX = this.toIsoTileX(this.posX, this.posY);
        int tileY = this.toIsoTileY(this.posX, this.posY);
        int width = this.getWidth();
        int height = this.getHeight();
        int before = getTile(tileX, tileY - 1);
        // A low alarm's footprint is 1 wide and 2 high, so the tile beyond the far end uses
        // height. Otherwise width is used. Bit 4 of a tile marks it as blocking.
        int afterY = this.isAlertLow() ? tileY + height : tileY + width;
        int after = getTile(tileX, afterY);
        return (before & 4) != 0 || (after & 4) != 0;
    }

    public boolean hasBlockedHorizontal() {
        int tileX = this.toIsoTileX(this.posX, this.posY);
        int tileY = this.toIsoTileY(this.posX, this.posY);
        int width = this.getWidth();
        int height = this.getHeight();
        int before = getTile(tileX - 1, tileY);
        // This mirrors hasBlockedVertical along X. A high alarm is 2 wide, so width is used for
        // it.
        int afterX = this.isAlertHigh() ? tileX + width : tileX + height;
        int after = getTile(afterX, tileY);
        return (before & 4) != 0 || (after & 4) != 0;
    }

    public boolean isFootKind() {
        return this.stats[0] == 8;
    }

    public boolean isMountedKind() {
        return this.stats[0] == 7;
    }

    public void refreshFacing() {
        // The return value is discarded, so the call is kept only for any effect getSpriteX may
        // have.
        this.getSpriteX();
    }

    public int computeRate(long time) {
        int rate = 0;
        if (this.isTollKind() || this.isRepairKind()) {
            int levelIndex = this.getLevel() - 1;
            rate = 0 + BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 13, levelIndex);
            // The multiplier is 100%, so the table rate passes through unchanged. Rate is units
            // per hour, because tickProduction divides by 3600000 ms.
            rate = rate * (100 + 0) / 100;
        }

        return rate;
    }

    public void tickProduction(boolean force) {
        if (GameFlowController.isGameplayActive()) {
            if (this.isRepairKind() || this.isTollKind()) {
                if (!this.isUpgrading()) {
                    int capacity = this.getYieldFor(-1);
                    // When full and not forced, the timestamp moves forward so idle time while
                    // full is never credited later.
                    if (this.getStock() >= capacity && !force) {
                        this.lastActionTime = MenuLogic.getGameTime();
                    } else {
                        // Production is elapsed ms times rate divided by one hour in ms. With 30
                        // minutes elapsed (1800000 ms) at 120 per hour, that is 1800000 * 120 /
                        // 3600000 = 60. The multiply is done in long, so it does not overflow int
                        // before the divide.
                        int produced = (int)((MenuLogic.getGameTime() - this.lastActionTime) * this.computeRate(MenuLogic.getGameTime()) / 3600000L);
                        // The timestamp only moves forward when something was produced, so
                        // fractions of a unit keep building up across ticks.
                        if (produced > 0 || force) {
                            this.setStock(GameLogic.clampSum(this.getStock(), produced, capacity));
                            this.lastActionTime = MenuLogic.getGameTime();
                            this.stats[17]++;
                            // Extend info is saved on every 4th production step, or at once when
                            // forced, to limit how often saves happen.
                            if (force || this.stats[17] >= 4) {
                                this.stats[17] = 0;
                                GameFlowController.saveLevelExtendInfo();
                            }

                            Sprite sprite;
                            int fillingFrame;
                            int idleFrame;
                            int fullFrame;
                            if (this.isRepairKind()) {
                                sprite = MainGameCanvas.effectSprites[23];
                                fillingFrame = 3;
                                idleFrame = 0;
                                fullFrame = 1;
                            } else {
                                sprite = MainGameCanvas.effectSprites[22];
                                fillingFrame = 3;
                                idleFrame = 0;
                                fullFrame = 1;
                            }

                            if (this.getStock() == capacity) {
                                // The full effect and the notice trigger only once, on the change
                                // to full. The notice is held back during early tutorial steps
                                // (state 4, step below 3) and in state 31.
                                if (this.activeEffect == null || this.activeEffect.getAnimationId() != fullFrame) {
                                    this.activeEffect = this.getFrame(sprite, this.activeEffect, fullFrame, -1);
                                    if (MainGameCanvas.currentState != 4 || Core.stage >= 3) {
                                        if (MainGameCanvas.currentState != 31) {
                                            GameScreens.showScreen(18);
                                        }
                                    }
                                }
                            } else if (this.getStock() >= capacity * 10 / 100 && (this.activeEffect == null || this.activeEffect.getAnimationId() != fillingFrame && this.activeEffect.getAnimationId() != idleFrame)) {
                                if (MainGameCanvas.currentState != 4 || Core.stage >= 3) {
                                    if (MainGameCanvas.currentState != 31) {
                                        GameScreens.showScreen(18);
                                    }
                                }

                                this.activeEffect = this.getFrame(sprite, this.activeEffect, fillingFrame, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    public int getStock() {
        int stock = 0;
        if (this.isRepairKind() || this.isTollKind()) {
            // Stock is read through identityValue, which pairs with identityCopy in setStock.
            // Kinds other than repair and toll always report 0.
            stock = GameLogic.identityValue(this.stats[16]);
        }

        return stock;
    }

    public void setStock(int stock) {
        this.stats[16] = GameLogic.identityCopy(stock);
    }

    public boolean hasStock() {
        this.getYieldFor(-1);
        return this.getStock() >= 1;
    }

    public void collect(boolean force, boolean notifyFull) {
        if (!this.isUpgrading()) {
            if (this.isRepairKind() || this.isTollKind()) {
                if (this.hasStock() || force) {
                    if (this.getStock() > 0) {
                        int resource = -1;
                        if (this.isRepairKind()) {
                            resource = 0;
                        } else if (this.isTollKind()) {
                            resource = 1;
                        }

                        // Resource 0 is filled from repair and resource 1 from toll. If the
                        // resource is already at its limit, nothing is taken, and a notice appears
                        // only when notifyFull is set.
                        int limit = GameLogic.sumSlotValues(resource);
                        int current = GameLogic.readStat(resource);
                        if (current >= limit) {
                            if (notifyFull) {
                                if (resource == 0) {
                                    GameScreens.showScreen(22);
                                    ShopScreen.goToScreen(1161);
                                } else if (resource == 1) {
                                    GameScreens.showScreen(22);
                                    ShopScreen.goToScreen(1162);
                                }
                            }

                        } else {
                            // The transfer is capped by both free room and stock. With limit 500,
                            // current 420 and stock 100, it moves 80 and leaves 20 in stock.
                            int amount = limit - current;
                            if (amount > this.getStock()) {
                                amount = this.getStock();
                            }

                            GameLogic.applyDelta(resource, amount);
                            if (resource == 0) {
                                LevelLoader.addCollected(0, amount);
                            } else if (resource == 1) {
                                LevelLoader.addCollected(1, amount);
                            }

                            this.setStock(this.getStock() - amount);
                            this.lastActionTime = MenuLogic.getGameTime();
                            GameFlowController.saveLevelExtendInfo();
                            // These fields start the floating "+amount" text: slot 19 is the
                            // active flag, 21 the amount and 20 the rise offset.
                            this.stats[19] = 1;
                            this.stats[21] = amount;
                            this.stats[20] = 0;
                            Sprite sprite;
                            int frame;
                            if (this.isRepairKind()) {
                                sprite = MainGameCanvas.effectSprites[23];
                                frame = 2;
                                GameScreens.showScreen(17);
                            } else {
                                sprite = MainGameCanvas.effectSprites[22];
                                frame = 2;
                                GameScreens.showScreen(19);
                            }

                            this.activeEffect = this.getFrame(sprite, this.activeEffect, frame, 1);
                        }
                    }
                }
            }
        }
    }

    public void updateFloater() {
        if (this.stats[19] != 0) {
            // The text rises 4 px per call and stops after offset 90, which takes about 23 calls.
            this.stats[20] += 4;
            if (this.stats[20] > 90) {
                this.stats[19] = 0;
                this.stats[20] = 0;
            } else {
                String string = "";
                if (this.isRepairKind()) {
                    // Language 15 puts the label before the amount. Other languages put the amount
                    // first.
                    if (MainGameCanvas.languageId == 15) {
                        string = string + SaveManager.getLabel(109) + " +" + SaveManager.getString(this.stats[21]);
                    } else {
                        string = string + "+" + SaveManager.getString(this.stats[21]) + " " + SaveManager.getLabel(109);
                    }
                } else if (this.isTollKind()) {
                    if (MainGameCanvas.languageId == 15) {
                        string = string + SaveManager.getLabel(110) + " +" + SaveManager.getString(this.stats[21]);
                    } else {
                        string = string + "+" + SaveManager.getString(this.stats[21]) + " " + SaveManager.getLabel(110);
                    }
                }

                int tileW = tileWidth();
                int tileH = tileHeight();
                int x = this.pixelX + this.getWidth() * tileW;
                int y = this.pixelY - (5 + this.getHeight()) * tileH;
                y -= this.stats[20];
                y -= 30;
                TextRenderer.useOverlayBuffer();
                MainGameCanvas.overlayRenderer.setFontStyle(2);
                MainGameCanvas.overlayRenderer.drawString(Graphics2.graphics, string, x, y, 3);
            }
        }
    }

    public void resetTimer() {
        this.lastActionTime = 0L;
    }

    public int getAssignedCount(int resource) {
        if (GameFlowController.isGameplayActive()) {
            // During gameplay the count is always computed fresh. Otherwise the stored per-kind
            // value is returned, and -1 for any other kind.
            return this.distributeWork(resource);
        } else if (this.isFootKind()) {
            return this.stats[22];
        } else if (this.isMountedKind()) {
            return this.stats[23];
        } else {
            return -1;
        }
    }

    public int distributeWork(int resource) {
        // Foot kind forces resource 0 and mounted kind forces resource 1. A spawn kind keeps the
        // resource passed in.
        if (this.isFootKind() || this.isSpawnKind() || this.isMountedKind()) {
            if (this.isFootKind()) {
                resource = 0;
            } else if (this.isMountedKind()) {
                resource = 1;
            }

            int assigned = 0;
            int remaining;
            if (GameFlowController.isGameplayActive() || GameFlowController.isTransitioning()) {
                remaining = GameLogic.readStat(resource);
            } else {
                remaining = GameLogic.getStoredOrDefault(resource, MainGameCanvas.activeSlot);
            }

            Unit unit = lists[1];
            // per slot: unit id, capacity, amount given
            int[][] slots = new int[20][3];
            int slotCount = 0;

            while (unit != null) {
                if (unit.type == 3 && (unit.isSpawnKind() || resource == 1 && unit.isMountedKind() || resource == 0 && unit.isFootKind())) {
                    slots[slotCount][0] = unit.team;
                    slots[slotCount][1] = unit.getYieldFor(resource);
                    slots[slotCount][2] = 0;
                    ++slotCount;
                }

                unit = unit.nextUnit;
            }

            // Each round gives every non-full slot the same step, set by the smallest free space
            // and the fair share. For example, with 10 to give and free spaces of 3 and 8: step is
            // 3, both take 3, leaving 4. Next round only the second slot has room (5), share is 4,
            // so it takes 4.
            while (remaining > 0) {
                int step = 0;
                int fullCount = 0;

                for (int index = 0; index < slotCount; ++index) {
                    int free = slots[index][1] - slots[index][2];
                    if (free <= 0) {
                        ++fullCount;
                    } else if (step == 0) {
                        step = free;
                    } else if (free < step) {
                        step = free;
                    }
                }

                if (slotCount == fullCount) {
                    break;
                }

                // When remaining is less than the open slot count, the share falls back to
                // remaining % n, which equals remaining and is never 0. This means a round always
                // makes progress.
                int share = remaining / (slotCount - fullCount) == 0 ? remaining % (slotCount - fullCount) : remaining / (slotCount - fullCount);
                if (step > share) {
                    step = share;
                }

                for (int index = 0; index < slotCount; ++index) {
                    if (slots[index][1] != slots[index][2]) {
                        // The slot that reaches the end takes whatever is left, so earlier slots
                        // in list order get the odd remainder.
                        if (remaining <= step) {
                            slots[index][2] += remaining;
                            remaining = 0;
                            break;
                        }

                        slots[index][2] += step;
                        remaining -= step;
                    }
                }
            }

            for (int index = 0; index < slotCount; ++index) {
                // Slots are matched on the team field. If no slot matches, the result is 0.
                if (slots[index][0] == this.team) {
                    assigned = slots[index][2];
                    break;
                }
            }

            return assigned;
        } else {
            return 0;
        }
    }

    public int getYieldFor(int resource) {
        int yield = 0;
        int levelIndex = this.getLevel() - 1;
        // A level of 0 or below means the unit has no capacity.
        if (levelIndex < 0) {
            return 0;
        } else {
            if (this.isSpawnKind()) {
                if (resource == 1) {
                    // A spawn unit has separate capacity tables: table 5 for resource 1 and table
                    // 6 for resource 0. Any other resource gives 0.
                    yield = BattleTownLogic.getCostTable(5, levelIndex);
                } else if (resource == 0) {
                    yield = BattleTownLogic.getCostTable(6, levelIndex);
                }
            } else if (!this.isFootKind() && !this.isMountedKind() && !this.isRepairKind() && !this.isTollKind()) {
                yield = 0;
            } else {
                yield = BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 12, levelIndex);
            }

            return yield;
        }
    }

    public void syncFacing() {
        if (this.type == 3) {
            if (!this.isUpgrading()) {
                if (!this.isSpecialState()) {
                    if (this.isMountedKind() || this.isFootKind()) {
                        if (!this.isGuarded()) {
                            int currentFrame = this.getSpriteX();
                            int defaultFrame = this.getDefaultFrame();
                            if (currentFrame != defaultFrame) {
                                this.setSpriteFrame(defaultFrame, -1);
                                this.refreshFacing();
                                // Flag 8192 marks that the facing was reset here, and it is set
                                // only when the frame actually changed.
                                this.setFlag8192(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void updateAllFacing() {
        Unit unit = lists[1];

        while (unit != null) {
            unit.syncFacing();
            unit = unit.nextUnit;
        }
    }

    public void updateNavTarget() {
        if (this.isDepotKind() && GameFlowController.isGameplayActive()) {
            if (isMarkerCandidate(this)) {
                // The marker icon is shown only while a build in this depot's slot is possible.
                // The effect is cleared only if it is that exact icon, so other effects are left
                // alone.
                if (this.activeEffect == null || this.activeEffect.getSprite() != MainGameCanvas.iconSprites[35] || this.activeEffect.getAnimationId() != 0) {
                    this.activeEffect = this.getFrame(MainGameCanvas.iconSprites[35], this.activeEffect, 0, -1);
                }
            } else if (this.activeEffect != null && this.activeEffect.getSprite() == MainGameCanvas.iconSprites[35] && this.activeEffect.getAnimationId() == 0) {
                this.clearFrames();
            }

        }
    }

    public static boolean isMarkerCandidate(Unit unit) {
        if (unit != null && unit.isDepotKind()) {
            if (!GameFlowController.isGameplayActive()) {
                return false;
            } else {
                int slot = BattleTownLogic.findUnitSlot(unit);
                // A depot with no slot, or one whose slot is empty, never gets the marker.
                if (slot < 0) {
                    return false;
                } else {
                    int buildType = (int)MainGameCanvas.buildSlots[slot][3];
                    return !BattleTownLogic.isSlotEmpty(slot) && BattleTownLogic.canBuildNow(buildType);
                }
            }
        } else {
            return false;
        }
    }

    public void restoreSavedPosition() {
        if (!this.isGuarded()) {
            int currentFrame = this.getSpriteX();
            // The saved frame is applied just for drawing at the focus tile, then the current
            // frame is put back. The alert is set either way.
            this.setSpriteFrame(savedFrame, -1);
            this.drawTile(focusX, focusY, 1);
            this.setSpriteFrame(currentFrame, -1);
        }

        this.setAlerted(true);
    }

    public void setGuarded(boolean guarded) {
        if (guarded) {
            this.stats[10] = 1;
        } else {
            this.stats[10] = 0;
        }
    }

    public boolean isGuarded() {
        return this.stats[10] == 1;
    }

    public int computeBuildTime() {
        int buildTime = 0;
        int kind = this.stats[0];
        // The level is clamped to 1..max, so the table index level - 1 stays in range.
        int level = SaveManager.clamp(this.getLevel(), 1, this.getMaxLevel());
        if (kind == 5) {
            buildTime = BattleTownLogic.getCostTable(4, level - 1);
        } else if (GameFlowController.isMissionMap() && MainGameCanvas.missionIndex <= 4) {
            if (this.stats[0] == 8) {
                buildTime = 720;
            } else if (this.stats[0] == 7) {
                buildTime = 720;
            } else {
                buildTime = 320;
            }
        } else {
            int itemType = ShopScreen.getItemType(kind);
            int slotValue = ShopScreen.findSlotValue(kind);
            int upgradeIndex = BattleTownLogic.mapUpgradeIndex(itemType, 10);
            // A kind missing from the shop tables falls back to 400.
            if (itemType == -1 || slotValue == -1 || upgradeIndex == -1) {
                return 400;
            }

            buildTime = BattleTownLogic.getTableEntry(itemType, slotValue, upgradeIndex, level - 1);
        }

        return buildTime;
    }

    public int getPrice() {
        return this.stats[6];
    }

    public void setPrice(int price) {
        // Negative prices are stored as 0.
        if (price < 0) {
            this.stats[6] = 0;
        } else {
            this.stats[6] = price;
        }
    }

    public static void updateDecay() {
        if (GameFlowController.isGameplayActive()) {
            Unit unit = lists[1];

            while (unit != null) {
                if (unit.type == 3) {
                    // Walls, towers, alarms and spawns are skipped. Every other building's decay
                    // timer is reset to 10000 on each call.
                    if (!unit.isWallKind()) {
                        if (!unit.isTowerKind()) {
                            if (!unit.isAlarmKind()) {
                                if (!unit.isSpawnKind()) {
                                    unit.resetDecay();
                                }
                            }
                        }
                    }
                }

                unit = unit.nextUnit;
            }
        }

    }

    public void decayTimer() {
        if (this.stats[26] <= 0) {
            this.stats[26] = 0;
        } else {
            // The timer counts down by the frame delta and can go below zero for one tick. The
            // next call then clamps it to 0.
            this.stats[26] -= Graphics2.frameDelta;
        }
    }

    public boolean isDecaying() {
        return this.stats[26] > 0;
    }

    public void resetDecay() {
        this.stats[26] = 10000;
    }

    public void setTimerA(int value) {
        this.stats[27] = value;
    }

    public void tickTimerA() {
        // Every 5th frame, 5 is taken from the timer and 5 damage is dealt.
        if (this.stats[27] > 0 && Graphics2.frameCount % 5 == 0) {
            this.stats[27] -= 5;
            this.applyDamage(5, 1);
        }
    }

    public boolean hasTimerB() {
        return this.stats[28] > 0;
    }

    public void startTimerB(int value) {
        // Only mobile units start this timer and enter state 4. Calls for other units do nothing.
        if (this.isMobile()) {
            this.stats[28] = value;
            this.setState(4);
        }
    }

    public void decayTimerB() {
        if (this.isMobile()) {
            if (this.stats[28] > 0) {
                this.stats[28] -= Graphics2.frameDelta;
            }
        }
    }

    public int getWidth() {
        int width = 0;
        if (this.isWallKind()) {
            // Wall footprints come from shop item values 5 (width) and 4 (height). An alarm is 2x1
            // when high and 1x2 when low, and a spawn is 5x4.
            width = ShopScreen.getItemField(ShopScreen.findItemSlot(this.stats[0]), 5);
        } else if (this.isAlarmKind()) {
            if (this.isAlertHigh()) {
                width = 2;
            } else {
                width = 1;
            }
        } else if (this.isLocked()) {
            width = 1;
        } else if (this.isSpawnKind()) {
            width = 5;
        } else {
            int kind = this.stats[0];
            width = BattleTownLogic.getScaledStat(ShopScreen.getItemType(kind), ShopScreen.findSlotValue(kind));
        }

        return width;
    }

    public int getHeight() {
        int height = 0;
        if (this.isWallKind()) {
            height = ShopScreen.getItemField(ShopScreen.findItemSlot(this.stats[0]), 4);
        } else if (this.isAlarmKind()) {
            if (this.isAlertHigh()) {
                height = 1;
            } else {
                height = 2;
            }
        } else if (this.isSpawnKind()) {
            height = 4;
        } else if (this.isLocked()) {
            height = 1;
        } else {
            int kind = this.stats[0];
            height = BattleTownLogic.getUpgradeBonus(ShopScreen.getItemType(kind), ShopScreen.findSlotValue(kind));
        }

        return height;
    }

}
