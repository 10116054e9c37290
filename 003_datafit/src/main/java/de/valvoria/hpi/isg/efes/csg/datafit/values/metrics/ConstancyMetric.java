package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

/**
 * Compares columns by the constancy of their values.
 */
public class ConstancyMetric extends AbstractSymmetricValueFitMetric { 

	public ConstancyMetric() {
		super();
	}

	@Override
	protected Operator createOperator() {
		return new Operator();
	}
	
	@Override
	public boolean isApplicableFor(Datatype.GeneralType type) {
		return true;
	}

	public static class Operator extends SymmetricOperator {

		private int numValues;
		private double unnormalizedConstancy;
	
		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
	
			// Pick up the current value and count.
	
			// The value is read first, so that wasNull tells of this value and not the one read before.
			if (columnIterator.getValueAsString() != null && !columnIterator.wasNull()) {
				int count = columnIterator.getValueCount();
				numValues += count;
				// Each group adds c·ln c. A group of count 1 adds 0.
				unnormalizedConstancy += count * Math.log(count);
			}
		}
	
		@Override
		public ConstancyMetric.ColumnStatistic concludeResult() {
	
			// 0 or 1 values give a neutral 0.5, which avoids dividing by n·ln n = 0.
			if (numValues == 0 || numValues == 1) {
				return new ConstancyMetric.ColumnStatistic(0.5);
			}
	
			// Normalize the constancy by the number of values.
			return new ConstancyMetric.ColumnStatistic(unnormalizedConstancy / (numValues * Math.log(numValues)));
		}
	}

	public static class ColumnStatistic extends SymmetricColumnStatistic {

		private double constancy;

		public ColumnStatistic(double constancyResult) {
			super(ConstancyMetric.class, 1);
			constancy = constancyResult;
		}

		@Override
		public double calculateFitValue(
				SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ConstancyMetric.ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare constancy with " + otherResult + ".");
			}
	
			ColumnStatistic other = (ColumnStatistic) otherResult;
	
			return 1 - Math.abs(constancy - other.constancy);
		}

		public double getConstancy() {
			return constancy;
		}

		@Override
		public String toString() {
			return "Result [constancy=" + constancy + "]";
		}
		
	}

}
