/*
 * Repairs a relationship from an identity node to a value node by deleting start elements so that
 * each remaining one has at least one value. It is offered only under the low-effort profile.
 * createOperation wraps the violated constraint's relationship in an Operation.
 * searchSideEffectRelationships registers the other explicit atomic relationships of the same
 * start node, as type 7 when they end in a simple value node and type 13 when they end in a simple
 * identity node. executeOnBags passes the number of deleted tuples to both groups, which it reads
 * back by type.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteTuplesWithMissingValue extends AbstractSchemaGraphOperationDescriptor<DeleteTuplesWithMissingValue.Operation> {

    /**
     * Shape of the schema-graph fragment this repair matches, in order: an identity node, an
     * explicit atomic relationship, then a value node.
     */
    private static final Class<?>[] GRAPH_PATTERN = {
            IdentityNode.class,
            ExplicitAtomicRelationship.class,
            ValueNode.class
    };

    private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.LOW_EFFORT);

    private static final Logger logger = LogManager.getLogger(DeleteTuplesWithMissingValue.class.getSimpleName());

    @Override
    protected Class<?>[] getGraphPattern() {
        return GRAPH_PATTERN;
    }

    @Override
    List<TaskListModel.Profile> getProfiles() {
        return PROFILES;
    }

    @Override
    protected Operation createOperation(Constraint constraint, RepairSchemaGraphInstance sgInstance) {
        // The violated constraint's relationship becomes the target relationship of the new
        // operation.
        return new Operation(constraint.getRelationship(), sgInstance);
    }

    @Override
    protected NaturalNumberSet getTargetCardinality() {
        // The demanded cardinality: at least one linked end element per start element.
        return NaturalNumberSet.GREATER_OR_EQUAL_ONE;
    }

    public class Operation extends AbstractSchemaGraphOperationDescriptor<Operation>.AbstractSchemaGraphOperation {

        public Operation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
            super(targetRelationship, instance);
        }

        @Override
        protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
            // target relationship cardinality will be restricted to the demanded target cardinality
            return oldCardinality.intersect(DeleteTuplesWithMissingValue.this.getTargetCardinality());
        }

        @Override
        protected NaturalNumberSet calculateNewSideEffectCardinality(
                NaturalNumberSet oldCardinality, int type) {
            switch(type) {
            // side effect cardinality ranges afterwards from 0 up to its previous maximum
            // 7: other attributes, 13: other tables
            case 7:
            case 13:
                // An empty cardinality stays empty instead of getting an interval; otherwise only
                // the minimum drops, e.g. 2..5 becomes 0..5, because deleted tuples can take all
                // links of an element with them.
                if (oldCardinality.isEmpty()) return NaturalNumberSet.EMPTY_SET;
                return new NaturalNumberInterval(0, oldCardinality.getMax());
            default:
                // searchSideEffectRelationships registers only types 7 and 13, so any other type
                // is rejected here.
                throw new IllegalArgumentException("Unsupported side effect type: " + type);
            }
        }

        @Override
        public void searchSideEffectRelationships(SchemaGraphInstance sgi) {
            // All side effects come from the target's start node; each one is registered as the
            // inverse of the sibling relationship, seen from the other attribute or table.
            Node tableNode = getTargetRelationship().getStartNode();
            for (Relationship relationship : sgi.getSchema().getAtomicRelationships(tableNode)) {
                // The target relationship itself is skipped, and explicit relationships to other
                // kinds of end node are not registered at all.
                if (relationship.isAtomic() && !relationship.equals(getTargetRelationship())) {
                    if (relationship.isExplicit() && relationship.getEndNode().isSimpleValueNode()) {
                        addSideEffectRelationship(relationship.getInverse(), 7);
                    } else if (relationship.isExplicit() && relationship.getEndNode().isSimpleIdentityNode()) {
                        addSideEffectRelationship(relationship.getInverse(), 13);
                    }
                }
            }
        }

        @Override
        protected void executeOnBags() {
            // The deletion count is computed once and the same number drives both side-effect
            // updates.
            int numDeletedTuples = processFix();
            executeOnOtherAttributes(numDeletedTuples);
            executeOnOtherTables(numDeletedTuples);
        }

        private int processFix() {
            Relationship relationship = getTargetRelationship();
            return deleteUnlinkedStartElements(relationship);
        }

        protected void executeOnOtherAttributes(int deletedTuples) {
            // Type 7 collects the sibling attributes registered by searchSideEffectRelationships.
            Collection<Relationship> allAttributeRelationships = getSideEffectRelationships(7);
            handleElementDeletionSideEffects(deletedTuples, allAttributeRelationships, true);
        }

        protected void executeOnOtherTables(int deletedTuples) {
            // Type 13 collects the relationships to other tables.
            Collection<Relationship> tableRelationships = getSideEffectRelationships(13);
            handleElementDeletionSideEffects(deletedTuples, tableRelationships, true);
        }

    }

}
