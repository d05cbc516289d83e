/*
 * Maps one object to another through a single get method.
 */
package mirevel.engine.tags.db;

/**
 * 传入参数类型转换
 */
public interface JdbcTypeConverter {

	Object get(Object o);

}
