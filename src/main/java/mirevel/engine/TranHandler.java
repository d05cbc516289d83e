/*
 * The flag passed to end says whether the transaction and the ends run before it succeeded.
 */
package mirevel.engine;

/**
 * 交易拦截器:交易开始时按顺序调用begin,结束时按相反顺序调用end
 */
public interface TranHandler {

	void begin() throws Exception;

	void end(boolean ok) throws Exception;

}
