/*
 * Gets the next transaction log number by incrementing the PUBLOGNO counter and reading it back on
 * the transaction's default connection.
 */
package mirevel.atc.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import mirevel.engine.context.DB;

/**
 * 交易流水号:PUBLOGNO表中的LOGNO
 */
public class TdLogNoInfo {

	/** LOGNO加1后返回新值;表中无记录时返回null */
	public String getLogNo() throws SQLException {
		// The update runs before the select, so the read on the same connection sees the
		// incremented value. Zero updated rows means the table has no record.
		if (DB.execUpdate("UPDATE PUBLOGNO SET LOGNO = LOGNO + 1") == 0) {
			return null;
		}
		List<Map<String, Object>> rows = DB.execQuery("SELECT LOGNO FROM PUBLOGNO");
		// Only the first row is read. The cast to String holds because DBUtil returns non-BLOB
		// columns as strings.
		return (String) rows.get(0).get("LOGNO");
	}
}
