/*
 * Registers parse rules that build SQL containers and Sql nodes while a CTL config file is
 * digested, and that attach named SQL to para and foreach nodes. Each element matching a
 * constructor pattern opens a fresh container, which stays on a named digester stack until the
 * element ends. Nested sql nodes therefore land in it, and para and foreach lookups search the
 * innermost open container and then its parent chain. The container's parent comes from a code
 * left in a shared attribute, else from the default context container.
 */
package mirevel.engine.tags.db;

import com.google.common.base.Supplier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mirevel.tds.TDS;

import org.apache.commons.digester.Rule;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.Attributes;

import mirevel.context.Context;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Attr;
import mirevel.engine.context.DB;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.tags.action.Para;
import mirevel.engine.tags.control.Foreach;
import mirevel.expr.ElementUtil;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

/**
 * sql容器、sql节点解析
 */
public class CTLDBParserConfig implements ParserConfig {
	private final String[] patterns;

	public CTLDBParserConfig(String... patterns) {
		this.patterns = patterns;
	}

	static Rule containerRule() {
		return new Rule() {
			// 生成SqlContainer
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				// 产生SQL容器
				SqlContainer sqls = new SqlContainer();
				// The code is cleared after the first container reads it, so later containers fall
				// back to the default parent.
				Object code = Attr.getAttribute("CTLDBParserConfigCode");
				SqlContainer psc = null;
				if (code != null) {
					psc = Context.getInstance(SqlContainer.class, code);
					Attr.setAttribute("CTLDBParserConfigCode", null);
				}
				if (psc == null)
					psc = Context.getInstance(SqlContainer.class);
				sqls.setParent(psc);
				// 压入SqlContainer进行节点解析
				digester.push(SqlContainer.class.getName(), sqls);
				// 将Container设置入context:set context prop
				HasProperties target = (HasProperties) digester.peek();
				// The object on top of the main stack must implement HasProperties, or this cast
				// throws.
				target.setInstance(SqlContainer.class, sqls);
			}

			public void end(String namespace, String name) throws Exception {
				digester.pop(SqlContainer.class.getName());
			}
		};
	}

	public void config(DigestParserBuilder b) {
		Rule rule = containerRule();
		for (String pattern : patterns) {
			b.pattern(pattern).addRule(rule);
		}

		// 解析SQL节点
		b.pattern("*/sql").objectCreate(Sql.class).setProperties().withTextParam().callMethod("setSql")
				.contextSetNext(SqlContainer.class, "addSql");

		// 解析交易存储过程实际获取参数：sql节点
		b.pattern("*/para").addRule(new Rule() {
			// Without a sql attribute the para keeps its own value source; an unknown name is
			// reported by findSql and also leaves it unchanged.
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				// sql name
				String sql = attributes.getValue("sql");
				if (sql == null)
					return; // 不使用SQL
				SqlContainer sc = ((SqlContainer) digester.peek(SqlContainer.class.getName()));
				Sql m_sql = findSql(sc, sql);
				if (m_sql == null)
					return;
				Para para = (Para) digester.peek();
				para.setSupplier(m_sql);
			}
		});

		// 解析循环体sql执行语句
		b.pattern("*/foreach").addRule(new Rule() {
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				// sql name
				String sql = attributes.getValue("sql");
				if (sql == null)
					return; // 不使用SQL
				SqlContainer sc = ((SqlContainer) digester.peek(SqlContainer.class.getName()));
				final Sql m_sql = findSql(sc, sql);
				if (m_sql == null)
					return;
				Foreach foreach = (Foreach) digester.peek();
				// 执行sql将结果保存于里面
				foreach.setSupplier(new Supplier() {
					@Override
					public Object get() {
						String runsql = m_sql.get();
						try {
							return DB.execQueryIterator(runsql);
						} catch (SQLException e) {
							Log.error(e, "执行SQL出错:%s", runsql);
						}
						return null;
					}

					@Override
					public String toString() {
						return new StringBuilder("sql=").append(sql).toString();
					}
				});
			}
		});
	}

	/**
	 * The lookup walks the container's parent chain; a miss returns null and is recorded as an
	 * error when TDS.isRunningSts() is true, else only printed to stderr.
	 */
	static Sql findSql(SqlContainer sc, String name) {
		Sql m_sql = sc.getSql(name);
		if (m_sql == null) {
			if (TDS.isRunningSts())
				Err.addError("SQL 没找到对应的SQL NAME  [%s] ", name);
			else
				System.err.format("SQL 没找到对应的SQL NAME  [%s]%n", name);
		}
		return m_sql;
	}

	/**
	 * 将rs结果集中每行结果返回一个element.
	 */
	static List resultSet2Element(List lt) {
		Element element = null;
		List list = new ArrayList();
		// A row {A="1", B="x"} becomes <FOREACH><A>1</A><B>x</B></FOREACH>; each value must be a
		// String or the cast fails.
		for (Iterator it = lt.iterator(); it.hasNext();) {
			Map map = (Map) it.next();
			Set<String> keys = map.keySet();
			try {
				// 每行构造一个foreach标签
				element = ElementUtil.create("<FOREACH/>");
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			// 设置每个列名字及值
			for (String key : keys) {
				Element e = element.addElement(key);
				e.setText((String) map.get(key));
			}
			list.add(element);
		}
		return list;
	}
}
