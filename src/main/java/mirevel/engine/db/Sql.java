/*
 * Turns a stored SQL template into executable text in one of two modes, chosen at construction
 * from the Context string TDS.SQL.DefaultParser or later by setParser. The old mode replaces
 * ${...} with expression values, then has SqlParser replace each remaining token with a Msg value
 * formatted by JdbcType, giving fully inlined SQL. The new mode also inlines ${...}, but it turns
 * each #{...} into ? and adds a PreparedSqlParser to Context for later binding. It also sets a
 * Boolean flag keyed by Sql.class.
 */
package mirevel.engine.db;

import com.google.common.base.Supplier;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.ibatis.parsing.GenericTokenParser;
import org.apache.ibatis.parsing.TokenHandler;
import org.apache.ibatis.type.JdbcType;

import mirevel.context.Context;
import mirevel.db.parsing.SqlParser;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

public class Sql implements Supplier<String> {

	private String sql;

	private String name;

	private boolean expr = false;

	private boolean useNewParser;

	private static final String parserType = "new";

	public Sql() {
		String parser = Context.getInstance(String.class,
				"TDS.SQL.DefaultParser");
		// Any value other than "new", including an unset one, selects the old mode.
		this.useNewParser = parser != null && parserType.equals(parser);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public void setExpr(String expr) {
		// Only the exact string "true" enables it; null or "TRUE" leave it false. It affects only
		// the new mode.
		this.expr = "true".equals(expr);
	}

	public String get() {
		if (useNewParser) {
			return sql();
		}
		// ${...} is resolved before SqlParser runs, so text inserted here is also seen by
		// SqlParser.
		String sql = new GenericTokenParser("${", "}", simpleHandler)
				.parse(this.sql);
		String retsql = new SqlParser(tokenHandler).parse(sql);
		Log.info("sql name : %s", name);
		return retsql;
	}

	public void setParser(String type) {
		// An unrecognized type is reported to Err but not rejected, and it selects the old mode.
		if (!"old".equals(type) && !parserType.equals(type)) {
			Err.addError("不能认别的 sql parser属性 %s", type);
		}
		useNewParser = parserType.equals(type);
	}

	/**
	 * These instance fields can use the static handlers because static fields are set at class
	 * load, before any instance exists.
	 */
	private final GenericTokenParser replaceParser = new GenericTokenParser("${",
			"}", simpleHandler);
	private final GenericTokenParser paramParser = new GenericTokenParser("#{",
			"}", questionMarkHandler);

	private String sql() {
		Context.putInstance(Boolean.class, Sql.class, Boolean.TRUE);
		String sql = replaceParser.parse(this.sql);
		// Each #{...} is handled left to right, so "a=#{x} and b=#{y:INTEGER}" becomes "a=? and
		// b=?" and adds parsers for x as VARCHAR and y as INTEGER.
		sql = paramParser.parse(sql);
		if (expr) {
			List<PreparedSqlParser> ps = Context
					.getListInstance(PreparedSqlParser.class);
			if (ps != null) {
				// Every parser in the list is switched, including any that were already there
				// before this call.
				for (final PreparedSqlParser p : ps) {
					p.setExpr(expr);
				}
			}
		}
		return sql;
	}

	private static final JdbcTypeConvertor dateConvertor = new JdbcTypeConvertor() {
		@Override
		public String convert(String v) {
			try {
				// A yyyyMMdd value is printed through java.sql.Date.toString in yyyy-mm-dd form
				// and single-quoted. Unparseable input is logged and rethrown unchecked.
				return new StringBuilder("'").append(
						new Date(new SimpleDateFormat("yyyyMMdd").parse(v).getTime()).toString()).append("'")
						.toString();
			} catch (ParseException e) {
				Log.error(e, "日期格式不合法!%s", v);
				throw new RuntimeException("日期格式不合法!" + v, e);
			}
		}
	};

	private static TokenHandler simpleHandler = new TokenHandler() {
		@Override
		public String handleToken(String content) {
			Object expr = Msg.parseExp(content);
			String value = Msg.getExpValue(expr, String.class);
			// A missing value aborts rendering instead of inserting empty text.
			if (value == null) {
				Log.error("取ETF树中:[%s]  节点失败", content);
				throw new RuntimeException("取ETF节点失败:" + content);
			} else {
				return value;
			}
		}
	};

	private static TokenHandler questionMarkHandler = new TokenHandler() {
		@Override
		public String handleToken(String content) {
			String node = extractPropertyName(content);
			String jdbcTypeStr = extractJdbcType(content);
			// With no type suffix the type is VARCHAR, and an unknown name throws
			// IllegalArgumentException.
			JdbcType jdbcType = jdbcTypeStr == null ? JdbcType.VARCHAR
					: JdbcType.valueOf(jdbcTypeStr);
			Context.addInstance(PreparedSqlParser.class,
					new PreparedSqlParser(node, jdbcType));
			return "?";
		}

		private String extractPropertyName(String property) {
			// Splits on both colons and spaces, so "id:INTEGER" and "id : INTEGER" both give id.
			// Content that doesn't yield exactly two tokens, such as "a:b:c", is kept whole as the
			// name, and extractJdbcType then returns null.
			if (property.contains(":")) {
				StringTokenizer simpleJdbcTypeParser = new StringTokenizer(
						property, ": ");
				if (simpleJdbcTypeParser.countTokens() == 2) {
					return simpleJdbcTypeParser.nextToken();
				}
			}
			return property;
		}

		private String extractJdbcType(String property) {
			if (property.contains(":")) {
				StringTokenizer simpleJdbcTypeParser = new StringTokenizer(
						property, ": ");
				if (simpleJdbcTypeParser.countTokens() == 2) {
					simpleJdbcTypeParser.nextToken();
					return simpleJdbcTypeParser.nextToken();
				}
			}
			return null;
		}
	};

	private static TokenHandler tokenHandler = new TokenHandler() {
		@Override
		public String handleToken(String content) {
			String node = extractPropertyName(content);
			String jdbcType = extractJdbcType(content);
			String v = Msg.get(node);
			if (v == null) {
				Log.error("取ETF树中:[%s]  节点失败", node);
				throw new RuntimeException("取ETF节点失败:" + content);
			} else {
				return convertType(v, resolveJdbcType(jdbcType));
			}
		}

		private String convertType(String v, JdbcType type) {
			// Quotes are doubled before the type switch, so "it's" as VARCHAR becomes 'it''s',
			// while a numeric value containing a quote fails BigDecimal parsing.
			v = v.replaceAll("'", "''");
			switch (type) {
			case TINYINT: case SMALLINT: case INTEGER: case BIGINT:
			case REAL: case FLOAT: case DOUBLE: case NUMERIC: case DECIMAL:
				// Numeric types are normalized through BigDecimal, so " 1.50 " becomes 1.50;
				// non-numeric input throws NumberFormatException.
				return new BigDecimal(v.trim()).toString();
			case CHAR: case VARCHAR:
				return new StringBuilder("'").append(v).append("'").toString();
			case DATE:
				return dateConvertor.convert(v);
			default:
				// Other types are inserted as they are, without quotes.
				return v;
			}
		}

		/**
		 * 解析JDBCTYPE需要的类型名称
		 * 
		 * @param alias
		 *            配置的别名
		 * @return 返回JDBCTYPE类型,未配置时为VARCHAR
		 */
		protected JdbcType resolveJdbcType(String alias) {
			if (alias == null) {
				return JdbcType.VARCHAR;
			} else {
				try {
					return JdbcType.valueOf(alias);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(
							"Error resolving JdbcType. Cause: " + e, e);
				}
			}
		}

		private String extractPropertyName(String property) {
			if (property.contains(":")) {
				StringTokenizer simpleJdbcTypeParser = new StringTokenizer(
						property, ": ");
				if (simpleJdbcTypeParser.countTokens() == 2) {
					return simpleJdbcTypeParser.nextToken();
				}
			}
			return property;
		}

		private String extractJdbcType(String property) {
			if (property.contains(":")) {
				StringTokenizer simpleJdbcTypeParser = new StringTokenizer(
						property, ": ");
				if (simpleJdbcTypeParser.countTokens() == 2) {
					simpleJdbcTypeParser.nextToken();
					return simpleJdbcTypeParser.nextToken();
				}
			}
			return null;
		}
	};

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Sql [name=");
		builder.append(name);
		builder.append(", sql=");
		builder.append(sql);
		builder.append("]");
		return builder.toString();
	}

	private interface JdbcTypeConvertor {
		String convert(String v);
	}
}
