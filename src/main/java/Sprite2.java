/*
 * Combines a per-instance animation player with two static subsystems: a channel-based sound mixer
 * and a tile-map painter that keeps an off-screen buffer per slot. The player steps a Sprite's
 * animation by elapsed milliseconds in updateAnimTick and draws the current frame in paint. Sound
 * requests enter per-channel ring queues through push. updateChannels, called directly or from run
 * on the update thread, pops at most one command per channel per pass, drives the MMAPI Players
 * and advances volume, tempo and rate fades in updateFades. Map slots need initSprites and then
 * loadSprite. drawSprites redraws only newly exposed tiles into a wrapping buffer through
 * drawSpriteRegion and then blits that buffer, while renderObjectsFull draws objects into the
 * buffer, limited to dirty rectangles when tracking is on.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The instance fields drive one animated sprite. The Runnable side serves the sound update thread,
 * whose run loop works only on static state.
 */
class Sprite2 implements Runnable {
    int posX;
    int posY;
    Sprite sprite;
    /**
     * Sprite-side flag value produced by setTransform and passed to drawAnim; 0 draws without a
     * transform.
     */
    int transform;
    int animIndex;
    int frameIndex;
    /**
     * Milliseconds gathered toward the current frame. updateAnimTick subtracts each frame's time
     * as it advances, so any leftover carries into the next frame.
     */
    int frameTick;
    /**
     * Milliseconds per animation time unit: a frame lasting n units shows for n × frameDuration
     * ms.
     */
    int frameDuration;
    /**
     * Passes still to play after the current one. 0 means the current pass is the last, and a
     * negative value repeats forever because updateAnimTick never decrements it.
     */
    int loopsLeft;
    /**
     * Set when the last pass ends. While it is set, updateAnimTick does nothing, and setAnim
     * restarts even the same animation index.
     */
    boolean animFinished;
    int prevState;

    /**
     * Default frameDuration, filled in by the static block.
     */
    static int frameMillis;
    /**
     * Palette index that paint uses in place of the sprite's own, or -1 for none.
     */
    int overrideFrame;
    /**
     * Handed to Sprite.setLayers by applyLayers before each paint, only when Settings.readReceipts
     * is set.
     */
    Sprite[] layerSprites;
    byte[] layerBytes;
    short[] layerShorts;

    int savedAnim;
    // BEGIN SOUND PLATFORM SECTION
    static final int channelCount = Settings.batchSize;
    static final int channelMode = Settings.lastErrorCode;

    /**
     * Scale applied on top of each channel volume: the VolumeControl level is volume ×
     * masterVolume / 100.
     */
    static int masterVolume;
    static int soundCount;
    static boolean audioEnabled;
    /**
     * Per-sound tables indexed by sound id: encoded bytes, an index for Engine.getMimeType, a
     * length in ms used by the time-based playing test, and an optional locator that
     * prepareChannel tries before the bytes.
     */
    static byte[][] soundData;
    static int[] soundMimeIndex;
    static int[] soundDurations;
    static String[] soundUrls;
    /**
     * True only while Manager.createPlayer runs on a locator in prepareChannel; onPause returns at
     * once while it is set.
     */
    static boolean creatingFromUrl = false;
    /**
     * Player attached to each channel, or null when the channel is free.
     */
    static Player[] channelPlayers;
    /**
     * One reusable Player per sound. freeChannel stops and deallocates these but leaves them open.
     */
    static Player[] bankPlayers;
    /**
     * Several reusable Players per sound; getFreePlayer hands out one that no playing channel
     * holds.
     */
    static Player[][] pooledPlayers;
    /**
     * Time in ms the channel last started. updateChannels waits Settings.lastStatusCode ms after
     * it before popping the next command, and stopChannel sets it to 0.
     */
    static long[] channelStartTime;
    static int[] channelSound;
    static int[] channelFlags;
    /**
     * Channel state: 0 free, 1 prepared or stopped, 2 playing, 3 paused, as set by freeChannel,
     * prepareChannel and stopChannel, playChannel and resumeChannel, and pauseChannel.
     */
    static int[] channelState;
    static int[] channelVolume;
    /**
     * Loop count given to playChannel. 0 means endless, which is what the restart stages in
     * updateFades look for.
     */
    static int[] channelLoops;
    static Thread updateThread;
    /**
     * Per-channel ring buffers of 7-int entries (the command, then six arguments),
     * Settings.logLevel entries per channel, laid out as queueOffset computes.
     */
    static int[] queueData;
    /**
     * Ring index of the oldest waiting entry of each channel; popNormal moves it on by one.
     */
    static int[] queueHead;
    /**
     * Number of waiting entries per channel; the tail is head + count, wrapped.
     */
    static int[] queueCount;
    /**
     * Re-entry guard used only when Settings.sortResults is set, so that the update thread and
     * direct callers never run a pass at the same time.
     */
    static boolean updating;
    /**
     * Receives a popped entry in 0–6 and, in 7, the queue size before the pop, so it must hold at
     * least 8 ints.
     */
    static int[] popBuffer;
    /**
     * Four ints per channel: fade kind, target volume, duration in ms, and the volume when the
     * fade was queued. Kinds 0 and 1 mean no fade.
     */
    static int[] fadeCommands;
    /**
     * Four ints per channel: kind, target tempo and speed per second. Kind 1 keeps the last target
     * so that it can be applied again.
     */
    static int[] fadeTempoCommands;
    /**
     * Four ints per channel: kind, target rate, duration in ms and the starting rate.
     */
    static int[] fadeRateCommands;
    /**
     * Set for one updateFades pass when the media time shows the sound has just started or looped,
     * so that a held tempo is applied again.
     */
    static boolean[] fadeDirty;
    /**
     * True while a volume fade runs; updateChannels pops no new command for that channel
     * meanwhile.
     */
    static boolean[] fadeActive;
    static boolean[] rateFadeActive;
    static long[] fadeStart;
    static long[] rateFadeStart;
    static long lastUpdate;
    /**
     * Step of the endless-loop restart in updateFades: 0 watching, 1 seen stopped, 2 player
     * stopped, 3 restarted. It returns to 0 once the channel plays again.
     */
    static int[] fadeStage;
    /**
     * Sound a channel is about to play, or -1. findChannel and isChannelPlaying count a pending
     * sound as playing.
     */
    static int[] pendingSound;
    /**
     * Set when a stop command is popped. It blocks further commands, and rate, pause and resume
     * requests, until updateFades has run stopChannel at the end of the fade.
     */
    static boolean[] stopRequested;
    /**
     * Last target passed to fadeVolumeOnChannel; command 6 fades back to it.
     */
    static int[] fadeTarget;
    static int fadeElapsed;
    // END SOUND PLATFORM SECTION

    static boolean spriteInit = false;
    /**
     * Number of independent map slots; every per-slot array is sized by it.
     */
    static int spriteSlots = Settings.layerSlots;
    /**
     * When Settings.allowChat is set, the all-slots draw skips lastSlot and instead paints it cell
     * by cell over focusSlot.
     */
    static int focusSlot = -1;
    static int lastSlot = -1;
    /**
     * How that overlay is drawn: 1 with paintModule, 2 to 5 blended, any other value not at all.
     */
    static int layerMode;
    /**
     * Entries 20 to 28 of spriteAttrs hold the run-length window, used only with
     * Settings.migrateSchema.
     */
    static final int spriteFieldCount = Settings.migrateSchema ? 29 : 20;
    /**
     * Number of dirty rectangles each slot can record between resets of dirtyCount.
     */
    static final int frameCapacity = Settings.leaderboardSize;
    /**
     * Shared geometry: 0 and 1 are the view width and height; 2 is the tile width, 3 its log2 and
     * 4 a mask of width−1; 5, 6 and 7 are the same for tile height. Entries 3 and 6 are set only
     * in the Settings.multiAccountMode branch, and 4 and 7 are 0 otherwise.
     */
    static int[] spriteBounds;

    /**
     * Per-slot fields: 0 and 1 must both be 1 to draw; 2,3 map columns and rows; 4 a value from
     * dims (bit width for altSprites, fill colour in plain-colour mode); 5,6 map size in pixels;
     * 7,8 buffer size; 9–12 left, top, right and bottom tile held in the buffer (-1 none); 13,14
     * position; 15 flags; 16,17 an added offset; 18,19 view size; 20–28 run-length window.
     */
    static int[][] spriteAttrs;
    /**
     * Per slot, plane 0 holds tile indices and plane 1 per-tile flags, packed as loadSpriteOffset
     * leaves them.
     */
    static byte[][][] spriteSheets;
    /**
     * One off-screen image and its Graphics per slot. A slot loaded with another bufferSlot shares
     * that slot's pair.
     */
    static Image[][] spriteImages;
    static Graphics[][] spriteGraphics;
    /**
     * Ring of decoded rows (window rows × window columns) for planes 0 and 1 in run-length mode;
     * frameMapB may be null when there is no flag plane.
     */
    static byte[][][] frameMapA;
    static byte[][][] frameMapB;
    /**
     * Encoded rows per plane, and the byte offset where each row starts.
     */
    static byte[][][] rleData;
    static int[][][] rleOffsets;
    /**
     * Two ints per window row: the byte position in rleData of the leftmost (start) or rightmost
     * (end) decoded value, and 0 for a literal or the 1-based place inside a run.
     */
    static int[][] rleStartA;
    static int[][] rleEndA;
    static int[][] rleStartB;
    static int[][] rleEndB;
    /**
     * Optional padding per slot: left, right, top and bottom in tiles, then a fill colour for
     * padded cells.
     */
    static int[][] clipRects;

    /**
     * Buffer rectangles touched by the last drawSpriteRegion or fillRect. renderObjectsFull draws
     * only inside them unless dyn is set. The single dirtyCount is shared by every slot.
     */
    static int[][][] dirtyRects;
    static int dirtyCount;

    /**
     * Sprite that paints a slot's tiles; drawSpriteRegion replaces it per cell from altSprites
     * when those are present.
     */
    static Sprite[] spriteFrames;
    /**
     * Divisor in percent for the view size in drawSprites; 100 leaves the stored size as it is.
     */
    static int scalePercent;
    static Sprite[][] altSprites;

    static byte[][][] sheetCache;

    /**
     * Chunked-map layout used under Settings.lanDiscovery: tileDims[0] is chunks per row and
     * tileDims[2],[3] the chunk size in tiles; tileMaps[chunk × 2] is the row width inside a
     * chunk; tileData is indexed by slot, chunk and plane.
     */
    static byte[] tileDims;
    static byte[] tileMaps;
    static byte[][][][] tileData;

    Sprite2() {
        reset();
    }

    Sprite2(Sprite sprite, int x, int y) {
        reset();
        posX = x;
        posY = y;
        setSprite(sprite);
    }

