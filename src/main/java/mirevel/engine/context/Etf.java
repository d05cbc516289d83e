/*
 * Reads and writes the current transaction's message tree, the dom4j element that Msg.init stores
 * in the scope under (Element, Etf.class). Values are the text of child elements, and the setter
 * creates a child when it is missing. The insert methods copy query rows in, either as single
 * fields or as repeated groups.
 */
package mirevel.engine.context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import mirevel.context.Context;

/**
 * 交易报文树(ETF)
 */
public final class Etf {

	private Etf() {

	}

	public static Element peek() {
		return Context.getInstance(Element.class, Etf.class);
	}

	public static String getChildValue(String name) {
		// null means the child is absent, and an empty child gives an empty string.
		return peek().elementText(name);
	}

	public static void setChildValue(String name, String v) {
		// Updates the first child with that name and adds one only when none exists. null is
		// written as empty text.
		Element e = peek().element(name);
		if (e == null) {
			e = peek().addElement(name);
		}
		e.setText(v == null ? "" : v);
	}

	public static void insert2Etf(Map row) {
		for (Iterator it = row.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// null values are skipped and leave any existing child unchanged.
			if (entry.getValue() != null) {
				setChildValue(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
	}

	public static void insert2Etf(String name, List rows) {
		for (Iterator it = rows.iterator(); it.hasNext();) {
			// Each row adds a new group element, so a second call appends rather than replaces,
			// and an empty list adds nothing. Example: two rows {A=1} under name G give two G
			// elements, each with a child A.
			Element grp = peek().addElement(name);
			Map row = (Map) it.next();
			for (Iterator cols = row.entrySet().iterator(); cols.hasNext();) {
				Map.Entry entry = (Map.Entry) cols.next();
				Object v = entry.getValue();
				grp.addElement(String.valueOf(entry.getKey())).setText(v == null ? "" : String.valueOf(v));
			}
		}
	}
}
