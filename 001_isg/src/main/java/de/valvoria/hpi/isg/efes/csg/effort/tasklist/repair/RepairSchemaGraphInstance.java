/*
 * Wraps a virtual schema graph instance during a repair: cardinality reads and writes pass through
 * to it, while this class adds the bookkeeping a repair needs. Registered operations are indexed
 * twice, once by the relationship they fix and once by each relationship they affect as a side
 * effect. Actual-cardinality changes made on behalf of an operation are pushed onto a
 * per-relationship command stack, which reset later unwinds by calling undoOn in reverse order.
 * checkBagConsistency cross-checks the real bag cardinalities of the whole schema and throws if
 * they disagree.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.instance.DataStoreAdapter;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.instance.VirtualSchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.Stack;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance of a schema graph while intending to fix a particular variant to it.
 *
 */
public class RepairSchemaGraphInstance implements SchemaGraphInstance {

    /**
     * Named by the simple class name, so log output shows the short name rather than the package
     * path.
     */
    private static Logger logger = LogManager.getLogger(RepairSchemaGraphInstance.class.getSimpleName());

    /**
     * Backing instance; every cardinality, schema and data store query is delegated to it.
     */
    private VirtualSchemaGraphInstance vsgInstance;

    /**
     * One LIFO stack per relationship, holding the operations that changed its actual cardinality
     * through the three-argument setActualCardinality; reset pops it until empty.
     */
    private Map<Relationship, Stack<SchemaGraphOperation>> commandStacks;
    /**
     * Keyed by each registered operation's target relationship.
     */
    private Map<Relationship, Collection<SchemaGraphOperation>> fixingOperations;
    /**
     * Keyed by every side-effect relationship of an operation, so one operation can sit under
     * several keys here.
     */
    private Map<Relationship, Collection<SchemaGraphOperation>> sideEffectOperations;

    /**
     * Creates a new repair instance.
     * 
     * @param vsgInstance
     *            the instance to repair
     */
    public RepairSchemaGraphInstance(VirtualSchemaGraphInstance vsgInstance) {
        this.vsgInstance = vsgInstance;

        fixingOperations = new HashMap<Relationship, Collection<SchemaGraphOperation>>();
        sideEffectOperations = new HashMap<Relationship, Collection<SchemaGraphOperation>>();
        commandStacks = new HashMap<>();
    }

    /**
     * Add an operation to the repair.
     * 
     * @param operation
     *            the operation to add
     */
    public void register(SchemaGraphOperation operation) {
        // The side-effect relationships are read once, at this call, so only those the operation
        // reports at this moment get indexed.
        add(fixingOperations, operation.getTargetRelationship(), operation);
        for (Relationship sideEffectRelationship : operation.getSideEffectRelationships()) {
            add(sideEffectOperations, sideEffectRelationship, operation);
        }
    }

    /**
     * Add an operation to the repair.
     * 
     * @param operationStore
     *            where to add the operation
     * @param relationship
     *            to which the operation applies
     * @param operation
     *            the operation to add
     */
    private void add(Map<Relationship, Collection<SchemaGraphOperation>> operationStore, Relationship relationship,
            SchemaGraphOperation operation) {
        // Lists are created lazily; a relationship with no registered operations has no entry at
        // all.
        Collection<SchemaGraphOperation> collection = operationStore.get(relationship);
        if (collection == null) {
            collection = new ArrayList<>();
            operationStore.put(relationship, collection);
        } else if (collection.contains(operation)) {
            logger.warn("Avoided to insert {} a second time.", operation);
            return;
        }
        collection.add(operation);

    }

    public Collection<Relationship> getViolatedRelationships() {
        return vsgInstance.getViolatedRelationships();
    }

    @Override
    public Collection<Constraint> getViolatedConstraints() {
        return vsgInstance.getViolatedConstraints();
    }

    @Override
    public void setActualCardinality(Relationship relationship, NaturalNumberSet cardinality) {
        // Unlike the overload below, nothing is pushed onto a command stack, so reset cannot undo
        // this change.
        logger.debug("Set cardinality of {} to {} (without operation).", relationship, cardinality);
        vsgInstance.setActualCardinality(relationship, cardinality);
    }

