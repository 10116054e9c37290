/*
 * Tests MultiLevelIterator through wrapWithIterable in a for-each loop. The cases cover empty
 * inner lists at the start, middle and end, inner lists that are all empty, and an empty outer
 * list. Each case expects the elements in nested order with no gaps.
 */
package de.valvoria.hpi.isg.utils.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MultiLevelIteratorTest {

	@Test
	public void testAsIterable() {
		List<List<String>> listOfLists = new ArrayList<List<String>>();
		// A leading empty list exercises the skip loop during construction.
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList("word"));
		listOfLists.add(Arrays.asList("number", "text"));
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList("not", "very", "creative"));
		listOfLists.add(Arrays.asList(new String[0]));
		// Trailing empty lists must not leave a pending element: after creative the loop exhausts
		// the top level and next becomes null.
		listOfLists.add(Arrays.asList(new String[0]));
		
		List<String> iteratedValues = new ArrayList<String>();
		for (String value : new MultiLevelIterator<List<String>, String>(listOfLists).wrapWithIterable()) {
			iteratedValues.add(value);
		}
		
		List<String> expectedValues = Arrays.asList("word", "number", "text", "not", "very", "creative");
		
		Assert.assertEquals(expectedValues, iteratedValues);
	}
	
	@Test
	public void testEmptyCollectionsOnly() {
		List<List<String>> listOfLists = new ArrayList<List<String>>();
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList(new String[0]));
		listOfLists.add(Arrays.asList(new String[0]));
		
		List<String> iteratedValues = new ArrayList<String>();
		// Every inner iterator is dropped at once, so construction leaves next null and the loop
		// body never runs.
		for (String value : new MultiLevelIterator<List<String>, String>(listOfLists).wrapWithIterable()) {
			iteratedValues.add(value);
		}
		
		Assert.assertEquals(Collections.emptyList(), iteratedValues);
	}
	
	@Test
	public void testEmptyTopLevel() {
		// The top-level iterator has nothing, so the while loop is skipped entirely.
		List<List<String>> listOfLists = Collections.emptyList();
		
		List<String> iteratedValues = new ArrayList<String>();
		for (String value : new MultiLevelIterator<List<String>, String>(listOfLists).wrapWithIterable()) {
			iteratedValues.add(value);
		}
		
		Assert.assertEquals(Collections.emptyList(), iteratedValues);
	}

}
