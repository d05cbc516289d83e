/*
 * Checks atomic functions from the tdatom configuration: sleeping, reading an XML node value into
 * TXNCOD, reading fields from a message passed in the request, and the pinyin fields in the
 * response.
 */
package mirevel.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

import mirevel.TestApp;

public class TdatomTest {

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp("tdatom");
	}

	/**
	 * Runs S1 with the given seconds and returns the elapsed milliseconds, and it requires the run
	 * to succeed.
	 */
	private long sleep(String sec) throws Exception {
		long start = System.currentTimeMillis();
		app.run("S1", "<SEC>" + sec + "</SEC>");
		assertTrue(app.ok);
		return System.currentTimeMillis() - start;
	}

	@Test
	public void sleepWaitsSecondsAndSkipsBadValue() throws Exception {
		assertTrue(sleep("1") >= 1000);
		// A non-numeric value is expected to return within a second without failing the
		// transaction.
		assertTrue(sleep("x") < 1000);
	}

	private String node(String path, String data) throws Exception {
		// The XML goes inside CDATA so it reaches the transaction as text and is not parsed as
		// part of the request.
		return app.run("G1", "<PATH>" + path + "</PATH><DATA><![CDATA[" + data + "]]></DATA>").elementText("TXNCOD");
	}

	@Test
	public void getXmlNodeValueSetsTxncod() throws Exception {
		assertEquals("T9", node("/A/B", "<A><B>T9</B></A>"));
		// When the path is missing, TXNCOD keeps the code G1 from the request.
		assertEquals("G1", node("/A/C", "<A><B>T9</B></A>"));
		// A document that declares an external entity is expected to leave TXNCOD as G1.
		assertEquals("G1", node("/A/B", "<!DOCTYPE A [<!ENTITY x SYSTEM 'file:///etc/hostname'>]><A><B>&x;</B></A>"));
		assertEquals("T8", app.run("G2", "<NEXT>T8</NEXT>").elementText("TXNCOD"));
	}

	@Test
	public void beginXmlReadsFieldsFromPushedMessage() throws Exception {
		Element r = app.run("B1", "<DATA><![CDATA[<M><CUSNAM>李四</CUSNAM></M>]]></DATA>");
		assertTrue(app.ok);
		assertEquals("lisi", r.elementText("PY"));
		// The expected pinyin lisi is derived from CUSNAM in the inner message, and CUSNAM itself
		// is not copied to the response.
		assertNull(r.element("CUSNAM"));
	}

	@Test
	public void hz2pyJoinsSyllables() throws Exception {
		Element r = app.run("H1", "");
		assertEquals("zhong-guoab", r.elementText("PY"));
		assertEquals("azhongguo", r.elementText("NODELI"));
	}
}
