/*
 * Test helper that starts a server from the tds.xml in a test resource directory. It sends
 * requests built from a transaction code and fields, keeps the last success flag in ok, and reads
 * and writes the server's DataSource directly.
 */
package mirevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.dom4j.Element;

import mirevel.core.impl.ServerImpl;
import mirevel.expr.ElementUtil;

/**
 * 测试用:以src/test/resources/<dir>/tds.xml启动服务器,执行交易并直接读写其数据库
 */
public class TestApp {

	public final ServerImpl server;

	public boolean ok;

	public TestApp(String dir) throws Exception {
		server = new ServerImpl(new File("src/test/resources/" + dir + "/tds.xml"));
	}

	/** 执行交易txn,fields为请求中TXNCOD之后的节点,返回应答 */
	public Element run(String txn, String fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The request is wrapped in a ROOT element whose first child is TXNCOD, and the response
		// is captured as UTF-8 so it can be parsed back into an Element.
		ok = server.run("<ROOT><TXNCOD>" + txn + "</TXNCOD>" + fields + "</ROOT>", new PrintStream(out, true, "UTF-8"));
		return ElementUtil.create(out.toString("UTF-8"));
	}

	/**
	 * Runs all the statements on one connection and commits them together. The connection is
	 * closed even when a statement throws.
	 */
	public void sql(String... statements) throws Exception {
		Connection conn = server.getInstance(DataSource.class).getConnection();
		try {
			for (String s : statements) {
				conn.createStatement().execute(s);
			}
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/** 查询结果:每行各列以逗号相连 */
	public List<String> rows(String query) throws Exception {
		Connection conn = server.getInstance(DataSource.class).getConnection();
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(query);
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A NULL column is written as the text "null" because a null String is
					// appended that way. For example, the row ('2','B',NULL) becomes "2,B,null".
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			conn.close();
		}
	}
}
