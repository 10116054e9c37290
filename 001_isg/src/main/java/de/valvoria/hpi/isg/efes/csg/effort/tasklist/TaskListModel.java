/*
 * Turns a data-fit report into a task-list effort estimate. Submodels are registered per
 * report-section class, and evaluate walks the report's sections, letting the matching submodel
 * build a TaskList. Each task gets its value from the first registered estimation function with
 * the requested unit and a matching name, then goes into an Estimate that sums the values.
 * Submodels receive the model's profile and scenario when registered, and setIntegrationScenario
 * pushes a new scenario to every registered one, so either call order keeps them in step.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport.Section;
import de.valvoria.hpi.isg.efes.csg.effort.EffortEstimate;
import de.valvoria.hpi.isg.efes.csg.effort.EffortModel;
import de.valvoria.hpi.isg.efes.csg.effort.format.EffortFormatter;
import de.valvoria.hpi.isg.efes.csg.effort.format.Formatters;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList.Task;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskListModel implements EffortModel {

	private static Logger logger = LogManager.getLogger(TaskListModel.class.getSimpleName());

	private IntegrationScenario integrationScenario;

	/**
	 * One submodel per section class; the first registration for a class wins.
	 */
	private Map<Class<? extends Section>, Submodel> submodels;
	/**
	 * TaskEstimationFunction does not override equals, so only the same instance counts as a
	 * duplicate. HashSet iteration order is unspecified, so which of several matching functions is
	 * used is not fixed.
	 */
	private Collection<TaskEstimationFunction> taskEstimationFunctions = new HashSet<>();
	private Profile profile;

	public TaskListModel(Profile profile) {
		this.profile = profile;

		this.submodels = new HashMap<>();
	}

	/**
	 * Registers the submodel for each section class it declares; classes already taken are skipped
	 * with a warning.
	 */
	public void register(Submodel submodel) {
		for (Class<? extends Section> sectionClass : submodel.getSupportedReportSectionClasses()) {
			register(sectionClass, submodel);
		}
	}

	public void register(Class<? extends Section> sectionClass, Submodel submodel) {
		// A section class the submodel does not declare is rejected with IllegalArgumentException.
		if (!submodel.getSupportedReportSectionClasses().contains(sectionClass)) {
			throw new IllegalArgumentException();
		}

		if (submodels.containsKey(sectionClass)) {
			logger.warn("There is already a submodel registered for {}. {} will not be registered for this section class.", sectionClass, submodel);
			return;
		}

		// Passes the scenario as it is set now, which is null before setIntegrationScenario is
		// first called.
		submodel.setIntegrationScenario(integrationScenario);
		submodel.setProfile(profile);

		submodels.put(sectionClass, submodel);
	}

	public void register(TaskEstimationFunction taskEstimationFunction) {
		if (!taskEstimationFunctions.add(taskEstimationFunction)) {
			logger.warn("Could not add task estimation function {}.", taskEstimationFunction);
		}
	}

	@Override
	public Estimate evaluate(DataFitReport report, String unit) {
		Estimate result = new Estimate(unit);

		for (Entry<Class<? extends Section>, Section> entry : report.getSections().entrySet()) {
			Class<? extends Section> sectionClass = entry.getKey();
			Section section = entry.getValue();

			// A section whose class has no submodel is skipped with a warning and adds nothing to
			// the estimate.
			Submodel handlingSubmodel = submodels.get(sectionClass);

			if (handlingSubmodel == null) {
				logger.warn("Cannot handle report sections of class {}", sectionClass);
				continue;
			}

			logger.debug("Running task list submodel {}.", handlingSubmodel.getClass().getSimpleName());
			// The estimate under construction is passed in, so a submodel can read it or add
			// comments before its tasks are added.
			TaskList taskList = handlingSubmodel.createTaskList(section, result);
			logger.debug("Tasks for {}:", sectionClass.getSimpleName());
			for (Task task : taskList.getTasks()) {
				logger.debug(task);
				// Each task is estimated before being added, because add only sums tasks that
				// already carry a value.
				estimate(task, unit);

				result.add(task);
			}
		}

		return result;
	}

	/**
	 * Uses the first function, in set iteration order, whose unit equals the requested one and
	 * whose simplified name matches. If none does, the task keeps NO_ESTIMATE and an error is
	 * logged.
	 */
	private void estimate(Task task, String unit) {
		for (TaskEstimationFunction function : taskEstimationFunctions) {
			if (unit.equals(function.getUnit()) && function.matches(task)) {
				double estimate = function.estimate(task);
				task.setEstimationValue(estimate);
				return;
			}
		}

		logger.error("Could not find an estimation function for {}.", task);
	}

	@Override
	public void setIntegrationScenario(IntegrationScenario integrationScenario) {
		this.integrationScenario = integrationScenario;

		for (Submodel submodel : submodels.values()) {
			submodel.setIntegrationScenario(integrationScenario);
		}
	}

	public static class Estimate implements EffortEstimate {

		/**
		 * A running sum over estimated tasks only; tasks without a value stay in the list but are
		 * not counted.
		 */
		private double estimatedValue = 0.0;
		private String estimateUnit;
		private List<Task> tasks = new ArrayList<>();
		private List<String> comments = new ArrayList<>();

		public Estimate(String estimateUnit) {
			this.estimateUnit = estimateUnit;
		}

		@Override
		public void addComment(String comment) {
			comments.add(comment);
		}

		@Override
		public double getEstimatedValue() {
			return estimatedValue;
		}

		@Override
		public String getEstimateUnit() {
			return estimateUnit;
		}

		@Override
		public void print(PrintStream stream) {
			// Falls back to the general formatter if no registered one handles the unit.
			EffortFormatter formatter = Formatters.getFormatter(getEstimateUnit());

			stream.println("Task list effort estimate");
			stream.println("=========================");
			stream.println(" Overall estimation");
			stream.println(" ------------------");
			stream.println(" " + formatter.formatEffort(estimatedValue, estimateUnit));
			stream.println();

			stream.println(" Categories");
			stream.println(" ----------");
			// Categories come out in hash-map order, not sorted.
			Object2DoubleMap<String> taskGroups = sumEffortsByCategory();
			for (Object2DoubleMap.Entry<String> entry : taskGroups.object2DoubleEntrySet()) {
				String category = entry.getKey();
				double estimate = entry.getDoubleValue();
				stream.println(" " + category);
				stream.println("   " + formatter.formatEffort(estimate, estimateUnit));
			}
			stream.println();

			int number = 1;
			stream.println(" Tasks");
			stream.println(" -----");
			// Tasks without an estimate (-1) sort after all non-negative estimates.
			for (Task task : orderTasksByEffort()) {
				stream.format(" %3d. %s (%s)\n", number, task.getName(), task.getNotes());
				stream.format("        Parameters:  %s\n", task.getParameters());
				stream.format("        Subestimate: %s\n", formatter.formatEffort(task, estimateUnit));

				++number;
			}

			if (!comments.isEmpty()) {
				stream.println();

				stream.println(" Comments");
				stream.println(" --------");
				for (String comment : comments) {
					stream.format("  * %s\n", comment);
				}
			}
		}

		@Override
		public void printCsv(PrintStream stream) {
			// The columns are the union of every task's parameter names, de-duplicated and sorted.
			// E.g. tasks with {repetitions} and {columns, repetitions} give the columns
			// "columns,repetitions".
			List<String> parameters = new ArrayList<>();
			for (Task task : tasks) {
				for (String parameter : task.getParameters().keySet()) {
					if (parameters.contains(parameter)) {
						continue;
					}

					parameters.add(parameter);
				}
			}
			Collections.sort(parameters);

			stream.print("name,category,estimate");
			for (String parameter : parameters) {
				stream.format(",%s", parameter);
			}
			stream.println(",notes");

			for (Task task : tasks) {
				// Locale.ENGLISH keeps the decimal point a dot, so it cannot be mistaken for the
				// comma separator. Tasks without an estimate print -1.000.
				stream.format(Locale.ENGLISH, "%s,%s,%.3f", task.getName(), task.getCategory(), task.getEstimationValue());
				for (String parameter : parameters) {
					if (task.getParameters().containsKey(parameter)) {
						int value = task.getParameters().getInt(parameter);
						stream.format(",%d", value);
					} else {
						// A parameter the task lacks leaves an empty cell, so the columns stay
						// aligned.
						stream.print(",");
					}
				}
				stream.format(",%s\n", task.getNotes());
			}
		}

		private List<Task> orderTasksByEffort() {
			// Sorts a copy, leaving the insertion order that printCsv uses unchanged.
			List<Task> tasks = new ArrayList<>(this.tasks);
			Collections.sort(tasks, new Comparator<Task>() {

				@Override
				public int compare(Task t1, Task t2) {
					// The arguments are swapped to sort in descending order.
					return Double.compare(t2.getEstimationValue(), t1.getEstimationValue());
				}
			});
			return tasks;
		}

		private Object2DoubleMap<String> sumEffortsByCategory() {
			Object2DoubleMap<String> result = new Object2DoubleOpenHashMap<>();
			// With a default of 0.0, the first task of a category starts from zero; e.g. estimates
			// 2 and 3 in "mapping" sum to 5.
			result.defaultReturnValue(0.0);

			double subtotal;
			for (Task task : tasks) {
				// Tasks without an estimate are skipped, so their -1 does not lower the category
				// sum.
				if (task.getEstimationValue() == Task.NO_ESTIMATE) {
					continue;
				}

				subtotal = result.getDouble(task.getCategory());
				subtotal += task.getEstimationValue();
				result.put(task.getCategory(), subtotal);
			}

			return result;
		}

		private void add(Task task) {
			tasks.add(task);

			if (!task.hasEstimationValue()) {
				logger.warn("Task {} does not have an estimation value.", task);
			} else {
				estimatedValue += task.getEstimationValue();
			}
		}
	}

	public interface Submodel {

		public Collection<Class<? extends Section>> getSupportedReportSectionClasses();

		public void setIntegrationScenario(IntegrationScenario integrationScenario);

		public void setProfile(Profile profile);

		public TaskList createTaskList(Section section, Estimate currentEstimate);
	}

	public enum Profile {
		HIGH_QUALITY, LOW_EFFORT;
	}

}
