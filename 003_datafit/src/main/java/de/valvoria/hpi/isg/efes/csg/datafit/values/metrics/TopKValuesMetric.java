/*
 * Describes a column by its k most frequent non-empty values and their shares of all counted
 * values, for any general type. The operator keeps a list sorted by descending count and capped at
 * k while counts stream in. concludeResult turns that list into frequencies, with their sum as
 * relevance. The fit of two statistics is the summed minimum frequency of the values they share.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.utils.util.Strings;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopKValuesMetric extends AbstractSymmetricValueFitMetric {

    private static final int DEFAULT_K = 10;

    private int k;

    public TopKValuesMetric() {
        this(DEFAULT_K);
    }

    /**
     * k bounds the list each operator keeps; with k of 0 or less nothing is ever kept.
     */
    public TopKValuesMetric(final int k) {
        super();
        this.k = k;
    }

    @Override
    public boolean isApplicableFor(final Datatype.GeneralType type) {
        return true;
    }

    @Override
    protected Operator createOperator() {
        return new Operator(this.k);
    }

    public static class Operator extends SymmetricOperator {

        private int k;

        /**
         * Sorted by count, highest first, and never longer than k.
         */
        private List<ValueCount> valueCounts = new ArrayList<>();
        /**
         * Includes values that did not make it into the top k, so frequencies are shares of every
         * usable value.
         */
        private int overallCount = 0;

        public Operator(final int k) {
            this.k = k;
        }

        @Override
        public void update(final ColumnIterator columnIterator) throws SQLException {
            final String value = columnIterator.getValueAsString();
            final int count = columnIterator.getValueCount();

            if (value == null || value.isEmpty() || !columnIterator.wasValid()) {
                return;
            }

            // Neglect the values if there are already k values with higher counts.
            this.overallCount += count;
            int index = -1;
            // Scans from the end for the last entry with at least this count, and the insertion
            // point lies just after it, so among equal counts the earlier value stays ahead.
            // Example with k = 3 and counts [9, 5, 2]: a new 5 gets index 2 and pushes out the 2;
            // a new 1 gets index 3 and is dropped.
            for (index = this.valueCounts.size() - 1; index >= 0; index--) {
                final ValueCount oldValueCount = this.valueCounts.get(index);
                if (oldValueCount.getCount() >= count) {
                    break;
                }
            }
            index++;
            // Trimming to k - 1 entries first keeps the length at k after the insert; index stays
            // within the trimmed size because index < k.
            if (index < this.k) {
                while (this.valueCounts.size() >= this.k) this.valueCounts.remove(this.valueCounts.size() - 1);
                this.valueCounts.add(index, new ValueCount(value, count));
            }
        }

        @Override
        public ColumnStatistic concludeResult() {
            final Object2DoubleMap<String> valueFrequencies = new Object2DoubleOpenHashMap<>();
            double overallFrequencies = 0d;
            for (final ValueCount valueCount : this.valueCounts) {
                // Divides by overallCount, not by the kept counts, so the frequencies add up to
                // the share the top k cover.
                final double frequency = (double) valueCount.getCount() / this.overallCount;
                valueFrequencies.put(valueCount.getValue(), frequency);
                // Makes a value absent here read as 0 when calculateFitValue looks it up in this
                // statistic.
                valueFrequencies.defaultReturnValue(0d);
                overallFrequencies += frequency;
            }

            // Relevance is that covered share, 1 only when the kept values account for every
            // counted value.
            return new ColumnStatistic(valueFrequencies, overallFrequencies);
        }

    }

    public static class ColumnStatistic extends SymmetricColumnStatistic {

        private Object2DoubleMap<String> topWordFrequencies;

        public ColumnStatistic(final Object2DoubleMap<String> wordFrequencies, final double relevance) {
            super(TopKValuesMetric.class, relevance);
            this.topWordFrequencies = wordFrequencies;
        }

        /**
         * Sums min(this, other) over this side's top values; values missing on the other side
         * count 0, so only values in both lists add. Example: {A: 0.5, B: 0.2} against {A: 0.3, C:
         * 0.4} gives 0.3. Throws IllegalArgumentException for a statistic of another metric, and
         * returns the sum without correctFitValue.
         */
        @Override
        public double calculateFitValue(final SourceColumnStatistic otherResult) {
            if (!(otherResult instanceof TopKValuesMetric.ColumnStatistic)) {
                throw new IllegalArgumentException("Cannot compare character frequencies with " + otherResult + ".");
            }
            final TopKValuesMetric.ColumnStatistic other = (TopKValuesMetric.ColumnStatistic) otherResult;

            // If there are no patterns at all, both columns are likely to contain empty values. Then, they are totally similar.
            if (this.topWordFrequencies.isEmpty() && other.topWordFrequencies.isEmpty()) return 1d;

            double intersect = 0d;
            for (final Object2DoubleMap.Entry<String> entry : this.topWordFrequencies.object2DoubleEntrySet()) {
                final String word = entry.getKey();
                final double thisFrequency = entry.getDoubleValue();
                final double otherFrequency = other.topWordFrequencies.getDouble(word);
                intersect += Math.min(thisFrequency, otherFrequency);
            }

            return intersect;
        }

        @Override
        public String toString() {
            return "Result [topValues=" + Strings.limit(this.topWordFrequencies.toString(), 100) + "]";
        }

    }

    /**
     * Pairs a value with its count for the operator's sorted list.
     */
    public static class ValueCount {

        private String value;
        private int count;

        public ValueCount(final String value, final int count) {
            this.value = value;
            this.count = count;
        }

        public String getValue() {
            return this.value;
        }

        public int getCount() {
            return this.count;
        }

        @Override
        public String toString() {
            return "[" + this.count + "x " + this.value + "]";
        }

    }

}
