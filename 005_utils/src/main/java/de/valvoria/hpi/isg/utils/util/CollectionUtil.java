package de.valvoria.hpi.isg.utils.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CollectionUtil {

	/**
	 * Chooses an arbitrary element from a {@link java.util.Collection}.
	 * 
	 * @param collection
	 *            is a {@link java.lang.Iterable}
	 * @return any element within {@code collection}
	 * @throws IllegalArgumentException
	 *             if {@code collection} is empty
	 */
	public static <T> T getAny(Collection<T> collection) {
		// Which element comes first depends on the collection's iteration order, which is
		// unspecified for hash-based sets.
		Iterator<T> i = collection.iterator();
		if (i.hasNext())
			return i.next();
		else
			throw new IllegalArgumentException(
					"Collection does not have any elements.");
	}
	
	/**
	 * Duplicates are kept, because the list is created on first use as an ArrayList.
	 */
	public static <Key,Value> boolean add(Key key, Value value, Map<Key, Collection<Value>> mapping) {
		Collection<Value> values = getValues(key, mapping);
		return values.add(value);
	}
	
	/**
	 * The duplicate check is a linear scan of the list. Returns false when the value is already
	 * present.
	 */
	public static <Key,Value> boolean addChecked(Key key, Value value, Map<Key, Collection<Value>> mapping) {
		Collection<Value> values = getValues(key, mapping);
		if (!values.contains(value)) {
			return values.add(value);
		}
		return false;
	}

	/**
	 * Adds an empty list to the caller's map when the key is absent or mapped to null, so every
	 * later add lands in that map.
	 */
	public static <Value,Key> Collection<Value> getValues(Key key, Map<Key, Collection<Value>> mapping) {
		Collection<Value> values = mapping.get(key);
		if (values == null) {
			values = new ArrayList<Value>();
			mapping.put(key, values);
		}
		return values;
	}

}
