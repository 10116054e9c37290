package de.valvoria.hpi.isg.utils.sampling;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The class can be used to sample for a given {@link List}.
 *
 */
public class ListSampler {

  /**
   * Samples from the given {@code input} uniformly among the elements. The method produces unique list elements, i.e.,
   * every element is sampled at most once.
   *
   * @param <T>
   *        is the type of elements in the {@link List} to sample from
   * @param input
   *        is the {@link List} to sample from
   * @param size
   *        is the number of elements to sample
   * @return a sample {@link List}
   */
  public static <T> List<T> sample(List<T> input, int size) {
    // With fewer elements than requested, this returns a copy of the whole input in its original
    // order. An equal size still goes through the drawing loop.
    if (input.size() < size) {
      return new ArrayList<>(input);
    }
    Random random = new Random();
    IntSet chosenIndeces = new IntOpenHashSet(size);
    // Repeated indices are drawn again until size distinct ones exist. The number of draws grows
    // as size approaches input.size().
    while (chosenIndeces.size() < size) {
      chosenIndeces.add(random.nextInt(input.size()));
    }
    List<T> result = new ArrayList<>(size);
    // The result follows hash set iteration order, not input order.
    for (IntIterator i = chosenIndeces.iterator(); i.hasNext();) {
      result.add(input.get(i.nextInt()));
    }
    return result;
  }
}
