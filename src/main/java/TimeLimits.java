/**
 * Exposes BaseConstants.baseValue as TIME_LIMIT to classes implementing this interface.
 */
interface TimeLimits {
	public static final int TIME_LIMIT = BaseConstants.baseValue;
}
