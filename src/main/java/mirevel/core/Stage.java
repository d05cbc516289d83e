/*
 * Deployment stage, set from the optional stage attribute of the settings root.
 */
package mirevel.core;

public enum Stage {
	DEVELOPMENT, PRODUCTION
}
