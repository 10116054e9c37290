/*
 * Accepts any violation and marks it repaired by setting the target relationship's cardinality set
 * to the cardinality given to the constructor. It has no side-effect relationships, leaves the
 * real bags unchanged and reports a task of 0 repetitions.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Arrays;
import java.util.List;

/**
 * Used when no other descriptor repairs a violation: the violated relationship is taken to have the
 * prescribed cardinality. It changes no data and so yields no task.
 */
public class FallbackFix extends AbstractSchemaGraphOperationDescriptor<FallbackFix.Operation> {

    /**
     * Node and Relationship are matched with isInstance, so any relationship whose ends are nodes
     * fits.
     */
    private static final Class<?>[] GRAPH_PATTERN = { Node.class, Relationship.class, Node.class };

    private final NaturalNumberSet cardinality;

    /**
     * @param cardinality the cardinality of the violated constraint
     */
    public FallbackFix(NaturalNumberSet cardinality) {
        this.cardinality = cardinality;
    }

    @Override
    protected Class<?>[] getGraphPattern() {
        return GRAPH_PATTERN;
    }

    @Override
    List<TaskListModel.Profile> getProfiles() {
        // A new list of all profiles on each call, so the fallback is offered in every profile.
        return Arrays.asList(TaskListModel.Profile.values());
    }

    @Override
    protected Operation createOperation(Constraint constraint, RepairSchemaGraphInstance instance) {
        return new Operation(constraint.getRelationship(), instance);
    }

    @Override
    protected NaturalNumberSet getTargetCardinality() {
        // With this as target, the applicability check compares the actual set, cut down to this
        // cardinality, against the constraint's cardinality.
        return this.cardinality;
    }

    public class Operation extends AbstractSchemaGraphOperationDescriptor<Operation>.AbstractSchemaGraphOperation {

        public Operation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
            super(targetRelationship, instance);
        }

        @Override
        public void searchSideEffectRelationships(SchemaGraphInstance sgi) {
            // The fallback has no side effects.
        }

        @Override
        protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
            // The old cardinality is ignored; the result is exactly the cardinality passed to the
            // constructor.
            return FallbackFix.this.cardinality;
        }

        @Override
        protected NaturalNumberSet calculateNewSideEffectCardinality(NaturalNumberSet oldCardinality, int type) {
            // No side-effect list exists, so executeOn rejects any relationship other than the
            // target before this is reached.
            throw new IllegalArgumentException("Unsupported side effect type: " + type);
        }

        @Override
        protected void executeOnBags() {
            // The data stays as it is.
        }

        @Override
        public TaskList.Task executeAndReturnTask() {
            // Overrides the base class's counting, so executeOnBags is not called and the task
            // always has 0 repetitions.
            return new TaskList.Task(FallbackFix.this.toString(), RepairModel.CATEGORY, 0, getTargetRelationship().toString());
        }
    }
}
