/*
 * Static helper that attaches one dom4j element as a child of another.
 */
package mirevel.atc;

import org.dom4j.Element;

public class TdETFAtc {

	public static void addElement(Element parent, Element child) {
		parent.add(child);
	}
}
