/*
 * Keeps elements in a list ordered by a PartialOrder, so that poll returns the tail, where add
 * places an element only if it is smaller than none of those already stored. EQUAL and UNORDERED
 * results do not stop the insertion scan, so such elements keep their arrival order.
 */
package de.valvoria.hpi.isg.efes.csg.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;

public class PartialOrderQueue<Element> {

    private LinkedList<Element> store = new LinkedList<>();
    private PartialOrder<Element> order;

    /**
     * Creates a new {@link PartialOrderQueue}.
     * 
     * @param order is the order to use
     */
    public PartialOrderQueue(PartialOrder<Element> order) {
        this.order = order;
    }

    /**
     * Removes every stored element equal to e, not only the first; e must not be null.
     */
    public void remove(Element e) {
        for (Iterator<Element> i = this.store.iterator(); i.hasNext();) {
            if (e.equals(i.next())) {
                i.remove();
            }
        }
    }

    /**
     * Example: with store [a, b] and e SMALLER only than b, e goes to index 1, giving [a, e, b];
     * if no comparison yields SMALLER, e is appended.
     */
    public void add(Element e) {
        int targetIndex = 0;

        for (Element existingElement : this.store) {
            PartialOrder.Type ordering = this.order.compare(e, existingElement);

            if (ordering == PartialOrder.Type.SMALLER) {
                break;
            }

            // Otherwise, we might still compare inverse to the next element.
            ++targetIndex;
        }

        this.store.add(targetIndex, e);
    }

    public void addAll(Collection<Element> collection) {
        for (Element e : collection)
            this.add(e);
    }

    public Element poll() {
        // Takes from the end of the list and returns null when the queue is empty.
        return this.store.pollLast();
    }

    public boolean isEmpty() {
        return this.store.isEmpty();
    }

    public void clear() {
        this.store.clear();
    }

    public void retainSmallest() {
        for (int i = 0; i < this.store.size() - 1; i++) {
            Element baseElement = this.store.get(i);

            // For each base element, drops every later element it is SMALLER than; j advances only
            // when nothing was removed, because a removal shifts the next element into index j.
            for (int j = i + 1; j < this.store.size();) {
                Element checkedElement = this.store.get(j);
                if (this.order.compare(baseElement, checkedElement) == PartialOrder.Type.SMALLER) {
                    LogManager.getLogger().debug("Removing {} in favor of {}",
                            checkedElement,
                            baseElement);
                    this.store.remove(j);
                } else
                    j++;
            }
        }
    }

    public List<Element> toList() {
        return new ArrayList<>(this.store);
    }

}
