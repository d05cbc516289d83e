/*
 * Hands out sequence numbers for a key value in a database table, reserving them in blocks so that
 * most calls never touch the database. getSeqNoNew describes the counter, finds or creates its
 * in-memory SeqNo through a cache, and writes the zero-padded number into an Etf field. When a
 * block runs out, SeqNo reads the stored high-water mark under a locking select, then writes back
 * the end of the next block in one transaction. Settings come from Context when the service is
 * built, and SeqNo reads them back through the GetSeqNoService instance registered there.
 */
package mirevel.atc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

import mirevel.context.Context;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.MsgContext;
import mirevel.log.ILog;

public class GetSeqNoService {
	private ILog log = null;
	// 缓存
	private final int cacheSize;
	/**
	 * select for update
	 */
	private String forUpdate = " for update";
	/**
	 * One counter: seqNo is the next number to hand out and cacheMax is the last number reserved
	 * in the database; starting with cacheMax 0 forces a load on the first call.
	 */
	private static class SeqNo {
		String tblName;
		String keyNam;
		String KeyVal;
		String SeqNam;
		long seqNo = 1;
		long cacheMax = 0;
		int maxLen;
		boolean circle;

		public synchronized long get() throws Exception {
			// With block size 100 and a stored value of 500, the load sets seqNo 501 and cacheMax
			// 601, so calls return 501 through 601 before the next load.
			long ret = seqNo++;
			if (ret > cacheMax) {
				load();
				ret = seqNo++;
			}
			return ret;
		}

		/**
		 * Synchronized with get, so only one thread per counter reserves a block at a time.
		 */
		private synchronized void load() throws Exception {
			MsgContext mc = Context.getInstance(MsgContext.class);
			ILog log = Context.getInstance(GetSeqNoService.class).log;
			if (mc != null) {
				Log.info("load seqno from db!");
				log.info("交易[%s]从db中获取序号!", mc.getMessageId());
			}
			Connection conn = null;

			try {
				conn = Context.getInstance(GetSeqNoService.class).ds.getConnection();
				// Autocommit is off so the locking select and the following write share one
				// transaction.
				conn.setAutoCommit(false);
				boolean next = query(log, conn);
				update(log, conn, next);
				conn.commit();
				log.info("GetSeqNoService  cache->[%d][%d]", seqNo, cacheMax);
			} catch (Exception e) {
				// Zeroing cacheMax makes the next get reload rather than hand out numbers from a
				// block that may not have been recorded.
				cacheMax = 0;
				throw e;
			} finally {
				if (conn != null) {
					try {
						// Undoes the read and write when commit was not reached; after a commit
						// nothing is pending.
						conn.rollback();
					} catch (Exception e) {
						log.error(e, "rollback error?!");
					} finally {
						conn.close();
					}
				}
			}
		}

		private void update(ILog log, Connection conn, boolean next) throws SQLException {

			int cacheSize = Context.getInstance(GetSeqNoService.class).cacheSize;
			PreparedStatement stmt = null;
			try {
				if (!next) {
					// 初始化
					seqNo = 1;
					cacheMax = cacheSize + seqNo;
					String initSql = "insert into %s (%s,%s) values (?,?)";
					String initValue = StringUtils.leftPad(String.valueOf(cacheMax), maxLen, "0");
					initSql = String.format(initSql, tblName, keyNam, SeqNam);
					log.info("GetSeqNoService  ===>[%s]", initSql);
					stmt = conn.prepareStatement(initSql);
					stmt.setString(1, KeyVal);
					stmt.setString(2, initValue);
					int count = stmt.executeUpdate();
					log.info("GetSeqNoService  ===>[%s][%d]", initSql, count);
				} else {
					cacheMax = seqNo + cacheSize;
					// With maxLen 3, block size 100 and stored 950, cacheMax 1051 has four digits;
					// without circle this throws, with circle numbering restarts at 1 and cacheMax
					// becomes 101.
					if (String.valueOf(cacheMax).length() > maxLen) {// 超过长度
						if (!circle) {// 不循环报错
							throw new RuntimeException(tblName + keyNam + cacheMax);
						}
						seqNo = 1;
						cacheMax = seqNo + cacheSize;
					}
					String sqlCmd = "UPDATE %s SET %s = ?  where %s = ?";
					String value = StringUtils.leftPad(String.valueOf(cacheMax), maxLen, "0");
					sqlCmd = String.format(sqlCmd, tblName, SeqNam, keyNam);
					log.info("GetSeqNoService  sql->[%s]", sqlCmd);
					stmt = conn.prepareStatement(sqlCmd);
					stmt.setString(1, value);
					stmt.setString(2, KeyVal);
					int count = stmt.executeUpdate();
					log.info("GetSeqNoService  sql->[%s][%d]", sqlCmd, count);
				}
			} finally {
				closeStmt(log, stmt);
			}
		}

