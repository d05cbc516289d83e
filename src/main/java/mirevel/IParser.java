/*
 * Turns a file into a parsed object, with an optional validation flag.
 */
package mirevel;

import java.io.File;

public interface IParser {

	Object parse(File file, boolean validate) throws Exception;

}
