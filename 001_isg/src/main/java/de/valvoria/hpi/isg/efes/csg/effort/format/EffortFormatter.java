package de.valvoria.hpi.isg.efes.csg.effort.format;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;

/**
 * Allows to display an estimated value as text.
 * 
 *
 */
public interface EffortFormatter {

	/**
	 * Formatters returns the first registered formatter whose answer here is true.
	 */
	boolean supports(String unit);

	String formatEffort(TaskList.Task task, String unit);

	String formatEffort(double value, String unit);
}
