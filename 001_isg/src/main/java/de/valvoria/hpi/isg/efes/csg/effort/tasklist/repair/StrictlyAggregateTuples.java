package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.constraints.StatisticBagOperator;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Aggregate the tuples at a column by summing specified statistics. Assign the cumulative result to a surviving tuple.
 * Drop all other tuples.
 * 
 */
public class StrictlyAggregateTuples extends
        AbstractSchemaGraphOperationDescriptor<StrictlyAggregateTuples.Operation> {

    private static final Logger logger = LogManager.getLogger(StrictlyAggregateTuples.class.getSimpleName());

    private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.ZERO_OR_ONE;

    private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);

    private static final Class<?>[] GRAPH_PATTERN = new Class<?>[] { IdentityNode.class,
            ExplicitAtomicRelationship.class, IdentityNode.class };

    @Override
    protected Class<?>[] getGraphPattern() {
        return GRAPH_PATTERN;
    }

    @Override
    List<TaskListModel.Profile> getProfiles() {
        return PROFILES;
    }

    @Override
    public boolean isOperationApplicableTo(Constraint violatedConstraint, SchemaGraphInstance sgInstance) {
        if (!super.isOperationApplicableTo(violatedConstraint, sgInstance)) {
            return false;
        }
        // The members in the group must all be "1" (otherwise we cannot merge them in a straight-forward fashion).
        Relationship inverse = violatedConstraint.getRelationship().getInverse();
        NaturalNumberSet inverseCardinality = sgInstance.getActualCardinality(inverse);
        // Merging needs every aggregated element to link to at most one group; e.g. an inverse
        // cardinality of 0..2 rejects the operation.
        return inverseCardinality.isSubsetOf(NaturalNumberSet.ZERO_OR_ONE);
    }

    @Override
    protected Operation createOperation(Constraint constraint, RepairSchemaGraphInstance sgInstance) {
        return new Operation(constraint.getRelationship(), sgInstance);
    }

    @Override
    protected NaturalNumberSet getTargetCardinality() {
        return TARGET_CARDINALITY;
    }

    public class Operation extends AbstractSchemaGraphOperationDescriptor<Operation>.AbstractSchemaGraphOperation {

        public Operation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
            super(targetRelationship, instance);
        }

        @Override
        public void searchSideEffectRelationships(SchemaGraphInstance sgi) {

            // For the inverse, only the lower bound is important.
            this.addSideEffectRelationship(this.getTargetRelationship().getInverse(), 0);

            Collection<Relationship> relationships = sgi.getSchema().getAtomicRelationships(
                    this.getTargetRelationship().getEndNode());
            for (Relationship r : relationships) {
                if (!r.isAtomic()) {
                    continue;
                }

                // Relationships *to* the given tables, but excluding *this* relationship. This relationship is handled
                // by calculateNewSideEffectCardinality().
                if (r.isExplicit() && r.getEndNode().isSimpleIdentityNode()
                        && !r.equals(this.getTargetRelationship().getInverse())) {
                    // Types 14 and 15 separate identity-node relationships from value-node ones (2
                    // and 8), although each pair computes the same way below.
                    this.addSideEffectRelationship(r, 14);
                    this.addSideEffectRelationship(r.getInverse(), 15);
                    continue;
                }

                // Relationships *to* values of the given table.
                if (r.isExplicit() && r.getEndNode().isSimpleValueNode()) {
                    this.addSideEffectRelationship(r, 2);
                    this.addSideEffectRelationship(r.getInverse(), 8);
                }
            }

        }

        @Override
        protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
            // If the old cardinality contained zero, the new one will, too.
            // The upper bound is set to 1.
            return NaturalNumberInterval.sign(oldCardinality);

        }

        @Override
        protected NaturalNumberSet calculateNewSideEffectCardinality(NaturalNumberSet oldCardinality, int type) {
            int minValue, maxValue;
            switch (type) {
            case 0:
                if (!oldCardinality.isSubsetOf(NaturalNumberSet.ZERO_OR_ONE)) {
                    throw new RuntimeException("Inverse cardinality is " + oldCardinality
                            + " but must be subset of 0..1.");
                }
                // Fall-through deliberately.
            case 2:
            case 14:
                // A cardinality of exactly zero stays unchanged, since merging adds no links.
                if (oldCardinality.isSubsetOf(NaturalNumberSet.ZERO)) {
                    return oldCardinality;
                }
                minValue = oldCardinality.getMin();
                // Only the lower bound survives; the upper bound is left open, e.g. 2..3 becomes
                // 2..∞.
                return new NaturalNumberInterval(minValue);
            case 8:
            case 15:
                if (oldCardinality.isSubsetOf(NaturalNumberSet.ZERO)) {
                    return oldCardinality;
                }
                maxValue = oldCardinality.getMax();
                // The lower bound drops to at most 1 while the maximum stays, e.g. 3..5 becomes
                // 1..5.
                minValue = Math.min(oldCardinality.getMin(), 1);
                return new NaturalNumberInterval(minValue, maxValue);
            default:
                throw new IllegalArgumentException("Unsupported side effect type: " + type);
            }
        }

        @Override
        public void executeOnBags() {
            Relationship targetRelationship = this.getTargetRelationship();

            // Invariants note for the current execution:
            // - Due to the target cardinality containing zero, we have to keep at least one tuple.
            // - We can merge records with several values for which the other side cardinality is do not exceed 1.
            // - Consequently, we also have to add links.

            // Calculate how many elements must be merged into one tuple.
            int sumAggregatedElements = 0;
            int numAggregations = 0;
            NaturalNumberBag oldCardinality = this.getInstance().getRealCardinality(targetRelationship);
            NaturalNumberBag newCardinality = new NaturalNumberBag();
            for (IntIterator i = oldCardinality.getCountedCardinalities().iterator(); i.hasNext();) {
                int cardinalityValue = i.nextInt();
                int count = oldCardinality.getCountFor(cardinalityValue);
                // Groups with more than one element collapse to one element each. For example,
                // counts {0:2, 1:4, 3:2} give sumAggregatedElements=6, numAggregations=2 and a new
                // bag {0:2, 1:6}.
                if (cardinalityValue > 1) {
                    sumAggregatedElements += count * cardinalityValue;
                    numAggregations += count;
                } else {
                    newCardinality.count(cardinalityValue, count);
                }
            }
            newCardinality.count(1, numAggregations);
            this.getInstance().setRealCardinality(targetRelationship, newCardinality);

            // Handle the links on the inverse. We can assume here that all inverse sets contain either 0 or 1.
            Relationship inverse = targetRelationship.getInverse();
            oldCardinality = this.getInstance().getRealCardinality(inverse);
            StatisticBagOperator statisticBagOperator = new StatisticBagOperator(oldCardinality);
            newCardinality = statisticBagOperator.simulateLinkRemoval(sumAggregatedElements);
            // Removing sumAggregatedElements links from the inverse turns those tuples into zeros.
            // Those extra zeros are the tuples that become obsolete.
            int numObsoleteTuples = newCardinality.getCountFor(0) - oldCardinality.getCountFor(0);

            // The obsolete zeros are dropped and each aggregation adds one surviving tuple with a
            // single link. With 6 merged elements in 2 groups, this gives numObsoleteTuples=6,
            // numAggregations=2, and 4 tuples removed.
            newCardinality.count(0, -numObsoleteTuples);
            newCardinality.count(1, numAggregations);
            this.getInstance().setRealCardinality(inverse, newCardinality);

            // Number of tuples that are removed overall, i.e., also those of the 0's.
            int numRemovedTuples = numObsoleteTuples - numAggregations;
            logger.debug("Need to remove {} tuples.", numRemovedTuples);

            // Fix the side effects accordingly.
            Collection<Relationship> endTableToTableRelationships = this.getSideEffectRelationships(2);
            for (Relationship endTableToTableRelationship : endTableToTableRelationships) {
                this.handleSideEffectOn(endTableToTableRelationship, numRemovedTuples, oldCardinality);
            }
        }

        /**
         * Handle the side effects to a relationship that was registered with side effect type 2, i.e., that goes to
         * values of the respective table.
         * 
         * @param relationship
         *            the relationship that causes the side effects
         * @param numRemovedTuples
         *            the number of tuples that are removed from this table
         * @param oldTargetCardinality
         *            of the target relationship
         */
        private void handleSideEffectOn(Relationship relationship, int numRemovedTuples,
                NaturalNumberBag oldTargetCardinality) {

            // With no change in tuple count, the bags stay as they are.
            if (numRemovedTuples == 0) {
                logger.debug("Handling no side effect because no tuples have been removed.");
                return;
            }

            Relationship inverse = relationship.getInverse();
            NaturalNumberBag inverseCardinality = this.getInstance().getRealCardinality(inverse);
            NaturalNumberBag oldCardinality = this.getInstance().getRealCardinality(relationship);
            StatisticBagOperator sbo;
            NaturalNumberBag newCardinality;
            int numRemovedLinks, numAddedLinks;
            if (numRemovedTuples > 0) {
                // Fewer tuples end at the table than before, but the inverse cardinality must remain unchanged.
                sbo = new StatisticBagOperator(oldCardinality);
                newCardinality = sbo.simulateElementRemoval(numRemovedTuples);
                numRemovedLinks = StatisticBagOperator.determineLinkDiff(oldCardinality, newCardinality);

                // If not all elements can have the required inverse cardinality (0 or 1), many
                // elements need to obtain new links, so that others may become unlinked. Let's
                // simulate that by shifting links between them.
                int maxRemovableLinks = StatisticBagOperator.countLinks(inverseCardinality)
                        - inverseCardinality.getCountFor(1);
                if (numRemovedLinks > maxRemovableLinks) {
                    // Obtained new links from removed elements.
                    int numReaddLinks = numRemovedLinks - maxRemovableLinks;
                    sbo = new StatisticBagOperator(newCardinality);
                    newCardinality = sbo.simulateLinkInsertion(numReaddLinks, oldCardinality);
                    // The number of removed links is limited by the existing number of links.
                    numRemovedLinks = maxRemovableLinks;
                }

                this.getInstance().setRealCardinality(relationship, newCardinality);

                // The inverse has a few links less (they have moved when the elements were removed).
                // The inverse values are homogeneous (they are either 0 or 1).
                sbo = new StatisticBagOperator(inverseCardinality);
                // Links are removed only from elements that have exactly one link, turning them
                // into zeros.
                newCardinality = sbo.simulateLinkRemoval(numRemovedLinks, IntSets.singleton(1));
                this.getInstance().setRealCardinality(inverse, newCardinality);

            } else {
                // Some elements have been merged. We need to fill them up with new links.
                // Links can be stolen from the other relationships from the elements at the endNode.
                // Many tuples must be inserted at the table.
                int numAddedTuples = -numRemovedTuples;
                sbo = new StatisticBagOperator(oldCardinality);
                newCardinality = sbo.simulateElementInsertion(numAddedTuples);
                this.getInstance().setRealCardinality(relationship, newCardinality);

                // The inverse obtains an addition of some elements, but this can be distributed over others.
                numAddedLinks = StatisticBagOperator.determineLinkDiff(newCardinality, oldCardinality);
                sbo = new StatisticBagOperator(inverseCardinality);
                newCardinality = sbo.simulateLinkInsertion(numAddedLinks);
                this.getInstance().setRealCardinality(inverse, newCardinality);
            }
        }

        /**
         * Make sure that the target tuples that remain after the repair are only linked to one (or zero) value from the
         * aggregation key.
         * 
         * @param targetRelationship
         *            of the repair
         */
        private void checkForUniqueAggregationKeys(Relationship targetRelationship) {
            Relationship inverse = targetRelationship.getInverse();
            NaturalNumberBag cardinality = this.getInstance().getRealCardinality(inverse);
            IntIterator iterator = cardinality.getCountedCardinalities().iterator();
            while (iterator.hasNext()) {
                int cardinalityValue = iterator.nextInt();
                if (cardinalityValue > 1) {
                    throw new IllegalStateException("Cannot aggregate " + targetRelationship
                            + ", inverse cardinality is " + cardinality + ".");
                }
            }
        }

    }

}
