/*
 * Builds and runs INSERT statements whose columns are those of the table that have a non-null
 * value in the current ETF message. The one-argument form runs on the transaction's default
 * connection and registers one VARCHAR PreparedSqlParser per column in the context, which DBUtil
 * then binds in order. The two-argument form opens or reuses the SqlRunner of a named datasource
 * and passes the ETF values directly. Both forms turn an SQLException into a result code through
 * failed.
 */
package mirevel.atc.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.jdbc.SqlRunner;
import org.apache.ibatis.type.JdbcType;

import mirevel.context.Context;
import mirevel.db.SqlRunnerFactory;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.db.PreparedSqlParser;

public final class TdAtcLib {

	private TdAtcLib() {

	}

	/**
	 * 以ETF上与列同名的节点插入一条记录,值作为参数绑定
	 * @return 0-成功 2-失败 3-违反唯一性约束
	 */
	public static int insertTable(String table) {
		String sql = null;
		try {
			List<String> names = new ArrayList<String>();
			// insertSql fills names in the same order as it writes the placeholders, so each later
			// binding lines up with its ?.
			sql = insertSql(table, DB.getTableMetaData(table), names);
			for (String name : names) {
				// The parsers go into the current scope's list, and DBUtil.bind binds the i-th
				// entry to parameter i+1.
				Context.addInstance(PreparedSqlParser.class, new PreparedSqlParser(name, JdbcType.VARCHAR));
			}
			DB.execUpdate(sql);
			return 0;
		} catch (SQLException e) {
			return failed(e, table, sql);
		}
	}

	public static int insertTable(String table, String db) {
		String sql = null;
		try {
			SqlRunnerFactory factory = Context.getInstance(SqlRunnerFactory.class);
			SqlRunner runner = factory.getSqlRunner(db);
			List<String> names = new ArrayList<String>();
			// Column metadata is read on the named datasource's own connection, so the column set
			// comes from the target database.
			sql = insertSql(table, DB.getTableMetaData(table, factory.getConnection(runner)), names);
			Object[] values = new Object[names.size()];
			for (int i = 0; i < values.length; i++) {
				// Values are read again from the ETF in column order. insertSql already checked
				// that each one is non-null.
				values[i] = Etf.getChildValue(names.get(i));
			}
			factory.update(runner, sql, values);
			return 0;
		} catch (SQLException e) {
			return failed(e, table, sql);
		}
	}

	/**
	 * A column whose ETF node is absent is left out of the statement. An empty node gives "",
	 * which is non-null, so that column is included. Example: columns A, B and C, with an ETF
	 * holding A and C, give INSERT INTO T(A,C) VALUES(?,?).
	 */
	private static String insertSql(String table, Map<String, String> cols, List<String> names) {
		StringBuilder c = new StringBuilder();
		StringBuilder v = new StringBuilder();
		for (String name : cols.keySet()) {
			if (Etf.getChildValue(name) != null) {
				c.append(c.length() > 0 ? "," : "").append(name);
				v.append(v.length() > 0 ? ",?" : "?");
				names.add(name);
			}
		}
		return "INSERT INTO " + table + "(" + c + ") VALUES(" + v + ")";
	}

	private static int failed(SQLException e, String table, String sql) {
		// Error code -803 is the only one reported as result 3, and every other SQLException
		// returns 2. sql is still null if the metadata lookup failed.
		if (e.getErrorCode() == -803) {
			Log.error(e, "SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!", sql);
			return 3;
		}
		Log.error(e, "插入表[%s]失败,SQL[%s]", table, sql);
		return 2;
	}
}
