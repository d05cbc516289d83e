/*
 * Static SQL entry points for transaction code. Unnamed operations use the DBUtil that
 * DBTranHandler placed in the scope, so that handler must have begun. The commit and rollback for
 * a named datasource go through SqlRunnerFactory, which opens the connection if the transaction
 * had not used it yet. Table metadata lists columns in the order the database reports them.
 */
package mirevel.engine.context;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.db.SqlRunnerFactory;

/**
 * 在当前交易的数据库连接上执行SQL
 */
public final class DB {

	private DB() {

	}

	private static DBUtil util() {
		return Context.getInstance(DBUtil.class);
	}

	public static int execUpdate(String sql) throws SQLException {
		return util().execUpdate(sql);
	}

	public static int execUpdate(String fmt, Object... args) throws SQLException {
		// Arguments are filled in with String.format before the SQL runs. Example: ("DELETE FROM T
		// WHERE ID='%s'", "7") runs DELETE FROM T WHERE ID='7'.
		return execUpdate(String.format(fmt, args));
	}

	public static List<Map<String, Object>> execQuery(String sql) throws SQLException {
		return util().execQuery(sql);
	}

	public static Iterator<Map<String, Object>> execQueryIterator(String sql) throws SQLException {
		// The whole query runs first, and the iterator walks rows that are already loaded.
		return execQuery(sql).iterator();
	}

	public static void commit() throws SQLException {
		util().commit();
	}

	public static void rollback() throws SQLException {
		util().rollback();
	}

	public static void commit(String db) throws SQLException {
		connection(db).commit();
	}

	public static void rollback(String db) throws SQLException {
		connection(db).rollback();
	}

	private static Connection connection(String db) throws SQLException {
		SqlRunnerFactory factory = Context.getInstance(SqlRunnerFactory.class);
		// getSqlRunner opens the connection when it is missing, so committing a datasource that
		// was not used opens a connection first.
		return factory.getConnection(factory.getSqlRunner(db));
	}

	public static HashMap<String, String> getTableMetaData(String table) throws SQLException {
		return getTableMetaData(table, util().getConnection());
	}

	/** 表的列名到类型名 */
	public static HashMap<String, String> getTableMetaData(String table, Connection conn) throws SQLException {
		// LinkedHashMap keeps columns in result order, and TdAtcLib builds its INSERT column lists
		// in that order.
		HashMap<String, String> cols = new LinkedHashMap<String, String>();
		// null catalog and schema patterns do not narrow the search, so columns of same-named
		// tables in different schemas are all collected.
		ResultSet rs = conn.getMetaData().getColumns(null, null, table, null);
		try {
			while (rs.next()) {
				cols.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
			}
		} finally {
			rs.close();
		}
		return cols;
	}
}
