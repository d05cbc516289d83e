/*
 * Implements application-level record locks stored as rows of the publckrec table. Each row is
 * keyed by RECKEY and holds a lock time in whole seconds and a timeout in seconds. Lock validates
 * the key and calls appLock, which probes for an existing row, then either inserts a new one or
 * takes over an expired one, and commits. Unlock and Trylock validate the key and delegate to
 * unAppLock and tryLock. LockNew and UnLockNew run the same work on a fresh DBUtil placed in the
 * Context, and put the previous instance back afterwards.
 */
package mirevel.atc;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

import mirevel.annotations.Optional;
import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.engine.context.DB;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.log.ILog;

public class TdLock {
	// 新版加锁
	@Named("LockNew")
	public static int LockNew(@Named("RecKey") String RecKey,
			@Named("TimOut") @Optional String TimOut,
			@Named("AutoUnlock") @Optional String AutoUnlock) throws Exception {

		// Saves the DBUtil the Context currently holds so the finally block can restore it even if
		// Lock throws; Lock runs while the new DBUtil is the Context instance.
		DBUtil previous = Context.getInstance(DBUtil.class);
		DBUtil dbu = null;
		try {
			dbu = new DBUtil(Context.getInstance(DataSource.class), Context.getInstance(ILog.class));
			Context.setInstance(DBUtil.class, dbu);
			// appLock commits itself on the paths where it writes, so no commit follows here.
			return Lock(RecKey, TimOut, AutoUnlock);
		} finally {
			Context.setInstance(DBUtil.class, previous);
			if (dbu != null)
				dbu.close();
		}

	}

	// 新版解锁
	@Named("UnLockNew")
	public static int UnLockNew(@Named("RecKey") String recKey) throws Exception {
		DBUtil previous = Context.getInstance(DBUtil.class);
		DBUtil dbu = null;
		try {
			dbu = new DBUtil(Context.getInstance(DataSource.class), Context.getInstance(ILog.class));
			Context.setInstance(DBUtil.class, dbu);
			int ret = Unlock(recKey);
			// unAppLock issues no commit, so the delete is committed here before the DBUtil is
			// closed.
			dbu.commit();
			return ret;
		} finally {
			Context.setInstance(DBUtil.class, previous);
			if (dbu != null)
				dbu.close();
		}
	}

	/*
	 * 应用程序加锁功能, 返回值:0-成功, 2-已经加锁 -1-失败
	 */
	@Named("Lock")
	public static int Lock(@Named("RecKey") String RecKey,
			@Named("TimOut") @Optional String TimOut,
			@Named("AutoUnlock") @Optional String AutoUnlock)
			throws Exception {
		final String recKey = RecKey;
		String timeOut = TimOut;
		// A null key or one over 80 chars returns -1 without touching the table.
		if (recKey == null || recKey.length() > 80) {
			Log.error("RECKEY参数值有误, 长度不允许大于80字节");
			return -1;
		}
		// A missing timeout becomes "0", which appLock and tryLock both treat as a lock that never
		// expires.
		if (timeOut == null)
			timeOut = "0";

		int ret = 0;
		try {
			ret = appLock(recKey, timeOut);
		} catch (Exception e) {
			Log.error(e, "[%s]:Lock: 登记锁失败. aRecKey=[%s]", Msg
					.getMessageId(), recKey);
			return -1;
		}

		// appLock returns -9999 when its probing update throws, and that is reported to callers as
		// 2.
		if (ret == -9999)
			return 2;
		// Only a freshly acquired lock (0) with AutoUnlock exactly "yes" registers a Closeable in
		// the Context, whose close deletes this key's row.
		if (ret == 0 && "yes".equals(AutoUnlock))
			Context.addInstance(Closeable.class, new Closeable() {

				@Override
				public void close() throws IOException {
					Log.info("交易结束，自动解除应用锁[RecKey]=[%s]！", recKey);
					String sql = String
							.format("delete from publckrec where RECKEY='%s'",
									escapeSql(recKey));
					try {
						int i = DB.execUpdate(sql);
						// Anything other than one deleted row is logged as an error, and SQL
						// failures are only logged too, so close does not propagate them.
						if (i != 1) {
							Log
									.error(
											"[%s]执行SQL [%s] 自动解除应用锁失败,返回值[%s]",
											Msg.getMessageId(), sql, i);

						} else {
							Log.info("执行SQL [%s] 自动解除应用锁,返回值[%s]", sql, i);
						}
					} catch (SQLException e) {
						Log.error(e, "[%s]执行SQL [%s] 自动解除应用锁失败!", Msg
								.getMessageId(), sql);
					}
				}

				public String toString() {
					return String.format("[%s]交易定义的应用锁资源", Msg
							.getMessageId());
				}
			});
		return ret;
	}

