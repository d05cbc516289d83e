package mirevel.engine.db;

import com.google.common.base.Splitter;

import java.util.Iterator;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.tags.db.SqlContainer;

@Deprecated
public class TranSqlContainer extends SqlContainer {
	private String code; // 交易码

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
		// If a container is already registered under this code, it becomes the delegate, and SQL
		// added here goes to that container instead.
		delegate = Context.getInstance(SqlContainer.class, code);
	}

	private String deli = null; // 分隔符

	@Override
	public void addSql(mirevel.engine.tags.db.Sql sql) {
		if (delegate == null) {
			super.addSql(sql);
		} else {
			delegate.addSql(sql);
		}

		// 注册分隔SQL
		if (deli != null) {
			// The code is split on the first character of deli, and each trimmed part other than
			// this container's own code gets the same SQL. A part with no container yet gets a new
			// one, parented to the default container and registered under that part.
			Iterator<String> it = Splitter.on(deli.charAt(0)).trimResults().split(this.code).iterator();
			while (it.hasNext()) {
				String code = it.next();
				if (code.equals(this.code))
					continue;
				// 实例化SQL容器
				SqlContainer sc = Context.getInstance(SqlContainer.class, code);
				if (sc == null) {
					sc = new TranSqlContainer();
					// 加入父容器
					sc.setParent(Context.getInstance(SqlContainer.class));
					// 放入上下文环境
					Context.getPrototype().putInstance(SqlContainer.class, code, sc);
				}
				sc.addSql(sql);
			}
		}
	}

	public void setDeli(String deli) {
		// The delimiter must encode to exactly one byte in the default charset. Otherwise an error
		// is recorded and deli stays null, so no split registration happens.
		if (deli == null || deli.getBytes().length != 1) {
			Err.addError("分隔符只允许长度为ascii字符,", deli);
		} else {
			this.deli = deli;
		}
	}

	public void put2Context() {
		// A container with a delegate is never registered. A duplicate code records an error but
		// still replaces the earlier entry.
		if (delegate == null) {
			if (Context.getPrototype().getInstance(SqlContainer.class, code) != null) {
				Err.addError("为交易[%s]重复定义了SQL文件!", code);
			}
			setParent(Context.getInstance(SqlContainer.class));
			Context.getPrototype().putInstance(SqlContainer.class, code, this);
		}
	}

	// 代理容器
	private SqlContainer delegate = null;
}
