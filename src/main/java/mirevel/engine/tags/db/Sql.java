package mirevel.engine.tags.db;

/**
 * Adds nothing to mirevel.engine.db.Sql. The parser creates this type for sql nodes.
 */
@Deprecated
public class Sql extends mirevel.engine.db.Sql {
}
