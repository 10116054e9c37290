/*
 * Describes a TaskListModel effort model: a profile, a list of submodel configurations and a list
 * of named estimation functions given as expression strings. createEffortModel builds the
 * TaskListModel for the profile. It then registers one live submodel per configuration, followed
 * by one function per description.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.EffortModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskEstimationFunction;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TaskListModelConfiguration extends EffortModelConfiguration {

	/**
	 * Unannotated, so JAXB maps it to a profile element through its getter and setter.
	 */
	private TaskListModel.Profile profile;
	private List<TaskListSubmodelConfiguration> submodels;
	private List<EstimationFunction> estimationFunctions;

	public TaskListModel.Profile getProfile() {
		return profile;
	}

	public void setProfile(TaskListModel.Profile profile) {
		this.profile = profile;
	}

	@XmlElementWrapper(name = "submodels")
	@XmlElement(name = "submodel")
	public List<TaskListSubmodelConfiguration> getSubmodels() {
		return submodels;
	}

	public void setSubmodels(List<TaskListSubmodelConfiguration> submodels) {
		this.submodels = submodels;
	}

	@XmlElementWrapper(name = "estimationFunctions")
	@XmlElement(name = "estimationFunction")
	public List<EstimationFunction> getEstimationFunctions() {
		return estimationFunctions;
	}

	public void setEstimationFunctions(List<EstimationFunction> estimationFunctions) {
		this.estimationFunctions = estimationFunctions;
	}

	/**
	 * XML form of one estimation function: a name, a unit and an expression text, each written as
	 * a child element by default.
	 */
	@XmlRootElement
	public static class EstimationFunction {
		private String name;
		private String unit;
		private String expression;

		/**
		 * JAXB needs this no-argument constructor to create instances while reading XML.
		 */
		public EstimationFunction() {

		}

		public EstimationFunction(String name, String unit, String expression) {
			this.name = name;
			this.unit = unit;
			this.expression = expression;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}

	/**
	 * Both lists must be set, since a null one throws NullPointerException. Submodels are
	 * registered before the functions, and each list is registered in its own order.
	 */
	@Override
	public EffortModel createEffortModel() {
		TaskListModel taskListModel = new TaskListModel(this.profile);

		for (TaskListSubmodelConfiguration submodelConfiguration : this.submodels) {
			TaskListModel.Submodel submodel = submodelConfiguration.createSubmodel();
			taskListModel.register(submodel);
		}

		for (EstimationFunction estimationFunctionDescription : this.estimationFunctions) {
			TaskEstimationFunction function = TaskEstimationFunction.createJuelExpressionFunction(
					estimationFunctionDescription.getName(), estimationFunctionDescription.getUnit(),
					estimationFunctionDescription.getExpression());
			taskListModel.register(function);
		}

		return taskListModel;
	}
}