    /**
     * Leaves no sprite and animFinished set, so the next setAnim always takes effect.
     */
    void reset() {
        posX = 0;
        posY = 0;
        animIndex = -1;
        frameIndex = 0;
        sprite = null;
        transform = 0;
        frameTick = 0;
        loopsLeft = 1;
        overrideFrame = -1;
        animFinished = true;
        if (Settings.allowMultiInstance)
            savedAnim = -1;
        if (Settings.autoStart)
            prevState = -1;
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    final Sprite getSprite() {
        return sprite;
    }

    /**
     * With a sprite this goes through setAnim(-1, ...), which leaves animIndex at -1 and
     * animFinished false; nothing draws until an animation index is set.
     */
    void setSprite(Sprite sprite) {
        this.sprite = sprite;
        if (sprite != null)
            resetAnim(-1, -1);
        else
            animIndex = -1;
    }

    /**
     * Uses frameMillis per time unit. With loops -1 the animation repeats without end, since
     * loopsLeft becomes -2.
     */
    void resetAnim(int anim, int loops) {
        setAnim(anim, loops, -1);
    }

    /**
     * Restarts only when the current animation has finished or a different index is asked for, so
     * asking again for the running one keeps its frame and timing. loops 3 leaves loopsLeft 2 and
     * plays three passes; loops 1 plays once.
     */
    void setAnim(int anim, int loops, int duration) {
        if (sprite == null)
            Engine.debugAssert(false, "GLLibPlayer.SetAnim().sprite is not set");
        if (anim >= getAnimCount())
            Engine.debugAssert(false, "GLLibPlayer.SetAnim().anim out of range");
        if (loops == 0)
            Engine.debugAssert(false, "GLLibPlayer.SetAnim().nbLoop is invalid");
        if (animFinished || anim != animIndex) {
            animIndex = anim;
            // A total duration is spread evenly over the time units: 1200 ms over frames totalling
            // 6 units gives 200 ms per unit.
            frameDuration = duration == -1 ? frameMillis : duration / countFrames(false);
            updateAnim(0);
            loopsLeft = loops - 1;
            animFinished = false;
        }
    }

    final int getAnim() {
        return animIndex;
    }

    /**
     * Jumps to frame modulo the frame count and restarts that frame's timer; frame 7 of 5 gives 2.
     * It returns -1 when no animation is set.
     */
    int updateAnim(int frame) {
        if (animIndex < 0)
            return -1;
        int resolved = frame % getFrameCount();
        frameIndex = resolved;
        frameTick = 0;
        return resolved;
    }

    final int getFrame() {
        return frameIndex;
    }

    /**
     * Sprite-level frame id of the current animation frame, or -1 without a sprite or animation.
     */
    final int getFrameId() {
        if (sprite == null || animIndex == -1)
            return -1;
        return sprite.getAnimFrame(animIndex, frameIndex);
    }

    /**
     * Codes outside 0–7 leave the current transform unchanged. Codes 0 and 3 keep their value,
     * while 1 and 2, 4 and 5, and 6 and 7 swap.
     */
    final void setTransform(int t) {
        // maps the public transform code onto the sprite's flag order
        switch (t) {
        case 0:
            transform = 0;
            break;
        case 1:
            transform = 2;
            break;
        case 2:
            transform = 1;
            break;
        case 3:
            transform = 3;
            break;
        case 4:
            transform = 5;
            break;
        case 5:
            transform = 4;
            break;
        case 6:
            transform = 7;
            break;
        case 7:
            transform = 6;
            break;
        default:
            break;
        }
    }

    final void setOverrideFrame(int frame) {
        overrideFrame = frame;
    }

    final int getAnimCount() {
        return sprite.getAnimCount();
    }

    int getFrameCount() {
        return countFrames(true);
    }

    /**
     * true gives the number of frames; false gives the sum of their time units, which setAnim
     * divides a total duration by. Both give -1 when no animation is set.
     */
    int countFrames(boolean totalOnly) {
        if (sprite == null)
            Engine.debugAssert(false, "GLLibPlayer.GetNbFrame().sprite is not set");
        if (animIndex >= 0) {
            if (totalOnly)
                return sprite.getAnimLength(animIndex);
            int total = 0;
            for (int f = 0; f < sprite.getAnimLength(animIndex); ++f)
                total += sprite.getAnimFrameTime(animIndex, f);
            return total;
        }
        return -1;
    }

    /**
     * Display time of the current frame in ms: 3 units × 50 ms gives 150.
     */
    final int getFrameTime() {
        if (animIndex >= 0)
            return sprite.getAnimFrameTime(animIndex, frameIndex) * frameDuration;
        return 0;
    }

    /**
     * Endless animations (loopsLeft < 0) never report done; an unset animation always does.
     */
    boolean isAnimDone() {
        if (animIndex < 0)
            return true;
        if (loopsLeft < 0)
            return false;
        return animFinished;
    }

    /**
     * Draws the current frame at posX, posY into Engine.graphics. Without Settings.dnsCache a
     * finished animation is not drawn.
     */
    void paint() {
        if (animIndex < 0)
            return;
        if (!Settings.dnsCache && animFinished)
            return;
        if (Settings.wipeOnFailure) {
        }
        if (!Settings.allowMultiInstance && Settings.autoStart) {
        }
        if (Settings.readReceipts)
            applyLayers();
        // The palette is swapped only for this draw and then restored, so the shared Sprite keeps
        // its own palette for other players.
        if (overrideFrame != -1) {
            int savedFrame = sprite.getPalette();
            sprite.setPalette(overrideFrame);
            sprite.drawAnim(Engine.graphics, animIndex, frameIndex, posX, posY, transform);
            sprite.setPalette(savedFrame);
        } else
            sprite.drawAnim(Engine.graphics, animIndex, frameIndex, posX, posY, transform);
    }

    /**
     * The elapsed time is added after stepping, so it counts on the next call; each frame stays
     * for at least one call.
     */
    void updateAnimTick(int elapsed) {
        if (animFinished || animIndex < 0)
            return;
        int duration = getFrameTime();
        if (Settings.retryOnTimeout && duration == 0)
            return;
        if (!Settings.debugPhysics) {
            // Catches up several frames when the backlog exceeds one frame: with 100 ms frames,
            // frameTick 250 steps two frames and leaves 50.
            while (frameTick >= duration) {
                frameTick -= duration;
                if (frameIndex < sprite.getAnimLength(animIndex) - 1)
                    frameIndex++;
                else {
                    // On the last frame of the last pass the animation stops on that frame instead
                    // of wrapping to 0.
                    if (loopsLeft == 0) {
                        animFinished = true;
                        break;
                    }
                    if (loopsLeft > 0)
                        --loopsLeft;
                    frameIndex = 0;
                }
                // The next frame may last a different number of units, so its time is read again
                // on each step.
                duration = getFrameTime();
                if (Settings.retryOnTimeout && duration == 0)
                    break;
            }
        } else {
            // This branch advances at most one frame per call, however large the backlog.
            if (frameTick >= duration) {
                frameTick -= duration;
                if (frameIndex < sprite.getAnimLength(animIndex) - 1)
                    frameIndex++;
                else if (loopsLeft == 0)
                    animFinished = true;
                else {
                    if (loopsLeft > 0)
                        --loopsLeft;
                    frameIndex = 0;
                }
            }
        }
        frameTick += elapsed;
    }

    final boolean hasLayers() {
        return !Settings.readReceipts ? false : layerSprites != null;
    }

    final void applyLayers() {
        if (hasLayers())
            sprite.setLayers(layerSprites, layerBytes, layerShorts);
    }

    static {
        // Settings.fontSize 20 gives 50 ms per unit.
        frameMillis = 1000 / Settings.fontSize;
        scalePercent = 100;
    }

    // BEGIN SOUND PLATFORM SECTION
    static final Player getFreePlayer(int sound) {
        // With Settings.showColliders the pool for the sound is searched for an idle player, and
        // null is returned when all are busy or there is no pool. Otherwise the single bank player
        // is returned, even while it plays. Without Settings.keepAlive the result is null.
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_GetFreePlayer");
        Player result = null;
        if (Settings.keepAlive) {
            if (Settings.showColliders) {
                if (pooledPlayers[sound] != null) {
                    for (int slot = 0; slot < pooledPlayers[sound].length; ++slot) {
                        Player pooled = pooledPlayers[sound][slot];
                        boolean active = false;
                        // A pooled player counts as busy when a channel holding it still plays or
                        // when it is in Player.STARTED (400). Channels holding a finished one are
                        // freed here as a side effect.
                        for (int ch = 0; ch < channelPlayers.length; ++ch) {
                            try {
                                if (channelPlayers[ch] == pooled) {
                                    if (isChannelPlaying(ch, true))
                                        active = true;
                                    else
                                        freeChannel(ch);
                                } else if (pooled.getState() == 400)
                                    active = true;
                            } catch (Exception e) {
                            }
                        }
                        if (!active) {
                            result = pooled;
                            break;
                        }
                    }
                } else
                    result = null;
            } else
                result = bankPlayers[sound];
        }
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
        return result;
    }

    /**
     * Wraps an index into 0 … Settings.logLevel−1 by repeated steps: with 8 entries, 9 becomes 1
     * and −1 becomes 7.
     */
    static final int normalizeIndex(int idx) {
        if (Settings.experimentalFeatures)
            Engine.profileBegin("SndQueue_NormalizeIndex");
        while (idx >= Settings.logLevel)
            idx -= Settings.logLevel;
        while (idx < 0)
            idx += Settings.logLevel;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
        return idx;
    }

    /**
     * Channel 1, index 3 and 8 entries per channel give 1·8·7 + 3·7 = 77.
     */
    static final int queueOffset(int ch, int idx) {
        return ch * Settings.logLevel * 7 + idx * 7;
    }

    /**
     * Appends at head + count. Nothing happens while audioEnabled is false.
     */
    static void pushNormal(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        if (!audioEnabled)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("SndQueue_Push_Normal");
        int head = queueHead[channel];
        int size = queueCount[channel];
        int tail = normalizeIndex(head + size);
        // The new entry is dropped if any waiting entry of this channel has the same command,
        // whatever its arguments, so the earlier request wins.
        for (int i = 0; i < size; ++i) {
            int at = normalizeIndex(tail - i - 1);
            int off = queueOffset(channel, at);
            if (queueData[off + 0] == command)
                return;
        }
        int off = queueOffset(channel, tail);
        queueData[off + 0] = command;
        queueData[off + 1] = arg1;
        queueData[off + 2] = arg2;
        queueData[off + 3] = arg3;
        queueData[off + 4] = arg4;
        queueData[off + 5] = arg5;
        queueData[off + 6] = arg6;
        queueCount[channel]++;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Synchronized on the class, the same monitor popSync holds, so a push and a pop never
     * interleave.
     */
    static synchronized void pushSync(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5,
            int arg6) {
        pushNormal(channel, command, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /**
     * Locking is used only when Settings.sortResults and Settings.filterDuplicates are both set.
     */
    static void push(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        if (Settings.sortResults && Settings.filterDuplicates)
            pushSync(channel, command, arg1, arg2, arg3, arg4, arg5, arg6);
        else
            pushNormal(channel, command, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /**
     * Puts value in argument slot 5 and fade in slot 6, where updateChannels reads the rate of
     * command 7 and every fade time.
     */
    static final void pushBasic(int channel, int command, int value, int fade) {
        push(channel, command, -1, -1, -1, -1, value, fade);
    }

    /**
     * out[7] gets the size before the pop, so callers test out[7] > 0 to know that 0–6 are fresh;
     * an empty queue leaves the old entry in place.
     */
    static void popNormal(int channel, int[] out) {
        out[7] = queueCount[channel];
        if (queueCount[channel] > 0) {
            if (Settings.experimentalFeatures)
                Engine.profileBegin("SndQueue_Pop_Normal");
            int off = queueOffset(channel, queueHead[channel]);
            System.arraycopy(queueData, off, out, 0, 7);
            queueHead[channel] = normalizeIndex(queueHead[channel] + 1);
            queueCount[channel]--;
            if (Settings.experimentalFeatures)
                Engine.profileEnd();
        }
    }

    static synchronized void popSync(int channel, int[] out) {
        popNormal(channel, out);
    }

    static void pop(int channel, int[] out) {
        if (Settings.sortResults && Settings.filterDuplicates)
            popSync(channel, out);
        else
            popNormal(channel, out);
    }

    /**
     * Cancels any running volume fade on each channel holding the sound and queues command 3,
     * which fades to silence over fade ms and then stops. Without Settings.hardwareDecode the stop
     * is immediate.
     */
    static final void stopSound(int sound, int fade) {
        if (!audioEnabled)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_Stop");
        if (!Settings.hardwareDecode)
            fade = 0;
        for (int ch = 0; ch < channelCount; ++ch) {
            if (channelSound[ch] == sound) {
                fadeActive[ch] = false;
                pushBasic(ch, 3, -1, fade);
            }
        }
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Puts a realized, prefetched player for the sound on the channel and marks it prepared (state
     * 1). It tries, in order, a pooled or bank player, a player from the locator and a player from
     * the in-memory bytes. The flags argument is not read here.
     */
    static void prepareChannel(int channel, int sound, int flags) throws Exception {
        if (!Settings.keepAlive)
            return;
        if (Settings.captureScreenshots) {
        }
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_PrepareExec");
        int oldSound = channelSound[channel];

        // Freeing first stops and releases whatever the channel held and sets channelSound to −1.
        freeChannel(channel);
        if (Settings.captureScreenshots) {
        }

        if (Settings.captureScreenshots) {
        }
        if (Settings.showStatusBar)
            channelPlayers[channel] = getFreePlayer(sound);
        if (Settings.logNetworkTraffic && channelPlayers[channel] == null && soundUrls[sound] != null) {
            if (Settings.captureScreenshots) {
            }
            // The flag is set around createPlayer so that onPause returns early while the player
            // is being created.
            creatingFromUrl = true;
            channelPlayers[channel] = Manager.createPlayer(soundUrls[sound]);
            creatingFromUrl = false;
        }
        if (channelPlayers[channel] == null) {
            if (Settings.captureScreenshots) {
            }
            // A sound with no player, locator or bytes leaves the channel empty, and playChannel
            // then gives up because the state is not 1.
            if (soundData[sound] == null) {
                if (Settings.captureScreenshots) {
                }
                if (Settings.experimentalFeatures)
                    Engine.profileEnd();
                return;
            }
            channelPlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]),
                    Engine.getMimeType(soundMimeIndex[sound]));
        }
        if (channelPlayers[channel] == null) {
            if (Settings.captureScreenshots) {
            }
            if (Settings.experimentalFeatures)
                Engine.profileEnd();
            return;
        }
        // realize and prefetch are skipped under Settings.offlineFallback or
        // Settings.promptOnDelete; Player.start performs the missing steps itself.
        if (!Settings.offlineFallback) {
            if (Settings.captureScreenshots) {
            }
            channelPlayers[channel].realize();
        }
        if (!Settings.promptOnDelete) {
            if (Settings.captureScreenshots) {
            }
            channelPlayers[channel].prefetch();
        }
        channelState[channel] = 1;
        channelSound[channel] = sound;

        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Prepares and starts the channel, then records its volume, loops, flags, sound and start
     * time, and clears pendingSound. A pause before or during preparation leaves the channel
     * unstarted.
     */
    static void playChannel(int channel, int sound, int flags, int loops, int volume) throws Exception {
        if (!Settings.keepAlive || Engine.paused) {
            pendingSound[channel] = -1;
            return;
        }
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_PlayExec");
        if (Settings.captureScreenshots) {
        }
        prepareChannel(channel, sound, flags);
        // Checked again after preparing: a pause during it leaves the channel prepared but not
        // started, with pendingSound unchanged.
        if (Engine.paused) {
            if (Settings.experimentalFeatures)
                Engine.profileEnd();
            return;
        }
        if (channelState[channel] != 1 || channelPlayers[channel] == null) {
            if (Settings.experimentalFeatures)
                Engine.profileEnd();
            if (Settings.captureScreenshots) {
            }
            pendingSound[channel] = -1;
            return;
        }
        if (Settings.captureScreenshots) {
        }
        // A loop count of 0 means endless, which MMAPI writes as −1.
        if (loops == 0)
            channelPlayers[channel].setLoopCount(-1);
        else
            channelPlayers[channel].setLoopCount(loops);
        // volume 80 with masterVolume 50 gives 80·50·100/10000 = 40.
        if (Settings.rememberWindowSize) {
            if (Settings.captureScreenshots) {
            }
            ((VolumeControl) ((Controllable) channelPlayers[channel]).getControl("VolumeControl"))
                    .setLevel(volume * masterVolume * 100 / 10000);
        }
        if (Settings.captureScreenshots) {
        }
        // Rewinds to the start, since a pooled or bank player may have been stopped partway
        // through.
        if (Settings.dateFormat24h)
            channelPlayers[channel].setMediaTime(0L);

        channelPlayers[channel].start();
        pendingSound[channel] = -1;
        channelState[channel] = 2;
        channelVolume[channel] = volume;
        channelLoops[channel] = loops;
        channelFlags[channel] = flags;
        channelSound[channel] = sound;
        channelStartTime[channel] = System.currentTimeMillis();
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Reverses the playChannel mapping: level 40 with masterVolume 50 gives 40·10000/5000 = 80.
     * Any exception, including a null player or a zero masterVolume, leaves 0.
     */
    static int getChannelVolume(int channel) {
        if (!Settings.keepAlive)
            return 0;
        if (!audioEnabled)
            return 0;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("");

        int result = 0;
        try {
            if (channelPlayers[channel] == null)
                result = 0;
            result = ((VolumeControl) ((Controllable) channelPlayers[channel]).getControl("VolumeControl")).getLevel()
                    * 100 * 100 / (masterVolume * 100);
        } catch (Exception e) {
        }

        if (Settings.experimentalFeatures)
            Engine.profileEnd();
        return result;
    }

    /**
     * First channel whose pending sound is this one, or which holds it and still plays (strict
     * test); −1 if there is none.
     */
    static final int findChannel(int sound) {
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_GetSoundChannel");
        int found = -1;
        for (int ch = 0; ch < channelCount; ++ch) {
            try {
                if (pendingSound[ch] == sound || channelSound[ch] == sound && isChannelPlaying(ch, true)) {
                    found = ch;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
        return found;
    }

    /**
     * Applies the same volume × masterVolume / 100 mapping as playChannel and records the unscaled
     * volume. It does nothing without Settings.rememberWindowSize.
     */
    static void setChannelVolume(int channel, int volume) {
        if (!Settings.keepAlive || !audioEnabled || channelPlayers[channel] == null)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_SetChannelVolume");
        try {
            if (channelPlayers[channel] != null) {
                if (Settings.rememberWindowSize) {
                    ((VolumeControl) ((Controllable) channelPlayers[channel]).getControl("VolumeControl"))
                            .setLevel(volume * masterVolume * 100 / 10000);
                    channelVolume[channel] = volume;
                }
            }
        } catch (Exception e) {
        }
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * channelLoops is set to 1 so that the restart stages in updateFades, which need 0, do not
     * bring the sound back.
     */
    static void stopChannel(int channel) throws Exception {
        if (Settings.captureScreenshots) {
        }
        if (channelPlayers[channel] == null)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_StopExec");
        channelPlayers[channel].stop();
        channelLoops[channel] = 1;
        channelState[channel] = 1;
        freeChannel(channel);
        channelStartTime[channel] = 0L;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Player.stop keeps the media position, so resumeChannel continues from there. State 3 is what
     * resumeChannel requires.
     */
    static void pauseChannel(int channel) throws Exception {
        if (Settings.captureScreenshots) {
        }
        if (channelPlayers[channel] == null)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_PauseExec");
        channelPlayers[channel].stop();
        channelState[channel] = 3;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    static void resumeChannel(int channel) throws Exception {
        if (Settings.captureScreenshots) {
        }
        if (channelState[channel] != 3) {
            if (Settings.captureScreenshots) {
            }
            return;
        }
        if (channelPlayers[channel] == null)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_ResumeExec");
        channelPlayers[channel].start();
        channelState[channel] = 2;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    /**
     * Unthreaded, it runs one update pass at once; threaded, it starts updateThread if that thread
     * exists and is not running.
     */
    static void startUpdates() {
        if (!Settings.sortResults)
            updateChannels();
        else {
            if (updateThread != null && !updateThread.isAlive())
                updateThread.start();
        }
    }

    /**
     * One pass of the mixer: for each channel it frees a finished player, pops at most one queued
     * command and executes it, then advances the fades. Exceptions from a command are printed and
     * the pass goes on with the next channel.
     */
    static void updateChannels() {
        if (!Settings.keepAlive || !audioEnabled)
            return;
        if (Settings.sortResults) {
            if (updating)
                return;
            updating = true;
        }

        for (int ch = 0; ch < channelCount; ++ch) {
            try {
                if (channelPlayers[ch] != null) {
                    if (!isChannelPlaying(ch, true))
                        freeChannel(ch);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A command is taken only when no fade runs, no stop is pending and more than
            // Settings.lastStatusCode ms have passed since the channel last started, which spaces
            // commands apart.
            if (!fadeActive[ch] && !stopRequested[ch]
                    && System.currentTimeMillis() - channelStartTime[ch] > Settings.lastStatusCode) {
                pop(ch, popBuffer);
                if (popBuffer[7] > 0) {
                    try {
                        if (Settings.captureScreenshots) {
                        }
                        switch (popBuffer[0]) {
                        case 0:
                            prepareChannel(ch, popBuffer[1], popBuffer[2]);
                            break;
                        case 1:
                            freeChannel(ch);
                            break;
                        case 2:
                            // The channel is freed first, so the player held before is stopped
                            // and released.
                            freeChannel(ch);
                            {
                                // Entry layout for play: 1 sound, 2 flags, 3 volume, 4 loops, 6
                                // fade ms. With a fade of 500 and volume 80, play starts at 0 and
                                // a kind-2 fade rises to 80 over 500 ms.
                                int fadeDuration = popBuffer[6];
                                int vol = 0;
                                if (fadeDuration == 0)
                                    vol = popBuffer[3];
                                playChannel(ch, popBuffer[1], popBuffer[2], popBuffer[4], vol);
                                if (vol == 0 && popBuffer[6] != 0)
                                    queueFade(2, ch, popBuffer[3], popBuffer[6]);
                            }
                            break;
                        // Rate change with the value in slot 5; ignored once a stop is pending.
                        case 7:
                            if (!stopRequested[ch])
                                setRate(ch, popBuffer[5]);
                            break;
                        // Both stop commands fade to 0 and block the queue; updateFades stops the
                        // channel when the fade ends and clears stopRequested.
                        case 3:
                            queueFade(3, ch, 0, popBuffer[6]);
                            stopRequested[ch] = true;
                            break;
                        case 4:
                            queueFade(4, ch, 0, popBuffer[6]);
                            stopRequested[ch] = true;
                            break;
                        // Fade to 0 and then pause; updateFades pauses the channel when the fade
                        // ends.
                        case 5:
                            if (!stopRequested[ch]) {
                                queueFade(5, ch, 0, popBuffer[6]);
                            }
                            break;
                        // Kind 7 fades towards fadeTarget; updateFades resumes a paused channel
                        // and turns the fade into an ordinary kind 2.
                        case 6:
                            if (!stopRequested[ch]) {
                                queueFade(7, ch, fadeTarget[ch], popBuffer[6]);
                            }
                            break;
                        default:
                            break;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }

            // Fades advance on every pass for every channel, even when no command was popped.
            updateFades(ch);
        }

        if (Settings.sortResults)
            updating = false;
    }

    /**
     * Thread body: calls updateChannels until updateThread is set to null, sleeping 1000 /
     * Settings.maxRetries ms between passes (20 gives 50 ms). With the two flags shown it also
     * waits on Engine.pauseLock while Engine.paused is set.
     */
    public void run() {
        while (updateThread != null) {
            updateChannels();
            try {
                if (Settings.cheatModeEnabled && !Settings.particlesEnabled) {
                    synchronized (Engine.pauseLock) {
                        if (Engine.paused)
                            Engine.pauseLock.wait();
                    }
                }
                Thread.sleep(1000 / Settings.maxRetries);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Channels at or beyond channelCount, and channels with neither a player nor a pending sound,
     * never play.
     */
    static boolean isChannelPlaying(int channel, boolean strict) {
        if (!Settings.keepAlive || !audioEnabled)
            return false;
        if (channel >= channelCount)
            return false;
        if (channelPlayers[channel] == null && pendingSound[channel] == -1)
            return false;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_IsChannelPlaying");
        boolean result = true;
        // Time-based test: a 2000 ms sound looped twice counts as stopped 4000 ms after its start,
        // while endless loops (0) always count as playing.
        if (Settings.useMetricUnits) {
            int sound = getChannelSound(channel);
            if (sound < 0)
                result = false;
            else if (channelLoops[channel] != 0
                    && System.currentTimeMillis() - channelStartTime[channel] > soundDurations[sound] * channelLoops[channel])
                result = false;
        } else if (channelPlayers[channel] != null && channelPlayers[channel].getState() != 400
                && pendingSound[channel] == -1 || stopRequested[channel] && !strict)
            result = false;
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
        return result;
    }

    /**
     * Players owned by bankPlayers or pooledPlayers are stopped and deallocated but left open, so
     * that getFreePlayer can hand them out again; other players are closed. channelSound must
     * still hold the old id when this runs, since it is cleared at the end.
     */
    static void freeChannel(int channel) throws Exception {
        if (!Settings.keepAlive || !audioEnabled) {
            return;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_FreeChannelExec");
        }
        if (Settings.captureScreenshots) {
        }
        if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            if (!Settings.promptOnDelete) {
                channelPlayers[channel].deallocate();
            }
            if (!Settings.showStatusBar) {
                channelPlayers[channel].close();
            } else {
                int sound = channelSound[channel];
                if (!Settings.showColliders) {
                    if (sound < 0 || bankPlayers[sound] == null) {
                        channelPlayers[channel].close();
                    }
                } else if (sound < 0 || pooledPlayers[sound] == null) {
                    channelPlayers[channel].close();
                }
            }
            channelPlayers[channel] = null;
        }
        channelState[channel] = 0;
        channelSound[channel] = -1;
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    static void stopAll() {
        // Half-second fade-out for every sound.
        stopAllSounds(500);
    }

    /**
     * Queues a stop for every sound id. Unthreaded, it then runs one pass at once; threaded and
     * paused, it runs one pass directly, because run may be blocked on Engine.pauseLock.
     */
    static void stopAllSounds(int fadeOut) {
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_StopAllSounds");
        }
        for (int i = 0; i < soundCount; ++i) {
            stopSound(i, fadeOut);
        }
        if (!Settings.sortResults) {
            startUpdates();
        } else if (Engine.paused) {
            updateChannels();
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    static int getChannelSound(int channel) {
        if (!audioEnabled) {
            return -1;
        }
        if (channelSound != null) {
            return channelSound[channel];
        }
        return -1;
    }

    /**
     * Media time in microseconds (the MMAPI unit) of the channel playing the sound, or −1 when
     * none plays or the call fails.
     */
    static long getMediaTime2(int sound) {
        if (!audioEnabled) {
            return -1L;
        }
        int channel = findChannel(sound);
        if (channel == -1) {
            return -1L;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_MediaTimeGet");
        }
        long time = -1L;
        try {
            time = channelPlayers[channel].getMediaTime();
        } catch (Exception e) {
        }

        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
        return time;
    }

    // BEGIN MEDIA CONTROL SECTION
    static int getTempo(int sound) {
        // Tempo from the channel's TempoControl, only under Settings.showProgress; −1 when the
        // sound plays on no channel or the control is absent.
        if (!audioEnabled) {
            return -1;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_TempoGet");
        }
        TempoControl tempoControl;
        int channel = findChannel(sound);
        if (channel == -1) {
            return -1;
        }
        if (Settings.showProgress) {
            try {
                tempoControl = (TempoControl) ((Controllable) channelPlayers[channel]).getControl("TempoControl");
                if (tempoControl != null) {
                    if (Settings.experimentalFeatures) {
                        Engine.profileEnd();
                    }
                    return tempoControl.getTempo();
                }
            } catch (Exception e) {
            }
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
        return -1;
    }

    /**
     * Unlike getTempo, exceptions from getControl reach the caller; updateFades catches them.
     */
    static boolean setTempo(int sound, int tempo) {
        if (!audioEnabled) {
            return false;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_TempoSet");
        }
        TempoControl tempoControl;
        int channel = findChannel(sound);
        if (channel == -1) {
            return false;
        }
        if (Settings.showProgress) {
            tempoControl = (TempoControl) ((Controllable) channelPlayers[channel]).getControl("TempoControl");
            if (tempoControl != null) {
                tempoControl.setTempo(tempo);
                if (Settings.experimentalFeatures) {
                    Engine.profileEnd();
                }
                return true;
            }
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
        return false;
    }

    /**
     * Takes a channel, not a sound id, unlike the tempo pair. RateControl rates are in
     * milli-percent, so 100000 is normal speed.
     */
    static int getRate(int channel) {
        if (!audioEnabled) {
            return -1;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_RateChannelGet");
        }
        int result = -1;
        if (channel == -1) {
            return result;
        }
        RateControl rateControl;
        if (Settings.showProgress) {
            try {
                rateControl = (RateControl) ((Controllable) channelPlayers[channel]).getControl("RateControl");
                if (rateControl != null) {
                    result = rateControl.getRate();
                }
            } catch (Exception e) {
            }
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
        return result;
    }

    /**
     * Sets the rate at once; a channel without a player or without RateControl is left unchanged.
     */
    static void setRate(int channel, int rate) {
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_RateSet_Exec");
        }
        if (Settings.showProgress) {
            RateControl rateControl = null;
            if (channelPlayers[channel] != null) {
                rateControl = (RateControl) ((Controllable) channelPlayers[channel]).getControl("RateControl");
            }
            if (rateControl != null) {
                rateControl.setRate(rate);
            }
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    // END MEDIA CONTROL SECTION
    static void queueFade(int kind, int channel, int target, int duration) {
        // Records the fade for updateFades and marks it active. The start volume is read now, so
        // the fade begins from the current level. Without Settings.hardwareDecode the duration
        // becomes 0 and the next update jumps straight to the target.
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_FadeCommand");
        }
        int idx = channel * 4;
        if (!Settings.hardwareDecode) {
            duration = 0;
        }
        fadeCommands[idx + 0] = kind;
        fadeCommands[idx + 1] = target;
        fadeCommands[idx + 2] = duration;
        fadeCommands[idx + 3] = getChannelVolume(channel);
        fadeStart[channel] = System.currentTimeMillis();
        fadeActive[channel] = true;
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    /**
     * Kind 1 keeps the previous target and speed so that updateFades can apply that tempo again
     * after a restart; kind 0 clears the fade.
     */
    static void queueFadeTempo(int kind, int channel, int target, int speed) {
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_FadeTempoCommand");
        }
        if (!Settings.hardwareDecode) {
            speed = 0;
        }
        int idx = channel * 4;
        fadeTempoCommands[idx + 0] = kind;
        if (kind != 1) {
            fadeTempoCommands[idx + 1] = target;
            fadeTempoCommands[idx + 2] = speed;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    static void queueFadeRate(int kind, int channel, int target, int duration) {
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_FadeRateCommand");
        }
        if (!Settings.hardwareDecode) {
            duration = 0;
        }
        if (Settings.showProgress) {
            int idx = channel * 4;
            fadeRateCommands[idx + 0] = kind;
            fadeRateCommands[idx + 1] = target;
            fadeRateCommands[idx + 2] = duration;
            // The start rate falls back to 100000, normal speed, when no rate can be read.
            fadeRateCommands[idx + 3] = getRate(channel) != -1 ? getRate(channel) : 100000;
            rateFadeStart[channel] = System.currentTimeMillis();
            rateFadeActive[channel] = true;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    /**
     * Starts a kind-2 fade and remembers its target for command 6.
     */
    static void fadeVolumeOnChannel(int channel, int target, int duration) {
        if (!audioEnabled) {
            return;
        }
        if (Settings.experimentalFeatures) {
            Engine.profileBegin("Snd_FadeVolumeOnChannel");
        }
        if (!Settings.hardwareDecode) {
            duration = 0;
        }
        queueFade(2, channel, target, duration);
        fadeTarget[channel] = target;
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    /**
     * Runs once per channel per updateChannels pass. It first handles restarting endless loops,
     * then advances the volume, tempo and rate fades, in that order.
     */
    static void updateFades(int channel) {
        // fadeElapsed is one static counter for all channels and grows by Engine.frameTime once
        // per pass, on channel 0. Once it reaches Settings.lastPlayedIndex, every channel of that
        // pass updates with the built-up time as delta, and the last channel resets it.
        if (channel == 0)
            fadeElapsed += Engine.frameTime;
        if (fadeElapsed < Settings.lastPlayedIndex)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("SndFade_Update");

        int delta = fadeElapsed;
        if (channel == channelCount - 1)
            fadeElapsed = 0;

        // A media time no more than delta ms in (delta × 1000 µs) means the sound has just started
        // or looped since the last update.
        long pos = getMediaTime2(channelSound[channel]);
        if (pos >= 0L && pos <= delta * 1000)
            fadeDirty[channel] = true;
        int baseIdx = channel * 4;
        int cmd = fadeCommands[baseIdx + 0];

        try {
            if (!isChannelPlaying(channel, true)) {
                // Restarts an endless sound that has stopped, one step per pass: stage 0 notices
                // it was playing, stage 1 stops the player and rewinds the state, and stage 2
                // plays it again with loops 0 and its old volume.
                if (Settings.restartFinishedLoops && !Engine.paused && channelLoops[channel] == 0
                        && fadeStage[channel] < 3) {
                    switch (fadeStage[channel]) {
                    case 0:
                        if (channelState[channel] == 2) {
                            fadeStage[channel] = 1;
                            fadeDirty[channel] = true;
                        }
                        break;
                    case 1:
                        fadeStage[channel] = 2;
                        channelPlayers[channel].stop();
                        channelState[channel] = 1;
                        channelStartTime[channel] = 0L;
                        break;
                    case 2:
                        playChannel(channel, channelSound[channel], channelFlags[channel], 0,
                                channelVolume[channel]);
                        fadeStage[channel] = 3;
                        break;
                    default:
                        break;
                    }
                }
            } else if (Settings.restartFinishedLoops) {
                fadeStage[channel] = 0;
            }
        } catch (Exception e) {
            if (Settings.experimentalFeatures) {
                Engine.profileEnd();
            }
            return;
        }
        if (cmd != 0 && cmd != 1) {
            // Linear fade: a start of 100, a target of 0 and 1000 ms give 75 after 250 ms.
            // downFade picks the direction the clamp and the end test use.
            boolean downFade = fadeCommands[baseIdx + 3] >= fadeCommands[baseIdx + 1];
            int ratio = fadeCommands[baseIdx + 1];
            int origin = fadeCommands[baseIdx + 3];
            int cur;
            try {
                cur = getChannelVolume(channel);
                lastUpdate = System.currentTimeMillis();
                int dur = fadeCommands[baseIdx + 2];
                if (dur == 0) {
                    cur = ratio;
                } else {
                    // A stop fade on an audio/x-wav sound drops 2 volume units per update instead
                    // of following the time line.
                    if (cmd == 3 && Engine.getMimeType(soundMimeIndex[channelSound[channel]]).compareTo("audio/x-wav") == 0) {
                        cur -= 2;
                    } else {
                        cur = (int) (origin + (ratio - origin) * (lastUpdate - fadeStart[channel]) / dur);
                    }
                    // Overshoot is clamped to the target, so a late update never passes it.
                    if (downFade && cur < ratio || !downFade && cur > ratio) {
                        cur = ratio;
                        channelVolume[channel] = cur;
                    }
                }
                if (Settings.captureScreenshots) {
                }
            } catch (Exception e) {
                cur = ratio;
                channelVolume[channel] = cur;
            }
            setChannelVolume(channel, cur);

            // Kind 7 resumes a paused channel and then queues an ordinary kind-2 fade with the
            // same target and duration, restarted from the current level.
            if (cmd == 7) {
                if (channelState[channel] == 3) {
                    try {
                        resumeChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                fadeVolumeOnChannel(channel, fadeCommands[baseIdx + 1], fadeCommands[baseIdx + 2]);
            }
            // At the target the end action runs: kind 2 marks the channel playing, kinds 3 and 4
            // stop it and clear stopRequested, kind 5 pauses it.
            if (downFade && cur <= ratio || !downFade && cur >= ratio) {
                switch (cmd) {
                case 2:
                    channelState[channel] = 2;
                    break;
                case 3:
                case 4:
                    try {
                        stopChannel(channel);
                        stopRequested[channel] = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        pauseChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
                // Clearing the command to kind 0 keeps later passes from running the end action
                // again.
                queueFade(0, channel, 0, 0);
                fadeActive[channel] = false;
            }
        }

        int tempoCmd = fadeTempoCommands[baseIdx + 0];
        if (tempoCmd != 0 && tempoCmd != 1) {
            int targetTempo = fadeTempoCommands[baseIdx + 1];
            int tempo = -1;
            try {
                tempo = getTempo(channelSound[channel]);
                // Step per update is speed × delta / 1000, at least 1: a speed of 2000 with a 100
                // ms delta moves 200 towards the target.
                int step = 1 > fadeTempoCommands[baseIdx + 2] * delta / 1000 ? 1
                        : fadeTempoCommands[baseIdx + 2] * delta / 1000;
                tempo = tempo < targetTempo
                        ? (targetTempo < tempo + step ? targetTempo : tempo + step)
                        : (targetTempo > tempo - step ? targetTempo : tempo - step);
                setTempo(channelSound[channel], tempo);
            } catch (Exception e) {
                queueFadeTempo(0, channel, 0, 0);
            }
            // Within 500 of the target, or when no tempo can be read, the fade becomes kind 1,
            // which holds the target for later use.
            if (tempo < 0 || (tempo - targetTempo < 0 ? -(tempo - targetTempo) : tempo - targetTempo) < 500) {
                queueFadeTempo(1, channel, 0, 0);
            }
        } else if (fadeDirty[channel] && tempoCmd == 1) {
            try {
                int targetTempo = fadeTempoCommands[baseIdx + 1];
                int currentTempo = getTempo(channelSound[channel]);
                int difference = currentTempo - targetTempo < 0 ? -(currentTempo - targetTempo)
                        : currentTempo - targetTempo;
                if (difference >= 500) {
                    setTempo(channelSound[channel], targetTempo);
                }
            } catch (Exception e) {
            }
        }

        int rateCmd = fadeRateCommands[baseIdx + 0];
        if (rateCmd != 0 && rateCmd != 1) {
            // Same linear scheme as the volume fade: a start of 100000, a target of 50000 and 1000
            // ms give 75000 after 500 ms.
            boolean forward = fadeRateCommands[baseIdx + 3] >= fadeRateCommands[baseIdx + 1];
            int targetRate = fadeRateCommands[baseIdx + 1];
            int startRate = fadeRateCommands[baseIdx + 3];
            int current;
            try {
                getRate(channel);
                lastUpdate = System.currentTimeMillis();
                int dur = fadeRateCommands[baseIdx + 2];
                if (dur == 0) {
                    current = targetRate;
                } else {
                    current = (int) (startRate + (targetRate - startRate) * (lastUpdate - rateFadeStart[channel]) / dur);
                }
                if (forward && current < targetRate || !forward && current > targetRate) {
                    current = targetRate;
                }
                if (Settings.captureScreenshots) {
                }
            } catch (Exception e) {
                current = targetRate;
            }

            if (channelPlayers[channel] != null) {
                RateControl rateControl = (RateControl) ((Controllable) channelPlayers[channel])
                        .getControl("RateControl");
                if (rateControl != null) {
                    rateControl.setRate(current);
                }
            }
            // At the target the rate fade is cleared.
            if (forward && current <= targetRate || !forward && current >= targetRate) {
                queueFadeRate(0, channel, 0, 0);
                rateFadeActive[channel] = false;
            }
        }
        // fadeDirty lasts for a single pass.
        fadeDirty[channel] = false;
        if (Settings.experimentalFeatures) {
            Engine.profileEnd();
        }
    }

    /**
     * Pause notification: stops every sound without a fade, and in threaded mode while paused runs
     * one pass directly so the stops take effect. It needs Settings.recordHistory.
     */
    static void onPause() {
        if (!Settings.recordHistory)
            return;
        if (creatingFromUrl && Settings.logNetworkTraffic)
            return;
        if (Settings.experimentalFeatures)
            Engine.profileBegin("Snd_PauseNotify");
        try {
            stopAllSounds(0);
            if (Settings.sortResults && Engine.paused)
                updateChannels();
        } catch (Exception e) {
        }
        if (Settings.experimentalFeatures)
            Engine.profileEnd();
    }

    // END SOUND PLATFORM SECTION
    // BEGIN GAME SPRITES SECTION
    static void initSprites(int width, int height, int tileW, int tileH) {
        // Allocates the per-slot arrays and fills spriteBounds; it must run before any other slot
        // call, and spriteInit guards several entry points. With Settings.cloudSync and a tile
        // size that is not positive, the sheets, frame sprites and tile sizes stay unset. In shift
        // mode, a tile width that Engine.log2 maps to 4 gives entries 4, 16 and 15.
        spriteBounds = new int[8];
        spriteAttrs = new int[spriteSlots][spriteFieldCount];
        spriteImages = new Image[spriteSlots][1];
        spriteGraphics = new Graphics[spriteSlots][1];

        if (!Settings.cloudSync || (tileW > 0 && tileH > 0)) {
            spriteSheets = new byte[spriteSlots][2][];
            if (Settings.migrateSchema) {
                rleData = new byte[spriteSlots][2][];
                frameMapA = new byte[spriteSlots][][];
                frameMapB = new byte[spriteSlots][][];
            }

            spriteFrames = new Sprite[spriteSlots];
            if (Settings.dedicatedServer)
                altSprites = new Sprite[spriteSlots][];
            if (Settings.multiAccountMode) {
                int widthShift = Engine.log2(tileW);
                int heightShift = Engine.log2(tileH);
                spriteBounds[3] = widthShift;
                spriteBounds[2] = 1 << widthShift;
                spriteBounds[4] = spriteBounds[2] - 1;
                spriteBounds[6] = heightShift;
                spriteBounds[5] = 1 << heightShift;
                spriteBounds[7] = spriteBounds[5] - 1;
            } else {
                spriteBounds[2] = tileW;
                spriteBounds[4] = 0;
                spriteBounds[5] = tileH;
                spriteBounds[7] = 0;
            }
        }
        if (Settings.showLeaderboard)
            dirtyRects = new int[spriteSlots][frameCapacity][4];
        if (Settings.backupEnabled)
            clipRects = new int[spriteSlots][];
        spriteBounds[0] = width;
        spriteBounds[1] = height;
        spriteInit = true;
    }

    /**
     * Buffer size for a slot: the view size rounded to whole tiles plus spare tiles, so that one
     * column and one row can scroll in without overwriting visible pixels.
     */
    static void computeSpriteSize(int slot) {
        int iw = spriteBounds[0];
        int ih = spriteBounds[1];
        if (slot >= 0) {
            iw = spriteAttrs[slot][18];
            ih = spriteAttrs[slot][19];
        }
        if (Settings.multiAccountMode) {
            // Rounds down to whole tiles and adds one, then adds another tile if the result is
            // less than a tile wider than the view. With 16-pixel tiles and a view 100 wide: 96 +
            // 16 = 112, not past 116, so 128.
            spriteAttrs[slot][7] = (iw & ~spriteBounds[4]) + 1 * spriteBounds[2];
            spriteAttrs[slot][8] = (ih & ~spriteBounds[7]) + 1 * spriteBounds[5];
            if (spriteAttrs[slot][7] - spriteBounds[0] < spriteBounds[2])
                spriteAttrs[slot][7] += spriteBounds[2];
            if (spriteAttrs[slot][8] - spriteBounds[1] < spriteBounds[5])
                spriteAttrs[slot][8] += spriteBounds[5];
        } else {
            // Rounds up to whole tiles and adds one tile: 100 wide with 16-pixel tiles gives 96 +
            // 2·16 = 128, and 96 wide gives 96 + 16 = 112.
            int ry = iw % spriteBounds[2];
            spriteAttrs[slot][7] = iw - ry + (1 + (ry != 0 ? 1 : 0)) * spriteBounds[2];
            ry = ih % spriteBounds[5];
            spriteAttrs[slot][8] = ih - ry + (1 + (ry != 0 ? 1 : 0)) * spriteBounds[5];
            // An odd size gets one more tile, which makes it even only when the tile size is odd.
            if (Settings.evenBufferSize) {
                if ((spriteAttrs[slot][7] & 1) != 0)
                    spriteAttrs[slot][7] += spriteBounds[2];
                if ((spriteAttrs[slot][8] & 1) != 0)
                    spriteAttrs[slot][8] += spriteBounds[5];
            }
        }
    }

    /**
     * Under Settings.wrapText the image is made with width and height swapped. Any exception
     * leaves the slot without an image.
     */
    static void createSpriteImage(int slot) {
        try {
            if (Settings.wrapText) {
                spriteImages[slot][0] = Image.createImage(spriteAttrs[slot][8], spriteAttrs[slot][7]);
            } else
                spriteImages[slot][0] = Image.createImage(spriteAttrs[slot][7], spriteAttrs[slot][8]);
            spriteGraphics[slot][0] = spriteImages[slot][0].getGraphics();
        } catch (Exception e) {
        }
    }

    /**
     * Tests spriteAttrs[slot][15]; a mask with several bits, such as 273, is true when any of them
     * is set.
     */
    static boolean hasFlag(int slot, int flag) {
        return (spriteAttrs[slot][15] & flag) != 0;
    }

    static void setFlag(int slot, int flag, boolean on) {
        if (on) {
            spriteAttrs[slot][15] |= flag;
        } else
            spriteAttrs[slot][15] &= ~flag;
    }

    static void loadSprite(int slot, byte[] dims, byte[] packed, byte[] palette, Sprite frames,
            int bufferSlot, int orientation, int scroll, int marked) {
        loadSpriteAnim(slot, dims, packed, palette, frames, bufferSlot, orientation, scroll, marked, false);
    }

    static void loadSpriteAnim(int slot, byte[] dims, byte[] packed, byte[] palette, Sprite frames,
            int bufferSlot, int orientation, int scroll, int marked, boolean debug) {
        loadSpriteOffset(slot, dims, packed, palette, frames, bufferSlot, orientation, scroll, marked, debug, 0,
                0);
    }

    /**
     * Sets up a slot from a map: clears it, stores and packs the tile planes, reads the map size
     * from dims, sets up or shares the buffer and sets the behaviour flags. It does nothing before
     * initSprites.
     */
    static void loadSpriteOffset(int slot, byte[] dims, byte[] packed, byte[] palette, Sprite frames,
            int bufferSlot, int orientation, int scroll, int marked, boolean debug, int offX, int offY) {
        if (!spriteInit)
            return;
        // Every field is cleared first, so any earlier state of the slot is lost; the slot's
        // images are kept.
        initSlot(slot, false);
        spriteAttrs[slot][18] = offX;
        spriteAttrs[slot][19] = offY;
        // Zero offsets mean the view size from spriteBounds.
        if (offX == 0)
            spriteAttrs[slot][18] = spriteBounds[0];
        if (offY == 0)
            spriteAttrs[slot][19] = spriteBounds[1];
        if (!Settings.lanDiscovery) {
            // Packs two 4-bit flags per byte, the higher index in the high nibble: {3, 7, 5}
            // becomes {0x73, 0x05}, and getPixelIndex reads index 1 as 0x73 >> 4 & 15 = 7.
            if (Settings.importLegacy && packed != null) {
                int length = packed.length >> 1;
                int remain = packed.length & 1;
                byte[] trimmed = new byte[length + (remain == 0 ? 0 : 1)];
                int cursor = length;
                int r = packed.length - remain - 1;
                while (cursor-- != 0) {
                    trimmed[cursor] = (byte) ((packed[r--] & 15) << 4 | packed[r--] & 15);
                }
                if (remain != 0)
                    trimmed[length] = (byte) (packed[packed.length - 1] & 15);
                packed = trimmed;
            } else if (Settings.exportLogs && packed != null) {
                int length = packed.length >> 2;
                int remain = packed.length - (length << 2);
                byte[] trimmed = new byte[length + (remain == 0 ? 0 : 1)];
                int cursor = length;
                int r = packed.length - remain - 1;
                while (cursor-- != 0) {
                    trimmed[cursor] = (byte) ((packed[r--] & 3) << 6 | (packed[r--] & 3) << 4
                            | (packed[r--] & 3) << 2 | packed[r--] & 3);
                }
                // A leftover of r values goes into the last byte at shifts 2(r−1) down to 0,
                // matching the read shift of (idx & 3) × 2.
                r = packed.length - 1;
                while (remain != 0) {
                    trimmed[length] |= (packed[r] & 3) << (remain - 1 << 1);
                    --remain;
                    --r;
                }
                packed = trimmed;
            }

            spriteSheets[slot][0] = palette;
            spriteSheets[slot][1] = packed;
        }

        // dims holds two-byte values: map columns at 0, rows at 2 and an optional third value at
        // 4.
        spriteAttrs[slot][2] = Engine.readShort(dims, 0);
        spriteAttrs[slot][3] = Engine.readShort(dims, 2);

        if (Settings.migrateSchema) {
            if (rleOffsets == null)
                rleOffsets = new int[spriteSlots][2][];
            if (rleStartA == null) {
                rleStartA = new int[spriteSlots][];
                rleEndA = new int[spriteSlots][];
                rleStartB = new int[spriteSlots][];
                rleEndB = new int[spriteSlots][];
            }
        }

        if ((Settings.dedicatedServer && dims.length > 4) || Settings.lanDiscovery)
            spriteAttrs[slot][4] = Engine.readShort(dims, 4);

        // Map size in pixels: 40 columns of 16-pixel tiles give 640.
        spriteAttrs[slot][5] = spriteAttrs[slot][2] * spriteBounds[2];
        spriteAttrs[slot][6] = spriteAttrs[slot][3] * spriteBounds[5];
        spriteFrames[slot] = frames;
        // A bufferSlot of −1 leaves the slot unbuffered, so drawSprites paints tiles straight to
        // the target.
        if (bufferSlot > -1) {
            computeSpriteSize(slot);
            if (bufferSlot == slot) {
                int widthIndex;
                int heightIndex;
                if (Settings.wrapText) {
                    widthIndex = 8;
                    heightIndex = 7;
                } else {
                    widthIndex = 7;
                    heightIndex = 8;
                }
                // The image is made again only when missing or of another size, so reloading a map
                // keeps its image.
                if (spriteImages[slot][0] == null
                        || spriteImages[slot][0].getWidth() != spriteAttrs[slot][widthIndex]
                        || spriteImages[slot][0].getHeight() != spriteAttrs[slot][heightIndex]) {
                    createSpriteImage(slot);
                }
                if (Settings.showLeaderboard)
                    setFlag(slot, 64, true);
            } else {
                // Shares another slot's image and Graphics, which must already be set up.
                spriteImages[slot][0] = spriteImages[bufferSlot][0];
                spriteGraphics[slot][0] = spriteGraphics[bufferSlot][0];
            }
            setFlag(slot, 4, true);
            if (Settings.showLeaderboard && (debug || hasFlag(slot, 64)))
                setFlag(slot, 128, true);
        }

        // A tile range of −1 means nothing is buffered yet, so the first drawSprites redraws
        // everything.
        spriteAttrs[slot][9] = -1;
        spriteAttrs[slot][10] = -1;
        spriteAttrs[slot][11] = -1;
        spriteAttrs[slot][12] = -1;
        spriteAttrs[slot][0] = 1;
        spriteAttrs[slot][1] = 1;
        spriteAttrs[slot][13] = 0;
        spriteAttrs[slot][14] = 0;
        spriteAttrs[slot][16] = 0;
        spriteAttrs[slot][17] = 0;
        // scroll 1 sets bit 1, which wraps columns in drawSpriteRegion; scroll 0 sets bit 16,
        // which clamps the position in setSpritePos. marked does the same for rows with bits 2 and
        // 32. orientation 32 sets bit 8, which flips y in convertY and getSpriteY.
        setFlag(slot, 1, scroll == 1);
        setFlag(slot, 16, scroll == 0);
        setFlag(slot, 2, marked == 1);
        setFlag(slot, 32, marked == 0);
        setFlag(slot, 8, orientation == 32);
        // A window origin of −1 makes updateScroll decode the whole window.
        if (Settings.migrateSchema) {
            spriteAttrs[slot][21] = -1;
            spriteAttrs[slot][22] = -1;
        }
    }

    /**
     * Fills the whole window, every ring row of plane 0 and then of plane 1, from map row row and
     * column col.
     */
    static void decodeRleRows(int slot, int col, int row) {
        int tileRows = spriteAttrs[slot][26];
        for (int t = 0; t < tileRows; ++t)
            decodeRleRow(slot, row + t, t, col, 0);
        for (int t = 0; t < tileRows; ++t)
            decodeRleRow(slot, row + t, t, col, 1);
    }

    /**
     * Decodes one map row from column col into ring row idx, writing window-width values from ring
     * column attrs[27] with wrap, and records where the first and last values sit in the encoding.
     * A negative byte starts a run of (byte & 127) copies of the next byte; any other byte is one
     * literal value.
     */
    static void decodeRleRow(int slot, int row, int idx, int col, int plane) {
        byte[] src = rleData[slot][plane];
        int[] starts = rleOffsets[slot][plane];
        byte[] dst;
        int[][] trackStart;
        int[][] trackEnd;
        if (plane == 0) {
            dst = frameMapA[slot][idx];
            trackStart = rleStartA;
            trackEnd = rleEndA;
        } else if (frameMapB[slot] == null)
            return;
        else {
            dst = frameMapB[slot][idx];
            trackStart = rleStartB;
            trackEnd = rleEndB;
        }
        int width = spriteAttrs[slot][25];
        int rs = starts[row];
        // A row ends where the next begins, and the last row at the end of the data.
        int re = row == starts.length - 1 ? src.length : starts[row + 1];
        int ri = rs;
        boolean started = false;
        int filled = 0;
        int column = 0;
        int write = spriteAttrs[slot][27];
        while (ri < re && filled < width) {
            byte token = src[ri++];
            if (token < 0) {
                int n = token & 127;
                int ci = 0;
                byte color = src[ri++];
                while (true) {
                    if (!started && column == col) {
                        started = true;
                        // Example: row bytes {−3, 9, 4} with col 1 and width 2 start at the run's
                        // second copy, so start = (run position, 2); the third copy fills the
                        // width and end = (run position, 3).
                        trackStart[slot][idx << 1] = ri - 2;
                        trackStart[slot][(idx << 1) + 1] = ci + 1;
                    }
                    if (started) {
                        dst[write] = color;
                        if (++write >= width)
                            write = 0;
                        if (++filled == width) {
                            trackEnd[slot][idx << 1] = ri - 2;
                            trackEnd[slot][(idx << 1) + 1] = ci + 1;
                            return;
                        }
                    }
                    ++column;
                    if (++ci >= n)
                        break;
                }
            } else {
                if (!started && column == col) {
                    started = true;
                    trackStart[slot][idx << 1] = ri - 1;
                    trackStart[slot][(idx << 1) + 1] = 0;
                }
                if (started) {
                    dst[write] = token;
                    if (++write >= width)
                        write = 0;
                    if (++filled == width) {
                        trackEnd[slot][idx << 1] = ri - 1;
                        trackEnd[slot][(idx << 1) + 1] = 0;
                        return;
                    }
                }
                ++column;
            }
        }
    }

    /**
     * Moves the window one column right for every window row: both trackers advance one value, and
     * the value now at the end goes into ring column attrs[27], the slot of the column leaving on
     * the left, which updateScroll then makes the rightmost.
     */
    static void prefillRle(int slot, int firstRow, int plane) {
        byte[] src = rleData[slot][plane];
        int[] starts = rleOffsets[slot][plane];
        int tileRows = spriteAttrs[slot][26];
        int lastTile = spriteAttrs[slot][28];
        int iBegin = spriteAttrs[slot][27];
        int[][] trackStart;
        int[][] trackEnd;
        if (plane == 0) {
            trackStart = rleStartA;
            trackEnd = rleEndA;
        } else if (frameMapB[slot] == null)
            return;
        else {
            trackStart = rleStartB;
            trackEnd = rleEndB;
        }
        for (int row = firstRow; row < firstRow + tileRows; ++row) {
            byte[] dst;
            if (plane == 0)
                dst = frameMapA[slot][lastTile];
            else
                dst = frameMapB[slot][lastTile];
            advanceRleStart(slot, lastTile, row, src, trackStart, starts);
            advanceRleStart(slot, lastTile, row, src, trackEnd, starts);
            // At a literal the value is the byte itself; inside a run it is the colour byte after
            // the header.
            if (trackEnd[slot][(lastTile << 1) + 1] == 0)
                dst[iBegin] = src[trackEnd[slot][lastTile << 1]];
            else
                dst[iBegin] = src[trackEnd[slot][lastTile << 1] + 1];
            if (++lastTile == tileRows)
                lastTile = 0;
        }
    }

    /**
     * Moves a tracker one value forward: from a literal or the last copy of a run it moves to the
     * next token, otherwise one copy further in the run. With a run of 3 at 10 and a literal at
     * 12, (10, 3) becomes (12, 0).
     */
    static void advanceRleStart(int slot, int tile, int row, byte[] src, int[][] tracker, int[] starts) {
        int base = tracker[slot][tile << 1];
        int stride = tracker[slot][(tile << 1) + 1];
        int next = base + 1;
        boolean hasAdvance = false;
        if (stride == 0)
            hasAdvance = true;
        else if (stride == (src[base] & 127)) {
            ++next;
            hasAdvance = true;
        }
        if (hasAdvance) {
            if (src[next] < 0) {
                tracker[slot][tile << 1] = next;
                tracker[slot][(tile << 1) + 1] = 1;
            } else {
                tracker[slot][tile << 1] = next;
                tracker[slot][(tile << 1) + 1] = 0;
            }
        } else
            tracker[slot][(tile << 1) + 1]++;
    }

    /**
     * Moves the window one column left after updateScroll has stepped attrs[27] back: both
     * trackers step back one value, and the value now at the start fills the new leftmost ring
     * column.
     */
    static void retreatRle(int slot, int firstRow, int plane) {
        byte[] src = rleData[slot][plane];
        int[] starts = rleOffsets[slot][plane];
        int tileRows = spriteAttrs[slot][26];
        int lastTile = spriteAttrs[slot][28];
        int iBegin = spriteAttrs[slot][27];
        int[][] trackStart;
        int[][] trackEnd;
        if (plane == 0) {
            trackStart = rleStartA;
            trackEnd = rleEndA;
        } else if (frameMapB[slot] == null)
            return;
        else {
            trackStart = rleStartB;
            trackEnd = rleEndB;
        }
        for (int row = firstRow; row < firstRow + tileRows; ++row) {
            byte[] dst;
            if (plane == 0)
                dst = frameMapA[slot][lastTile];
            else
                dst = frameMapB[slot][lastTile];
            retreatRleStart(slot, lastTile, row, src, trackStart, starts);
            retreatRleStart(slot, lastTile, row, src, trackEnd, starts);
            if (trackStart[slot][(lastTile << 1) + 1] == 0)
                dst[iBegin] = src[trackStart[slot][lastTile << 1]];
            else
                dst[iBegin] = src[trackStart[slot][lastTile << 1] + 1];
            if (++lastTile == tileRows)
                lastTile = 0;
        }
    }

    /**
     * Moves a tracker one value back. Inside a run past its first copy it only counts down;
     * otherwise it looks at the byte before the current token.
     */
    static void retreatRleStart(int slot, int tile, int row, byte[] src, int[][] tracker, int[] starts) {
        int base = tracker[slot][tile << 1];
        int step = tracker[slot][(tile << 1) + 1];
        if (step != 1 && step != 0) {
            tracker[slot][(tile << 1) + 1] = step - 1;
        } else {
            int peek = base - 1;
            // The byte before a token cannot be a header, so a negative one is a run's colour,
            // with its header just before it.
            if (src[peek] < 0) {
                int prev = src[peek - 1] & 127;
                tracker[slot][tile << 1] = peek - 1;
                tracker[slot][(tile << 1) + 1] = prev;
            } else {
                int floor = starts[row];
                // With a non-negative byte, an odd count of high-bit bytes running back from
                // peek−1 to the row start means peek−1 is a header and peek its colour; otherwise
                // peek is a literal.
                if (peek != floor && (src[peek - 1] & 128) != 0) {
                    int escapes = 1;
                    for (int k = peek - 1; k >= floor && (src[k] & 128) != 0; --k)
                        ++escapes;
                    if ((escapes & 1) == 0) {
                        int prev = src[peek - 1] & 127;
                        tracker[slot][tile << 1] = peek - 1;
                        tracker[slot][(tile << 1) + 1] = prev;
                    } else {
                        tracker[slot][tile << 1] = peek;
                        tracker[slot][(tile << 1) + 1] = 0;
                    }
                } else {
                    tracker[slot][tile << 1] = peek;
                    tracker[slot][(tile << 1) + 1] = 0;
                }
            }
        }
    }

    // END GAME SPRITES SECTION
    // BEGIN SPRITE PAINTER SECTION
    static void resetSprite(int slot) {
        // Clears the slot, including its image and Graphics.
        initSlot(slot, true);
    }

    /**
     * Replaces the field array, so every attribute of the slot, including its flags and tile
     * range, starts from 0.
     */
    static void initSlot(int slot, boolean imagesToo) {
        if (!spriteInit)
            return;
        spriteAttrs[slot] = new int[spriteFieldCount];
        if (imagesToo) {
            spriteImages[slot] = new Image[1];
            spriteGraphics[slot] = new Graphics[1];
        }
        if (!Settings.cloudSync || spriteSheets != null) {
            spriteSheets[slot] = new byte[2][];
            spriteFrames[slot] = null;
        }
        if (Settings.dedicatedServer && altSprites[slot] != null)
            altSprites[slot] = null;
        if (Settings.encryptSaves)
            releaseSheet(slot);
        if (Settings.backupEnabled)
            clipRects[slot] = null;
    }

    static final void drawSpriteAt(Graphics g, int slot) {
        drawSprites(g, 0, 0, slot);
    }

    /**
     * Slot −1 draws every slot, with the chat overlay rule. Buffered slots (bit 4) first redraw
     * newly exposed tiles into their buffer and then blit it with wrap; other slots paint their
     * tiles straight to dst. A null dst only updates the buffer.
     */
    static void drawSprites(Graphics dst, int x, int y, int slot) {
        if (!spriteInit)
            return;
        if (slot == -1) {
            for (int s = 0; s < spriteSlots; ++s) {
                if (Settings.allowChat) {
                    if (s != lastSlot)
                        drawSprites(dst, x, y, s);
                } else
                    drawSprites(dst, x, y, s);
            }
            return;
        }

        // scalePercent 200 would halve the view drawn; 100 leaves it.
        int width = spriteAttrs[slot][18] * 100 / getScale();
        int height = spriteAttrs[slot][19] * 100 / getScale();
        if (width == 0) {
            spriteAttrs[slot][18] = spriteBounds[0];
            width = spriteAttrs[slot][18];
        }
        if (height == 0) {
            spriteAttrs[slot][19] = spriteBounds[1];
            height = spriteAttrs[slot][19];
        }
        int[] attrs = spriteAttrs[slot];
        // Entries 0 and 1 must both be 1; loadSpriteOffset sets them.
        if (attrs[0] != 1 || attrs[1] != 1)
            return;
        // World position of the view's top-left: the position plus the extra offset in 16 and 17.
        int ax = attrs[13] + attrs[16];
        int ay = attrs[14] + attrs[17];
        if (hasFlag(slot, 4)) {
            int cx = 0;
            int cy = 0;
            int cw = 0;
            int ch = 0;
            if (Engine.hasClip(dst)) {
                cx = Engine.getClipX(dst);
                cy = Engine.getClipY(dst);
                cw = Engine.getClipWidth(dst);
                ch = Engine.getClipHeight(dst);
            }
            // Starting a redraw resets the shared dirty list, so only rectangles from this draw
            // are left.
            if (Settings.showLeaderboard && hasFlag(slot, 128))
                dirtyCount = 0;
            if (Settings.cloudSync && hasFlag(slot, 256))
                refillBackground(slot);
            else {
                int leftTile;
                int topTile;
                int rightTile;
                int bottomTile;
                // Tile range of the buffer: the right and bottom tiles follow from the buffer
                // size, one tile less than it holds.
                if (Settings.multiAccountMode) {
                    leftTile = ax >> spriteBounds[3];
                    topTile = ay >> spriteBounds[6];
                    rightTile = ax + spriteBounds[0] >> spriteBounds[3];
                    bottomTile = ay + spriteBounds[1] >> spriteBounds[6];
                } else {
                    int ox = ax;
                    int oy = ay;
                    // Moving a negative position one tile further makes truncating division land
                    // in the tile to the left: −5 with 16-pixel tiles gives −21 / 16 = −1.
                    if (ox < 0)
                        ox -= tileWidth();
                    if (oy < 0)
                        oy -= tileHeight();
                    leftTile = ox / tileWidth();
                    topTile = oy / tileHeight();
                    rightTile = leftTile + attrs[7] / tileWidth() - 1;
                    bottomTile = topTile + attrs[8] / tileHeight() - 1;
                }

                int c0y = 0;
                int c1y = 0;
                // New rows only: moving up redraws from the new top to one row above the old top,
                // or everything without overlap; moving down redraws from one row below the old
                // bottom. Rows 5–12 moving to 3–10 redraw rows 3 and 4. Initial −1 values always
                // redraw everything.
                if (attrs[10] != topTile || attrs[12] != bottomTile) {
                    if (attrs[10] >= topTile && attrs[12] >= bottomTile) {
                        if (attrs[10] > bottomTile) {
                            c0y = topTile;
                            c1y = bottomTile;
                        } else {
                            c0y = topTile;
                            c1y = attrs[10] - 1;
                        }
                    } else if (attrs[12] < topTile) {
                        c0y = topTile;
                        c1y = bottomTile;
                    } else {
                        c0y = attrs[12] + 1;
                        c1y = bottomTile;
                    }
                }
                // New columns, chosen the same way: columns 2–9 moving to 3–10 redraw column 10.
                if (attrs[9] != leftTile || attrs[11] != rightTile) {
                    int c0x;
                    int c1x;
                    if (attrs[9] >= leftTile && attrs[11] >= rightTile) {
                        if (attrs[9] > rightTile) {
                            c0x = leftTile;
                            c1x = rightTile;
                        } else {
                            c0x = leftTile;
                            c1x = attrs[9] - 1;
                        }
                    } else if (attrs[11] < leftTile) {
                        c0x = leftTile;
                        c1x = rightTile;
                    } else {
                        c0x = attrs[11] + 1;
                        c1x = rightTile;
                    }
                    // The column strip skips the rows the row pass repaints in full, so no tile is
                    // drawn twice.
                    int h = bottomTile - topTile;
                    int ys = topTile;
                    if (attrs[10] != topTile || attrs[12] != bottomTile) {
                        if (attrs[10] >= topTile && attrs[12] >= bottomTile) {
                            h -= c1y - c0y + 1;
                            ys += c1y - c0y + 1;
                        } else
                            h -= c1y - c0y + 1;
                    }
                    if (h >= 0) {
                        // Widths and heights given to drawSpriteRegion are the tile count minus
                        // one.
                        drawSpriteRegion(spriteGraphics[slot][0], slot, c0x, ys, c1x - c0x, h, 0, 0);
                    }
                    attrs[9] = leftTile;
                    attrs[11] = rightTile;
                }
                if (attrs[10] != topTile || attrs[12] != bottomTile) {
                    drawSpriteRegion(spriteGraphics[slot][0], slot, leftTile, c0y, rightTile - leftTile, c1y - c0y,
                            0, 0);
                    attrs[10] = topTile;
                    attrs[12] = bottomTile;
                }
            }

            if (dst != null) {
                // Without wrap bits (273 or 290) the view is kept inside the map, moving x or y by
                // the same amount so the map edge stays in place on screen; with wrap, the
                // position is brought non-negative by whole buffer widths.
                if (!hasFlag(slot, 273)) {
                    if (ax < 0) {
                        x -= ax;
                        ax = 0;
                    } else if (ax > attrs[5] - width) {
                        x -= ax - (attrs[5] - width);
                        ax = attrs[5] - width;
                    }
                } else
                    for (; ax < 0; ax += attrs[7])
                        ;

                if (!hasFlag(slot, 290)) {
                    if (ay < 0) {
                        y -= ay;
                        ay = 0;
                    } else if (ay > attrs[6] - height) {
                        y -= ay - (attrs[6] - height);
                        ay = attrs[6] - height;
                    }
                } else
                    for (; ay < 0; ay += attrs[8])
                        ;

                // Buffer coordinates of the view's corners. When the end lands before the start,
                // the view crosses the buffer edge and is drawn as two or four pieces: with a
                // 128-wide buffer, ax 100 and width 64 draw 28 columns from 100 and then 36 from
                // 0.
                int sx0 = ax % attrs[7];
                int sy0 = ay % attrs[8];
                int sx1 = (ax + width) % attrs[7];
                int sy1 = (ay + height) % attrs[8];
                // The clip is reset before each piece because drawTile may narrow it.
                Engine.setClip(dst, cx, cy, cw, ch);
                if (sx1 > sx0) {
                    if (sy1 > sy0)
                        drawTile(dst, slot, sx0, sy0, width, height, 0 + x, 0 + y, cx, cy, cw, ch);
                    else {
                        drawTile(dst, slot, sx0, sy0, width, height - sy1, 0 + x, 0 + y, cx, cy, cw, ch);
                        Engine.setClip(dst, cx, cy, cw, ch);
                        drawTile(dst, slot, sx0, 0, width, sy1, 0 + x, height - sy1 + y, cx, cy, cw, ch);
                    }
                } else {
                    if (sy1 > sy0) {
                        drawTile(dst, slot, sx0, sy0, width - sx1, height, 0 + x, 0 + y, cx, cy, cw, ch);
                        Engine.setClip(dst, cx, cy, cw, ch);
                        drawTile(dst, slot, 0, sy0, sx1, height, width - sx1 + x, 0 + y, cx, cy, cw, ch);
                    } else {
                        drawTile(dst, slot, sx0, sy0, width - sx1, height - sy1, 0 + x, 0 + y, cx, cy, cw, ch);
                        Engine.setClip(dst, cx, cy, cw, ch);
                        drawTile(dst, slot, sx0, 0, width - sx1, sy1, 0 + x, height - sy1 + y, cx, cy, cw, ch);
                        Engine.setClip(dst, cx, cy, cw, ch);
                        drawTile(dst, slot, 0, sy0, sx1, height - sy1, width - sx1 + x, 0 + y, cx, cy, cw, ch);
                        Engine.setClip(dst, cx, cy, cw, ch);
                        drawTile(dst, slot, 0, 0, sx1, sy1, width - sx1 + x, height - sy1 + y, cx, cy, cw, ch);
                    }
                }
                Engine.setClip(dst, cx, cy, cw, ch);
            }
        } else {
            if (dst != null) {
                // Unbuffered: tiles are painted straight to dst from the tile under the view's
                // corner.
                int leftTile;
                int topTile;
                int wTiles;
                int hTiles;
                int startPx;
                int startPy;
                if (Settings.multiAccountMode) {
                    leftTile = ax >> spriteBounds[3];
                    topTile = ay >> spriteBounds[6];
                    wTiles = width >> spriteBounds[3];
                    if (wTiles << spriteBounds[3] < width) {
                        ++wTiles;
                    }
                    hTiles = height >> spriteBounds[6];
                    if (hTiles << spriteBounds[6] < height) {
                        ++hTiles;
                    }
                    startPx = (leftTile << spriteBounds[3]) - ax;
                    startPy = (topTile << spriteBounds[6]) - ay;
                } else {
                    int sx = ax;
                    int sy = ay;
                    if (sx < 0)
                        sx -= tileWidth();
                    if (sy < 0)
                        sy -= spriteBounds[5];
                    leftTile = sx / tileWidth();
                    topTile = sy / tileHeight();
                    // Tile counts are rounded up and passed as the count-minus-one convention,
                    // which paints one extra column and row to cover the partial tile at the far
                    // edge: width 100 with 16-pixel tiles gives 7 and paints 8.
                    wTiles = width / tileWidth();
                    if (wTiles * tileWidth() < width) {
                        ++wTiles;
                    }
                    hTiles = height / tileHeight();
                    if (hTiles * tileHeight() < height) {
                        ++hTiles;
                    }
                    startPx = leftTile * tileWidth() - ax;
                    startPy = topTile * tileHeight() - ay;
                }
                drawSpriteRegion(dst, slot, leftTile, topTile, wTiles, hTiles, startPx + x, startPy + y);
            }
        }
    }

    /**
     * Copies a buffer piece to dst when it touches the clip, either with a region draw or by
     * clipping and offsetting the whole image. Under Settings.wrapText the coordinates are turned
     * for the rotated buffer.
     */
    static void drawTile(Graphics dst, int slot, int srcX, int srcY, int w, int h, int dstX, int dstY,
            int cliX, int cliY, int cliW, int cliH) {
        if (dstX <= cliX + cliW && dstY <= cliY + cliH && dstX + w >= cliX && dstY + h >= cliY) {
            if (Settings.useDrawRegion) {
                if (Settings.wrapText) {
                    Engine.drawRegionRotated(dst, spriteImages[slot][0], spriteAttrs[slot][8] - srcY - h, srcX, h, w,
                            0, Engine.getDrawHeight() - dstY - h, dstX, 20, false);
                } else
                    Engine.drawRegion(spriteImages[slot][0], srcX, srcY, w, h, 0, dstX, dstY, 20);
            } else {
                Engine.clipRect(dst, dstX, dstY, w, h);
                if (Settings.wrapText) {
                    Engine.drawImageRotated(dst, spriteImages[slot][0],
                            srcY - dstY + Engine.getDrawHeight() - spriteAttrs[slot][8], dstX - srcX, 20, false);
                } else
                    Engine.drawImage(dst, spriteImages[slot][0], dstX - srcX, dstY - srcY, 20);
            }
        }
    }

    /**
     * Brings the buffer up to the current position without blitting, since a null dst skips the
     * blit.
     */
    final static void updateSpriteBuffer(int slot) {
        drawSprites(null, 0, 0, slot);
    }

    /**
     * Paints a block of map tiles into dst, starting at pixel startPX, startPY. tilesX and tilesY
     * are counts minus one: 2 paints 3 columns. For buffered slots the pixel position wraps around
     * the buffer, and map columns or rows wrap or are cut at the map edge according to the slot
     * flags.
     */
    static void drawSpriteRegion(Graphics dst, int slot, int startTX, int startTY, int tilesX, int tilesY,
            int startPX, int startPY) {
        boolean buffered = hasFlag(slot, 4);
        int cliX = 0;
        int cliY = 0;
        int cliW = 0;
        int cliH = 0;
        boolean mirX = hasFlag(slot, 1);
        boolean mirY = hasFlag(slot, 2);
        int limX = spriteAttrs[slot][2];
        int limY = spriteAttrs[slot][3];
        int stepX = spriteBounds[2];
        int stepY = spriteBounds[5];
        int cellCount = limX * limY;
        int mapW = limX;
        int mapH = limY;
        int padLeft = 0;
        int padTop = 0;
        int padTotal = 0;
        int background = 0;
        // Padding widens the tile grid; cells outside the map are filled with the background
        // colour, or marked under Settings.showEmptyCells.
        if (Settings.backupEnabled && clipRects[slot] != null) {
            padLeft = clipRects[slot][0];
            int padRight = clipRects[slot][1];
            padTop = clipRects[slot][2];
            int padBottom = clipRects[slot][3];
            background = clipRects[slot][4];
            limX += padLeft + padRight;
            limY += padTop + padBottom;
            padTotal = padLeft + padRight + (padTop + padBottom);
        }
        if (Settings.wrapText && buffered)
            Sprite.setDrawSize(spriteAttrs[slot][7], spriteAttrs[slot][8]);
        if (Settings.clipEachTile) {
            cliX = Engine.getClipX(dst);
            cliY = Engine.getClipY(dst);
            cliW = Engine.getClipWidth(dst);
            cliH = Engine.getClipHeight(dst);
        }

        int pixX;
        int pixY;
        // A tile's place in the buffer is its pixel position modulo the buffer size: tile 9 with
        // 16-pixel tiles in a 128-wide buffer goes at 144 % 128 = 16.
        if (buffered) {
            if (Settings.multiAccountMode) {
                pixX = (startTX << spriteBounds[3]) % spriteAttrs[slot][7] + startPX;
                pixY = (startTY << spriteBounds[6]) % spriteAttrs[slot][8] + startPY;
            } else {
                pixX = startTX * spriteBounds[2] % spriteAttrs[slot][7] + startPX;
                pixY = startTY * spriteBounds[5] % spriteAttrs[slot][8] + startPY;
            }

            if (pixX < 0) {
                pixX += spriteAttrs[slot][7];
            }
            if (pixY < 0) {
                pixY += spriteAttrs[slot][8];
            }
        } else {
            pixX = startPX;
            pixY = startPY;
        }

        // With bit 1, columns wrap around the map; the same holds for rows with bit 2.
        if (mirX) {
            while (startTX < 0)
                startTX += limX;
            while (startTX >= limX)
                startTX -= limX;
        } else if (!hasFlag(slot, 16)) {
            if (startTX < 0) {
                pixX -= startTX * stepX;
                tilesX += startTX;
                startTX = 0;
                if (buffered && pixX >= spriteAttrs[slot][7])
                    pixX = 0;
            }
            if (startTX + tilesX >= limX)
                tilesX = limX - startTX - 1;
            if (tilesX < 0) {
                if (Settings.wrapText)
                    Sprite.setDrawSize(Engine.getScreenWidth(), Engine.getScreenHeight());
                return;
            }
        }

        if (mirY) {
            while (startTY < 0)
                startTY += limY;
            while (startTY >= limY)
                startTY -= limY;
        } else if (!hasFlag(slot, 32)) {
            if (startTY < 0) {
                pixY -= startTY * stepY;
                tilesY += startTY;
                startTY = 0;
                if (buffered && pixY >= spriteAttrs[slot][8])
                    pixY = 0;
            }
            if (startTY + tilesY >= limY)
                tilesY = limY - startTY - 1;
            if (tilesY < 0) {
                if (Settings.wrapText)
                    Sprite.setDrawSize(Engine.getScreenWidth(), Engine.getScreenHeight());
                return;
            }
        }

        int curX = pixX;
        int curY = pixY;
        // With altSprites the low attrs[4] bits of a tile value pick the sprite and the rest is
        // the frame: with 2 bits, 0x0D picks sprite 1, frame 3.
        int colorMask = (1 << spriteAttrs[slot][4]) - 1;
        // Both loops run count + 1 times because counts are passed minus one.
        while (tilesY-- >= 0) {
            curX = pixX;
            int n = tilesX;
            int idx = startTX;
            while (n-- >= 0) {
                int cell;
                if (Settings.backupEnabled && padTotal != 0) {
                    // Inside the padded grid the cell maps back to the map; outside it is set to
                    // cellCount so that no tile is drawn.
                    if (idx >= padLeft && idx < mapW + padLeft && startTY >= padTop && startTY < mapH + padTop) {
                        cell = idx - padLeft + (startTY - padTop) * mapW;
                    } else {
                        cell = cellCount;
                        if (background != 0) {
                            Engine.setColor(dst, background);
                            Engine.fillRect(dst, curX, curY, stepX, stepY);
                        } else if (Settings.showEmptyCells) {
                            Engine.setColor(dst, -16776961);
                            Engine.fillRect(dst, curX, curY, stepX, stepY);
                            Engine.setColor(dst, -16777216);
                            Engine.drawRect(dst, curX, curY, stepX - 1, stepY - 1);
                        }
                    }
                } else if (Settings.migrateSchema && spriteAttrs[slot][20] != 0)
                    cell = 0;
                else
                    cell = idx + startTY * limX;

                // Values that mark empty cells: 65535 for two-byte planes and 255 for one-byte
                // planes.
                if (cell < cellCount) {
                    int raw;
                    boolean empty;
                    if (Settings.dedicatedServer && altSprites[slot] != null) {
                        raw = getPixelIndex(slot, 0, cell, true);
                        empty = raw == 65535;
                        if (!empty) {
                            spriteFrames[slot] = altSprites[slot][raw & colorMask];
                            raw >>= spriteAttrs[slot][4];
                        }
                    } else if (Settings.allowSpectators) {
                        raw = getPixelIndex(slot, 0, cell, true);
                        empty = raw == 65535;
                    } else {
                        if (Settings.migrateSchema && spriteAttrs[slot][20] != 0)
                            raw = getLayerPixel(slot, 0, idx, startTY);
                        else
                            raw = getPixel(slot, 0, cell);
                        empty = raw == 255;
                    }

                    if (!empty) {
                        int tileFlags;
                        // Per-tile flags come from plane 1 when it exists, otherwise 0.
                        if (Settings.migrateSchema && spriteAttrs[slot][20] != 0) {
                            if (frameMapB[slot] == null)
                                tileFlags = 0;
                            else
                                tileFlags = getLayerPixel(slot, 1, idx, startTY);
                        } else if (getSheetBytes(slot, 1, cell) == null)
                            tileFlags = 0;
                        else
                            tileFlags = getPixel(slot, 1, cell);
                        if (Settings.clipEachTile)
                            Engine.clipRect(dst, curX, curY, stepX, stepY);
                        if (getScale() != 100) {
                        }
                        // Tile mode 0 paints with paintTileScaled at the tile size. Other modes
                        // draw the frame from an anchor moved by a tile width or height, depending
                        // on the flip bits 1 and 2 and the axis-swap bit 4.
                        if (spriteFrames[slot].getTileMode() == 0) {
                            spriteFrames[slot].paintTileScaled(dst, raw, curX, curY, tileFlags, spriteBounds[2],
                                    spriteBounds[5]);
                        } else {
                            int drawX = curX;
                            int drawY = curY;
                            if ((tileFlags & 4) != 0) {
                                if ((tileFlags & 1) != 0 && (tileFlags & 2) != 0) {
                                    drawY += stepX;
                                } else if ((tileFlags & 1) != 0) {
                                    drawX += stepY;
                                    drawY += stepX;
                                } else if ((tileFlags & 2) == 0) {
                                    drawX += stepY;
                                }
                            } else {
                                if ((tileFlags & 1) != 0)
                                    drawX += stepX;
                                if ((tileFlags & 2) != 0)
                                    drawY += stepY;
                            }
                            spriteFrames[slot].drawFrame(dst, raw, drawX, drawY, tileFlags);
                        }
                        if (getScale() != 100) {
                        }
                        // Overlay: the same cell of lastSlot is painted on top, with its own
                        // flags.
                        if (Settings.allowChat && slot == focusSlot && lastSlot > 0) {
                            int overlay;
                            boolean overlayEmpty;
                            if (Settings.allowSpectators) {
                                overlay = getPixelIndex(lastSlot, 0, cell, true);
                                overlayEmpty = overlay == 65535;
                            } else {
                                overlay = getPixel(lastSlot, 0, cell);
                                overlayEmpty = overlay == 255;
                            }
                            if (!overlayEmpty) {
                                int overlayFlags = 0;
                                if (getSheetBytes(lastSlot, 1, cell) != null)
                                    overlayFlags = getPixel(lastSlot, 1, cell);
                                if (spriteFrames[lastSlot].getTileMode() != 0)
                                    overlay = spriteFrames[lastSlot].getFrameModule(overlay, 0);
                                if (layerMode != 2 && layerMode != 3 && layerMode != 4 && layerMode != 5) {
                                    if (layerMode == 1)
                                        spriteFrames[lastSlot].paintModule(dst, overlay, curX, curY, overlayFlags);
                                } else
                                    spriteFrames[lastSlot].paintModuleBlended(dst, overlay, spriteImages[slot][0],
                                            layerMode, curX, curY, stepX, stepY, overlayFlags);
                            }
                        }
                        if (Settings.clipEachTile)
                            Engine.setClip(dst, cliX, cliY, cliW, cliH);
                    }
                }
                // In the buffer, drawing continues at 0 after the right edge, so blocks that cross
                // the edge wrap.
                curX += stepX;
                // Without column wrap the row ends at the map edge.
                if (++idx >= limX) {
                    if (!mirX)
                        break;
                    idx = 0;
                }
                if (buffered && curX >= spriteAttrs[slot][7]) {
                    curX = 0;
                }
            }

            curY += stepY;
            if (++startTY >= limY) {
                if (!mirY)
                    break;
                startTY = 0;
            }
            if (buffered && curY >= spriteAttrs[slot][8])
                curY = 0;
        }

        // Records up to four dirty rectangles for the painted block: the main part and, when it
        // crossed the buffer's right or bottom edge, the wrapped parts at x 0, y 0 or both.
        if (Settings.showLeaderboard && hasFlag(slot, 128)) {
            int rightEdge;
            int wrapWidth;
            if (curX > pixX) {
                rightEdge = curX;
                wrapWidth = 0;
            } else {
                rightEdge = spriteAttrs[slot][7];
                wrapWidth = curX;
            }
            int bottomEdge;
            int wrapHeight;
            if (curY > pixY) {
                bottomEdge = curY;
                wrapHeight = 0;
            } else {
                bottomEdge = spriteAttrs[slot][8];
                wrapHeight = curY;
            }
            for (int q = 0; q < 4; ++q) {
                if ((q != 1 && q != 3 || wrapWidth != 0) && (q != 2 && q != 3 || wrapHeight != 0)) {
                    addDirtyRect(slot, q != 0 && q != 2 ? 0 : pixX, q != 0 && q != 1 ? 0 : pixY,
                            q != 0 && q != 2 ? wrapWidth : rightEdge - pixX,
                            q != 0 && q != 1 ? wrapHeight : bottomEdge - pixY);
                }
            }
        }

        if (Settings.wrapText)
            Sprite.setDrawSize(Engine.getScreenWidth(), Engine.getScreenHeight());
    }

    /**
     * Appends one rectangle to the slot's list at the shared dirtyCount.
     */
    final static void addDirtyRect(int slot, int x, int y, int w, int h) {
        if (!Settings.showLeaderboard)
            return;
        int[] r = dirtyRects[slot][dirtyCount];
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
        dirtyCount++;
    }

    // END SPRITE PAINTER SECTION
    // BEGIN SPRITE GEOMETRY SECTION
    final static int convertY(int slot, int y) {
        // With bit 8 set, y is measured from the bottom: a map 480 high, a view 160 high and y 0
        // give 320.
        if (hasFlag(slot, 8))
            return spriteAttrs[slot][6] - spriteBounds[1] - y;
        return y;
    }

    final static int getScale() {
        return scalePercent;
    }

    /**
     * World coordinates to view-relative ones, using the stored position.
     */
    final static int toScreenX(int slot, int x) {
        return x - getSpriteX(slot);
    }

    final static int toScreenY(int slot, int y) {
        return y - getSpriteY(slot);
    }

    final static int tileWidth() {
        return spriteBounds[2];
    }

    final static int tileHeight() {
        return spriteBounds[5];
    }

    /**
     * With bit 16 or 32 the position is clamped to 0 … map size − view size − 1, then the
     * run-length window follows.
     */
    final static void setSpritePos(int slot, int x, int y) {
        spriteAttrs[slot][13] = x;
        spriteAttrs[slot][14] = convertY(slot, y);
        if (hasFlag(slot, 16)) {
            if (spriteAttrs[slot][13] < 0) {
                spriteAttrs[slot][13] = 0;
            } else if (spriteAttrs[slot][13] + spriteBounds[0] >= spriteAttrs[slot][5])
                spriteAttrs[slot][13] = spriteAttrs[slot][5] - spriteBounds[0] - 1;
        }
        if (hasFlag(slot, 32)) {
            if (spriteAttrs[slot][14] < 0) {
                spriteAttrs[slot][14] = 0;
            } else if (spriteAttrs[slot][14] + spriteBounds[1] >= spriteAttrs[slot][6])
                spriteAttrs[slot][14] = spriteAttrs[slot][6] - spriteBounds[1] - 1;
        }
        updateScroll(slot, false);
    }

    /**
     * Keeps the decoded window around the position: the first column is tileX − attrs[23] and the
     * first row tileY − attrs[24], both kept inside the map. Small moves shift the ring one column
     * or row at a time, while force or a first call decodes everything. It does nothing outside
     * run-length mode.
     */
    static void updateScroll(int slot, boolean force) {
        if (Settings.migrateSchema && spriteAttrs[slot][20] != 0) {
            int tileX = spriteAttrs[slot][13] / spriteBounds[2];
            int tileY = spriteAttrs[slot][14] / spriteBounds[5];
            int firstCol = tileX - spriteAttrs[slot][23];
            int firstRow = spriteAttrs[slot][22];
            int rowCount = spriteAttrs[slot][26];
            int colCount = spriteAttrs[slot][25];
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (firstCol + colCount > spriteAttrs[slot][2]) {
                firstCol = spriteAttrs[slot][2] - colCount;
            }

            if (!force && spriteAttrs[slot][21] != -1) {
                // Horizontal moves use the old first row, because the ring still holds the rows
                // from that row on.
                if (firstCol < spriteAttrs[slot][21]) {
                    for (int diff = spriteAttrs[slot][21] - firstCol; diff > 0; diff--) {
                        // Moving left steps the ring column back before retreatRle fills it;
                        // moving right fills first and then steps on.
                        spriteAttrs[slot][27]--;
                        if (spriteAttrs[slot][27] < 0) {
                            spriteAttrs[slot][27] = colCount - 1;
                        }
                        retreatRle(slot, firstRow, 0);
                        retreatRle(slot, firstRow, 1);
                    }
                } else if (firstCol > spriteAttrs[slot][21]) {
                    for (int diff = firstCol - spriteAttrs[slot][21]; diff > 0; diff--) {
                        prefillRle(slot, firstRow, 0);
                        prefillRle(slot, firstRow, 1);
                        spriteAttrs[slot][27]++;
                        if (spriteAttrs[slot][27] >= colCount) {
                            spriteAttrs[slot][27] = 0;
                        }
                    }
                }

                int newRow = tileY - spriteAttrs[slot][24];
                if (newRow < 0) {
                    newRow = 0;
                }
                if (newRow + rowCount > spriteAttrs[slot][3]) {
                    newRow = spriteAttrs[slot][3] - rowCount;
                }
                // Moving down decodes the rows below the old window into the oldest ring row,
                // which then becomes the newest: with 4 rows at 10 moving to 12, rows 14 and 15
                // are decoded.
                if (newRow > spriteAttrs[slot][22]) {
                    int diff = newRow - spriteAttrs[slot][22];
                    int row = spriteAttrs[slot][22] + rowCount;
                    while (diff > 0) {
                        decodeRleRow(slot, row, spriteAttrs[slot][28], firstCol, 0);
                        decodeRleRow(slot, row, spriteAttrs[slot][28], firstCol, 1);
                        spriteAttrs[slot][28]++;
                        if (spriteAttrs[slot][28] >= rowCount) {
                            spriteAttrs[slot][28] = 0;
                        }
                        diff--;
                        row++;
                    }
                } else if (newRow < spriteAttrs[slot][22]) {
                    int diff = spriteAttrs[slot][22] - newRow;
                    int row = spriteAttrs[slot][22] - 1;
                    while (diff > 0) {
                        spriteAttrs[slot][28]--;
                        if (spriteAttrs[slot][28] < 0) {
                            spriteAttrs[slot][28] = rowCount - 1;
                        }
                        decodeRleRow(slot, row, spriteAttrs[slot][28], firstCol, 0);
                        decodeRleRow(slot, row, spriteAttrs[slot][28], firstCol, 1);
                        diff--;
                        row--;
                    }
                }
                spriteAttrs[slot][21] = firstCol;
                spriteAttrs[slot][22] = newRow;
            } else {
                int newRow = tileY - spriteAttrs[slot][24];
                if (newRow < 0) {
                    newRow = 0;
                }
                if (newRow + rowCount > spriteAttrs[slot][3]) {
                    newRow = spriteAttrs[slot][3] - rowCount;
                }
                spriteAttrs[slot][21] = firstCol;
                spriteAttrs[slot][22] = newRow;
                spriteAttrs[slot][27] = 0;
                spriteAttrs[slot][28] = 0;
                decodeRleRows(slot, firstCol, newRow);
            }
        }
    }

    final static int getSpriteX(int slot) {
        return spriteAttrs[slot][13];
    }

    /**
     * Reverses the flip that convertY applies.
     */
    final static int getSpriteY(int slot) {
        if (hasFlag(slot, 8))
            return spriteAttrs[slot][6] - spriteBounds[1] - spriteAttrs[slot][14];
        return spriteAttrs[slot][14];
    }

    final static int getSpriteWidth(int slot) {
        return spriteAttrs[slot][5];
    }

    final static int getSpriteHeight(int slot) {
        return spriteAttrs[slot][6];
    }

    final static int getSpriteTileCols(int slot) {
        return spriteAttrs[slot][2];
    }

    /**
     * Makes the next drawSprites redraw the whole buffer. In plain-colour mode, setting 9 to 1
     * asks refillBackground for a full fill.
     */
    static void resetDirty(int slot) {
        if (!spriteInit)
            return;
        if (Settings.cloudSync && hasFlag(slot, 256))
            spriteAttrs[slot][9] = 1;
        else {
            spriteAttrs[slot][9] = -1;
            spriteAttrs[slot][10] = -1;
            spriteAttrs[slot][11] = -1;
            spriteAttrs[slot][12] = -1;
        }
    }

    /**
     * Buffered slots draw the frame into the buffer at world x, y; other slots draw it straight to
     * the screen, view-relative.
     */
    final static void paintSprite(int slot, Sprite frameSprite, int frame, int x, int y, int flags, boolean dyn) {
        if (getScale() != 100) {
        }
        if (hasFlag(slot, 4))
            renderObjects(0, slot, frameSprite, 0, frame, x, y, 0, 0, flags, dyn);
        else
            frameSprite.drawFrame(Engine.graphics, frame, toScreenX(slot, x), toScreenY(slot, y), flags);
        if (getScale() != 100) {
        }
    }

    final static void drawSpriteObj(int slot, Sprite frameSprite, int frame, int x, int y, int flags, int w, int h,
            boolean dyn) {
        if (hasFlag(slot, 4))
            renderObjects(0, slot, frameSprite, 0, frame, x, y, w, h, flags, dyn);
    }

    /**
     * Draws obj once, with no repeats.
     */
    static void renderObjects(int mode, int slot, Object obj, int reserved, int frame, int x, int y, int w,
            int h, int flags, boolean dyn) {
        renderObjectsFull(mode, slot, obj, reserved, frame, x, y, w, h, 0, 0, 0, 0, 1, 1, flags, dyn);
    }

    /**
     * Draws obj into the slot's buffer at world x, y, repeated over rows and columns with the
     * given steps. Objects that cross the buffer's edges are drawn in up to four pieces. With
     * dirty tracking and dyn false, only the parts inside dirty rectangles are drawn.
     */
    static void renderObjectsFull(int mode, int slot, Object obj, int reserved, int frame, int x, int y, int w,
            int h, int rowStepX, int rowStepY, int colStepX, int colStepY, int rows, int cols, int flags,
            boolean dyn) {
        if (!hasFlag(slot, 4))
            return;
        // With dirty tracking on and nothing dirty, static objects are skipped entirely.
        if (Settings.showLeaderboard && dirtyCount == 0 && !dyn)
            return;

        int[] attrs = spriteAttrs[slot];
        int objX = 0;
        int objY = 0;
        int objW = 0;
        int objH = 0;
        // Mode 0 takes the box from the frame's bounds; modes 1–5 use w by h with no offset.
        if (mode == 0) {
            objX = ((Sprite) obj).getFrameX(frame);
            objY = ((Sprite) obj).getFrameY(frame);
            objW = ((Sprite) obj).getFrameWidth(frame);
            objH = ((Sprite) obj).getFrameHeight(frame);
        } else if (mode == 1 || mode == 2 || mode == 3 || mode == 5 || mode == 4) {
            objW = w;
            objH = h;
        }

        // Bit 1 mirrors the box horizontally, bit 2 vertically, and bit 4 swaps the axes after
        // that.
        if ((flags & 1) != 0)
            objX = -objX - objW;
        if ((flags & 2) != 0)
            objY = -objY - objH;
        if ((flags & 4) != 0) {
            int t = objX;
            objX = -objY - objH;
            objY = t;
            t = objW;
            objW = objH;
            objH = t;
        }
        int bufY = convertY(slot, y);
        int offX = attrs[13];
        int offY = attrs[14];
        int cellW;
        int cellH;
        if (Settings.cloudSync && hasFlag(slot, 256)) {
            cellW = attrs[2];
            cellH = attrs[3];
        } else {
            cellW = spriteBounds[2];
            cellH = spriteBounds[5];
        }
        // The origin is the position rounded down to a whole cell, the same point whose buffer
        // place drawSpriteRegion uses, so objects land on the tiles below them.
        int ox = offX % cellW;
        int oy = offY % cellH;
        if (ox < 0)
            ox = cellW + ox;
        if (oy < 0)
            oy = cellH + oy;
        int originX = offX - ox;
        int originY = offY - oy;
        int relX = x - originX;
        int relY = bufY - originY;
        if (hasFlag(slot, 273) && originX < 0)
            originX = attrs[7] + originX % attrs[7];
        if (hasFlag(slot, 290) && originY < 0)
            originY = attrs[8] + originY % attrs[8];
        // wrapX is where the origin sits in the buffer and spanX the pixels from there to the
        // buffer's right edge; 2573 and 2575 give the same for y.
        int wrapX = originX % attrs[7];
        int wrapY = originY % attrs[8];
        int spanX = attrs[7] - wrapX;
        int spanY = attrs[8] - wrapY;
        Graphics dst = spriteGraphics[slot][0];
        if (Settings.wrapText)
            Sprite.setDrawSize(spriteAttrs[slot][7], spriteAttrs[slot][8]);
        int clipX = Engine.getClipX(dst);
        int clipY = Engine.getClipY(dst);
        int clipW = Engine.getClipWidth(dst);
        int clipH = Engine.getClipHeight(dst);
        int passes = 1;
        if (Settings.showLeaderboard && !dyn)
            passes = dirtyCount;
        if (rows < 1)
            rows = 1;
        if (cols < 1)
            cols = 1;
        int bufW = attrs[7];
        int bufH = attrs[8];
        int savedW = Engine.getDrawWidth();
        int savedH = Engine.getDrawHeight();
        // Drawing happens at buffer size; the previous size is put back at the end.
        Sprite.setDrawSize(bufW, bufH);
        int x0 = relX + objX;
        int y0 = relY + objY;
        int x1 = x0 + objW;
        int y1 = y0 + objH;
        for (int j = 0; j < rows; ++j) {
            int lx0 = x0;
            int ly0 = y0;
            int lx1 = x1;
            int ly1 = y1;
            x0 += rowStepX;
            y0 += rowStepY;
            x1 += rowStepX;
            y1 += rowStepY;
            for (int i = 0; i < cols; ++i) {
                int cx0 = lx0;
                int cy0 = ly0;
                int cx1 = lx1;
                int cy1 = ly1;
                lx0 += colStepX;
                ly0 += colStepY;
                lx1 += colStepX;
                ly1 += colStepY;
                // Skips copies wholly outside the buffer.
                if (cx0 <= bufW && cy1 >= 0 && cx1 >= 0 && cy0 <= bufH) {
                    int p = passes;
                    while (--p >= 0) {
                        int[] r = null;
                        // Each dirty rectangle is turned into origin-relative coordinates,
                        // wrapping as needed, and copies that miss it are skipped. An object over
                        // several rectangles is drawn once per rectangle, clipped to each.
                        if (Settings.showLeaderboard && !dyn) {
                            r = dirtyRects[slot][p];
                            int dx = r[0] - wrapX;
                            if (r[0] < wrapX)
                                dx += attrs[7];
                            if (cx0 >= dx + r[2] || cx1 < dx)
                                continue;
                            int dy = r[1] - wrapY;
                            if (r[1] < wrapY)
                                dy += attrs[8];
                            if (cy0 >= dy + r[3] || cy1 < dy)
                                continue;
                        }

                        // The part before the buffer edge goes at wrapX + x; the part past it at x
                        // − spanX from the left edge, and the same for y. The anchor passed is the
                        // box corner minus the frame offset.
                        if (cx0 < spanX) {
                            if (cy0 < spanY)
                                renderCell(dst, obj, frame, flags, wrapX, wrapY, spanX, spanY, wrapX + cx0 - objX,
                                        wrapY + cy0 - objY, w, h, mode, clipX, clipY, clipW, clipH, r, dyn);
                            if (cy1 >= spanY && wrapY != 0)
                                renderCell(dst, obj, frame, flags, wrapX, 0, spanX, wrapY, wrapX + cx0 - objX,
                                        cy0 - objY - spanY, w, h, mode, clipX, clipY, clipW, clipH, r, dyn);
                        }
                        if (cx1 >= spanX && wrapX != 0) {
                            if (cy0 < spanY)
                                renderCell(dst, obj, frame, flags, 0, wrapY, wrapX, spanY, cx0 - objX - spanX,
                                        wrapY + cy0 - objY, w, h, mode, clipX, clipY, clipW, clipH, r, dyn);
                            if (cy1 >= spanY && wrapY != 0)
                                renderCell(dst, obj, frame, flags, 0, 0, wrapX, wrapY, cx0 - objX - spanX,
                                        cy0 - objY - spanY, w, h, mode, clipX, clipY, clipW, clipH, r, dyn);
                        }
                    }
                }
            }
        }
        // Puts back the buffer's clip and draw size.
        Engine.setClip(dst, clipX, clipY, clipW, clipH);
        Sprite.setDrawSize(savedW, savedH);

        if (Settings.wrapText) {
            Sprite.setDrawSize(Engine.getScreenWidth(), Engine.getScreenHeight());
        }
    }

    /**
     * Narrows the clip to one buffer piece and, when tracking, to one dirty rectangle, then draws:
     * mode 0 a Sprite frame, 5 an int[] RGB block, 4 an Image, 1 an outline, 2 a fill, 3 a clear.
     */
    static void renderCell(Graphics dst, Object obj, int frame, int flags, int areaX, int areaY, int areaW,
            int areaH, int cx, int cy, int w, int h, int mode, int clipX, int clipY, int clipW, int clipH,
            int[] r, boolean dyn) {
        Engine.setClip(dst, clipX, clipY, clipW, clipH);
        Engine.clipRect(dst, areaX, areaY, areaW, areaH);
        if (Settings.showLeaderboard && !dyn)
            Engine.clipRect(dst, r[0], r[1], r[2], r[3]);
        if (mode == 0) {
            ((Sprite) obj).drawFrame(dst, frame, cx, cy, flags);
        } else if (mode == 5) {
            if (Settings.wrapText) {
                int xfm = cx;
                int yfm = Engine.getDrawHeight() - cy - h;
                Engine.drawRgbRotated(dst, (int[]) obj, 0, h, yfm, xfm, h, w, true, false, flags, -1, false);
            } else
                Engine.drawRgb(dst, (int[]) obj, 0, w, cx, cy, w, h, true, false, flags, -1);
        } else if (mode == 4) {
            Engine.drawImage(dst, (Image) obj, cx, cy, 20);
        } else if (mode == 1) {
            Engine.drawRect(dst, cx, cy, w, h);
        } else if (mode == 2) {
            Engine.fillRect(dst, cx, cy, w, h);
        } else if (mode == 3) {
            Engine.clearRect(dst, cx, cy, w, h);
        }
    }

    /**
     * Redraws the buffered tiles that a world rectangle covers, limited to the tile range the
     * buffer holds; it does nothing if they do not meet. In plain-colour mode it fills the
     * rectangle instead.
     */
    static void invalidateRect(int slot, int startX, int startY, int width, int height) {
        if (!hasFlag(slot, 4))
            return;
        if (Settings.cloudSync && hasFlag(slot, 256)) {
            clipFill(slot, startX, startY, width, height);
            return;
        }

        int[] attrs = spriteAttrs[slot];
        int bufX;
        int bufY;
        if (Settings.multiAccountMode) {
            bufX = attrs[9] << spriteBounds[3];
            bufY = attrs[10] << spriteBounds[6];
        } else {
            bufX = attrs[9] * spriteBounds[2];
            bufY = attrs[10] * spriteBounds[5];
        }
        int bufRight = bufX + attrs[7];
        int bufBottom = bufY + attrs[8];
        // The buffer covers the world from its left tile's pixel for one buffer width and height.
        if (startY + height > bufY && bufBottom > startY && startX + width > bufX && bufRight > startX) {
            int startTX;
            int startTY;
            int endTX;
            int endTY;
            if (Settings.multiAccountMode) {
                startTX = startX >> spriteBounds[3];
                startTY = startY >> spriteBounds[6];
                endTX = startX + width - 1 >> spriteBounds[3];
                endTY = startY + height - 1 >> spriteBounds[6];
            } else {
                int sx = startX;
                int sy = startY;
                if (sx < 0)
                    sx -= spriteBounds[2];
                if (sy < 0)
                    sy -= spriteBounds[5];
                startTX = sx / spriteBounds[2];
                startTY = sy / spriteBounds[5];
                endTX = (sx + width - 1) / spriteBounds[2];
                endTY = (sy + height - 1) / spriteBounds[5];
            }
            if (startTX < attrs[9])
                startTX = attrs[9];
            if (startTY < attrs[10])
                startTY = attrs[10];
            if (endTX > attrs[11])
                endTX = attrs[11];
            if (endTY > attrs[12])
                endTY = attrs[12];

            // The end minus start tile difference is the count minus one that drawSpriteRegion
            // expects.
            drawSpriteRegion(spriteGraphics[slot][0], slot, startTX, startTY, endTX - startTX, endTY - startTY, 0,
                    0);
        }
    }

    /**
     * Splits a linear tile index into column and row using the map width.
     */
    final static byte[] getSheetBytes(int slot, int plane, int tileIdx) {
        int tx = spriteAttrs[slot][2];
        return getSheetChunk(slot, plane, tileIdx % tx, tileIdx / tx);
    }

    /**
     * Without chunking the whole plane is returned; with it, the chunk holding the tile.
     */
    static byte[] getSheetChunk(int slot, int plane, int col, int row) {
        if (!Settings.lanDiscovery)
            return spriteSheets[slot][plane];
        int chunkColOff = col / tileDims[2];
        int chunkRowOff = row / tileDims[3];
        int chunk = chunkColOff + chunkRowOff * tileDims[0];
        return tileData[slot][chunk][plane];
    }

    final static int getPixel(int slot, int plane, int idx) {
        return getPixelIndex(slot, plane, idx, false);
    }

    /**
     * alpha reads a two-byte value at idx × 2. Plane 1 may be packed at 4 or 2 bits, and is read
     * with the same layout loadSpriteOffset wrote.
     */
    static int getPixelIndex(int slot, int plane, int idx, boolean alpha) {
        if (Settings.lanDiscovery) {
            int tx = spriteAttrs[slot][2];
            return getTilePixel(slot, plane, idx % tx, idx / tx, alpha);
        }
        if (alpha)
            return Engine.readShort(spriteSheets[slot][plane], idx << 1) & 65535;
        if (Settings.importLegacy && plane == 1)
            return spriteSheets[slot][plane][idx >> 1] >> ((idx & 1) << 2) & 15;
        if (Settings.exportLogs && plane == 1)
            return spriteSheets[slot][plane][idx >> 2] >> ((idx & 3) << 1) & 3;
        return spriteSheets[slot][plane][idx] & 255;
    }

    /**
     * In run-length mode the map position is turned into a ring position: with window origin (10,
     * 5), ring starts (3, 1), 8 columns and 6 rows, column 14, row 9 gives ring column 7, row 5.
     */
    final static int getLayerPixel(int slot, int plane, int col, int row) {
        if (Settings.migrateSchema && spriteAttrs[slot][20] != 0) {
            int iCol = col - spriteAttrs[slot][21];
            int jRow = row - spriteAttrs[slot][22] + spriteAttrs[slot][28];
            if (jRow >= spriteAttrs[slot][26])
                jRow -= spriteAttrs[slot][26];
            iCol += spriteAttrs[slot][27];
            if (iCol >= spriteAttrs[slot][25])
                iCol -= spriteAttrs[slot][25];
            if (plane == 0)
                return frameMapA[slot][jRow][iCol] & 255;
            else
                return frameMapB[slot][jRow][iCol] & 255;
        }
        if ((Settings.exportLogs || Settings.importLegacy) && plane == 1)
            return getTilePixel(slot, plane, col, row, false);
        else
            return getTilePixel(slot, plane, col, row, Settings.allowSpectators);
    }

    /**
     * Chunked read: with 8×8-tile chunks and 4 chunks per row, column 19, row 10 is chunk 6,
     * offset (3, 2).
     */
    static int getTilePixel(int slot, int plane, int col, int row, boolean alpha) {
        if (Settings.lanDiscovery) {
            int chunkColOff = col / tileDims[2];
            int chunkRowOff = row / tileDims[3];
            int xOffset = col % tileDims[2];
            int yOffset = row % tileDims[3];
            int chunk = chunkColOff + chunkRowOff * tileDims[0];
            int idx = xOffset + yOffset * tileMaps[chunk << 1];
            if (alpha)
                return Engine.readShort(tileData[slot][chunk][plane], idx << 1) & 65535;
            else
                return tileData[slot][chunk][plane][idx] & 255;
        }
        return getPixelIndex(slot, plane, row * spriteAttrs[slot][2] + col, alpha);
    }

    // fills the buffer areas newly exposed by scrolling when the sprite is drawn as plain color
    static void refillBackground(int slot) {
        // Here attrs[5] and [6] hold the buffer's world position, attrs[2] and [3] the cell size
        // and attrs[4] the colour.
        int[] attrs = spriteAttrs[slot];
        int viewX = attrs[13];
        int viewY = attrs[14];
        int viewW = spriteBounds[0];
        int viewH = spriteBounds[1];
        int bufX = attrs[5];
        int bufY = attrs[6];
        int bufRight = bufX + attrs[7];
        int bufBottom = bufY + attrs[8];
        int cellW = attrs[2];
        int cellH = attrs[3];
        // A value above 0 in attrs[9] asks for a full fill, as set by resetDirty.
        boolean fullRedraw = attrs[9] > 0;
        int alignedX = viewX;
        // Moving a negative position back by cellW−1 makes the later division round down: −5 with
        // 16-pixel cells gives −20 / 16 × 16 = −16.
        if (viewX < 0) {
            alignedX -= cellW - 1;
        }
        int alignedY = viewY;
        if (viewY < 0) {
            alignedY -= cellH - 1;
        }
        // While the view still overlaps the buffer, only the strips it has moved into are filled,
        // left or right first; the top or bottom strip then skips the columns already filled.
        if (!fullRedraw && Engine.rectsIntersect(bufX, bufY, bufRight - 1, bufBottom - 1, viewX, viewY,
                viewX + viewW - 1, viewY + viewH - 1)) {
            int leftFill = 0;
            int horizFill = 0;
            if (viewX < bufX) {
                int fx = alignedX / cellW * cellW;
                int fy = alignedY / cellH * cellH;
                int fw = bufX - fx;
                int fh = attrs[8];
                leftFill = fw;
                horizFill = fw;
                attrs[5] = fx;
                fillRect(slot, fx, fy, fw, fh);
            } else if (viewX + viewW >= bufRight) {
                int fx = bufRight;
                int fy = alignedY / cellH * cellH;
                int fw = ((viewX + viewW - bufRight) / cellW + 1) * cellW;
                int fh = attrs[8];
                horizFill = fw;
                attrs[5] = alignedX / cellW * cellW;
                fillRect(slot, fx, fy, fw, fh);
            }
            if (viewY < bufY) {
                int fx = alignedX / cellW * cellW + leftFill;
                int fy = alignedY / cellH * cellH;
                int fw = attrs[7] - horizFill;
                int fh = bufY - fy;
                attrs[6] = fy;
                fillRect(slot, fx, fy, fw, fh);
            } else if (viewY + viewH >= bufBottom) {
                int fx = alignedX / cellW * cellW + leftFill;
                int fy = bufBottom;
                int fw = attrs[7] - horizFill;
                int fh = ((viewY + viewH - bufBottom) / cellH + 1) * cellH;
                attrs[6] = alignedY / cellH * cellH;
                fillRect(slot, fx, fy, fw, fh);
            }
            attrs[10] = 0;
        } else {
            // Otherwise the whole buffer is filled at the view's cell-aligned corner and becomes
            // the new buffer position.
            int fx = alignedX / cellW * cellW;
            int fy = alignedY / cellH * cellH;
            fillRect(slot, fx, fy, attrs[7], attrs[8]);
            attrs[5] = fx;
            attrs[6] = fy;
            if (fullRedraw) {
                attrs[9] = 0;
            }
            attrs[10] = 1;
        }
    }

    /**
     * Fills a world rectangle into the wrapping buffer in up to four pieces and records each as
     * dirty. With a 128-wide buffer, x 120 and width 20, 12 pixels go at x 0 and 8 at 120.
     */
    static void fillRect(int slot, int startX, int startY, int width, int height) {
        Graphics g = spriteGraphics[slot][0];
        g.setColor(spriteAttrs[slot][4]);
        int sw = spriteAttrs[slot][7];
        int sh = spriteAttrs[slot][8];
        if (Settings.wrapText)
            Sprite.setDrawSize(sw, sh);
        int sx = startX % sw;
        if (sx < 0)
            sx += sw;
        int sy = startY % sh;
        if (sy < 0)
            sy += sh;
        if (sx + width > sw) {
            int h = height;
            if (sy + height > sh) {
                Engine.fillRect(g, 0, 0, sx + width - sw, sy + height - sh);
                addDirtyRect(slot, 0, 0, sx + width - sw, sy + height - sh);
                h = sh - sy;
            }
            Engine.fillRect(g, 0, sy, sx + width - sw, h);
            addDirtyRect(slot, 0, sy, sx + width - sw, h);
            width = sw - sx;
        }
        if (sy + height > sh) {
            Engine.fillRect(g, sx, 0, width, sy + height - sh);
            addDirtyRect(slot, sx, 0, width, sy + height - sh);
            height = sh - sy;
        }
        Engine.fillRect(g, sx, sy, width, height);
        addDirtyRect(slot, sx, sy, width, height);
        if (Settings.wrapText) {
            Sprite.setDrawSize(Engine.getScreenWidth(), Engine.getScreenHeight());
        }
    }

    /**
     * Clips the rectangle to the buffer's world area before filling; rectangles outside it are
     * ignored.
     */
    static void clipFill(int slot, int startX, int startY, int width, int height) {
        int[] attrs = spriteAttrs[slot];
        int bufX = attrs[5];
        int bufY = attrs[6];
        int bufRight = bufX + attrs[7];
        int bufBottom = bufY + attrs[8];
        int right = startX + width;
        int bottom = startY + height;
        if (bottom <= bufY || bufBottom <= startY || right <= bufX || bufRight <= startX)
            return;
        int x = startX;
        int y = startY;
        int w = width;
        int h = height;
        if (x < bufX) {
            w -= bufX - x;
            x = bufX;
        }
        if (y < bufY) {
            h -= bufY - y;
            y = bufY;
        }
        if (right > bufRight)
            w = bufRight - x;
        if (bottom > bufBottom)
            h = bufBottom - y;
        fillRect(slot, x, y, w, h);
    }

    /**
     * Drops the slot's cached sheets so they can be collected.
     */
    final static void releaseSheet(int slot) {
        if (sheetCache != null && sheetCache[slot] != null) {
            for (int i = 0, l = sheetCache[slot].length; i < l; ++i)
                sheetCache[slot][i] = null;
            sheetCache[slot] = null;
        }
    }
    // END SPRITE GEOMETRY SECTION

    // The names the Unit code calls these by.
    void setAnimation(int anim, int loops) {
        // Both setters restart with the default frame time.
        resetAnim(anim, loops);
    }

    void setSpriteFrame(int anim, int loops) {
        resetAnim(anim, loops);
    }

    Sprite getSheet() {
        return sprite;
    }

    Sprite getMap() {
        return sprite;
    }

    int getAnimation() {
        return animIndex;
    }

    int getAnimationId() {
        return animIndex;
    }

    int getSequence() {
        return animIndex;
    }

    /**
     * Returns animIndex, as getAnimation does.
     */
    int getSpriteX() {
        return animIndex;
    }

    int getModeIndex() {
        return animIndex;
    }

    int getFrameIndex() {
        return getFrame();
    }

    /**
     * Same result as isAnimDone: true with no animation, never for endless loops.
     */
    boolean isPlaced() {
        return isAnimDone();
    }

    boolean isAnimationFinished() {
        return isAnimDone();
    }

    void setVariant(int frame) {
        setOverrideFrame(frame);
    }

    void draw() {
        paint();
    }

    void animate(int elapsed) {
        updateAnimTick(elapsed);
    }

    /**
     * Map width in tiles.
     */
    static int getMapSize(int slot) {
        return getSpriteTileCols(slot);
    }
}
