/*
 * Runs its inherited step list once for each row the supplier yields. Each row is inserted into
 * the ETF first, so the steps can read that row's fields.
 */
package mirevel.engine.tags.control;

import com.google.common.base.Supplier;

import java.util.Iterator;
import java.util.Map;

import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Etf;
import mirevel.engine.tags.Block;

/**
 * 对supplier取得的每行记录:放入ETF后执行循环体
 */
public class Foreach extends Block {

	private Supplier supplier;

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public void run() throws Exception {
		// The supplier must yield an Iterator of Maps, because each element is cast to Map when it
		// is inserted.
		Iterator rows = supplier == null ? null : (Iterator) supplier.get();
		// Pending runnables run right after the rows are fetched, even when there is no supplier
		// or it returned null.
		Context.getInstance(ServerImpl.class).runRunnables();
		if (rows == null) {
			return;
		}
		while (rows.hasNext()) {
			Etf.insert2Etf((Map) rows.next());
			super.run();
		}
	}
}
