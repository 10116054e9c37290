package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

/**
 * A TransformationOperation converts an issue into an effort estimation task. A special characteristic of
 * TransformationOperations is the {@link #canHandle(ValueCharacteristicsInspector.Issue)} method because
 * TransformationsOperations are distinguished by their issue characteristics rather than by the issue class.
 * 
 * TransformationOperations are asked for their support of a certain issue to find an appropriate
 * TransformationOperation. In practice, different TransformationOperation implementations are responsible
 * for a single {@link ValueCharacteristicsInspector.Issue} class, which greatly simplifies their implementation.
 * 
 */
public interface TransformationOperation {

	/**
	 * @return whether this TransformationOperation supports the given {@link TaskListModel.Profile}
	 */
	boolean supportsProfile(TaskListModel.Profile profile);

	/**
	 * @return whether this TransformationOperation can run a task to resolve the given {@link ValueCharacteristicsInspector.Issue}
	 */
	boolean canHandle(ValueCharacteristicsInspector.Issue issue);

	/**
	 * Creates a task to resolve the given {@link ValueCharacteristicsInspector.Issue}. The issue must be one
	 * accepted by {@link #canHandle(ValueCharacteristicsInspector.Issue)}.
	 */
	TaskList.Task toTask(ValueCharacteristicsInspector.Issue issue);

}
