/**
 * Holds a fixed table of eight widths, shared as a constant.
 */
interface ColumnWidths {
	public static final int[] DIGIT_ARRAY = { 6, 7, 6,
            7, 7, 7,
            6, 4 };
}
