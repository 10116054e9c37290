/*
 * Defines kinds of tasks that turn the source data sets of a SimpleReportSection into TaskList
 * entries, each stamped with the type's name and category. The factory maps a scope string to a
 * concrete subclass, and "per-source" is the only scope it accepts.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.simple;

import de.valvoria.hpi.isg.efes.csg.datafit.simple.SimpleReportSection;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;

public abstract class TaskType {

	private String name;
	
	private String category;
	
	protected TaskType(String name, String category) {
		this.name = name;
		this.category = category;
	}
	
	public static TaskType createTaskType(String name, String category, String scope) {
		// Calling equals on the literal makes a null scope reach the exception rather than throw
		// NullPointerException.
		if ("per-source".equals(scope))
			return new PerSourceTaskType(name, category);
		throw new IllegalArgumentException("Unsupported task type scope: "+scope);
		
	}
	
	public abstract void addTasks (TaskList target, SimpleReportSection data);

	protected TaskList.Task createTask(String... notes) {
		return new TaskList.Task(name, category, notes);
	}
	
	// --------------------------------------------------------------------------------------------
	
	private static class PerSourceTaskType extends TaskType {
		
		protected PerSourceTaskType(String name, String category) {
			super(name, category);
		}
	
		public void addTasks (TaskList target, SimpleReportSection data) {
			for (SimpleReportSection.DataSet source : data.getSourceDataSets()) {
				// One task per source data set, with the source's string form as its only note and
				// its counts attached as parameters.
				TaskList.Task task = createTask(source.toString());
				task.setParameter("attributes", source.getNumAttributes());
				task.setParameter("metadataAttributes", source.getNumMetaDataAttributes());
				task.setParameter("correspondences", source.getNumCorrespondences());
				task.setParameter("tables", source.getNumTables());
				target.add(task);
			}
		}
		
	}
	
}
