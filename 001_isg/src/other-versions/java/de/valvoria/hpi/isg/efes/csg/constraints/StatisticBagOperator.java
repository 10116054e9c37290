package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.utils.util.MoreMath;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.apache.commons.math3.util.ArithmeticUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allows to simulate operations on a {@link NaturalNumberBag}, which represents a distribution of
 * element per number statistic.
 *
 */
public class StatisticBagOperator {

    private static final Logger logger = LogManager.getLogger(StatisticBagOperator.class.getSimpleName());

    private NaturalNumberBag baseDistribution;

    public StatisticBagOperator(NaturalNumberBag baseDistribution) {
        this.baseDistribution = baseDistribution;
    }

    /**
     * Calculates a new distribution of elements per number from two counters: one for the number
     * that is removed and one for the number that is retained.
     * 
     * @param numTakenLinks
     *        is the number of links to remove
     * @return a {@link NaturalNumberBag} that represents the distribution of elements afterwards
     */
    public NaturalNumberBag simulateLinkRemoval(int numTakenLinks) {
        return simulateLinkRemoval(numTakenLinks, IntSets.EMPTY_SET);
    }

    public NaturalNumberBag simulateLinkRemoval(int numTakenLinks, IntSet excludedCardinalities) {
        logger.debug("Remove {}/{} links from {}.", numTakenLinks, countLinks(this.baseDistribution), this.baseDistribution);
        if (numTakenLinks == 0) {
            return new NaturalNumberBag(this.baseDistribution);
        }

        // Removing 0 links returns a copy before this check. Negative counts, or counts above the
        // total links, cannot be simulated.
        if (numTakenLinks < 0 || numTakenLinks > countLinks(this.baseDistribution)) {
            throw new IllegalArgumentException("Cannot remove " + numTakenLinks + " links from " + this.baseDistribution);
        }

        // Determine the retained elements per number.
        int numRemainingLinks = countLinks(this.baseDistribution) - numTakenLinks;
        Int2IntMap retainedLinksPerCardinalityValue = retainLinks(numRemainingLinks, excludedCardinalities);
        logger.debug("Retained {}.", retainedLinksPerCardinalityValue);

        // Simulate the removal in the individual cardinalities.
        NaturalNumberBag newDistribution = new NaturalNumberBag();
        for (Int2IntMap.Entry entry : retainedLinksPerCardinalityValue.int2IntEntrySet()) {
            int cardinalityValue = entry.getIntKey();
            int numRetainedLinks = entry.getIntValue();
            
            int numPriorElements = this.baseDistribution.getCountFor(cardinalityValue);
            // retainLinks returns every non-excluded cardinality of the base, including those that
            // keep 0 links, so their elements are re-added here with 0 links.
            addNewCardinalityValues(cardinalityValue, numPriorElements, numRetainedLinks, newDistribution);
        }
        return newDistribution;
    }

    /**
     * Counts the links in the given distribution.
     * 
     * @param distribution
     *        is the distribution for which the links should be counted
     * @return the number of links
     */
    public static int countLinks(NaturalNumberBag distribution) {
        return distribution.getSum();
    }

    /**
     * Determines the number of links that have been lost during the process of transforming one
     * distribution into another.
     * 
     * @param oldDistribution
     *        is the old distribution
     * @param newDistribution
     *        is the new distribution
     * @return the number of links lost
     */
    public static int determineLinkDiff(NaturalNumberBag oldDistribution, NaturalNumberBag newDistribution) {
        int numOldLinks = countLinks(oldDistribution);
        int numNewLinks = countLinks(newDistribution);

        logger.trace("determineLinkDiff({}, {})", numOldLinks, numNewLinks);

        return numOldLinks - numNewLinks;
    }

