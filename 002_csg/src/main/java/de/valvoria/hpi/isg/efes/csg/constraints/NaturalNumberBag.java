package de.valvoria.hpi.isg.efes.csg.constraints;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A bag for natural numbers where each number is linked with a counter.
 */
public class NaturalNumberBag {
	
	/**
	 * Shared instance; calling count or unionAll on it would change it for every user.
	 */
	public static final NaturalNumberBag EMPTY_BAG = new NaturalNumberBag();
	
	private Int2IntMap countsPerNumber;
	
	private int cardinality;
	
	public NaturalNumberBag() {
		// A tree map keeps keys sorted, but copies made by the copy constructor use a hash map, so
		// their key order is not sorted.
		this.countsPerNumber = new Int2IntRBTreeMap();
		// Missing numbers read as count 0, which count and getCountFor rely on.
		this.countsPerNumber.defaultReturnValue(0);
		this.cardinality = 0;
	}
	
	public NaturalNumberBag(NaturalNumberBag template) {
		this.countsPerNumber = new Int2IntOpenHashMap(template.countsPerNumber);
		this.countsPerNumber.defaultReturnValue(0);
		this.cardinality = template.cardinality;
	}
	
	/**
	 * This adds (if {@code delta > 0}) or removes (if {@code delta < 0}) this many instances to/from this bag.
	 * 
	 * Numbers whose count drops to zero are removed from this bag.
	 * 
	 * @param number the element to add resp. remove
	 * @param delta	the number of instances of {@code number} to add to this bag. Note that negative numbers are accepted here, and then represent the number of 
	 * items to remove from this bag.
	 * @throws IllegalArgumentException if {@code delta < 0} and this bag contains less than {@code -delta} instances of {@code number}
	 */
	public void count(int number, int delta) {
		// Update the bag.
		int oldCount = this.countsPerNumber.get(number);
		// Overflow is not checked; a delta large enough to pass Integer.MAX_VALUE wraps to a
		// negative count and is rejected as a removal.
		int newCount = oldCount + delta;
		if (newCount < 0)
			throw new IllegalArgumentException("Cannot add " + number + "=>" + delta + " to " + this + ".");
		else if (newCount == 0)
			this.countsPerNumber.remove(number);
		else 
			this.countsPerNumber.put(number, newCount);
		
		// Tracks the total number of instances, e.g. counting 3 twice and 5 once gives 3.
		this.cardinality += delta;
	}
	
	public void count(int number) {
		this.count(number, 1);
	}
	
	public int getCountFor(int number) {
		return this.countsPerNumber.get(number);
	}
	
	public IntSet getCountedCardinalities() {
		// This is the live key set of the map, so it changes as the bag changes.
		return this.countsPerNumber.keySet();
	}
	
	public Int2IntMap getCountsPerNumber() {
		return this.countsPerNumber;
	}
	
	/**
	 * Negative counts never occur in a bag, so this only adds. The addition is iterated directly,
	 * so passing this bag itself is not supported.
	 */
	public void unionAll(NaturalNumberBag addition) {
		for (Int2IntMap.Entry entry : addition.countsPerNumber.int2IntEntrySet()) {
			this.count(entry.getIntKey(), entry.getIntValue());
		}
	}
	
	/**
	 * Returns the smallest interval covering every counted number, ignoring gaps and counts: {2,
	 * 7} gives 2..7. An empty bag gives the empty set.
	 */
	public NaturalNumberSet toInterval() {
		IntSet cardinalities = this.countsPerNumber.keySet();
		if (cardinalities.isEmpty())
			return NaturalNumberSet.EMPTY_SET;
		else {
			IntIterator iter = cardinalities.iterator();
			int min, max, cardinality = iter.nextInt();
			min = max = cardinality;
			while (iter.hasNext()) {
				cardinality = iter.nextInt();
				min = Math.min(cardinality, min);
				max = Math.max(cardinality, max);
			}
			return new NaturalNumberInterval(min, max);
		}
	}
	
	public int getCardinality() {
		return this.cardinality;
	}
	
	@Override
	public String toString() {
		return this.countsPerNumber.toString();
	}

	/**
	 * Sums up each counted number times its count.
	 */
	public int getSum() {
		int result = 0;
		for (Int2IntMap.Entry countedCardinality : this.countsPerNumber.int2IntEntrySet()) 
			result += countedCardinality.getIntKey() * countedCardinality.getIntValue();
		return result;
	}
}
