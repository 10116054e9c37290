/*
 * Base for configurations that each create one TaskListModel.Submodel for a TaskListModel.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

public abstract class TaskListSubmodelConfiguration {

	public abstract TaskListModel.Submodel createSubmodel();
}
