/*
 * Builds a task list from a SimpleReportSection by letting each registered TaskType append its
 * tasks, in the order the types were added. Task types must be registered through addTaskType
 * before createTaskList is called. The integration scenario is only stored here, and the profile
 * and estimate play no part in the result.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.simple;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.simple.SimpleReportSection;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A simple {@link TaskListModel.Submodel} implementation that works with a {@link SimpleReportSection}.
 *
 */
public class SimpleEffortModel implements TaskListModel.Submodel {
	
	private IntegrationScenario integrationScenario;
	
	/**
	 * Filled only through addTaskType, and the ArrayList keeps insertion order, so that order
	 * decides the order of tasks in each result.
	 */
	private Collection<TaskType> taskTypes = new ArrayList<TaskType>();
	
	// --- Submodel methods ---------------------------------------------------------------------

	@Override
	public Collection<Class<? extends DataFitReport.Section>> getSupportedReportSectionClasses() {
		// The cast lets singleton infer the wildcard element type, and createTaskList relies on
		// receiving only sections of this class.
		return Collections.singleton((Class<? extends DataFitReport.Section>) SimpleReportSection.class);
	}

	@Override
	public void setIntegrationScenario(IntegrationScenario integrationScenario) {
		this.integrationScenario = integrationScenario;
	}
	
	@Override
	public void setProfile(TaskListModel.Profile profile) {
	}

	@Override
	public TaskList createTaskList(DataFitReport.Section section, TaskListModel.Estimate estimate) {
		TaskList result = new TaskList();
		for (TaskType taskType : taskTypes) {
			// The cast throws ClassCastException for any other section class; with no task types
			// registered, the returned list is empty.
			taskType.addTasks(result, (SimpleReportSection) section);
		}
		return result;
	}
	
	// --------------------------------------------------------------------------------------------
	
	public void addTaskType(TaskType taskType) {
		taskTypes.add(taskType);
	}
	
}
