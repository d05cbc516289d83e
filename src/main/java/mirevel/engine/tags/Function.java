/*
 * A step block that is stored in the application under its name and called by Action.
 */
package mirevel.engine.tags;

public class Function extends Block {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
