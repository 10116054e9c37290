package de.valvoria.hpi.isg.efes.csg.util;

/**
 * A partial order on a set of known values.
 */
public interface PartialOrder<Element> {

    /**
     * The four outcomes cover every pair. UNORDERED means the two elements cannot be compared, so
     * an order may return it for elements that are not equal.
     */
    public static enum Type {
        /**
         * Indicates that <code>A < B</code>.
         */
        SMALLER,

        /**
         * Indicates that <code>A > B</code>.
         */
        GREATER,

        /**
         * Indicates that <code>A = B</code>.
         */
        EQUAL,

        /**
         * Indicates that <code>A und B</code> cannot be compared.
         */
        UNORDERED,
    }

    /**
     * Compares two elements of the order and returns the type
     * of relation (see {@link PartialOrder.Type}).
     * 
     * @param a is the first element to compare
     * @param b is the second element to compare
     * @return the {@link Type}
     */
    Type compare(Element a, Element b);
}
