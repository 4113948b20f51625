/*
 * Runs SmsPaymentManager.checkBilling once after delayMs milliseconds; each scheduleDelayed call
 * creates and stores a new Timer.
 */
import java.util.Timer;
import java.util.TimerTask;

class ScheduledTask extends TimerTask {
	static Timer timer;
	public static void scheduleDelayed(long delayMs) {
		timer = new Timer();
		ScheduledTask t = new ScheduledTask();
		timer.schedule(t, delayMs);
	}
	public void run() {
		SmsPaymentManager.checkBilling();
	}
}
