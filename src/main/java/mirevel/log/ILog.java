/*
 * A logging contract with three operations: formatted info messages, formatted errors carrying a
 * throwable, and throwables that are logged as ignored.
 */
package mirevel.log;

public interface ILog {

	void info(String fmt, Object... args);

	void error(Throwable t, String fmt, Object... args);

	void ignore(Throwable t);

}
