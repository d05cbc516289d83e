/*
 * Lets a container accept an instance keyed by its class.
 */
package mirevel.engine;

public interface HasProperties {

	void setInstance(Class<?> c, Object v);

}