    /**
     * Calculates how many links are retained per number value, which cardinality they are in. Tries
     * to achieve an equal probability of elements overall. The probability distribution within a
     * single cardinality value is not an equal distribution.
     * <p>
     * In details, this algorithm works probabilistically. We assume to have a number of links to
     * retain. For each number value, we calculate by how much we would have to scale the links of
     * that number value in order to reach the target number of links. We keep the integral part of
     * the number of links that have to be retained and store the remainder. Then, we assign the
     * rest of the links randomly, but under consideration of the remainder.
     * </p>
     * 
     * @param remainingLinks
     *        is the number of links to be retained
     * @param excludedCardinalities
     *        if a cardinality value is excluded, it does not count to the total link count and it
     *        retains all of its links
     * @return a mapping from number values to the number of retained links
     */
    private Int2IntMap retainLinks(int remainingLinks, IntSet excludedCardinalities) {
        Int2IntMap retainedElements = new Int2IntRBTreeMap();

        // First of all, handle the excluded cardinality values. We just keep all their links.
        int numExcludedLinks = 0;
        for (IntIterator i = excludedCardinalities.iterator(); i.hasNext();) {
            int excludedCardinalityValue = i.nextInt();
            // Links of a cardinality equal its element count times the cardinality value. Example:
            // 4 elements with 3 links each give 12 links.
            int numLinks = this.baseDistribution.getCountFor(excludedCardinalityValue) * excludedCardinalityValue;
            if (numLinks > 0) {
                retainedElements.put(excludedCardinalityValue, numLinks);
            }
            numExcludedLinks += numLinks;
        }
        // Excluded links count toward the requested remaining total, so the proportional share is
        // applied only to the rest.
        remainingLinks -= numExcludedLinks;
        int numIncludedLinks = countLinks(this.baseDistribution) - numExcludedLinks;

        // Scales only the non-excluded links. If every link is excluded, numIncludedLinks is 0 and
        // the quotient is NaN or infinite.
        double retainFactor = (double) remainingLinks / numIncludedLinks;
        double remainderSum = 0;
        DoubleList remainders = new DoubleArrayList();
        IntList cardinalityValues = new IntArrayList();
        int numAssignedElements = 0;
        for (Int2IntMap.Entry entry : this.baseDistribution.getCountsPerNumber().int2IntEntrySet()) {
            // Retain elements for the current cardinality value.
            int cardinalityValue = entry.getIntKey();
            int numOccurrences = entry.getIntValue();
            if (excludedCardinalities.contains(cardinalityValue)) {
                continue;
            }
            int numRelationshipElements = cardinalityValue * numOccurrences;
            double retainValue = numRelationshipElements * retainFactor;
            int numLocallyRetainedElements = (int) Math.floor(retainValue);
            retainedElements.put(cardinalityValue, numLocallyRetainedElements);
            numAssignedElements += numLocallyRetainedElements;

            // Make an entry for the remainder.
            double remainder = retainValue - numLocallyRetainedElements;
            if (remainder > 0) {
                remainderSum += remainder;
                remainders.add(remainder);
                cardinalityValues.add(cardinalityValue);
            }
        }

        // Now randomly assign the left-over elements.
        while (numAssignedElements < remainingLinks) {
            // Picks a cardinality with probability proportional to its fractional remainder, by
            // walking the cumulative sum of remainders.
            double randomValue = Math.random() * remainderSum;
            int index = 0;
            double curRemainderSum = 0;
            boolean assignSuccess = false;
            for (DoubleIterator iterator = remainders.iterator(); iterator.hasNext();) {
                curRemainderSum += iterator.nextDouble();

                // Should this cardinality value get the retained elem?
                if (randomValue <= curRemainderSum) {
                    int cardinalityValue = cardinalityValues.getInt(index);
                    logger.debug("Assigning left-over element to {}.", cardinalityValue);
                    int alreadyRetainedElements = retainedElements.get(cardinalityValue);
                    retainedElements.put(cardinalityValue, alreadyRetainedElements + 1);
                    numAssignedElements++;
                    assignSuccess = true;
                    break;
                }

                index++;
            }

            // Each cardinality can win at most one extra link, so its remainder is removed
            // afterwards. When no entry is hit, the loop simply draws again.
            if (assignSuccess) {
                // Update the caches.
                remainderSum -= remainders.getDouble(index);
                remainders.remove(index);
                cardinalityValues.remove(index);
            }
        }

        return retainedElements;
    }

