/*
 * Transaction handler for named datasources that does nothing at begin. At end it commits on
 * success or rolls back otherwise, then closes each connection in the scope's Connection list.
 */
package mirevel.engine;

import java.sql.Connection;
import java.util.List;

import mirevel.context.Context;

/**
 * 命名数据源的交易:结束时提交或回滚SqlRunnerFactory在本交易中打开的每个连接并关闭
 */
public class DBInterleaveTranHandler implements TranHandler {

	public void begin() {
		// 连接在SqlRunnerFactory首次使用数据源时打开
	}

	public void end(boolean ok) throws Exception {
		List<Connection> conns = Context.getListInstance(Connection.class);
		// No list means the transaction used no named datasource.
		if (conns == null) {
			return;
		}
		for (Connection conn : conns) {
			try {
				if (ok) {
					conn.commit();
				} else {
					conn.rollback();
				}
			} finally {
				// Each connection is closed even when its commit or rollback throws.
				conn.close();
			}
		}
	}
}
