/*
 * Runs the bodies of several game states, each a method that a dispatcher calls with a message
 * number, plus the sound queue, the camera, the field and HUD drawing, and the sprite tables. All
 * shared state lives in Game's static fields. Sound ids 0 to 10 are primary, scaled by the music
 * volume, and ids 11 to 40 are extra, scaled by the sfx volume; both go through player 0.
 * onPhaseEnter is the result screen: it scores and saves the stage when entered, takes the accept
 * button on update, and counts up the scores when drawn. setCameraTarget and updateTouch feed
 * moveCamera, and updateCamera turns the camera position into viewRect on each world frame.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreens
{
    static void queueEvent(int snd, boolean immediate)
    {
        // Nothing is queued while the current state is 4, and a negative id is ignored too.
        if (Game.currentState == 4)
        {
            return;
        }

        if (snd >= 0)
        {
            if (Game.currentState == 18)
            {
                return;
            }

            // Extra sounds are capped at three concurrent copies per id. countSlotsOf counts an
            // entry only while player 0 plays that id.
            if (isExtraSlot(snd) && countSlotsOf(snd) >= 3)
            {
                return;
            }

            Sound.resetIfStopped();

            // Player 0 plays one sound at a time. A primary id is dropped while another primary id
            // plays, but it cuts in over an extra sound: if 12 is playing, a request for 3 passes,
            // and if 3 is playing, a request for 5 is dropped. An extra id is dropped while
            // anything plays.
            if (Sound.isPlaying(0))
            {
                if (snd < 11 && Sound.currentSound < 11)
                {
                    return;
                }
                else if (snd >= 11)
                {
                    return;
                }
            }

            // The third argument is 0 when immediate is set and 1 otherwise. The volume comes from
            // getSlotScore and the last argument from the getSlotSize table.
            Sound.playAsync(0, snd, immediate ? 0 : 1, getSlotScore(snd), getSlotSize(snd));
            // soundStartTimes is indexed by the sound id, so it needs an entry for every id up to
            // 40.
            setSlotColor(snd);
        }
    }

    /**
     * Body of the result screen for every message, not only entry. Phase 0 scores the stage and
     * records stars, progress and gold. Phase 1 takes the accept button, phase 2 draws and
     * animates the counters, and phase 3 resets the round.
     */
    static void onPhaseEnter(int phase) throws InterruptedException
    {
        if (phase == 0)
        {
            if (Game.starsEarned > 0)
            {
                fireEvent(23);

            }

            // With frozen cleared, the next draw (phase 2) repaints the whole screen once before
            // it freezes again.
            Game.frozen = false;

            if (GameState.isReplayActive())
            {

                GameState.saveReplayData();
                GameState.clearDrawFlag();

            }

            // Map 3 inside the level range moves a tutorial that is not locked and is at stage 66
            // or below to stage 67.
            if (!Tutorial.isLocked() && Core.stage <= 66 && GameState.isInLevelRange() && Game.currentMap == 3)
            {
                Tutorial.enterStage(67);
            }

            // firstClearPending is cleared right after use, so the slot-5 decrement happens once
            // per pending first clear.
            if (GameState.isInLevelRange() && Game.currentMap == 3 && Game.firstClearPending)
            {
                BattleTownLogic.addSlotValue(5, -1);
                Game.firstClearPending = false;
            }

            if (!Tutorial.isAdvancedMode() && Tutorial.isStageType(13) && Core.stage == 4)
            {
                BattleTownLogic.consumeStock(0, -10);
            }

            Layout.setValue(16, 0, 11, Game.starsEarned > 0 ? 122 : 123);

            if (!Game.retryHintSeen && Game.starsEarned < 3)
            {
                Game.showRetryHint = true;
            }

            Game.menuStep = 1;
            Game.selectedIndex = 0;
            Game.selectedButton = -1;
            Game.needsRedraw = true;
            // Adds this round's progress and spent totals into the running values kept by
            // GameLogic.
            GameLogic.applyDelta(0, Game.progress);
            GameLogic.applyDelta(1, Game.spent);

            if (!Tutorial.isAdvancedMode() && Tutorial.isStageType(13))
            {
                // A winning title (122) in tutorial stage type 13 moves on to the next tutorial
                // stage and unlocks two achievements. A loss sends tutorial stage 4 to stage 0 and
                // any other stage to 25.
                if (Layout.getSlotValue(16, 0, 11) == 122)
                {
                    Tutorial.enterStage(Core.stage + 1);
                    Util.unlockAchievement(7);
                    Util.unlockAchievement(4);

                }
                else
                {
                    if (Core.stage == 4)
                    {
                        Tutorial.enterStage(0);
                    }
                    else
                    {
                        Tutorial.enterStage(25);
                    }
                }
            }

            // In a lord battle the gold pays by stars: (10 + 5 * (stars - 1)) * goldMultiplier.
            // For 3 stars and multiplier 2 that is (10 + 10) * 2 = 40, for 1 star it is 10 * 2 =
            // 20, and 0 stars still yields 5 * 2 = 10.
            if (isPaused())
            {
                Game.goldReward = (10 + (5 * (Game.starsEarned - 1))) * Game.goldMultiplier;
            }
            else if (!GameState.isMissionMap() && Game.starsEarned > 0)
            {
                // Outside lord battles and mission maps, a win pays the fixed cost from
                // GameLogic's table for the map.
                Game.goldReward = GameLogic.getTableCost(Game.currentMap);
            }

            if (Game.starsEarned > 0)
            {

                int k;
                if (isPaused() == false && Game.currentMap >= 2)
                {

                    // Maps from 2 upward map to stage entries at index map - 2. In slotStates, 1
                    // to 3 are the best stars, 4 is unlocked but not yet cleared, and 5 is locked.
                    k = Game.currentMap - 2;

                    if (Game.slotStates[k] != 5)
                    {
                        // Only a stage that was not cleared yet, or a result that beats the stored
                        // stars, feeds the star total in Progress slot 7.
                        if (Game.slotStates[k] > Game.maxRewardedStars || (Game.slotStates[k] <= Game.maxRewardedStars && Game.slotStates[k] < Game.starsEarned))
                        {
                            int diff = 0;

                            if (Game.slotStates[k] > Game.maxRewardedStars)
                            {
                                // An entry above maxRewardedStars, such as 4 for an uncleared
                                // stage, adds maxRewardedStars itself, whatever the number of
                                // stars earned.
                                diff = Game.maxRewardedStars;
                            }
                            else
                            {
                                // For a stage Progress marks as locked, the diff counts only if a
                                // lord slot points at this stage with field 0 equal to 1 or 2. It
                                // is measured against cellStates, which is raised at once, so the
                                // same stars are not paid twice.
                                if (Progress.isLocked(k))
                                {
                                    boolean hasUpgradeSlot = false;

                                    for (int i = 0; i < Game.lordSlotCount; i++)
                                    {
                                        int mp = Progress.getSlotField(i, 3);
                                        int ms = Progress.getSlotField(i, 0);
                                        if (mp == k && (ms == 1 || ms == 2))
                                        {
                                            hasUpgradeSlot = true;
                                            break;
                                        }
                                    }

                                    if (hasUpgradeSlot)
                                    {
                                        if (Game.cellStates[k] < Game.starsEarned)
                                        {
                                            diff = Game.starsEarned - Game.cellStates[k];
                                            Game.cellStates[k] = (byte) Game.starsEarned;
                                        }
                                    }
                                }
                                else
                                {
                                    // For example, a stored 1 and an earned 3 give a diff of 2.
                                    if (Game.slotStates[k] >= 0 && Game.slotStates[k] <= Game.maxRewardedStars && Game.slotStates[k] < Game.starsEarned)
                                    {
                                        diff = Game.starsEarned - Game.slotStates[k];
                                    }
                                }
                            }

                            if (diff > 0)
                            {
                                Progress.addSlotValue(7, diff);
                            }
                        }
                    }
                    else
                    {
                        boolean rCapt = Progress.isSelectionReady();
                    }

                }

                if (GameState.isInLevelRange())
                {

                    int lastStageId = Game.currentMap - 2;
                    if (Game.slotStates[lastStageId] != 5)
                    {

                        // Records the 1-based stage number in Progress slots 11 to 14 wherever it
                        // is higher than their stored value, so those slots only grow.
                        int eStar = lastStageId + 1;
                        for (k = 11; k <= 14; k++)
                        {
                            if (eStar > Progress.getSlotValue2(k, 1))
                            {
                                Progress.setSlotValue2(k, eStar);
                            }
                        }
                    }
                }
            }

            if (GameState.isInLevelRange())
            {
                // Without a ready selection, the result goes to the first lord slot whose field 3
                // is this stage. That slot takes the stars and completes its mission, and the
                // break stops at one match.
                if (!Progress.isSelectionReady())
                {

                    for (int i = 0; i < Game.lordSlotCount; i++)
                    {

                        int mpId = Progress.getSlotField(i, 3);
                        if (mpId == Game.currentMap - 2)
                        {
                            Game.slotStates[mpId] = (byte) Game.starsEarned;
                            if (Game.cellStates[mpId] < Game.starsEarned)
                            {
                                Game.cellStates[mpId] = (byte) Game.starsEarned;
                            }
                            Progress.completeMission(i);
                            break;
                        }
                    }
                }
                else
                {
                    // The lord slot fought is the one the lord list (LevelLoader.handleMenuInput)
                    // began it from.
                    int mpTemp = Progress.getSlotField(Game.selectedSlot, 3);
                    // A negative stage index in the selected slot is skipped, as are locked (5)
                    // and uncleared (4) entries. The mission is completed even then.
                    if (mpTemp >= 0 && Game.slotStates[mpTemp] != 5 && Game.slotStates[mpTemp] != 4)
                    {
                        Game.slotStates[mpTemp] = (byte) Game.starsEarned;
                        if (Game.cellStates[mpTemp] < Game.starsEarned)
                        {
                            Game.cellStates[mpTemp] = (byte) Game.starsEarned;
                        }
                    }

                    // Clearing the flag here ends the lord battle, so isPaused reads false from
                    // this point on.
                    Game.lordBattleStarted = false;
                    Progress.completeMission(Game.selectedSlot);
                }

                int k = Game.currentMap - 2;
                if (Game.slotStates[k] != 5)
                {
                    // The check reads the stars stored before this result. When rewards are not
                    // repeatable, replaying a stage that already has 1 to 3 stars pays no gold.
                    if (!Progress.isRewardRepeatable() && Game.slotStates[k] >= 1 && Game.slotStates[k] <= 3)
                    {
                        Game.goldReward = 0;
                    }

                    // A loss on an uncleared stage (4) stores 0 here. A later win counts as an
                    // improvement because 0 is below any earned stars.
                    if (Game.slotStates[k] == 4 || Game.slotStates[k] < Game.starsEarned)
                    {

                        // Entry 48 is the last of the 49 stage entries. Its first star, when
                        // cellStates is still 0 or less, sends the accept button to state 37
                        // instead of state 0.
                        if (k == 48 && Game.starsEarned > 0 && Game.cellStates[k] <= 0)
                        {
                            Game.heroUnlockPending = true;
                        }

                        Game.slotStates[k] = (byte) Game.starsEarned;
                        if (Game.cellStates[k] < Game.starsEarned)
                        {
                            Game.cellStates[k] = (byte) Game.starsEarned;
                        }
                    }

                    // a cleared stage unlocks the next locked one
                    int nextId = k + 1;
                    if (nextId < 49 && Game.slotStates[nextId] == 5 && Game.starsEarned >= 1)
                    {
                        Game.slotStates[nextId] = 4;
                    }

                    if (Progress.hasBonus())
                    {

                        int naGet = GameLogic.getStoredValue(0, Game.currentMap);
                        int ngGet = GameLogic.getStoredValue(1, Game.currentMap);
                        int njGet = GameLogic.getSlotRemaining(k);
                        // The bonus timer starts only when both stored values for the map are 0 or
                        // less and the entry's remaining time is negative.
                        if (naGet <= 0 && ngGet <= 0 && njGet < 0)
                        {
                            GameLogic.startSlotTimer(k, (int) Progress.getBonus());
                        }
                    }
                }

                // Progress is saved after every stage update above, so the save holds the new
                // stars and unlocks.
                Progress.saveProgress();
                Util.unlockAchievement(10);

            }

            if (!GameState.isMissionMap() && !GameState.isInLevelRange() && (isPaused()))
            {
            }

            // Stops player 0 so the win or lose tune below is not dropped by queueEvent's rule
            // against primary-over-primary.
            resetActiveSlot();

            // Blocks the calling thread for 200 ms, which is why the method declares
            // InterruptedException.
            Thread.sleep(200L);

            Game.resultPending = false;
            Game.continueUsed = false;
            // Continuing is offered only after a win outside mission maps. continueUsed is reset
            // so it can be used once.
            Game.canContinue = (Game.starsEarned > 0 && !GameState.isMissionMap()) ? true : false;
            if (Game.starsEarned > 0)
            {
                queueEventIfEnabled(1, false);

            }
            else
            {
                queueEventIfEnabled(0, false);
                // A loss in which every unit used was also lost pays no gold.
                if (Game.unitsUsed - Actor.lostCount <= 0)
                {
                    Game.goldReward = 0;
                }

            }
        }

        if (phase == 3)
        {
            // Leaving keeps the frame time in savedTimes[3], and resetLayerCopy(16) drops changes
            // made to the result layout.
            Game.savedTimes[3] = Game.frameTime;
            Game.resultTimer = 0;
            GameLogic.resetRoundState();
            Layout.resetLayerCopy(16);
        }

        if (phase == 1)
        {

            // The highlighted button is read from the layout: from cell (18, 18) in the compact
            // result, otherwise from cell (0, 36).
            if (Progress.isCompactResult())
            {
                Game.selectedButton = Game.readLayout(16, 18, 18, 0, 0);
            }
            else
            {
                Game.selectedButton = getSlotValue(16, 0, 36);
            }
            boolean pressed = Input.isSelectPressed();

            // The select key always acts as button 18, the accept button, whatever the layout
            // reported.
            if (Input.isSelectPressed())
            {
                pressed = true;
                Game.selectedButton = 18;
            }
            // While a transition is pending, input goes to the popup and the result buttons are
            // ignored for that frame.
            if (Popups.isTransitionPending())
            {
                Game.selectedButton = -1;
                pressed = false;
                Popups.handleMenuSelection();
            }

            if (pressed && Game.selectedButton != -1)
            {
                switch (Game.selectedButton)
                {
                    case 18:
                        fireEvent(16);
                        Game.countFinished = true;
                        // The screen changes only when Tutorial.addProgress returns false for the
                        // gold reward. A pending hero unlock leads to state 37.
                        if (!Tutorial.addProgress(Game.goldReward))
                        {
                            if (Game.heroUnlockPending)
                            {
                                GameState.changeState(37);
                            }
                            else
                            {
                                GameState.changeStateDirect(0);
                            }

                        }
                        break;
                    default:
                }
                Game.selectedButton = -1;
            }

            // countFinished, set by the accept button or by a counter landing in phase 2, is
            // consumed here, and it also ends countRunning.
            if (Game.countFinished)
            {
                Game.countRunning = false;
                Game.countFinished = false;
            }
        }

        if (phase == 2)
        {
            // The full screen is drawn only on the first draw after entry. Later frames redraw
            // just the strip clipped at (35, 58, 276, 14) and the counters.
            if (Game.frozen == false)
            {
                renderHud();

                Sprite viTemp = Game.fonts[1];
                Util.drawFrame(-2147483648, -1);
                String stageId = Util.getLabel(Layout.getSlotValue(16, 0, 11));

                Game.drawTextAt(GameCanvas.graphics, stageId, 16, 0, false, 0, 0);

                Game.drawButtons(GameCanvas.graphics, 16, 1, 15, Game.selectedButton, true);

                if (!Progress.isCompactResult())
                {
                    // The continue slot is drawn disabled when continuing is not allowed or
                    // already used. It is highlighted only when it is enabled and selected (button
                    // 16).
                    boolean quitCsQa = !Game.canContinue || Game.continueUsed;
                    boolean quitCsQb = Game.selectedButton == 16 && quitCsQa == false;
                    Layout.drawSlotExt(GameCanvas.graphics, 16, 16, quitCsQb, quitCsQa, false, 0, 0);
                    Layout.drawIcon(16, 17);
                }
                else
                {
                }

                int isSelectState = 0;
                Game.drawButtonRange(GameCanvas.graphics, 16, 18, 20, Game.selectedButton, true, isSelectState, 0);
            }
            if (Game.frozen)
            {
                GameCanvas.setClip(35, 58, 276, 14);
                Game.drawItem(GameCanvas.graphics, 16, 2);
                Popups.saveTimestamps();
            }

            Game.frozen = true;
            Game.needsRedraw = false;

            int isSelectState = 0;
            Game.fonts[1].setPalette(4);

            // per-frame increments of the counting animation
            int i, j, k, d;
            // Each counter steps by its target divided by Units.baseValue, with at least 1 per
            // frame. With progress 500 and baseValue 50, the kill score rises 10 per frame and
            // lands after 50 frames.
            i = Game.progress / (1 * Units.baseValue);
            j = Game.spent / (1 * Units.baseValue);
            k = Game.goldReward / (1 * Units.baseValue);
            d = Game.bonusScore / (1 * Units.baseValue);
            if (i <= 0)
            {
                i = 1;
            }

            if (j <= 0)
            {
                j = 1;
            }

            if (k <= 0)
            {
                k = 1;
            }

            if (d <= 0)
            {
                d = 1;
            }

            // Any input skips the animation: the shown values jump to their targets and the stars
            // appear on this frame.
            if (isInputActive() && !Game.countDone)
            {
                Game.shownKillScore = Game.progress;
                Game.shownGoldReward = Game.goldReward;
                Game.shownTimeScore = Game.spent;
                Game.countDone = true;
                Game.countFinished = true;
            }
            // The test runs before this frame's increments, so countDone turns true one frame
            // after the last counter lands.
            if (Game.shownGoldReward >= Game.goldReward && Game.shownKillScore >= Game.progress && Game.shownTimeScore >= Game.spent && Game.countDone == false)
            {
                Game.countDone = true;
            }
            if (Game.shownKillScore < Game.progress)
            {
                Game.shownKillScore += i;
                Game.countRunning = true;
                // Overshoot is clamped to the target, so the displayed value never passes the real
                // one.
                if (Game.shownKillScore >= Game.progress)
                {
                    Game.shownKillScore = Game.progress;
                    Game.countFinished = true;
                }

            }
            if (Game.shownTimeScore < Game.spent)
            {
                Game.shownTimeScore += j;
                Game.countRunning = true;
                if (Game.shownTimeScore >= Game.spent)
                {
                    Game.shownTimeScore = Game.spent;
                    Game.countFinished = true;
                }

            }
            if (Game.shownGoldReward < Game.goldReward)
            {
                Game.shownGoldReward += k;
                Game.countRunning = true;
                if (Game.shownGoldReward >= Game.goldReward)
                {
                    Game.shownGoldReward = Game.goldReward;
                    Game.countFinished = true;
                }
            }


            short xdsh = Layout.getSlotValue(16, 30, 2);
            int nm0 = 350;
            // The score row gets 350 minus slot 30's x offset as its width, split evenly over the
            // columns that are shown.
            int rwnm = nm0 - xdsh;
            int iconFrame = 0;


            int[] additionalScores = new int[4];
            int colCount = 0;
            int ncnmAll = 0;

            for (int col = 0; col < 4; col++)
            {
                //统计分数列个数
                switch (col)
                {
                    case 0:
                        additionalScores[0] = Game.shownKillScore;
                        break;
                    case 1:
                        additionalScores[1] = Game.shownTimeScore;
                        break;
                    case 2:
                        additionalScores[2] = Game.shownGoldReward;
                        break;
                    case 3:
                    default:
                        additionalScores[3] = Game.bonusScore;
                        break;
                }

                // A column whose shown value is still 0 is left out, so a counting column appears
                // once it leaves 0. The bonus score is shown at its final value.
                if (GameCanvas.abs(additionalScores[col]) > 0)
                {
                    colCount++;
                }
            }

            if (colCount > 0)
            {
                // For example, if slot 30 sits at x 50, the row gets 300, and three nonzero
                // columns get 100 each.
                ncnmAll = rwnm / colCount;
            }

            boolean rn = true;

            Layout.setTableSize(rn, colCount);
            int drawScore = 0;
            for (int col = 0; col < 4; col++)
            {
                switch (col)
                {
                    case 0:
                        iconFrame = 7;
                        break;
                    case 1:
                        iconFrame = 6;
                        break;
                    case 2:
                        iconFrame = 34;
                        break;
                    case 3:
                        iconFrame = 62;
                        break;
                }
                if (GameCanvas.abs(additionalScores[col]) > 0)
                {
                    Layout.setCursor(0, col);
                    // Shown columns pack to the left by their order among shown columns. With only
                    // time and gold nonzero, time sits at 0 and gold at ncnmAll. A lone column is
                    // pushed 100 to the right.
                    int insertX = ncnmAll * drawScore ;
                    drawScore++;

                    if (colCount == 1)
                    {
                        insertX += 100;
                    }
                    else if (colCount == 2)
                    {
                        insertX += 0;
                    }
                    else if (colCount == 3)
                    {
                        insertX += 0;
                    }

                    // Slot 30 is reused for every column: its icon frame is set before each draw.
                    Layout.setValue(16, 30, 7, iconFrame);
                    Layout.drawSlot(GameCanvas.graphics, 16, 30, false, false, insertX, 0);
                    if (Game.language == 17)
                    {
                        Game.drawTextAt(GameCanvas.graphics, Util.getString(additionalScores[col]) + "", 16, 31, false, insertX + 0, 0);
                    }
                    else
                    {
                        Game.drawTextAt(GameCanvas.graphics, Util.getString(additionalScores[col]) + "", 16, 31, false, insertX, 0);

                    }
                }
            }
            rn = false;

            Layout.setTableSize(rn, colCount);
            String s = "";
            String s1 = "";
            String s2 = "";

            s = "X" + Util.getString(Game.killCount);
            // The middle count is the units that survived: units used minus units lost.
            s1 = "X" + Util.getString(Game.unitsUsed - Actor.lostCount);
            s2 = "X" + Util.getString(Game.waveCount);

            Game.drawTextAt(GameCanvas.graphics, s, 16, 7, false, isSelectState, 0);
            Game.drawTextAt(GameCanvas.graphics, s1, 16, 11, false, isSelectState, 0);
            Game.drawTextAt(GameCanvas.graphics, s2, 16, 15, false, isSelectState, 0);


            // Stars, the final slot and the dialog wait until the counters are done.
            if (Game.countDone == false)
            {
                return;
            }

            // resultSoundPlayed keeps the win sound to one play per result.
            if (Game.resultSoundPlayed == 0)
            {
                Game.resultSoundPlayed = 1;

                if (Game.starsEarned > 0)
                {
                    fireEvent(31);
                }

            }

            int x = Layout.getSlotValue(16, 21, 2);
            int max_x = Layout.getSlotValue(16, 22, 2);
            int y = Layout.getSlotValue(16, 21, 3) + 5;
            int offset_x = max_x - x;
            // Stars are spaced by the x gap between slots 21 and 22. With x 100 and max_x 140 they
            // land at 102, 142 and 182. The empty-star slots are drawn inside this loop, so a
            // 0-star result draws none of them.
            for (int star = 0; star < Game.starsEarned; star++)
            {
                Game.sprites[5].drawFrame(GameCanvas.graphics, 29, x + 2, y, 0);
                x += offset_x;
                if (Game.starsEarned < 3)
                {
                    Layout.drawSlot(GameCanvas.graphics, 16, 23, false, false, isSelectState, 0);
                }
                if (Game.starsEarned < 2)
                {
                    Layout.drawSlot(GameCanvas.graphics, 16, 22, false, false, isSelectState, 0);
                }
                if (Game.starsEarned < 1)
                {
                    Layout.drawSlot(GameCanvas.graphics, 16, 21, false, false, isSelectState, 0);
                }
            }
            Layout.drawSlot(GameCanvas.graphics, 16, 36, false, false, 0, 0);

            if (Popups.isTransitionPending())
            {
                Popups.drawDialog2();
            }
        }
    }

    static public boolean hasFlag(int x, int y)
    {
        // Hit test of a zero-sized box at (x, y).
        return Game.checkHit(x, y, 0, 0);
    }

    static void clearSlots()
    {
        // Releasing ids 0 to 10 stops player 0 if it plays a primary sound. Extra sounds keep
        // playing.
        for (int i = 0; i < 11; i++)
        {
            GameScreens.releaseSlot(i);
        }
        Sound.resetIfStopped();
        setPendingSelection(-1);
    }

    static boolean isSfxOn()
    {
        return Game.sfxVolume > 0;
    }

    static int getSlotSize(int snd)
    {
        // Values go unchanged to Sound.playAsync as its last argument. Id -1 gives 15, ids 0 to 10
        // give 1, and ids past 40 fall through to 6.
        switch (snd)
        {
            case -1:
                return 15;
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 2;
            case 12:
                return 3;
            case 13:
                return 3;
            case 14:
                return 3;
            case 15:
                return 3;
            case 16:
                return 3;
            case 17:
                return 5;
            case 18:
                return 6;
            case 19:
                return 5;
            case 20:
                return 5;
            case 21:
                return 5;
            case 22:
                return 5;
            case 23:
                return 5;
            case 24:
                return 6;
            case 25:
                return 4;
            case 26:
                return 3;
            case 27:
                return 3;
            case 28:
                return 6;
            case 29:
                return 6;
            case 30:
                return 4;
            case 31:
                return 3;
            case 32:
                return 4;
            case 33:
                return 4;
            case 34:
                return 3;
            case 35:
                return 3;
            case 36:
                return 3;
            case 37:
                return 3;
            case 38:
                return 3;
            case 39:
                return 3;
            case 40:
                return 3;
        }

        return 6;
    }

    static void setSlotColor(int snd)
    {
        Game.soundStartTimes[snd] = GameCanvas.time;
    }

    static void clearExtraSlots()
    {
        // Same as clearSlots but for extra ids 11 to 40, and it leaves pendingSelection alone.
        for (int i = 11; i < 41; i++)
        {
            GameScreens.releaseSlot(i);
        }
        Sound.resetIfStopped();
    }

    public static boolean fillClippedRect(Graphics graphics, int[] r, int x, int y, int w, int h)
    {
        boolean changed = false;

        // Fills the overlap of r (x, y, w, h) with the given rectangle. For r = (10, 10, 50, 50)
        // and the box (40, 0, 30, 30): x runs from 40 to 60 and y from 10 to 30, so a 20 by 20
        // fill at (40, 10).
        int x1 = r[0] > x ? r[0] : x;
        int x2 = ((r[0] + r[2]) < (x + w)) ? (r[0] + r[2]) : (x + w);
        int y1 = r[1] > y ? r[1] : y;
        int y2 = ((r[1] + r[3]) < (y + h)) ? (r[1] + r[3]) : (y + h);

        // Rectangles that only touch give a zero-size fill but still return true. Disjoint ones
        // draw nothing and return false.
        if (x1 <= x2 && y1 <= y2)
        {
            GameCanvas.fillRect(graphics, x1, y1, x2 - x1, y2 - y1);
            changed = true;
        }

        return changed;
    }

    public static void resetFrame()
    {
        // One world tick in a fixed order: the camera and visible actors first, then replay
        // counters and actor updates, then production, timers, tutorial and level time, with actor
        // cleanup last.
        GameState.noOpUpdate();
        updateCamera();
        GameState.advanceReplayCounters();

        // Actors freeze while a tutorial runs or a popup action is pending. The rest of the tick
        // keeps going.
        if (!Tutorial.isRunning() && !Popups.isActionPending())
        {
            Actor.updateAll();
        }

        GameState.updateReplay();
        BattleTownLogic.updateProduction();
        BattleTownLogic.tickTimer();
        Tutorial.advanceState();
        Tutorial.updateHints();
        GameState.tickLevelTime();
        Actor.cleanup(1);
    }

    static void setMusicVolume(int c)
    {
        Game.musicVolume = c;

        // Muting the music stops any primary sound still playing before the channel volumes are
        // set.
        if (Game.musicVolume <= 0)
        {
            clearSlots();
        }

        for (int i = 0; i < 11; i++)
        {
            Sound.setVolume(i, c);
        }
    }

    static void playResultSound(int result)
    {
        if (result == 1)
        {
            fireEvent(14);
        }
        else
        {
            fireEvent(13);
        }
    }

    static void resetActiveSlot()
    {
        // Player 0 carries every sound, so stopping it silences whatever plays.
        Sound.stopPlayer(0);
    }

    static void onInit(int phase)
    {
        if (phase == 0)
        {
            GameCanvas.log("Init application");
            GameCanvas.setEncoding("UTF-8");
            // Allocates the shared arrays that the rest of the game indexes, such as 50 sprite
            // slots, 5 fonts and 4 touch points, before the first table load.
            Game.fonts = new Sprite[5];
            Game.savedFonts = new Sprite[5];
            Game.sprites = new Sprite[50];
            Game.spriteCache = new Sprite[42];
            Util.allocateLevels();
            Util.emptyHook();
            Game.largeScreen = false;
            Game.wideScreen = false;

            Game.suspended = false;
            Actor.initPool();

            Input.initCamera();
            Game.savedTimes = new int[10];
            Game.stateStack = new int[20];
            Game.touchX = new int[4];
            Game.touchY = new int[4];
            Util.allocateFlags();
            Util.allocSpriteArrays();

            // Table 0 fills sprite slots from the unit table. Table 1 is loaded later during the
            // load screen.
            loadTable((byte) 0);

            if (!Config.confirmClearDraft)
            {
                // Without confirmClearDraft, a first run that is not a demo and has not asked
                // about sound starts with sfx off. soundAvailable then depends on two popup
                // settings.
                if (Game.demoMode == false && Game.soundAsked == false)
                {
                    Game.sfxEnabled = false;

                    Game.soundAvailable = Popups.isIapEnabled() && Popups.isSoundPromptEnabled();
                }
            }

        }

        if (phase == 1)
        {
            // Update goes straight to state 2, the load screen run by onLoadPhase.
            GameState.changeState(2);
        }

        if (phase == 4)
        {
            Game.suspended = false;
        }

        if (phase == 5)
        {
            Game.suspended = true;
        }
    }

    static void releaseSlot(int snd)
    {
        if (snd >= 0)
        {
            // Only the sound player 0 is playing right now is stopped. Releasing any other id does
            // nothing.
            if (Sound.currentSound == snd)
            {
                Sound.stopPlayer(0);
            }

        }
    }

    static void openMenuA()
    {
        fireEvent(40);
    }

    static void setPendingSelection(int n)
    {
        Game.pendingSelection = n;
    }

    public static void updateCamera()
    {
        // Order matters: the viewport is updated, then the camera moves, then sprite layer 0 and
        // the actors' visibility follow the new position.
        checkReady();
        Input.updateViewport();
        moveCamera();
        Sprite2.setSpritePos(0, Game.cameraX, Game.cameraY);
        Actor.updateVisible();

        // viewRect holds left, top, right, bottom, shifted by Config.threadPoolSize. That is the
        // same shift moveCamera uses as the fixed-point scale of its cos and sin, and right and
        // bottom add the screen size in pixels.
        Game.viewRect[0] = Game.cameraX << Config.threadPoolSize;
        Game.viewRect[1] = Game.cameraY << Config.threadPoolSize;
        Game.viewRect[2] = Game.viewRect[0] + Game.screenPixelW;
        Game.viewRect[3] = Game.viewRect[1] + Game.screenPixelH;
    }

    public static void requestRedraw()
    {
        Game.unitsDirty = true;
    }

    public static void drawTilesOfType(Graphics g, int l, int rangeY0, int rangeY1, int camX, int camY)
    {
        // A negative layer or range bound draws nothing. Otherwise every row of the inclusive
        // range whose type code is 2 is drawn.
        if (l < 0 || rangeY0 < 0 || rangeY1 < 0)
        {
            return;
        }

        for (int y = rangeY0; y <= rangeY1; y++)
        {
            if (Game.originalFrames[l][y][0] == 2)
            {
                Layout.drawSlot(g, l, y, false, false, camX, camY);
            }
        }
    }

    static void openShop()
    {
        fireEvent(34);
    }

    public static int getMoveSpeed()
    {
        // && binds before ||, so speed 6 applies in tutorial stage 9, or in stage 8 once the
        // substep reaches 9. Everything else moves at 12.
        if (Tutorial.isStageType(0) && Tutorial.getStage() == 0)
        {
            return 7;
        }
        if (Tutorial.getStage() == 8 && Game.tutorialSubstep >= 9 || Tutorial.getStage() == 9)
        {
            return 6;
        }
        return 12;
    }

    static void setSfxVolume(int c)
    {
        Game.sfxVolume = c;

        // Muting sfx stops an extra sound only if player 0's current id is above 11. The new
        // volume is then set on channels 11 to 40.
        if (Game.sfxVolume <= 0 && Sound.getCurrentSound(0) > 11)
        {
            clearExtraSlots();
        }

        for (int i = 11; i < 41; i++)
        {
            Sound.setVolume(i, c);
        }
    }

    public static void setCameraTarget(int x, int y)
    {
        // The target is bounded by Util.clamp to the range from 0 to map size minus screen size,
        // in tiles, so the view never scrolls past the map edge.
        Game.targetX = Util.clamp(x, 0, Game.mapWidth - Game.screenTilesW);
        Game.targetY = Util.clamp(y, 0, Game.mapHeight - Game.screenTilesH);

        // moveCamera takes its direction from this start point, so the camera moves in a straight
        // line from where it was when the target was set.
        Game.startX = Game.cameraX;
        Game.startY = Game.cameraY;
    }

    public static void renderHud()
    {
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        // The field and actors are hidden under a running tutorial, a pending action, or a
        // transition. The exceptions are an interrupted canvas and popup 402 once it is ready.
        if ((!Tutorial.isRunning()) && (!Popups.isActionPending() || GameCanvas.interrupted) && (!Popups.isTransitionPending() || GameCanvas.interrupted || Game.popupId == 402 && Game.popupReady))
        {
            if (!Game.hudHidden || Game.forceMapDraw)
            {
                renderFrame();
            }

            Actor.drawAll();
        }

        // Menus, HUD and popups are drawn only in state 14. Other states return after the field.
        if (Game.currentState != 14)
        {
            return;
        }

        if (GameState.isDebugHud())
        {
            if (Popups.isTransitionPending())
            {
                Popups.drawDialog2();
            }
            else
            {
                GameState.drawGameplayMenu();
            }
        }
        else if (!GameState.isGameplayActive())
        {
            if (GameLogic.isNoDialogActive() && (!Game.hudHidden || Game.forceHudDraw))
            {
                GameState.markTimerStart(3);
                GameLogic.drawMainScreen();
                GameState.updateFrameTiming(3);
            }

            if (Popups.isTransitionPending())
            {
                Popups.drawDialog2();
            }
        }
        else
        {
            if (GameLogic.isNoDialogActive())
            {

                // The status HUD is hidden under any buy, purchase or transition popup, a running
                // tutorial, a pending action, or dialog 131. The interrupt and popup-402
                // exceptions apply here as well.
                if (!Popups.isBuyPending() && !(Game.dialogOpen && Game.dialogId == 131) && !Popups.isPurchaseActive() && (!Popups.isTransitionPending() || GameCanvas.interrupted || Game.popupId == 402 && Game.popupReady) && !Tutorial.isRunning() && (!Popups.isActionPending() || GameCanvas.interrupted) && (!Game.hudHidden || Game.forceHudDraw))
                {
                    GameState.markTimerStart(3);
                    GameLogic.drawStatusHud();
                    GameState.updateFrameTiming(3);
                }

                if (Popups.isPurchaseActive() && !Popups.isBuyPending() && !Tutorial.isRunning() && (!Popups.isActionPending() || GameCanvas.interrupted) && (!Popups.isTransitionPending() || GameCanvas.interrupted))
                {
                    Popups.drawTopBar();
                }

                // A pending buy screen takes the place of the tutorial's unit details. The two
                // never draw on the same frame.
                if (Popups.isBuyPending() && !Tutorial.isRunning() && !Popups.isActionPending() && !Popups.isTransitionPending())
                {
                    Popups.updateCashScreen();
                }
                else
                {
                    if (Tutorial.isRunning() && (!Popups.isActionPending() && !Popups.isTransitionPending() || GameCanvas.interrupted))
                    {
                        Tutorial.drawUnitDetails();
                    }
                }

                if (!Popups.isTransitionPending() && Popups.isActionPending())
                {
                    Popups.drawActionPanel();
                }

                if (Popups.isTransitionPending())
                {
                    Popups.drawDialog2();
                }
            }
        }

        // The banner shows only when there is no hint. A non-blocking hint hides while a
        // transition is pending.
        if (Game.hint == null)
        {
            GameLogic.drawBanner();
        }

        if (Game.hint != null && (Game.hint.isBlocking() || Popups.isTransitionPending() == false))
        {
            Game.hint.draw();
        }

        // The tutorial stage's prompt (ScreenFlow.enterStage) over the field.
        if (Core.stagePrompt != null)
        {
            Core.stagePrompt.draw();
        }

    }

    public static void requestCameraSnap()
    {
        Game.snapCamera = true;
    }

    static boolean isPrimarySlot(int snd)
    {
        return snd >= 0 && snd < 11;
    }

    static void openPanel()
    {
        fireEvent(11);
    }

    public static void setMoveMode(int mode)
    {
        Game.moveMode = mode;
    }

    static boolean isMusicOn()
    {
        return Game.musicVolume > 0;
    }

    static void setTimerActive(boolean b)
    {
        // Showing the hint arms a 3000 ms timer for tickTimer to count down and plays sound 22.
        // Hiding it leaves the timer as it is.
        Game.hintVisible = b;

        if (Game.hintVisible)
        {
            Game.hintTimer = 3000;
            fireEvent(22);
        }
    }

    public static void drawColumn(Graphics g, int l, int rangeY0, int rangeY1, int ty, boolean selected)
    {
        if (l < 0 || rangeY0 < 0 || rangeY1 < 0)
        {
            return;
        }

        // Row type 2 is drawn as an item and type 1 as a slot, highlighted when it is row ty and
        // selected is true. Type 4 is a special item, and other types are skipped.
        for (int y = rangeY0; y <= rangeY1; y++)
        {
            short type = Game.originalFrames[l][y][0];
            if (type == 2)
            {
                Game.drawItem(g, l, y);
            }
            else if (type == 1)
            {
                Layout.drawSlotExt(g, l, y, y == ty && selected, false, false, 0, 0);
            }
            else if (type == 4)
            {
                Game.drawSpecialItem(g, l, y);
            }
        }
    }

    static int countSlotsOf(int type)
    {
        int n = 0;

        // Channels are scanned up to Config.batchSize, but isSlotActive reads player 0, so a
        // channel counts only while player 0 plays that same id.
        for (int i = 0; i < Config.batchSize; i++)
        {
            int snd = Sound.getCurrentSound(i);

            if (snd == type && isSlotActive(snd))
            {
                n++;
            }
        }

        return n;
    }

    static void fireEvent(int id)
    {
        Game.triggerEvent(id, false);
    }

    public static void renderFrame()
    {
        GameState.markTimerStart(4);
        Tutorial.checkSelection();

        // A camera snap or a positive redrawFrames forces a full redraw of sprite layer 0. The
        // counter is lowered on each such frame, so after a snap with no frames left it goes below
        // zero, which the > 0 test treats as none.
        if (Game.snapCamera || Game.redrawFrames > 0)
        {
            requestRedraw();
            Game.snapCamera = false;

            Sprite2.resetDirty(0);
            Game.redrawFrames--;
        }

        // Sprites are prepared, then actors are sorted, then layer 0 is drawn. Timing is recorded
        // under timer slot 4.
        Sprite2.drawSprites(null, 0, 0, 0);
        Actor.sortAll();

        Sprite2.drawSpriteAt(GameCanvas.graphics, 0);
        Tutorial.onTick();
        GameState.updateFrameTiming(4);

    }

    static void tickPause()
    {
        if (GameCanvas.interrupted)
        {
            return;
        }

    }

    static boolean isExtraSlot(int snd)
    {
        return snd >= 11 && snd < 41;
    }

    static boolean hasActiveSlot()
    {
        return findActiveSlot() >= 0;
    }

    static void onSlotIdle(int snd)
    {
    }

    static void openOptions()
    {
        fireEvent(37);
    }

    public static void loadTable(byte type)
    {
        int j;
        GameCanvas.openPack("/6");
        byte[] data;

        if (type == 0)
        {
            data = Game.unitTableData;
        }
        else
        {
            data = Game.spawnTableData;
        }

        // each entry is 4 bytes: sprite slot, sprite id, group, flags
        for (j = 0; j < data.length / 4; j++)
        {
            // A negative sprite slot or id skips the entry.
            byte snd = data[j * 4 + 0];
            byte id = data[j * 4 + 1];
            byte grp = data[j * 4 + 2];
            boolean whole = ((data[j * 4 + 3] & 0x02) != 0);
            boolean phys = ((data[j * 4 + 3] & 0x04) != 0);

            if (snd >= 0 && id >= 0)
            {
                // A slot that is already filled keeps its sprite, so loading table 1 after table 0
                // leaves table 0's sprites in place.
                if (Game.sprites[snd] == null)
                {
                    Game.sprites[snd] = Game.createSpriteFull(id, 1, grp, 0, Input.isItemUsable(id), Progress.isSpecialDevice(id), false);
                }
            }
        }


        // The loading sprite is created again on every call.
        Game.loadingSprite = Game.createSpriteFull(33, 1, 0, 0, true, false, false);

        GameCanvas.closePack();
    }

    static boolean isSlotActive(int snd)
    {
        return Sound.isPlaying(0) && Sound.getCurrentSound(0) == snd;
    }

    static int findActiveSlot()
    {
        // Returns player 0's current id only while it plays a primary sound. An extra sound or
        // silence gives -1.
        for (int snd = 0; snd < 11; snd++)
        {
            boolean active = Sound.isPlaying(0) && Sound.getCurrentSound(0) == snd;
            if (active)
            {
                return snd;
            }
        }

        return -1;
    }

    public static int getSlotValue(int l, int x, int y)
    {
        return Game.readLayout(l, x, y, 0, 0);
    }

    public static boolean isInputActive()
    {
        // True on a select press, a pointer release, or navigation input. The result screen and
        // the load screens use this as a skip.
        return Input.isSelectPressed() || Input.isPointerReleased() || Input.isNavActive();
    }

    static void openHelp()
    {
        fireEvent(38);
    }

    public static void fillRect(Graphics g, int[] r)
    {
        GameCanvas.fillRect(g, r[0], r[1], r[2], r[3]);
    }

    static void tickTimer()
    {
        if (Game.hintVisible)
        {
            // Counts down by the frame time. From 3000 at 50 ms per frame, the hint hides after 60
            // frames.
            Game.hintTimer -= GameCanvas.frameTime;

            if (Game.hintTimer <= 0)
            {
                Game.hintVisible = false;
            }
        }
    }

    public static void moveCamera()
    {
        if (Game.moveMode == 0)
        {
            // Mode 0 glides toward the target and stops once the camera is on it.
            if (Game.cameraX == Game.targetX && Game.cameraY == Game.targetY)
            {
                return;
            }

            int dist = GameCanvas.angleOf(Game.targetX - Game.startX, Game.targetY - Game.startY);

            // Velocity is the move speed times the cos or sin of the start-to-target angle in
            // fixed point. Adding half a unit before the shift rounds to the nearest whole step.
            Game.velocityX = (((getMoveSpeed() * (GameCanvas.cos(dist))) + (1 << (Config.threadPoolSize - 1))) >> Config.threadPoolSize);
            Game.velocityY = (((getMoveSpeed() * (GameCanvas.sin(dist))) + (1 << (Config.threadPoolSize - 1))) >> Config.threadPoolSize);

            // The dominant axis decides arrival. When the remaining distance on that axis is
            // within one step, the camera lands on the target and stops instead of overshooting.
            if ((GameCanvas.abs(Game.velocityX) > GameCanvas.abs(Game.velocityY)) && GameCanvas.abs(Game.cameraX - Game.targetX) <= GameCanvas.abs(Game.velocityX) || (GameCanvas.abs(Game.velocityX) <= GameCanvas.abs(Game.velocityY)) && GameCanvas.abs(Game.cameraY - Game.targetY) <= GameCanvas.abs(Game.velocityY))
            {
                Game.cameraX = Game.targetX;
                Game.cameraY = Game.targetY;

                Game.velocityX = 0;
                Game.velocityY = 0;
            }
            else
            {
                Game.cameraX += Game.velocityX;
                Game.cameraY += Game.velocityY;
            }
        }
        else
        {
            // Mode 1 coasts on the velocity left by a drag (see updateTouch) and recenters each
            // step.
            Game.cameraX += Game.velocityX;
            Game.cameraY += Game.velocityY;

            Game.centerOn(Game.cameraX, Game.cameraY, true);

            if (Game.velocityX != 0)
            {
                // Integer decay by 4/5 truncates toward zero, so 10 goes 8, 6, 4, 3, 2, 1, 0 and
                // the coast always ends. The drag is zeroed each frame, so only a new touch can
                // set it again.
                Game.velocityX = Game.velocityX * 4 / 5;
                Game.dragX = 0;
            }
            else
            {
                Game.dragX = 0;
            }

            if (Game.velocityY != 0)
            {
                Game.velocityY = Game.velocityY * 4 / 5;
                Game.dragY = 0;
            }
            else
            {
                Game.dragY = 0;
            }

            // Once both axes stop, the camera returns to target mode.
            if (Game.velocityX == 0 && Game.velocityY == 0)
            {
                setMoveMode(0);
            }
        }
    }

    static void tickRandomEvent()
    {
        // Ambient sounds wait while a primary sound plays, while state 4 is pending, or while the
        // canvas is interrupted.
        if (hasActiveSlot() || Game.pendingState == 4 || GameCanvas.interrupted)
        {
            return;
        }

        if (GameState.isGameplayActive() && Game.currentState == 14 && ((!Popups.isSpecialScreen() || !Popups.isTransitionPending())) && !Popups.isTransitionPending() && !Popups.isActionPending() && !Tutorial.isRunning())
        {
            Game.ambientTimer -= GameCanvas.frameTime;
            if (Game.ambientTimer <= 0)
            {
                int n = 0;

                // The draw is repeated until it differs from the last track, so the same ambient
                // id never plays twice in a row.
                do
                {
                    n = Util.randomRange(4, 8);
                }
                while (n == Game.ambientTrack);

                Game.ambientTrack = n;
                queueEventIfEnabled(Game.ambientTrack, false);

                // The next ambient sound comes 20 seconds later. setFadeTime can override this.
                Game.ambientTimer = 20000;
            }
        }
        else if (!GameState.isGameplayActive() && (Game.lastState == 4 || Game.lastState == 10) && !Popups.isTransitionPending())
        {
        }
    }

    static void openRecords()
    {
        fireEvent(39);
    }

    static void resetCounts(boolean full)
    {
        if (full)
        {
            // A full reset sets music, sfx and master volume to 100. Otherwise the stored values
            // are applied again, and once loading is done the music and sfx channels are muted.
            setMusicVolume(100);
            setSfxVolume(100);
            setLevelIndex(100);
        }
        else
        {
            setMusicVolume(Game.musicVolume);
            setSfxVolume(Game.sfxVolume);
            setLevelIndex(Game.masterVolume);

            if (Game.loadMode == Game.loadModeDone)
            {
                setMusicVolume(0);
                setSfxVolume(0);
            }
        }
    }

    static void openSettings()
    {
        fireEvent(36);
    }

    public static void resetCursor()
    {
        GameScreens.setMoveMode(0);
        GameScreens.setCameraTarget(0, 0);

        // Mission maps center on a fixed tile. Other maps snap to the main unit when it exists.
        if (GameState.isMissionMap())
        {
            Game.centerOn(30, 37, true);
        }
        else
        {
            if (Unit.mainUnit != null)
            {
                setCamera(Unit.mainUnit, true);
            }
        }
    }

    static int getSlotScore(int snd)
    {
        int score = 0;

        // Any exception from the volume scaling leaves the volume at 0, so the sound plays silent
        // instead of failing.
        try
        {
            if (GameScreens.isPrimarySlot(snd))
            {
                score = GameCanvas.scaleVolume(Game.masterVolume, Game.musicVolume);
            }
            else
            {
                score = GameCanvas.scaleVolume(Game.masterVolume, Game.sfxVolume);
            }
        }
        catch (Exception ex)
        {
        }

        return score;
    }

    public static void getClip(Graphics g, int[] r)
    {
        // Fills r as x, y, width, height, the layout that fillRect and fillClippedRect read.
        r[0] = GameCanvas.getClipX(g);
        r[1] = GameCanvas.getClipY(g);
        r[2] = GameCanvas.getClipWidth(g);
        r[3] = GameCanvas.getClipHeight(g);
    }

    static void onLoadPhase(int phase)
    {
        if (phase == 0)
        {
            // Entering resets the elapsed time and unfreezes, so the first draw shows the screen
            // once.
            Game.stateElapsedTime = 0;
            Game.frozen = false;
        }

        if (phase == 1)
        {
            // Any input asks the canvas to skip the loading screen.
            if (isInputActive())
            {
                GameCanvas canvas = (GameCanvas) GameCanvas.instance;
                GameCanvas.skipLoading();
            }
            // The second sprite table is loaded on the first update after time starts passing,
            // once only because of extraLoaded. Its load time is added to the elapsed time so the
            // 4000 ms wait includes it.
            if (Game.stateElapsedTime > 0 && Game.extraLoaded == false)
            {
                long nTime = GameCanvas.getTimeMillis();
                GameCanvas.openPack("/6");

                loadTable((byte) 1);

                GameCanvas.closePack();

                Game.extraLoaded = true;

                int diff = (int) (GameCanvas.getTimeMillis() - nTime);

                GameCanvas.log("" + diff);
                Game.stateElapsedTime += diff;
            }
            // After 4000 ms, loading counts as done, billing or pack requests start, and the game
            // moves to state 4.
            if (Game.stateElapsedTime > 4000)
            {
                Game.loadMode = Game.loadModeDone;

                if (Config.confirmClearDraft)
                {
                    GameCanvas.instance.setLanguage(((GameCanvas) GloftTCMP.game).getLanguageCode(Game.language));
                    ((GameCanvas) GloftTCMP.instance.game).openBilling();
                }
                else
                {
                    if (Popups.isIapEnabled())
                    {
                        ((GameCanvas) GloftTCMP.instance.game).requestPacks(((GameCanvas) GloftTCMP.game).getLanguageCode(Game.language), 200L, 0x0000000000000000L);
                    }
                }

                GameState.changeState(4);
            }
        }

        if (phase == 2)
        {
            if (Game.frozen == false)
            {
                Tutorial.drawRange(GameCanvas.graphics, 0, 0, 1);
            }

            Game.frozen = true;
        }

        if (phase == 3)
        {
            // Leaving frees sprite slot 1 and layout layer 0.
            Game.sprites[1].free();
            Game.sprites[1] = null;
            Layout.clearLayer(0);
        }
    }

    static void onMenuPhase(int phase)
    {
        if (phase == 0)
        {
            // Entering loads 9 menu entries into scroll list 2 and selects the first one.
            Util.setScrollData(2, Game.menuItems, 9);

            Game.menuStep = 1;
            Game.selectedIndex = 0;
            Game.needsRedraw = true;
        }

        if (phase == 3)
        {
            Game.savedTimes[2] = Game.frameTime;
        }

        if (phase == 1)
        {
            if (Game.dialogChanged)
            {
                Game.dialogChanged = false;

                Game.selectedIndex = 0;
                Game.menuStep = 1;

                // Choice 1 in dialog 73 resets the saved game store and opens screen 74 as a
                // dialog.
                if (Game.dialogId == 1 + 72 && Game.dialogChoice == 1)
                {
                    Util.resetGameRms();
                    ShopScreen.goToScreen(17 + 57);
                    Game.dialogOpen = true;
                }
            }

            Util.tickFade(true);
        }

        // The menu draws only when a redraw is requested or the canvas was interrupted.
        if (phase == 2 && (Game.needsRedraw || GameCanvas.interrupted))
        {
            renderHud();
            if (!Game.dialogOpen)
            {
                Util.drawFrame(-2147483648, -1);
                Game.drawButtons(GameCanvas.graphics, 7, 0, 20, Game.selectedButton, true);
                GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }
        }
    }

    static void onEmptyPhase(int phase)
    {
    }

    static void openScores()
    {
        fireEvent(39);
    }

    public static void setCamera(Unit unit, boolean snap)
    {
        Game.followUnit(unit);

        // Following a unit sets the target. A snap copies it straight into the camera and forces a
        // full redraw.
        if (snap)
        {
            Game.cameraX = Game.targetX;
            Game.cameraY = Game.targetY;
            Game.snapCamera = true;
        }
    }

    static void showTimedHint()
    {
        if (Game.hintVisible)
        {
            Sprite font = Game.fonts[0];
            Util.getLabel(1354);
        }
    }

    static void setLevelIndex(int index)
    {
        Game.masterVolume = index;
    }

    public static void checkReady()
    {
        if (Actor.isPaused())
        {
            return;
        }
    }

    public static int findSpecialTile(int l, int ry0, int ry1)
    {
        if (isInputActive())
        {
            for (int y = ry0; y <= ry1; y++)
            {
                if (Game.originalFrames[l][y][0] == 5)
                {
                    if (isBlocked(l, y))
                    {
                        return y;
                    }
                }
            }
        }
        return -1;
    }

    static void onGameplayPhase(int phase)
    {
        if (phase == 0)
        {
            // Entering clears the hint and all primary sounds, resets the loader, and clears the
            // progress offset in layout cell (9, 0, 5).
            Game.hintTimer = 0;
            GameScreens.setTimerActive(false);
            Progress.resetSession();

            Game.frozen = false;
            GameScreens.clearSlots();
            GameState.resetLoading();

            GameCanvas.setFrameMode(1);
            Game.loadIndex = -1;
            Layout.setValue(9, 0, 5, 0);
        }

        if (phase == 3)
        {
            Game.hintTimer = 0;
            GameScreens.setTimerActive(false);
            GameCanvas.setFrameMode(-1);
            Game.loadMode = Game.loadModeIdle;
        }

        if (phase == 1)
        {
            GameState.updateLoading();
            GameState.consumePendingChange();

            // Select skips the screen once loading is done. Before that it shows the timed hint.
            if (Input.isSelectPressed())
            {
                if (Game.loadMode == Game.loadModeDone)
                {
                    GameCanvas canvas = (GameCanvas) GameCanvas.instance;
                    GameCanvas.skipLoading();
                }
                else
                {
                    GameScreens.setTimerActive(true);
                }
            }

            tickTimer();
        }

        if (phase == 2)
        {
            int percent = 0;
            if (Game.frozen == false)
            {
                GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

                Game.drawElement(9, 0);
                Game.drawElement(9, 1);
            }

            Game.frozen = true;

            short obj = Layout.getSlotValue(9, 2, 5);
            short idx = Layout.getSlotValue(9, 2, 7);

            short ox = Layout.getSlotValue(9, 2, 2);
            short oy = Layout.getSlotValue(9, 2, 3);

            // The bar's full length is the frame width of the sprite that layout cell (9, 2)
            // names.
            int fullW = Game.sprites[obj].getFrameWidth(idx);
            int fullH = Game.sprites[obj].getFrameWidth(idx);
            int w;

            // width of the loading bar shown for the current step
            if (Game.loadingStepCount == 0)
            {
                w = fullW;
            }
            else if (Game.loadingSubStepActive && Game.loadingSubStepTotal > 0)
            {
                // Within step s of n, the bar fills from (s + 1)/n to (s + 2)/n of its length in
                // equal sub-steps. With a 200 px bar, s = 1, n = 4 and 5 sub-steps, it runs from
                // 100 to 150 in 10 px steps, and sub-step 2 shows 130.
                int len = (Game.loadingStep + 2) < Game.loadingStepCount ? (Game.loadingStep + 2) : Game.loadingStepCount;
                int from = fullW * (Game.loadingStep + 1) / Game.loadingStepCount;
                int to = fullW * len / Game.loadingStepCount;
                int st = (to - from) / Game.loadingSubStepTotal;

                w = (fullW * (Game.loadingStep + 1) / Game.loadingStepCount) + (st) * (Game.loadingSubStepIndex + 1) + Game.progressOffset;
                if (w > to)
                {
                    w = to + Game.progressOffset;
                }
            }
            else
            {
                // Without sub-steps, step 1 of 4 on a 200 px bar shows 200 * 2 / 4 = 100.
                w = ((fullW * (Game.loadingStep + 1) / Game.loadingStepCount) + Game.progressOffset);
            }

            if (w > fullW)
            {
                w = fullW;
            }

            // The bar is drawn clipped to the computed width, and element 3 is drawn at the bar's
            // end.
            GameCanvas.setClip(ox, oy, w, fullH);

            Game.drawElement(9, 2, 0, 0);
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            Game.drawElement(9, 3, w, 0);

            if (Progress.isLoadingHints())
            {
            }
            GameScreens.showTimedHint();
        }
    }

    static void queueEventIfEnabled(int snd, boolean immediate)
    {
        // Every queued sound needs music volume above 0, extra ids included, though queueEvent
        // scales those by the sfx volume.
        if (GameScreens.isMusicOn())
        {
            GameScreens.queueEvent(snd, immediate);
        }
    }

    public static void startTransition(int type, int duration, int delay, int wait)
    {
        Game.drawProgressBar(type, duration, delay, wait, 0, 0, false);
    }

    static void openInventory()
    {
        fireEvent(35);
    }

    public static boolean isBlocked(int l, int y)
    {
        // The layout value is read and discarded, and the result is always false.
        Layout.getSlotValue(Game.layout, l, y);
        return false;
    }

    /**
     * True in a battle against a lord (LevelLoader.beginLevel) until its result: the result pays
     * it by stars and leaves the stage's own stars alone. The application's pause is
     * Game.suspended in this file.
     */
    static boolean isPaused()
    {
        return Game.lordBattleStarted;
    }

    /**
     * Plays UI sound p_Id as fireEvent does (28 click, 22 denied, 23 open, 16 accept); the other
     * files call it by these two names. It does not change the screen.
     */
    static void showScreen(int p_Id)
    {
        fireEvent(p_Id);
    }

    static void playSound(int p_Id)
    {
        fireEvent(p_Id);
    }

    /**
     * True while the timed hint that setTimerActive shows is up.
     */
    static boolean isTooltipShown()
    {
        return Game.hintVisible;
    }

    /**
     * Copies the engine's pointer into the hub on each frame of the world screens: where the
     * screen was last touched, the engine's touch state (5 on a release) and, while the pointer
     * stays down, how far it moved since the last frame.
     */
    static void updateTouch()
    {
        // The cursor goes where the screen is touched, and the pointer the field reads is the
        // cursor, so the keys' cursor and a touch aim at the same spot.
        if (GameCanvas.touchHeld || Input.isPointerReleased())
        {
            Game.cursorX = GameCanvas.touchPosX;
            Game.cursorY = GameCanvas.touchPosY;
        }
        if (GameCanvas.touchHeld && Game.pointerHeld)
        {
            // Drag is the cursor's move since the previous frame: a cursor at 120 with the last
            // frame at 100 gives dragX 20.
            Game.dragX = Game.cursorX - Game.pointerX;
            Game.dragY = Game.cursorY - Game.pointerY;
        }
        // A touch a panel's button took (Game.takeTouch) stays the panel's until the next touch or key.
        if (Game.pointerPressed || GameCanvas.getTouchState() != 0)
            Game.touchHandled = false;
        // The pointer state is saved after the drag, so the next frame measures from this frame's
        // cursor.
        Game.pointerHeld = GameCanvas.touchHeld;
        Game.pointerX = Game.cursorX;
        Game.pointerY = Game.cursorY;
        Game.pointerState = GameCanvas.getTouchState();
        // Dragging the town's field, with no building on the move, pans the camera: moveCamera
        // coasts on the drag.
        if (isDragging() && Game.currentState == 14 && GameState.isGameplayActive() && Input.canControlCamera()
                && (Unit.selectedUnit == null || !Unit.selectedUnit.isFlag512Set()))
        {
            // The camera moves against the finger, so dragX 20 sets velocityX to -20. moveCamera
            // then decays it by 4/5 per frame.
            Game.velocityX = -Game.dragX;
            Game.velocityY = -Game.dragY;
            setMoveMode(1);
        }
    }

    static boolean isTouching()
    {
        return GameCanvas.touchHeld;
    }

    static boolean isDragging()
    {
        return Game.dragX != 0 || Game.dragY != 0;
    }

    /**
     * The next ambient sound waits p_Time ms, so it does not cut into music started right after.
     */
    static void setFadeTime(int p_Time)
    {
        Game.ambientTimer = p_Time;
    }

    static void vibrate(int p_Time)
    {
        // Vibrates the device for p_Time ms through the display.
        GameCanvas.display.vibrate(p_Time);
    }

    /**
     * The state handlers GameFlowController.dispatchStateMessage calls. Each passes the message
     * (0 enter, 1 update, 2 draw, 3 leave, 4 resume, 5 pause) to the state's body.
     */
    static void handleStartupMessage(int p_MessageID)
    {
        // The startup state: allocation on enter, and a jump to the load screen on update.
        onInit(p_MessageID);
    }

    static void handleState2Message(int p_MessageID)
    {
        onLoadPhase(p_MessageID);
    }

    static void handleLoadingMessage(int p_MessageID)
    {
        // Despite its name, this runs the loading-bar screen in onGameplayPhase.
        onGameplayPhase(p_MessageID);
    }

    static void handleState6Message(int p_MessageID)
    {
        onEmptyPhase(p_MessageID);
    }

    static void handleState7Message(int p_MessageID)
    {
        onEmptyPhase(p_MessageID);
    }

    static void handleState9Message(int p_MessageID)
    {
        onMenuPhase(p_MessageID);
    }

    static void handleState23Message(int p_MessageID) throws InterruptedException
    {
        // The result screen: every message goes to onPhaseEnter.
        onPhaseEnter(p_MessageID);
    }
}
