/*
 * Task-list submodel configuration without settings; createSubmodel returns a fresh TransformModel
 * on every call.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform.TransformModel;

public class TransformModelConfiguration extends TaskListSubmodelConfiguration {

	@Override
	public TaskListModel.Submodel createSubmodel() {
		return new TransformModel();
	}

}
