/*
 * Combinatorial list helpers. Permutations come from recursive backtracking, and powerSet recurses
 * on the tail. getAllSublists builds order-preserving selections by permuting a boolean mask and
 * dropping duplicate masks.
 */
package de.valvoria.hpi.isg.utils.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class Permutations {

	public static <T> List<List<T>> generateAllPermutations(List<T> list) {
		if (list == null) {
			throw new IllegalArgumentException();
		}
		List<List<T>> permutations = new ArrayList<>();
		List<T> prefix = new ArrayList<>();
		List<T> openElements = new ArrayList<>(list);
		generateAllPermutationsAux(prefix, openElements, permutations);
		return permutations;
	}

	private static <T> void generateAllPermutationsAux(List<T> prefix, List<T> openElements,
			List<List<T>> permutationStore) {
		if (openElements.isEmpty()) {
			// Copies the prefix, because backtracking keeps mutating the same prefix list.
			permutationStore.add(new ArrayList<T>(prefix));
			return;

		} else {
			for (int i = 0; i < openElements.size(); i++) {
				// Rotates the open list: take the head, recurse, then append it at the tail, so
				// after size rounds each element has led once and the list is back in its start
				// order. Equal input elements give equal permutations.
				T selectedElement = openElements.remove(0);
				prefix.add(selectedElement);
				generateAllPermutationsAux(prefix, openElements, permutationStore);
				prefix.remove(prefix.size() - 1);
				openElements.add(selectedElement);
			}
		}
	}

	public static <T> Collection<List<T>> powerSet(List<T> originalSet) {
		Collection<List<T>> sets = new ArrayList<>();
		if (originalSet.isEmpty()) {
			// The base case returns an immutable singleton that holds an immutable empty list.
			return Collections.singleton(Collections.<T> emptyList());
		}
		T head = originalSet.get(0);
		List<T> rest = originalSet.subList(1, originalSet.size());
		// Each subset of the tail is emitted with and without head, so the count doubles: [a, b]
		// gives [a, b], [b], [a], [].
		for (List<T> set : powerSet(rest)) {
			List<T> newSet = new ArrayList<>();
			newSet.add(head);
			newSet.addAll(set);
			sets.add(newSet);
			sets.add(set);
		}
		return sets;
	}

	public static <T> List<List<T>> getAllSublists(List<T> list) {
		List<List<T>> sublists = new ArrayList<List<T>>();

		// Starts at length 1, so the empty sublist is excluded and n elements give 2^n - 1
		// sublists.
		for (int length = 1; length <= list.size(); length++) {
			sublists.addAll(getAllSublists(list, length));
		}

		return sublists;
	}

	public static <T> List<List<T>> getAllSublists(List<T> list, int length) {
		List<List<T>> sublists = new ArrayList<>();
		// Starts with length true flags and then false flags; each distinct permutation of the flags
		// picks the elements, keeping their original order.
		List<Boolean> isSubsetTemplate = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			isSubsetTemplate.add(i < length);
		}
		// The LinkedHashSet collapses the n! mask permutations to the C(n, length) distinct ones,
		// in first-seen order; three elements and length 2 go from 6 down to 3. A length of 0
		// yields one empty sublist.
		for (List<Boolean> isSubsetPermutation : new LinkedHashSet<>(generateAllPermutations(isSubsetTemplate))) {
			List<T> sublist = new ArrayList<>(length);
			int index = 0;
			for (Boolean isSubset : isSubsetPermutation) {
				if (isSubset) {
					sublist.add(list.get(index));
				}
				index++;
			}
			sublists.add(sublist);
		}
		return sublists;
	}
}
