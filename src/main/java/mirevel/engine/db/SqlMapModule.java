/*
 * Loads SQL definitions at configuration time. loadSql registers a fresh SqlContainer in the
 * prototype Context and parses each file listed under sqls/sql with the digester rules in PARSER.
 * Outside PRODUCTION, each sql element becomes a ReloadableSql that reparses its source file when
 * its text is requested and the file's modification time has changed. parseFile passes the current
 * path to ReloadableSql constructors through a Context entry that is set only while parsing.
 */
package mirevel.engine.db;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Rule;
import org.dom4j.Element;
import org.xml.sax.Attributes;

import mirevel.IParser;
import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Log;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.db.SqlContainer;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

public class SqlMapModule {

	public static class ReloadableSql extends mirevel.engine.tags.db.Sql {
		private ILog log =Context.getInstance(ILog.class);
		/**
		 * These are read in field initializers, so instances must be built inside parseFile, where
		 * the path entry is set.
		 */
		private String filePath = Context.getInstance(String.class,
				ReloadableSql.class);
		private File file = Context.getInstance(ResourceLocator.class)
				.getFile(filePath);
		/**
		 * Interned so that all instances from one file share a single lock object and timestamp
		 * key.
		 */
		private final String key = (ReloadableSql.class + ":"
				+ file.getAbsolutePath()).intern();

		public ReloadableSql() {
			// Each new instance records the file's current modification time, including instances
			// created during a reload.
			Context.getPrototype().putInstance(Long.class, key,
					file.lastModified());
		}

		public String get() {
			String sql = getReloaded();
			Log.info("Sql=[%s][%s]", getName(), sql);
			return sql;
		}

		private String getReloaded() {
			long k = file.lastModified();
			long time = Context.getInstance(Long.class, key);
			// When the timestamp is unchanged, the text is returned without locking.
			if(time == k)
				return super.get();
			synchronized (key) {
				// Rechecked under the lock so that, after a change, only the first waiting thread
				// reparses.
				if (Context.getInstance(Long.class, key) == k)
					return super.get();
				ResourceLocator resLocator = Context
						.getInstance(ResourceLocator.class);
				log.info("检测到SQL定义文件[%s]发生改变，重新加载!",file.getAbsolutePath());
				try {
					TpelParser p = new TpelParser(resLocator, Context
							.getInstance(ILog.class));
					// Reparsing builds new Sql objects in the container, and this call still
					// returns this instance's own text through super.get().
					SqlMapModule.parseFile(p, filePath);
				} catch (Throwable t) {
					// ignore error
					log.ignore(t);
				}
				// The timestamp is stored even after a failed reparse, so the file is not retried
				// until it changes again.
				Context.getPrototype().putInstance(Long.class, key, k);
			}
			return super.get();
		}
	}

	private static final AbstractObjectCreationFactory SQL_FACTORY = new AbstractObjectCreationFactory() {
		public Object createObject(Attributes attributes) throws Exception {
			// Only PRODUCTION gets plain Sql objects that never reload.
			return Context.getInstance(Stage.class) == Stage.PRODUCTION ? new mirevel.engine.tags.db.Sql()
					: new ReloadableSql();
		}
	};

	private static final Rule rule = new Rule() {
		public void body(String namespace, String name, String text)
				throws Exception {
			// The object on top of the digester stack is the Sql that the factory made for this
			// element, so the element body becomes its template.
			mirevel.engine.tags.db.Sql sql = (mirevel.engine.tags.db.Sql) digester.peek();
			sql.setSql(text);
			super.body(namespace, name, text);
		}
	};

	/**
	 * The rules: public elements use the prototype SqlContainer, tran elements create a
	 * TranSqlContainer and call put2Context, and each nested sql is built by SQL_FACTORY, given
	 * its attributes and body, and passed to addSql.
	 */
	private static final IParser PARSER =

	new DigestParserBuilder().pattern("*/public").factoryCreate(
			new AbstractObjectCreationFactory() {
				@SuppressWarnings("unchecked")
				public Object createObject(Attributes attributes)
						throws Exception {
					return Context.getPrototype().getInstance(
							SqlContainer.class);
				}
			}).pattern("*/public/sql").factoryCreate(SQL_FACTORY)
			.setProperties().addRule(rule).setNext("addSql").pattern("*/tran")
			.objectCreate(TranSqlContainer.class).setProperties().callMethod(
					"put2Context")
			.pattern("*/tran/sql").factoryCreate(SQL_FACTORY).setProperties()
			.addRule(rule).setNext("addSql")

			.build();

	@BeforeConfig
	@SuppressWarnings("unchecked")
	public void loadSql(Element root) {
		// A new container replaces any previous one even when there is no sqls element.
		SqlContainer sqlContainer = new SqlContainer();
		Context.getPrototype().setInstance(SqlContainer.class,
				sqlContainer);

		Element sqls = root.element("sqls");
		if (sqls == null) {
			return;
		}
		ResourceLocator resLocator = Context
				.getInstance(ResourceLocator.class);
		TpelParser p = new TpelParser(resLocator, Context
				.getInstance(ILog.class));
		// PARSER is registered under SqlContainer.class, the same key that parseFile passes to
		// TpelParser.
		Context.getPrototype().putInstance(IParser.class, SqlContainer.class,
				PARSER);
		for (Iterator<Element> i = sqls.elements("sql").iterator(); i
				.hasNext();) {
			Element entry = i.next();
			String file = entry.getTextTrim();
			parseFile(p, file);
		}
	}

	private static void parseFile(TpelParser p, String file) {
		// The path entry is cleared after parsing, but if parsing throws it stays set.
		Context.putInstance(String.class, ReloadableSql.class, file);
		p.parseFile(SqlContainer.class, file, false);
		Context.putInstance(String.class, ReloadableSql.class, null);
	}
}
