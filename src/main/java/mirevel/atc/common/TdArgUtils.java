/*
 * String helper that turns null into an empty string and returns any other value unchanged.
 */
package mirevel.atc.common;

public final class TdArgUtils {

	private TdArgUtils() {

	}

	public static String getStringNotNull(String s) {
		return s == null ? "" : s;
	}
}
