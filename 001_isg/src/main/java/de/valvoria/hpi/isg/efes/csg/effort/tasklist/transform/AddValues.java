/*
 * Turns a few-elements issue into an "Add values" task and offers itself only under the
 * high-quality profile.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.FewElementsIssue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Arrays;
import java.util.Collection;

public class AddValues extends AbstractTransformationOperation {

    @Override
    public TaskList.Task toTask(final Issue issue) {
        // The cast cannot fail after canHandle, because canHandle admits only issues whose exact
        // class is FewElementsIssue.
        FewElementsIssue fewElementsIssue = (FewElementsIssue) issue;
        // The issue's correspondence, as text, becomes the third constructor argument of the task.
        TaskList.Task task = new TaskList.Task("Add values", TransformModel.CATEGORY, fewElementsIssue.getCorrespondence().toString());
        // The issue's needed values are stored under the "values" key, and that is the only
        // parameter this task carries.
        task.setParameter("values", fewElementsIssue.getNeededValues());

        return task;
    }

    @Override
    protected Collection<TaskListModel.Profile> getSupportedProfiles() {
        return Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);
    }

    protected Collection<Class<? extends Issue>> getSupportedIssueClasses() {
        return Arrays.asList(FewElementsIssue.class);
    }

}
