/*
 * Flattens a collection of iterables into one element stream by looking one element ahead.
 * moveToNextElement skips empty inner iterables and stores the coming element in next, which
 * hasNext tests against null. The constructor primes this look-ahead, and wrapWithIterable hands
 * back this same iterator, so it supports one pass only.
 */
package de.valvoria.hpi.isg.utils.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * This iterator accesses the elements of an {@link java.lang.Iterable} of {@link java.lang.Iterable}s.
 *
 */
public class MultiLevelIterator<T extends Iterable<E>, E> implements Iterator<E> {
	
	private Iterator<T> topLevelIterator;
	private Iterator<E> subLevelIterator;
	
	private E next;
	
	public MultiLevelIterator(Collection<T> collection) {
		topLevelIterator = collection.iterator();
		 moveToNextElement();
	}
	
	private void moveToNextElement() {
		while (subLevelIterator == null && topLevelIterator.hasNext()) {
			T nextIterable = topLevelIterator.next();
			subLevelIterator = nextIterable.iterator();
			if (!subLevelIterator.hasNext()) subLevelIterator = null;
		}
		
		if (subLevelIterator != null) {
			next = subLevelIterator.next();
			// Dropping an exhausted inner iterator makes the next call advance the top level.
			if (!subLevelIterator.hasNext()) subLevelIterator = null;
		} else {
			next = null;
		}
	}

	@Override
	public boolean hasNext() {
		if (next == null) return false;
		return true;
	}

	@Override
	public E next() {
		E returnValue = next;
		moveToNextElement();
		return returnValue;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public Iterable<E> wrapWithIterable() {
		return new Iterable<E>() {

			@Override
			public Iterator<E> iterator() {
				return MultiLevelIterator.this;
			}
			
		};
	}

}
