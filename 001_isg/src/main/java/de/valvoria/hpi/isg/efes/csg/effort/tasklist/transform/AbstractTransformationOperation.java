/*
 * Supplies the matching checks shared by every transformation operation. A subclass lists only the
 * profiles and issue classes it serves, and supportsProfile and canHandle test whether the given
 * value is in those lists.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;

import java.util.Collection;

public abstract class AbstractTransformationOperation implements TransformationOperation {


    @Override
    public boolean supportsProfile(final TaskListModel.Profile profile) {
        return this.getSupportedProfiles().contains(profile);
    }

    protected abstract Collection<TaskListModel.Profile> getSupportedProfiles();


    @Override
    public boolean canHandle(final Issue issue) {
        // The check compares the exact runtime class, so an instance of a subclass of a listed
        // issue class is not handled.
        return this.getSupportedIssueClasses().contains(issue.getClass());
    }

    protected abstract Collection<Class<? extends Issue>> getSupportedIssueClasses();

}