		private boolean query(ILog log, Connection conn) throws SQLException {
			PreparedStatement stmt = null;
			String sqlCmd = "SELECT %s FROM %s where %s = ? " + Context.getInstance(GetSeqNoService.class).forUpdate;
			sqlCmd = String.format(sqlCmd, SeqNam, tblName, keyNam);
			log.info("GetSeqNoService  sql->[%s]", sqlCmd);
			ResultSet rs = null;
			boolean next;
			try {
				stmt = conn.prepareStatement(sqlCmd);
				stmt.setString(1, KeyVal);
				rs = stmt.executeQuery();
				next = rs.next();
				if (next) {
					// Stored values hold at most maxLen digits and maxLen is capped at 9, so the
					// parse stays within int range.
					seqNo = Integer.parseInt(rs.getString(1).trim()) + 1;
					log.info("GetSeqNoService  sql->[%s],seqNo=[%d]", sqlCmd, seqNo);
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Throwable e) {
						log.error(e, "rs.close() error?!");
					}
				}
				closeStmt(log, stmt);
			}
			return next;
		}

		private void closeStmt(ILog log, PreparedStatement stmt) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable e) {
					log.error(e, "stmt.close() error?!");
				}
			}
		}
	}



	/**
	 * Keeps at most 128 counters, each dropped after 24 hours without access; numbers left in a
	 * dropped block are skipped, since a fresh entry resumes after the stored value.
	 */
	private final Cache<String, SeqNo> cache = CacheBuilder.newBuilder().maximumSize(128)
			.expireAfterAccess(24, TimeUnit.HOURS).build(new CacheLoader<String, SeqNo>() {

				@Override
				public SeqNo load(String key) throws Exception {
					// Returns the SeqNo that getSeqNoNew placed in Context just before the lookup.
					return Context.getInstance(SeqNo.class);
				}
			});
	private DataSource ds;

	public GetSeqNoService() {
		log = Context.getInstance(ILog.class);
		String name = Context.getInstance(String.class, "GetSeqNoService.DataSourceName");
		if (name == null) {
			log.info("获取默认的数据源为GetSeqNoService的数据源!");
			ds = Context.getInstance(DataSource.class);
		} else {
			log.info("获取名为[%s]的数据源为GetSeqNoService的数据源!", name);
			ds = Context.getInstance(DataSource.class, name);
		}
		Integer cs = Context.getInstance(Integer.class, "GetSeqNoService.CacheSize");
		if (cs != null) {
			cacheSize = cs;
		} else {
			// Block size when no GetSeqNoService.CacheSize is configured.
			cacheSize = 100;
		}
		String para = Context.getInstance(String.class, "GetSeqNoService.ForUpdate");
		if (para != null) {
			// The trimmed value replaces the lock clause; an empty value leaves the select without
			// it.
			forUpdate = para.trim();
		}
	}

	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}

	public int getSeqNo(String keyNam, String KeyVal, String SeqNam, String tblName, String len,
			String circledString, String colName) throws Exception {
		try {
			return getSeqNoNew(keyNam, KeyVal, SeqNam, tblName, len, circledString, colName);
		} finally {
			// Runs whether getSeqNoNew returns or throws.
			DB.commit();
		}
	}

	int getSeqNoNew(String keyNam, String KeyVal, String SeqNam, String tblName, String len, String circledString,
			String colName) throws Exception {
		if (colName == null)
			colName = SeqNam;
		SeqNo seq = new SeqNo();
		boolean circled = false;
		if (StringUtils.equals(circledString, "1")) {
			circled = true;
		}
		int maxLen = Integer.parseInt(len);
		if (maxLen > 9) {
			throw new IllegalArgumentException("最大长度上限为[9]");
		}
		seq.keyNam = keyNam;
		seq.KeyVal = KeyVal;
		seq.tblName = tblName;
		seq.SeqNam = SeqNam;
		seq.circle = circled;
		seq.maxLen = maxLen;
		// the cache loader picks this instance up when the key is not cached yet
		Context.setInstance(SeqNo.class, seq);

		// If this key is already cached, the SeqNo built above is discarded and the cached counter
		// continues.
		String key = "#" + keyNam + "#" + KeyVal + "#" + tblName + "#" + SeqNam + "#" + circled + "#" + maxLen + "#";
		long seqNo = cache.get(key).get();

		Etf.setChildValue(colName, StringUtils.leftPad(String.valueOf(seqNo), maxLen, "0"));

		// The number is delivered only through the Etf field; the return value is always 0.
		return 0;
	}
}
