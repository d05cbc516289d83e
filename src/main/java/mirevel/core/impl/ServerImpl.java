/*
 * Builds the server from an XML settings file and then runs transaction requests, one per call to
 * run. The constructor makes the server Context's prototype and fills it in order: shared
 * services, data sources, typed properties, modules, services and named ATC methods. It then
 * builds the CTL parser and loads the Application. Each request runs in its own Context scope,
 * where the message becomes the ETF, TXNCOD selects the Transaction, and the handler classes in
 * tranHandlers wrap its execution. The response is the final ETF as XML.
 */
package mirevel.core.impl;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.type.BigDecimalTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.IParser;
import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.db.SqlRunnerFactory;
import mirevel.db.dialect.Dialect;
import mirevel.engine.TpelModule;
import mirevel.engine.TranHandler;
import mirevel.engine.context.Attr;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.Application;
import mirevel.engine.tags.Transaction;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

/**
 * 服务器:加载配置文件,逐个执行交易请求
 */
public class ServerImpl extends DynObject {

	/**
	 * A process-wide counter, so every request gets a distinct message id even across threads.
	 */
	private static final AtomicLong messageIds = new AtomicLong();

	private final Map<String, Method> atcs = new HashMap<String, Method>();

	/**
	 * Handler classes are instantiated fresh for every transaction. The live list is registered
	 * under the name tranHandler, so anything added through that entry applies to later
	 * transactions.
	 */
	private final List<Class<? extends TranHandler>> tranHandlers = new ArrayList<Class<? extends TranHandler>>();

	private final Application application;

	public ServerImpl(File settings) throws Exception {
		// Must come first, because everything registered below and every Context lookup made
		// during loading goes through this prototype.
		Context.setPrototype(this);
		setInstance(ServerImpl.class, this);
		Element root = new SAXReader().read(settings).getRootElement();
		// Relative resource paths, the ctl file included, resolve against the directory of the
		// settings file.
		ResourceLocator locator = new ResourceLocator(settings.getAbsoluteFile().getParentFile());
		setInstance(ResourceLocator.class, locator);
		// Adapts the static Log to ILog for components that take a logger instance. Ignored
		// exceptions are logged as warnings.
		ILog log = new ILog() {
			public void info(String fmt, Object... args) {
				Log.info(fmt, args);
			}

			public void error(Throwable t, String fmt, Object... args) {
				Log.error(t, fmt, args);
			}

			public void ignore(Throwable t) {
				Log.warn("忽略异常[%s]", t);
			}
		};
		setInstance(ILog.class, log);
		TypeHandlerRegistry registry = new TypeHandlerRegistry();
		// BIGINT columns are handled with BigDecimal.
		registry.register(JdbcType.BIGINT, new BigDecimalTypeHandler());
		setInstance(TypeHandlerRegistry.class, registry);
		setInstance(SqlRunnerFactory.class, new SqlRunnerFactory());
		putInstance("tranHandler", tranHandlers);
		// Stage stays unset when the attribute is absent. Stage.valueOf throws for a name outside
		// the enum.
		String stage = root.attributeValue("stage");
		if (stage != null) {
			setInstance(Stage.class, Stage.valueOf(stage));
		}
		// Data sources and properties are registered before any module's @BeforeConfig method
		// runs, and those methods run before services and ATCs are loaded.
		loadDataSources(root);
		loadProperties(root);
		List<Object> modules = loadModules(root);
		for (Element e : elements(root, "service")) {
			// Each service is created with its no-argument constructor and registered under its
			// own class.
			Class<?> c = Class.forName(e.attributeValue("class"));
			setInstance(c, c.newInstance());
		}
		loadAtcs(root);
		// The core CTL rules go in first, and then each module method marked @ConfigCTLParser
		// extends the same builder.
		DigestParserBuilder builder = new DigestParserBuilder().config(new TpelModule());
		for (Object module : modules) {
			for (Method m : module.getClass().getMethods()) {
				if (m.isAnnotationPresent(TpelModule.ConfigCTLParser.class)) {
					m.invoke(module, builder);
				}
			}
		}
		// The parser is stored under (IParser, Application.class), the key TpelParser uses just
		// below to find it.
		putInstance(IParser.class, Application.class, builder.build());
		String ctl = root.elementTextTrim("ctl");
		// Without a ctl element an empty Application is used; otherwise the file is parsed without
		// validation.
		application = ctl == null ? new Application()
				: (Application) new TpelParser(locator, log).parseFile(Application.class, ctl, false);
	}

