/*
 * Computes the count-weighted mean and standard deviation of an integer column, and compares two
 * columns by how far apart their means lie relative to their spread. Operator.update accumulates
 * the number of values, their sum and their sum of squares, and skips null or invalid values.
 * concludeResult derives the mean, variance and relevance. ColumnStatistic keeps the mean and
 * standard deviation for the comparison.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.math.BigInteger;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

/**
 * Calculates the mean value of a value set.
 *
 */
public class MeanValueMetric extends AbstractSymmetricValueFitMetric {

	public MeanValueMetric() {
		super(Datatype.GeneralType.INTEGER);
	}

	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends AbstractSymmetricValueFitMetric.SymmetricOperator {

		private long numValues;
		/**
		 * Sums are BigInteger so that large values times large counts cannot overflow while
		 * accumulating.
		 */
		private BigInteger sum = BigInteger.ZERO;
		private BigInteger squareLength = BigInteger.ZERO;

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

			// The cast widens value before the multiplication, so value times count is done in
			// long arithmetic.
			sum = sum.add(BigInteger.valueOf((long) value*count));
			numValues += count;
			squareLength = squareLength.add( BigInteger.valueOf(value).multiply( BigInteger.valueOf(value).multiply( BigInteger.valueOf(count))));
		}

		@Override
		public ColumnStatistic concludeResult() {
			final double mean;
			final double variance;
			final double relevance;
			// With no accepted values, the mean and variance are NaN and the result carries
			// relevance 0.
			if (numValues == 0) {
				mean = Double.NaN;
				variance = Double.NaN;
				relevance = 0;
			} else {
				final double sum = this.sum.doubleValue();
				final double squareLength = this.squareLength.doubleValue();
				mean = sum / numValues;
				// Variance is the mean of the squares minus the square of the mean. Values 8 and
				// 12 give 208/2 - 100 = 4.
				variance = squareLength/numValues - mean * mean;
				// A zero mean gives relevance 0, which also avoids dividing by it below.
				if (mean == 0) {
					relevance = 0;
				} else {
					double stDev = Math.sqrt(variance);
					// For example, mean 10 and stdDev 2 give 1 - 0.2 = 0.8 before correction and
					// the square root. A negative mean is taken by its size.
					relevance = Math.sqrt(AbstractValueFitMetric.correctFitValue(1 - stDev/Math.abs(mean)));  // TODO: Relevance is borderline "only approximately 0".
					LogManager.getRootLogger().debug("Mean: {}, Standard Deviation: {}, Relevance: {}.", mean, stDev, relevance);
				}
			}
			return new ColumnStatistic(mean, variance, relevance);
		}

	}

	public static class ColumnStatistic extends AbstractSymmetricValueFitMetric.SymmetricColumnStatistic {

		private double mean;
		private double stdDev;

		public ColumnStatistic(double mean, double variance, double relevance) {
			super(MeanValueMetric.class, relevance);
			this.mean = mean;
			// Only the standard deviation is kept, and a NaN variance stays NaN.
			this.stdDev = Math.sqrt(variance);
		}

		@Override
		public double calculateFitValue(ValueFitMetric.SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic)) {
				throw new IllegalArgumentException(
						"Cannot compare average string length result with " + otherResult + ".");
			}

			ColumnStatistic other = (ColumnStatistic) otherResult;

			// Equal means fit perfectly, also without any spread. Otherwise the distance is scaled by
			// both sides' stdDevs alike: means 10 and 12 with stdDevs 2 give 1 - 2/4 = 0.5.
			double fitValue = this.mean == other.mean ? 1 : 1 - (Math.abs(this.mean - other.mean) / (this.stdDev + other.stdDev));

			// The raw value goes negative once the means lie further apart than the two stdDevs
			// combined. For example, means 10 and 20 with stdDevs 2 give 1 - 10/4 = -1.5 before
			// correction.
			return AbstractValueFitMetric.correctFitValue(fitValue);
		}

		public String toString() {
			return "Result [mean=" + this.mean + "]";
		}

	}

}
