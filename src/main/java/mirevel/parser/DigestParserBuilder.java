/*
 * Collects Commons Digester rules under element patterns through chained calls, and then produces
 * a parser that applies them. The pattern set by pattern() applies to every rule added after it,
 * until the next call. build() takes a snapshot of the rules, and each parse creates a fresh
 * Digester loaded with that snapshot. ParserConfig implementations add their rules through
 * config().
 */
package mirevel.parser;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.FactoryCreateRule;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.SetNextRule;
import org.apache.commons.digester.SetPropertiesRule;

import mirevel.IParser;

/**
 * 按模式登记digester规则,build得到解析器
 */
public class DigestParserBuilder {

	/**
	 * LinkedListMultimap keeps all entries in insertion order, so rules for the same pattern fire
	 * in the order they were added.
	 */
	private final ListMultimap<String, Rule> rules = LinkedListMultimap.create();

	private String pattern;

	/**
	 * A one-shot flag that callMethod reads and then clears.
	 */
	private boolean textParam;

	public DigestParserBuilder pattern(String p) {
		this.pattern = p;
		return this;
	}

	public DigestParserBuilder addRule(Rule rule) {
		rules.put(pattern, rule);
		return this;
	}

	public DigestParserBuilder objectCreate(Class<?> c) {
		return addRule(new ObjectCreateRule(c));
	}

	public DigestParserBuilder factoryCreate(ObjectCreationFactory factory) {
		return addRule(new FactoryCreateRule(factory));
	}

	public DigestParserBuilder setProperties() {
		return addRule(new SetPropertiesRule());
	}

	public DigestParserBuilder setNext(String method) {
		return addRule(new SetNextRule(method));
	}

	/** 下一个callMethod以节点正文为参数 */
	public DigestParserBuilder withTextParam() {
		textParam = true;
		return this;
	}

	public DigestParserBuilder callMethod(String method) {
		// With a parameter count of 0 and no types, the rule passes the element's body text as the
		// single argument. Passing an empty type array instead calls the method with no arguments.
		Rule rule = textParam ? new CallMethodRule(method, 0) : new CallMethodRule(method, 0, new Class[0]);
		textParam = false;
		return addRule(rule);
	}

	/** 节点结束时,以栈顶对象调用命名栈c.getName()栈顶对象的method */
	public DigestParserBuilder contextSetNext(final Class<?> c, final String method) {
		return addRule(new Rule() {
			public void end(String namespace, String name) throws Exception {
				// The named stack must already hold an object of class c, pushed under c.getName()
				// by some other rule, before this element ends.
				MethodUtils.invokeMethod(digester.peek(c.getName()), method, digester.peek());
			}
		});
	}

	public DigestParserBuilder config(ParserConfig config) {
		config.config(this);
		return this;
	}

	public IParser build() {
		// A copy is taken here so that rules added after build() do not change parsers that were
		// already built.
		final ListMultimap<String, Rule> built = LinkedListMultimap.create(rules);
		return new IParser() {
			public Object parse(File file, boolean validate) throws Exception {
				Digester digester = new Digester();
				// When validate is true, the document is checked against its declared grammar
				// while it is parsed.
				digester.setValidating(validate);
				for (Map.Entry<String, Rule> e : built.entries()) {
					digester.addRule(e.getKey(), e.getValue());
				}
				return digester.parse(file);
			}
		};
	}
}
