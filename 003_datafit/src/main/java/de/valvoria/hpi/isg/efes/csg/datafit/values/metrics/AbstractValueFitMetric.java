/*
 * Shared base for value fit metrics: a metric applies to the general data types passed to its
 * constructor, and two metric objects are equal exactly when they have the same class. The nested
 * DefaultResult checks and stores a fit value in [0, 1] with its relevance. DefaultColumnStatistic
 * carries the metric class that produced a statistic.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractValueFitMetric implements ValueFitMetric {

	protected Set<Datatype.GeneralType> supportedTypes = new HashSet<>();

	public AbstractValueFitMetric(Datatype.GeneralType... supportedTypes) {
		this.supportedTypes  = new HashSet<>(Arrays.asList(supportedTypes));
	}

	@Override
	public boolean isApplicableFor(Datatype.GeneralType type) {
		return supportedTypes.contains(type);
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public int hashCode() {
		// Hashes only the class, matching equals, so all instances of one metric class act as a
		// single key in hash sets and maps.
		return this.getClass().hashCode() + 1;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		return this.getClass().equals(obj.getClass());
	}


	public static class DefaultResult implements Result {
	
		private double fitValue;
		private double relevance;
		private Class<? extends ValueFitMetric> metricClass;
		private boolean isValid;
	
		public DefaultResult(double fitValue, double relevance, Class<? extends ValueFitMetric> metricClass) {
			// NaN marks a fit that could not be computed: the result is invalid, relevance is
			// forced to 0 and fitValue keeps its default of 0.
			if (Double.isNaN(fitValue)) {
				isValid = false;
				this.relevance = 0;
			} else {
				// Check whether the passed fit value is acceptable.
				if (!(fitValue >= 0 && fitValue <= 1)) {
					// Values just outside [0, 1] are taken as rounding noise and clamped, so
					// 1.00005 becomes 1 and -0.00003 becomes 0; anything further out, such as 1.2,
					// throws.
					if (fitValue >= -0.0001 && fitValue <= 1.0001) {
						// Take care that this is not caused by numerical errors.
						fitValue = Math.min(1, Math.max(0, fitValue));
					} else {
						throw new IllegalArgumentException(String.format("Illegal fit value %f for %s.", fitValue, metricClass.getSimpleName()));
					}
				}
				
				// If the given fit value is alright, we can store it.
				if (metricClass == null) {
					throw new IllegalArgumentException();
				}
				this.fitValue = fitValue;
				this.relevance = relevance;
				isValid = true;
			}
			this.metricClass = metricClass;
		}
	
		@Override
		public double getFitValue() {
			return fitValue;
		}
	
		@Override
		public Class<? extends ValueFitMetric> getMetricClass() {
			return metricClass;
		}
	
		@Override
		public boolean isValid() {
			return isValid;
		}
	
		@Override
		public double getRelevance() {
			return relevance;
		}
	
		@Override
		public String toString() {
			return String.format("DefaultResult [fit=%.3f, relevance=%.3f, metricClass=%s]", fitValue, relevance, metricClass.getSimpleName());
		}
	}



	/**
	 * Clamps the fit value to the range [0, 1].
	 * @param fitValue
	 * @return The correct fitValue
	 */
	protected static double correctFitValue(double fitValue) {
		// For example -0.2 gives 0 and 1.3 gives 1; a NaN input stays NaN because Math.max passes
		// it through.
		return Math.min(Math.max(fitValue, 0), 1);
	}


	public static abstract class DefaultColumnStatistic implements ColumnStatistic {
	
		private Class<? extends ValueFitMetric> metricClass;
	
		public DefaultColumnStatistic(Class<? extends ValueFitMetric> metricClass) {
			this.metricClass = metricClass;
		}
	
		@Override
		public Class<? extends ValueFitMetric> getMetricClass() {
			return metricClass;
		}	
	}


}
