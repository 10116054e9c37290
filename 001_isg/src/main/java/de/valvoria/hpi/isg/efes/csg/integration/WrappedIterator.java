/*
 * Merges several iterators into one stream in which each element aggregates a group of related
 * heads. A priority queue holds one wrapper per non-exhausted input, and each wrapper buffers that
 * input's current element and is ordered by the subclass's compare. next takes the smallest head,
 * also takes every following queue head that shallGroup accepts with it, and combines them with
 * aggregate. It then advances each iterator it used and re-queues only those that still have an
 * element. Subclasses supply the ordering, the grouping test and the aggregation.
 */
package de.valvoria.hpi.isg.efes.csg.integration;

import it.unimi.dsi.fastutil.PriorityQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayPriorityQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WrappedIterator<E> implements Iterator<E> {
    
    /**
     * Every queued wrapper holds a loaded head, because add and next enqueue only after update
     * returns true, so first() is the smallest current head.
     */
    private PriorityQueue<IteratorWithNext> queue = new ObjectArrayPriorityQueue<>();
    
    public WrappedIterator(List<Iterator<E>> iterators) {
        for (Iterator<E> iterator : iterators) {
            this.add(iterator);
        }
    }
    
    public void add(Iterator<E> iterator) {
        IteratorWithNext iteratorWithNext = new IteratorWithNext(iterator);
        // An input that is already empty is never queued, so with only empty inputs hasNext is
        // false from the start.
        if (iteratorWithNext.update()) {
            this.queue.enqueue(iteratorWithNext);
        }
    }
    
    @Override
    public boolean hasNext() {
        return !this.queue.isEmpty();
    }
    
    @Override
    public E next() {
        List<IteratorWithNext> iteratorsWithNext = new ArrayList<>(1);
        List<E> states = new ArrayList<>(1);
        
        IteratorWithNext iteratorWithNext = this.queue.dequeue();
        E firstE = iteratorWithNext.getNext();
        states.add(firstE);
        iteratorsWithNext.add(iteratorWithNext);
        
        // Collect all further heads that belong to the same group as the first one.
        while (!this.queue.isEmpty()) {
            iteratorWithNext = this.queue.first();
            E nextE = iteratorWithNext.getNext();
            // Grouping stops at the first head that does not group with firstE; with heads 1, 1, 2
            // and equality as shallGroup, both 1s are aggregated and 2 stays queued.
            if (!this.shallGroup(firstE, nextE)) break;
            
            iteratorsWithNext.add(iteratorWithNext);
            states.add(nextE);
            this.queue.dequeue();
        }
        
        E aggregate = this.aggregate(states);
        
        // Iterators are advanced only after aggregate has used their heads, since update
        // overwrites the buffered head; re-enqueuing places each wrapper by its new head.
        for (IteratorWithNext usedIteratorWithNext : iteratorsWithNext) {
            if (usedIteratorWithNext.update()) {
                this.queue.enqueue(usedIteratorWithNext);
            }
        }
        
        return aggregate;
    }
    
    protected abstract boolean shallGroup(E first, E other);
    
    protected abstract E aggregate(List<E> states);
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    protected abstract int compare(E first, E second);
    
    private class IteratorWithNext implements Comparable<IteratorWithNext> {
        
        private Iterator<E> iterator;
        private E next;
        
        public IteratorWithNext(Iterator<E> iterator) {
            this.iterator = iterator;
        }
        
        @Override
        public int compareTo(IteratorWithNext o) {
            return WrappedIterator.this.compare(this.next, o.next);
        }
        
        public E getNext() {
            return this.next;
        }
        
        /**
         * On false the old head stays buffered, and callers drop the wrapper instead of queuing
         * it.
         */
        public boolean update() {
            if (!this.iterator.hasNext()) {
                return false;
            }
            
            this.next = this.iterator.next();
            return true;
        }
        
        @Override
        public String toString() {
            return "[next=" + next + "]";
        }
    }
}
