/*
 * Turns a structure-fit report into an ordered list of repair tasks and adds loss comments to the
 * estimate. createTaskList copies the report's schema graph instance and records the sizes of
 * unmodified atomic nodes. It then repeatedly takes any violated constraint, picks a fixing
 * operation and integrates it. evaluateOrder replays every permutation of the operations on a
 * relationship to decide which ones must precede the new fix. buildTaskList sorts all operations
 * so that predecessors come first, executes them and keeps the resulting tasks, after which the
 * value losses per node are summed into comments. The instance field is shared by all of these
 * steps and is replaced on each createTaskList call.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.structure.StructureFitInspector;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;
import de.valvoria.hpi.isg.utils.util.MoreMath;
import de.valvoria.hpi.isg.utils.util.Permutations;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RepairModel implements TaskListModel.Submodel {

    private static Logger logger = LogManager.getLogger(RepairModel.class.getSimpleName());

    private static final boolean RANDOM_VIOLATION_SELECTION = false;

    /**
     * Registration order is the priority order: findFixingOperation returns the first descriptor
     * that matches the profile and applies to the constraint.
     */
    private static final Collection<SchemaGraphOperation.Descriptor<?>> repairOperations = new ArrayList<>();

    /**
     * When set, bag consistency is checked once after the instance is built and again after every
     * simulated task.
     */
    private boolean checkConsistency = false;

    static {
        repairOperations.add(new DeleteTuplesWithMissingValue());
        repairOperations.add(new DeleteDetachedValues());
        repairOperations.add(new KeepAnyValue());
        repairOperations.add(new DeleteDanglingINDValues());
        repairOperations.add(new DeleteDanglingTuples());
        repairOperations.add(new UnlinkAllButOneTuple());
        repairOperations.add(new AggregateValues());
        repairOperations.add(new AddMissingUniqueValues());
        repairOperations.add(new CreateTuplesForDetachedValues());
        repairOperations.add(new AddMissingINDValues());
        repairOperations.add(new AddMissingTuples());
        repairOperations.add(new AggregateTuples());
    }

    public static final String CATEGORY = "Structure Repairing";

    private IntegrationScenario integrationScenario;

    private TaskListModel.Profile profile;

    private RepairSchemaGraphInstance instance;
    
    @Override
    public void setIntegrationScenario(IntegrationScenario integrationScenario) {
        this.integrationScenario = integrationScenario;
    }

    @Override
    public void setProfile(TaskListModel.Profile profile) {
        this.profile = profile;
    }

    @Override
    public TaskList createTaskList(DataFitReport.Section section, TaskListModel.Estimate estimate) {
        StructureFitInspector.ReportSection structureFitSection = (StructureFitInspector.ReportSection) section;

        // Every later step of this call reads and mutates this wrapper, not the report's own
        // instance.
        instance = new RepairSchemaGraphInstance(structureFitSection.getSchemaGraphInstance());

        // Sizes of nodes with operation type NONE are captured before any repair, so the loss
        // after simulation can be measured against them.
        Object2IntMap<Node> nodeSizes = new Object2IntOpenHashMap<>();
        for (Node node : instance.getSchema().getAtomicNodes().values()) {
            if (node.getOperationType() == Node.Operation.NONE) {
                int size = instance.getRealSize(node);
                nodeSizes.put(node, size);
            }
        }

        if (checkConsistency) {
            instance.checkBagConsistency();
        }

        Collection<Constraint> violatedConstraints;
        logger.info("Searching fixing operations.");
        // Each pass handles one violated constraint; the loop ends only when
        // getViolatedConstraints returns an empty collection.
        while(!(violatedConstraints = instance.getViolatedConstraints()).isEmpty()) {

            Constraint violatedConstraint = fetchViolatedConstraint(violatedConstraints);

            SchemaGraphOperation fixingOperation = findFixingOperation(violatedConstraint);

            integrateFix(violatedConstraint, fixingOperation);
        }

        // buildTaskList executes the collected operations, so the sizes read below are those after
        // the simulated repair.
        TaskList taskList = buildTaskList();

        int sumOldSizes = 0;
        int sumLosses = 0;
        for (Node node : instance.getSchema().getAtomicNodes().values()) {
            if (node.getOperationType() != Node.Operation.NONE) continue;
            // Only value nodes are counted toward the loss.
            if (node.getContentType() != Node.ContentType.VALUE) continue;

            int oldSize = nodeSizes.getInt(node);
            int newSize = instance.getRealSize(node);
            // Growth counts as no loss: 10 old and 7 new values give a loss of 3, while 5 old and
            // 8 new give 0.
            int loss = Math.max(0, oldSize - newSize);

            // Only nodes that had and still have no values (0 to 0) are left out of the debug log.
            if (oldSize != newSize || newSize != 0) {
                logger.debug("Sources provide {} values for {}, final integration result will have {}.", oldSize, node, newSize);
            }

            sumOldSizes += oldSize;
            sumLosses += loss;

            if (loss > 0) {
                estimate.addComment(String.format("Loss: Sources provide %d values for %s, final integration result will have %d.", oldSize, node, newSize));
            }
        }

        // Example: 3 values lost out of 40 gives "7.50%"; with no source values at all, the double
        // division is 0/0 and prints NaN.
        estimate.addComment(String.format("Loss rate: %.2f%%", 100d * sumLosses / sumOldSizes));


        return taskList;
    }

    private Constraint fetchViolatedConstraint(Collection<Constraint> violatedConstraints) {
        // Any violated constraint is taken, with no preference between them.
        return CollectionUtil.getAny(violatedConstraints);
    }

    private TaskList buildTaskList() {
        // Repeated sweeps move each operation whose direct predecessors are all already placed. If
        // A must follow B and A is seen first, A waits for a later sweep. The outer loop ends only
        // once every operation is placed, so it relies on the predecessor relation having no
        // cycle.
        Collection<SchemaGraphOperation> operations = instance.getAllOperations();
        List<SchemaGraphOperation> repairOrder = new ArrayList<>();

        while (!operations.isEmpty()) {
            Iterator<SchemaGraphOperation> i = operations.iterator();

            while (i.hasNext()) {
                SchemaGraphOperation currentOperation = i.next();

                if (repairOrder.containsAll(currentOperation.getDirectPredecessors())) {
                    repairOrder.add(currentOperation);
                    i.remove();
                }
            }
        }

        logger.info("Simulating repair tasks.");
        TaskList taskList = new TaskList();
        for (SchemaGraphOperation operation : repairOrder) {
            logger.debug("Executing {}.", operation);
            TaskList.Task task = operation.executeAndReturnTask();
            // Operations with zero repetitions have still been executed, but they add no task.
            if (task.getRepetitions() != 0) taskList.add(task);
            if (checkConsistency) instance.checkBagConsistency();
        }

        return taskList;
    }

    private void integrateFix(Constraint violatedConstraint, SchemaGraphOperation fixingOperation) {
        Relationship relationship = violatedConstraint.getRelationship();

        NaturalNumberSet actualCardinality = instance.getActualCardinality(relationship);

        logger.info("Using {} to fix {} (is {}).", fixingOperation, violatedConstraint, actualCardinality);
        // The new operation runs first. It is then ordered against the existing fixing and
        // side-effect operations on the violated relationship.
        fixingOperation.execute();

        Collection<SchemaGraphOperation> fixingOperations = instance.getFixingOperations(relationship);
        Collection<SchemaGraphOperation> sideEffectOperations = instance.getSideEffectOperations(relationship);
        evaluateOrder(fixingOperations, sideEffectOperations, relationship);

        // It is also ordered on each of its own side-effect relationships.
        for (Relationship sideEffectRelationship : fixingOperation.getSideEffectRelationships()) {
            Collection<SchemaGraphOperation> sideEffectFixingOperations = instance.getFixingOperations(sideEffectRelationship);
            // on its side effect relationships, the new fixing operation acts as a side effect operation
            evaluateOrder(sideEffectFixingOperations, Collections.singleton(fixingOperation), sideEffectRelationship);
        }

        logger.debug("Now it is {}.", instance.getActualCardinality(relationship));
    }

    private void evaluateOrder(Collection<SchemaGraphOperation> fixingOperations, Collection<SchemaGraphOperation> sideEffectOperations, Relationship conflictRelationship) {
        // Ordering is only needed when both sides are non-empty.
        if (fixingOperations.isEmpty() || sideEffectOperations.isEmpty()) return;

        logger.trace("Need to evaluate order between {} and {} on {}", fixingOperations, sideEffectOperations, conflictRelationship);

        // Several fixers are evaluated one at a time, with the others treated as side effects:
        // fixers F1 and F2 with side effect S give evaluateOrder(F1; S, F2) and evaluateOrder(F2;
        // S, F1).
        if (fixingOperations.size() > 1) {
            for (SchemaGraphOperation fixingOperation : fixingOperations) {
                Collection<SchemaGraphOperation> newSideEffectOperations = new ArrayList<>(sideEffectOperations);
                newSideEffectOperations.addAll(fixingOperations);
                newSideEffectOperations.remove(fixingOperation);
                Collection<SchemaGraphOperation> newFixingOperations = Collections.singletonList(fixingOperation);

                evaluateOrder(newFixingOperations, newSideEffectOperations, conflictRelationship);
            }
            return;
        }

        SchemaGraphOperation fixingOperation = CollectionUtil.getAny(fixingOperations);
        // The single fixer must target the conflict relationship; otherwise the call fails with
        // IllegalArgumentException.
        if (!fixingOperation.getTargetRelationship().equals(conflictRelationship)) {
            throw new IllegalArgumentException(fixingOperation.getTargetRelationship() + " does not fix " + conflictRelationship + ".");
        }

        List<List<SchemaGraphOperation>> nonViolatingTrailingOperations
            = new ArrayList<List<SchemaGraphOperation>>();

        // create all possible execution orders
        List<SchemaGraphOperation> allOperations = new ArrayList<SchemaGraphOperation>();
        allOperations.addAll(fixingOperations);
        allOperations.addAll(sideEffectOperations);
        // n operations give n! orders, each replayed from a reset, so 4 operations mean 24 replays
        // of the relationship.
        List<List<SchemaGraphOperation>> executionOrders = Permutations.generateAllPermutations(allOperations);
        // look through each execution order for constraint violations
        for (List<SchemaGraphOperation> executionOrder : executionOrders) {

            // execute operations in specified order
            instance.reset(conflictRelationship);
            for (SchemaGraphOperation operation : executionOrder) {
                operation.executeOn(conflictRelationship);
            }
            // An order counts as valid if the fixer's target constraint holds after the replay;
            // only the operations after the fixer are kept from it.
            if (!fixingOperation.isTargetConstraintViolated()) {
                // save the execution order if we did not violate a constraint, but only include the
                // operations after the fixing operation, since the fixing operation may be only
                // independent of the following operations. not vice versa.
                List<SchemaGraphOperation> trailingOperations = extractTrailingOperations(executionOrder, fixingOperation);
                nonViolatingTrailingOperations.add(trailingOperations);
            }
        }

        // now: go through all execution orders that did not result in a constraint violation and
        // find out if there is a set of operations that is independent of the fixing operation

        // sort the candidates (smallest first)
        List<List<SchemaGraphOperation>> independentOperationCandidates = new ArrayList<>(nonViolatingTrailingOperations);

        // Ascending by size; the check loop removes from the end, so larger candidates are tested
        // first.
        Collections.sort(independentOperationCandidates, new Comparator<List<?>>() {
            @Override
            public int compare(List<?> l1, List<?> l2) {
                return Integer.compare(l1.size(), l2.size());
            }
        });

        // for each candidate that has not yet been checked, calculate the number of subsets that
        // would be generated if it were independent and compare this with the number of subsets
        // actually found among the remaining candidates. if both numbers match, the candidate is
        // the set of operations that is independent of the fixing operation, and all remaining
        // operations are predecessors of the fixing operation.
        Collection<List<SchemaGraphOperation>> checkedCandidates = new ArrayList<>();
        List<SchemaGraphOperation> independentOperations = new ArrayList<>();
        // Stops at the first candidate whose count of subsets matches the expected number, or when
        // no candidates are left.
        candidateCheck: while (!independentOperationCandidates.isEmpty()) {
            // pick the largest set to check first
            List<SchemaGraphOperation> candidate = independentOperationCandidates.remove(independentOperationCandidates.size() - 1);

            // skip candidates that contain the same operations as an already checked candidate
            for (List<SchemaGraphOperation> checkedCandidate : checkedCandidates) {
                // Same size plus containsAll treats the two lists as the same set of operations in
                // any order.
                if (checkedCandidate.size() == candidate.size() && checkedCandidate.containsAll(candidate)) {
                    continue candidateCheck;
                }
            }
            // save the currently checked candidate
            checkedCandidates.add(candidate);

            // the number of expected subsets is sum_{i=0}^{k} kCi * (n-k-1+i)! * (k-i)!
            // where n is the number of operations and k is the number of trailing operations in
            // the candidate
            int expectedSubsets = 0;
            // Example: fixer F with side effects a and b gives n = 3; for candidate [a, b], k = 2
            // and leading = 0, so the formula gives 2 + 2 + 2 = 6. If both are independent, all
            // six orders are valid, and their suffixes [a,b], [b,a], [b], [a], [], [] are all
            // subsets of it.
            int trailingOperations = candidate.size();
            int leadingElements = allOperations.size() - trailingOperations - 1;
            for (int i = 0; i <= trailingOperations; i++) {
                expectedSubsets += MoreMath.binomialCoefficient(trailingOperations, i)
                        * MoreMath.faculty(leadingElements + i)
                        * MoreMath.faculty(trailingOperations - i);
            }

            // count the remaining candidates that are subsets of the candidate
            int numSubsets = 1; // start with 1, since the candidate itself is always a subset
            // Duplicates of a smaller suffix each count, as the two empty suffixes did in that
            // example.
            for (List<SchemaGraphOperation> remainingCandidate : independentOperationCandidates) {
                if (candidate.containsAll(remainingCandidate)) {
                    numSubsets++;
                }
            }
            logger.trace("Test result for {}: expected {}, found {}", candidate, expectedSubsets, numSubsets);
            // If no candidate ever matches, independentOperations stays empty and every
            // side-effect operation becomes a predecessor.
            if (numSubsets == expectedSubsets) {
                // we found a set of independent operations
                independentOperations.addAll(candidate);
                // all other operations can be ignored, since we know now, that they are either
                // independent or predecessors
                break;
            }
        }

        if (!independentOperations.isEmpty()) {
            logger.debug("Independent of {}: {}.", fixingOperation, independentOperations);
        }

        // all operations that are not independent of the fixing operation, are predecessors
        List<SchemaGraphOperation> precedingOperations = new ArrayList<>(sideEffectOperations);
        precedingOperations.removeAll(independentOperations);
        if (!precedingOperations.isEmpty()) {
            logger.debug("Found predecessors of {}: {} (on {}).", fixingOperation, precedingOperations, conflictRelationship);
        }
        for (SchemaGraphOperation predecessor : precedingOperations) {
            // If the predecessor already has this fixer as a predecessor, adding the reverse edge
            // would create a two-operation cycle that buildTaskList could never order.
            if (predecessor.hasPredecessor(fixingOperation)) {
                // a cycle exists, so the issues can never be repaired in a valid order
                throw new RuntimeException("There seems to be a repair cycle in between " + fixingOperation + " and " + predecessor + " (detected on " + conflictRelationship + ")");
            }
            fixingOperation.addPredecessor(predecessor);
        }

        // reset and replay the side effect operations followed by the fixing operations
        instance.reset(conflictRelationship);
        for (SchemaGraphOperation sideEffectOperation : sideEffectOperations) {
            sideEffectOperation.executeOn(conflictRelationship);
        }
        for (SchemaGraphOperation fixingOperation2 : fixingOperations) {
            fixingOperation2.executeOn(conflictRelationship);
        }
    }

    private List<SchemaGraphOperation> extractTrailingOperations(List<SchemaGraphOperation> operations, SchemaGraphOperation separatorOperation) {
        // The suffix after the separator is a subList view of the given order; in evaluateOrder
        // the fixer is always present, because allOperations contains it.
        int separatorIndex = operations.indexOf(separatorOperation);
        return operations.subList(separatorIndex + 1, operations.size());
    }

    private SchemaGraphOperation findFixingOperation(Constraint violatedConstraint) {
        // Descriptors are tried in registration order.
        for (SchemaGraphOperation.Descriptor<?> opDescriptor : repairOperations) {
            if (opDescriptor.matchesProfile(profile)
                    && opDescriptor.isOperationApplicableTo(violatedConstraint, instance)) {

                return opDescriptor.applyTo(violatedConstraint, instance);
            }
        }

        logger.error("Could not find a fixing operation for {} in the profile {}. The constraint violation will be removed.", violatedConstraint, profile);
        // The fallback is built from the violated constraint's own cardinality, and it is logged
        // as an error.
        FallbackFix fallbackFix = new FallbackFix(violatedConstraint.getCardinality());
        return fallbackFix.applyTo(violatedConstraint, instance);
    }

    @Override
    public Collection<Class<? extends DataFitReport.Section>> getSupportedReportSectionClasses() {
        // Only structure-fit sections are listed, matching the cast in createTaskList.
        List<Class<? extends DataFitReport.Section>> supportedReportSectionClasses = new ArrayList<>();
        supportedReportSectionClasses.add(StructureFitInspector.ReportSection.class);
        return supportedReportSectionClasses;
    }

    public void setCheckConsistency(boolean checkConsistency) {
        this.checkConsistency = checkConsistency;
    }

}
