/*
 * On construction, registers a Runnable with the ServerImpl from Context, keyed by the tags Sql
 * class, that clears the PreparedSqlParser list held in Context if there is one.
 */
package mirevel.engine.db;

import java.util.List;

import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;

public class JavaAtcNewSqlParserService {

	public JavaAtcNewSqlParserService() {
		ServerImpl server = Context.getInstance(ServerImpl.class);

		server.putInstance(Runnable.class, mirevel.engine.tags.db.Sql.class, new Runnable() {
			@Override
			public void run() {
				List<PreparedSqlParser> ps = Context
						.getListInstance(PreparedSqlParser.class);
				if (ps != null) {
					ps.clear();
				}
			}
		});
	}
}
