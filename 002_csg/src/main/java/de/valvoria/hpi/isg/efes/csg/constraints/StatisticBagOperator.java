package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.utils.util.MoreMath;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleListIterator;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.apache.commons.math3.util.ArithmeticUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simulates how a cardinality changes when links or elements are removed or inserted. A
 * cardinality is a NaturalNumberBag counting elements per link number. Its link total is getSum()
 * and its element total is getCardinality(). Results are returned as new bags.
 */
public class StatisticBagOperator {

    private static final Logger     logger = LogManager.getLogger(StatisticBagOperator.class.getSimpleName());
    private NaturalNumberBag baseDistribution;

    public StatisticBagOperator(final NaturalNumberBag baseDistribution) {
        super();
        this.baseDistribution = baseDistribution;
    }

    /**
     * Randomly removes a certain amount of links from the cardinality, while keeping it consistent in an ideal context.
     * 
     * @param numTakenLinks
     *        is the number of links to remove
     * @return a new cardinality, from which the actual number of removed links can be determined
     */
    public NaturalNumberBag simulateLinkRemoval(final int numTakenLinks) {
        
        return simulateLinkRemoval(numTakenLinks, IntSets.EMPTY_SET);
    }

    /**
     * Randomly removes a certain amount of links from the cardinality, while keeping it consistent in an ideal context.
     * This method keeps all links of the given cardinality values and removes links only from the other values.
     * 
     * @param numTakenLinks
     *        is the number of links to remove
     * @param excludedCardinalities
     *        are the cardinality values whose links are kept
     * @return a new cardinality, from which the actual number of removed links can be determined
     */
    public NaturalNumberBag simulateLinkRemoval(final int numTakenLinks, final IntSet excludedCardinalities) {
        logger.debug("Remove {}/{} links from {}.", numTakenLinks, countLinks(this.baseDistribution), this.baseDistribution);

        if (numTakenLinks == 0) return new NaturalNumberBag(this.baseDistribution);

        // Removing more links than exist cannot be simulated. Zero is handled above by returning a
        // copy of the base.
        if (numTakenLinks < 0 || numTakenLinks > StatisticBagOperator.countLinks(this.baseDistribution)) {
            throw new IllegalArgumentException("Cannot remove " + numTakenLinks + " links from " + this.baseDistribution);
        }

        // Compute the expected number of links to retain.
        int numRemainingLinks = StatisticBagOperator.countLinks(this.baseDistribution) - numTakenLinks;

        // Now, retain the computed number of links exactly. We consider the links to retain as uniform random variables,
        // which leads to a multinomial distribution over the remaining links. That link distribution induces the element
        // distribution, which is also multinomial.
        Int2IntMap retainedLinksPerCardinalityValue = retainLinks(numRemainingLinks, excludedCardinalities);
        logger.debug("Retained {}.", retainedLinksPerCardinalityValue);
        
        // Now, we have to rebuild the new cardinality ranges.
        NaturalNumberBag newDistribution = new NaturalNumberBag();

        // The entries include the excluded values with all their links, so those groups are
        // rebuilt with their original link counts.
        for (Int2IntMap.Entry entry : retainedLinksPerCardinalityValue.int2IntEntrySet()) {

            int cardinalityValue = entry.getIntKey();
            int numRetainedLinks = entry.getIntValue();

            int numPriorElements = this.baseDistribution.getCountFor(cardinalityValue);
            addNewCardinalityValues(cardinalityValue, numPriorElements, numRetainedLinks, newDistribution);
        }
        
        return newDistribution;
    }

    /**
     * Count the number of connected links in this cardinality.
     * 
     * @param distribution
     *        is a cardinality
     * @return the number of connected link
     */
    public static int countLinks(NaturalNumberBag distribution) {
        return distribution.getSum();
    }

