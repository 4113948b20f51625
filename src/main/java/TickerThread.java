/**
 * Calls Graphics2.tick about once a second while Graphics2.instance.running stays true.
 */
class TickerThread
implements Runnable {
	public void run() {
		while (Graphics2.instance.running) {
			Graphics2.tick();
			try { Thread.sleep(1000L); } catch (Exception ee) { }
		}
	}
}
