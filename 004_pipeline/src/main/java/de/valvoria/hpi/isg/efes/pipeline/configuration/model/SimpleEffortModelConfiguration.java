/*
 * Task-list submodel configuration that builds a SimpleEffortModel from a list of task type
 * descriptions read from a taskTypes wrapper element.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.simple.SimpleEffortModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.simple.TaskType;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class SimpleEffortModelConfiguration extends TaskListSubmodelConfiguration {

	private List<SimpleEffortModelTaskTypeConfiguration> taskTypes;

	@Override
	public TaskListModel.Submodel createSubmodel() {
		SimpleEffortModel effortModel = new SimpleEffortModel();

		// Each entry becomes a TaskType from its name, category and scope, added in list order.
		// taskTypes must be set, since a null list throws NullPointerException, while an empty
		// list yields a model with no task types.
		for (SimpleEffortModelTaskTypeConfiguration taskTypeConf : this.taskTypes) {
			TaskType taskType = TaskType.createTaskType(taskTypeConf.getName(), taskTypeConf.getCategory(),
					taskTypeConf.getScope());
			effortModel.addTaskType(taskType);
		}
		return effortModel;
	}

	@XmlElementWrapper(name = "taskTypes")
	@XmlElement(name = "taskType")
	public List<SimpleEffortModelTaskTypeConfiguration> getTaskTypes() {
		return taskTypes;
	}

	public void setTaskTypes(List<SimpleEffortModelTaskTypeConfiguration> taskTypes) {
		this.taskTypes = taskTypes;
	}
}
