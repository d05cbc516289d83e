/*
 * Lazily opens one non-autocommit connection per named datasource per Context scope and caches a
 * SqlRunner for it. Each new connection is mapped from its runner and added to the scope's
 * Connection list. DBInterleaveTranHandler commits or rolls back those connections and closes them
 * when the transaction ends.
 */
package mirevel.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.SqlRunner;

import mirevel.context.Context;
import mirevel.engine.context.Log;

/**
 * 按数据源名取本交易的SqlRunner,每个数据源一个连接(非自动提交)
 */
public class SqlRunnerFactory {

	public SqlRunner getSqlRunner(String db) throws SQLException {
		// A cache hit returns the same runner, so all work on one datasource within a transaction
		// shares one connection.
		SqlRunner runner = Context.getInstance(SqlRunner.class, db);
		if (runner == null) {
			Connection conn = Context.getInstance(DataSource.class, db).getConnection();
			conn.setAutoCommit(false);
			runner = new SqlRunner(conn);
			Context.putInstance(SqlRunner.class, db, runner);
			Context.putInstance(Connection.class, runner, conn);
			Context.addInstance(Connection.class, conn);
		}
		return runner;
	}

	public Connection getConnection(SqlRunner runner) {
		// Finds only connections that getSqlRunner opened in the current scope.
		return Context.getInstance(Connection.class, runner);
	}

	public int update(SqlRunner runner, String sql, Object[] params) throws SQLException {
		Log.info("SQL[%s]", sql);
		return runner.update(sql, params);
	}
}
