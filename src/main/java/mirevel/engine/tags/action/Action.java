/*
 * Runs a named step. It first looks for an application function with that name and otherwise uses
 * the atomic method the server registers under it. The arguments for an atomic method come from
 * the Para entries matched by @Named, or from Context by parameter type. The method's return value
 * is logged, and then the server's pending runnables run.
 */
package mirevel.engine.tags.action;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.Step;
import mirevel.engine.context.Log;
import mirevel.engine.tags.Function;

/**
 * 调用应用中的同名函数,或同名原子函数
 */
public class Action implements Step {

	private String name;

	/**
	 * Keyed by parameter name, so a second Para with the same name replaces the first.
	 */
	private final Map<String, Para> paras = new HashMap<String, Para>();

	public void setName(String name) {
		this.name = name;
	}

	public void addPara(Para para) {
		paras.put(para.getName(), para);
	}

	public void run() throws Exception {
		ServerImpl server = Context.getInstance(ServerImpl.class);
		Function function = server.getApplication().getFunction(name);
		// Application functions take precedence over atomic methods with the same name, and this
		// path skips both the return-value log and runRunnables.
		if (function != null) {
			function.run();
			return;
		}
		Method m = server.getAtc(name);
		if (m == null) {
			throw new IllegalArgumentException("原子函数[" + name + "]未定义");
		}
		// A static method is invoked with no target. An instance method gets a new instance, built
		// with the no-argument constructor, on every run.
		Object target = Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().newInstance();
		Object ret;
		try {
			ret = m.invoke(target, args(m));
		} catch (InvocationTargetException e) {
			// Unwrapping the cause makes callers see the method's own exception. A cause that is
			// not an Exception, such as an Error, is rethrown still wrapped.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
		Log.info("原子函数[%s]返回[%s]", name, ret);
		server.runRunnables();
	}

	private Object[] args(Method m) {
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Named named = annotation(annotations[i], Named.class);
			if (named == null) {
				args[i] = Context.getInstance(types[i]);
				continue;
			}
			Para para = paras.get(named.value());
			if (para != null) {
				args[i] = para.get();
			} else if (annotation(annotations[i], Optional.class) == null) {
				throw new IllegalArgumentException("原子函数[" + name + "]缺少参数[" + named.value() + "]");
			}
		}
		return args;
	}

	/**
	 * Returns the first annotation of the requested type, or null if there is none.
	 */
	private static <A extends Annotation> A annotation(Annotation[] annotations, Class<A> type) {
		for (Annotation a : annotations) {
			if (type.isInstance(a)) {
				return type.cast(a);
			}
		}
		return null;
	}
}
