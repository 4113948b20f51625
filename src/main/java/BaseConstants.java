interface BaseConstants {
    /**
     * Equals Settings.maxRetries at class initialization.
     */
    static final int baseValue = Settings.maxRetries;
    /**
     * Frames per second: frameTime times this is 1000 at the paced frame rate.
     */
    static final int timeScale = Settings.fps;
}
