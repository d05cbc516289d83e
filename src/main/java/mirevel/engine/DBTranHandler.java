/*
 * Opens a DBUtil on the default DataSource when a transaction begins and stores it in the scope,
 * where DB finds it. At end it commits or rolls back, closes each Closeable the transaction
 * registered, commits again, and always closes the connection.
 */
package mirevel.engine;

import java.io.Closeable;
import java.util.List;

import javax.sql.DataSource;

import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.log.ILog;

/**
 * 默认数据源的交易:开始时建立连接,结束时提交或回滚,再释放交易登记的资源
 */
public class DBTranHandler implements TranHandler {

	public void begin() throws Exception {
		Context.setInstance(DBUtil.class,
				new DBUtil(Context.getInstance(DataSource.class), Context.getInstance(ILog.class)));
	}

	public void end(boolean ok) throws Exception {
		// Depends on begin having run in the same scope.
		DBUtil db = Context.getInstance(DBUtil.class);
		try {
			if (ok) {
				db.commit();
			} else {
				db.rollback();
			}
			List<Closeable> resources = Context.getListInstance(Closeable.class);
			if (resources != null) {
				for (Closeable c : resources) {
					c.close();
				}
			}
			db.commit();
		} finally {
			// The connection is closed even if commit, rollback or a resource close throws.
			db.close();
		}
	}
}
