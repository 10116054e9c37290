/*
 * Builds a histogram of integer values, grouped into buckets by signed bit length, and scores two
 * columns by how far their bucket frequencies overlap. An Operator counts weighted values per
 * bucket in update. Then concludeResult turns the counts into frequencies and a relevance, and the
 * ColumnStatistic compares itself with another through calculateFitValue.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import it.unimi.dsi.fastutil.ints.Int2DoubleAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.Int2IntAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

/**
 * Compares the frequency of the binary orders of magnitude (signed bit lengths) of values in two columns.
 *
 */
public class ExponentialHistogramMetric extends AbstractSymmetricValueFitMetric {

	public ExponentialHistogramMetric() {
		super(Datatype.GeneralType.INTEGER);
	}

	@Override
	protected ExponentialHistogramMetric.Operator createOperator() {
		return new ExponentialHistogramMetric.Operator();
	}

	public static class Operator extends SymmetricOperator {

		/**
		 * Maps each bucket key to its weighted count; sum is the total weight of all counted
		 * values and serves as the divisor for the frequencies.
		 */
		private Int2IntMap histogram = new Int2IntAVLTreeMap();
		private int sum = 0;
		
		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			int count = columnIterator.getValueCount();
			int value = columnIterator.getValueAsInt();
			// Only values the iterator reports as neither null nor invalid are counted, each
			// adding its occurrence count.
			if(!columnIterator.wasNull() && columnIterator.wasValid()) {
				int key = this.calculateHistogramKey(value);
				int oldCount = this.histogram.get(key);
				this.histogram.put(key, oldCount + count);
				sum += count;
			}
		}

		/**
		 * A non-negative value maps to its bit length (0 to 0, 1 to 1, 5 to 3, 8 to 4). A negative
		 * value maps to the negated bit length of its magnitude (-5 to -3). Integer.MIN_VALUE
		 * negates to itself, has no leading zeros and so lands in bucket -32.
		 */
		private int calculateHistogramKey(int value) {
			if(value >= 0) {
				int leadingZeros = Integer.numberOfLeadingZeros(value);
				return 32 - leadingZeros;
			} else {
				int leadingZeros = Integer.numberOfLeadingZeros(-value);
				return leadingZeros - 32;
			}
		}


		@Override
		public ExponentialHistogramMetric.ColumnStatistic concludeResult() {
			Int2DoubleMap frequencies = new Int2DoubleAVLTreeMap();
			double squareSum = 0;
			for(Int2IntMap.Entry histogramEntry : this.histogram.int2IntEntrySet()) {
				double frequency = (double) histogramEntry.getIntValue() / this.sum;
				frequencies.put(histogramEntry.getIntKey(), frequency);
				squareSum += frequency * frequency;
			}
			
			double relevance = 0;
			// Relevance is the root mean square of the frequencies. Four equally filled buckets
			// give sqrt(0.25/4) = 0.25, which is doubled to 0.5 before correctFitValue.
			if(!frequencies.isEmpty()){
				/* Compared to a entry with a single occurrence, the relevance must not be
				 * to big if many entries are present. 
				 */
				relevance = Math.sqrt(squareSum/frequencies.size());
			}
			// Boost the relevance.
			relevance = correctFitValue(relevance*2);
			LogManager.getRootLogger().debug("Entries: {}, relevance: {}.", frequencies.size(), relevance);
			return new ExponentialHistogramMetric.ColumnStatistic(frequencies, relevance);
		}
		
	}

	/**
	 * Container with the frequency of the histogram buckets in this column.
	 */
	public static class ColumnStatistic extends SymmetricColumnStatistic {

		private Int2DoubleMap frequencies;

		public ColumnStatistic(Int2DoubleMap frequencies, double relevance) {
			super(ExponentialHistogramMetric.class, relevance);
			this.frequencies = frequencies;
		}

		@Override
		public double calculateFitValue(SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ExponentialHistogramMetric.ColumnStatistic))
				throw new IllegalArgumentException("Cannot compare frequencies with " + otherResult + ".");
			ExponentialHistogramMetric.ColumnStatistic other = (ExponentialHistogramMetric.ColumnStatistic) otherResult;
			
			// Two empty histograms fit perfectly; if only one is empty, the sum below stays 0.
			if(this.frequencies.isEmpty() && other.frequencies.isEmpty()) {
				return 1d;
			}
			
			double intersect = 0;
			for(Int2DoubleMap.Entry entry : this.frequencies.int2DoubleEntrySet()) {
				int key = entry.getIntKey();
				double thisFrequency = entry.getDoubleValue();
				double otherFrequency = other.frequencies.get(key);
				// Absent keys read as 0, so this is the overlap of the two histograms: {1: 0.5, 2:
				// 0.5} against {2: 1.0} gives 0 + 0.5 = 0.5. Keys found only in the other map
				// would add min(0, x) = 0, so skipping them changes nothing.
				intersect += Math.min(thisFrequency, otherFrequency);
			}
			return intersect;
		}

		@Override
		public String toString() {
			return "Result [" + frequencies + "]";
		}
	}
}
