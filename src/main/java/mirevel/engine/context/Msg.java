/*
 * Keeps the current request's state in the Context scope: the raw request text, the ETF root, a
 * stack of pushed elements, and a map of temporaries. peek returns the last pushed element, or the
 * ETF when none is pushed, and get and expression evaluation both read from it. Expressions are
 * JEXL: variables resolve to child elements of the current element, and functions without a
 * namespace resolve to DbBlobExpr. All state lives in the scope, so calls must follow init within
 * the request's scope.
 */
package mirevel.engine.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.dom4j.DocumentException;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.db.DbBlobExpr;
import mirevel.expr.ElementUtil;

/**
 * 当前交易的报文:请求原文、当前报文节点、临时值及表达式
 */
public final class Msg {

	private static final JexlEngine JEXL = new JexlEngine();

	static {
		// The null namespace key makes DbBlobExpr's methods callable without a prefix in every
		// expression.
		JEXL.setFunctions(Collections.<String, Object> singletonMap(null, DbBlobExpr.class));
	}

	private Msg() {

	}

	/** 以请求报文开始交易:保存原文,根节点成为ETF */
	public static void init(String request) throws DocumentException {
		Context.putInstance(String.class, Msg.class, request);
		// The parsed request root becomes the ETF, so the response is this same tree after the
		// transaction has edited it.
		Context.putInstance(Element.class, Etf.class, ElementUtil.create(request));
	}

	public static Element peek() {
		// Elements pushed by Xml.push; the last one pushed is current.
		List<Element> pushed = Context.getListInstance(Element.class);
		if (pushed == null || pushed.isEmpty()) {
			return Etf.peek();
		}
		return pushed.get(pushed.size() - 1);
	}

	public static String get(String name) {
		if (name == null) {
			// A null name returns the raw request text instead of a field.
			return Context.getInstance(String.class, Msg.class);
		}
		return peek().elementText(name);
	}

	public static Object getTmp(String key) {
		return tmp().get(key);
	}

	public static void setTmp(String key, Object v) {
		tmp().put(key, v);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> tmp() {
		// Created lazily in the scope, so temporaries go away when the request's scope ends.
		Map<String, Object> tmp = Context.getInstance(Map.class, Msg.class);
		if (tmp == null) {
			tmp = new HashMap<String, Object>();
			Context.putInstance(Map.class, Msg.class, tmp);
		}
		return tmp;
	}

	public static Expression parseExp(String s) {
		return JEXL.createExpression(s);
	}

	public static Object getExpValue(Object exp) {
		// Captured once, so every variable in one evaluation is read from the same element.
		final Element current = peek();
		return ((Expression) exp).evaluate(new JexlContext() {
			public Object get(String name) {
				// Variables are the child elements themselves, not their text; a missing child is
				// null.
				return current.element(name);
			}

			public void set(String name, Object value) {
				// Assignments inside expressions are rejected.
				throw new UnsupportedOperationException(name);
			}

			public boolean has(String name) {
				return current.element(name) != null;
			}
		});
	}

	public static <T> T getExpValue(Object exp, Class<T> type) {
		Object v = getExpValue(exp);
		if (type == String.class && v != null) {
			// For String, an element gives its text and any other value its string form, and null
			// stays null. Other types are cast and throw ClassCastException on a mismatch.
			v = v instanceof Element ? ((Element) v).getText() : String.valueOf(v);
		}
		return type.cast(v);
	}

	public static String getMessageId() {
		return Context.getInstance(MsgContext.class).getMessageId();
	}

	public static <T> T getInstance(Class<T> c) {
		return Context.getInstance(c);
	}
}
