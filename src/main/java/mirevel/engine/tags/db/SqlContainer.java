/*
 * Holds named Sql entries in insertion order and resolves a name locally first, then through the
 * parent chain.
 */
package mirevel.engine.tags.db;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.engine.db.SqlMapModule;

/**
 * SQL语句容器
 */
public class SqlContainer {

	private SqlContainer parent = null;
	
	protected Map<String, Sql> sqls = Maps.newLinkedHashMap();

	public Map<String, Sql> getSqls() {
		return sqls;
	}

	public void addSql(Sql  sql) {
		//只在可reload环境存在时，进行sql reload 操作；
		if(sql instanceof SqlMapModule.ReloadableSql && sqls.containsKey(sql.getName())){
			sqls.get(sql.getName()).setSql(sql.getSql());
		}else{
			sqls.put(sql.getName(), sql);			
		}
	}

	public Sql getSql(String name) {
		Sql sql= sqls.get(name);
		if(sql==null && parent!=null){
			sql = parent.getSql(name);
		}
		return sql;
	}

	public void setParent(SqlContainer parent) {
		this.parent = parent;
	}
}
