/*
 * Decides whether a repair fits a violated constraint and builds the operation that models it.
 * isOperationApplicableTo checks the start node, relationship and end node against the three
 * classes of getGraphPattern, then checks whether cutting the actual cardinality down to the
 * target cardinality would satisfy the constraint. applyTo lets the subclass create the operation,
 * collects its side-effect relationships and registers it with the instance. The operation changes
 * cardinality sets through executeOn and undoOn, which share a stack of old values per
 * relationship. It changes the real bags through executeAndReturnTask, which counts the affected
 * elements before calling the subclass's executeOnBags.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.constraints.StatisticBagOperator;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for repair operation descriptors: an operation applies to a violated constraint whose
 * relationship matches the descriptor's graph pattern and whose violation it removes.
 *
 * @param <SGO> is the type of operation that the descriptor creates
 */
public abstract class AbstractSchemaGraphOperationDescriptor<SGO extends SchemaGraphOperation>
        implements SchemaGraphOperation.Descriptor<SGO> {

    /**
     * @return the classes of start node, relationship and end node this descriptor applies to
     */
    protected abstract Class<?>[] getGraphPattern();

    /**
     * Profiles under which this repair is offered; matchesProfile only tests membership in this
     * list.
     */
    abstract List<TaskListModel.Profile> getProfiles();

    /**
     * Builds the bare operation; applyTo adds its side effects and registers it.
     */
    protected abstract SGO createOperation(Constraint constraint, RepairSchemaGraphInstance instance);

    /**
     * @return the cardinality the target relationship has after the operation
     */
    protected abstract NaturalNumberSet getTargetCardinality();

    @Override
    public boolean matchesProfile(TaskListModel.Profile profile) {
        return getProfiles().contains(profile);
    }

    @Override
    public boolean isOperationApplicableTo(Constraint violatedConstraint, SchemaGraphInstance sgInstance) {
        Relationship relationship = violatedConstraint.getRelationship();
        Class<?>[] pattern = getGraphPattern();
        // Index 0 is matched against the start node, 1 against the relationship itself and 2
        // against the end node, so every pattern needs at least three entries.
        if (!pattern[0].isInstance(relationship.getStartNode()) || !pattern[1].isInstance(relationship)
                || !pattern[2].isInstance(relationship.getEndNode())) {
            return false;
        }
        // The operation must actually remove the violation.
        NaturalNumberSet repairedCardinality = sgInstance.getActualCardinality(relationship).intersect(getTargetCardinality());
        // For example, an actual cardinality of 0 to 3 cut to a target of one or more gives 1 to
        // 3. A constraint of one or more accepts that, but a constraint of exactly one rejects it
        // because 2 and 3 remain.
        return repairedCardinality.isSubsetOf(violatedConstraint.getCardinality());
    }

    @Override
    public SGO applyTo(Constraint violatedConstraint, RepairSchemaGraphInstance instance) {
        // The cast needs every created operation to extend AbstractSchemaGraphOperation. Side
        // effects are searched before register is called, so the registered operation already
        // lists them.
        SGO operation = createOperation(violatedConstraint, instance);
        ((AbstractSchemaGraphOperation) operation).searchSideEffectRelationships(instance);
        instance.register(operation);
        return operation;
    }

    /**
     * The name of the task the operation stands for.
     */
    @Override
    public String toString() {
        // getClass gives the runtime class, so a subclass such as AddMissingTuples reports its own
        // name even though it only inherits its parent's operation.
        return getClass().getSimpleName();
    }

    /**
     * An operation on a target relationship that also changes its side-effect relationships, each
     * registered with a type that selects how its cardinality changes.
     */
    public abstract class AbstractSchemaGraphOperation implements SchemaGraphOperation {

        private final Relationship targetRelationship;

        private final RepairSchemaGraphInstance instance;

        /**
         * Keyed by side-effect type. The map's insertion order decides the order in which execute
         * visits the types, and which type wins when a relationship is listed under more than one.
         */
        private final Map<Integer, List<Relationship>> sideEffectRelationships = new LinkedHashMap<>();

        /**
         * A stack per relationship, so repeated executeOn calls on one relationship are undone in
         * reverse order.
         */
        private final Map<Relationship, Deque<NaturalNumberSet>> oldCardinalities = new HashMap<>();

        private final List<SchemaGraphOperation> predecessors = new ArrayList<>();

        public AbstractSchemaGraphOperation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
            this.targetRelationship = targetRelationship;
            this.instance = instance;
        }

        /**
         * Called once by applyTo; implementations record each affected relationship with a type
         * that calculateNewSideEffectCardinality understands.
         */
        public abstract void searchSideEffectRelationships(SchemaGraphInstance sgi);

        protected abstract NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality);

        protected abstract NaturalNumberSet calculateNewSideEffectCardinality(NaturalNumberSet oldCardinality, int type);

        /**
         * Applies the operation to the real cardinality bags.
         */
        protected abstract void executeOnBags();

        @Override
        public Relationship getTargetRelationship() {
            return this.targetRelationship;
        }

        protected RepairSchemaGraphInstance getInstance() {
            return this.instance;
        }

        /**
         * A relationship is kept at most once per type, but it may still be added under another
         * type.
         */
        protected void addSideEffectRelationship(Relationship relationship, int type) {
            List<Relationship> relationships = this.sideEffectRelationships.computeIfAbsent(type, t -> new ArrayList<>());
            if (!relationships.contains(relationship)) {
                relationships.add(relationship);
            }
        }

        protected Collection<Relationship> getSideEffectRelationships(int type) {
            List<Relationship> relationships = this.sideEffectRelationships.get(type);
            // An unknown type gives an empty list, so callers need no null check; a known type
            // gives the stored list itself.
            return relationships == null ? Collections.<Relationship>emptyList() : relationships;
        }

        @Override
        public Collection<Relationship> getSideEffectRelationships() {
            List<Relationship> result = new ArrayList<>();
            // Concatenates the lists in type order; a relationship listed under two types appears
            // twice.
            for (List<Relationship> relationships : this.sideEffectRelationships.values()) {
                result.addAll(relationships);
            }
            return result;
        }

        /**
         * The target uses calculateNewTargetCardinality. Any other relationship uses the first
         * type, in map order, whose list holds it. A relationship found in no list raises
         * IllegalArgumentException before anything is changed.
         */
        @Override
        public void executeOn(Relationship relationship) {
            NaturalNumberSet oldCardinality = this.instance.getActualCardinality(relationship);
            NaturalNumberSet newCardinality = null;
            if (relationship.equals(this.targetRelationship)) {
                newCardinality = calculateNewTargetCardinality(oldCardinality);
            } else {
                for (Map.Entry<Integer, List<Relationship>> entry : this.sideEffectRelationships.entrySet()) {
                    if (entry.getValue().contains(relationship)) {
                        newCardinality = calculateNewSideEffectCardinality(oldCardinality, entry.getKey());
                        break;
                    }
                }
                if (newCardinality == null) {
                    throw new IllegalArgumentException(this + " does not affect " + relationship + ".");
                }
            }
            // The old value is saved before the new one is set; undoOn restores it from here.
            this.oldCardinalities.computeIfAbsent(relationship, r -> new ArrayDeque<>()).push(oldCardinality);
            this.instance.setActualCardinality(relationship, newCardinality, this);
        }

        @Override
        public void undoOn(Relationship relationship) {
            // Must follow an executeOn on the same relationship; otherwise the map gives null and
            // a NullPointerException follows. Each call undoes the latest remaining executeOn.
            this.instance.setActualCardinality(relationship, this.oldCardinalities.get(relationship).pop());
        }

        @Override
        public void execute() {
            // The target goes first, then each side-effect relationship in type order.
            executeOn(this.targetRelationship);
            for (Relationship relationship : getSideEffectRelationships()) {
                executeOn(relationship);
            }
        }

        @Override
        public boolean isTargetConstraintViolated() {
            NaturalNumberSet actualCardinality = this.instance.getActualCardinality(this.targetRelationship);
            return !actualCardinality.isSubsetOf(this.instance.getPrescribedCardinality(this.targetRelationship));
        }

        @Override
        public void addPredecessor(SchemaGraphOperation operation) {
            if (!this.predecessors.contains(operation)) {
                this.predecessors.add(operation);
            }
        }

        @Override
        public List<SchemaGraphOperation> getDirectPredecessors() {
            return this.predecessors;
        }

        @Override
        public boolean hasPredecessor(SchemaGraphOperation operation) {
            // Searches the transitive predecessors depth first; it ends only if the predecessor
            // relation has no cycle.
            for (SchemaGraphOperation predecessor : this.predecessors) {
                if (predecessor.equals(operation) || predecessor.hasPredecessor(operation)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public TaskList.Task executeAndReturnTask() {
            // Every element whose number of links lies outside the target cardinality is repaired.
            NaturalNumberBag cardinality = this.instance.getRealCardinality(this.targetRelationship);
            int repetitions = 0;
            // For example, a bag with 5 elements of 0 links, 10 of 1 and 2 of 3, against a target
            // of one or more, gives 5 repetitions, since only the value 0 lies outside.
            for (IntIterator i = cardinality.getCountedCardinalities().iterator(); i.hasNext();) {
                int cardinalityValue = i.nextInt();
                if (!getTargetCardinality().hasElement(cardinalityValue)) {
                    repetitions += cardinality.getCountFor(cardinalityValue);
                }
            }
            // Counting must happen first, because executeOnBags replaces the bag counted above.
            executeOnBags();
            // The descriptor's name, not this operation's toString, names the task.
            return new TaskList.Task(AbstractSchemaGraphOperationDescriptor.this.toString(), RepairModel.CATEGORY,
                    repetitions, this.targetRelationship.toString());
        }

        /**
         * Removes the start elements without any link from the real cardinality of the relationship.
         *
         * @return the number of removed elements
         */
        protected int deleteUnlinkedStartElements(Relationship relationship) {
            NaturalNumberBag newCardinality = new NaturalNumberBag(this.instance.getRealCardinality(relationship));
            // For example, a bag of 4 elements with 0 links and 6 with 2 links returns 4 and keeps
            // the 6.
            int numDeletedElements = newCardinality.getCountFor(0);
            newCardinality.count(0, -numDeletedElements);
            this.instance.setRealCardinality(relationship, newCardinality);
            return numDeletedElements;
        }

        /**
         * Removes deleted elements from the given relationships and the links they took away from
         * the inverse relationships.
         *
         * @param deletedAtEndNode tells whether the deleted elements belong to the end node of the
         *        relationships (otherwise to their start node)
         */
        protected void handleElementDeletionSideEffects(int numDeletedElements, Collection<Relationship> relationships,
                boolean deletedAtEndNode) {
            // Nothing was deleted, so no bag is touched.
            if (numDeletedElements == 0) {
                return;
            }
            for (Relationship relationship : relationships) {
                // deletedSide starts at the node that lost elements, so its bag loses elements
                // while otherSide only loses the links those elements held.
                Relationship deletedSide = deletedAtEndNode ? relationship.getInverse() : relationship;
                Relationship otherSide = deletedSide.getInverse();

                NaturalNumberBag oldCardinality = this.instance.getRealCardinality(deletedSide);
                NaturalNumberBag newCardinality = new StatisticBagOperator(oldCardinality).simulateElementRemoval(numDeletedElements);
                this.instance.setRealCardinality(deletedSide, newCardinality);

                // The links that vanished with the elements are the difference between the old and
                // new bag, and exactly that many are taken from the other side.
                int numRemovedLinks = StatisticBagOperator.determineLinkDiff(oldCardinality, newCardinality);
                NaturalNumberBag otherCardinality = this.instance.getRealCardinality(otherSide);
                this.instance.setRealCardinality(otherSide,
                        new StatisticBagOperator(otherCardinality).simulateLinkRemoval(numRemovedLinks));
            }
        }

        @Override
        public String toString() {
            return AbstractSchemaGraphOperationDescriptor.this + "(" + this.targetRelationship + ")";
        }
    }
}
