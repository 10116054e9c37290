/*
 * Base for metrics that compute the same statistic on source and target columns: one operator type
 * serves both sides, and each side concludes with the same SymmetricColumnStatistic. Comparing two
 * statistics delegates to calculateFitValue and wraps the fit, together with this statistic's
 * relevance, into a DefaultResult.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

public abstract class AbstractSymmetricValueFitMetric extends AbstractValueFitMetric {

	public AbstractSymmetricValueFitMetric(Datatype.GeneralType... supportedTypes) {
		super(supportedTypes);
	}

	@Override
	public SourceOperator createSourceOperator() {
		return createOperator();
	}

	@Override
	public TargetOperator createTargetOperator() {
		return createOperator();
	}
	
	protected abstract SymmetricOperator createOperator();
	
	public static abstract class SymmetricOperator implements SourceOperator, TargetOperator {

		@Override
		public SourceColumnStatistic concludeSourceResult() {
			return concludeResult();
		}

		@Override
		public TargetColumnStatistic concludeTargetResult() {
			return concludeResult();
		}

		protected abstract SymmetricColumnStatistic concludeResult();
		
	}
	
	public static abstract class SymmetricColumnStatistic extends DefaultColumnStatistic implements SourceColumnStatistic, TargetColumnStatistic {

		private double relevance;

		public SymmetricColumnStatistic(
				Class<? extends ValueFitMetric> metricClass,
				double relevance) {
			super(metricClass);
			this.relevance = relevance;
		}

		@Override
		public Result compare(SourceColumnStatistic otherResult) {
			double fitValue = calculateFitValue(otherResult);
			// The relevance comes from this statistic, not from otherResult, so the side compare
			// is called on decides the weight; a NaN fit yields an invalid result with relevance
			// 0.
			return new DefaultResult(fitValue, getRelevance(), getMetricClass());
		}

		@Override
		public double getRelevance() {
			return relevance;
		}
		
		protected abstract double calculateFitValue(SourceColumnStatistic otherResult);
		
	}
}