	private List<Object> loadModules(Element root) throws Exception {
		List<Object> modules = new ArrayList<Object>();
		for (Element e : elements(root, "module")) {
			Object module = Class.forName(e.attributeValue("class")).newInstance();
			for (Method m : module.getClass().getMethods()) {
				if (m.isAnnotationPresent(BeforeConfig.class)) {
					// A @BeforeConfig method with exactly one parameter receives the settings
					// root, and any other is called with no arguments.
					m.invoke(module, m.getParameterTypes().length == 1 ? new Object[] { root } : new Object[0]);
				}
			}
			modules.add(module);
		}
		return modules;
	}

	private void loadAtcs(Element root) throws Exception {
		for (Element e : elements(root, "atc")) {
			// getMethods scans only public methods, inherited ones included.
			for (Method m : Class.forName(e.attributeValue("class")).getMethods()) {
				Named named = m.getAnnotation(Named.class);
				if (named != null) {
					atcs.put(named.value(), m);
				}
			}
		}
	}

	private void loadDataSources(Element root) {
		for (Element e : elements(root, "datasource")) {
			DataSource ds = new UnpooledDataSource(e.attributeValue("driver"), e.attributeValue("url"),
					e.attributeValue("user"), e.attributeValue("password"));
			String name = e.attributeValue("name");
			// The first datasource in the file also becomes the default DataSource, which
			// DBTranHandler uses.
			if (getInstance(DataSource.class) == null) {
				setInstance(DataSource.class, ds);
			}
			// Every datasource, the first one included, is also registered by name together with
			// its own Dialect.
			putInstance(DataSource.class, name, ds);
			putInstance(Dialect.class, name, new Dialect());
		}
	}

	private void loadProperties(Element root) throws Exception {
		for (Element e : elements(root, "property")) {
			// type defaults to String, and any other type is built with its static
			// valueOf(String). Example: type java.lang.Integer with value 5 stores Integer 5 under
			// (Integer.class, name).
			String type = e.attributeValue("type", String.class.getName());
			Class<?> c = Class.forName(type);
			String value = e.attributeValue("value");
			putInstance(c, e.attributeValue("name"),
					c == String.class ? value : c.getMethod("valueOf", String.class).invoke(null, value));
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element root, String name) {
		// dom4j returns a raw list, so the unchecked cast is kept in this one place.
		return root.elements(name);
	}

	public Application getApplication() {
		return application;
	}

	public Method getAtc(String name) {
		return atcs.get(name);
	}

	/** 执行服务器上登记的Runnable */
	public void runRunnables() {
		// Runnables registered on the server under Runnable.class run in registration order on the
		// caller's thread.
		for (Object r : getInstances(Runnable.class).values()) {
			((Runnable) r).run();
		}
	}

	/**
	 * 执行一个交易请求,把应答(交易结束时的ETF)写到out
	 *
	 * @return 交易是否成功
	 */
	public boolean run(String request, PrintStream out) {
		// Opens a fresh scope, so end in finally discards all per-request state: message, ETF,
		// connections and temporaries.
		Context.begin();
		try {
			// Message ids start at 1 and go up by one per request.
			Context.setInstance(MsgContext.class, new MsgContext(String.valueOf(messageIds.incrementAndGet())));
			Msg.init(request);
			String code = Etf.getChildValue("TXNCOD");
			// code is null when the message has no TXNCOD node.
			Attr.setAttribute("code", code);
			Transaction t = application.getTransaction(code);
			boolean ok;
			if (t == null) {
				Log.error("交易[%s]未定义", code);
				ok = false;
			} else {
				ok = run(t);
			}
			// The response is written whether or not the transaction succeeded. It is skipped only
			// when an exception is thrown before this line.
			out.println(Etf.peek().asXML());
			return ok;
		} catch (Exception e) {
			Log.error(e, "交易请求处理失败");
			return false;
		} finally {
			Context.end();
		}
	}

	/**
	 * Handlers begin in list order. If one throws, the transaction body does not run, and only the
	 * handlers that already began are ended, in reverse order, with ok false. Example: A and B
	 * begin and C throws, so B.end(false) runs and then A.end(false).
	 */
	private boolean run(Transaction t) {
		List<TranHandler> begun = new ArrayList<TranHandler>();
		boolean ok = true;
		try {
			for (Class<? extends TranHandler> c : tranHandlers) {
				TranHandler h = c.newInstance();
				h.begin();
				begun.add(h);
			}
			Log.info("交易[%s]开始", t.getCode());
			t.run();
		} catch (Exception e) {
			Log.error(e, "交易[%s]执行失败", t.getCode());
			ok = false;
		}
		// Every begun handler is ended even after another end fails. A failing end sets ok to
		// false, so the handlers ended after it receive false.
		for (int i = begun.size() - 1; i >= 0; i--) {
			try {
				begun.get(i).end(ok);
			} catch (Exception e) {
				Log.error(e, "交易[%s]结束处理失败", t.getCode());
				ok = false;
			}
		}
		return ok;
	}
}
