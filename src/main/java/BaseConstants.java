interface BaseConstants {
    /**
     * Equals Settings.maxRetries at class initialization.
     */
    static final int baseValue = Settings.maxRetries;
}
