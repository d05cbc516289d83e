/*
 * Checks SQL handling with the sqldb configuration. The tests cover shared and nearest SQL lookup,
 * reloading a changed SQL map, Foreach over rows, configuration error reports, literal rendering
 * versus parameter binding, JDBC converters, DbKit, BLOB round trips and commit or rollback across
 * sources.
 */
package mirevel.engine.db;

import static com.google.common.base.Charsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Named;

import net.mirevel.tds.TDS;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

import mirevel.TestApp;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Etf;
import mirevel.engine.tags.db.JdbcTypeConverter;
import mirevel.engine.tags.db.Sql;
import mirevel.engine.tags.db.SqlContainer;

public class SqlDbTest {

	private static final String DIR = "src/test/resources/sqldb/";

	/**
	 * The SQL map is copied here for each test so a test can rewrite it without touching the
	 * resource file.
	 */
	private static final File MAP = new File("target/sqldb.xml");

	private TestApp app;

	/**
	 * A static atomic function, so Action calls it with no target. Each of the six DbKit calls is
	 * expected to add a 1, giving R=111111 in the K test. The first row of query n then goes into
	 * the ETF.
	 */
	@Named("Kit")
	public static int kit() throws SQLException {
		String r = "" + DbKit.deleteBySqlName("del") + DbKit.insert(DbKit.getSql("ins")) + DbKit.updateBySqlName("upd");
		Etf.setChildValue("ID", "2");
		r += "" + DbKit.insertBySqlName("ins") + DbKit.update(DbKit.getSql("upd")) + DbKit.delete(DbKit.getSql("del"));
		Etf.setChildValue("R", r);
		Etf.insert2Etf((Map) DbKit.queryBySqlName("n").get(0));
		return 0;
	}

	@Before
	public void start() throws Exception {
		Files.copy(new File(DIR + "sqlmap.xml"), MAP);
		app = new TestApp("sqldb");
		// The BIN table is created only if absent, then emptied along with CUST, leaving customer
		// 1 named ab.
		app.sql("CREATE TABLE IF NOT EXISTS BIN(ID INT, DAT BLOB)", "DELETE FROM BIN", "DELETE FROM CUST",
				"INSERT INTO CUST(ID, CUSNAM) VALUES('1', 'ab')");
	}

