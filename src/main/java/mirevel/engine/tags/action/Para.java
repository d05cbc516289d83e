/*
 * Holds one named argument for an atomic function and produces its value when Action asks for it.
 * The supplier is checked first, then the expression, then the literal value.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Supplier;

import mirevel.engine.context.Msg;

/**
 * 原子函数参数:取值顺序为supplier、expr表达式、value原值
 */
public class Para {

	private String name;

	private String value;

	private String expr;

	private Supplier supplier;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	/**
	 * For example, if both expr and value are set, the expression result is returned and value is
	 * ignored. The expression is parsed and evaluated through Msg as a String. If nothing is set,
	 * the result is null.
	 */
	public Object get() {
		if (supplier != null) {
			return supplier.get();
		}
		if (expr != null) {
			return Msg.getExpValue(Msg.parseExp(expr), String.class);
		}
		return value;
	}
}