    /**
     * Determine the number of links that were removed between both distributions.
     * 
     * @param oldDistribution
     *        is a cardinality
     * @param newDistribution
     *        is another cardinality
     * @return the number of links that were removed
     */
    public static int determineLinkDiff(NaturalNumberBag oldDistribution, NaturalNumberBag newDistribution) {
        int numOldLinks = StatisticBagOperator.countLinks(oldDistribution);
        int numNewLinks = StatisticBagOperator.countLinks(newDistribution);
        logger.trace("determineLinkDiff({}, {})", numOldLinks, numNewLinks);
        // The result is positive when links were removed and negative when the new cardinality has
        // more links.
        return numOldLinks - numNewLinks;
    }

    /**
     * Computes a random rentention of links with the given number of remaining links.
     * 
     * @param remainingLinks
     *        is the number of links to retain
     * @param excludedCardinalities
     *        are the cardinality values whose links are all retained
     * @return the expected number of remaining links per elements in the original cardinality
     */
    private Int2IntMap retainLinks(int remainingLinks, IntSet excludedCardinalities) {

        // The tree map keeps cardinality values sorted. Excluded values keep all their links. The
        // rest of the target is spread over the other values in proportion to their links: each
        // value gets the floor of its share, and the leftover links go to values drawn at random,
        // weighted by their fractional remainders. Example: base {1:4, 3:2} has 10 links. Keeping
        // 7 gives factor 0.7, so 2.8 -> 2 and 4.2 -> 4, with remainders 0.8 and 0.2. The missing
        // link goes to value 1 with weight 0.8 or to value 3 with weight 0.2.
        Int2IntMap retainedElements = new Int2IntRBTreeMap();
        int numExcludedLinks = 0;
        
        for(IntIterator excludedIterator = excludedCardinalities.iterator(); excludedIterator.hasNext();) {
        	int excludedCardinalityValue = excludedIterator.nextInt();
        	int numLinks = baseDistribution.getCountFor(excludedCardinalityValue)*excludedCardinalityValue;
        	// Values without elements are left out, since an entry with no prior elements would
        	// make addNewCardinalityValues throw.
        	if(numLinks > 0)
        		retainedElements.put(excludedCardinalityValue, numLinks);
        	numExcludedLinks +=  numLinks;
        }
        
        // From here on, remainingLinks counts only the links to keep among non-excluded values.
        remainingLinks -= numExcludedLinks;
        int numIncludedLinks = countLinks(this.baseDistribution) - numExcludedLinks;
    	
        double retainFactor = (double) remainingLinks / numIncludedLinks;

        double remainderSum = 0d;
        DoubleArrayList remainders = new DoubleArrayList();
        IntArrayList remainderCardinalities = new IntArrayList();
        int numAssignedElements = 0;
        for (Int2IntMap.Entry entry : this.baseDistribution.getCountsPerNumber().int2IntEntrySet()) {
            int cardinalityValue = entry.getIntKey();
            int numOccurrences = entry.getIntValue();
        	if(excludedCardinalities.contains(cardinalityValue)) continue;
            int numRelationshipElements = cardinalityValue * numOccurrences;
            double retainValue = numRelationshipElements * retainFactor;
            int numLocallyRetainedElements = (int) Math.floor(retainValue);
            retainedElements.put(cardinalityValue, numLocallyRetainedElements);
            numAssignedElements += numLocallyRetainedElements;

            double remainder = retainValue - numLocallyRetainedElements;
            // Exact integer shares get no remainder entry, so they never receive an extra link.
            if (remainder > 0d) {
                remainderSum += remainder;
                remainders.add(remainder);
                remainderCardinalities.add(cardinalityValue);
            }
        }

        // Assign one element at random to the remainder distribution.
        while (numAssignedElements < remainingLinks) {

            double randomValue = Math.random() * remainderSum;

            int index = 0;
            double curRemainderSum = 0d;
            boolean assignSuccess = false;
            for (DoubleListIterator iterator = remainders.iterator(); iterator.hasNext();) {

                curRemainderSum += iterator.nextDouble();

                // If rounding lets no entry match, nothing changes and the draw repeats.
                if (randomValue <= curRemainderSum) {
                    int cardinalityValue = remainderCardinalities.getInt(index);
                    if (logger.isDebugEnabled()) logger.debug("Assigning left-over element to {}.", cardinalityValue);
                    int alreadyRetainedElements = retainedElements.get(cardinalityValue);
                    retainedElements.put(cardinalityValue, alreadyRetainedElements + 1);
                    numAssignedElements++;
                    assignSuccess = true;
                    break;
                }

                index++;
            }

            if (assignSuccess) {
                remainderSum -= remainders.getDouble(index);
                remainders.remove(index);
                remainderCardinalities.remove(index);
            }

        }


        return retainedElements;
    }

