/**
 * Carries one playNow request onto its own thread. run plays the sound with the stored slot,
 * index, loop count, extra value and priority, then clears SoundPlayer.playing so that playAsync
 * accepts the next request.
 */
final class SoundTask
  implements Runnable {
    private final int soundSlot;
    private final int soundIndex;
    private final int loopCount;
    private final int extraArg;
    private final int priority;
    
    SoundTask(final int soundSlot, final int soundIndex, final int loopCount, final int extraArg, final int priority) {
        this.soundSlot = soundSlot;
        this.soundIndex = soundIndex;
        this.loopCount = loopCount;
        this.extraArg = extraArg;
        this.priority = priority;
    }
    
    public void run() {
        SoundPlayer.playNow(this.soundSlot, this.soundIndex, this.loopCount, this.extraArg, this.priority);
        SoundPlayer.playing = false;
    }
}
