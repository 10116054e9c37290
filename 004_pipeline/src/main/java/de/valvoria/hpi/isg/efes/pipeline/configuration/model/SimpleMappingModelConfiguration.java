/*
 * Task-list submodel configuration without settings; createSubmodel returns a fresh
 * SimpleMappingModel on every call.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.SimpleMappingModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

public class SimpleMappingModelConfiguration extends TaskListSubmodelConfiguration {

	@Override
	public TaskListModel.Submodel createSubmodel() {
		return new SimpleMappingModel();
	}

}
