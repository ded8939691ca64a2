package garmelix.core;

public final class MathUtil {

	/**
	 * A stored value is never negative.
	 */
	public static int normalize(int v) {
		// Negative values become 0; 0 and above pass unchanged. For example, -5 gives 0.
		return v < 0 ? 0 : v;
	}
}
