/*
 * Named attributes stored in the current Context scope under Object.class. Reads fall back to the
 * server prototype, and setting null removes an attribute.
 */
package mirevel.engine.context;

import mirevel.context.Context;

/**
 * 当前作用域的属性
 */
public final class Attr {

	private Attr() {

	}

	public static Object getAttribute(String name) {
		return Context.getInstance(Object.class, name);
	}

	public static void setAttribute(String name, Object v) {
		Context.putInstance(Object.class, name, v);
	}
}