    /**
     * Change the actual cardinality of a relationship by an operation that is added to a command stack. That command
     * stack can be used to undo the changes.
     * 
     * @param relationship
     *            to record the changes to
     * @param cardinality
     *            the new cardinality of the relationship
     * @param operation
     *            that is responsible for the change
     */
    public void setActualCardinality(Relationship relationship, NaturalNumberSet cardinality,
            SchemaGraphOperation operation) {
        logger.debug("Set cardinality of {} to {} (by {}).", relationship, cardinality, operation);
        // The stack is created on demand, so the first change recorded for a relationship also
        // creates its stack.
        Stack<SchemaGraphOperation> stack = getCommandStackFor(relationship);

        // Pushed before the value changes; reset later pops the most recent operation first and
        // calls its undoOn.
        stack.push(operation);

        vsgInstance.setActualCardinality(relationship, cardinality);
    }

    /**
     * Creates an ObjectArrayList-backed stack and stores it, so later calls for the same
     * relationship share one stack.
     */
    private Stack<SchemaGraphOperation> getCommandStackFor(Relationship relationship) {
        Stack<SchemaGraphOperation> stack = commandStacks.get(relationship);
        if (stack == null) {
            stack = new ObjectArrayList<SchemaGraphOperation>();
            commandStacks.put(relationship, stack);
        }
        return stack;
    }

    @Override
    public NaturalNumberSet getActualCardinality(Relationship relationship) {
        return vsgInstance.getActualCardinality(relationship);
    }

    @Override
    public NaturalNumberSet getPrescribedCardinality(Relationship violatedRelationship) {
        return vsgInstance.getPrescribedCardinality(violatedRelationship);
    }

    @Override
    public int getRealSize(Node node) {
        return vsgInstance.getRealSize(node);
    }

    public Collection<SchemaGraphOperation> getFixingOperations(Relationship relationship) {
        // Returns the stored list itself, not a copy, or an immutable empty list when nothing was
        // registered, so callers never receive null.
        Collection<SchemaGraphOperation> collection = fixingOperations.get(relationship);
        if (collection == null) {
            collection = Collections.emptyList();
        }

        return collection;
    }

    public Collection<SchemaGraphOperation> getSideEffectOperations(Relationship relationship) {
        // Same lookup as getFixingOperations, but over the side-effect index.
        Collection<SchemaGraphOperation> collection = sideEffectOperations.get(relationship);
        if (collection == null) {
            collection = Collections.emptyList();
        }

        return collection;
    }

    @Override
    public NaturalNumberBag getRealCardinality(Relationship relationship) {
        return vsgInstance.getRealCardinality(relationship);
    }

    /**
     * Change the real (bag) cardinality for a relationship.
     * 
     * @param relationship
     *            to set the cardinality for
     * @param cardinality
     *            the new cardinality
     */
    public void setRealCardinality(Relationship relationship, NaturalNumberBag cardinality) {
        // The old value is read only for the log message; no command stack is involved, so reset
        // does not revert real cardinalities.
        NaturalNumberBag oldCardinality = vsgInstance.getRealCardinality(relationship);
        logger.debug("Set cardinality of {} from {} to {}.", relationship, oldCardinality, cardinality);
        vsgInstance.setRealCardinality(relationship, cardinality);
    }

