/**
 * Derives layout sizes from Graphics2's screen size when the interface is first initialised.
 * Content width is inset by 20 and button width by 30, and halving the leftover centres them. So
 * at any screen size, the side margin is 10, the button margin 15, the list height 40 and its
 * inner part 10.
 */
interface LayoutMetrics {
	public static final int CONTENT_WIDTH  = Graphics2.getScreenWidth() - 20;
	public static final int BANNER_HEIGHT  = Graphics2.getScreenHeight() - 60;
	public static final int CONTENT_HEIGHT = Graphics2.getScreenHeight() - 20;
	public static final int SIDE_MARGIN    = (Graphics2.getScreenWidth() - CONTENT_WIDTH) >> 1;
	public static final int LIST_HEIGHT    = CONTENT_HEIGHT - BANNER_HEIGHT;
	public static final int LIST_INNER     = (CONTENT_HEIGHT - BANNER_HEIGHT) - 10 - 20;
	public static final int BUTTON_WIDTH   = Graphics2.getScreenWidth() - 30;
	public static final int HALF_HEIGHT    = Graphics2.getScreenHeight() >> 1;
	public static final int BUTTON_MARGIN  = (Graphics2.getScreenWidth() - BUTTON_WIDTH) >> 1;
}
