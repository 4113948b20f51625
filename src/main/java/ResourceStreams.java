import java.io.InputStream;

/**
 * Opens the billing files for SmsPaymentManager. They ship as plain text, so the stream is used
 * as it is; a null stream (no such file) makes the caller try the compressed form.
 */
class ResourceStreams {
    /**
     * Returns the stream as given, null included, which the caller's fallback relies on.
     */
    static InputStream wrap(InputStream p_Stream) {
        return p_Stream;
    }
}
