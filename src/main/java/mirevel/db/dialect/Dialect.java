/*
 * Appends LIMIT/OFFSET paging. Example: page 2 with size 10 gives LIMIT 10 OFFSET 20.
 */
package mirevel.db.dialect;

/**
 * 分页SQL方言,page从0开始计数
 */
public class Dialect {

	public String getLimitString(String sql, int page, int pageSize) {
		return sql + " LIMIT " + pageSize + " OFFSET " + page * pageSize;
	}
}
