package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.logging.log4j.LogManager;

/**
 * Calculates the average string length found in a data set, the corresponding standard deviation and uses them to build a normal distribution.
 * The fit value is the density in the sample population.
 *
 */
public class AverageStringLengthMetric extends AbstractSymmetricValueFitMetric {


	public AverageStringLengthMetric() {
		super(Datatype.GeneralType.STRING);
	}
	

	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends SymmetricOperator{
		
		private long cummulatedLength = 0;
		private long squareLength = 0;
		private long numValues = 0;

		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			String value = columnIterator.getValueAsString();
			int count = columnIterator.getValueCount();
			// Null and empty strings are left out of both the average and the variance.
			if(value != null && !value.isEmpty()){
				this.cummulatedLength += value.length()*count;
				// The cast to long is applied before the multiplications so the squared length
				// times the count is computed in long arithmetic.
				this.squareLength += (long) value.length()*value.length()*count;
				this.numValues += count;
			}
		}

		@Override
		public ColumnStatistic concludeResult() {
			
			double averageLength, variance, relevance = 0;
			if(numValues == 0){
				averageLength = Double.NaN;
				variance = Double.NaN;
				relevance = 0;
			} else{
				averageLength = (double) this.cummulatedLength/this.numValues;
				// Variance is E[x^2] - E[x]^2; lengths 2 and 4 give 20/2 - 3*3 = 1.
				variance = (double) this.squareLength/this.numValues - averageLength * averageLength;
				// If average length is 0, then relevance will be NaN -> leave at 0. 
				if(averageLength == 0) {
					relevance = 0;
				} else {
					double stDev = Math.sqrt(variance);
	 				/* The smaller the length deviation relative to the average length,
	 				 * the more significant is the average length.
	 				 */
					relevance = Math.sqrt(correctFitValue(1d-(stDev/averageLength)));
					LogManager.getRootLogger().debug("Average: {}, Standard Deviation: {}, Relevance: {}.", averageLength, stDev, relevance);
				}
			}
			return new ColumnStatistic(averageLength, variance, relevance);
		}
	}

	/**
	 * Contains the <code>average</code> and <code>relevance</code> results. The <code>relevance</code> of the result gives information on how
	 * relevant these results are.
	 * <p/>
	 * Two instances of {@link ColumnStatistic} can be compared by a normal
	 * distribution defined by the standard deviation. The probability distance
	 * becomes the result.
	 * <p/>
	 * This double value has to be constrained to the interval from 0 to 1 by
	 * the return value to be valid.
	 * 
	 */
	public static class ColumnStatistic extends SymmetricColumnStatistic {
		private double averageLength, variance;

		public ColumnStatistic(double averageLength, double variance, double relevance) {
			super(AverageStringLengthMetric.class, relevance);
			this.averageLength = averageLength;
			this.variance = variance;
		}

		@Override
		public double calculateFitValue(SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic))
				throw new IllegalArgumentException("Cannot compare average string length result with " + otherResult
						+ ".");
			ColumnStatistic other = (ColumnStatistic) otherResult;
	
			// If there is no variance, we cannot define a normal distribution.
			if (variance > 0) {
				NormalDistribution distribution = new NormalDistribution(averageLength, Math.sqrt(variance));
				// The density is divided by the peak density, so equal averages give 1 and the
				// value falls off with distance in standard deviations of this column only, making
				// the result depend on which side is compared.
				return distribution.density(other.averageLength)/ distribution.density(averageLength);
			} else {
				// With zero variance only an exactly equal average fits; NaN averages from empty
				// columns never equal anything and give 0.
				return other.averageLength == averageLength ? 1 : 0;
			}
		}
	
		@Override
		public String toString() {
			return "Result [averageLength=" + averageLength + ", stDev=" + Math.sqrt(variance) + "]";
		}
	}
}
