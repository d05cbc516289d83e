/*
 * Reports configuration errors through Log.error with a fixed prefix.
 */
package mirevel.engine.context;

/**
 * 配置错误
 */
public final class Err {

	private Err() {

	}

	public static void addError(String fmt, Object... args) {
		Log.error("配置错误:" + fmt, args);
	}
}
