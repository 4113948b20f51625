/*
 * Plays one sound at a time from sounds held in memory as byte streams, all kept in static state
 * shared by the game thread and the sound thread. init sizes the per-sound tables and loadSound
 * fills one slot from a resource pack. playAsync starts a SoundTask thread that calls playNow,
 * which stops the current Player and builds a new one. A lower priority number wins, and 9999
 * marks an idle player. releaseAll drops the tables, so init must run again before sounds are
 * used.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    public static ByteArrayInputStream[] soundStreams;
    public static int[] soundSizes;
    public static Player player;
    public static VolumeControl volumeControl;
    public static int currentSound;
    public static int currentPriority;
    public static int[] volumes;
    public static int maxVolume;
    public static boolean playing;

    /**
     * Every volume starts at 100 and no sound is current; each stream stays null until loadSound
     * fills its slot.
     */
    public static void init(final int n) {
        SoundPlayer.currentSound = -1;
        SoundPlayer.currentPriority = 9999;
        SoundPlayer.volumes = new int[n];
        for (int i = 0; i < n; ++i) {
            SoundPlayer.volumes[i] = 100;
        }
        SoundPlayer.soundStreams = new ByteArrayInputStream[n];
        SoundPlayer.soundSizes = new int[n];
        SoundPlayer.maxVolume = 100;
    }

    public static void releaseAll() {
        stopPlayer(0);
        SoundPlayer.currentSound = -1;
        // With -1 instead of the idle 9999, playNow refuses any non-negative priority until init
        // or resetIfStopped restores 9999.
        SoundPlayer.currentPriority = -1;
        SoundPlayer.volumes = null;
        SoundPlayer.soundStreams = null;
        SoundPlayer.soundSizes = null;
    }

    /**
     * Reads entry i of pack s into slot i. The stored size is what getMimeType later uses to pick
     * the format. A failure before the stream is stored leaves the slot unchanged.
     */
    public static void loadSound(final String s, final int i) {
        try {
            Graphics2.openPack(s);
            SoundPlayer.soundStreams[i] = new ByteArrayInputStream(Graphics2.readResource(i));
            SoundPlayer.soundSizes[i] = Graphics2.resourceSize;
            Graphics2.closePack();
        }
        catch (Exception ex) {}
    }

    public static boolean isLoaded(final int n) {
        return SoundPlayer.soundStreams[n] != null;
    }

    public static void unload(final int n) {
        SoundPlayer.soundStreams[n] = null;
        SoundPlayer.soundSizes[n] = 0;
    }

    /**
     * Walks the Player down the MMAPI states one step at a time: STARTED (400) stop, PREFETCHED
     * (300) deallocate, REALIZED (200) close, CLOSED (0) drop. Each check rereads the state, so a
     * player already further down simply continues from there.
     */
    public static void stopPlayer(final int n) {
        try {
            if (SoundPlayer.player != null) {
                if (SoundPlayer.player.getState() == 400) {
                    SoundPlayer.player.stop();
                }
                if (SoundPlayer.player.getState() == 300) {
                    SoundPlayer.player.deallocate();
                }
                if (SoundPlayer.player.getState() == 200) {
                    SoundPlayer.player.close();
                }
                if (SoundPlayer.player.getState() == 0) {
                    SoundPlayer.player = null;
                }
            }
            if (SoundPlayer.volumeControl != null) {
                SoundPlayer.volumeControl = null;
            }
            SoundPlayer.currentSound = -1;
            SoundPlayer.currentPriority = 9999;
        }
        catch (Exception ex) {}
    }

    /**
     * Clears the markers once playback has ended by itself, so a finished sound stops blocking
     * playNow's priority and same-sound checks.
     */
    public static void resetIfStopped() {
        // Read once: the sound thread's stopPlayer may clear the field between two reads.
        Player current = SoundPlayer.player;
        if (current == null || current.getState() != 400) {
            SoundPlayer.currentSound = -1;
            SoundPlayer.currentPriority = 9999;
        }
    }

    /**
     * Only one SoundTask is in flight at a time. If one is still running after a yield, this
     * request is dropped, not queued. SoundTask clears playing when playNow returns.
     */
    public static void playAsync(final int arg, final int arg2, final int arg3, final int arg4, final int arg5) {
        try {
            if (SoundPlayer.playing) {
                Thread.yield();
                if (SoundPlayer.playing) {
                    return;
                }
            }
            final int arg6 = arg;
            final int arg7 = arg2;
            final int arg8 = arg3;
            final int arg9 = arg4;
            final int arg10 = arg5;
            SoundPlayer.playing = true;
            new Thread(new SoundTask(arg6, arg7, arg8, arg9, arg10)).start();
            Thread.yield();
        } catch (final Exception ex) {
        }
    }

    public static void playNow(final int n, final int n2, final int loopCount, final int n3, final int currentPriority) {
        // For example, with sound 3 current at priority 2, a request at priority 5 is ignored and
        // one at priority 1 replaces it.
        if (SoundPlayer.currentPriority < currentPriority || SoundPlayer.currentSound == n2) {
            return;
        }
        stopPlayer(n);
        try {
            if (SoundPlayer.soundStreams != null) {
                // Rewinds the shared stream so that a sound played before starts again from its
                // first byte.
                SoundPlayer.soundStreams[n2].reset();
                if (SoundPlayer.player == null) {
                    SoundPlayer.player = Manager.createPlayer(SoundPlayer.soundStreams[n2], Graphics2.getMimeType(SoundPlayer.soundSizes[n2]));
                    if (SoundPlayer.player != null) {
                        SoundPlayer.player.setLoopCount(loopCount);
                        // From UNREALIZED (100) the player is realized. Only then is the volume
                        // control fetched and given this sound's stored level.
                        if (SoundPlayer.player.getState() == 100) {
                            SoundPlayer.player.realize();
                            if (SoundPlayer.volumeControl == null) {
                                SoundPlayer.volumeControl = (VolumeControl) ((Controllable) SoundPlayer.player).getControl("VolumeControl");
                                if (SoundPlayer.volumeControl != null) {
                                    SoundPlayer.volumeControl.setLevel(SoundPlayer.volumes[n2]);
                                }
                            }
                        }
                        // Prefetch and start each run only if the previous step left the player in
                        // the expected state.
                        if (SoundPlayer.player.getState() == 200) {
                            SoundPlayer.player.prefetch();
                        }
                        if (SoundPlayer.player.getState() == 300) {
                            SoundPlayer.player.start();
                        }
                    }
                }
                SoundPlayer.currentSound = n2;
                SoundPlayer.currentPriority = currentPriority;
            }
        }
        catch (Exception ex) {}
    }

    public static void setVolume(final int index, final int volumes) {
        // Scales the input by maxVolume percent and then clamps it to 0..100. With maxVolume 100,
        // input 70 gives 70*100*100/10000 = 70; with maxVolume 50 it gives 35. The level takes
        // effect when the next Player is realized.
        SoundPlayer.volumes[index] = volumes * SoundPlayer.maxVolume * 100 / 10000;
        final boolean b = SoundPlayer.volumes[index] > 100;
        final boolean b2 = SoundPlayer.volumes[index] < 0;
        if (b) {
            SoundPlayer.volumes[index] = 100;
        }
        if (b2) {
            SoundPlayer.volumes[index] = 0;
        }
    }

    public static boolean isPlaying(final int n) {
        // True while the shared Player is STARTED (400), whichever sound it holds.
        return SoundPlayer.player != null && SoundPlayer.player.getState() == 400;
    }

    public static int getCurrentSound(final int n) {
        return SoundPlayer.currentSound;
    }
}
