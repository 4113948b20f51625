/**
 * Holds one constant equal to three times Settings.maxRetries.
 */
interface ScaledConstants {
    static final int tripleBase = Settings.maxRetries * 3;
}
