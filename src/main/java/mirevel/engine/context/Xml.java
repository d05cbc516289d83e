/*
 * Manages the stack of pushed message elements in the scope's Element list, which Msg.peek reads
 * from the top. push parses XML and appends it, making it the current element. begin empties the
 * stack, so Msg falls back to the ETF.
 */
package mirevel.engine.context;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.expr.ElementUtil;

/**
 * 当前报文栈:push的报文成为Msg读取的当前报文
 */
public final class Xml {

	private Xml() {

	}

	public static void begin() {
		List<Element> pushed = Context.getListInstance(Element.class);
		if (pushed != null) {
			pushed.clear();
		}
	}

	public static void push(String xml) {
		try {
			Context.addInstance(Element.class, ElementUtil.create(xml));
		} catch (DocumentException e) {
			throw new IllegalArgumentException("报文格式错误:" + xml, e);
		}
	}
}
