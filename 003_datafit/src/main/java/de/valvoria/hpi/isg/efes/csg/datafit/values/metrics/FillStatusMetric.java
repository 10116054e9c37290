package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

/**
 * Gathers statistics about how much of a value set is filled.
 */
public class FillStatusMetric extends AbstractSymmetricValueFitMetric {

	/**
	 * No general type is passed; applicability is decided by isApplicableFor, which accepts every
	 * type.
	 */
	public FillStatusMetric() {
		super();
	}

	
	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	@Override
	public boolean isApplicableFor(Datatype.GeneralType generalSourceType) {
		// This property is universal.
		return true;
	}

	public static class Operator extends AbstractSymmetricValueFitMetric.SymmetricOperator {

		
		public int numNulls;
		public int columnSize;
		public int numDistinctConvertibleValues;
		public int numInconvertibleValues;
		public int numDistinctInconvertibleValues;

		public Operator() {
			super();
		}


		/**
		 * columnSize adds every occurrence, including nulls and inconvertible ones. The distinct
		 * counters add one per call, whereas the others add getValueCount.
		 */
		public void update(ColumnIterator columnIterator) throws SQLException {
			String value = columnIterator.getValueAsString();
			int count = columnIterator.getValueCount();
			this.columnSize += count;
					
			// Validity is tested first, so an inconvertible value is never counted as null.
			if (!columnIterator.isValid()) {
				this.numDistinctInconvertibleValues++;
				this.numInconvertibleValues += count;
				
			} else if (value == null || value.isEmpty()) {
				this.numNulls += count;
				
			} else {
				// Occurrences of convertible values are not summed here; getNumConvertibleValues
				// derives them.
				this.numDistinctConvertibleValues++;
			}
		}
		
		public ColumnStatistic concludeResult() {
			return new ColumnStatistic(this.numNulls, this.numInconvertibleValues, this.numDistinctInconvertibleValues, this.columnSize, this.numDistinctConvertibleValues);
		}

	}

	public static class ColumnStatistic extends AbstractSymmetricValueFitMetric.SymmetricColumnStatistic {

		private double fillStatus;
		private int numNullValues;
		private int columnSize;
		private int numInconvertibleValues;
		private int numDistinctIncovertibleValues;
		private int numDistinctConvertibleValues;

		public ColumnStatistic(int numNullValues, int numInconvertibleValues, int numDistinctInconvertibleValues,
				int columnSize, int numDistinctConvertibleValues) {
			// Relevance is always 1 for this metric.
			super(FillStatusMetric.class, 1);
			// Inconvertible values count as filled. For example, 10 values with 3 null or empty
			// give 0.7; an empty column gives 0.
			this.fillStatus = columnSize == 0 ? 0 : (double) (columnSize - numNullValues) / columnSize;
			this.numNullValues = numNullValues;
			this.numInconvertibleValues = numInconvertibleValues;
			this.numDistinctIncovertibleValues = numDistinctInconvertibleValues;
			this.numDistinctConvertibleValues = numDistinctConvertibleValues;
			this.columnSize = columnSize;
		}


		/**
		 * Compare the two statistics. This method calculates the complement of the absolute difference between
		 * the two fill status values.
		 */
		@Override
		public double calculateFitValue(ValueFitMetric.SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare fill status result with " + otherResult + ".");
			}

			ColumnStatistic other = (ColumnStatistic) otherResult;
			// For example, 0.7 against 0.4 gives 0.7; the result is the same in both directions.
			return 1 - Math.abs(this.fillStatus - other.fillStatus);
		}

		public double getFillStatus() {
			return this.fillStatus;
		}
		
		/**
		 * @return the size of the column associated with this instance
		 */
		public int getColumnSize() {
			return columnSize;
		}

		public int getNumDistinctConvertibleValues() {
			return this.numDistinctConvertibleValues;
		}
		
		/**
		 * @return the number of values in the column that were not {@code null} and that could be converted to the column type
		 */
		public int getNumConvertibleValues() {
			// For example, 10 values with 3 null and 2 inconvertible give 5.
			return this.columnSize - this.numNullValues - this.numInconvertibleValues;
		}
		
		/**
		 * @return the number of values in the column that were {@code null} or empty
		 */
		public int getNumNullValues() {
			return numNullValues;
		}
		
		public int getNumInconvertibleValues() {
			return this.numInconvertibleValues;
		}
		
		public int getNumDistinctIncovertibleValues() {
			return this.numDistinctIncovertibleValues;
		}

		public String toString() {
			return "Result [fillStatus=" + this.fillStatus + "]";
		}
		
		
	}

}
