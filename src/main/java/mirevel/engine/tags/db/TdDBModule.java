/*
 * Before configuration, appends two database transaction handlers to the context's tranHandler
 * list, then registers the SQL parse rules for the application, transaction and function node
 * patterns.
 */
package mirevel.engine.tags.db;

import java.util.List;

import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.DBInterleaveTranHandler;
import mirevel.engine.DBTranHandler;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Log;
import mirevel.parser.DigestParserBuilder;

public class TdDBModule {

	@BeforeConfig
	public void buildParser() {
		// 注册数据库交易拦截器
		DynObject dynObj = Context.getPrototype();
		// The list must already exist under tranHandler; a null here would throw on add.
		@SuppressWarnings("unchecked") List<Class> cs = (List) dynObj.getInstance("tranHandler");
		cs.add(DBTranHandler.class);
		cs.add(DBInterleaveTranHandler.class);
		Log.info("配置数据库相关的交易拦截器!");
	}

	//注册数据库相关的CTL解析器
	@TpelModule.ConfigCTLParser
	public void ctldb(DigestParserBuilder builder) {
		builder.config(new CTLDBParserConfig("application","application/transaction","*/function"));
	}
}
