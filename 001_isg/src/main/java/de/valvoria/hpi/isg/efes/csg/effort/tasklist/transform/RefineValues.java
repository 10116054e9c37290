/*
 * Converts a too-general issue into a "Refine values" task under the high-quality profile. It
 * records the issue's total and distinct value counts and its complexity.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.TooGeneralIssue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Arrays;
import java.util.Collection;

public class RefineValues extends AbstractTransformationOperation {

    @Override
    public TaskList.Task toTask(final Issue issue) {
        // The cast relies on canHandle having matched the exact class TooGeneralIssue.
        TooGeneralIssue tooGeneralIssue = (TooGeneralIssue) issue;
        TaskList.Task task = new TaskList.Task("Refine values", TransformModel.CATEGORY, tooGeneralIssue.getCorrespondence().toString());
        // This uses the same two count keys as GeneralizeValues and adds "complexity", the key
        // name ConvertValues also uses.
        task.setParameter("values", tooGeneralIssue.getNumValues());
        task.setParameter("distinctvalues", tooGeneralIssue.getNumDistinctValues());
        task.setParameter("complexity", tooGeneralIssue.getComplexity());

        return task;
    }

    @Override
    protected Collection<TaskListModel.Profile> getSupportedProfiles() {
        return Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);
    }

    protected Collection<Class<? extends Issue>> getSupportedIssueClasses() {
        return Arrays.asList(TooGeneralIssue.class);
    }

}