	/*
	 * 应用程序解锁功能, 返回值: 0-成功 -1-参数不正确
	 */
	@Named("Unlock")
	public static int Unlock(@Named("RecKey") String recKey) throws Exception {
		if (recKey == null) {
			Log.error("Unlock  参数不正确");
			return -1;
		}
		if (recKey.length() > 80) {
			Log.error("RECKEY参数值有误, 长度不允许大于80字节");
			return -1;
		}

		try {
			return unAppLock(recKey);
		} catch (Exception e) {
			Log.error(e, "UnLock: 解锁失败, aRecKey=[" + recKey + "]");
			// Unlike Lock, which maps exceptions to -1, this rethrows after logging.
			throw e;
		}
	}

	/*
	 * 应用程序加锁检查功能, 返回值: 0-无加锁/已经解锁/已超时 1-加锁状态
	 */
	@Named("Trylock")
	public int Trylock(@Named("RecKey") String recKey) throws Exception {
		// Bad keys throw here instead of returning -1.
		if (recKey == null) {
			throw new Exception("RECKEY:" + recKey);
		}
		if (recKey.length() > 80) {
			throw new Exception("RECKEY参数值有误, 长度不允许大于80字节");
		}

		try {
			return tryLock(recKey);
		} catch (Exception e) {
			Log.error("TryLock: 检查应用锁失败, aRecKey=[" + recKey + "]");
			throw e;
		}
	}

