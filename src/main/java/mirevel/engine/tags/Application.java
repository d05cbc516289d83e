/*
 * Keeps two lookup tables for an application: transaction blocks keyed by their code and function
 * blocks keyed by their name. Adding an entry under a key that is already present replaces the
 * earlier one. Looking up an unknown key returns null, and Action uses that null from getFunction
 * to fall back to an atomic function.
 */
package mirevel.engine.tags;

import java.util.HashMap;
import java.util.Map;

import mirevel.core.DynObject;

/**
 * Each map is keyed by the value the block reports when it is added, so set the code or name
 * before calling the add method.
 */
public class Application extends DynObject {

	private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();

	private final Map<String, Function> functions = new HashMap<String, Function>();

	public void addTransaction(Transaction t) {
		transactions.put(t.getCode(), t);
	}

	public void addFunction(Function f) {
		functions.put(f.getName(), f);
	}

	public Transaction getTransaction(String code) {
		return transactions.get(code);
	}

	public Function getFunction(String name) {
		return functions.get(name);
	}
}
