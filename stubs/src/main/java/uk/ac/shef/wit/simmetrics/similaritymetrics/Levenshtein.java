/*
 * Replacement for the old SimMetrics class of the same name, which no package registry serves.
 * It hands the work to the Levenshtein metric of simmetrics-core.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

/**
 * Normalised Levenshtein similarity: 1 minus the edit distance divided by the length of the longer
 * string.
 */
public class Levenshtein extends AbstractStringMetric {

    private final org.simmetrics.metrics.Levenshtein metric = new org.simmetrics.metrics.Levenshtein();

    @Override
    public float getSimilarity(String string1, String string2) {
        return this.metric.compare(string1, string2);
    }
}
