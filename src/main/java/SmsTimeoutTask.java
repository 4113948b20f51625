import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Timeout task for the SMS purchase. If no SMS has been sent when it runs, it
 * closes the message connection.
 */
class SmsTimeoutTask extends TimerTask {
    public void run() {
        // Does nothing once PaySmsLog.smsSent is true, so a late timer after a sent SMS is
        // harmless.
        if (PaySmsLog.smsSent == false) {
            try {
                PaySmsLog.smsPending = true;
                ((Connection) PaySmsLog.smsConnection).close();
                PaySmsLog.logError("PaySMS.buy: SMS Timed Out");

            } catch (Exception ex) {
                PaySmsLog
                        .logError("PaySMS.buy: Failed to close connection in timer. Exception: "
                                + ex.toString());
            }
        }
    }
}
