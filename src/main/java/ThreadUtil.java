/**
 * Thread.sleep for the billing retries, which go on when the wait is interrupted.
 */
class ThreadUtil {
    /**
     * Catching the exception clears the thread's interrupted flag, and the caller just continues
     * sooner.
     */
    static void sleep(long p_Millis) {
        try {
            Thread.sleep(p_Millis);
        } catch (InterruptedException e) {
        }
    }
}
