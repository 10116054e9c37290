/*
 * Counts occurrences of objects in a hash map whose missing keys read as 0, so count and getCount
 * work without registering an element first; reverse regroups the counted objects by their count.
 */
package de.valvoria.hpi.isg.utils.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Counter<T> {
	
	private Object2IntMap<T> counts = new Object2IntOpenHashMap<>();
	
	public Counter() {
		counts.defaultReturnValue(0);
	}
	
	public void count(T element) {
		count(element, 1);
	}
	
	/**
	 * Adds delta to the current count; a negative delta can take it below zero, and a key that
	 * reaches zero stays in the map.
	 */
	public void count(T element, int delta) {
		int count = counts.getInt(element);
		counts.put(element, count + delta);
	}
	
	public int getCount(T element) {
		return counts.getInt(element);
	}

	/**
	 * Returns the live map, so changes made through it alter this counter.
	 */
	public Object2IntMap<T> getCounts() {
		return counts;
	}

	public Collection<Object2IntMap.Entry<T>> getEntries() {
		return counts.object2IntEntrySet();
	}
	
	public void reset() {
		counts.clear();
	}
	
	public Int2ObjectMap<List<T>> reverse() {
		// The comparator reduces to ascending order, so the smallest count comes first, e.g. {a=2,
		// b=1, c=2} gives 1 -> [b], 2 -> [a, c], with list order following hash iteration.
		Int2ObjectRBTreeMap<List<T>> map = new Int2ObjectRBTreeMap<List<T>>(new Comparator<Integer>() {

			@Override
			public int compare(Integer o1, Integer o2) {
				return -Integer.compare(o2, o1);
			}
			
		});
		ObjectSet<Object2IntMap.Entry<T>> entries = counts.object2IntEntrySet();
		for (Object2IntMap.Entry<T> entry : entries) {
			int count = entry.getIntValue();
			List<T> list = map.get(count);
			if (list == null) {
				list = new ArrayList<T>();
				map.put(count, list);
			}
			list.add(entry.getKey());
		}
		return map;
	}

	@Override
	public String toString() {
		return "Counter [counts=" + counts + "]";
	}

}
