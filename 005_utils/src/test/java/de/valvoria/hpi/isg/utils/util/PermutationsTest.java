/*
 * Tests Permutations and one MoreMath method. It checks permutation counts and contents for empty
 * and three-element lists, that sublists hold no duplicates, and a binomial coefficient whose
 * factorials overflow.
 */
package de.valvoria.hpi.isg.utils.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PermutationsTest {
	
	@Test
	public void testPermutatingEmptyList() {
		List<Integer> list = Collections.emptyList();
		// The empty list hits the base case at once, so one empty permutation is stored.
		List<List<Integer>> permutations = Permutations.generateAllPermutations(list);
		
		Assert.assertEquals(1l, permutations.size());
		Assert.assertTrue(permutations.contains(list));
	}
	
	@Test
	public void testPermutatingNonEmptyList() {
		List<Integer> list = Arrays.asList(1, 2, 3);
		List<List<Integer>> permutations = Permutations.generateAllPermutations(list);
		
		Assert.assertEquals(6l, permutations.size());
		Assert.assertTrue(permutations.contains(list));
		Assert.assertTrue(permutations.contains(Arrays.asList(1, 3, 2)));
		Assert.assertTrue(permutations.contains(Arrays.asList(2, 1, 3)));
		Assert.assertTrue(permutations.contains(Arrays.asList(2, 3, 1)));
		Assert.assertTrue(permutations.contains(Arrays.asList(3, 1, 2)));
		Assert.assertTrue(permutations.contains(Arrays.asList(3, 2, 1)));
	}

	@Test
	public void testAllSublists() {
		// Each of the 7 non-empty sublists comes once.
		List<List<Integer>> sublists = Permutations.getAllSublists(Arrays.asList(1, 2, 3));
		Assert.assertEquals(7, sublists.size());
		// Comparing against a HashSet shows the mask deduplication leaves no repeated sublist.
		Assert.assertEquals(7, new HashSet<>(sublists).size());
	}

	@Test
	public void testBinomialCoefficientBeyondIntFactorials() {
		// 26! overflows long, while the step-wise product peaks at 5200300 * 26.
		Assert.assertEquals(10400600L, MoreMath.binomialCoefficient(26, 13));
	}

}
