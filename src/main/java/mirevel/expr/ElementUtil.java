/*
 * Parses an XML string and returns its root element, throwing DocumentException if the text is
 * malformed.
 */
package mirevel.expr;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class ElementUtil {

	private ElementUtil() {

	}

	public static Element create(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml).getRootElement();
	}
}
