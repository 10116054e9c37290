package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

/**
 * Identifies the interval ranged by a value set. Compares the interval of two
 * value sets.
 *
 */
public class RangeOverlapMetric extends AbstractSymmetricValueFitMetric {

	public RangeOverlapMetric() {
		super(Datatype.GeneralType.INTEGER);
	}

	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends AbstractSymmetricValueFitMetric.SymmetricOperator {

		private int minValue;
		private int maxValue;
		/**
		 * This flag is needed because min and max start at 0, which would otherwise look like
		 * data.
		 */
		private boolean areValuesSeen = false;

		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			int value = columnIterator.getValueAsInt();
			// wasNull and wasValid refer to the value just read, so the read must come first.
			if (columnIterator.wasNull() || !columnIterator.wasValid()) {
				return;
			}

			if (!areValuesSeen) {
				maxValue = value;
				minValue = value;
				areValuesSeen = true;
			} else {
				minValue = Math.min(value, minValue);
				maxValue = Math.max(value, maxValue);
			}
		}

		@Override
		public ColumnStatistic concludeResult() {
			double relevance = 0;
			if (areValuesSeen) {
				// Relevance reflects how symmetric the range is around 0: maxDiff is the difference
				// between the absolute values of min and max.
				int absMax = Math.max(Math.abs(minValue), Math.abs(maxValue));
				// For example, min -5 and max 10 give absMax 10, maxDiff 5 and relevance 0.5; min
				// -10 and max 10 give 1; min 0 and max 10 give 0.
				int maxDiff = Math.abs (Math.abs(minValue) - Math.abs(maxValue));
				// A column whose only value is 0 gets relevance 1.
				if (absMax == 0) {
					relevance = 1;
				}else
				relevance = (double) (absMax - maxDiff) / absMax;
			}
			// Without values, min and max stay 0 and relevance stays 0.
			return new ColumnStatistic(minValue, maxValue, areValuesSeen, relevance);
		}

	}

	public static class ColumnStatistic extends AbstractSymmetricValueFitMetric.SymmetricColumnStatistic {

		private int minValue;
		private int maxValue;
		private boolean areValuesSeen;

		public ColumnStatistic(int minValue, int maxValue, boolean areValuesSeen, double relevance) {
			super(RangeOverlapMetric.class, relevance);
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.areValuesSeen = areValuesSeen;
		}

		@Override
		public double calculateFitValue(ValueFitMetric.SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare intervals with " + otherResult + ".");
			}

			ColumnStatistic other = (ColumnStatistic) otherResult;
			
			// If either side has no values, the fit is fixed at 0.5 instead of being measured.
			if (!areValuesSeen || !other.areValuesSeen ) {
				
					return 0.5;
			}
			
			// Ratio of the size of the intersection to the size of the union of both intervals.
				int s1s2Union_sizeMin = Math.min(minValue, other.minValue);
				int s1s2Intersect_sizeMin = Math.max(minValue, other.minValue);
				int s1s2Union_sizeMax = Math.max(maxValue, other.maxValue);
				int s1s2Intersect_sizeMax = Math.min(maxValue, other.maxValue);
				
				// Sizes are max - min, so a single-value range has size 0. For example, [0,10] and
				// [5,20] give an intersection of 5 and a union of 20, so 0.25; disjoint ranges
				// give 0.
				int s1s2Union = Math.max(0, s1s2Union_sizeMax - s1s2Union_sizeMin);

				int s1s2Intersect = Math.max(0, s1s2Intersect_sizeMax - s1s2Intersect_sizeMin);
				
				// A union of 0 happens only when both ranges are the same single value, which
				// is a perfect fit.
				return s1s2Union == 0 ? 1 : ((double) s1s2Intersect / s1s2Union);
		}

		public String toString() {
			return "Result [minValue=" + this.minValue + ", maxValue=" + this.maxValue + ", areValuesSeen="
					+ this.areValuesSeen + "]";
		}

	}


}
