/*
 * Binds one placeholder value to a PreparedStatement. The value is read from Msg, either directly
 * by name or by evaluating the name as an expression. It is then passed through a converter chosen
 * by JdbcType, appended to a StringBuilder that Context ties to the statement, and set through the
 * MyBatis TypeHandler for that type. The static converter table maps every JdbcType to identity
 * and then overrides CHAR, VARCHAR, BLOB, INTEGER and BIGINT. setConverter changes entries for all
 * instances.
 */
package mirevel.engine.db;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.db.JdbcTypeConverter;

public class PreparedSqlParser {

	private static final Map<JdbcType, JdbcTypeConverter> convertMap = Maps
			.newHashMap();

	static {
		JdbcType values[] = JdbcType.values();
		JdbcTypeConverter defaultConverter = new JdbcTypeConverter() {
			public Object get(Object object) {
				return object;
			}
		};
		for (JdbcType value : values) {
			convertMap.put(value, defaultConverter);
		}
		JdbcTypeConverter charConverter = new JdbcTypeConverter() {
			public Object get(Object object) {
				return object == null ? null : String.valueOf(object);
			}
		};
		convertMap.put(JdbcType.CHAR, charConverter);
		convertMap.put(JdbcType.VARCHAR, charConverter);

		convertMap.put(JdbcType.BLOB, new JdbcTypeConverter() {
			public Object get(Object object) {
				Object retobj;
				if (object instanceof byte[]) {
					retobj = object;
				} else {
					// Values that are not byte arrays become their toString bytes in the platform
					// default charset, and a null value throws NullPointerException here.
					retobj = object.toString().getBytes();
				}
				return retobj;
			}
		});
		convertMap.put(JdbcType.INTEGER, new JdbcTypeConverter() {
			public Object get(Object object) {
				Object retobj = null;
				if (object instanceof String) {
					// For example, " 42 " becomes 42 after trimming. A non-numeric string throws
					// NumberFormatException, and null falls to the else branch.
					retobj = Integer.parseInt(((String) object).trim());
				} else if (object instanceof Number) {
					retobj = ((Number) object).intValue();
				} else {
					throw new IllegalArgumentException(object + "不能转换成INTEGER类型!");
				}
				return retobj;
			}
		});
		convertMap.put(JdbcType.BIGINT, new JdbcTypeConverter() {
			public Object get(Object object) {
				Object retobj = null;
				if (object instanceof String) {
					// BIGINT values are carried as BigDecimal, not Long; 7L becomes BigDecimal 7
					// through its string form.
					retobj = new BigDecimal(((String) object).trim());
				} else if (object instanceof Number) {
					if (object instanceof BigDecimal) {
						retobj = object;
					} else {
						retobj = new BigDecimal(((Number) object).toString());
					}
				} else {
					throw new IllegalArgumentException(object + "不能转换成BIGINT类型!");
				}
				return retobj;
			}
		});

	}

	private final String name;
	private final TypeHandler handler;
	private final JdbcType jdbcType;
	private boolean expr = false;

	public PreparedSqlParser(String name, JdbcType jdbcType) {
		this.name = name;
		this.jdbcType = jdbcType;
		TypeHandlerRegistry registry = Context
				.getInstance(TypeHandlerRegistry.class);
		this.handler = registry.getTypeHandler(jdbcType);
	}

	public void setPara(PreparedStatement stmt, int index) throws SQLException {
		Object o = getPara();
		// The text is appended before binding, so a value that setParameter rejects is still
		// recorded.
		StringBuilder sb = Context.getInstance(StringBuilder.class, stmt);
		sb.append(String.valueOf(o));
		handler.setParameter(stmt, index, o, jdbcType);
	}

	public Object getPara() {
		Object o = null;
		if (expr) {
			Object exp = Msg.parseExp(name);
			o = Msg.getExpValue(exp);
			// An expression that yields an XML element contributes its trimmed text.
			if (o instanceof Element) {
				o = ((Element) o).getTextTrim();
			}
		} else {
			o = Msg.get(name);
		}
		// Null reaches the converter; the identity and char converters return it unchanged.
		return convertMap.get(jdbcType).get(o);
	}

	/**
	 * Set by Sql when expression mode is on, switching getPara from a plain Msg lookup to
	 * expression evaluation.
	 */
	void setExpr(boolean expr) {
		this.expr = expr;
	}

	/**
	 * Returns the previous converter, and an unknown type name throws IllegalArgumentException
	 * from valueOf.
	 */
	public static JdbcTypeConverter setConverter(String type,
			final JdbcTypeConverter c) {
		return convertMap.put(JdbcType.valueOf(type), c);
	}
}
