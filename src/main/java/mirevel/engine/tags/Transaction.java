/*
 * A step block identified by its code, under which the application registers it.
 */
package mirevel.engine.tags;

import mirevel.engine.context.Attr;

public class Transaction extends Block {

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
		// Each code change is also written to Attr under this fixed key, so the attribute holds
		// the most recently set code.
		Attr.setAttribute("CTLDBParserConfigCode", code);
	}
}
