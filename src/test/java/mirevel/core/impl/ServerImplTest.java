/*
 * Checks the server with the core configuration. The tests cover SQL rendering with literals and
 * with bound parameters, reading response values from the database, and how unknown transactions
 * and missing parameters fail.
 */
package mirevel.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

import mirevel.TestApp;
import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.db.PreparedSqlParser;
import mirevel.engine.tags.db.SqlContainer;

public class ServerImplTest {

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp("core");
		// The doubled quote stores the name O'K.
		app.sql("DELETE FROM CUST", "INSERT INTO CUST(ID, CUSNAM) VALUES('7', 'O''K')");
	}

	@Test
	public void sqlMapRendersOldAndNewParser() throws Exception {
		SqlContainer sqls = Context.getInstance(SqlContainer.class);
		// A message and prepared parameters only exist inside begin/end, and end runs in finally
		// so nothing leaks into later tests.
		Context.begin();
		try {
			Msg.init("<ROOT><ID>O'K</ID></ROOT>");
			// The old parser inlines the value and doubles its quote, while the new one writes a
			// placeholder and registers exactly one PreparedSqlParser holding the raw value.
			assertEquals("SELECT CUSNAM FROM CUST WHERE ID = 'O''K'", sqls.getSql("old").get());
			assertEquals("SELECT CUSNAM FROM CUST WHERE ID = ?", sqls.getSql("new").get());
			List<PreparedSqlParser> ps = Context.getListInstance(PreparedSqlParser.class);
			assertEquals(1, ps.size());
			assertEquals("O'K", ps.get(0).getPara());
		} finally {
			Context.end();
		}
	}

	@Test
	public void requestGetsValuesFromDatabase() throws Exception {
		Element r = app.run("T1", "<ID>7</ID>");
		assertTrue(app.ok);
		assertEquals("O'K", r.elementText("CUSNAM"));
	}

	@Test
	public void unknownTransactionFails() throws Exception {
		Element r = app.run("T9", "<ID>7</ID>");
		assertFalse(app.ok);
		// A failed request still returns its response, with the request's ID echoed back.
		assertEquals("7", r.elementText("ID"));
	}

	@Test
	public void missingParaStopsTransaction() throws Exception {
		Element r = app.run("T2", "<ID>7</ID>");
		assertFalse(app.ok);
		// The expectation is that the transaction stops before CUSNAM is set.
		assertNull(r.element("CUSNAM"));
	}
}
