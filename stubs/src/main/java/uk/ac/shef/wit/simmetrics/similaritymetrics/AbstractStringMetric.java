/*
 * Replacement for the old SimMetrics class of the same name, which no package registry serves.
 * It holds only what this program calls.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

/**
 * A similarity measure over two strings.
 */
public abstract class AbstractStringMetric {

    /**
     * @return the similarity of the two strings, from 0 (nothing alike) to 1 (equal)
     */
    public abstract float getSimilarity(String string1, String string2);
}
