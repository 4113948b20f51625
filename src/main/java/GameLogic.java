/**
 * Holds the game's rules and per-screen logic as static methods that work on the shared static
 * fields of Game, with Panel items deciding what is drawn and what can be tapped. The table
 * accessors at the top read the cost, level and default tables. They feed the resource counters
 * (health, base, max, score, rank and shield), which clamp their sums and store changes through
 * Resources.saveSlot. startRound prepares a battle when the field is entered, updateGameTick runs
 * it each frame by deploying units, casting spells, counting down and ending the round through a
 * state change, and resetRoundState clears the round's counters when a round is abandoned or the
 * save is wiped. The update methods each take an action code from the state dispatcher and share
 * Game.selection, Game.menuItems and Game.panelDrawn, so a screen's enter step must set these
 * before its update and draw steps read them.
 */
public class GameLogic {
    /**
     * Rows here are zero-based, unlike the levelTable and defaultTable accessors below, which
     * subtract one from the index. The value passes through identityValue unchanged, so
     * getTableValue(2, 1) is costTable[2][1].
     */
    static int getTableValue(int index, int column) { return identityValue(Game.costTable[index][column]); }
    /**
     * The index is one-based: getTableTime(3) reads levelTable[2][0]. updateSlotScreen passes slot
     * + 2 and hands the result to Resources.getLabel, so column 0 is used there as a text id.
     */
    static int getTableTime(int index) { return Game.levelTable[index - 1][0]; }
    /**
     * Uses the same one-based row as getTableTime, at column 4. An index of 0 would read row -1
     * and throw ArrayIndexOutOfBoundsException.
     */
    static int getTableCost(int index) { return Game.levelTable[index - 1][4]; }
    /**
     * Type 0 picks column 2 and type 1 picks column 3 of the one-based defaultTable row; any other
     * type gives 0. While the map is in the level range, addProgress and addSpentB use this as the
     * cap in place of the stored bonus.
     */
    static int getTableLimit(int type, int index) {
        int ret = 0;
        if (type == 0)      ret = Game.defaultTable[index - 1][2];
        else if (type == 1) ret = Game.defaultTable[index - 1][3];
        return ret;
    }
    /**
     * The argument order is column then row, the reverse of getTableValue, and the row is
     * one-based: getTableEntry(2, 3) reads defaultTable[2][2]. refreshCompletedSlots reads columns
     * 2 and 3, the same columns getTableLimit returns for types 0 and 1.
     */
    static int getTableEntry(int column, int row) { return Game.defaultTable[row - 1][column]; }
    /**
     * Returns column 0 of costTable for a unit type. updateGameTick compares it with getHealth
     * before deploying, and charges it through applyDelta(2, -cost) when no stock is used.
     */
    static int getCost(int index) { return getTableValue(index, 0); }
    /**
     * Column 1 holds seconds and is returned in milliseconds, so 4 gives 4000. updateGameTick
     * stores that as both unitCooldown and unitCooldownTotal after a paid deployment.
     */
    static int getDurationMs(int index) { return getTableValue(index, 1) * 1000; }
    /**
     * Health that a spell costs when no stored charge of it is left; updateGameTick deducts it
     * through applyDelta(2, -cost).
     */
    static int getCashCost(int index) { return Inventory.getTableEntry(4, index, 7, 0); }
    /**
     * drawMainScreen passes this result to Resources.getLabel for the spell tip, so it is used as
     * a text id.
     */
    static int getUpgradeCost(int index) { return Inventory.getTableEntry(4, index, 3, 0); }
    /**
     * Holds seconds of game time; isCooldownExpired compares it with Controls.getGameTime() /
     * 1000.
     */
    static int getTimestamp(int index) { return Game.timestamps[index]; }
    static long getShieldStart() { return Game.shieldStart; }
    /**
     * Type 0 reads timerTable and type 1 reads scoreTable at the one-based map index; other types
     * return 0. These are the entries that addProgress and addSpentB draw down and that
     * refreshCompletedSlots refills.
     */
    static int getStoredValue(int type, int index) {
        int ret = 0;
        if (type == 0) ret = Game.timerTable[index - 1];
        else if (type == 1) ret = Game.scoreTable[index - 1];
        return ret;
    }
    /**
     * Forwards to getStoredValue with no default applied, so a 0 comes back for an unknown type.
     */
    static int getStoredOrDefault(int type, int index) { return getStoredValue(type, index); }
    /**
     * Returns the round bonus for type 0 (healthBonus) or type 1 (maxBonus); any other type gives
     * 0. startRound zeroes both and rebuilds them from farms and wells.
     */
    static int getBonus(int type) {
        int ret = 0;
        if (type == 0) ret = Game.healthBonus;
        else if (type == 1) ret = Game.maxBonus;
        return ret;
    }
    /**
     * Adds the stored map value to this round's bonus: with timerTable[2] = 300 and healthBonus =
     * 50, getTotalBonus(0, 3) is 350. The slot screen shows this as a map's reward, and
     * drawMainScreen compares free capacity against it.
     */
    static int getTotalBonus(int type, int index) { return getStoredOrDefault(type, index) + getBonus(type); }
    /**
     * A bracket lookup over the first four columns: the first column whose row-0 bound is greater
     * than index returns the row-1 value in that column. With row 0 = {5, 10, 20, 49}, index 7
     * stops at column 1, and an index at or above every bound returns 0.
     */
    static int lookupThreshold(int index) {
        int ret = 0;
        int i = 0;
        while (i < 4) {
            if (index < Game.thresholdTable[0][i]) {
                ret = Game.thresholdTable[1][i];
                break;
            }
            i++;
        }
        return ret;
    }
    /**
     * Gives the seconds left on a slot's timer: the threshold minus the time since startSlotTimer
     * stamped levelStats[index]. Started at 1000, now 1300 and threshold 600 give 300. The result
     * turns negative once the timer is overdue, and refreshCompletedSlots treats 0 or less as
     * finished.
     */
    static int getSlotRemaining(int index) {
        int now = (int)Progress.getTimeSeconds();
        int elapsed = now - Game.levelStats[index];
        int threshold = lookupThreshold(index);
        return threshold - elapsed;
    }
    /**
     * Converts a table value in seconds to milliseconds. updateGameTick stores it as
     * spellCooldown, and drawMainScreen divides by it for the spell cooldown bar.
     */
    static int getMissionDuration(int spellType) { return Inventory.getTableEntry(4, spellType, 8, 0) * 1000; }