    /**
     * Spreads numRetainedLinks over numPriorElements elements that each held cardinalityValue
     * links, so each element ends with 0..cardinalityValue links. Every prior element gets exactly
     * one entry in the result, so the element count is preserved.
     */
    private void addNewCardinalityValues(final int cardinalityValue, final int numPriorElements, int numRetainedLinks,
            NaturalNumberBag newDistribution) {

        if (numPriorElements <= 0) throw new IllegalArgumentException("Cannot simulate retaining without prior elements.");
        // Guarantees the fill below writes at most numPriorElements entries.
        if (numRetainedLinks > numPriorElements * cardinalityValue) throw new IllegalArgumentException("Cannot fit " + numRetainedLinks + " into " + cardinalityValue + "=>" + numPriorElements + ".");

        // Create a naive distribution of links in decreasing order.
        // E.g., 2 2 2 1 has 0 elements with no links, 1 element with 1 link, 3 elements with 2 links.
        int[] linksPerElement = new int[numPriorElements];
        int index = 0;
        int numAssignedLinks;
        while (numRetainedLinks > 0) {
            // Fills full elements first, then one partial element, then zeros, giving a
            // non-increasing array. Example: value 3, four elements, 7 links gives [3,3,1,0].
            numAssignedLinks = Math.min(cardinalityValue, numRetainedLinks);
            linksPerElement[index++] = numAssignedLinks;
            numRetainedLinks -= numAssignedLinks;
        }
        
        int[] bestDistribution = null;
        // Every log binomial coefficient is >= 0, so the first candidate always beats -1. Because
        // the comparison is strict, ties keep the earlier, less even candidate.
        double bestDistributionFrequency = -1;

        // Traverse the link distributions to find the most frequent one
        // The most frequent distribution contains equal values on the elements (uniform distribution)

        // while there is a smaller element that can be increased
        boolean hasNextDistribution = true;
        /**
         * Optimization
         * if all elements already have the same number of links,
         * the distribution is already uniform ==> set hasNextDistribution to false
         */
        if (linksPerElement[0] <= linksPerElement[linksPerElement.length - 1]) {
        	hasNextDistribution = false;
        	bestDistribution = linksPerElement;
        }
        while (hasNextDistribution) {
            // evaluate score
            // e.g., assume all elements (=32) are assigned values per element, then the score is the product of binomial(32, n)
        	// over all link numbers n
            // $product{i=0}^{n} binom{32, link-number(i)}$
            // equal number of links for all elements should be rewarded as best
            double logFrequency = 0d;
            for (int links : linksPerElement) {
                // $binom{32, link-number}$
                logFrequency += ArithmeticUtils.binomialCoefficientLog(cardinalityValue, links);
            }

            // This encodes the second part of the score function:
            // the number of ways to assign the link numbers to the elements is the multinomial coefficient
            // over the sizes of the groups of elements that share the same number of links.

            int lastElement = linksPerElement[0];
            int count = 1;
            IntArrayList groupSizes = new IntArrayList();

            // for-loop calculates the number of equal links for all elements
            for(index = 1; index < linksPerElement.length; index++) {
            	int newElement = linksPerElement[index];
                if(newElement == lastElement) {
                    count++;
                } else {
                	groupSizes.add(count);
                    count = 1;
                }
                lastElement = newElement;
            }
            groupSizes.add(count);
            Collections.sort(groupSizes);

            int sumCount = 0;
            for(IntIterator iterator = groupSizes.iterator(); iterator.hasNext();) {
            	count = iterator.nextInt();
                // multinomial coefficient as a product of binomials over the accumulated group sizes
                logger.trace("Calculating log binomial coefficient of {} and {}.", sumCount + count, sumCount);
                // The product over groups of C(s + g, s) equals n!/(g1!...gk!), where s is the
                // size of the groups already counted. Example: groups 1 and 2 give C(1,0)·C(3,1) =
                // 3 = 3!/(1!·2!).
                logFrequency += MoreMath.logBinomialCoefficient(sumCount + count, sumCount);
                sumCount += count;
            }

            logger.trace("Log frequency is {}.", logFrequency);

            logger.trace("Score {} for {}.", logFrequency, Arrays.toString(linksPerElement));

            if (logFrequency > bestDistributionFrequency) {
                bestDistributionFrequency = logFrequency;
                // Cloned because the walk below keeps mutating linksPerElement.
                bestDistribution = linksPerElement.clone();
            }

            // determine next distribution by moving one link from a larger element to a smaller one

            // minimum element
            int lowestValue = linksPerElement[linksPerElement.length - 1];
            
            // Search the next value that can be decreased
            for(index = linksPerElement.length-2; index >= 0; index--) {
                // Picks the last element that exceeds the minimum by two or more. Example for
                // value 3, four elements and 7 links: [3,3,1,0] -> [3,2,2,0] -> [3,2,1,1] ->
                // [2,2,2,1]. At that point no element exceeds the minimum by two, so the walk
                // stops. Only this chain is scored, not every possible split.
                if(linksPerElement[index] >= lowestValue+2) {
                	break;
                }
            }
            
            if(index < 0) {
            	// The uniform distribution of the given value is reached.
            	hasNextDistribution = false;
            } 
            else {
            	// exchange elements: (1) decrease linksPerElement at index by 1, and (2) increase linksPerElement at index2 by 1
                int index2;
            	// Finds the first later element holding at most linksPerElement[index] - 2 links.
            	// The last element always qualifies, so the scan stays in bounds. Lowering one
            	// element and raising the other keeps the array non-increasing. It also strictly
            	// lowers the sum of squares, so the walk always ends.
            	for(index2 = index + 1; linksPerElement[index2] > linksPerElement[index] - 2; index2++) {}
                
                // exchange elements
                linksPerElement[index]--;
                linksPerElement[index2]++;

                hasNextDistribution = true;
            }
        }

        for (int links : bestDistribution) {
            newDistribution.count(links);
        }
    }

