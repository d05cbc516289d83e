/*
 * Holds instances in two maps: one keyed by class or by any name object, and one per class keyed
 * by name. Storing null removes the entry, so a lookup that returns null always means absent.
 * Context uses this class both for transaction scopes and for the server prototype.
 */
package mirevel.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mirevel.engine.HasProperties;

/**
 * 按类型、名称或(类型,名称)保存实例的容器
 */
public class DynObject implements HasProperties {

	/**
	 * Keys are Class objects from setInstance or any object from the protected putInstance(name,
	 * v), and both share this map.
	 */
	private final Map<Object, Object> instances = new HashMap<Object, Object>();

	/**
	 * The per-class maps are LinkedHashMaps, so getInstances returns entries in registration
	 * order.
	 */
	private final Map<Class<?>, Map<Object, Object>> named = new HashMap<Class<?>, Map<Object, Object>>();

	@SuppressWarnings("unchecked")
	public <T> T getInstance(Class<T> c) {
		return (T) instances.get(c);
	}

	@SuppressWarnings("unchecked")
	public <T> T getInstance(Class<T> c, Object name) {
		return (T) getInstances(c).get(name);
	}

	public Object getInstance(Object name) {
		return instances.get(name);
	}

	public void putInstance(Class<?> c, Object name, Object v) {
		Map<Object, Object> m = named.get(c);
		if (m == null) {
			m = new LinkedHashMap<Object, Object>();
			named.put(c, m);
		}
		put(m, name, v);
	}

	public void setInstance(Class<?> c, Object v) {
		put(instances, c, v);
	}

	protected void putInstance(Object name, Object v) {
		put(instances, name, v);
	}

	/** 类型c下按名称登记的实例 */
	protected Map<Object, Object> getInstances(Class<?> c) {
		Map<Object, Object> m = named.get(c);
		// Unknown classes get an immutable empty map, so lookups need no null check but callers
		// must not write to the result.
		return m == null ? Collections.emptyMap() : m;
	}

	private static void put(Map<Object, Object> m, Object key, Object v) {
		// null means removal. Context.putInstance(..., null) relies on this to delete a temporary
		// entry.
		if (v == null) {
			m.remove(key);
		} else {
			m.put(key, v);
		}
	}
}
