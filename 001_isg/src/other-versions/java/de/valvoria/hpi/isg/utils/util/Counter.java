package de.valvoria.hpi.isg.utils.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * This class is a utility for counting elements and reporting back what was counted.
 *
 * @param <T>
 *            is the type of the elements
 */
public class Counter<T> {

	private Object2IntMap<T> counts;

	public Counter() {
		this.counts = new Object2IntOpenHashMap<T>();
		// Unseen elements count as 0.
		this.counts.defaultReturnValue(0);
	}

	public void count(T element) {
		this.count(element, 1);
	}

	public void count(T element, final int delta) {
		int count = this.counts.getInt(element);
		// Entries stay in the map even when their count drops to 0 or below, and reverse lists
		// them under that count.
		this.counts.put(element, count + delta);
	}

	public int getCount(T element) {
		return this.counts.getInt(element);
	}

	public Object2IntMap<T> getCounts() {
		// Returns the live map, so changes alter this counter.
		return this.counts;
	}

	public Collection<Object2IntMap.Entry<T>> getEntries() {
		return this.counts.object2IntEntrySet();
	}

	public void reset() {
		this.counts.clear();
	}

	/**
	 * Reverse the counts, so that the counts are the keys mapping to the elements with that count.
	 * 
	 * @return a sorted map that maps the counts to their elements
	 */
	public Int2ObjectMap<List<T>> reverse() {
		// Keys come out ascending. Example: {x=3, y=1, z=3} gives {1=[y], 3=[x, z]}. Order inside
		// each list follows the hash map's iteration.
		Int2ObjectSortedMap<List<T>> result = new Int2ObjectRBTreeMap<List<T>>(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				// Negated with swapped arguments, which yields ascending order.
				return -Integer.compare(o2, o1);
			}
		});
		for (Object2IntMap.Entry<T> entry : this.counts.object2IntEntrySet()) {
			int count = entry.getIntValue();
			List<T> list = result.get(count);
			if (list == null) {
				list = new ArrayList<>();
				result.put(count, list);
			}
			list.add(entry.getKey());
		}
		return result;
	}

	@Override
	public String toString() {
		return "Counter [" + "counts=" + this.counts + "]";
	}
}