    /**
     * Simulates distributing {@code numRetainedLinks} links among {@code numPriorElements} elements
     * that had {@code cardinalityValue} links each.
     *
     * @param cardinalityValue is the prior cardinality value of the elements
     * @param numPriorElements is the number of elements that had the given cardinality value
     * @param numRetainedLinks is the number of links to be retained
     * @param newDistribution  is a {@link NaturalNumberBag} to which the results are added
     */
    private void addNewCardinalityValues(int cardinalityValue, int numPriorElements, int numRetainedLinks,
                                         NaturalNumberBag newDistribution) {
        // Check if we can fit the links.
        if (numPriorElements <= 0) {
            throw new IllegalArgumentException("Cannot simulate retaining without prior elements.");
        }

        // Each prior element can keep at most its original cardinalityValue links.
        if (numRetainedLinks > numPriorElements * cardinalityValue) {
            throw new IllegalArgumentException(
                    "Cannot fit " + numRetainedLinks + " into " + cardinalityValue + "=>" + numPriorElements + ".");
        }

        // Initial distribution.
        int[] linksPerElement = new int[numPriorElements];
        int index = 0;
        // Greedy initial fill: each element gets up to cardinalityValue links until the retained
        // links run out, and trailing elements keep 0. Example: cardinality 3, 4 elements, 7 links
        // gives [3,3,1,0]. The capacity check above guarantees index never passes the array end.
        for (int numAssignedLinks; numRetainedLinks > 0; numRetainedLinks -= numAssignedLinks) {
            numAssignedLinks = Math.min(cardinalityValue, numRetainedLinks);
            linksPerElement[index++] = numAssignedLinks;
        }

        // Make first guess.
        int[] bestDistribution = null;
        // The start value is -1, but log frequencies can be 0 when only one arrangement exists.
        // Because the start is below zero, the first candidate always replaces it, so
        // bestDistribution is never null after the loop.
        double bestDistributionFrequency = -1;
        boolean hasNextDistribution = true;
        // The greedy fill puts full cardinalityValue slots first, so the array never increases. If
        // the first slot equals the last, all slots are equal, and this happens only when
        // numRetainedLinks is an exact multiple of numPriorElements*cardinalityValue-sized blocks.
        // Example: 2 elements of cardinality 3 retaining 6 gives [3,3].
        if (linksPerElement[0] <= linksPerElement[linksPerElement.length - 1]) {
            // That means that we have the most homogeneous distribution possible for this iteration.
            bestDistribution = linksPerElement;
            hasNextDistribution = false;
        }

        while (hasNextDistribution) {
            // Calculate the score for the current distribution.
            // The more permutations exist for a distribution, the more probable that distribution
            // is compared to any other distribution with the same sum. The score is kept in a
            // logarithmic encoding.
            double logFrequency = 0;
            for (int links : linksPerElement) {
                // For each element, log C(cardinalityValue, links) counts the ways to choose which
                // of its original links survive. The sum is the log of the product over all
                // elements.
                logFrequency += ArithmeticUtils.binomialCoefficientLog(cardinalityValue, links);
            }
            int lastElement = linksPerElement[0];
            int count = 1;
            IntList counts = new IntArrayList();
            for (index = 1; index < linksPerElement.length; index++) {
                int newElement = linksPerElement[index];
                if (newElement == lastElement) {
                    count++;
                } else {
                    counts.add(count);
                    count = 1;
                }
                lastElement = newElement;
            }
            counts.add(count);
            Collections.sort(counts);
            int sumCount = 0;
            for (IntIterator iterator = counts.iterator(); iterator.hasNext(); ) {
                count = iterator.nextInt();
                logger.trace("Calculating log binomial coefficient of {} and {}.", sumCount + count, sumCount);
                // Adds the log of a multinomial, built as a running product of binomials over the
                // group sizes, for the ways to arrange equal slot values among elements. Example:
                // counts [1,2] give log C(1,0) + log C(3,1) = log 3.
                logFrequency += MoreMath.logBinomialCoefficient(sumCount + count, sumCount);
                sumCount += count;
            }
            logger.trace("Log frequency is {}.", logFrequency);

            logger.trace("Score {} for {}.", logFrequency, Arrays.toString(linksPerElement));
            if (logFrequency > bestDistributionFrequency) {
                bestDistributionFrequency = logFrequency;
                bestDistribution = linksPerElement.clone();
            }

            // Calculate the next summand distribution, if there is one.
            int lowestValue = linksPerElement[linksPerElement.length - 1];
            // Scans from the second-to-last slot leftwards for a slot at least two above the last
            // (lowest) value. If none exists, every slot is within one of the minimum and no
            // further move can make the split more even.
            for (index = linksPerElement.length - 2; index >= 0; index--) {
                if (linksPerElement[index] >= lowestValue + 2) {
                    break;
                }
            }
            if (index < 0) {
                // No next candidate.
                hasNextDistribution = false;
                continue;
            }
            int targetIndex;
            // Walks right from index to the first slot at least two below linksPerElement[index];
            // one must exist because the last slot is at most that low, so targetIndex stays in
            // bounds.
            for (targetIndex = index + 1; linksPerElement[targetIndex] > linksPerElement[index] - 2; targetIndex++) ;
            // Move items between both indices.
            linksPerElement[index]--;
            linksPerElement[targetIndex]++;
            hasNextDistribution = true;
        }

        // Update the new distribution.
        for (int links : bestDistribution) {
            newDistribution.count(links);
        }
    }

