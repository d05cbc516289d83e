/*
 * Per-thread instance registry layered over a shared prototype. Lookups check the current thread's
 * scope first: the transaction scope set by begin, or a per-thread fallback when no transaction
 * scope is active. After that they check the prototype, which ServerImpl sets to itself. All
 * writes go to the current scope, so per-transaction data must be written after begin and is
 * discarded by end.
 */
package mirevel.context;

import java.util.ArrayList;
import java.util.List;

import mirevel.core.DynObject;

/**
 * 实例注册表:先查当前交易的作用域,再查原型(服务器)
 */
public final class Context {

	/**
	 * Shared by all threads and read on every lookup that misses the scope. ServerImpl's
	 * constructor sets it to the server.
	 */
	private static DynObject prototype = new DynObject();

	/**
	 * Fallback scope for threads with no active transaction scope. It is created lazily per thread
	 * and end does not clear it.
	 */
	private static final ThreadLocal<DynObject> outside = new ThreadLocal<DynObject>() {
		@Override
		protected DynObject initialValue() {
			return new DynObject();
		}
	};

	private static final ThreadLocal<DynObject> tran = new ThreadLocal<DynObject>();

	private Context() {

	}

	public static DynObject getPrototype() {
		return prototype;
	}

	public static void setPrototype(DynObject p) {
		prototype = p;
	}

	/** 为当前线程开始一个新的交易作用域 */
	public static void begin() {
		begin(new DynObject());
	}

	/** 以s为当前线程的作用域 */
	public static void begin(DynObject s) {
		// Replaces any scope already set for the thread. TpelModule uses this to make the
		// Application being parsed the scope while the CTL loads.
		tran.set(s);
	}

	public static void end() {
		// After this, reads and writes use the thread's fallback scope.
		tran.remove();
	}

	private static DynObject scope() {
		DynObject s = tran.get();
		return s != null ? s : outside.get();
	}

	public static <T> T getInstance(Class<T> c) {
		T v = scope().getInstance(c);
		// A null from the scope falls through to the prototype, so a scope entry can add to a
		// prototype value but cannot hide it.
		return v != null ? v : prototype.getInstance(c);
	}

	public static <T> T getInstance(Class<T> c, Object name) {
		T v = scope().getInstance(c, name);
		return v != null ? v : prototype.getInstance(c, name);
	}

	public static void putInstance(Class<?> c, Object name, Object v) {
		scope().putInstance(c, name, v);
	}

	public static void setInstance(Class<?> c, Object v) {
		scope().setInstance(c, v);
	}

	/**
	 * Lists are kept in the current scope under (List.class, c) and created on the first add. The
	 * prototype's lists are never read or changed here.
	 */
	public static <T> void addInstance(Class<T> c, T v) {
		List<T> list = getListInstance(c);
		if (list == null) {
			list = new ArrayList<T>();
			putInstance(List.class, c, list);
		}
		list.add(v);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getListInstance(Class<T> c) {
		return scope().getInstance(List.class, c);
	}
}
