/*
 * Builds a histogram of an integer column, grouping values into buckets by bit length and sign,
 * and compares two such histograms. Operator.update adds each row's count to its bucket and to a
 * running total, and skips null or invalid values. concludeResult turns the counts into relative
 * frequencies and a relevance score. ColumnStatistic.calculateFitValue measures how much two
 * frequency maps overlap.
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

public class ExponentialHistogramMetric extends AbstractSymmetricValueFitMetric {


	public ExponentialHistogramMetric() {
		super(Datatype.GeneralType.INTEGER);
	}
	
	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends AbstractSymmetricValueFitMetric.SymmetricOperator {
		
		/**
		 * Maps each bucket key to its summed row counts. The AVL tree keeps the keys sorted in
		 * ascending order.
		 */
		private Int2IntMap histogram = new Int2IntAVLTreeMap();
		private int sum = 0;

		public Operator() {
			super();
		}

		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			int count = columnIterator.getValueCount();

			int value = columnIterator.getValueAsInt();
			if (columnIterator.wasNull() || !columnIterator.wasValid()) {
				return;
			}
			
			int key = calculateHistogramKey(value);
			
			// A missing key reads as the map's default return value, 0 unless changed, so a new
			// bucket starts from zero.
			int oldCount = this.histogram.get(key);
			this.histogram.put(key, oldCount + count);
			this.sum += count;
		}

		/**
		 * Buckets by bit length: positive values map to their bit length, negative values to the negated bit length
		 * of their absolute value.
		 */
		private int calculateHistogramKey(int value) {
			
			// For example, 5 (binary 101) has 29 leading zeros and gets key 3. The value 0 gets
			// key 0, and -5 gets key -3. Integer.MIN_VALUE negates to itself and gets key -32.
			if (value >= 0) {
				int leadingZeros = Integer.numberOfLeadingZeros(value);
				return 32 - leadingZeros;
			} else {
				int leadingZeros = Integer.numberOfLeadingZeros(-value);
				return leadingZeros - 32;
			}
		}

		@Override
		public ColumnStatistic concludeResult() {
			Int2DoubleMap map = new Int2DoubleAVLTreeMap();
			double squareSum = 0;
			
			for (Int2IntMap.Entry histogramEntry : this.histogram.int2IntEntrySet()) {
				double frequency = (double) histogramEntry.getIntValue();
				frequency /= this.sum;
				map.put(histogramEntry.getIntKey(), frequency);
				squareSum += frequency * frequency;
			}
			
			double relevance = 0;
			if (!map.isEmpty()) {
				// This is the root mean square of the frequencies, so it is highest when few
				// buckets hold all the values. Four equal buckets of 0.25 give sqrt(0.25 / 4) =
				// 0.25, which is doubled to 0.5 below. An empty map keeps 0.
				relevance = Math.sqrt(squareSum / map.size());
			}
			relevance = AbstractValueFitMetric.correctFitValue(relevance * 2);
			LogManager.getRootLogger().debug("Entries: {}, relevance: {}.", map.size(), relevance);
			return new ColumnStatistic(map, relevance);
		}

	}

	public static class ColumnStatistic extends AbstractSymmetricValueFitMetric.SymmetricColumnStatistic {

		private Int2DoubleMap frequencies;

		public ColumnStatistic(Int2DoubleMap frequencies, double relevance) {
			super(ExponentialHistogramMetric.class, relevance);
			this.frequencies = frequencies;
		}

		@Override
		public double calculateFitValue(ValueFitMetric.SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare frequencies with " + otherResult + ".");
			}

			ColumnStatistic other = (ColumnStatistic) otherResult;

			// If only one side is empty, the loop below adds nothing but zeros and returns 0.
			if (this.frequencies.isEmpty() && other.frequencies.isEmpty()) {
				return 1;
			}
			
			double intersect = 0;
			// Histogram intersection: keys missing from the other map read as 0, so the sum is
			// symmetric. {1:0.5, 2:0.5} against {1:0.5, 2:0.25, 3:0.25} gives 0.5 + 0.25 = 0.75.
			for (Int2DoubleMap.Entry entry : this.frequencies.int2DoubleEntrySet()) {
				int key = entry.getIntKey();
				double thisFrequency = entry.getDoubleValue();
				double otherFrequency = other.frequencies.get(key);
				intersect += Math.min(thisFrequency, otherFrequency);
			}
			return intersect;
		}

		public String toString() {
			return "Result [" + frequencies + "]";
		}

	}


}