    /**
     * Randomly removes a certain amount of elements from than cardinality, while keeping it consistent in an ideal context. Note that this
     * randomization process uses a random distribution for the final counts of the elements that is not uniform. It rather corresponds to
     * the random retention of elements based that were previously added to the {@link NaturalNumberBag} according to a uniform distribution .
     * 
     * @param numElements
     *        the number of elements that shall be removed
     * @return a new cardinality, from which the actual number of removed tuples can be determined
     */
    public NaturalNumberBag simulateElementRemoval(final int numElements) {
        logger.debug("Remove {}/{} elements from {}.", numElements, this.baseDistribution.getCardinality(), this.baseDistribution);

        // Compute the expected number of elements to retain.
        int numRetainedElements = this.baseDistribution.getCardinality() - numElements;

        // Now, retain the computed number of elements exactly. We consider the amount of retained elements being a multinomial random
        // variable over all counts of the counted value in the underlying data.

        NaturalNumberBag retainedElements = new NaturalNumberBag();

        // The factor is over elements, not links. Elements are removed proportionally per
        // cardinality value, so surviving elements keep their link count and only the group sizes
        // shrink.
        double retainFactor = (double) numRetainedElements / this.baseDistribution.getCardinality();

        // First, assign the integral number of expected remaining elements per cardinality value, storing the remaining element
        // distribution.
        double remainderSum = 0d;
        // As in retainLinks, this list holds each value's remainder, and the draw below adds them
        // up. Example: 10 elements with 3 removed gives factor 0.7. Counts {1:4, 2:6} give 2.8 -> 2
        // and 4.2 -> 4, with remainders 0.8 and 0.2.
        DoubleArrayList remainders = new DoubleArrayList();
        IntArrayList cardinalityList = new IntArrayList();
        double numAssignedElements = 0d;
        for (Int2IntMap.Entry entry : this.baseDistribution.getCountsPerNumber().int2IntEntrySet()) {

            int cardinalityValue = entry.getIntKey();
            int numOccurrences = entry.getIntValue();

            double retainValue = numOccurrences * retainFactor;
            int numLocallyRetainedElements = (int) Math.floor(retainValue);
            retainedElements.count(cardinalityValue, numLocallyRetainedElements);
            numAssignedElements += numLocallyRetainedElements;

            double remainder = retainValue - numLocallyRetainedElements;
            remainderSum += remainder;
            remainders.add(remainder);
            cardinalityList.add(cardinalityValue);

        }

        // Assign the rest by weighted random.
        while (numAssignedElements < numRetainedElements) {

            double randomValue = Math.random() * remainderSum;

            int index = 0;
            double curRemainderSum = 0d;
            for (DoubleListIterator iterator = remainders.iterator(); iterator.hasNext();) {

                curRemainderSum += iterator.nextDouble();

                if (randomValue <= curRemainderSum) {
                    int cardinalityValue = cardinalityList.getInt(index);
                    retainedElements.count(cardinalityValue);
                    numAssignedElements++;
                    break;
                }

                index++;
            }

            remainderSum -= remainders.getDouble(index);
            remainders.remove(index);
            cardinalityList.remove(index);

        }
        logger.debug("Retained {}.", retainedElements);
        return retainedElements;
    }
    
    
    /**
     * A removal in source has occured, which may or may not produce a chain of violations
     * 
     * Scenario: We had two elements to be equal. Both elements actually have equal values. and now one of them is left out ==> no violations.
     * 
     * In this scenario we have to check what fraction of our links was of the same value and how many where different.
     * We assume that every value has the same probability of being deleted.
     * We the calculate the distribution of the equal and the unequal links, with the common binomial drawing probabilities.
     * We then reset the occurrences of 0 and 1 links by subtracting the expected random value, with using the binomial distribution.
     * 
     * The uniform distribution will just subtract 0.5 from both sides as the expected value
     * 
     * @param numRemovedElements
     * @return the new cardinality
     */
    public NaturalNumberBag simulateSourceElementRemovalInEqualityLink(int numRemovedElements){
    	int removedEqualElements = calculateRemovedEqualElements(numRemovedElements);
    	int removedUnequalElements = numRemovedElements - removedEqualElements;
    	
    	NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);
    	// Removed elements that did not have exactly one link are taken from the zero-link group.
    	newCardinality.count(0, -removedUnequalElements);
    	newCardinality.count(1, -removedEqualElements);
    	
    	
    	return newCardinality;
    }
    
    
    /**
     * 
     * In this scenario we have more elements in our repair data. It depends on what kind of elements get deleted.
     * We now pick the expected number.
     * 
     * 
     */
    public NaturalNumberBag simulateTargetElementRemovalInEqualityLink(NaturalNumberBag inverseCardinality, int numRemovedElements){
    	NaturalNumberBag newCardinality = new NaturalNumberBag(inverseCardinality);
    	int removedEqualElements = calculateRemovedEqualElements(numRemovedElements);
    	// Here the removed elements stay but lose their single link, so they move from the
    	// one-link group to the zero-link group of inverseCardinality. The share is still computed
    	// from baseDistribution.
    	newCardinality.count(0, removedEqualElements);
    	newCardinality.count(1, -removedEqualElements);
    	return newCardinality;
    }
    
    /**
     * Implements the equal element calculation used in both methods.
     * 
     * @param numRemovedElements
     * @return the expected number of removed elements with exactly one link
     */
    private int calculateRemovedEqualElements(int numRemovedElements){
    	int equalElements = this.baseDistribution.getCountFor(1);
        double equalElementsRatio = ((double)equalElements) / this.baseDistribution.getCardinality();
        // This is the expected number of removed elements that had exactly one link, with halves
        // rounded up. Example: 4 of 10 elements with one link and 5 removed gives round(2.0) = 2.
        // If the base has no elements, the ratio is NaN and Math.round returns 0.
        return (int) Math.round(equalElementsRatio * numRemovedElements);
    }

    /**
     * Randomly adds a certain amount of links to the cardinality, while keeping it consistent in an ideal context. The spread of links is
     * uniformly at random. The element types are chosen from a uniform distribution over all links (smaller element types have more
     * elements).
     * 
     * @param numAddedLinks
     *        is the number of links to add
     * @return a new cardinality, from which the actual number of added links can be determined
     */
    public NaturalNumberBag simulateLinkInsertion(final int numAddedLinks) {
        return simulateLinkInsertion(numAddedLinks, null);
    }

    /**
     * Randomly adds a certain amount of links to the cardinality, while keeping it consistent in an ideal context. The spread of links is
     * uniformly at random. The element types are chosen from a uniform distribution over all links (smaller element types have more
     * elements).
     * 
     * @param numLinksToAdd
     *        is the number of links to add
     * @return a new cardinality, from which the actual number of added links can be determined
     */
    public NaturalNumberBag simulateLinkInsertion(int numLinksToAdd, NaturalNumberBag boundary) {
        int numAddedLinks = numLinksToAdd;

        // Instance a random number generator
        Random random = new Random();

        // copy distribution
        NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);

        IntArrayList cardinalityKeys = new IntArrayList(newCardinality.getCountedCardinalities());

        while (numLinksToAdd > 0) {

            // Generate a random index for an int obj of a larger distribution
            int randInt = random.nextInt(cardinalityKeys.size());

            // Get an int obj out of the larger distribution and its key (cardinality value)
            int oldCardinalityKey = cardinalityKeys.getInt(randInt);
            // Each step moves one element from value k to k+1, adding exactly one link. The value
            // is chosen uniformly among the present values, not weighted by element count.
            int newCardinalityKey = oldCardinalityKey + 1;

            // Move random element to the larger distribution and delete it from old distribution
            newCardinality.count(newCardinalityKey);
            newCardinality.count(oldCardinalityKey, -1);

            // possible deletion of the key from cardinalityKeys list,
            // because relevant entry in NaturalNumberBag newCardinality may be zero now
            if (newCardinality.getCountFor(oldCardinalityKey) == 0) {
                // Keeps cardinalityKeys limited to values with a nonzero count, so a drawn value
                // always has an element to move.
                cardinalityKeys.remove(randInt);
            }

            // possible insertion of a new key in cardinalityKeys list,
            // because new relevant entry newCardinalityKey in NaturalNumberBag newCardinality may be 1 now
            if (newCardinality.getCountFor(newCardinalityKey) == 1) {
                // A count of exactly 1 means the value was just created, so it is added only once
                // and the list never holds duplicates.
                cardinalityKeys.add(newCardinalityKey);
            }

            numLinksToAdd--;
        }

        logger.debug("Added {} links to {}: {}.", numAddedLinks, this.baseDistribution, newCardinality);
        return newCardinality;

    }

    public NaturalNumberBag simulateElementInsertion(int numTuplesToAdd) {
        int numAddedTuples = numTuplesToAdd;

        // Instance a random number generator
        Random random = new Random();

        // copy distribution
        NaturalNumberBag newCardinality = new NaturalNumberBag(this.baseDistribution);

        int numElements = this.baseDistribution.getCardinality();

        IntArrayList cardinalityKeys = new IntArrayList(newCardinality.getCountedCardinalities());
        while (numTuplesToAdd > 0) {

            // Generate a random index for an int obj of a larger distribution
            int randInt = random.nextInt(numElements);

            // Get an int obj out of the larger distribution and its key (cardinality value)
            int sum = 0;
            for (IntIterator iterator = cardinalityKeys.iterator(); iterator.hasNext();) {

            	int oldSum = sum;
                int cardinalityKey = iterator.nextInt();
                int numCardinalityElements = this.baseDistribution.getCountFor(cardinalityKey);

                sum += numCardinalityElements;

                // If no range matches, nothing is added and the draw repeats.
                if (randInt >= oldSum && randInt < sum) {
                    newCardinality.count(cardinalityKey);
                    numTuplesToAdd -= 1;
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