    /**
     * Runs two independent checks and records failures in errorDetected instead of throwing at
     * once, so every inconsistency is logged before the single exception.
     */
    public void checkBagConsistency() {
        BasicSchemaGraph schema = this.getSchema();

        boolean errorDetected = false;

        // Check that all atomic relationships from one node agree in their node cardinality.
        for (Node node : schema.getAtomicNodes().values()) {
            // A non-atomic node only causes a warning; it is still checked.
            if (node.getOperationType() != Node.Operation.NONE) {
                logger.warn("Non-atomic node {}.", node);
            }

            logger.trace("Checking node {}.", node);
            Collection<Relationship> relationships = schema.getAtomicRelationships(node);
            // -1 marks "no size seen yet"; the first relationship sets nodeSize. With counts 5, 5,
            // 4 the third relationship is reported against the first.
            int nodeSize = -1;
            Relationship firstRelationship = null;
            for (Relationship r : relationships) {
                logger.trace(" Checking relationship {}.", r);
                NaturalNumberBag realCardinality = this.getRealCardinality(r);
                int cardinality = realCardinality.getCardinality();
                if (firstRelationship == null) {
                    firstRelationship = r;
                    nodeSize = cardinality;
                } else {
                    if (nodeSize != cardinality) {
                        logger.error("Inconsistent node sizes of {}: {} for {} and {} for {}", node, nodeSize,
                                firstRelationship, cardinality, r);
                        errorDetected = true;
                    }
                }
            }
        }

        // Check that each relationship and its inverse agree in their label sums.
        Set<Relationship> handledRelationships = new HashSet<>();
        for (Relationship relationship : schema.getAllRelationships()) {
            Relationship inverse = relationship.getInverse();
            // The non-short-circuit | performs both adds. A pair is skipped only when both were
            // already present: handling r also records r.getInverse(), so visiting that inverse
            // later skips it.
            if (!(handledRelationships.add(relationship) | handledRelationships.add(inverse))) {
                continue;
            }
            NaturalNumberBag cardinality = this.getRealCardinality(relationship);
            // Each link is counted from both ends, so a relationship's sum must equal its
            // inverse's sum, e.g. 3 tuples with labels 2, 1, 0 give 3, matching an inverse whose
            // labels also add up to 3.
            int sum = cardinality.getSum();

            NaturalNumberBag inverseCardinality = this.getRealCardinality(inverse);
            int inverseSum = inverseCardinality.getSum();
            if (sum != inverseSum) {
                logger.error("{} and {} disagree in their sums: {} != {}.", relationship, inverse, sum, inverseSum);
                errorDetected = true;
            }
        }
        // Thrown only after both loops, so the log holds the full list of errors.
        if (errorDetected) {
            throw new IllegalStateException("Schema graph inconsistency detected.");
        }
        logger.debug("No inconsistencies detected.");
    }

    @Override
    public BasicSchemaGraph getSchema() {
        return vsgInstance.getSchema();
    }

    public void reset(Relationship relationship) {
        logger.trace("Resetting {} (currently {}).", relationship, getActualCardinality(relationship));
        // getCommandStackFor may create an empty stack here, in which case the loop does nothing.
        Stack<SchemaGraphOperation> stack = getCommandStackFor(relationship);

        // Popping until empty undoes the changes in reverse order and leaves the stack empty, so a
        // second reset without new changes has no effect.
        while (!stack.isEmpty()) {
            SchemaGraphOperation operation = stack.pop();
            operation.undoOn(relationship);
            logger.trace("Undoing {} changed cardinality to {}.", operation, getActualCardinality(relationship));
        }
    }

    public Collection<SchemaGraphOperation> getAllOperations() {
        // Built fresh from the fixing index only; side-effect entries are not added, so an
        // operation does not show up again for each relationship it affects.
        List<SchemaGraphOperation> allOperations = new ArrayList<>();
        for (Collection<SchemaGraphOperation> operations : this.fixingOperations.values()) {
            allOperations.addAll(operations);
        }
        return allOperations;
    }

    @Override
    public boolean hasDataStoreAdapter() {
        return vsgInstance.hasDataStoreAdapter();
    }

    @Override
    public DataStoreAdapter getDataStoreAdapter() {
        return vsgInstance.getDataStoreAdapter();
    }

    @Override
    public NaturalNumberSet getCardinality(Relationship relationship) {
        // Derived from the real bag via toInterval, not from the actual cardinality stored in the
        // backing instance.
        return this.getRealCardinality(relationship).toInterval();
    }

    @Override
    public boolean areOverlapping(Node node1, Node node2) {
        throw new UnsupportedOperationException();
    }

}
