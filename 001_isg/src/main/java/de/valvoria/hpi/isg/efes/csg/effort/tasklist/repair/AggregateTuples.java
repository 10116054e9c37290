/*
 * Estimates how a schema graph's cardinality statistics change when, for a relationship from A to
 * B, each A tuple linked to more than one B tuple has its B tuples merged into one tuple. The
 * descriptor supplies the matched pattern, the profile and the target cardinality, and creates an
 * Operation for a constraint's relationship. The Operation first tags the relationships leaving B
 * as side effects, then rewrites the real cardinality bags in a fixed order: the target, its
 * inverse, and each tagged side effect together with its inverse. The cardinalities of the merged
 * tuples on the side effects are estimated by repeatedly convolving the old per-tuple cardinality
 * counts.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.constraints.StatisticBagOperator;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.doubles.DoubleListIterator;
import it.unimi.dsi.fastutil.ints.Int2DoubleAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntListIterator;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operation that simulates the aggregation of exceeding tuples to one tuple.
 */
public class AggregateTuples extends AbstractSchemaGraphOperationDescriptor<AggregateTuples.Operation> {

    private static final Logger logger = LogManager.getLogger(AggregateTuples.class.getSimpleName());
    /**
     * The repair aims for every A tuple to keep at most one link over the target relationship.
     */
    private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.ZERO_OR_ONE;
    private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);
    /**
     * Matched pattern: any start node, an explicit atomic relationship, and an identity node at
     * its end.
     */
    private static final Class<?>[] GRAPH_PATTERN = new Class<?>[] { Node.class, ExplicitAtomicRelationship.class, IdentityNode.class, };

    @Override
    protected Class<?>[] getGraphPattern() {
        return GRAPH_PATTERN;
    }

    @Override
    List<TaskListModel.Profile> getProfiles() {
        return PROFILES;
    }

    @Override
    protected Operation createOperation(final Constraint constraint, RepairSchemaGraphInstance sgInstance) {
        // Only the constraint's relationship is taken, so the operation repairs exactly that
        // relationship.
        return new Operation(constraint.getRelationship(), sgInstance);
    }

    @Override
    protected NaturalNumberSet getTargetCardinality() {
        return TARGET_CARDINALITY;
    }

    /**
     * Holds the target relationship and its tagged side effects; searchSideEffectRelationships has
     * to run before executeOnBags, which reads the tags 14 and 2.
     */
    public class Operation extends AbstractSchemaGraphOperation {

        public Operation(final Relationship targetRelationship, final RepairSchemaGraphInstance instance) {
            super(targetRelationship, instance);
        }

        @Override
        public void searchSideEffectRelationships(final SchemaGraphInstance sgi) {
            // Collects the atomic relationships that start at B, the end node of the target.
            Collection<Relationship> relationships = sgi.getSchema().getAtomicRelationships(this.getTargetRelationship().getEndNode());
            for (Relationship relationship : relationships) {
                if (!relationship.isAtomic()) {
                    continue;
                }
                // Links from B to another simple identity node are tagged 14 and their inverses
                // 15; the target's own inverse is skipped because executeOnBags rewrites it
                // directly.
                if (relationship.isExplicit() && relationship.getEndNode().isSimpleIdentityNode() && !relationship.equals(this.getTargetRelationship().getInverse())) {
                    this.addSideEffectRelationship(relationship, 14);
                    this.addSideEffectRelationship(relationship.getInverse(), 15);
                } else if (relationship.isExplicit() && relationship.getEndNode().isSimpleValueNode() && !relationship.equals(this.getTargetRelationship().getInverse())) {
                    // Links from B to a simple value node are tagged 2 and their inverses 8; any
                    // other relationship gets no tag.
                    this.addSideEffectRelationship(relationship, 2);
                    this.addSideEffectRelationship(relationship.getInverse(), 8);
                }
            }
        }

        @Override
        protected NaturalNumberSet calculateNewTargetCardinality(final NaturalNumberSet oldCardinality) {
            return NaturalNumberInterval.sign(oldCardinality);
        }

        @Override
        protected NaturalNumberSet calculateNewSideEffectCardinality(final NaturalNumberSet oldCardinality, final int type) {
            int minValue;
            switch (type) {
            case 2:
            case 14:
                // For every tag, a set that holds only zero is returned unchanged.
                if (oldCardinality.isSubsetOf(NaturalNumberSet.ZERO)) {
                    return oldCardinality;
                }
                minValue = oldCardinality.getMin();
                // The result starts at the old minimum, and the old maximum is not carried over,
                // because a merged B tuple gathers the links of several B tuples.
                return new NaturalNumberInterval(minValue);

            case 8:
            case 15:
                if (oldCardinality.isSubsetOf(NaturalNumberSet.ZERO)) {
                    return oldCardinality;
                }
                int maxValue = oldCardinality.getMax();
                // Example: old {3..5} gives {1..5}, while old {0..4} stays {0..4}.
                minValue = Math.min(oldCardinality.getMin(), 1);
                return new NaturalNumberInterval(minValue, maxValue);

            default:
                // Only the four tags assigned in searchSideEffectRelationships are accepted.
                throw new IllegalArgumentException("Unsupported side effect type: " + type);
            }
        }

        @Override
        public void executeOnBags() {
            // We assume two tables/types A and B, connected with a one-to-many relationship: One tuple
            // in A is connected to multiple tuples in B. We want to repair this by aggregating the
            // exceeding B tuples into one tuple.
            Relationship targetRelationship = this.getTargetRelationship();
            logger.trace("Fixing target relationship {}.", targetRelationship);

            // First, adjust the cardinality of the target relationship: every cardinality above 1
            // becomes 1, while counting the aggregated elements and the number of aggregations.
            int sumAggregatedElements = 0;
            // Example: a target bag {0:2, 1:3, 3:2, 5:1} gives sumAggregatedElements 2*3+1*5 = 11,
            // numAggregations 3, and the new bag {0:2, 1:6}.
            int numAggregations = 0;
            NaturalNumberBag oldCardinality = this.getInstance().getRealCardinality(targetRelationship);
            NaturalNumberBag newCardinality = new NaturalNumberBag();
            for (IntIterator cardinalityIterator = oldCardinality.getCountedCardinalities().iterator(); cardinalityIterator
                    .hasNext();) {
                final int cardinalityValue = cardinalityIterator.nextInt();
                final int count = oldCardinality.getCountFor(cardinalityValue);
                if (cardinalityValue > 1) {
                    sumAggregatedElements += count * cardinalityValue;
                    numAggregations += count;
                } else {
                    newCardinality.count(cardinalityValue, count);
                }
            }
            // After its aggregation, each A tuple has exactly one link, and these tuples are added
            // to the ones that already had one.
            newCardinality.count(1, numAggregations);
            this.getInstance().setRealCardinality(targetRelationship, newCardinality);

            // Then, remove the aggregated links from the inverse relationship. B tuples that lost all
            // their links become obsolete, while each aggregation adds one tuple with a single link.
            NaturalNumberBag oldTargetCardinality = oldCardinality;
            Relationship inverse = targetRelationship.getInverse();
            logger.trace("Adjusting target inverse {}.", inverse);
            // The old target bag was kept in oldTargetCardinality before oldCardinality is reused
            // here, because the side effect estimation needs the aggregation sizes from it.
            oldCardinality = this.getInstance().getRealCardinality(inverse);
            StatisticBagOperator statisticBagOperator = new StatisticBagOperator(oldCardinality);
            // Removes from the B side as many links as the aggregated A tuples held in total.
            newCardinality = statisticBagOperator.simulateLinkRemoval(sumAggregatedElements);
            // The growth of the zero count is the number of B tuples left without any link.
            // Restoring the old zero count drops these tuples from the bag instead of keeping them
            // as unlinked tuples.
            int numObsoleteTuples = newCardinality.getCountFor(0) - oldCardinality.getCountFor(0);
            newCardinality.count(0, -numObsoleteTuples);
            // Each new merged B tuple has one link back to its A tuple.
            newCardinality.count(1, numAggregations);
            this.getInstance().setRealCardinality(inverse, newCardinality);

            // Finally, propagate the removal of the obsolete tuples onto the side effect
            // relationships starting at B; the aggregated tuples are added there again.
            Collection<Relationship> endTableToTableRelationships = this.getSideEffectRelationships(14);
            for (Relationship endTableToTableRelationship : endTableToTableRelationships) {
                this.handleSideEffectOn(endTableToTableRelationship, numObsoleteTuples, oldTargetCardinality);
            }
            Collection<Relationship> endTableToAttributeRelationships = this.getSideEffectRelationships(2);
            for (Relationship endTableToAttributeRelationship : endTableToAttributeRelationships) {
                this.handleSideEffectOn(endTableToAttributeRelationship, numObsoleteTuples, oldTargetCardinality);
            }
        }

        /**
         * Rewrites one side effect relationship that starts at B, along with its inverse, so that
         * the obsolete B tuples vanish and the merged tuples appear with estimated cardinalities.
         * Both bags are read before any write, and the inverse is written before the relationship
         * itself.
         */
        private void handleSideEffectOn(final Relationship relationship, final int numObsoleteTuples,
                final NaturalNumberBag oldTargetCardinality) {
            logger.trace("Handling side effect on {}.", relationship);
            Relationship inverse = relationship.getInverse();
            final NaturalNumberBag inverseCardinality = this.getInstance().getRealCardinality(inverse);
            final NaturalNumberBag oldCardinality = this.getInstance().getRealCardinality(relationship);

            // First, estimate the cardinalities of the aggregated elements for the side effect
            // relationship.
            NaturalNumberBag aggregatedCardinalities = this.estimateAggregatedElementCardinalities(oldTargetCardinality, inverseCardinality,
                    oldCardinality);
            logger.debug("Aggregated cardinalities for {}: {} (aggregator relationship: {}).", oldCardinality, aggregatedCardinalities,
                    oldTargetCardinality);

            // Then, remove the obsolete elements and add the aggregated ones.
            StatisticBagOperator sbo = new StatisticBagOperator(oldCardinality);
            // First drops the obsolete B elements with all their links, then unionAll adds the
            // estimated merged elements.
            NaturalNumberBag newCardinality = sbo.simulateElementRemoval(numObsoleteTuples);
            newCardinality.unionAll(aggregatedCardinalities);

            // The change in the number of links has to be reflected in the inverse relationship.
            int linkDiff = StatisticBagOperator.determineLinkDiff(oldCardinality, newCardinality);
            logger.debug("Link diff of {} for {}.", linkDiff, relationship);
            if (linkDiff > 0) {
                // Links are only removed from inverse elements with more than one link.
                int maxRemovableLinks = StatisticBagOperator.countLinks(inverseCardinality) - inverseCardinality.getCountFor(1);
                int remainingLinks = inverseCardinality.getSum() - inverseCardinality.getCountFor(1);
                // The removable count leaves out the links of inverse elements that have exactly
                // one link, and it is capped by both totals.
                maxRemovableLinks = Math.min(maxRemovableLinks, remainingLinks);

                // Links that cannot be removed from the inverse are re-added to the new cardinality.
                if (linkDiff > maxRemovableLinks) {
                    // Example: linkDiff 10 with 6 removable links puts 4 links back into the new
                    // bag, passing the old bag along, and removes only 6 from the inverse.
                    final int numReaddLinks = linkDiff - maxRemovableLinks;
                    sbo = new StatisticBagOperator(newCardinality);
                    newCardinality = sbo.simulateLinkInsertion(numReaddLinks, oldCardinality);
                    linkDiff = maxRemovableLinks;
                }

                sbo = new StatisticBagOperator(inverseCardinality);
                NaturalNumberBag newInverseCardinality = sbo.simulateLinkRemoval(linkDiff, IntSets.singleton(1));
                this.getInstance().setRealCardinality(inverse, newInverseCardinality);
            } else if (linkDiff < 0) {
                // In this case, we have to create new links in the inverse relationship.
                sbo = new StatisticBagOperator(inverseCardinality);
                NaturalNumberBag newInverseCardinality = sbo.simulateLinkInsertion(-linkDiff);
                this.getInstance().setRealCardinality(inverse, newInverseCardinality);
            }

            // Written last, so that any links put back above are already part of newCardinality.
            this.getInstance().setRealCardinality(relationship, newCardinality);
        }

        /**
         * Estimates the cardinality bag of the merged B tuples on one side effect relationship.
         * For each aggregation size, it convolves the old per-tuple cardinalities, spreads each
         * summed cardinality over possibly fewer distinct end elements to allow for duplicates,
         * and turns the resulting scores into whole counts. These counts add up to the number of
         * aggregations of that size.
         */
        private NaturalNumberBag estimateAggregatedElementCardinalities(final NaturalNumberBag oldTargetCardinality,
                final NaturalNumberBag inverseCardinality, final NaturalNumberBag oldCardinality) {
            final IntArrayList aggregationSizes = new IntArrayList(oldTargetCardinality.getCountedCardinalities());
            // Ascending order lets the convolution below grow one step at a time and be reused
            // from one size to the next.
            Collections.sort(aggregationSizes);
            // Sizes 0 and 1 involve no merging, so they are dropped.
            aggregationSizes.rem(0);
            aggregationSizes.rem(1);

            // The maximum number of distinct end elements that are linked at all.
            final int maxEndElements = inverseCardinality.getCardinality() - inverseCardinality.getCountFor(0);
            // Estimate the probability that two links point to the same end element.
            final int numLinks = inverseCardinality.getSum();
            // Fraction of all link pairs on the inverse that share an end element. Example: bag
            // {1:2, 2:1} has 4 links, 6 pairs and 1 shared pair, which gives 1/6.
            double duplicateProbability = 0;
            for (Int2IntMap.Entry entry : inverseCardinality.getCountsPerNumber().int2IntEntrySet()) {
                duplicateProbability += (double) entry.getIntValue() * entry.getIntKey() * (entry.getIntKey() - 1) / 2;
            }
            duplicateProbability /= (double) numLinks * (numLinks - 1) / 2;

            // Create a map for convolving cardinality counts.
            Int2DoubleAVLTreeMap counts = new Int2DoubleAVLTreeMap();
            // counts gives, for each cardinality, how many B tuples on the side effect have it;
            // composed starts as the distribution for a single tuple.
            for (Int2IntMap.Entry entry : oldCardinality.getCountsPerNumber().int2IntEntrySet()) {
                counts.put(entry.getIntKey(), entry.getIntValue());
            }
            Int2DoubleMap composed = new Int2DoubleAVLTreeMap(counts);

            // Iterate over the ascending aggregation sizes and convolve the base counts until the
            // current aggregation size is reached.
            int currentAggregationSize = 1;
            NaturalNumberBag aggregatedCardinalities = new NaturalNumberBag();
            for (IntListIterator iterator = aggregationSizes.iterator(); iterator.hasNext();) {
                final int aggregationSize = iterator.nextInt();
                // After this loop, composed maps each sum k to the number of ways that
                // aggregationSize tuples can reach cardinality sum k. Example: counts {1:3, 2:1}
                // convolved once gives {2:9, 3:6, 4:1}.
                while (currentAggregationSize < aggregationSize) {
                    composed = this.compose(composed, counts);
                    currentAggregationSize++;
                }

                // Number of A tuples that had exactly this many links, which is how many merged
                // tuples of this size are emitted.
                final int numAggregations = oldTargetCardinality.getCountFor(aggregationSize);
                logger.trace("Need to emit {}x {} (and reduce with {}).", numAggregations, composed, inverseCardinality);

                Int2DoubleAVLTreeMap scores = new Int2DoubleAVLTreeMap();
                for (final Int2DoubleMap.Entry resultEntry : composed.int2DoubleEntrySet()) {
                    final int resultCardinality = resultEntry.getIntKey();
                    final double combinations = resultEntry.getDoubleValue();

                    // Ceiling of resultCardinality / currentAggregationSize.
                    final int minElements = (resultCardinality + currentAggregationSize - 1) / currentAggregationSize;
                    // The merged tuple cannot reach more distinct end elements than its summed
                    // links or the linked end elements. It reaches at least the ceiling, because
                    // one of the merged tuples holds at least that many links.
                    final int maxElements = Math.min(resultCardinality, maxEndElements);
                    // For sizes of at least 2, the ceiling equals resultCardinality only at 0 or
                    // 1; those values, and a zero duplicate probability, keep all combinations at
                    // resultCardinality.
                    if (minElements != resultCardinality && duplicateProbability != 0) {
                        // Score each possible number of distinct elements by how well its duplicate
                        // rate matches the duplicate probability.
                        Int2DoubleAVLTreeMap partialScores = new Int2DoubleAVLTreeMap();
                        double sumPartialScores = 0;
                        for (int numElements = minElements; numElements <= maxElements; numElements++) {
                            int duplicatePairs = resultCardinality - numElements;
                            // Example: r = 4 and size 2 give the candidates 2..4 (when
                            // maxEndElements is at least 4), with rates 0.2, 0.1 and 0. Against a
                            // duplicate probability of 1/6, the scores are about 0.934, 0.871 and
                            // 0.694.
                            double duplicatePairRate = (double) (2 * duplicatePairs) / (resultCardinality * (resultCardinality + 1));
                            final double partialScore = Math.pow(1.0 - Math.abs(duplicatePairRate - duplicateProbability), 2);
                            partialScores.put(numElements, partialScore);
                            sumPartialScores += partialScore;
                            logger.trace("Partial score for {} from {}: {}.", numElements, resultCardinality, partialScore);
                        }

                        // Distribute the combinations according to the normalized partial scores.
                        for (int numElements = minElements; numElements <= maxElements; numElements++) {
                            double partialScore = partialScores.get(numElements);
                            // Normalizing splits the combinations among the candidates so that
                            // their total for this resultCardinality is kept.
                            double probability = partialScore / sumPartialScores;
                            logger.trace("Releasing {} with score {}.", numElements, combinations * probability);
                            // A missing key reads as 0.0, the fastutil map's default return value,
                            // so the shares from different result cardinalities add up.
                            double score = scores.get(numElements);
                            scores.put(numElements, score + probability * combinations);
                        }
                    } else {
                        logger.trace("Releasing {} with score {}.", resultCardinality, combinations);
                        double score = scores.get(resultCardinality);
                        scores.put(resultCardinality, score + combinations);
                    }
                }

                // Distribute the aggregations proportionally to the scores.
                double sumScores = 0;
                for (DoubleIterator scoreIterator = scores.values().iterator(); scoreIterator.hasNext();) {
                    sumScores += scoreIterator.nextDouble();
                }
                double remainderSum = 0;
                DoubleArrayList remainders = new DoubleArrayList();
                IntArrayList cardinalityValues = new IntArrayList();
                int numAssignedElements = 0;
                for (Iterator<Int2DoubleMap.Entry> entryIterator = scores.int2DoubleEntrySet().iterator(); entryIterator.hasNext();) {
                    Int2DoubleMap.Entry entry = entryIterator.next();
                    final int cardinalityValue = entry.getIntKey();
                    double score = entry.getDoubleValue();
                    // Each cardinality gets the floor of its proportional share. Example: shares
                    // of 2.6 and 1.4 out of 4 aggregations give 2 and 1, leaving one to assign,
                    // with cumulative remainders 0.6 and 1.0.
                    double newElementsValue = (score / sumScores) * numAggregations;
                    int numLocallyNewElements = (int) Math.floor(newElementsValue);
                    aggregatedCardinalities.count(cardinalityValue, numLocallyNewElements);
                    numAssignedElements += numLocallyNewElements;
                    double remainder = newElementsValue - numLocallyNewElements;
                    remainderSum += remainder;
                    // remainders stores running sums, so each entry is the upper end of an
                    // interval whose width is that cardinality's remainder.
                    remainders.add(remainderSum);
                    cardinalityValues.add(cardinalityValue);
                }
                // Assign the remaining aggregations randomly, weighted by the cumulative remainders.
                while (numAssignedElements < numAggregations) {
                    logger.trace("Assigning from {}", remainders);
                    if (remainders.isEmpty()) {
                        logger.debug("");
                    }
                    // Draws a point in [0, remainderSum) and picks the first cardinality whose
                    // running sum reaches it, so larger remainders are more likely. Math.random
                    // makes the result differ between runs.
                    double randomValue = Math.random() * remainderSum;
                    double curRemainderSum = 0;
                    int index = 0;
                    for (DoubleListIterator remainderIterator = remainders.iterator(); remainderIterator.hasNext();) {
                        curRemainderSum = remainderIterator.nextDouble();
                        if (randomValue <= curRemainderSum) {
                            final int cardinalityValue = cardinalityValues.getInt(index);
                            aggregatedCardinalities.count(cardinalityValue);
                            numAssignedElements++;
                            break;
                        }
                        ++index;
                    }

                    // The chosen entry is removed from both parallel lists, so a cardinality gets
                    // at most one extra aggregation per size.
                    remainderSum -= curRemainderSum;
                    remainders.remove(index);
                    cardinalityValues.remove(index);
                }
                logger.trace("{}x {}-aggregation of {} leads to {} (inverse {}).", numAggregations, aggregationSize, oldCardinality,
                        aggregatedCardinalities, inverseCardinality);

            }
            // The bag collects the merged tuples of every aggregation size.
            return aggregatedCardinalities;
        }

        /**
         * Convolves two distributions of cardinalities.
         *
         * @param first
         *            the first distribution.
         * @param second
         *            the second distribution.
         * @return the convolution of the two operands.
         */
        private Int2DoubleMap compose(final Int2DoubleMap first, final Int2DoubleMap second) {
            Int2DoubleAVLTreeMap result = new Int2DoubleAVLTreeMap();
            for (final Int2DoubleMap.Entry firstEntry : first.int2DoubleEntrySet()) {
                for (final Int2DoubleMap.Entry secondEntry : second.int2DoubleEntrySet()) {
                    // Every entry of first is paired with every entry of second: keys add and
                    // weights multiply, so the work grows with the product of the two map sizes.
                    final int newKey = firstEntry.getIntKey() + secondEntry.getIntKey();
                    // A key not yet present reads as 0.0, so products landing on the same sum
                    // accumulate.
                    final double baseValue = result.get(newKey);
                    final double offset = firstEntry.getDoubleValue() * secondEntry.getDoubleValue();
                    result.put(newKey, baseValue + offset);
                }
            }
            return result;
        }
    }

}
