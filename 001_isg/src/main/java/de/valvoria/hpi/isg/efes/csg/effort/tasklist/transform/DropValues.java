/*
 * Answers a critical different-representations issue under the low-effort profile with a "Drop
 * values" task that records how many values cannot be converted. Non-critical issues of that class
 * are refused, so TransformModel logs and skips them when the profile is LOW_EFFORT.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.DifferentRepresentationsIssue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Arrays;
import java.util.Collection;

public class DropValues extends AbstractTransformationOperation {

    @Override
    public TaskList.Task toTask(final Issue issue) {
        DifferentRepresentationsIssue differentRepresentationsIssue = (DifferentRepresentationsIssue) issue;
        TaskList.Task task = new TaskList.Task("Drop values", TransformModel.CATEGORY,
                differentRepresentationsIssue.getCorrespondence().toString());
        // Only the inconvertible count is kept; unlike ConvertValues, no complexity or distinct
        // count is recorded.
        task.setParameter("values", differentRepresentationsIssue.getNumInconvertibleValues());

        return task;
    }

    @Override
    public boolean canHandle(final Issue issue) {
        // The superclass check must come first: it ensures the exact class is
        // DifferentRepresentationsIssue, so the cast below cannot throw.
        if (!super.canHandle(issue)) return false;

        DifferentRepresentationsIssue differentRepresentationsIssue = (DifferentRepresentationsIssue) issue;
        // An issue that passes the class check but is not critical returns false here, and no
        // other operation in this package takes it under LOW_EFFORT.
        return differentRepresentationsIssue.isCritical();
    }

    @Override
    protected Collection<TaskListModel.Profile> getSupportedProfiles() {
        return Arrays.asList(TaskListModel.Profile.LOW_EFFORT);
    }

    protected Collection<Class<? extends Issue>> getSupportedIssueClasses() {
        return Arrays.asList(DifferentRepresentationsIssue.class);
    }

}
