/*
 * A unit of transaction work that reports failure by throwing.
 */
package mirevel.engine;

/**
 * 交易或函数中的一个执行步骤
 */
public interface Step {

	void run() throws Exception;

}
