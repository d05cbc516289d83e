/*
 * Writes leveled lines to standard error. Info is always on. Debug lines and stack traces appear
 * only when the String "TDS.Log.Debug" in the scope or prototype is exactly "true".
 */
package mirevel.engine.context;

import mirevel.context.Context;

/**
 * 交易日志,输出到标准错误
 */
public final class Log {

	private Log() {

	}

	public static boolean isInfoEnabled() {
		return true;
	}

	public static boolean isDebugEnabled() {
		return "true".equals(Context.getInstance(String.class, "TDS.Log.Debug"));
	}

	public static void debug(String s) {
		if (isDebugEnabled()) {
			print("DEBUG", s);
		}
	}

	public static void info(String fmt, Object... args) {
		print("INFO", format(fmt, args));
	}

	public static void warn(String fmt, Object... args) {
		print("WARN", format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		print("ERROR", format(fmt, args));
	}

	public static void error(Throwable t, String fmt, Object... args) {
		// The exception's toString is appended; the stack trace is printed only in debug mode.
		print("ERROR", format(fmt, args) + " " + t);
		if (isDebugEnabled()) {
			t.printStackTrace();
		}
	}

	private static String format(String fmt, Object... args) {
		// With no arguments fmt is printed as it is, so a literal % in a plain message does not
		// make String.format throw.
		return args == null || args.length == 0 ? fmt : String.format(fmt, args);
	}

	private static void print(String level, String s) {
		System.err.println("[" + level + "] " + s);
	}
}
