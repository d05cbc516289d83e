/*
 * Registers the core Digester rules that map CTL XML to objects. application becomes an
 * Application and application/transaction a Transaction. function, action, para and foreach become
 * their own types at any depth. All of them except foreach copy XML attributes into properties,
 * and each is attached to its parent through the named adder method. Module methods marked
 * ConfigCTLParser can add more rules, and ServerImpl calls them after this config.
 */
package mirevel.engine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.tags.Application;
import mirevel.engine.tags.Function;
import mirevel.engine.tags.Transaction;
import mirevel.engine.tags.action.Action;
import mirevel.engine.tags.action.Para;
import mirevel.engine.tags.control.Foreach;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

/**
 * 交易定义(CTL)的核心解析规则
 */
public class TpelModule implements ParserConfig {

	/**
	 * 模块中以CTL解析器构造器为参数的方法,在核心规则之后调用
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface ConfigCTLParser {
	}

	public void config(DigestParserBuilder b) {
		// While the application element is open, its Application is the Context scope, so rules
		// and code run during parsing write into it. end removes it and leaves the thread with no
		// transaction scope.
		b.pattern("application").objectCreate(Application.class).addRule(new Rule() {
			// 加载CTL期间,Application的实例即context所见
			public void begin(String namespace, String name, Attributes attributes) {
				Context.begin((DynObject) digester.peek());
			}

			public void end(String namespace, String name) {
				Context.end();
			}
		});
		b.pattern("application/transaction").objectCreate(Transaction.class).setProperties()
				.setNext("addTransaction");
		b.pattern("*/function").objectCreate(Function.class).setProperties().setNext("addFunction");
		b.pattern("*/action").objectCreate(Action.class).setProperties().setNext("addStep");
		b.pattern("*/para").objectCreate(Para.class).setProperties().setNext("addPara");
		// foreach has no setProperties, so its XML attributes are not copied onto it.
		b.pattern("*/foreach").objectCreate(Foreach.class).setNext("addStep");
	}
}
