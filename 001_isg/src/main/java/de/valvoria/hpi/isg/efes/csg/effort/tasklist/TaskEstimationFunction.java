/*
 * Estimates a task's effort from its integer parameters. The factory methods build either a linear
 * function of the "repetitions" parameter or a JUEL expression evaluated over all parameters. A
 * caller first checks matches against a task's name, then calls estimate, which passes the task's
 * parameter map to the subclass. Constant functions are linear functions with factor 0, so they
 * return the offset whatever the repetitions.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist;

import de.odysseus.el.util.SimpleContext;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList.Task;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TaskEstimationFunction {

	private static final Logger logger = LogManager.getLogger(TaskEstimationFunction.class.getSimpleName());

	public static TaskEstimationFunction createLinearFunction(String taskName, String unit, double linearFactor,
			double offset) {
		return new LinearTaskEstimationFunction(taskName, unit, linearFactor, offset);
	}

	public static TaskEstimationFunction createConstantFunction(String taskName, String unit, double estimate) {
		return new LinearTaskEstimationFunction(taskName, unit, 0, estimate);
	}

	public static TaskEstimationFunction createJuelExpressionFunction(String taskName, String unit,
			String juelExpression) {
		return new JuelTaskEstimationFunction(taskName, unit, juelExpression);
	}

	private String estimatedTaskName;
	private String key;
	private String unit;

	protected TaskEstimationFunction(String estimatedTaskName, String unit) {
		this.estimatedTaskName = estimatedTaskName;
		this.unit = unit;
	}

	/**
	 * The key is computed on the first call and then cached. Names match when their simplified
	 * forms are equal, so "Create Table" and "create-table" both become "createtable".
	 */
	public boolean matches(Task task) {
		if (key == null) {
			key = simplify(estimatedTaskName);
		}

		String simplifiedTaskName = simplify(task.getName());
		return simplifiedTaskName.equals(key);
	}

	/**
	 * Keeps only letters and digits, lowercased, so a name made only of punctuation yields an
	 * empty key.
	 */
	private String simplify(String taskName) {
		StringBuilder sb = new StringBuilder();

		for (int index = 0; index < taskName.length(); ++index) {
			char ch = taskName.charAt(index);

			if (Character.isLetterOrDigit(ch)) {
				sb.append(Character.toLowerCase(ch));
			}
		}

		return sb.toString();
	}

	public double estimate(Task task) {
		return calculateEstimate(task.getParameters());
	}

	protected abstract double calculateEstimate(Object2IntMap<String> parameters);

	public String getUnit() {
		return unit;
	}

	@Override
	public String toString() {
		return "TaskEstimationFunction [estimatedTaskName=" + estimatedTaskName + ", unit=" + unit + "]";
	}

	private static class LinearTaskEstimationFunction extends TaskEstimationFunction {

		private double linearFactor;
		private double offset;

		public LinearTaskEstimationFunction(String estimatedTaskName, String unit, double linearFactor, double offset) {
			super(estimatedTaskName, unit);

			this.linearFactor = linearFactor;
			this.offset = offset;
		}

		/**
		 * E.g. factor 2.5, offset 10 and 4 repetitions give 2.5 * 4 + 10 = 20.
		 */
		protected double calculateEstimate(int timesToDo) {
			return linearFactor * timesToDo + offset;
		}

		@Override
		protected double calculateEstimate(Object2IntMap<String> parameters) {
			// A missing "repetitions" key yields the map's default return value (0 unless
			// changed), so the result falls back to the offset.
			int repetitions = parameters.getInt("repetitions");
			return calculateEstimate(repetitions);
		}

	}

	private static class JuelTaskEstimationFunction extends TaskEstimationFunction {

		private static final ExpressionFactory EXPRESSION_FACTORY = ExpressionFactory.newInstance();

		/**
		 * One context per function, reused by every estimate call; the parameter bindings and the
		 * parsed expression share it.
		 */
		private SimpleContext context;
		private ValueExpression functionExpression;

		protected JuelTaskEstimationFunction(String estimatedTaskName, String unit, String juelExpression) {
			super(estimatedTaskName, unit);

			this.context = new SimpleContext();
			// The expression is parsed once, here, with double as the expected type, so JUEL
			// coerces its result to a number.
			this.functionExpression = EXPRESSION_FACTORY.createValueExpression(context, juelExpression, Double.TYPE);
		}

		@Override
		protected double calculateEstimate(Object2IntMap<String> parameters) {
			// Map the parameters to the JUEL context
			for (Object2IntMap.Entry<String> parameter : parameters.object2IntEntrySet()) {
				String key = parameter.getKey();
				Integer value = parameter.getValue();
				// Each parameter name becomes an expression such as "#{repetitions}", so names
				// must be valid JUEL identifiers for this to parse.
				String keyExpression = String.format("#{%s}", key);
				logger.trace("Logging '{}' -> '{}'", keyExpression, value);
				// Create a new value expression and set it
				EXPRESSION_FACTORY.createValueExpression(context, keyExpression, Integer.TYPE).setValue(context, value);
			}

			// Estimate using the mapped parameters
			return (double) functionExpression.getValue(context);
		}

	}
}
