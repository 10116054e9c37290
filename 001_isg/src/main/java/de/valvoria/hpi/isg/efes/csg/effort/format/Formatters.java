/*
 * Picks a formatter for an effort unit: getFormatter scans the registered formatters in insertion
 * order and returns the first whose supports accepts the unit. If none does, it logs a warning and
 * returns a fallback that accepts any unit.
 */
package de.valvoria.hpi.isg.efes.csg.effort.format;

import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList.Task;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Formatters {

	private static final Logger logger = LogManager.getLogger(Formatters.class.getSimpleName());

	private static final Collection<EffortFormatter> formatters = new ArrayList<>();
	private static final EffortFormatter FALLBACK_FORMATTER;

	static {
		formatters.add(new TimeFormatter());

		// The fallback prints negative values, such as Task.NO_ESTIMATE's -1, as "n/a". Other
		// values get two decimals and the unit, e.g. 3.456 and "h" give "3.46 h".
		FALLBACK_FORMATTER = new EffortFormatter() {

			@Override
			public boolean supports(String unit) {
				return true;
			}

			@Override
			public String formatEffort(double value, String unit) {
				if (value < 0) {
					return "n/a";
				}

				return String.format("%.2f %s", value, unit);
			}

			@Override
			public String formatEffort(Task task, String unit) {
				return formatEffort(task.getEstimationValue(), unit);
			}
		};
	}

	public static EffortFormatter getFormatter(String unit) {
		for (EffortFormatter formatter : formatters) {
			if (formatter.supports(unit)) {
				return formatter;
			}
		}

		logger.warn("Could not find a formatter for unit '{}', using fallback formatter.", unit);

		return FALLBACK_FORMATTER;
	}

}
