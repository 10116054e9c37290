/*
 * Turns an effort in hours or minutes into text of the form " Hh MMmin" by first rounding it to
 * whole minutes. The value may come directly or from a task. The NO_ESTIMATE marker prints "n/a"
 * instead.
 */
package de.valvoria.hpi.isg.efes.csg.effort.format;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;

import java.util.HashSet;
import java.util.Set;

/**
 * Displays time efforts in a human-readable format.
 * 
 *
 */
public class TimeFormatter implements EffortFormatter {

	private static final Set<String> supportedFormats = new HashSet<>();

	static {
		supportedFormats.add("h");
		supportedFormats.add("min");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.valvoria.hpi.isg.efes.csg.effort.format.EffortFormatter#supports(java.lang.String)
	 */
	@Override
	public boolean supports(String unit) {
		return supportedFormats.contains(unit);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.valvoria.hpi.isg.efes.csg.effort.format.EffortFormatter#formatEffort(double, java.lang.String)
	 */
	@Override
	public String formatEffort(double value, String unit) {
		// Only exactly NO_ESTIMATE prints "n/a". Other negative values go through the
		// conversion.
		if (value == TaskList.Task.NO_ESTIMATE) {
			return "n/a";
		}
		
		// Example: 1.5 with unit "h" gives Math.round(90.0) = 90 minutes, which splits into 1 hour
		// and 30 minutes and prints " 1h 30min".
		int minutes = this.convertToMinutes(value, unit);
		int hours = minutes / 60;
		minutes %= 60;
		// Hours are space-padded to width 2 and minutes are zero-padded, so 5 minutes prints " 0h
		// 05min".
		return String.format("%2dh %02dmin", hours, minutes);
	}
	
	private int convertToMinutes(double value, String unit) {
		switch (unit) {
		case "h":
			return (int) Math.round(value * 60);
		case "min":
			return (int) Math.round(value);
		// formatEffort does not call supports() first, so a unit other than "h" or "min" reaches
		// this branch and throws.
		default:
			throw new IllegalArgumentException("Illegal time unit: " + unit);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.valvoria.hpi.isg.efes.csg.effort.format.EffortFormatter#formatEffort(de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList.Task, java.lang.String)
	 */
	@Override
	public String formatEffort(TaskList.Task task, String unit) {
		return this.formatEffort(task.getEstimationValue(), unit);
	}

}
