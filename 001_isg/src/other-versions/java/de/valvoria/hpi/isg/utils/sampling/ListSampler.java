package de.valvoria.hpi.isg.utils.sampling;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random sampler that picks elements from a list without repetition.
 *
 */
public class ListSampler {

	/**
	 * Create a list of {@code size} elements (without repetition) of the {@code input} list.
	 * If the input has fewer than {@code size} elements, a copy of the whole input is returned.
	 * 
	 * @param input
	 *            is a {@link List} of elements to be sampled from
	 * @param size
	 *            is the size of the new list of elements
	 * @return a new {@link List} containing the sampled elements
	 */
	public static <T> List<T> sample(List<T> input, int size) {

		// When size equals the input size, sampling still runs and ends only after every index has
		// been drawn.
		if (input.size() < size) {
			return new ArrayList<T>(input);
		}

		final Random random = new Random();

		final IntSet rows = new IntOpenHashSet(size);
		// Repeated indexes are absorbed by the set. The check above keeps size ≤ input.size(), so
		// the loop always ends.
		while (rows.size() < size) {
			int row = random.nextInt(input.size());
			rows.add(row);
		}

		List<T> sample = new ArrayList<>(size);
		// Output order follows the hash set's iteration, not the input or draw order.
		for (IntIterator i = rows.iterator(); i.hasNext();) {
			int row = i.nextInt();
			sample.add(input.get(row));
		}
		return sample;
	}
}
