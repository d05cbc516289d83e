/*
 * Declares an empty class with no fields or methods.
 */
package mirevel.engine.db;

public class SqlMap {

}
