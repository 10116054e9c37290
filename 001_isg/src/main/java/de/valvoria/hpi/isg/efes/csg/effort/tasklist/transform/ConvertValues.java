/*
 * Maps a different-representations issue to a "Convert values" task under the high-quality
 * profile. It passes the correspondence as text and copies three figures from the issue into the
 * task's parameters.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.DifferentRepresentationsIssue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Arrays;
import java.util.Collection;

public class ConvertValues extends AbstractTransformationOperation {

    @Override
    public TaskList.Task toTask(final Issue issue) {
        // The cast relies on canHandle having matched the exact class
        // DifferentRepresentationsIssue.
        DifferentRepresentationsIssue differentRepresentationsIssue = (DifferentRepresentationsIssue) issue;
        TaskList.Task task = new TaskList.Task("Convert values", TransformModel.CATEGORY,
                differentRepresentationsIssue.getCorrespondence().toString());
        // Complexity, the inconvertible count and the distinct inconvertible count go under
        // separate keys. For example, 40 inconvertible values with 5 distinct ones give values=40
        // and distinctvalues=5.
        task.setParameter("complexity", differentRepresentationsIssue.getComplexity());
        task.setParameter("values", differentRepresentationsIssue.getNumInconvertibleValues());
        task.setParameter("distinctvalues", differentRepresentationsIssue.getNumDistinctInconvertibleValues());

        return task;
    }

    @Override
    protected Collection<TaskListModel.Profile> getSupportedProfiles() {
        // Under LOW_EFFORT the same issue class is left to DropValues instead, which also requires
        // the issue to be critical.
        return Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);
    }

    protected Collection<Class<? extends Issue>> getSupportedIssueClasses() {
        return Arrays.asList(DifferentRepresentationsIssue.class);
    }

}
