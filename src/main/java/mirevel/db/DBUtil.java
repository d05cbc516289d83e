/*
 * Wraps one connection taken from a DataSource, with autocommit off, and runs SQL on it as
 * prepared statements. Parameters come from the PreparedSqlParser list in the current Context
 * scope and are bound in list order. Queries return rows as ordered maps from column label to
 * string, and BLOB bytes are moved into Msg temporaries with their key left in the row. The owner
 * must call commit or rollback and then close.
 */
package mirevel.db;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.db.PreparedSqlParser;
import mirevel.log.ILog;

/**
 * 一个数据库连接(非自动提交)上的SQL执行
 */
public class DBUtil {

	private final Connection conn;

	private final ILog log;

	public DBUtil(DataSource ds, ILog log) throws SQLException {
		this.log = log;
		this.conn = ds.getConnection();
		// Nothing is committed until commit is called, so all statements of a transaction are kept
		// or discarded together.
		conn.setAutoCommit(false);
	}

	public int execUpdate(String sql) throws SQLException {
		// Every statement goes through bind, with or without parameters, and bind logs it.
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			bind(sql, stmt);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	public List<Map<String, Object>> execQuery(String sql) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			bind(sql, stmt);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			// When the scope holds Boolean TRUE under (Boolean, Blob.class), BLOB keys get the
			// 1-based row number appended, so rows keep their own bytes.
			boolean multiBlob = Boolean.TRUE.equals(Context.getInstance(Boolean.class, Blob.class));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i);
					if (md.getColumnType(i) == Types.BLOB) {
						// Example: for column PIC on the second row, the bytes go under PIC2 when
						// the flag is on. When it is off they go under PIC for every row, and the
						// last row wins.
						String key = multiBlob ? label + (rows.size() + 1) : label;
						Msg.setTmp(key, rs.getBytes(i));
						row.put(label, key);
					} else {
						String v = rs.getString(i);
						// SQL NULL becomes an empty string, so callers cannot tell NULL from an
						// empty value.
						row.put(label, v == null ? "" : v);
					}
				}
				rows.add(row);
			}
			return rows;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Binding is skipped and the SQL is logged alone when no parsers are registered or the
	 * statement has no ? placeholders.
	 */
	private void bind(String sql, PreparedStatement stmt) throws SQLException {
		List<PreparedSqlParser> ps = Context.getListInstance(PreparedSqlParser.class);
		if (ps == null || ps.isEmpty() || stmt.getParameterMetaData().getParameterCount() == 0) {
			log.info("SQL[%s]", sql);
			return;
		}
		StringBuilder values = new StringBuilder();
		// The builder is registered under (StringBuilder, stmt) while binding runs and is removed
		// in finally. Its contents, separated by commas, appear in the log line.
		Context.putInstance(StringBuilder.class, stmt, values);
		try {
			// Parser i binds placeholder i+1, so the list order must match the placeholder order.
			for (int i = 0; i < ps.size(); i++) {
				if (i > 0) {
					values.append(',');
				}
				ps.get(i).setPara(stmt, i + 1);
			}
		} finally {
			Context.putInstance(StringBuilder.class, stmt, null);
		}
		log.info("SQL[%s] 参数[%s]", sql, values);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() throws SQLException {
		conn.rollback();
	}

	public Connection getConnection() {
		return conn;
	}

	public void close() throws SQLException {
		conn.close();
	}
}