	/**
	 * Joins name=value pairs with spaces, and a missing element appears as null.
	 */
	private static String texts(Element r, String... names) {
		StringBuilder s = new StringBuilder();
		for (String name : names) {
			s.append(name).append('=').append(r.elementText(name)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void tranSqlIsSharedByEachCode() throws Exception {
		assertEquals("CUSNAM=ab N=tran", texts(app.run("A", "<ID>1</ID>"), "CUSNAM", "N"));
	}

	@Test
	public void changedSqlMapIsReadAgainOutsideProduction() throws Exception {
		app.run("A", "<ID>1</ID>");
		Files.write(Files.toString(MAP, UTF_8).replace("tran'", "re'").replace("CUSNAM FROM", "'x' CUSNAM FROM"),
				MAP, UTF_8);
		// The modification time is moved two seconds ahead so that the change is detected even on
		// file systems with coarse timestamps.
		MAP.setLastModified(MAP.lastModified() + 2000);
		assertEquals("CUSNAM=x N=re", texts(app.run("A", "<ID>1</ID>"), "CUSNAM", "N"));
		// A server built from the production configuration is expected to return an exact Sql
		// instance for q.
		new ServerImpl(new File(DIR + "prod.xml"));
		assertSame(Sql.class, Context.getInstance(SqlContainer.class).getSql("q").getClass());
	}

	@Test
	public void foreachRunsStepsForEachRow() throws Exception {
		app.sql("INSERT INTO CUST(ID) VALUES('2')");
		app.run("F", "");
		// F writes f1 and f2 into the two rows, one step run per row.
		assertEquals(asList("1,f1", "2,f2"), app.rows("SELECT ID, PINYIN FROM CUST ORDER BY ID"));
	}

	@Test
	public void sqlIsFoundInNearestContainerFirst() throws Exception {
		assertEquals("N=x M=fun ID=1", texts(app.run("X", ""), "N", "M", "ID"));
		assertEquals("N=pub M=null P=app", texts(app.run("Y", ""), "N", "M", "P"));
		assertTrue(app.ok);
	}

	@Test
	public void configurationFaultsAreReported() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Field sts = TDS.class.getDeclaredField("runningSts");
		sts.setAccessible(true);
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			new TestApp("sqldb");
			// The flag is set through reflection, so the second server is built as if running
			// under TDS. With it set, the same fault is expected to be reported with the 配置错误:
			// prefix, after the plain report from the first server.
			sts.set(null, true);
			new TestApp("sqldb");
		} finally {
			// Resetting the flag and stderr in finally keeps other tests unaffected.
			sts.set(null, false);
			System.setErr(err);
		}
		String s = out.toString("UTF-8");
		int plain = s.indexOf("\nSQL 没找到对应的SQL NAME  [nope]");
		assertTrue(plain >= 0 && plain < s.indexOf("配置错误:SQL 没找到对应的SQL NAME  [nope]"));
		assertTrue(s.contains("配置错误:不能认别的 sql parser属性 bad"));
		assertTrue(s.contains("配置错误:分隔符只允许长度为ascii字符"));
	}

	@Test
	public void sqlRendersLiteralsOrBindsParameters() throws Exception {
		String fields = "<A>007</A><D>20240131</D><S>a'b</S><T>DUAL</T>";
		// 007 comes back as 7 and 20240131 as 2024-01-31, the quote in a'b survives, and J is 8.
		assertEquals("I=7 D=2024-01-31 S=a'b J=8", texts(app.run("O", fields + "<W>1</W>"), "I", "D", "S", "J"));
		app.run("O", fields);
		assertFalse("${W}缺少", app.ok);
		// For an INTEGER field only digits are taken, so 1+1 yields no value for I.
		assertEquals("INTEGER只取数字", "I=null", texts(app.run("O", fields.replace("007", "1+1") + "<W>1</W>"), "I"));
	}

	@Test
	public void eachActionBindsItsOwnParameters() throws Exception {
		app.run("J", "<ID>1</ID>");
		assertEquals(asList("ab"), app.rows("SELECT PINYIN FROM CUST"));
	}

	@Test
	public void converterChangesLaterBindings() throws Exception {
		// setConverter returns the previous converter, which is restored in finally. While it is
		// installed, VARCHAR bindings are upper-cased, so ab is stored as AB.
		JdbcTypeConverter old = PreparedSqlParser.setConverter("VARCHAR", new JdbcTypeConverter() {
			public Object get(Object o) {
				return String.valueOf(o).toUpperCase();
			}
		});
		try {
			app.run("J", "<ID>1</ID>");
		} finally {
			PreparedSqlParser.setConverter("VARCHAR", old);
		}
		assertEquals(asList("AB"), app.rows("SELECT PINYIN FROM CUST"));
	}

	@Test
	public void dbKitRunsSqlOfTransactionCode() throws Exception {
		assertEquals("R=111111 N=tran", texts(app.run("K", "<ID>1</ID>"), "R", "N"));
		// After inserting, updating and deleting ID 2 within the same run, only row 1, updated to
		// u, remains.
		assertEquals(asList("1,u"), app.rows("SELECT ID, CUSNAM FROM CUST"));
	}

	@Test
	public void blobGoesFromFileToTableAndBack() throws Exception {
		File out = new File("target/b.bin");
		out.delete();
		app.sql("INSERT INTO BIN VALUES(1, X'01')");
		Element r = app.run("B", "<ID>2</ID>");
		// The file written to target/b.bin must match ctl.xml byte for byte, and the response
		// holds one ROOT element per BIN row.
		assertArrayEquals(Files.toByteArray(new File(DIR + "ctl.xml")), Files.toByteArray(out));
		assertTrue(r.asXML().contains("<ROOT><DAT>DAT1</DAT></ROOT><ROOT><DAT>DAT2</DAT></ROOT>"));
		assertEquals("DAT=DAT", texts(r, "DAT"));
	}

	@Test
	public void handlersCommitOrRollBackAllSources() throws Exception {
		app.run("C", "<ID>c</ID><Z>1</Z>");
		assertTrue(app.ok);
		app.run("C", "<ID>d</ID>");
		assertFalse(app.ok);
		// Run c with Z commits every source, and the run without Z rolls back, so nothing from ID
		// d remains.
		assertEquals(asList("1", "c", "cn"), app.rows("SELECT ID FROM CUST ORDER BY ID"));
	}
}
