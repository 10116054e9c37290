/*
 * Fills a table v with an integer column i and a text column s, including three all-NULL rows, and
 * checks the value metrics by reading columns through ColumnIterator the way a target column is
 * profiled. The tests cover constancy over non-null values, parsing numbers out of text, mean and
 * range fit values, and closing the database when the column query fails. Each test gets a new
 * database that is closed after setup and is closed again and dropped afterwards.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values;

import de.valvoria.hpi.isg.efes.cli.ExampleDatabases;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.String2IntValueRetriever;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ConstancyMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.MeanValueMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.RangeOverlapMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric;
import de.valvoria.hpi.isg.utils.db.Database;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Profiles columns of a PostgreSQL table with the value fit metrics.
 */
public class ValueMetricsTest {

    private Database<?> db;

    @Before
    public void createDatabase() throws Exception {
        this.db = ExampleDatabases.create("efes_values_test");
        this.db.execute("CREATE TABLE v (i integer, s text);"
                + "INSERT INTO v VALUES (-10, 'a'), (-10, 'a'), (-10, 'a'), (-10, 'a'), (-11, 'b'), (-11, 'b'),"
                + " (-12, 'x-7'), (-12, '12345678901'), (NULL, NULL), (NULL, NULL), (NULL, NULL);");
        // Closing after setup means every test hands ColumnIterator a closed database.
        this.db.close();
    }

    @After
    public void dropDatabase() throws Exception {
        this.db.close();
        this.db.drop();
    }

    @Test
    public void testConstancySkipsOnlyNulls() throws Exception {
        ConstancyMetric.ColumnStatistic statistic = (ConstancyMetric.ColumnStatistic) profile(new ConstancyMetric(), "s");
        // 8 values in groups of 4, 2, 1 and 1.
        Assert.assertEquals((4 * Math.log(4) + 2 * Math.log(2)) / (8 * Math.log(8)), statistic.getConstancy(), 1e-9);
    }

    @Test
    public void testNumbersInText() throws Exception {
        try (ColumnIterator iterator = new ColumnIterator("v", "s", this.db)) {
            iterator.setValueRetriever(String2IntValueRetriever.INSTANCE);
            int numValid = 0, sum = 0;
            while (iterator.findNextValue()) {
                // NULL rows give a null string and are skipped before isValid is asked.
                if (iterator.getValueAsString() != null && iterator.isValid()) {
                    numValid++;
                    sum += iterator.getValueAsInt();
                }
            }
            // Only "x-7" holds a number; the other digits are too many for an int.
            Assert.assertEquals(1, numValid);
            // A sum of -7 rather than 7 shows that the minus sign before the digits is kept.
            Assert.assertEquals(-7, sum);
        }
    }

    @Test
    public void testMeansAndRanges() throws Exception {
        // A negative mean counts by its size: -10.75 with a variance of 0.6875.
        ValueFitMetric.TargetColumnStatistic negative = profile(new MeanValueMetric(), "i");
        // Worked: i holds -10 four times, -11 and -12 twice each, so the mean is -86 / 8 = -10.75;
        // squared deviations are 4·0.5625 + 2·0.0625 + 2·1.5625 = 5.5, divided by 8 gives 0.6875,
        // and the relevance is sqrt(1 - 0.829 / 10.75) ≈ 0.961.
        Assert.assertEquals(Math.sqrt(1 - Math.sqrt(0.6875) / 10.75), negative.getRelevance(), 1e-9);

        // The fit of two means is the same in both directions, and perfect for equal constants.
        MeanValueMetric.ColumnStatistic narrow = new MeanValueMetric.ColumnStatistic(10, 1, 1);
        MeanValueMetric.ColumnStatistic wide = new MeanValueMetric.ColumnStatistic(12, 9, 1);
        // The fit of 0.5 is expected in both call orders.
        Assert.assertEquals(0.5, narrow.compare(wide).getFitValue(), 1e-9);
        Assert.assertEquals(0.5, wide.compare(narrow).getFitValue(), 1e-9);
        MeanValueMetric.ColumnStatistic constant = new MeanValueMetric.ColumnStatistic(5, 0, 1);
        Assert.assertEquals(1, constant.compare(new MeanValueMetric.ColumnStatistic(5, 0, 1)).getFitValue(), 1e-9);
        Assert.assertEquals(0, new MeanValueMetric.ColumnStatistic(0, 1, 0).compare(
                new MeanValueMetric.ColumnStatistic(-8, 1, 1)).getFitValue(), 1e-9);

        RangeOverlapMetric.ColumnStatistic single = new RangeOverlapMetric.ColumnStatistic(3, 3, true, 1);
        // Two statistics built from identical arguments whose first two values are both 3 are
        // expected to fit perfectly with 1.
        Assert.assertEquals(1, single.compare(new RangeOverlapMetric.ColumnStatistic(3, 3, true, 1)).getFitValue(), 1e-9);
    }

    @Test
    public void testFailingQueryClosesTheDatabase() throws Exception {
        try {
            // "missing" is not a column of v, so the constructor fails with an SQLException, and
            // the database must not be left open afterwards.
            new ColumnIterator("v", "missing", this.db);
            Assert.fail();
        } catch (SQLException e) {
            Assert.assertFalse(this.db.isOpen());
        }
    }

    /**
     * Reads a column as the value characteristics inspector reads a target column.
     */
    private ValueFitMetric.TargetColumnStatistic profile(ValueFitMetric metric, String column) throws Exception {
        // A fresh operator per call receives every row, NULLs included, and the iterator is closed
        // by try-with-resources before the result is concluded.
        ValueFitMetric.TargetOperator operator = metric.createTargetOperator();
        try (ColumnIterator iterator = new ColumnIterator("v", column, this.db)) {
            while (iterator.findNextValue()) {
                operator.update(iterator);
            }
        }
        return operator.concludeTargetResult();
    }
}
