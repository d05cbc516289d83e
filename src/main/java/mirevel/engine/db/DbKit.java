/*
 * Runs SQL through the DBUtil instance held in Context. Delete, update and insert all go through
 * one update path that returns the affected-row count, and query returns the result list. The
 * BySqlName variants first look up a Sql by name in the SqlContainer that Context holds under the
 * current "code" attribute, so that attribute must be set before they are called.
 */
package mirevel.engine.db;

import java.sql.SQLException;
import java.util.List;

import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.engine.context.Attr;
import mirevel.engine.tags.db.SqlContainer;

public final class DbKit {

	private DbKit() {

	}

	private static int execSql(Sql sql) throws SQLException {
		DBUtil utl = Context.getInstance(DBUtil.class);
		// sql.get() renders the final text first, and it can throw before DBUtil is reached when a
		// referenced value is missing.
		return utl.execUpdate(sql.get());
	}

	private static int execSqlByName(String stmt) throws SQLException {
		Sql sql = getSql(stmt);
		return execSql(sql);
	}

	public static int delete(Sql sql) throws SQLException {
		return execSql(sql);
	}

	public static int deleteBySqlName(String stmt) throws SQLException {
		return execSqlByName(stmt);
	}

	public static int update(Sql sql) throws SQLException {
		return execSql(sql);
	}

	public static int updateBySqlName(String stmt) throws SQLException {
		return execSqlByName(stmt);
	}

	public static int insert(Sql sql) throws SQLException {
		return execSql(sql);
	}

	public static int insertBySqlName(String stmt) throws SQLException {
		return execSqlByName(stmt);
	}

	public static Sql getSql(String stmt) {
		// The container is chosen per "code" attribute, so the same statement name can resolve to
		// different SQL under different codes.
		SqlContainer cont = Context.getInstance(SqlContainer.class, Attr
				.getAttribute("code"));
		return cont.getSql(stmt);
	}

	public static List queryBySqlName(String stmt) throws SQLException {
		Sql sql = getSql(stmt);
		return query(sql);
	}

	/**
	 * The raw List comes straight from DBUtil.execQuery.
	 */
	public static List query(Sql sql) throws SQLException {
		DBUtil utl = Context.getInstance(DBUtil.class);
		return utl.execQuery(sql.get());
	}

}
