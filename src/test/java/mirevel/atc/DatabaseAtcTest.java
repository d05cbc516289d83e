/*
 * Checks the database atomic functions through transactions in the atc configuration. The
 * functions covered are SQL execution, record reads, inserts, updates and queries, paged and
 * multi-page queries, record locks, sequence numbers and log numbers. Every test starts from four
 * emptied tables and five seeded customers, and it checks both the response fields and the table
 * contents.
 */
package mirevel.atc;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.TestApp;

public class DatabaseAtcTest {

	private static final String CUST = "SELECT * FROM CUST ORDER BY ID";

	/**
	 * Key fields for the multi-page query. The expected result file name and PUBUSRDAT key both
	 * join the NODNO and TLRID values 01 and T9.
	 */
	private static final String KEY = "<NODNO>01</NODNO><TLRID>T9</TLRID><ID>0</ID>";

	private static final File DAT = new File("src/test/resources/atc/dat");

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp("atc");
		// Only customer 1 has a PINYIN value, which lets the tests tell values read from the table
		// apart from values taken from the request.
		app.sql("DELETE FROM CUST", "DELETE FROM PUBLCKREC", "DELETE FROM PUBSEQ", "DELETE FROM PUBUSRDAT",
				"INSERT INTO CUST VALUES('1','A','pa'),('2','B',NULL),('3','C',NULL),('4','D',NULL),('5','张三',NULL)");
	}

	@After
	public void removeResultFile() {
		new File(DAT, "MultiQuery01T9.xml").delete();
		// The result file is deleted first, because File.delete removes a directory only when it
		// is empty.
		DAT.delete();
	}

	/**
	 * Joins the ID child text of every element with the given name, for example "4,5".
	 */
	private static String ids(Element r, String group) {
		StringBuilder s = new StringBuilder();
		for (Object e : r.elements(group)) {
			s.append(s.length() > 0 ? "," : "").append(((Element) e).elementText("ID"));
		}
		return s.toString();
	}

	@Test
	public void execSql() throws Exception {
		app.run("E", "<ID>1</ID><CUSNAM>X</CUSNAM>");
		app.run("E", "<DB>b</DB><ID>2</ID><CUSNAM>Y</CUSNAM>");
		// The 61-character name is expected to make the SQL fail, while the transaction still
		// succeeds and row 3 keeps its name C.
		app.run("E", "<ID>3</ID><CUSNAM>" + StringUtils.repeat("Z", 61) + "</CUSNAM>");
		assertTrue("SQL错误返回-1,交易继续", app.ok);
		assertEquals(asList("1,X,pa", "2,Y,null", "3,C,null"), app.rows("SELECT * FROM CUST WHERE ID < '4' ORDER BY ID"));
		app.run("E", "<ID>4</ID>");
		app.run("E", "<DB>b</DB><ID>5</ID>");
		// Runs without a CUSNAM are expected to store NULL names for rows 4 and 5.
		assertEquals(asList("4", "5"), app.rows("SELECT ID FROM CUST WHERE CUSNAM IS NULL ORDER BY ID"));
	}

	@Test
	public void rollBackAndCommitWork() throws Exception {
		// Both runs fail, yet the expected remaining IDs are 1, 3 and 5. The rows named by B are
		// gone and the rows named by A remain.
		app.run("C", "<A>1</A><B>2</B>");
		assertFalse(app.ok);
		app.run("C", "<DB>b</DB><A>3</A><B>4</B>");
		assertFalse(app.ok);
		assertEquals(asList("1", "3", "5"), app.rows("SELECT ID FROM CUST ORDER BY ID"));
	}

	@Test
	public void insertRecordFromGroupsAndEtf() throws Exception {
		for (String txn : new String[] { "IR", "IN" }) {
			app.sql("DELETE FROM CUST WHERE ID > '1'");
			// Group 1 duplicates the existing row 1, which stays "1,A,pa". Group 2 keeps the
			// quoted name but takes PINYIN py from the top-level field instead of its own x. Row 3
			// is built from the top-level fields alone.
			app.run(txn, "<ID>3</ID><PINYIN>py</PINYIN><G><ID>1</ID></G><G><ID>2</ID><CUSNAM>O'K</CUSNAM><PINYIN>x</PINYIN></G>");
			assertTrue(txn, app.ok);
			assertEquals(txn, asList("1,A,pa", "2,O'K,py", "3,null,py"), app.rows(CUST));
		}
	}

	@Test
	public void readRecord() throws Exception {
		Element r = app.run("R", "<ID>1</ID>");
		assertEquals("A", r.elementText("CUSNAM"));
		assertEquals("pa", r.elementText("PINYIN"));
		// CUSNAM comes from the table, while PINYIN keeps the request value k because the table
		// holds NULL for it.
		r = app.run("RN", "<ID>2</ID><PINYIN>k</PINYIN>");
		assertEquals("B", r.elementText("CUSNAM"));
		assertEquals("k", r.elementText("PINYIN"));
		// A missing record still counts as success and simply leaves CUSNAM out of the response.
		r = app.run("R", "<ID>6</ID>");
		assertTrue(app.ok);
		assertNull(r.element("CUSNAM"));
	}

	@Test
	public void updateRecord() throws Exception {
		app.run("U", "<ID>1</ID><CUSNAM>X</CUSNAM>");
		app.run("UO", "<ID>2</ID><CUSNAM>O'K</CUSNAM>");
		app.run("UN", "<ID>3</ID><CUSNAM>Z</CUSNAM><PINYIN>z</PINYIN>");
		assertEquals(asList("1,X,pa", "2,O'K,null", "3,Z,z", "4,D,null"), app.rows("SELECT * FROM CUST WHERE ID < '5' ORDER BY ID"));
	}

	@Test
	public void queryInGroup() throws Exception {
		Element r = app.run("Q", "<ID>4</ID>");
		assertEquals("4,5", ids(r, "C"));
		assertEquals("2", r.elementText("N"));
		assertEquals("4,5", ids(r, "ROOT"));
		assertEquals("2", r.elementText("M"));
		r = app.run("Q", "<ID>6</ID>");
		// With no matching rows, both counts are 0, RECNUM is absent and neither group appears.
		assertEquals("0:0", r.elementText("N") + ":" + r.elementText("M"));
		assertNull(r.element("RECNUM"));
		assertEquals("", ids(r, "C") + ids(r, "ROOT"));
	}

	@Test
	public void pagedQueryNew() throws Exception {
		// Four rows match in total, and page 2 holds IDs 4 and 5. Page 3 has no RECNUM, and source
		// c matches nothing.
		Element r = app.run("P", "<DB>b</DB><ID>1</ID><PAG>2</PAG>");
		assertEquals("4,5", ids(r, "GRP"));
		assertEquals("2", r.elementText("RECNUM"));
		assertEquals("4", r.elementText("TOLCNT"));
		r = app.run("P", "<DB>b</DB><ID>1</ID><PAG>3</PAG>");
		assertEquals("4", r.elementText("TOLCNT"));
		assertNull(r.element("RECNUM"));
		assertEquals("0", app.run("P", "<DB>c</DB><ID>1</ID><PAG>1</PAG>").elementText("TOLCNT"));
	}

	@Test
	public void lockAndUnlock() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		app.run("L", "<K>k</K><TIM>30</TIM>");
		// The lock row stores the key, the timeout of 30, an update flag of 1 and a lock time no
		// earlier than the test start.
		assertEquals(asList("k,30,1,TRUE"), app.rows("SELECT RECKEY, TIMOUT, UPDFLG, LCKTIM >= '" + now + "' FROM PUBLCKREC"));
		app.run("UL", "<K>k</K>");
		String wide = StringUtils.repeat("锁", 30);
		app.run("L", "<K>" + wide + "</K>");
		app.run("UL", "<K>" + wide + "</K>");
		assertEquals(0, app.rows("SELECT * FROM PUBLCKREC").size());
	}

	@Test
	public void lockHeldUntilTimeOutAndAutoUnlock() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Each seeded lock was taken 100 seconds ago, with timeouts of 0, 200 and 30 seconds.
		app.sql("INSERT INTO PUBLCKREC VALUES('held','" + (now - 100) + "','0','0'),('busy','" + (now - 100)
				+ "','200','0'),('late','" + (now - 100) + "','30','0')");
		app.run("L", "<K>held</K><TIM>5</TIM><AU>yes</AU>");
		app.run("L", "<K>busy</K><TIM>5</TIM>");
		app.run("L", "<K>late</K><TIM>5</TIM>");
		// The 81-character key leaves the transaction successful but stores no row, while the
		// 80-character key is stored.
		app.run("L", "<K>" + StringUtils.repeat("x", 81) + "</K>");
		assertTrue(app.ok);
		app.run("L", "<K>" + StringUtils.repeat("x", 80) + "</K>");
		assertEquals("5", app.run("L", "<K>auto</K><TIM>5</TIM><AU>yes</AU>").elementText("TIMOUT"));
		// busy (200 > 100 seconds) and held (timeout 0) are unchanged, and late (30 < 100) is
		// relocked with timeout 5. The auto key locked with AU=yes is absent from the rows.
		assertEquals(asList("busy,200,FALSE", "held,0,FALSE", "late,5,TRUE", StringUtils.repeat("x", 80) + ",0,TRUE"),
				app.rows("SELECT RECKEY, TIMOUT, LCKTIM >= '" + now + "' FROM PUBLCKREC ORDER BY RECKEY"));
	}

	/**
	 * Captures standard error during one run and extracts the first number in the 返回[...] form
	 * Action uses when logging a return value, or null if there is none.
	 */
	private String returned(String txn, String fields) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			app.run(txn, fields);
		} finally {
			System.setErr(err);
		}
		Matcher m = Pattern.compile("返回\\[(-?\\d+)\\]").matcher(out.toString("UTF-8"));
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void trylock() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		app.sql("INSERT INTO PUBLCKREC VALUES('on','" + now + "','100','1'),('off','" + (now - 100) + "','30','1'),('ever','" + (now - 100) + "','0','1')");
		// on is still within its 100 seconds, so it is held (1). off expired 70 seconds ago (0).
		// ever has timeout 0 and stays held (1). none has no row (0).
		assertEquals("1", returned("TL", "<K>on</K>"));
		assertEquals("0", returned("TL", "<K>off</K>"));
		assertEquals("1", returned("TL", "<K>ever</K>"));
		assertEquals("0", returned("TL", "<K>none</K>"));
	}

	@Test
	public void lockNewAndUnLockNewCommitOnTheirOwn() throws Exception {
		app.sql("INSERT INTO PUBLCKREC VALUES('old','1','0','1')");
		// The transaction fails, yet the lock on new and the unlock of old both persist, and CUST
		// keeps its 5 rows.
		app.run("LN", "<K>new</K><U>old</U>");
		assertFalse(app.ok);
		assertEquals(asList("new"), app.rows("SELECT RECKEY FROM PUBLCKREC"));
		assertEquals(5, app.rows(CUST).size());
	}

	private String seq(String txn, String fields) throws Exception {
		return app.run(txn, fields).elementText("NO");
	}

	@Test
	public void getSeqNo() throws Exception {
		for (String no : new String[] { "000001", "000002", "000003" }) {
			assertEquals(no, seq("S", "<KV>A</KV><LEN>6</LEN>"));
		}
		assertEquals(asList("A,000003"), app.rows("SELECT * FROM PUBSEQ"));
	}

	@Test
	public void getSeqNoNewKeepsReservedBlock() throws Exception {
		assertEquals("000001", seq("SN", "<KV>A</KV><LEN>6</LEN>"));
		assertEquals("000002", seq("SN", "<KV>A</KV><LEN>6</LEN>"));
		// The table stores 000011 after the first number is issued, while the second number comes
		// without a table change. A new server then continues from 12 and stores 22.
		assertEquals(asList("A,000011"), app.rows("SELECT * FROM PUBSEQ"));
		app = new TestApp("atc");
		assertEquals("000012", seq("SN", "<KV>A</KV><LEN>6</LEN>"));
		assertEquals(asList("A,000022"), app.rows("SELECT * FROM PUBSEQ"));
	}

	@Test
	public void sequenceOverflowFailsUnlessCircle() throws Exception {
		// B at 9 with length 1 overflows, and C at 95 with length 2 cannot reserve a block, so
		// both fail and the table stays unchanged.
		app.sql("INSERT INTO PUBSEQ VALUES('B','9'),('C','95')");
		seq("S", "<KV>B</KV><LEN>1</LEN>");
		assertFalse(app.ok);
		seq("SN", "<KV>C</KV><LEN>2</LEN>");
		assertFalse(app.ok);
		seq("SN", "<KV>C</KV><LEN>2</LEN>");
		assertFalse("号段未取到,不发号", app.ok);
		assertEquals(asList("B,9", "C,95"), app.rows("SELECT * FROM PUBSEQ ORDER BY KEYNAM"));
		// With CIR=1 the numbers wrap: B gives 1, and C gives 01 and stores 11.
		assertEquals("1", seq("S", "<KV>B</KV><LEN>1</LEN><CIR>1</CIR>"));
		assertEquals("01", seq("SN", "<KV>C</KV><LEN>2</LEN><CIR>1</CIR>"));
		assertEquals(asList("B,1", "C,11"), app.rows("SELECT * FROM PUBSEQ ORDER BY KEYNAM"));
	}

	@Test
	public void getLogNo() throws Exception {
		assertEquals("42", app.run("G", "<S>UPDATE PUBLOGNO SET LOGNO = 41</S>").elementText("LOGNO"));
		assertEquals(asList("42"), app.rows("SELECT * FROM PUBLOGNO"));
		// After the statement sets 41, the returned and stored log number is 42. Once the table is
		// emptied, LOGNO is empty.
		assertEquals("", app.run("G", "<S>DELETE FROM PUBLOGNO</S>").elementText("LOGNO"));
	}

	/**
	 * Formats a page as RECNUM:IDs:PAGNO, so page 1 of two records reads "2:1,2:00001".
	 */
	private static String page(Element r) {
		return r.elementText("RECNUM") + ":" + ids(r, "REC") + ":" + r.elementText("PAGNO");
	}

	private String page(String idx) throws Exception {
		return page(app.run("M", KEY + "<TIATYP>P</TIATYP><PAGIDX>" + idx + "</PAGIDX>"));
	}

	@Test
	public void multiQuery() throws Exception {
		File file = new File(DAT, "MultiQuery01T9.xml");
		// The first call shows records 1 and 2 and writes the result file. PUBUSRDAT records key
		// 01T9, page 1 and 3 pages for 5 rows.
		assertEquals("2:1,2:00001", page(app.run("M", KEY)));
		assertTrue(file.exists());
		assertEquals(asList("01T9,,1,3"), app.rows("SELECT * FROM PUBUSRDAT"));
		// By the expected pages, 080000 moves forward, 070000 moves back and stays on page 1 at
		// the start, 060000 jumps to page 3, and 050000 returns to page 1.
		assertEquals("2:3,4:00002", page("080000"));
		assertEquals("2:1,2:00001", page("070000"));
		assertEquals("2:1,2:00001", page("070000"));
		Element r = app.run("M", KEY + "<TIATYP>P</TIATYP><PAGIDX>060000</PAGIDX>");
		assertEquals("1:5:00003", page(r));
		assertEquals("张三", r.element("REC").elementText("CUSNAM"));
		// A NULL PINYIN comes back as an empty element.
		assertEquals("", r.element("REC").elementText("PINYIN"));
		assertEquals("1:5:00003", page("080000"));
		assertEquals("2:1,2:00001", page("050000"));
		// PAGIDX 00 returns all five records and no page number.
		assertEquals("5:1,2,3,4,5:null", page("00"));
		app.sql("INSERT INTO CUST VALUES('6','F',NULL),('7','G',NULL)");
		assertEquals("2:1,2:00001", page(app.run("M", KEY)));
		// A fresh query after two more rows records 4 pages.
		assertEquals(asList("01T9,,1,4"), app.rows("SELECT * FROM PUBUSRDAT"));
		page("030000");
		// PAGIDX 030000 is expected to remove the result file.
		assertFalse(file.exists());
	}
}
