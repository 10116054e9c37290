/*
 * Converts a too-specific issue into a "Generalize values" task under the high-quality profile and
 * records the issue's total and distinct value counts.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.TooSpecificIssue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Arrays;
import java.util.Collection;

public class GeneralizeValues extends AbstractTransformationOperation {

    @Override
    public TaskList.Task toTask(final Issue issue) {
        // The cast holds because canHandle admits only the exact class TooSpecificIssue.
        TooSpecificIssue tooSpecificIssue = (TooSpecificIssue) issue;
        TaskList.Task task = new TaskList.Task("Generalize values", TransformModel.CATEGORY, tooSpecificIssue.getCorrespondence().toString());
        task.setParameter("values", tooSpecificIssue.getNumValues());
        // For example, an issue covering 100 values of which 12 are distinct yields values=100 and
        // distinctvalues=12.
        task.setParameter("distinctvalues", tooSpecificIssue.getNumDistinctValues());

        return task;
    }

    @Override
    protected Collection<TaskListModel.Profile> getSupportedProfiles() {
        return Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);
    }

    protected Collection<Class<? extends Issue>> getSupportedIssueClasses() {
        return Arrays.asList(TooSpecificIssue.class);
    }

}