    /**
     * Calculates a new distribution of elements per number from two counters: one for the number of
     * elements that are removed and one for the number of elements that are retained.
     * 
     * @param numElements
     *        is the number of elements to remove
     * @return a {@link NaturalNumberBag} that represents the distribution of elements afterwards
     */
    public NaturalNumberBag simulateElementRemoval(int numElements) {
        logger.debug("Remove {}/{} elements from {}.", numElements, this.baseDistribution.getCardinality(), this.baseDistribution);
        int numRetainedElements = this.baseDistribution.getCardinality() - numElements;
        NaturalNumberBag retainedElements = new NaturalNumberBag();

        // The fraction of elements kept, applied evenly to every cardinality. Example: 10 elements
        // with 7 retained gives a factor of 0.7.
        double retainFactor = (double) numRetainedElements / this.baseDistribution.getCardinality();
        double remainderSum = 0;
        DoubleList remainders = new DoubleArrayList();
        IntList cardinalityValues = new IntArrayList();
        double numAssignedElements = 0;
        for (Int2IntMap.Entry entry : this.baseDistribution.getCountsPerNumber().int2IntEntrySet()) {
            // Retain elements for the current cardinality value.
            int cardinalityValue = entry.getIntKey();
            int numOccurrences = entry.getIntValue();
            double retainValue = numOccurrences * retainFactor;
            int numLocallyRetainedElements = (int) Math.floor(retainValue);
            retainedElements.count(cardinalityValue, numLocallyRetainedElements);
            numAssignedElements += numLocallyRetainedElements;

            // Make an entry for the remainder.
            double remainder = retainValue - numLocallyRetainedElements;
            remainderSum += remainder;
            // As in retainLinks, the draw loop adds up the remainders.
            remainders.add(remainder);
            cardinalityValues.add(cardinalityValue);
        }

        // Now randomly assign the left-over elements.
        while (numAssignedElements < numRetainedElements) {
            double randomValue = Math.random() * remainderSum;
            int index = 0;
            double curRemainderSum = 0;
            for (DoubleIterator iterator = remainders.iterator(); iterator.hasNext(); ) {
                curRemainderSum += iterator.nextDouble();

                // Should this cardinality value get the retained elem?
                if (randomValue <= curRemainderSum) {
                    int cardinalityValue = cardinalityValues.getInt(index);
                    retainedElements.count(cardinalityValue);
                    numAssignedElements++;
                    break;
                }

                index++;
            }
            // Update the caches.
            remainderSum -= remainders.getDouble(index);
            remainders.remove(index);
            cardinalityValues.remove(index);
        }

        logger.debug("Retained {}.", retainedElements);
        return retainedElements;
    }