	// 转义单引号，用于拼接SQL字符串常量
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value inside its quoted literal, e.g. ab'c becomes ab''c.
		return value.replace("'", "''");
	}

	public static int appLock(String recKey, String timeOut) throws Exception {

		String lockTimeStr = "";
		long oldLckTim = 0;
		String oldLckTimStr = "";
		long oldTimOut = 0;
		String oldTimOutStr = "";
		String sqlStr = "";
		int ret = 0;

		long curLockTime = System.currentTimeMillis();
		// Keeps the first 10 digits of the millisecond clock, which for a 13-digit value drops the
		// last three and gives whole seconds, the unit LCKTIM is stored and compared in.
		lockTimeStr = StringUtils
				.substring(String.valueOf(curLockTime), 0, 10);
		curLockTime = Long.parseLong(lockTimeStr);
		recKey = recKey.trim();
		// The UPDFLG update doubles as an existence probe: its row count is 0 when no row has this
		// key, which sends control to the insert.
		sqlStr = "update publckrec set UPDFLG='1' where RECKEY='" + escapeSql(recKey) + "'";
		try {
			ret = DB.execUpdate(sqlStr);
		} catch (Exception e) {
			Log.error(e, "加锁失败，sql=[%s]", sqlStr);
			return -9999;
		}
		if (ret == 0) {// 如果更新失败，说明还没有加锁
			// Inserts by column position: key, lock time, timeout, flag '1'.
			sqlStr = "insert into publckrec values('" + escapeSql(recKey) + "','"
					+ lockTimeStr + "','" + escapeSql(timeOut) + "','1')";
			DB.execUpdate(sqlStr);
			if (Log.isInfoEnabled()) {
				Log.info("AppLock: 登记锁成功. aRecKey=[" + recKey + "] aLckTim=["
						+ curLockTime + "] aTimOut=[" + timeOut + "]");
			}
			DB.commit();
		} else {
			sqlStr = "select LCKTIM, TIMOUT from publckrec where RECKEY='"
					+ escapeSql(recKey) + "'";

			// The probe matched a row, so the first result entry is read; LCKTIM and TIMOUT come
			// back as strings and are parsed after trimming.
			List queryRs = DB.execQuery(sqlStr);
			Map queryRec = (HashMap) queryRs.get(0);
			oldLckTimStr = (String) queryRec.get("LCKTIM");
			oldTimOutStr = (String) queryRec.get("TIMOUT");
			oldLckTim = Long.parseLong(oldLckTimStr.trim());
			oldTimOut = Long.parseLong(oldTimOutStr.trim());

			// Example: locked at 1000 with TIMOUT 30; at 1020 the age 20 is below 30, so 2 is
			// returned; at 1040 the age 40 is not, so the row is overwritten with the new time and
			// timeout and 0 is returned.
			if (curLockTime - oldLckTim < oldTimOut || oldTimOut == 0) {
				Log.error("AppLock: 加锁失败. aRecKey=[" + recKey + "] aLckTim=["
						+ curLockTime + "] aOldLckTim=[" + oldLckTimStr
						+ "] aOldTimOut=[" + oldTimOutStr + "]");
				return 2;
			} else {
				sqlStr = "update publckrec set LCKTIM='" + lockTimeStr
						+ "', TIMOUT='" + escapeSql(timeOut) + "' where RECKEY='" + escapeSql(recKey)
						+ "'";

				DB.execUpdate(sqlStr);
				DB.commit();
				if (Log.isInfoEnabled()) {
					Log.info("AppLock: 加锁成功. aRecKey=[" + recKey + "] aLckTim=["
							+ curLockTime + "] aOldLckTim=[" + oldLckTimStr
							+ "] aOldTimOut=[" + oldTimOutStr + "]");
				}
				ret = 0;
			}
		}
		return ret;
	}

	public static int unAppLock(String recKey) throws Exception {
		int ret = 0;
		String sqlStr = "";
		// Trimmed as in appLock, so keys differing only in surrounding spaces address the same
		// row.
		recKey = recKey.trim();
		sqlStr = "delete from publckrec where RECKEY='" + escapeSql(recKey) + "'";
		ret = DB.execUpdate(sqlStr);
		if (ret == 0) {
			if (Log.isInfoEnabled()) {
				Log.info("AppUnlock: 没有加锁或已经被解锁! sRecKey=[" + recKey + "]");
			}
			ret = 1;
		}

		return 0;
	}

	public static int tryLock(String recKey) throws Exception {
		String lockTimeStr = "";
		long oldLckTim = 0;
		String oldLckTimStr = "";
		long oldTimOut = 0;
		String oldTimOutStr = "";
		String sqlStr = "";

		recKey = recKey.trim();
		sqlStr = "select LCKTIM, TIMOUT from publckrec where RECKEY='" + escapeSql(recKey)
				+ "'";
		List queryRs = DB.execQuery(sqlStr);
		// No row for the key means unlocked.
		if (queryRs.size() == 0) {
			if (Log.isInfoEnabled()) {
				Log.info("AppTrylock: 没有加锁或已经被解锁! sRecKey=[" + recKey + "]");
			}
			return 0;
		}

		long curLockTime = System.currentTimeMillis();
		lockTimeStr = StringUtils
				.substring(String.valueOf(curLockTime), 0, 10);
		curLockTime = Long.parseLong(lockTimeStr);

		Map queryRec = (HashMap) queryRs.get(0);
		oldLckTimStr = (String) queryRec.get("LCKTIM");
		oldTimOutStr = (String) queryRec.get("TIMOUT");
		oldLckTim = Long.parseLong(oldLckTimStr.trim());
		oldTimOut = Long.parseLong(oldTimOutStr.trim());

		// A TIMOUT of 0 never expires, as in appLock.
		if (oldLckTim + oldTimOut > curLockTime || oldTimOut == 0) {
			if (Log.isInfoEnabled()) {
				Log.info("AppTrylock: 加锁中! sRecKey=[" + recKey + "]");
			}
			return 1;
		} else {
			if (Log.isInfoEnabled()) {
				Log.info("AppTrylock: 锁已经超时失效! sRecKey=[" + recKey + "]");
			}
			return 0;
		}
	}
}
