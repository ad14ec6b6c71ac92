package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Maps each key to the list of values put under it, in the order they were put.
 */
public final class KeyedListStore {
	/**
	 * Each list is created on the first put of its key, so a stored list is never empty unless a
	 * caller empties it.
	 */
	private final HashMap map = new HashMap();

	public void put(Object key, Object value) {
		List values = (List) map.get(key);
		if (values == null) {
			values = new ArrayList();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The values of key, or null for a key never put.
	 */
	public List get(Object key) {
		// This returns the stored list itself, so a caller's changes show up in the store.
		return (List) map.get(key);
	}

	public void remove(Object key) {
		map.remove(key);
	}

	/**
	 * The keys.
	 */
	public Set getNumbers() {
		// The key set is a live view: removing a key from it removes that key's values.
		return map.keySet();
	}
}