    /**
     * Calculates the distribution of cardinality values for the source entity type of an
     * {@link TypeEqualityConstraint} after deleting some elements in the source entity type.
     * @param numRemovedElements is the number of elements taken from the source entity type
     * @return the distribution of the source entity type after the removal
     */
    public NaturalNumberBag simulateSourceElementRemovalInEqualityLink(int numRemovedElements) {
        int removedEqualElements = calculateRemovedEqualElements(numRemovedElements);
        // The estimated one-link share of the removed elements is subtracted from cardinality 1,
        // and the rest from cardinality 0.
        int removedUnequalElements = numRemovedElements - removedEqualElements;
        NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);
        newCardinality.count(0, -removedUnequalElements);
        newCardinality.count(1, -removedEqualElements);
        return newCardinality;
    }

    /**
     * Calculates the distribution of cardinality values for the target entity type of an
     * {@link TypeEqualityConstraint} after deleting some elements in the source entity type.
     * @param inverseCardinality is the distribution of the target entity type before the removal
     * @param numRemovedElements is the number of elements taken from the source entity type
     * @return the distribution of the target entity type after the removal
     */
    public NaturalNumberBag simulateTargetElementRemovalInEqualityLink(NaturalNumberBag inverseCardinality,
                                                                       int numRemovedElements) {
        NaturalNumberBag newCardinality = new NaturalNumberBag(inverseCardinality);
        int numRemovedEqualElements = calculateRemovedEqualElements(numRemovedElements);
        // Target elements that lose their one equality link move from cardinality 1 to cardinality
        // 0, so the element total stays the same.
        newCardinality.count(0, numRemovedEqualElements);
        newCardinality.count(1, -numRemovedEqualElements);
        return newCardinality;
    }

    /**
     * Calculates the number of elements with one link have to be fix when deleting a certain number of elements.
     * @param numRemovedElements is the number of removed elements
     * @return the number of removed elements that have exactly one link
     */
    private int calculateRemovedEqualElements(int numRemovedElements) {
        int equalElements = this.baseDistribution.getCountFor(1);
        double equalElementsRatio = (double) equalElements / this.baseDistribution.getCardinality();
        // Estimates the removed one-link elements by the base share of cardinality-1 elements.
        // Example: 30 of 100 elements with 10 removed gives 3.
        int removedEqualElements = (int) Math.round(equalElementsRatio * numRemovedElements);
        return removedEqualElements;
    }

    /**
     * Adds a certain number of links into elements. The amount of elements remains the same but one may add
     * a new link to an element, which has formally having zero.
     * 
     * @param numAddedLinks
     *        is the number of links that are added
     * @return the new cardinality {@link NaturalNumberBag}
     */
    public NaturalNumberBag simulateLinkInsertion(int numAddedLinks) {
        return simulateLinkInsertion(numAddedLinks, null);
    }

    /**
     * Adds a certain number of links into elements. The amount of elements remains the same but one may add
     * a new link to an element, which has formally having zero.
     *
     * @param numLinksToAdd
     *        is the number of links that are added
     * @return the new cardinality {@link NaturalNumberBag}
     * @param boundary
     *        is currently not considered
     */
    public NaturalNumberBag simulateLinkInsertion(int numLinksToAdd, NaturalNumberBag boundary) {
        Random random = new Random();
        NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);
        int numAddedLinks = numLinksToAdd;

        // Choose appropriate cardinalities different from zero. For efficiency reasons, the keys are
        // pre-cached here.
        IntList cardinalityKeys = new IntArrayList(newCardinality.getCountedCardinalities());

        while (numLinksToAdd > 0) {
            // Take a random cardinality.
            int randInt = random.nextInt(cardinalityKeys.size());
            int oldCardinalityKey = cardinalityKeys.getInt(randInt);

            // Adding one link moves a single element from cardinality k to k+1, so the element
            // total stays the same.
            int newCardinalityKey = oldCardinalityKey + 1;
            newCardinality.count(newCardinalityKey);
            newCardinality.count(oldCardinalityKey, -1);

            // Update caches.
            if (newCardinality.getCountFor(oldCardinalityKey) == 0) {
                cardinalityKeys.remove(randInt);
            }
            if (newCardinality.getCountFor(newCardinalityKey) == 1) {
                cardinalityKeys.add(newCardinalityKey);
            }

            numLinksToAdd--;
        }
        logger.debug("Added {} links to {}: {}.", numAddedLinks, this.baseDistribution, newCardinality);
        return newCardinality;
    }

    public NaturalNumberBag simulateElementInsertion(int numTuplesToAdd) {
        Random random = new Random();
        NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);
        int numElements = this.baseDistribution.getCardinality();
        int numAddedTuples = numTuplesToAdd;

        // Choose appropriate cardinalities different from zero. For efficiency reasons, the keys are
        // pre-cached here.
        IntList cardinalityKeys = new IntArrayList(newCardinality.getCountedCardinalities());

        while (numTuplesToAdd > 0) {
            // Take a random cardinality.
            int randInt = random.nextInt(numElements);
            int sum = 0;
            for (IntIterator iterator = cardinalityKeys.iterator(); iterator.hasNext();) {
                int oldSum = sum;
                int cardinalityKey = iterator.nextInt();
                int numCardinalityElements = this.baseDistribution.getCountFor(cardinalityKey);

                sum += numCardinalityElements;
                // Maps the random index to the cardinality whose cumulative base-count range
                // contains it.
                if (randInt >= oldSum && randInt < sum) {
                    newCardinality.count(cardinalityKey);
                    numTuplesToAdd--;
                    break;
                }
            }
        }

        logger.debug("Added {} elements to {}: {}.", numAddedTuples, this.baseDistribution, newCardinality);
        return newCardinality;
    }

    @Override
    public String toString() {
        return "StatisticBagOperator [baseDistribution=" + this.baseDistribution + "]";
    }
}