    static int getHealth() { return Game.health; }
    static int getMaxValue() { return Game.maxValue; }
    static int getHealthBase() { return Game.healthBase; }
    static int getScore() { return Game.score; }
    static int getRank() { return Game.rank; }
    static int getShieldCharge() { return Game.shieldCharge; }
    /**
     * identityValue and identityCopy both return their argument as it is.
     */
    static int identityValue(int value) { return value; }
    static int identityCopy(int value) { return value; }
    /**
     * Maps a stat id to its counter: 0 is healthBase, 1 is maxValue and 2 is health. Any other id
     * returns -1, which stays distinguishable while the add methods keep the counters at 0 or
     * above through clampSum.
     */
    static int readStat(int statId) {
        int ret = -1;
        if (statId == 0)      ret = getHealthBase();
        else if (statId == 1) ret = getMaxValue();
        else if (statId == 2) ret = getHealth();
        return ret;
    }
    /**
     * Computes the caps for healthBase (type 0) and maxValue (type 1). It sums productionFor(type)
     * over the player's type-3 units that either match the type's code (8 for type 0, 7 for type
     * 1) or are storage, so a storage unit counts toward both types. The total is cached in
     * slotSums so that the early return can serve it.
     */
    static int sumSlotValues(int type) {
        // Outside active gameplay, in state 23, or in state 24 entered from 23, the units are not
        // walked and the last cached sum is returned.
        if (!StateManager.isGameplayActive() || Game.nextState == 23 || (Game.nextState == 24 && Game.previousState == 23))
            return Game.slotSums[type];

        int typeCode;
        if (type == 0)      typeCode = 8;
        else if (type == 1) typeCode = 7;
        else                typeCode = -1;

        int total = 0;
        // Walks list 1 through the nextUnit links until null. An empty list leaves the total at 0,
        // which then caps addHealthBase or addMaxValue at 0.
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 3 && (unit.attributes[0] == typeCode || unit.isStorage()))
                total += unit.productionFor(type);
        }

        // The cache is written on every walk, so the early-return states serve the value from the
        // last frame in which gameplay was active.
        Game.slotSums[type] = total;
        return total;
    }

    static void setHealth(int value) { Game.health = value; }
    static void setHealthBase(int value) { Game.healthBase = value; }
    static void setMaxValue(int value) { Game.maxValue = value; }
    static void setScore(int value) { Game.score = value; }
    static void setRank(int value) { Game.rank = value; }
    /**
     * While the shield is up the charge grows, which moves the end later: start 1000 and charge
     * 600, plus 300, give charge 900 and an end at 1900. Otherwise the charge is replaced and the
     * start restamped to now in seconds, so an expired shield counts no old time. Slot 5 is saved
     * in both cases.
     */
    static void setShieldCharge(int value) {
        if (isShieldActive()) {
            Game.shieldCharge += value;
        } else {
            Game.shieldCharge = value;
            Game.shieldStart = Controls.getGameTime() / 1000L;
        }
        Resources.saveSlot(5);
    }
    static void setTimestamp(int index, int value) { Game.timestamps[index] = value; }
    /**
     * Stamps the start time that getSlotRemaining counts from, in the same seconds as
     * Progress.getTimeSeconds. When Progress is not available, nothing is stored or saved.
     */
    static void startSlotTimer(int slot, int time) {
        if (Progress.isAvailable()) {
            Game.levelStats[slot] = time;
            Resources.saveSlot(10);
        }
    }

    /**
     * Adds before clamping: with a = 90, b = 20 and max = 100 the result is 100, and a = 10 with b
     * = -30 gives 0. The sum is formed as an int before Resources.clamp sees it.
     */
    static int clampSum(int a, int b, int max) { return Resources.clamp(a + b, 0, max); }

    /**
     * Health is floored at 0 and has no other bound. Unit and spell costs come through here as
     * negative amounts.
     */
    static void addHealth(int amount) { setHealth(clampSum(Game.health, amount, Integer.MAX_VALUE)); }
    /**
     * Capped by the current production sum for type 0, so more producing units let more
     * accumulate. Unit facing is refreshed only while gameplay is active.
     */
    static void addHealthBase(int amount) {
        setHealthBase(clampSum(Game.healthBase, amount, sumSlotValues(0)));
        if (StateManager.isGameplayActive()) Unit.updateAllFacing();
    }
    /**
     * Works as addHealthBase does, but for maxValue, capped by sumSlotValues(1).
     */
    static void addMaxValue(int amount) {
        setMaxValue(clampSum(Game.maxValue, amount, sumSlotValues(1)));
        if (StateManager.isGameplayActive()) Unit.updateAllFacing();
    }
    /**
     * Rank is clamped to the current score, so addScoreAndRank must raise the score first. Slot 8
     * is saved on every call, and at stage 48 the stage then advances to 49.
     */
    static void addRank(int amount) {
        setRank(clampSum(Game.rank, amount, Game.score));
        Resources.saveSlot(8);
        if (Game.stage == 48) Stage.enterStage(Game.stage + 1);
    }
    static void placeholder() {}
    static void placeholderArray(int[] ns) {}
    static void placeholderAt(int i) {}
    /**
     * In a busy game the amount is added only while transitioning, with no cap. Otherwise the cap
     * is the stored score value plus maxBonus, or the table limit in the level range. With a
     * positive cap, spent grows and, in the level range, the map's scoreTable entry falls by the
     * same amount. Spent above the cap is cut to it and that entry set to 0: cap 100, spent 90 and
     * amount 20 give 110, then 100, with the entry at 0.
     */
    static void addSpentB(int amount) {
        if (StateManager.isGameBusy()) {
            if (StateManager.isTransitioning()) Game.spent += amount;
            return;
        } else {
            int bonus = getTotalBonus(1, Game.currentMap);
            if (StateManager.isInLevelRange()) bonus = getTableLimit(1, Game.currentMap);
            if (bonus > 0) {
                Game.spent += amount;
                if (StateManager.isInLevelRange()) Game.scoreTable[Game.currentMap - 1] -= amount;
            }
            if (Game.spent > bonus) {
                Game.spent = bonus;
                if (StateManager.isInLevelRange()) Game.scoreTable[Game.currentMap - 1] = 0;
            }
        }
    }
    /**
     * Follows the rules of addSpentB, but for progress against the type-0 cap and timerTable. A
     * cap of 0 adds nothing and cuts any positive progress down to 0.
     */
    static void addProgress(int amount) {
        if (StateManager.isGameBusy()) {
            if (StateManager.isTransitioning()) Game.progress += amount;
            return;
        } else {
            int bonus = getTotalBonus(0, Game.currentMap);
            if (StateManager.isInLevelRange()) bonus = getTableLimit(0, Game.currentMap);
            if (bonus > 0) {
                Game.progress += amount;
                if (StateManager.isInLevelRange()) Game.timerTable[Game.currentMap - 1] -= amount;
            }
            if (Game.progress > bonus) {
                Game.progress = bonus;
                if (StateManager.isInLevelRange()) Game.timerTable[Game.currentMap - 1] = 0;
            }
        }
    }
    /**
     * Delegates to Menu.computeCost with its first argument fixed at 3.
     */
    static int getCodedValue(int level, int id) { return Menu.computeCost(3, level, id); }
    /**
     * Routes by type: 0 goes to healthBase, 1 to maxValue and 2 to health, each clamped as its add
     * method does. In advanced mode slot 4 is saved after any type, including one that changed
     * nothing.
     */
    static void applyDelta(int type, int value) {
        if (type == 0)      addHealthBase(value);
        else if (type == 1) addMaxValue(value);
        else if (type == 2) addHealth(value);
        if (Stage.isAdvancedMode()) Resources.saveSlot(4);
    }
    /**
     * The score is raised first and written back through setScore, then addRank adds the same
     * amount with the new score as its cap. Score 100, rank 95 and amount 10 give score 110 and
     * rank 105.
     */
    static void addScoreAndRank(int amount) {
        Game.score += amount;
        setScore(Game.score);
        addRank(amount);
    }
    /**
     * Accumulates into the round bonus. startRound zeroes both bonuses and calls this once per
     * farm (type 0) and once per well (type 1); other types are ignored.
     */
    static void addBonus(int type, int value) {
        if (type == 0)      Game.healthBonus += value;
        else if (type == 1) Game.maxBonus += value;
    }
    /**
     * Sets all 49 slots to state 4 (true) or state 5 (false). updateSlotScreen hides the item of a
     * state-4 slot and counts neither state as played, and selectFirstAvailable picks the first
     * state-4 slot. Slot 10 is saved afterwards.
     */
    static void setAllSlotStates(boolean state) {
        if (state) {
            for (int i = 0; i < 49; i++) {
                Game.slotStates[i] = 4;
            }
        } else {
            for (int i = 0; i < 49; i++) {
                Game.slotStates[i] = 5;
            }
        }
        Resources.saveSlot(10);
    }
    /**
     * Raises each cellStates entry to its slotStates value when that value is in 0..3 and higher,
     * and never lowers it; then it sums cellStates. slotStates {2, 5, 1} over cells {1, 0, 3} give
     * {2, 0, 3} and a sum of 5, because state 5 is out of range and skipped. Progress slot 7 is
     * written only when the sum differs, and cellStates must be at least as long as slotStates.
     */
    static void syncSlotLevels() {
        int sum = 0;
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] > Game.cellStates[i] && Game.slotStates[i] >= 0 && Game.slotStates[i] <= 3)
                Game.cellStates[i] = Game.slotStates[i];
            sum += Game.cellStates[i];
        }
        if (sum != Progress.getSlotValue2(7, 1))
            Progress.setSlotValue2(7, sum);
        Resources.saveSlot(10);
    }
    /**
     * Clears the charge and the extra, then saves slot 5. shieldStart is left as it is, and
     * isShieldActive stays false while the charge is 0.
     */
    static void resetShield() { Game.shieldCharge = 0; Game.shieldExtra = 0; Resources.saveSlot(5); }
    /**
     * Selects the first slot in state 4 or 0, then moves to its page of ten: index 23 gives page
     * 2, and slotScroll drops by two screen widths from its current value. With no match, nothing
     * changes. The loop is bounded by menuItems but reads slotStates, so both need the same
     * length, which updateSlotScreen sets up as 49.
     */
    static void selectFirstAvailable() {
        int i = 0;
        while (i < Game.menuItems.length) {
            boolean filled = Game.slotStates[i] == 4 || Game.slotStates[i] == 0;
            if (filled) {
                Game.selectedIndex = i;
                Game.selectedItem = Game.menuItems[Game.selectedIndex];
                Game.slotPage = Game.selectedIndex / 10;
                Game.slotScroll -= Game.screenWidth * Game.slotPage;
                Controls.setSlotPageIndicator(Game.slotPage);
                return;
            }
            i++;
        }
    }
    /**
     * levelStats index i belongs to map i + 2, the same offset the slot screen uses. When a
     * running timer is overdue, the map's timer and score entries (array index i + 1) are refilled
     * from defaultTable columns 2 and 3 and the timer is cleared; for i = 0 this sets
     * timerTable[1] = defaultTable[1][2]. A single save covers all the refills.
     */
    static void refreshCompletedSlots() {
        if (Progress.isAvailable()) {
            boolean changed = false;
            for (int i = 0; i < Game.levelStats.length; i++) {
                if (Game.levelStats[i] != 0 && getSlotRemaining(i) <= 0) {
                    Game.timerTable[2 + i - 1] = getTableEntry(2, 2 + i);
                    Game.scoreTable[2 + i - 1] = getTableEntry(3, 2 + i);
                    Game.levelStats[i] = 0;
                    changed = true;
                }
            }
            if (changed) Resources.saveSlot(10);
        }
    }
    /**
     * The cooldown ends only when the elapsed seconds strictly exceed the table duration. Stamped
     * at 100 with a duration of 60, it is still running at 160 and expired at 161.
     */
    static boolean isCooldownExpired(int slotIndex) {
        int timestamp = getTimestamp(slotIndex);
        int duration = Inventory.getTableEntry(5, slotIndex, 8, 0);
        int now = (int)(Controls.getGameTime() / 1000L);
        int elapsed = now - timestamp;
        return elapsed > duration;
    }

    /**
     * bannerState 0 and bannerTextId -1 each stop drawBanner, and a zero timer lets showMessage
     * accept the next banner.
     */
    static void clearBanner() { Game.bannerTimer = 0; Game.bannerTextId = -1; Game.bannerState = 0; }

    /**
     * True with no hint or with a non-blocking one; updateMainScreen routes input only while this
     * holds.
     */
    static boolean isNoDialogActive() {
        return Game.hint == null || Game.hint != null && !Game.hint.isBlocking();
    }
    /**
     * iapReady makes hasPendingAction and canStartGame exclusive. The town's button 14 goes to
     * state 26 when a pending action exists, and it starts a game only when canStartGame holds.
     */
    static boolean hasPendingAction() {
        return Stage.isAdvancedMode() && Game.iapReady;
    }
    static boolean canStartGame() {
        return Progress.isAvailable() && Stage.isAdvancedMode() && !Game.iapReady;
    }
    /**
     * Prefixes the marker ^0 and the colour number in decimal: color 3 gives "^03" + text, and
     * color 12 gives "^012" + text.
     */
    static String colorize(String text, int color) {
        return "^0" + color + text;
    }

    /**
     * Scans each type-3 tower on list 1 from level 7 down and compares the first level it holds
     * with maxLevel. maxLevel ends as the highest such level over all towers, or 0 when no tower
     * holds one, and isUnlocked then accepts unit types up to it.
     */
    static void updateMaxLevel() {
        Game.maxLevel = 0;
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 3 && unit.isTower()) {
                for (int i = 7; i >= 0; i--) {
                    if (Game.hasLevel(unit, i)) {
                        if (i >= Game.maxLevel) Game.maxLevel = i;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Unit types 0 through maxLevel are deployable; updateMaxLevel must have run for this to match
     * the current towers.
     */
    static boolean isUnlocked(int unitType) { return unitType <= Game.maxLevel; }
    /**
     * Active while the charge is positive and start + charge lies after now, in whole seconds.
     * Start 1000 with charge 600 is active at 1599 and over at 1600.
     */
    static boolean isShieldActive() {
        long shieldStart = getShieldStart();
        long now = Controls.getGameTime() / 1000L;
        long shieldEnd = shieldStart + getShieldCharge();
        return getShieldCharge() > 0 && shieldEnd > now;
    }
    /**
     * Clears and saves the charge once the elapsed seconds reach it, the same boundary at which
     * isShieldActive turns false. A zero charge is left alone, so nothing is saved on each frame.
     */
    static void checkShieldTimeout() {
        long now = Controls.getGameTime() / 1000L;
        long shieldStart = getShieldStart();
        int delta = (int)(now - shieldStart);
        if (delta >= getShieldCharge() && getShieldCharge() > 0) {
            MainCanvas.log(">>> save Shield");
            Game.shieldCharge = 0;
            Resources.saveSlot(5);
        }
    }
    /**
     * Runs only when gameplay is neither active nor busy. killPercent is the destroyed share of
     * the enemies counted at battle start: 40 counted with 10 left gives 75. initialEnemyCount
     * must be non-zero here, since integer division by zero throws ArithmeticException.
     */
    public static void checkUpgradeTriggers(boolean forceCheck) {
        if (StateManager.isGameplayActive() || StateManager.isGameBusy()) return;
        Game.killPercent = (Game.initialEnemyCount - Unit.unitCount) * 100 / Game.initialEnemyCount;
        // A forced check skips the thresholds, but advanceUpgrade's own conditions still apply.
        if (forceCheck) {
            advanceUpgrade(forceCheck);
            return;
        }
        // Star thresholds: on a normal map with the main unit alive, 50-99% earns the second star
        // only while one star is held, and 100% calls advanceUpgrade whatever the count. On a
        // mission map, 33%, 66% and 100% need 0, 1 and 2 stars held. With the main unit dead on a
        // normal map, only the first star at 50-99% is possible.
        if (!StateManager.isMissionMap() && Unit.mainUnit.isAlive()) {
            if (Game.killPercent >= 50 && Game.killPercent < 100 && Game.starsEarned >= 1 && Game.starsEarned < 2) advanceUpgrade(false);
            else if (Game.killPercent >= 100) advanceUpgrade(false);
        } else if (StateManager.isMissionMap()) {
            if (Game.killPercent >= 33 && Game.killPercent < 66 && Game.starsEarned <= 0) advanceUpgrade(false);
            else if (Game.killPercent >= 66 && Game.killPercent < 100 && Game.starsEarned >= 1) advanceUpgrade(false);
            else if (Game.killPercent >= 100 && Game.starsEarned >= 2) advanceUpgrade(false);
        } else if (Game.killPercent >= 50 && Game.killPercent < 100 && Game.starsEarned <= 0) {
            advanceUpgrade(false);
        }
    }
    /**
     * Stars cap at 3, and the third needs a killPercent of 97 or more. From one star at 97% or
     * more, two are added at once: stars 1 at kill 98 give 3, while stars 2 at kill 90 give
     * nothing. Panel items 48-50 are the stars that drawMainScreen draws, hence 47 + starsEarned.
     */
    public static void advanceUpgrade(boolean forceCheck) {
        if (Game.starsEarned < 3 && (Game.starsEarned != 2 || Game.killPercent >= 97)) {
            if (Game.starsEarned == 1 && Game.killPercent >= 97) Game.starsEarned += 2;
            else {
                Game.starsEarned++;
            }
            Panel.getSlotValue(8, 47 + Game.starsEarned, 2);
            Panel.getSlotValue(8, 47 + Game.starsEarned, 3);
            GameScreens.showScreen(31);
        }
    }
    /**
     * Zeroes every per-round counter, timer, star and banner field so the next round starts from
     * nothing. updateGameTick calls it when a battle is quit before it starts, and
     * updatePauseScreen calls it when the save is wiped outside gameplay.
     */
    static void resetRoundState() {
        Game.spawnCount = 0;
        Game.placementActive = false;
        Game.roundTime = 0;
        Game.buildMode = -1;
        Game.buttonRefresh = -1;
        Game.countdown = 0;
        Game.placementCount = 0;
        Game.battleStarted = false;
        Game.modeToggled = false;
        Game.waveStarted = false;
        Game.refreshPending = false;
        Game.progress = 0;
        Game.spent = 0;
        Game.shownKillScore = 0;
        Game.shownTimeScore = 0;
        Game.shownGoldReward = 0;
        Game.goldReward = 0;
        Game.roundBonus = 0;
        Game.unitsUsed = 0;
        Game.killTotal = 0;
        Game.unitLimit = 0;
        Game.spawnedTotal = 0;
        Game.purchasedTotal = 0;
        Game.lossTotal = 0;
        Game.spellsUsed = 0;
        Game.messageShown = false;
        Game.countDone = false;
        Game.starsEarned = 0;
        Game.killPercent = 0;
        Game.comboCount = 0;
        Game.comboMax = 0;
        Game.bannerTimer = 0;
        // In basic mode after stage 4, stock 0 is adjusted by -10; startRound's stage-4 setup
        // applies the same -10 before adding 10.
        if (!Stage.isAdvancedMode() && Core.previousStage == 4) {
            Inventory.consumeStock(0, -10);
        }
        // Panel 8 holds the battle HUD items whose flags startRound and updateGameTick change
        // during a round.
        Panel.resetLayerCopy(8);
    }
    /**
     * Prepares a battle when the field is entered. It closes the HUD menus, sets spawning and
     * timings by stage, refills the facility stores and rebuilds the round bonuses, then resets
     * cooldowns and selections and refreshes the card buttons. updateMainScreen's enter step calls
     * it when coming from state 4 in a game that is not busy.
     */
    static void startRound() {
        Game.quickMenuOpen = false;
        Game.hudExpanded = false;
        Game.activeSpell = 0;

        // Spawning starts allowed unless the stage is locked, and updateGameTick sets it again on
        // each deploy or cast.
        if (!Stage.isLocked()) Game.spawnAllowed = true;
        else Game.spawnAllowed = false;
        Game.hintVisible = false;
        // Advanced mode starts in unit mode: frame 17 on item 54 is what updateGameTick and
        // refreshActionButtons read as the unit cards being shown.
        if (Stage.isAdvancedMode()) {
            Panel.setValue(8, 54, 5, 5);
            Panel.setValue(8, 54, 7, 17);
        }

        // When stage 59 reaches map 3, the stage advances, the first clear is flagged and 1 is
        // added to inventory slot 5.
        if (!Stage.isLocked() && Game.stage == 59) {
            if (Game.currentMap == 3) {
                Stage.enterStage(Game.stage + 1);
                Game.firstClearPending = true;
                Inventory.addSlotValue(5, 1);
            }
        }

        // Basic stage 4 of type 13 gets a 10-unit cap, no countdown, and a fixed scene and cursor.
        // The coordinates are shifted by Config.threadPoolSize before tile conversion, the same
        // form updateGameTick uses to keep the cursor there.
        if (!Stage.isAdvancedMode() && Stage.isStageType(13) && Game.stage == 4) {
            Game.unitCapacity = 10;
            Inventory.consumeStock(0, -10);
            Inventory.consumeStock(0, 10);
            Stage.setScene(Game.sprites[5]);
            Stage.playAnim(41);
            Stage.setSoundOn(true);
            Stage.moveCursor(Unit.toTileX(175 << Config.threadPoolSize), Unit.toTileY(180 << Config.threadPoolSize));
            Panel.setValue(8, 30, 14, 0);
            Panel.setValue(8, 31, 12, 0);
            // Card items run in groups of six from 55, so starting at 61 leaves the first card
            // (type 0) in its normal layout. For column (i - 61) % 6, columns 0 and 5 get flag 12
            // set, 1 and 2 move 10 past their original y, and 3 and 4 clear flag 13; i = 67 is
            // column 0 of type 2.
            for (int i = 61; i <= 102; i++) {
                switch ((i - 61) % 6) {
                    case 0:
                    case 5:
                        Panel.setValue(8, i, 12, 1);
                        break;
                    case 1:
                    case 2:
                        Panel.setValue(8, i, 3, Game.originalFrames[8][i][3] + 10);
                        break;
                    case 3:
                    case 4:
                        Panel.setValue(8, i, 13, 0);
                        break;
                }
            }
            Game.countdown = 0;
            Game.selectedUnitType = 0;
        } else if (!Stage.isAdvancedMode() && Stage.isStageType(13) && Game.stage == 25 && Game.currentMap >= 2) {
            // Basic type-13 stage 25 from map 2 gets a 20 s countdown, a 5-minute round, the same
            // card layout as stage 4, and a scrolling hint.
            Game.countdown = 20000;
            Game.roundTime = 300000;
            for (int i = 61; i <= 102; i++) {
                switch ((i - 61) % 6) {
                    case 0:
                    case 5:
                        Panel.setValue(8, i, 12, 1);
                        break;
                    case 1:
                    case 2:
                        Panel.setValue(8, i, 3, Game.originalFrames[8][i][3] + 10);
                        break;
                    case 3:
                    case 4:
                        Panel.setValue(8, i, 13, 0);
                        break;
                }
            }
            Game.selectedUnitType = 0;
            if (Stage.isStageType(13) && Game.stage == 25) {
                Game.hint = new ScrollText();
                Game.hint.init(1145, 1146, 5000);
            }
            Stage.setScene(Game.sprites[5]);
            Stage.playAnim(41);
            Stage.setSoundOn(true);
            Stage.moveCursor(Unit.toTileX(427 << Config.threadPoolSize), Unit.toTileY(255 << Config.threadPoolSize));
        } else {
            // Every other stage gets a 20000 ms countdown before the battle starts and 300000 ms
            // (5 minutes) of round time, both counted down by updateGameTick.
            if (Game.currentMap >= 2) {
                Game.countdown = 20000;
                Game.roundTime = 300000;
            } else {
                Game.countdown = 20000;
                Game.roundTime = 300000;
            }
        }
        Game.buildMode = -1;
        Game.buttonRefresh = -1;
        // The bonuses restart at 0 and are rebuilt by the loop below, with one addBonus call per
        // farm or well.
        Game.healthBonus = 0;
        Game.maxBonus = 0;
        // Refills each facility for the round: healers fill attributes 24 and 22, collectors fill
        // 25 and 23, and storage fills both pairs, each from capacityFor. Farms and wells copy
        // attribute 16 instead and add it to the round bonus. The checks run healer, collector,
        // farm, well, storage, so a unit that passes several is handled by the first.
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 3) {
                if (unit.isCollector() || unit.isHealer() || unit.isStorage() || unit.isFarm() || unit.isWell()) {
                    if (unit.isHealer()) {
                        unit.attributes[24] = unit.capacityFor(-1);
                        unit.attributes[22] = unit.attributes[24];
                    } else if (unit.isCollector()) {
                        unit.attributes[25] = unit.capacityFor(-1);
                        unit.attributes[23] = unit.attributes[25];
                    } else if (unit.isFarm()) {
                        unit.attributes[24] = unit.attributes[16];
                        unit.attributes[22] = unit.attributes[24];
                        addBonus(0, unit.attributes[24]);
                    } else if (unit.isWell()) {
                        unit.attributes[25] = unit.attributes[16];
                        unit.attributes[23] = unit.attributes[25];
                        addBonus(1, unit.attributes[25]);
                    } else if (unit.isStorage()) {
                        unit.attributes[25] = unit.capacityFor(1);
                        unit.attributes[23] = unit.attributes[25];
                        unit.attributes[24] = unit.capacityFor(0);
                        unit.attributes[22] = unit.attributes[24];
                    }
                }
            }
        }
        // Cooldowns are cleared before refreshActionButtons, so the cards come out enabled for
        // unlocked types under the cap.
        Game.spellCooldown = 0;
        Game.unitCooldown = 0;
        refreshActionButtons();
        Unit.updateAllFacing();
        // Placement mode stays on until the first deployment turns it off in updateGameTick.
        Unit.setPlacementMode(true);
        Unit.startTimer(1500);
        Game.selectedUnitType = 0;
        Game.lastUnitType = -1;
        Game.lastSpell = -1;
        Game.tipIndex = -1;
        Game.spellMode = false;
        // refreshActionButtons covers items 55 to lastButton, and 102 includes all eight card
        // groups (55-102).
        Game.lastButton = 102;
        // The tutorial's rounds are not recorded: its attack on the town has its own attackers.
        if (Stage.isAdvancedMode()) StateManager.startRecording();
    }

    /**
     * While buttonRefresh is positive (a mode toggle is pending), the refresh is deferred:
     * refreshPending makes updateGameTick run it after the toggle is applied. Otherwise each card
     * item maps to type (i - 55) / 6 and column (i - 55) % 6, so i = 68 is type 2, column 1.
     */
    static void refreshActionButtons() {
        if (Game.buttonRefresh > 0) {
            Game.refreshPending = true;
            return;
        }
        int maxUnits = Game.unitCapacity;
        // Basic stage 4 has a fixed cap of 10, the same cap updateGameTick uses.
        if (!Stage.isAdvancedMode() && Game.stage == 4) maxUnits = 10;
        for (int i = 55; i <= Game.lastButton; i++) {
            int column = (i - 55) % 6;
            int type = (i - 55) / 6;
            int baseY = Game.originalFrames[8][i][3];
            if (Panel.getSlotValue(8, 54, 7) == 17) baseY += 60;
            // Stock counts both the inventory and the stage's own slots, and updateGameTick spends
            // the stage slots first.
            int stock = Inventory.getUnitStock(type) + Stage.getSlotCount(type);
            // A card is enabled when its type is unlocked, the unit cap is not reached, and either
            // the cooldown is over or stock exists, since stock deploys ignore the cooldown.
            if (isUnlocked(type) && Game.unitsUsed < maxUnits && (Game.unitCooldown <= 0 || stock > 0)) {
                switch (column) {
                    case 0:
                    case 5:
                        Panel.setValue(8, i, 12, 0);
                        break;
                    case 1:
                        // Column 1 shows frame 29 with no stock and frame 31 with stock; column 2
                        // is not touched here.
                        if (stock <= 0) {
                            Panel.setValue(8, i, 7, 29);
                            break;
                        }
                        if (stock > 0) Panel.setValue(8, i, 7, 31);
                        break;
                    case 3:
                    case 4:
                        Panel.setValue(8, i, 13, 1);
                        break;
                }
            } else {
                // A disabled card sets flag 12 on columns 0 and 5 and clears flag 13 on columns 3
                // and 4. Columns 1 and 2 keep their last frames.
                switch (column) {
                    case 0:
                    case 5:
                        Panel.setValue(8, i, 12, 1);
                        break;
                    case 3:
                    case 4:
                        Panel.setValue(8, i, 13, 0);
                        break;
                }
            }
        }
    }

    /**
     * Ignored while another banner is still held, so the first message wins. The banner starts one
     * frame height above the top and holds for 4000 ms. Type 0 uses frame 50 for that height,
     * types 1 and 2 use frame 62, and other types use 50.
     */
    static void showMessage(int textId, int type) {
        if (Game.bannerTimer > 0) return;
        Game.bannerState = 1;
        Game.bannerTextId = textId;
        Game.bannerTimer = 4000;
        Game.bannerType = type;
        Sprite frames = Game.sprites[3];
        int frame = 50;
        switch (Game.bannerType) {
            case 0:
                frame = 50;
                break;
            case 1:
                frame = 62;
                break;
            case 2:
                frame = 62;
                break;
        }
        Game.bannerY = -frames.getFrameHeight(frame);
    }

    /**
     * Runs on each draw while bannerState is non-zero. State 1 slides the banner in by a quarter
     * of the frame height per call, then the timer runs down by frameTime, then state -1 slides it
     * out and sets state 0 once it is fully hidden. A height of 80 gives a step of 20, so from -80
     * the banner is in place after four draws.
     */
    static void drawBanner() {
        if (Game.bannerState != 0 && Game.bannerTextId >= 0) {
            Sprite font = Game.fonts[0];
            font.setPalette(0);
            Sprite frames = Game.sprites[3];
            int frame = 50;
            switch (Game.bannerType) {
                case 0:
                    frame = 62;
                    break;
                case 1:
                    frame = 62;
                    break;
                case 2:
                    frame = 62;
                    break;
                case 3:
                    frame = 62;
                    break;
            }
            int height = frames.getFrameHeight(frame);
            int width = frames.getFrameWidth(frame);
            int step = height / 4;
            // slide in, hold until the timer runs out, then slide out
            if (Game.bannerY < 0 && Game.bannerState == 1) {
                Game.bannerY += step;
            } else if (Game.bannerState == -1) {
                Game.bannerY -= step;
                if (Game.bannerY <= -height) Game.bannerState = 0;
            } else if (Game.bannerY >= 0 && Game.bannerTimer > 0) {
                Game.bannerTimer -= MainCanvas.frameTime;
                if (Game.bannerTimer <= 0) Game.bannerState = -1;
            }
            // A step that does not divide the start offset overshoots: starting at -90 with a step
            // of 22 ends at 20, which is clamped to 0.
            if (Game.bannerY > 0) Game.bannerY = 0;
            frames.drawFrame(MainCanvas.graphics, frame, Game.screenWidth / 2 - 0, Game.bannerY, 0);
            // Types 2 and 3 join labels and replace the first '$' with killPercent. The joined
            // text must contain a '$', since indexOf gives -1 otherwise and substring(0, -1)
            // throws StringIndexOutOfBoundsException.
            if (Game.bannerType == 2) {
                font.setPalette(4);
                Game.bannerText = Resources.getLabel(141) + "\n" + Resources.getLabel(143);
                int indexOf = Game.bannerText.indexOf("$");
                Game.bannerText = Game.bannerText.substring(0, indexOf) + Game.killPercent + Game.bannerText.substring(indexOf + 1);
            } else if (Game.bannerType == 3) {
                font.setPalette(4);
                Game.bannerText = Resources.getLabel(141) + "\n" + Resources.getLabel(142) + "\n" + Resources.getLabel(143);
                int indexOf = Game.bannerText.indexOf("$");
                Game.bannerText = Game.bannerText.substring(0, indexOf) + Game.killPercent + Game.bannerText.substring(indexOf + 1);
            } else if (Game.bannerTextId == 536) {
                // Label 536 is the message shown at the spawn cap, and its token is filled with
                // 20, the per-round cap that updateGameTick checks.
                Game.bannerText = Game.replaceToken(Resources.getLabel(536), "20");
            } else {
                Game.bannerText = Resources.getLabel(Game.bannerTextId);
            }
            // Lines are laid out 10 narrower than the frame width and within the frame height. The
            // layout is redone on every draw because the text is rebuilt each time.
            Game.bannerLines = font.layoutText(Game.bannerText, width - 10, height);
            font.drawText(MainCanvas.graphics, Game.bannerText, Game.bannerLines, Game.screenWidth / 2, Game.bannerY + height / 2 - 0, 0, 999, 3);
        }
    }

    /**
     * Per-frame battle update, reached from updateMainScreen when gameplay is not active. It
     * scripts stages, handles the quit dialog, runs the timers, and starts and ends the round. It
     * then acts either on a touch on the field or on a HUD button. Several branches return early,
     * which skips the later steps for that frame.
     */
    static void updateGameTick() {
        // Stage 62 moves straight to 64, and while stage 64 lasts, each frame forces spell mode
        // with spell 5 selected.
        if (!Stage.isLocked() && Game.stage == 62) Stage.enterStage(64);
        if (!Stage.isLocked() && Game.stage == 64) {
            Game.buildMode = 1;
            Panel.setValue(8, 54, 5, 13);
            Panel.setValue(8, 54, 7, 8);
            Game.spellMode = true;
            Game.selectedSpell = 5;
            Game.activeSpell = Game.selectedSpell;
            Controls.applyTopPage(Game.selectedSpell);
        }
        // A pending menu action takes the whole frame.
        if (Menu.isActionPending()) {
            Menu.confirmSelection();
            return;
        }
        // When the quit dialog is answered yes after the battle started, the battle ends through
        // state 23. Before the battle starts, the round is reset and state 0 entered directly, and
        // a stage of 66 or less moves to 67 on map 3 in the level range. Any other answer only
        // closes the dialog, and the tick goes on.
        if (Game.dialogClosed) {
            Game.dialogClosed = false;
            Game.dialogOpen = false;
            Game.needsRedraw = true;
            if (Game.dialogResult == 1) {
                if (Game.battleStarted) {
                    StateManager.changeState(23);
                    Game.endRequested = true;
                    return;
                }

                if (!Stage.isLocked() && Game.stage <= 66) {
                    if (StateManager.isInLevelRange() && Game.currentMap == 3) {
                        Stage.enterStage(67);
                    }
                }

                resetRoundState();

                StateManager.changeStateDirect(0);
                Game.needsRedraw = false;
                return;
            }
        }

        if (!Stage.isLocked()) {
            Game.hideItem(8, 137);
            Game.hideItem(8, 140);
            Game.hideItem(8, 141);
            Game.hideItem(3, 93);
        }
        // Skip mode doubles dt, so every timer below runs twice as fast: a 33 ms frame counts as
        // 66.
        int dt = MainCanvas.frameTime;
        if (StateManager.isSkipRequested()) dt *= 2;
        if (Game.tipTimer > 0) Game.tipTimer -= dt;
        if (Game.spellCooldown >= 0) Game.spellCooldown -= dt;
        if (Game.hintTimer >= 0) Game.hintTimer -= dt;
        else {
            Game.hintVisible = false;
        }

        // The cooldown keeps falling while it is 0 or more, so it ends slightly negative. While it
        // stays negative, refreshActionButtons runs on each tick.
        if (Game.unitCooldown >= 0) Game.unitCooldown -= dt;
        else {
            refreshActionButtons();
        }

        // While the stage animation exists, the cursor is pinned each frame to the same point
        // startRound used for the stage.
        if (Core.stageAnim != null) {
            if (Game.stage == 4)
                Stage.moveCursor(Unit.toTileX(175 << Config.threadPoolSize), Unit.toTileY(180 << Config.threadPoolSize));
            else
                Stage.moveCursor(Unit.toTileX(427 << Config.threadPoolSize), Unit.toTileY(255 << Config.threadPoolSize));
        }
        // Before the battle starts, the enemy count is taken again each frame, so killPercent
        // counts from the moment the battle begins.
        if (!Game.battleStarted) Game.initialEnemyCount = Unit.unitCount;

        // Basic type-13 stages start the battle at once with banner 140 and skip the countdown.
        if (!Stage.isAdvancedMode() && Stage.isStageType(13) && !Game.battleStarted) {
            showMessage(140, 1);
            Game.battleStarted = true;
            Game.countdown = 0;
        }

        // The condition groups as (basic type-13 stage 25, or advanced mode with the countdown
        // over) and round time left.
        if ((!Stage.isAdvancedMode() && Stage.isStageType(13) && Game.stage == 25 || Stage.isAdvancedMode() && Game.countdown <= 0) && Game.roundTime > 0) {
            // The round's time (startRound) runs out: its result, with what was destroyed (a lost
            // tutorial camp is played again, GameScreens.onPhaseEnter).
            Game.roundTime -= dt;
            if (Game.roundTime <= 0) {
                StateManager.changeState(23);
                return;
            }
        }
        // Once the countdown is over, the battle is marked started and HUD items 30-50 are
        // revealed by their field 0: a 1 clears flag 14, a 2 clears flag 12 and a 3 sets flag 13.
        if (Game.countdown > 0) {
            Game.countdown -= dt;
        } else {
            if (Game.countdown <= 0) {
                Game.battleStarted = true;
                if (Stage.isAdvancedMode()) {
                    Panel.setValue(8, 30, 14, 0);
                    Panel.setValue(8, 32, 14, 0);
                    Panel.setValue(8, 31, 12, 0);
                }
                for (int i = 30; i <= 50; i++) {
                    switch (Panel.getSlotValue(8, i, 0)) {
                        case 1:
                            Panel.setValue(8, i, 14, 0);
                            break;
                        case 2:
                            Panel.setValue(8, i, 12, 0);
                            break;
                        case 3:
                            Panel.setValue(8, i, 13, 1);
                            break;
                    }
                }
            }
        }

        // With no units left, countdown is reused as a game-over delay: it is set to 5000 and run
        // down to 1000, then the result state 23 is entered once no banner is held.
        if (Unit.unitCount <= 0) {
            // game over
            if (Game.countdown <= 0) Game.countdown = 5000;
            else {
                if (Game.countdown > 1000) {
                    Game.countdown -= dt;
                } else {
                    // A dialog open (the quit dialog) is answered first.
                    if (Game.bannerTimer <= 0 && !Game.dialogOpen) {
                        StateManager.changeState(23);
                        Game.gameOver = true;
                        return;
                    }
                }
            }
        }

        // A mode toggle sets buttonRefresh; here it is cleared and the card sets swapped. Frame 17
        // on item 54 means unit mode, which shows items 55-102 and hides spell cards 103-132, and
        // otherwise the reverse, with flag 12 set meaning hidden. refreshActionButtons, deferred
        // meanwhile, runs just after.
        if (Game.buttonRefresh > 0) {
            Game.buttonRefresh = -1;
            if (Panel.getSlotValue(8, 54, 7) != 17) {
                for (int i = 55; i <= 102; i++) Panel.setValue(8, i, 12, 1);
                for (int i = 103; i <= 132; i++) Panel.setValue(8, i, 12, 0);
            } else {
                for (int i = 55; i <= 102; i++) Panel.setValue(8, i, 12, 0);
                for (int i = 103; i <= 132; i++) Panel.setValue(8, i, 12, 1);
            }
        }

        if (Game.refreshPending) {
            refreshActionButtons();
            Game.refreshPending = false;
        }

        // Reads HUD items 0-150 of panel 8; -1 means no HUD button was touched, which lets the
        // field branch below run.
        Game.selection = GameScreens.getSlotValue(8, 0, 150);
        // The menu's buttons (26-33) answer only while it is drawn (its key opens it, MenuLogic),
        // and a touch on a button or card is the HUD's: the field deploys nothing under it.
        if (!Game.quickMenuOpen && Game.selection >= 26 && Game.selection <= 33) Game.selection = -1;
        Game.takeTouch(8, Game.quickMenuOpen ? 0 : 34, 150, 0, 0);
        // One tap deploys once: the release of a touch whose hold deployed a troop is spent.
        if (Game.pointerState == 5 && Game.touchSpawned) Game.pointerState = 0;
        if (!MainCanvas.touchHeld) Game.touchSpawned = false;
        // Sets the unit cap for the checks below; the tile check further down still compares with
        // unitCapacity.
        int maxmoney = Game.unitCapacity;
        if (!Stage.isAdvancedMode() && Game.stage == 4) maxmoney = 10;
        // Field input. The block ends with a return, so the HUD switch below runs only when a
        // button was selected, the touch was already handled, or no units remain.
        if (Unit.unitCount > 0 && Game.selection == -1 && !Game.touchHandled) {
            int stock = 0;
            if (Game.selectedUnitType != -1) stock = Inventory.getUnitStock(Game.selectedUnitType) + Stage.getSlotCount(Game.selectedUnitType);
            // The deploy trigger is a special control state, or a held touch or key 11 or 5 on
            // every third frame, so holding repeats deployments. The type must be unlocked, the
            // pointer inside the field, the cooldown over or stock available, and there must be
            // inventory stock or enough health for the cost.
            if (Game.selectedUnitType != -1 && !Game.spellMode
                    && (Controls.isSpecialState() || Controls.isHeld() && MainCanvas.frameCounter % 3 == 0 || (MainCanvas.isKeyHeld(11) || MainCanvas.isKeyHeld(5)) && MainCanvas.frameCounter % 3 == 0)
                    && (Game.unitCooldown <= 0 || stock != 0) && Controls.isInsideField() && isUnlocked(Game.selectedUnitType)
                    && (Inventory.getUnitStock(Game.selectedUnitType) > 0 || Inventory.getUnitStock(Game.selectedUnitType) <= 0 && getHealth() >= getCost(Game.selectedUnitType))) {
                Game.hintVisible = true;
                Game.hintTimer = 2000;
                Game.spawnAllowed = true;
                // On map 3 of an unlocked stage other than 66, the tap is taken but nothing
                // deploys; stage 66 clears the hint and advances.
                if (!Stage.isLocked() && Game.currentMap == 3 && Game.stage != 66)
                    return;
                else if (!Stage.isLocked() && Game.stage == 66) {
                    Game.hint = null;
                    Stage.enterStage(Game.stage + 1);
                }
                // Rechecks the cap and the cost, this time counting stage-slot stock as well.
                if (Game.unitsUsed < maxmoney && (stock > 0 || getHealth() >= getCost(Game.selectedUnitType))) {
                    Unit.setPlacementMode(false);
                    int xx = Game.pointerX;
                    int yy = Game.pointerY;
                    // Converts the pointer from pixels to tile coordinates; a blocked tile shows
                    // message 121 and the grid.
                    xx = Unit.fromTileX(xx);
                    yy = Unit.fromTileY(yy);
                    if (Unit.isBlocked(xx, yy)) {
                        showMessage(121, 0);
                        Unit.setGridActive(true);
                        GameScreens.showScreen(22);
                    } else {
                        // xmoney is how much of the unit cap this type takes (item field 6). The
                        // unit must fit under unitCapacity and go on a buildable, free tile.
                        int xmoney = Inventory.getItemField(Game.selectedUnitType, 6, 0);
                        if (Unit.isBuildable(xx, yy) && !Unit.isOccupied(xx, yy) && Game.unitsUsed + xmoney <= Game.unitCapacity) {
                            // Allows at most 20 deployments per round, so a 21st attempt shows
                            // message 536.
                            if (Game.spawnCount >= 20) {
                                Unit.setGridActive(true);
                                showMessage(536, 0);
                            } else {
                                // A deployment starts the battle and shows the stats panel of
                                // drawMainScreen for 2000 ms; the spawn goes to
                                // StateManager.recordUnitSpawn.
                                Game.spawnCount++;
                                Game.statsTimer = 2000;
                                Game.countdown = 0;
                                Game.battleStarted = true;
                                StateManager.recordUnitSpawn(Unit.spawnUnit(xx, yy, Game.selectedUnitType, 1));
                                Game.unitsUsed += xmoney;
                                Game.spawnedTotal++;
                                // Free stock is spent first from the stage slots, then from the
                                // inventory. Without stock, the cost is taken from health and the
                                // cooldown starts unless noCooldown holds.
                                if (stock > 0) {
                                    if (Stage.getSlotCount(Game.selectedUnitType) > 0)
                                        Stage.adjustSlot(Game.selectedUnitType, -1);
                                    else
                                        Inventory.consumeStock(Game.selectedUnitType, -1);
                                    GameScreens.showScreen(28);
                                } else {
                                    Game.purchasedTotal++;
                                    applyDelta(2, -getCost(Game.selectedUnitType));
                                    if (!Game.noCooldown)
                                        Game.unitCooldownTotal = Game.unitCooldown = getDurationMs(Game.selectedUnitType);
                                    else {
                                        Game.unitCooldown = 0;
                                    }
                                    GameScreens.showScreen(13);
                                }
                                Game.lastUnitType = Game.selectedUnitType;
                                // Remembered so that releasing this hold does not deploy again.
                                Game.touchSpawned = MainCanvas.touchHeld;
                                if (!Stage.isLocked() && Game.stage == 64) {
                                    Game.hint = null;
                                    Stage.enterStage(66);
                                }
                                // The cards are refreshed at once because stock, cap and cooldown
                                // have changed.
                                refreshActionButtons();
                                Stage.clearScene();
                            }
                        } else {
                            if (Game.unitsUsed + xmoney > Game.unitCapacity) {
                                GameScreens.showScreen(22);
                                showMessage(432, 0);
                            } else {
                                Unit.setGridActive(true);
                                GameScreens.showScreen(22);
                                showMessage(121, 0);
                            }
                        }
                    }
                } else {
                    if (Game.unitsUsed >= maxmoney) {
                        showMessage(432, 0);
                        GameScreens.showScreen(22);
                    }
                }
            } else if (Controls.isSelectPressed() && Game.pointerState == 5 && Game.selectedSpell != -1 && Game.spellMode && Game.spellCooldown <= 0) {
                // Spell cast: a select press on release (pointer state 5) in spell mode with the
                // cooldown over. On map 3 of an unlocked stage, only spell 5 is allowed.
                Game.hintVisible = true;
                Game.hintTimer = 2000;
                Game.spawnAllowed = true;
                if (!Stage.isLocked() && Game.currentMap == 3 && Game.selectedSpell != 5) return;
                Game.countdown = 0;
                Game.battleStarted = true;
                int buygold = getCashCost(Game.selectedSpell);
                // A stored charge of the spell is used before health, so the cast fails only with
                // no charge and health below the cost. The cooldown and its two HUD items are set
                // before casting.
                if (getHealth() < buygold && Inventory.getSlotValue(Game.selectedSpell) <= 0) {
                    MainCanvas.log("not enough cash!");
                    GameScreens.showScreen(22);
                } else {
                    if (!Game.noCooldown) {
                        Game.spellCooldown = getMissionDuration(Game.selectedSpell);
                        Panel.setValue(8, 138, 12, 1);
                        Panel.setValue(8, 139, 12, 1);
                    } else
                        Game.spellCooldown = 0;
                    int px = Game.pointerX;
                    int py = Game.pointerY;
                    Unit.castSpell(Unit.fromTileX(px), Unit.fromTileY(py), Game.selectedSpell);
                    Game.spellsUsed++;
                    Game.lastSpell = Game.selectedSpell;
                    if (Inventory.getSlotValue(Game.selectedSpell) > 0)
                        Inventory.addSlotValue(Game.selectedSpell, -1);
                    else
                        applyDelta(2, -buygold);
                    if (!Stage.isLocked() && Game.stage == 64) {
                        Game.hint = null;
                        Stage.enterStage(Game.stage + 1);
                    }
                }
            } else if (Controls.isSelectPressed() && Game.selectedUnitType == -1) {
                // Screen 22 is the feedback for taps that cannot act: no type chosen, a locked or
                // unaffordable type, or a spell still cooling down.
                GameScreens.showScreen(22);
            } else if (Game.selectedUnitType != -1 && !Game.spellMode && Game.pointerState == 5 && Controls.isInsideField()
                    && (!isUnlocked(Game.selectedUnitType) || getHealth() < getCost(Game.selectedUnitType))) {
                GameScreens.showScreen(22);
            } else if (Controls.isSelectPressed() && Game.pointerState == 5 && Game.selectedSpell != -1 && Game.spellMode && Controls.isInsideField() && Game.spellCooldown > 0) {
                GameScreens.showScreen(22);
            }
            return;
        }
        // Handles the HUD buttons of panel 8, reached only when the field branch above did not
        // run.
        switch (Game.selection) {
            // Button 26 pauses: state 10 with paused set.
            case 26:
                GameScreens.resetActiveSlot();
                GameScreens.showScreen(23);
                Game.paused = true;
                StateManager.changeState(10);
                break;

            // Button 28 toggles skip mode (double-speed timers), except on type-13 stages.
            case 28:
                GameScreens.showScreen(28);
                if (!Stage.isStageType(13)) {
                    if (StateManager.isSkipRequested()) {
                        StateManager.setSkipRequested(false);
                    } else {
                        StateManager.setSkipRequested(true);
                    }
                }
                break;

            // Buttons 30 and 32 open the quit dialog in advanced mode, and its answer arrives as
            // dialogClosed at the top of updateGameTick.
            case 30:
            case 32:
                if (!Stage.isAdvancedMode()) break;
                GameScreens.showScreen(28);
                Game.dialogMode = 2;
                Game.showDialog(134, -1, 0, 2);
                Game.dialogOpen = true;
                Game.panelDrawn = false;
                break;

            // Button 51 toggles unit and spell mode. buildMode flips between -1 and 1, and
            // buttonRefresh = 5 makes the next tick swap the card sets. On unlocked stages the
            // toggle is refused on type 13 and stage 60, and it advances the stage on map 3.
            case 51:
                if (!Stage.isLocked()) {
                    if (Stage.isStageType(13) || Game.stage == 60) break;
                    if (Game.currentMap == 3) Stage.enterStage(Game.stage + 1);
                }

                Game.modeToggled = true;
                Game.buildMode *= -1;
                Game.battleStarted = true;
                Game.buttonRefresh = 5;
                if (Game.buildMode == 1) {
                    Game.spellMode = true;
                    Panel.setValue(8, 54, 5, 13);
                    Panel.setValue(8, 54, 7, 8);
                    GameScreens.showScreen(28);
                } else {
                    Game.spellMode = false;
                    Panel.setValue(8, 54, 5, 5);
                    Panel.setValue(8, 54, 7, 17);
                    GameScreens.showScreen(28);
                }
                break;

            default:
                // A tapped card chooses what the next tap on the field deploys (unit card 56 + 6 *
                // type) or casts (spell card 104 + 5 * spell, lying over the hidden unit cards).
                int card = Game.spellMode ? GameScreens.getSlotValue(8, 103, 132) : Game.selection;
                // Card 74 selects unit type 3 and card 114 selects spell 2. A tap on any other
                // item of a card leaves the choice as it was.
                if (!Game.spellMode && card >= 56 && card <= 98 && (card - 56) % 6 == 0)
                    Game.selectedUnitType = (card - 56) / 6;
                else if (Game.spellMode && card >= 104 && card <= 129 && (card - 104) % 5 == 0)
                    Game.selectedSpell = (card - 104) / 5;
                break;
        }
    }

    /**
     * Town HUD on panel 3. Nothing is read while a purchase is active or pending, and the buttons
     * switch state. Afterwards, a selected unit in state 3 that is not busy, with a buy pending
     * and no purchase active, opens its own screen according to its kind.
     */
    public static void handleMenuSelection() {
        Panel.resetLayer(3);
        if (Menu.isPurchaseActive() || Menu.isBuyPending()) {
            Game.selection = -1;
            return;
        }

        Game.selection = GameScreens.getSlotValue(3, 0, 99);
        Core.pressedButton = Game.selection;
        // The buttons drawStatusHud draws take their touch: the town under them leaves it.
        Game.takeTouch(3, 57, 65, 0, 0);
        Game.takeTouch(3, 76, 79, 0, 0);
        if (Game.actionMenuOpen)
            Game.takeTouch(3, 66, 74, 0, 0);

        switch (Game.selection) {
            case 14:
                // Button 14 goes to the pending action (state 26) if one exists; otherwise it
                // starts a quick game, but only when canStartGame holds.
                if (hasPendingAction()) {
                    StateManager.changeState(26);
                    GameScreens.showScreen(23);
                } else if (canStartGame()) {
                    StateManager.changeState(19);
                    Menu.enterTab(0);
                    Game.quickPlay = true;
                    GameScreens.showScreen(23);
                }
                break;

            case 37:
                StateManager.changeState(19);
                Menu.enterTab(3);
                Game.optionsRequested = true;
                GameScreens.showScreen(23);
                break;

            case 70:
                GameScreens.resetActiveSlot();
                GameScreens.showScreen(23);
                StateManager.changeState(10);
                break;

            // Button 72 opens the campaign map in type-13, advanced or stage-56-and-later games,
            // except at stage 58. Capacity, upkeep and max level are refreshed either way, but the
            // state changes only when Progress.canEdit holds.
            case 72:
                if ((Stage.isStageType(13) || Stage.isAdvancedMode() || Game.stage >= 56) && Stage.getStage() != 58) {
                    Game.unitCapacity = Inventory.getCapacity();
                    Game.unitLimit = Inventory.getTotalUpkeep();
                    updateMaxLevel();
                    if (Progress.canEdit()) {
                        Game.placementActive = false;
                        Game.healthBonus = 0;
                        Game.maxBonus = 0;
                        StateManager.changeState(22);
                    }
                    Game.stageParam = Inventory.sumUnitsCount();
                }
                break;

            case 53:
                GameScreens.showScreen(23);
                StateManager.changeState(19);
                // Basic mode opens the menu tab its stage expects: tab 2 for stage 12, and tab 3
                // for stages 28, 34 and 40, with options requested at 28. Other stages and
                // advanced mode open tab 0.
                if (!Stage.isAdvancedMode()) {
                    if (Stage.getStage() == 12)
                        Menu.enterTab(2);
                    else if (Stage.getStage() == 28 || Stage.getStage() == 34 || Stage.getStage() == 40) {
                        Menu.enterTab(3);
                        if (Stage.getStage() == 28) {
                            Game.optionsRequested = true;
                        }
                    } else
                        Menu.enterTab(0);
                } else
                    Menu.enterTab(0);
                break;
            case 57:
                StateManager.changeState(30);
                break;
            case 32:
                StateManager.changeState(19);
                Menu.enterTab(5);
                GameScreens.showScreen(23);
                break;
            // Button 66 starts a replay on type-17 stages and otherwise opens state 31 in advanced
            // mode.
            case 66:
                if (Stage.isStageType(17)) {
                    GameScreens.showScreen(28);
                    StateManager.changeStateDirect(0);
                    Game.replayCounter = 0;
                    StateManager.setupReplayPhase();
                    Game.needsRedraw = false;
                } else if (Stage.isAdvancedMode()) {
                    GameScreens.showScreen(23);
                    StateManager.changeState(31);
                }
                break;
        }

        // Each failing condition returns: no unit, a unit not in state 3, a busy unit, no buy
        // pending, or a purchase active.
        if (Unit.selectedUnit == null) {
            return;
        } else if (!Unit.selectedUnit.hasState(3)) {
            return;
        } else if (Unit.selectedUnit.isBusy()) {
            return;
        } else if (!Menu.isBuyPending()) {
            return;
        } else if (Menu.isPurchaseActive()) {
            return;
        }
        // A tower opens state 20, a hero 21, a mine 29 and a gate 28; at stage 21, picking the
        // target tower advances the stage.
        if (Unit.selectedUnit.isTower()) {
            StateManager.changeState(20);
            Inventory.selectUnit(Unit.selectedUnit);
            if (Stage.getStage() == 21 && Core.stageTarget == Unit.selectedUnit) {
                Stage.enterStage(Game.stage + 1);
            }
        } else if (Unit.selectedUnit.isHero())
            StateManager.changeState(21);
        else if (Unit.selectedUnit.isMine())
            StateManager.changeState(29);
        else if (Unit.selectedUnit.isGate())
            StateManager.changeState(28);
    }

    /**
     * True while any selection is unresolved or any modal part is running: a blocking hint, a
     * stage script, a menu action or transition, an event, or a mode.
     */
    public static boolean hasPendingWork() {
        return Game.selection != -1
                || Game.secondarySelection != -1
                || Game.tertiarySelection != -1
                || Stage.isRunning()
                || (Game.hint != null && Game.hint.isBlocking())
                || Stage.isStageType(0)
                || Menu.isActionPending()
                || Menu.isTransitionPending()
                || Game.eventBusy
                || Stage.isModeOn();
    }

    /**
     * Sound question screen; entering it resets the active slot and forces a redraw.
     */
    static void updateOptionScreen(int action) {
        if (action == 0) {
            GameScreens.resetActiveSlot();
            Game.needsRedraw = true;
        }

        if (action == 1) {
            // Item 3 mutes music and effects, and item 1 sets both to 100 and plays feedback;
            // either one saves slot 1 and goes directly to state 0. Other items do nothing.
            Game.selection = GameScreens.getSlotValue(1, 1, 3);
            if (Game.selection != -1) {
                if (Controls.isSelectPressed()) {
                    switch (Game.selection) {
                        case 3:
                            GameScreens.setMusicVolume(0);
                            GameScreens.setSfxVolume(0);
                            Resources.saveSlot(1);

                            StateManager.changeStateDirect(0);

                            break;
                        case 1:
                            GameScreens.setMusicVolume(100);
                            GameScreens.setSfxVolume(100);
                            GameScreens.showScreen(17);
                            Resources.saveSlot(1);

                            StateManager.changeStateDirect(0);
                            break;
                    }
                }
            }
        }

        if (action == 2) {
            // Draws on a forced redraw or after an interruption, clearing the screen to colour 0
            // first.
            if (Game.needsRedraw || MainCanvas.interrupted) {
                MainCanvas.setColor(0);
                MainCanvas.fillRect(0, 0, MainCanvas.getScreenWidth(),
                        MainCanvas.getScreenHeight());
                Game.drawRange(MainCanvas.graphics, 1, 0, 5, Game.selection, true);
                Game.drawRange(MainCanvas.graphics, 1, 6, 7, Game.selection, true);
            }
        }
    }

    /**
     * Places the toggle knob at x 230 when on and 170 when off, with the caption 16 to its left
     * using frame 34 (on) or 35 (off). Music on puts item 11 at 230 and item 12 at 214.
     */
    static void layoutOptionToggles() {
        int x = 170;
        if (GameScreens.isMusicOn()) {
            x = 230;
            Panel.setValue(10, 12, 11, 34);
        } else {
            Panel.setValue(10, 12, 11, 35);
        }
        Panel.setValue(10, 11, 2, x);
        Panel.setValue(10, 12, 2, x - 16);
        int x1 = 170;
        if (GameScreens.isSfxOn()) {
            x1 = 230;
            Panel.setValue(10, 18, 11, 34);
        } else {
            Panel.setValue(10, 18, 11, 35);
        }
        Panel.setValue(10, 17, 2, x1);
        Panel.setValue(10, 18, 2, x1 - 16);
    }

    static void updateSettingsScreen(int action) {
        // Entering lays out the toggles and a two-item menu: 11 for music and 17 for effects.
        if (action == 0) {
            Game.panelDrawn = false;
            layoutOptionToggles();
            Game.menuColumns = 1;
            Game.menuRow = 0;
            Game.needsRedraw = true;
            Game.secondarySelection = -1;
            Game.menuItems = new int[]{11, 17};
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;
            Game.selectedItem = Game.menuItems[Game.selectedIndex];
        }
        // Leaving records this state in screenHistory[2].
        if (action == 3) {
            Game.screenHistory[2] = Game.currentState;
            GameScreens.clearSlots();
        }
        if (action == 1) {
            Game.selection = GameScreens.getSlotValue(10, 7, 24);
            boolean released = Controls.isSelectPressed();
            // Item 20 on release, or the back key, leaves the screen: it returns to the previous
            // state and saves slot 1.
            if (Game.selection == 20 && released || StateManager.isBackPressed()) {
                StateManager.popAndChangeState();
                Resources.saveSlot(1);
                GameScreens.showScreen(28);
            }
        }
        if (action == 2) {
            // The full panel is drawn once per panelDrawn. Items 9-10 and 15-16 take musicVolume
            // and sfxVolume through GameScreens.startTransition.
            if (!Game.panelDrawn) {
                GameScreens.renderHud();
                Resources.drawFrame(Integer.MIN_VALUE, -1);
                if (Game.language == 1) {
                    Panel.setValue(10, 14, 10, 2);
                }
                Game.drawRange(MainCanvas.graphics, 10, 0, 24, Game.selection, true);
                Game.drawRange(MainCanvas.graphics, 10, 0, 8, Game.selection, true);
                GameScreens.startTransition(10, 9, 10, Game.musicVolume);
                Game.drawRange(MainCanvas.graphics, 10, 11, 14, Game.selection, true);
                GameScreens.startTransition(10, 15, 16, Game.sfxVolume);
                Game.drawRange(MainCanvas.graphics, 10, 17, 23, Game.selection, true);
                Game.drawRange(MainCanvas.graphics, 10, 0, 24, Game.selectedItem, true);
                Panel.drawSlot(MainCanvas.graphics, 10, 24, false, false, 0, 0);
                MainCanvas.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
                Game.panelDrawn = true;
                Game.needsRedraw = false;
            }
            // Language 1 repaints items 13-18 on every draw.
            if (Game.language == 1) {
                Game.drawRange(MainCanvas.graphics, 10, 13, 18, Game.selection, true);
            }
        }
    }

    /**
     * Campaign map of 49 slots with eight panel items each, starting at 2 + 8 * slot, so slot 5
     * owns items 42-49. Items 394-430 are the shared header, detail box and page arrows. Slot i is
     * map i + 2 in the level tables.
     */
    static void updateSlotScreen(int action) {
        int idPanel = 13;
        int speed = 8;

        if (action == 0) {
            Game.slotScreenOpened = true;
            Game.panelDrawn = false;
            GameScreens.resetActiveSlot();
            // Entering blocks the calling thread for 500 ms, and an interrupt is ignored.
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            // With music off, screen 23 gives feedback; with music on, event 3 is queued.
            if (!GameScreens.isMusicOn()) GameScreens.showScreen(23);
            else
                GameScreens.queueEventIfEnabled(3, false);

            Game.selectedSlot = -1;
            Game.placementActive = false;

            // menuItems holds each slot's first item id, so selection and drawing compare item
            // ids.
            Game.menuItems = new int[49];
            for (int i = 0; i < 49; i++) {
                Game.menuItems[i] = 2 + i * speed;
            }
            Game.selectedIndex = 0;

            Game.selectedItem = Game.menuItems[Game.selectedIndex];
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.menuPanel = 13;

            Game.slotPage = 0;
            Controls.setSlotPageIndicator(Game.slotPage);
            Game.slotScroll = 0;

            // Runs last so that its page and scroll adjust the defaults just set.
            selectFirstAvailable();
        }

        if (action == 3) {
            Game.slotScrollX = Game.slotScrollY = 0;
            Panel.resetLayerCopy(idPanel);

            GameScreens.resetActiveSlot();
            GameScreens.clearSlots();
        }

        if (action == 1) {

            if (Progress.isAvailable()) {
                refreshCompletedSlots();
            }
            if (Game.hint != null) {
                Game.hint.update();
                if (!Game.hint.isLoaded())
                    Game.hint = null;
            }

            // With a slot open, only its item 410 is read; otherwise all slot and header items are
            // read.
            if (Game.selectedSlot != -1) {
                Game.selection = GameScreens.getSlotValue(idPanel, 410, 410);
            } else {
                Game.selection = GameScreens.getSlotValue(idPanel, 0, 401);
            }
            int idx;

            for (idx = 0; idx < 49; idx++) {
                int sID = idx * speed + 2;

                // Hidden slots (state 4) and locked slots hide their base item, and locked ones
                // also set frames on their first two items. States 1-3 set the frames for played
                // slots.
                if (Game.slotStates[idx] == 4 || Progress.isLocked(idx)) {
                    Game.hideItem(idPanel, sID);
                    if (Progress.isLocked(idx)) {
                        Panel.setValue(idPanel, sID + 1, 5, 20);
                        Panel.setValue(idPanel, (sID + 1), 7, 1);
                        Panel.setValue(idPanel, sID + 1 - 1, 5, 41);
                        Panel.setValue(idPanel, sID + 1 - 1, 7, 0);
                    }
                } else if (Game.slotStates[idx] == 1 || Game.slotStates[idx] == 2 || Game.slotStates[idx] == 3) {
                    Panel.setValue(idPanel, sID + 1, 5, 20);
                    Panel.setValue(idPanel, (sID + 1), 7, 0);
                    Panel.setValue(idPanel, sID + 1 - 1, 5, 41);
                    Panel.setValue(idPanel, sID + 1 - 1, 7, 99);
                }
            }
            // A running hint takes the frame before any button is handled.
            if (Game.hint != null) return;

            Game.drawHint(Game.slotHint, idPanel, 420);
            // Re-read over the full range, replacing the value read above.
            Game.selection = GameScreens.getSlotValue(idPanel, 0, 430);

            switch (Game.selection) {
                case 410:
                    // Entering slot 3 while it is in state 4 and unit flag 16 is 1 marks
                    // specialPending; this is checked only before the special is unlocked.
                    if (!Game.specialUnlocked) {
                        int idx1 = 3;
                        if (Game.selectedSlot == (idx1) && Game.slotStates[idx1] == 4 && Unit.getFlag(16) == 1)
                            Game.specialPending = true;
                    }
                    // Slot states start at 2, so slot 0 enters state 2.
                    StateManager.changeStateDirect(2 + Game.selectedSlot);
                    Game.selectedSlot = -1;
                    break;
            }

            // Back with a slot open only closes that slot. Back with none open, or item 400 on
            // release, leaves the map.
            if ((Controls.isSelectPressed()) && Game.selection == 400 || StateManager.isBackPressed()) {

                if (!StateManager.isBackPressed() || Game.selectedSlot == -1)
                    StateManager.popAndChangeState();
                else Game.selectedSlot = -1;
            }
            return;
        }

        if (action == 2) {
            // Redraws on request, on the first draw, or on every frame in basic mode. After the
            // first basic-mode draw, the clip is cut to a small rectangle chosen by whether a slot
            // is open.
            if (Game.slotRedraw || !Game.panelDrawn || !Stage.isAdvancedMode()) {
                if (!Stage.isAdvancedMode() && Game.panelDrawn) {
                    if (Game.selectedSlot == -1)
                        MainCanvas.setClip(0, 40, 45, 42);
                    else
                        MainCanvas.setClip(10, 245, 45, 62);
                }
                Game.drawRange(MainCanvas.graphics, idPanel, 0, 0, Game.selection, true);
                int ms = 8;
                for (int i = 0; i < 49; i++) {
                    int sID = i * ms + 2;
                    int sID2 = sID + ms;
                    // A state-5 slot is drawn with the other drawSlotExt flag and its sID+7
                    // element. Other states draw a border whose offset depends on the row range
                    // (slots above 9, 21 or 33), then three empty stars, then lit stars up to the
                    // slot state; state 2 lights sID+3 and sID+4.
                    if (Game.slotStates[i] == 5) {
                        Panel.drawSlotExt(MainCanvas.graphics, idPanel, sID, sID == Game.selectedItem, true, false, Game.slotScroll, 0);
                        Panel.setValue(idPanel, sID + 2, 7, 0);
                        Game.drawElement(idPanel, (sID + 7), Game.slotScroll, 0);
                    } else {
                        Panel.drawSlotExt(MainCanvas.graphics, idPanel, sID, sID == Game.selectedItem, false, false, Game.slotScroll, 0);
                        //border
                        if (i > 33 && (Game.slotStates[i] == 1 || Game.slotStates[i] == 2 || Game.slotStates[i] == 3))
                            Game.drawElement(idPanel, sID + 1, Game.slotScroll + 1, -9);
                        else if (i > 21 && (Game.slotStates[i] == 1 || Game.slotStates[i] == 2 || Game.slotStates[i] == 3))
                            Game.drawElement(idPanel, sID + 1, Game.slotScroll, -1);
                        else if (i > 9 && (Game.slotStates[i] == 1 || Game.slotStates[i] == 2 || Game.slotStates[i] == 3)) {
                            Game.drawElement(idPanel, sID + 1, Game.slotScroll - 1, -1);
                        } else Game.drawElement(idPanel, sID + 1, Game.slotScroll, 0);
                        if (Game.slotStates[i] == 4) Game.drawElement(idPanel, sID + 2, Game.slotScroll, 0);
                        else {
                            Game.drawElement(idPanel, sID + 2, Game.slotScroll, 0);
                            for (int idx = 1; idx <= 3; idx++)
                                Panel.drawSlot(MainCanvas.graphics, idPanel, sID + 2 + idx, true, false, Game.slotScroll, 0);
                            for (int idx = 1; idx <= (Game.slotStates[i]); idx++) {
                                Game.drawElement(idPanel, sID + 2 + idx, Game.slotScroll, 0);
                            }
                        }
                    }
                }
                // Played slots are those in neither state 4 nor state 5; 12 of 49 gives 12 * 100 /
                // 49 = 24%.
                int stCnt = 0;
                int current = Game.selectedIndex;
                for (int idx = 0; idx < 49; idx++) {
                    if (Game.slotStates[idx] != 5 && Game.slotStates[idx] != 4)
                        stCnt++;
                }

                // current * 8 + 8 is item sID + 6 of the selected slot, where its name from
                // getTableTime is written.
                int labelId = current * ms + 8;
                int ft = getTableTime(current + 2);
                Game.drawItem(MainCanvas.graphics, idPanel, 1);
                try {
                    Game.drawText(MainCanvas.graphics, Resources.getLabel(ft), idPanel, labelId, false, Game.slotScroll, 0);
                } catch (Exception e) {
                }

                Game.drawLabel(idPanel, 394);
                int mpercentage = stCnt * 100 / 49;
                GameScreens.startTransition(idPanel, 395, 396, mpercentage);

                GameScreens.drawColumn(MainCanvas.graphics, idPanel, 397, 405, Game.selection, true);
                if (Game.slotStates[current] != 5)
                    Game.drawRange(MainCanvas.graphics, idPanel, 407, 408, Game.selection, true);
                Panel.showText(idPanel, 405);
                String aB = "";

                // Language 11 puts the percent sign first.
                if (Game.language == 11) aB = "%" + mpercentage;
                else aB = mpercentage + "%";
                Game.drawText(MainCanvas.graphics, Game.replaceToken(Resources.getLabel(205), aB), idPanel, 398);

                if (Game.selectedSlot != -1) {
                    GameScreens.drawColumn(MainCanvas.graphics, idPanel, 409, 412, Game.selection, true);
                    ft = getTableTime(Game.selectedSlot + 2);
                    Game.drawText(MainCanvas.graphics, Resources.getLabel(ft), idPanel, 416);

                    boolean hasTimer = false;
                    int d = 0;

                    // A running timer replaces the reward lines: with seconds left the countdown
                    // shows, and otherwise the map's two totals from getTotalBonus are shown.
                    if (Progress.isAvailable()) {
                        d = getSlotRemaining(Game.selectedSlot);
                        if (d > 0) hasTimer = true;
                    }

                    if (hasTimer) //waiting
                    {
                        Panel.showText(idPanel, 428);
                        String aC = Stage.formatValue(d);
                        Game.drawText(MainCanvas.graphics, aC, idPanel, 429);
                    } else {
                        GameScreens.drawColumn(MainCanvas.graphics, idPanel, 413, 418, Game.selection, true);
                        Panel.showText(idPanel, 415);
                        String aD;
                        aD = "" + Controls.formatNumber(getTotalBonus(0, Game.selectedSlot + 2));
                        Game.drawText(MainCanvas.graphics, aD, idPanel, 417);
                        aD = "" + Controls.formatNumber(getTotalBonus(1, Game.selectedSlot + 2));
                        Game.drawText(MainCanvas.graphics, aD, idPanel, 418);
                    }
                    Panel.showText(idPanel, 412);
                    if (!Stage.isAdvancedMode() && Game.stage == 25) {
                        Game.hideItem(idPanel, 419);
                        Game.drawItem(MainCanvas.graphics, idPanel, 419);
                    }
                } else {
                    if (!Stage.isAdvancedMode() && Game.stage == 25) {
                        Game.hideItem(idPanel, 421);
                        Game.drawItem(MainCanvas.graphics, idPanel, 421);
                    }
                }

                Game.drawRange(MainCanvas.graphics, idPanel, 422, 423, Game.selection, true);
                //page
                if (!(Game.stage == 25)) {
                    // The page count rounds up, so 49 items give 5 pages, and the dot shows
                    // selectedIndex / 10.
                    Controls.drawPageDots(
                            Game.selectedIndex / 10,
                            Game.menuItems.length % 10 == 0 ? Game.menuItems.length / 10 : Game.menuItems.length / 10 + 1,
                            0,
                            41);
                    // The next arrow shows on pages 0-3, since (49 - 1) / 10 - 1 = 3, and the
                    // previous arrow shows from page 1 on.
                    if (Game.slotPage <= ((Game.menuItems.length - 1) / 10 - 1)) {
                        Game.drawItem(MainCanvas.graphics, idPanel, 424);
                    }
                    if (Game.slotPage > 0) Game.drawItem(MainCanvas.graphics, idPanel, 426);
                }

                Game.panelDrawn = true;
            }
            int ax, ay;
            ax = 0;
            ay = 0;

            Game.needsRedraw = false;

            // Drawn on each frame outside the panelDrawn guard, so the countdown ticks without a
            // full redraw.
            if (Game.selectedSlot != -1) {
                int d = getSlotRemaining(Game.selectedSlot);
                if (d > 0) {
                    Menu.setClipRect(idPanel, 429);
                    Game.drawLabel(idPanel, 409);
                    String aE = Stage.formatValue(d);
                    Game.drawText(MainCanvas.graphics, aE, idPanel, 429);
                }
            }

            if (Game.selectedSlot == -1) Panel.drawSlot(MainCanvas.graphics, idPanel, 430, false, false, 0, 0);

            if (Game.hint != null) Game.hint.draw();

            return;
        }

        // Resuming forces a full redraw, while pausing only sets paused.
        if (action == 4) {
            Game.slotRedraw = true;
            Game.paused = false;
            Game.panelDrawn = false;
            return;
        }
        if (action == 5) {
            Game.paused = true;
            return;
        }
    }

    /**
     * Screen driven through IgpInitializer. The update step maps the last key to a code (keys 4
     * and 12 give 24, for example) and passes it on; unmapped keys pass 0. A true answer closes
     * the screen and returns to the previous state.
     */
    static void updateDialogScreen(int action) {
        int dialogId = 0;
        if (action == 0) {
            GameScreens.resetActiveSlot();
            if (!Game.dialogHidden) {
                IgpInitializer.setText(Resources.getLabel(36), 0);
                IgpInitializer.open(null, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
            }
        }

        if (action == 1) {
            int keyAct = MainCanvas.getLastKey();
            switch (keyAct) {
                case 4:
                case 12:
                    dialogId = 24;
                    break;
                case 5:
                case 11:
                    dialogId = 25;
                    break;
                case 3:
                case 10:
                    dialogId = 23;
                    break;
                case 2:
                case 14:
                    dialogId = 32;
                    break;
                case 19:
                    dialogId = 26;
                    break;

                case 1:
                case 8:
                    dialogId = 21;
                    break;

            }
            if (IgpInitializer.handleKey(dialogId)) {
                GameScreens.showScreen(28);
                StateManager.popAndChangeState();
                Game.dialogActive = false;
            }
            return;
        }

        if (action == 2) {
            // When the screen is hidden, the game HUD is drawn instead.
            if (Game.dialogHidden)
                GameScreens.renderHud();
            else IgpInitializer.paint(MainCanvas.graphics);
            return;
        }

        if (action == 3) {
            Game.dialogHidden = false;
            return;
        }

        if (action == 4) {
            if (!Game.dialogHidden) IgpInitializer.setPaused(false);
            return;
        }
        if (action == 5) {
            if (!Game.dialogHidden) IgpInitializer.setPaused(true);
            return;
        }
    }

    /**
     * The static part is drawn once per panelDrawn and skipped while a dialog is open. Languages
     * 1, 5 and 16 repaint items 1-2 or 5-6 on every call, with frame 12 when highlighted and 11
     * otherwise.
     */
    static void drawPauseMenu() {
        if (!Game.panelDrawn) GameScreens.renderHud();
        if (!Game.dialogOpen) {
            if (!Game.panelDrawn) {
                Resources.drawFrame(Integer.MIN_VALUE, -1);
                if (Game.language == 1 || Game.language == 5) Panel.setValue(7, 6, 10, 2);
                if (Game.language == 16 || Game.language == 5) Panel.setValue(7, 2, 10, 2);
                // In the compact menu, item 26 is shown only while item 9 is selected.
                if (IgpInitializer.isCompactMenu()) {
                    if (Game.selectedItem == 9) Panel.setValue(7, 26, 12, 0);
                    else Panel.setValue(7, 26, 12, 1);
                    Game.drawRange(MainCanvas.graphics, 7, 0, 27, Game.selectedItem, true);
                } else {
                    Game.drawRange(MainCanvas.graphics, 7, 0, 14, Game.selectedItem, true);
                    Game.drawButtonsAt(MainCanvas.graphics, 7, 19, 20, Game.selectedItem, true, 0, 0);
                    Game.drawRange(MainCanvas.graphics, 7, 15, 27, Game.selectedItem, true);
                }
            }
            if (Game.language == 1 || Game.language == 5) {
                if (Game.selectedItem == 5) Panel.setValue(7, 5, 7, 12);
                else Panel.setValue(7, 5, 7, 11);
                Game.drawLabel(7, 5);
                Panel.showText(7, 6);
            }
            if (Game.language == 16 || Game.language == 5) {
                if (Game.selectedItem == 1) Panel.setValue(7, 1, 7, 12);
                else Panel.setValue(7, 1, 7, 11);
                Game.drawLabel(7, 1);
                Panel.showText(7, 2);
            }
            Game.panelDrawn = true;
        }
    }

    /**
     * In-game menu. Entering builds the item list: the full and compact menu modes add item 9,
     * full mode also adds 3, and extraOption appends 15 in every case. When the menu is not
     * compact, items 9 and 10 move to x = screenWidth << 2, beyond the screen's width.
     */
    static void updatePauseScreen(int action) {
        if (action == 0) {
            GameScreens.clearSlots();
            if (Game.previousState == 14) GameScreens.showScreen(23);
            if (IgpInitializer.isFullMenu()) {
                Panel.setValue(7, 3, 14, 0);
                Panel.setValue(7, 4, 13, 1);
                if (Game.extraOption) Game.menuItems = new int[]{1, 5, 11, 13, 7, 9, 3, 15};
                else Game.menuItems = new int[]{1, 5, 11, 13, 7, 9, 3};
            } else if (IgpInitializer.isCompactMenu()) {
                if (Game.extraOption) Game.menuItems = new int[]{1, 5, 11, 13, 7, 9, 15};
                else Game.menuItems = new int[]{1, 5, 11, 13, 7, 9};
            } else if (Game.extraOption) {
                Game.menuItems = new int[]{1, 5, 11, 13, 7, 15};
            } else {
                Game.menuItems = new int[]{1, 5, 11, 13, 7};
            }
            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;
            Game.selectedItem = Game.menuItems[Game.selectedIndex];
            Panel.setValue(7, 8, 11, 70);
            Panel.setValue(7, 10, 11, 539);
            if (!IgpInitializer.isCompactMenu()) {
                Panel.setValue(7, 9, 2, Game.screenWidth << 2);
                Panel.setValue(7, 10, 2, Game.screenWidth << 2);
            }
            Game.panelDrawn = false;
            Resources.setScrollData(3, Game.menuItems, 9);
            Game.menuColumns = 1;
            Game.menuRow = 0;
            Game.selection = -1;
            Game.needsRedraw = true;
        }
        // Leaving records this state in screenHistory[3] and clears menuDelay.
        if (action == 3) {
            Game.screenHistory[3] = Game.currentState;
            Game.menuDelay = 0;
        }
        if (action == 1) {
            if (Game.dialogClosed) {
                Game.panelDrawn = false;
                Game.dialogClosed = false;
                Game.dialogOpen = false;
                // A yes to dialog 39 exits to the main menu. A yes to dialog 73 wipes the saved
                // data (game RMS, record stores, level table) and reloads through state 4, which
                // returns to state 14 with the pause content; outside gameplay, the round is reset
                // and the map cleared first.
                if (Game.dialogResult == 1 && Game.dialogId == 39) {
                    Game.exitToMenu();
                    Game.needsRedraw = false;
                } else if (Game.dialogResult == 1 && Game.dialogId == 73) {
                    Game.contentState = Game.pauseContent;
                    Game.stateAfterLoading = 14;
                    if (!StateManager.isGameplayActive()) {
                        Game.currentMap = 0;
                        resetRoundState();
                    }
                    GameScreens.resetActiveSlot();
                    Resources.resetGameRms();
                    Resources.deleteRecordStores();
                    Resources.initLevelTable();
                    StateManager.changeState(4);
                }
                // selectedItem is restored from selectedIndex after any dialog.
                Game.selectedItem = Game.menuItems[Game.selectedIndex];
                return;
            }
            if (Menu.isTransitionPending()) {
                Menu.handleMenuSelection();
            } else {
                placeholder();
                // Items 15 and 16 follow extraOption, so they are shown or hidden together with
                // the extra menu entry.
                Panel.setValue(7, 15, 14, Game.extraOption ? 0 : 1);
                Panel.setValue(7, 16, 13, Game.extraOption ? 1 : 0);
                Game.selection = GameScreens.getSlotValue(7, 0, 27);
                switch (Game.selection) {
                    // Item 22 resumes the game.
                    case 22:
                        StateManager.popAndChangeState();
                        GameScreens.showScreen(28);
                        break;
                }
                Game.selection = -1;
                Resources.tickFade(true);
            }
        }
        if (action == 2) {
            // After exiting through dialog 39, nothing more is drawn.
            if (Game.dialogResult == 1 && Game.dialogId == 39) return;
            Game.needsRedraw = false;
            if (MainCanvas.interrupted) {
                Game.selection = -1;
                Game.panelDrawn = false;
            }
            drawPauseMenu();
            if (Menu.isTransitionPending()) Menu.drawDialog2();
        }
        if (action == 4) {
            Game.paused = false;
            Game.panelDrawn = false;
        }
        if (action == 5) {
            Game.paused = true;
        }
    }

    /**
     * Town and battle-field state. Entering sets up whichever one is starting, and the update step
     * routes input to the battle tick, the gameplay menu or the town controls. The draw step
     * paints the HUD only when needsRedraw is set.
     */
    static void updateMainScreen(int action) {
        if (action == 0) {
            Game.tertiarySelection = -1;
            Game.needsRedraw = true;
            if (Game.pendingNotice) {
                StateManager.changeState(26);
                Game.pendingNotice = false;
            }
            StateManager.setReplayMode(false);
            Game.contentState = Game.mainContent;

            if (!Stage.isAdvancedMode() && StateManager.isGameplayActive()) {
                Stage.restartStage();
            }

            // Arriving from loading (state 4) outside active gameplay: a busy game queues event 9
            // or 10, then starts the boss when transitioning and otherwise sets main-unit
            // attributes 22-25 to 1000. A normal game starts the round unless it came from the
            // pause menu (state 10), so resuming keeps the round.
            if (!StateManager.isGameplayActive() && Game.previousState == 4) {
                if (StateManager.isGameBusy()) {
                    GameScreens.queueEventIfEnabled(Resources.randomRange(9, 10), false);
                    if (StateManager.isTransitioning()) {
                        Progress.startBoss();
                    } else {
                        Unit.mainUnit.attributes[25] = 1000;
                        Unit.mainUnit.attributes[23] = 1000;
                        Unit.mainUnit.attributes[24] = 1000;
                        Unit.mainUnit.attributes[22] = 1000;
                    }
                } else if (Game.previousState != 10) {
                    if (Stage.isAdvancedMode()) Game.selectedUnitType = -1;
                    startRound();
                    // Blocks for 100 ms before queuing the event.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    GameScreens.queueEventIfEnabled(Resources.randomRange(9, 10), false);
                }
            }
            Game.frameCounter = 0;
            if (StateManager.isGameQueued() || StateManager.isPendingGameOver()) {
                StateManager.startReplay();
            } else if (StateManager.isTransitioning()) {
                // Boss fights get 5 * 60 * 1000 = 300000 ms.
                Game.bossTimer = 5 * 60 * 1000;
            }
            if (StateManager.isGameplayActive()) {
                // The caps are recomputed and cached for the town, so addHealthBase and
                // addMaxValue see the current units.
                sumSlotValues(0);
                sumSlotValues(1);
                int lVStar = Game.lordSlotCount;
                Progress.initAttackTimer();

                // If the lord slot count is unchanged but a slot is still empty (an attack
                // pending), state 31 is queued.
                if (lVStar == Game.lordSlotCount) {
                    boolean hasEmptyStar = false;
                    int lVStarx = -1;
                    if (Game.lordSlotCount > 0)
                        for (int lvAdd = 0; lvAdd < Game.lordSlotCount; lvAdd++) {
                            lVStarx = Progress.getSlotField(lvAdd, 0);
                            if (lVStarx == 0) {
                                hasEmptyStar = true;
                                break;
                            }
                        }
                    if (hasEmptyStar) {
                        Game.pendingState = 31;
                    }
                }
                if (Game.pendingState != -1) {
                    StateManager.changeState(Game.pendingState);
                    Game.pendingState = -1;
                    Game.needsRedraw = false;
                } else {
                    // Once slot 2 has been played (a state other than 4 or 5), lord attacks turn
                    // on for good. This is saved in slot 20, a hint with a timeout of 5 *
                    // Config.maxRetries is shown, the shield is reset and introStep restarts.
                    if (!Game.lordAttacksEnabled) {
                        if (Game.slotStates[2] != 5 && Game.slotStates[2] != 4) {
                            Game.lordAttacksEnabled = true;
                            Resources.saveSlot(20);
                            Game.hint = new ScrollText();
                            int px = 442;
                            int py = px;
                            int timeout = 5 * Config.maxRetries;
                            Game.hint.init(px, py, timeout);
                            resetShield();
                            Game.introStep = 0;
                        }
                    } else if (Game.introStep == 3) {
                        if (isShieldActive()) {
                            Menu.goToScreen(402);
                            resetShield();
                        }
                        Game.introStep = 0;
                    }
                }
            }
            // Boss life starts at the current unit count.
            if (StateManager.isTransitioning())
                Game.bossLife = Unit.unitCount;

            if (StateManager.isGameplayActive()) {
                Unit.updateAllFacing();
            }

            GameScreens.requestRedraw();

            Game.focusIndex = -1;
            Progress.countAllowed();
            return;
        }

        // Leaving clears the banner, and drops the hint unless the pause menu is next.
        if (action == 3) {
            clearBanner();
            if (Game.currentState != 10)
                Game.hint = null;
            Controls.resetMenuFlags();
            if (Game.currentState != 10)
                Game.hint = null;
            return;
        }

        if (action == 1) {

            // Advanced town play checks the attack timer again each frame; a queued state is
            // entered at once and ends the frame.
            if (StateManager.isGameplayActive() && Stage.isAdvancedMode() && !StateManager.isTransitioning()) {
                Progress.initAttackTimer();
                if (Game.pendingState != -1) {
                    StateManager.changeState(Game.pendingState);
                    Game.pendingState = -1;
                    Game.needsRedraw = false;
                    return;
                }
            }

            // canEraseBuffer stays true unless a menu transition handles input, in which case the
            // frame buffer is kept for it.
            boolean canEraseBuffer = true;
            Game.elapsedTime += MainCanvas.frameTime;
            // frameCounter counts frames only in basic mode while counting is set, and entering
            // the state zeroes it.
            if (!Stage.isAdvancedMode() && Game.counting)
                Game.frameCounter++;

            if (Game.hint != null) {
                Game.hint.update();
                if (!Game.hint.isLoaded()) Game.hint = null;
            }

            // Routes input when no hint is blocking. A busy game goes to the gameplay menu, and a
            // battle (gameplay not active) goes to updateGameTick. The town goes through the first
            // pending handler in order, then checks shield expiry.
            if (isNoDialogActive()) {
                if (StateManager.isGameBusy()) {
                    if (Menu.isTransitionPending()) {
                        canEraseBuffer = false;
                        Menu.handleMenuSelection();
                    } else {
                        StateManager.updateGameplayMenu();
                    }
                } else if (!StateManager.isGameplayActive()) {
                    if (Menu.isTransitionPending()) {
                        Menu.handleMenuSelection();
                        canEraseBuffer = false;
                    }

                    if (isNoDialogActive())
                        updateGameTick();
                } else {
                    if (Menu.isActionPending())
                        Menu.confirmSelection();
                    else if (Menu.isTransitionPending())
                        Menu.handleMenuSelection();
                    else if (Menu.isPurchaseActive())
                        Menu.handleTouchInput();
                    else if (Stage.isRunning())
                        Stage.handleUnitInput();
                    else if (!Stage.isModeOn()) {
                        handleMenuSelection();
                        Menu.handleInput();
                    }
                    checkShieldTimeout();
                }
            }
            if (canEraseBuffer) {
                GameScreens.resetFrame();
            }

            // Back opens screen 471 during a transition, or in the level range, on a mission map
            // or while paused, as long as the level is not ending and no hint is blocking.
            if (StateManager.isBackPressed() && (StateManager.isTransitioning()
                    || (StateManager.isInLevelRange() || StateManager.isMissionMap() || GameScreens.isPaused()) && !StateManager.isLevelEnding()
                    && (Game.hint == null || !Game.hint.isBlocking()))) {
                Menu.goToScreen(471);
            }
            // An interruption pauses into state 10 only when nothing modal or busy is in the way
            // and input is allowed.
            if (MainCanvas.interrupted && isNoDialogActive() && !Menu.isActionPending() && !Menu.isTransitionPending() && !Menu.isPurchaseActive() && !Stage.isRunning() && !Menu.isBuyPending() && !StateManager.isGameBusy() && StateManager.isGameInputAllowed()) {
                GameScreens.resetActiveSlot();
                Game.paused = true;
                StateManager.changeState(10);
            }
            return;
        }

        if (action == 2) {
            // Nothing is drawn in state 19 or without a redraw request.
            if (Game.currentState == 19) return;

            if (!Game.needsRedraw) return;

            GameScreens.renderHud();
            Controls.drawOverlay();
            Controls.drawCursor();

            if (Menu.isTransitionPending()) {
                Menu.drawDialog2();
            }
            if (Game.redrawRequested) Game.redrawRequested = false;
            return;
        }

        if (action == 4) {
            Game.paused = false;
            Game.panelDrawn = false;
            return;
        }
        if (action == 5) {
            Game.paused = true;
            return;
        }

    }

    /**
     * Town HUD on panel 3, skipped during a purchase or while dialog 131 is open. The experience
     * bar is experience * 100 / next cost, so 150 of 600 gives 25, and getNextCost must be
     * non-zero.
     */
    public static void drawStatusHud() {
        int idPanel = 3;
        if (Menu.isPurchaseActive()
                || (Game.dialogOpen && Game.dialogId == 131)) return;
        drawSelectionCursor();
        int hp = Core.experience * 100 / Stage.getNextCost();
        GameScreens.startTransition(idPanel, 4, 5, hp);

        Game.drawLabel(idPanel, 6);
        Game.drawText(MainCanvas.graphics, "" + Game.playerLevel, idPanel, 7);

        Game.drawExperience(MainCanvas.graphics, idPanel, 11);

        Menu.drawCashBar(MainCanvas.graphics, idPanel, 16);
        Menu.drawSecondaryBar(MainCanvas.graphics, idPanel, 22);
        Menu.drawTimerBar(MainCanvas.graphics, idPanel, 28);

        Game.drawRange(MainCanvas.graphics, idPanel, 34, 36, Game.selection, true); //score bar
        String aF;

        // Language 17 writes the score before the rank.
        if (Game.language == 17) aF = "" + getScore() + " / " + getRank();
        else aF = "" + getRank() + " / " + getScore();
        Game.drawText(MainCanvas.graphics, aF, 3, 36);

        int img_id;

        img_id = Game.selection;

        int numStar = Progress.countAllowed();

        // selection is set to selectedItem so that drawRange highlights the keyboard choice.
        Game.selection = Game.selectedItem;
        Panel.setValue(idPanel, 54, 12, 1);

        if (Stage.isStageType(2) && Game.sideMenuOpen)
            Panel.setValue(idPanel, 54, 12, 0);

        // Item 60 is hidden when the count is 0, and shown with the number otherwise.
        if (numStar == 0) {
            Panel.setValue(idPanel, 60, 12, 1);
        }

        Game.drawRange(MainCanvas.graphics, idPanel, 57, 61, Game.selection, true); //#star
        Game.drawLabel(idPanel, 58);

        String aH;

        aH = "" + numStar;

        if (numStar != 0) {
            Panel.setValue(idPanel, 60, 12, 0);
            Game.drawElement(idPanel, 60, 0, 0);
            Game.drawText(MainCanvas.graphics, aH, 3, 61);
        }

        Game.drawRange(MainCanvas.graphics, idPanel, 62, 65, Game.selection, true); //cash

        // Items 67 and 73 start hidden; stage type 17 shows 67 and type 13 shows 73.
        Panel.setValue(idPanel, 73, 12, 1);
        Panel.setValue(idPanel, 67, 12, 1);

        if (!Stage.isAdvancedMode() && !Stage.isStageType(17)) {
        }

        if (Stage.isStageType(17))
            Panel.setValue(idPanel, 67, 12, 0);
        else if (Stage.isStageType(13))
            Panel.setValue(idPanel, 73, 12, 0);

        // The open action menu draws items 66-79, with the flags of 69 and 74 set by stage; the
        // closed menu draws only 76-79.
        if (Game.actionMenuOpen) {
            Game.drawRange(MainCanvas.graphics, idPanel, 66, 67, Game.selection, true);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 69, !Stage.isAdvancedMode() && !Stage.isStageType(17), false, 0, 0);
            Game.drawRange(MainCanvas.graphics, idPanel, 70, 71, Game.selection, true);
            Game.drawRange(MainCanvas.graphics, idPanel, 72, 73, Game.selection, true);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 74, !Stage.isStageType(13) && !Stage.isAdvancedMode() && Game.stage < 56, false, 0, 0);
            Game.drawRange(MainCanvas.graphics, idPanel, 76, 79, Game.selection, true);
        } else {
            Game.drawRange(MainCanvas.graphics, idPanel, 76, 79, Game.selection, true);
        }

        // Picks the label by stage type and menu state. Type 2 follows the side menu (89 closed,
        // 88 open), and types 13 and 17 follow the action menu (91 closed, 90 or 92 open).
        if (Stage.isStageType(2)) {
            if (!Game.sideMenuOpen)
                Game.drawLabel(idPanel, 89);
            else
                Game.drawLabel(idPanel, 88);
        } else if (Stage.isStageType(13)) {
            if (!Game.actionMenuOpen)
                Game.drawLabel(idPanel, 91);
            else
                Game.drawLabel(idPanel, 90);
        } else if (Stage.isStageType(17)) {
            if (!Game.actionMenuOpen)
                Game.drawLabel(idPanel, 91);
            else
                Game.drawLabel(idPanel, 92);
        }
    }

    /**
     * Battle HUD on panel 8. With no redraw requested, a dialog open, or in state 23, it draws
     * nothing and sets needsRedraw, so the next call draws.
     */
    static void drawMainScreen() {
        int idPanel = 8;
        if (!Game.needsRedraw || Game.dialogOpen || Game.currentState == 23) {
            Game.needsRedraw = true;
            return;
        }
        if (Core.stageAnim != null)
            Stage.flushPending();
        drawSelectionCursor();

        int bonusHp = getTotalBonus(0, Game.currentMap);
        int bonusGold = getTotalBonus(1, Game.currentMap);

        // Shows the stats panel for 2000 ms after a deployment: health, and the spawn count
        // against 20, which language 17 writes first.
        if (Game.statsTimer > 0 && Game.battleStarted) {
            Game.drawItem(MainCanvas.graphics, idPanel, 6);
            Game.drawItem(MainCanvas.graphics, idPanel, 7);
            Game.drawText(MainCanvas.graphics, Controls.formatNumber(getHealth()), idPanel, 8);

            int moneyVal = Game.unitCapacity;
            if (!Stage.isAdvancedMode() && Game.stage == 4) moneyVal = 10;

            int mpercentage = 0;
            if (moneyVal > 0) {
                mpercentage = Game.unitsUsed * 100 / moneyVal;
            }

            Game.drawItem(MainCanvas.graphics, idPanel, 22);
            Game.drawItem(MainCanvas.graphics, idPanel, 24);
            String aA1;

            Game.statsTimer -= MainCanvas.frameTime;
            if (Game.language == 17) aA1 = "20" + " / " + Game.spawnCount;
            else aA1 = "" + Game.spawnCount + " / " + 20;
            Game.drawText(MainCanvas.graphics, aA1, idPanel, 25);
        }

        Stage.drawRange(MainCanvas.graphics, 8, 142, 144);
        //notice dialog
        if (Game.noticeVisible)
            Panel.drawSlot(MainCanvas.graphics, idPanel, 145, false, false, 0, 0);

        int ib = Game.selection;
        Game.selection = Game.selectedItem;
        // In the quick menu, item 30's flag follows map 1, and item 31 is drawn instead of 33 on
        // map 1, before the first star, or outside advanced mode.
        if (Game.quickMenuOpen) {
            Game.drawRange(MainCanvas.graphics, idPanel, 26, 27, 26, Game.selectedItem == 26);
            if (!Stage.isAdvancedMode() && Stage.isStageType(13)) {
                Panel.drawSlotExt(MainCanvas.graphics, idPanel, 28, Game.selection == 28, true, false, 0, 0);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 29, true, false, 0, 0);
            } else {
                Game.drawRange(MainCanvas.graphics, idPanel, 28, 29, 28, Game.selection == 28);
            }

            Panel.drawSlotExt(MainCanvas.graphics, idPanel, 30, Game.selection == 30, Game.currentMap == 1, false, 0, 0);
            if (Game.currentMap == 1 || Game.starsEarned < 1 || !Stage.isAdvancedMode())
                Panel.drawSlot(MainCanvas.graphics, idPanel, 31, !Stage.isAdvancedMode(), false, 0, 0);
            else
                Panel.drawSlot(MainCanvas.graphics, idPanel, 33, false, false, 0, 0);
        }

        // The drawSlot flag is set for stars 48, 49 and 50 while starsEarned is below 1, 2 and 3.
        if (Game.starsEarned >= 1) {
            Game.drawRange(MainCanvas.graphics, idPanel, 45, 45, Game.selection, true);
            if (!Stage.isAdvancedMode() && Stage.isStageType(13) && Game.stage == 4)
                Game.drawText(MainCanvas.graphics, "" + Game.killPercent + "%", idPanel, 47, false, 0, 0);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 48, Game.starsEarned < 1, false, 0, 0);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 49, Game.starsEarned < 2, false, 0, 0);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 50, Game.starsEarned < 3, false, 0, 0);

        }

        if (!Stage.isAdvancedMode() && Stage.isStageType(13)) {
            Panel.drawSlotExt(MainCanvas.graphics, idPanel, 51, false, true, false, 0, 0);
            Panel.drawSlot(MainCanvas.graphics, idPanel, 54, true, false, 0, 0);
        } else {
            // When spawning is not allowed, item 53 is drawn in place of 51.
            if (!Game.spawnAllowed) //not allow to use
            {
                Panel.drawSlot(MainCanvas.graphics, idPanel, 53, false, false, 0, 0);
                Game.hideItem(idPanel, 53);

            } else {
                Panel.drawSlotExt(MainCanvas.graphics, idPanel, 51, false, false, false, 0, 0);
            }
            Panel.drawSlot(MainCanvas.graphics, idPanel, 54, false, false, 0, 0);
            Game.drawItem(MainCanvas.graphics, idPanel, 52);
        }

        if (Game.hintVisible || !Stage.isLocked())
            Controls.drawShopList();

        // Shows the percent elapsed: a total of 5000 with 2000 left gives 60. Each paid deployment
        // sets unitCooldownTotal.
        if (Game.unitCooldown > 0 && !Game.spellMode) Game.drawProgressBar(idPanel, 133, 134, 100 - Game.unitCooldown * 100 / Game.unitCooldownTotal, 0, 0);

        if (Game.hintVisible || !Stage.isLocked())
            Controls.drawItemList();

        // Uses the duration of lastSpell, the spell whose cast set the cooldown.
        if (Game.spellCooldown > 0 && Game.spellMode) {
            int duration = getMissionDuration(Game.lastSpell);
            Game.drawProgressBar(idPanel, 135, 136, 100 - Game.spellCooldown * 100 / duration, 0, 0);
        }

        if (Game.tipTimer > 0 && Game.tipIndex != -1 && Game.spellMode) {
            if (Stage.isLocked()) {
                int ft = getUpgradeCost(Game.tipIndex);
                Menu.drawTextBox(MainCanvas.graphics, Resources.getLabel(ft), Game.fonts[0], 131, 100, 3, 225);
            }
        }

        // Before the battle, the free capacity (cap minus stored) is compared with the map's
        // reward totals, and box 146 shows the free amounts for whichever falls short. If neither
        // falls short, basic mode outside the quick menu shows tip 140.
        if (!Game.battleStarted) {
            if ((sumSlotValues(0) - getHealthBase()) < bonusHp && (sumSlotValues(1) - getMaxValue()) < bonusGold) {
                Panel.drawSlot(MainCanvas.graphics, idPanel, 146, true, false, 0, 0);
                int offset = 50;
                Panel.setValue(8, 149, 7, 7);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 149, false, false, offset, 0);

                Game.drawText(MainCanvas.graphics, "" + Controls.formatNumber(sumSlotValues(0) - getHealthBase()) + "", idPanel, 150, false, offset, 0);
                Panel.setValue(8, 149, 7, 6);
                Game.drawText(MainCanvas.graphics, "" + Controls.formatNumber(sumSlotValues(1) - getMaxValue()) + "", idPanel, 150, false, -offset, 0);

                Panel.showText(idPanel, 148);
                Panel.showText(idPanel, 147);

            } else if ((sumSlotValues(0) - getHealthBase()) < bonusHp) {
                Panel.setValue(8, 149, 7, 7);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 146, true, false, 0, 0);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 149, false, false, 0, 0);

                Game.drawText(MainCanvas.graphics, "" + Controls.formatNumber(sumSlotValues(0) - getHealthBase()) + "", idPanel, 150, false, 0, 0);
                Panel.showText(idPanel, 148);
                Panel.showText(idPanel, 147);

            } else if ((sumSlotValues(1) - getMaxValue()) < bonusGold) {
                Panel.setValue(8, 149, 7, 6);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 146, true, false, 0, 0);
                Panel.drawSlot(MainCanvas.graphics, idPanel, 149, false, false, 0, 0);

                Game.drawText(MainCanvas.graphics, "" + Controls.formatNumber(sumSlotValues(1) - getMaxValue()) + "", idPanel, 150, false, 0, 0);
                Panel.showText(idPanel, 148);
                Panel.showText(idPanel, 147);

            } else {
                short xx1 = Panel.getSlotValue(idPanel, 146, 2);
                int y1 = Panel.getSlotValue(idPanel, 146, 3) + 12;
                if (!Game.quickMenuOpen && !Stage.isAdvancedMode())
                    Menu.drawTextBox(MainCanvas.graphics, Resources.getLabel(140), Game.fonts[4], xx1 + 110, y1 + 75, 3, 200);
            }
        }

        // Basic stage 4 stops here, since its percent was drawn above.
        if (!Stage.isAdvancedMode() && Game.stage == 4) return;
        if (Game.starsEarned >= 1) {

            if (Game.language == 11)
                Game.drawText(MainCanvas.graphics, "%" + Game.killPercent, idPanel, 47);
            else
                Game.drawText(MainCanvas.graphics, "" + Game.killPercent + "%", idPanel, 47);
        }

        // Unlocked stages 62, 63, 65 and 66 each draw their own marker item.
        if (!Stage.isLocked()) {
            switch (Game.stage) {
                case 62:
                    Panel.drawSlot(MainCanvas.graphics, idPanel, 137, false, false, 0, 0);
                    break;
                case 63:
                    Panel.drawSlot(MainCanvas.graphics, idPanel, 140, false, false, 0, 0);
                    break;
                case 65:
                    Panel.drawSlot(MainCanvas.graphics, idPanel, 137, false, false, 0, 0);
                    break;
                case 66:
                    Panel.drawSlot(MainCanvas.graphics, idPanel, 141, false, false, 0, 0);
                    break;
            }
        }

        Menu.drawActionPanel();

        // The saved selection is put back, except on type-13 stages.
        if (!Stage.isStageType(13)) Game.selection = ib;
    }

    /**
     * Clock menu on panel 20. The update step runs the adjust dialog only while it is open. The
     * draw step paints the menu once per panelDrawn, and with the dialog open it redraws on every
     * call with hours and minutes: 5400000 ms shows 1 and 30.
     */
    static void updateTimerScreen(int action) {
        int idPanel = 20;
        if (action == 0) {
            Game.timerSelection = -1;
            Game.needsRedraw = true;
            Game.panelDrawn = false;
            Game.menuItems = new int[]{1, 7, 5, 17, 19, 21, 9, 23, 11, 13, 3, 15, 25, 27, 29, 31, 33, 35, 37, 39};

            Game.lastItemIndex = Game.menuItems.length - 1;
            Game.selectedIndex = 0;

            Game.selectedItem = Game.menuItems[Game.selectedIndex];
        }

        if (action == 3) {
            Game.selection = -1;
            Game.secondarySelection = -1;
        }

        if (action == 1) {
            if (Game.timerOpen) {
                adjustTimer();
                return;
            }
        }

        if (action == 2) {
            if (!Game.panelDrawn) {
                GameScreens.renderHud();
                Resources.drawFrame(Integer.MIN_VALUE, -1);
                if (!Game.timerOpen)
                    Game.drawRange(MainCanvas.graphics, idPanel, 0, 40, Game.selectedItem, true); //menu
                Game.drawRange(MainCanvas.graphics, idPanel, 41, 44, Game.selectedItem, true); //menu

                if (Game.timerOpen) {

                    Resources.drawFrame(Integer.MIN_VALUE, -1);
                    Game.drawRange(MainCanvas.graphics, idPanel, 45, 52, Game.selection, true);
                    Game.drawRange(MainCanvas.graphics, idPanel, 53, 54, Game.selection, true);
                    // The minus-hour item is drawn disabled below one hour, and the minus-minute
                    // item below one minute.
                    if (Game.timerValue < 60 * 60000) {
                        Game.drawDisabled(idPanel, 55, false, true);
                        Game.drawLabel(idPanel, 56);
                    } else
                        GameScreens.drawColumn(MainCanvas.graphics, idPanel, 55, 56, Game.selection, true);

                    if (Game.timerValue < 60000) {
                        Game.drawDisabled(idPanel, 59, false, true);
                        Game.drawLabel(idPanel, 60);
                    } else
                        GameScreens.drawColumn(MainCanvas.graphics, idPanel, 59, 60, Game.selection, true);
                    GameScreens.drawColumn(MainCanvas.graphics, idPanel, 57, 58, Game.selection, true);
                    int hr = Game.timerValue / (60 * 60 * 1000),
                            min = (Game.timerValue - hr * 60 * 60 * 1000) / (60 * 1000);
                    Game.drawText(MainCanvas.graphics, hr + "", idPanel, 50);
                    Game.drawText(MainCanvas.graphics, min + "", idPanel, 52);
                    return;

                } else {
                    Game.panelDrawn = true;
                }
            }
        }

        if (action == 4) {
            Game.needsRedraw = true;
        }
        return;
    }

    /**
     * Item 47 closes the dialog and adds the value to timerTotal, and 53 adds an hour. Item 55
     * takes an hour off only when the value is strictly above one, so exactly 3600000 stays. Item
     * 57 adds a minute, and 59 takes one off, floored at 0.
     */
    public static void adjustTimer() {
        Game.selection = GameScreens.getSlotValue(20, 47, 60);
        if (Controls.isSelectPressed()) {
            switch (Game.selection) {
                case 47: //close
                    Game.timerOpen = false;
                    Game.timerTotal += Game.timerValue;
                    Game.timerValue = 0;
                    break;
                case 53:
                    Game.timerValue += 60 * 60000;
                    break;
                case 55:
                    if (Game.timerValue > 60 * 60000) {
                        Game.timerValue -= 60 * 60000;
                    }
                    break;
                case 57:
                    Game.timerValue += 60000;
                    break;
                case 59:
                    Game.timerValue -= 60000;
                    if (Game.timerValue < 0) Game.timerValue = 0;
                    break;
            }
        }
    }

    /**
     * On type-6 stages, a marker is drawn one and a half tiles from the target along its facing: a
     * tile width of 32 and facing 1 give x + 48, and y moves the opposite way.
     */
    public static void drawSelectionCursor() {
        if (Stage.isStageType(6)) {
            int x;
            int y;
            int w = Unit.tileWidth();
            int h = Unit.tileHeight();
            Core.stageTarget.syncTile();
            x = Core.stageTarget.posX;
            y = Core.stageTarget.posY;
            Game.drawElement(3, 93, x + Core.stageTarget.facing() * w * 3 / 2 - 0, y - Core.stageTarget.facing() * h * 3 / 2);
        }
    }

    /**
     * Counts the player's units of kind 0 (isKindA) or kind 1 (isKindB), for the kind limits.
     */
    static int countOfKind(int kind) {
        int count = 0;
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            // Counts team-3 units; any kind other than 0 counts isKindB.
            if (unit.team == 3 && (kind == 0 ? unit.isKindA() : unit.isKindB())) count++;
        }
        return count;
    }
    /**
     * Adds to resource types 0 and 1 at once, as applyDelta does for each.
     */
    static void addResources(int amount0, int amount1) {
        // Each applyDelta call saves slot 4 in advanced mode, so this saves twice.
        applyDelta(0, amount0);
        applyDelta(1, amount1);
    }
    /**
     * Saves the player's record before a battle takes the game away from the town.
     */
    static void saveState() { SaveManager.backupRecord(); }
    /**
     * Tutorial stage 2 begins with the town's side menu (the shop's, MenuLogic's pressed action 7)
     * closed; other type 13 stages hand the game back to the player.
     */
    static void beginIntro() { Game.sideMenuOpen = false; }

    /**
     * The state handlers GameFlowController.dispatchStateMessage calls. Each passes the message
     * (0 enter, 1 update, 2 draw, 3 leave, 4 resume, 5 pause) to the state's body: 3 the sound
     * question, 10 the in-game menu, 11 options, 14 the town or battle field, 18 the "more games"
     * screen (menu item 9), 22 the campaign map, 25 the clock menu (menu item 15).
     */
    static void handleSoundQuestionMessage(int action) { updateOptionScreen(action); }
    static void handleState10Message(int action) { updatePauseScreen(action); }
    static void handleState11Message(int action) { updateSettingsScreen(action); }
    static void handleGameplayMessage(int action) { updateMainScreen(action); }
    static void handleState18Message(int action) { updateDialogScreen(action); }
    static void handleState22Message(int action) { updateSlotScreen(action); }
    static void handleState25Message(int action) { updateTimerScreen(action); }
    /**
     * No screen of the game enters state 13, and no body is left for it.
     */
    static void handleState13Message(int action) { }
}
