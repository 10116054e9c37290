/*
 * Compares string columns by the distribution of their value lengths. The operator adds up lengths
 * and squared lengths, weighted by each distinct value's count and skipping null and empty values.
 * Concluding yields the mean, the variance and a relevance that is high when lengths vary little.
 * The fit scores the other side's mean by its density under a normal distribution built from this
 * side.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.logging.log4j.LogManager;

public class AverageStringLengthMetric extends AbstractSymmetricValueFitMetric {

	public AverageStringLengthMetric() {
		super(Datatype.GeneralType.STRING);
	}

	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends SymmetricOperator {

		private long cummulatedLength;
		private long numValues;
		private long squareLength;

		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
	
			// Pick up the current value.
			String value = columnIterator.getValueAsString();
			int count = columnIterator.getValueCount();
			
			// If the value is null, there's nothing to do.
			if (value == null || value.isEmpty()) {
				return;
			}
	
			// Add the current value to the computation.
			cummulatedLength += value.length() * count;
			squareLength += (long) value.length() * value.length() * count;
			numValues += count;
		}
	
		@Override
		public AverageStringLengthMetric.ColumnStatistic concludeResult() {
			double averageLength;
			double variance;
			double relevance = 0;
			if (numValues == 0) {
				averageLength = Double.NaN;
				variance = Double.NaN;
				relevance = 0;
			} else {
				averageLength = (double) cummulatedLength / (double) numValues;
				// Variance is the mean of squares minus the square of the mean. For example, "ab"
				// twice and "abcd" once give sum 8, squares 24 and n 3, so the mean is 2.667 and
				// the variance 8 - 7.111 = 0.889.
				variance = (double) squareLength / (double) numValues - averageLength * averageLength;
				
				if (averageLength == 0) {
					relevance = 0;
				} else {
					double stDev = Math.sqrt(variance);
					// One minus the coefficient of variation, clamped to [0, 1], then
					// square-rooted. In the example, 0.943 / 2.667 = 0.354, so relevance is
					// sqrt(0.646) = 0.804; a column whose spread reaches its mean gets 0.
					relevance = Math.sqrt(AbstractValueFitMetric.correctFitValue(1 - stDev / averageLength));
					
					LogManager.getRootLogger().debug("Average: {}, Standard Deviation: {}, Relevance: {}.", averageLength, stDev, relevance);
				}
			}
	
			return new AverageStringLengthMetric.ColumnStatistic(averageLength, variance, relevance);
		}

	}

	public static class ColumnStatistic extends SymmetricColumnStatistic {

		private double averageLength;
		private double variance;

		public ColumnStatistic(double averageLength, double variance, double relevance) {
			super(AverageStringLengthMetric.class, relevance);
			this.averageLength = averageLength;
			this.variance = variance;
		}

		/**
		 * Compute a quotient of the density, plugging in each set of statistical moments to give a scaled view of how
		 * good one fits to the other.
		 */
		@Override
		public double calculateFitValue(
				SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof AverageStringLengthMetric.ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare average string length result with " + otherResult + ".");
			}
	
			ColumnStatistic other = (ColumnStatistic) otherResult;
	
			if (variance > 0) {
				NormalDistribution distribution = new NormalDistribution(averageLength,
						Math.sqrt(variance));
	
				// The ratio equals exp(-d²/(2·variance)), where d is the distance between the
				// means, so it is 1 for equal means and falls toward 0; with variance 0.889, a
				// distance of 1 gives about 0.57.
				return distribution.density(other.averageLength)
						/ distribution.density(averageLength);
			} else {
				// Zero spread accepts only exactly equal means. An empty column has NaN statistics
				// and lands here too; since NaN equals nothing, it scores 0.
				return other.averageLength == averageLength ? 1 : 0;
			}
	
		}

		@Override
		public String toString() {
			return "Result [averageLength=" + averageLength + ", stDev=" + Math.sqrt(variance) + "]";
		}
	}

}
