/*
 * Task-list submodel configuration that builds a RepairModel, passing on one flag read from the
 * checkConsistency XML attribute.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair.RepairModel;

import javax.xml.bind.annotation.XmlAttribute;

public class RepairModelConfiguration extends TaskListSubmodelConfiguration {

	/**
	 * Defaults to false when the attribute is absent, so consistency checks stay off unless
	 * enabled. The value is copied into each new RepairModel.
	 */
	private boolean makeConsistencyChecks;

	@XmlAttribute(name = "checkConsistency")
	public boolean isMakeConsistencyChecks() {
		return makeConsistencyChecks;
	}

	public void setMakeConsistencyChecks(boolean makeConsistencyChecks) {
		this.makeConsistencyChecks = makeConsistencyChecks;
	}

	@Override
	public TaskListModel.Submodel createSubmodel() {
		RepairModel repairModel = new RepairModel();
		repairModel.setCheckConsistency(this.makeConsistencyChecks);
		return repairModel;
	}

}
