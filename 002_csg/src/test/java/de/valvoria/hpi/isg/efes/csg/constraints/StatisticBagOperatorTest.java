package de.valvoria.hpi.isg.efes.csg.constraints;

import org.junit.Assert;
import org.junit.Test;

/**
 * Left-over links and elements go to the cardinality values in proportion to their remainders.
 */
public class StatisticBagOperatorTest {

    /**
     * Enough runs that a fair draw stays well inside the 10% tolerance below. A binomial count
     * with p = 0.5 over 4000 runs has a spread of about 32, against a tolerance of 400.
     */
    private static final int RUNS = 4000;

    @Test
    public void testLeftOversAreDrawnFairly() {
        // Keeping 8 of the 16 links leaves 2 links for four values with remainder 0.5 each, so the
        // element with 7 links keeps 4 of them in half the runs.
        StatisticBagOperator linkOperator = new StatisticBagOperator(bag(1, 3, 5, 7));
        // Removing 2 of the 4 elements keeps each one in half the runs.
        StatisticBagOperator elementOperator = new StatisticBagOperator(bag(1, 2, 3, 4));
        int keptLinks = 0, keptElements = 0;
        for (int i = 0; i < RUNS; i++) {
            keptLinks += linkOperator.simulateLinkRemoval(8).getCountFor(4);
            NaturalNumberBag elements = elementOperator.simulateElementRemoval(2);
            Assert.assertEquals(2, elements.getCardinality());
            keptElements += elements.getCountFor(4);
        }
        // The expected value is 2000 of 4000 runs, with 400 either way allowed. A draw that always
        // or never kept the element would be off by 2000.
        Assert.assertEquals(RUNS / 2, keptLinks, RUNS / 10);
        Assert.assertEquals(RUNS / 2, keptElements, RUNS / 10);
    }

    /**
     * Counts each given cardinality once, so a repeated value is counted twice.
     */
    private static NaturalNumberBag bag(int... cardinalities) {
        NaturalNumberBag bag = new NaturalNumberBag();
        for (int cardinality : cardinalities) {
            bag.count(cardinality);
        }
        return bag;
    }
}
