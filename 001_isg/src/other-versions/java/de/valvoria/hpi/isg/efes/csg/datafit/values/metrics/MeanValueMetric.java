package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.math.BigInteger;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

public class MeanValueMetric extends AbstractSymmetricValueFitMetric {

    public MeanValueMetric() {
        super(Datatype.GeneralType.INTEGER);
    }

    @Override
    protected Operator createOperator() {
        return new Operator();
    }

    public static class Operator extends SymmetricOperator {

        private BigInteger sum = BigInteger.ZERO;
        private long numValues;
        private BigInteger squareLength = BigInteger.ZERO;


        @Override
        public void update(ColumnIterator columnIterator) throws SQLException {
            int count = columnIterator.getValueCount();
            int value = columnIterator.getValueAsInt();
            if(!columnIterator.wasNull() && columnIterator.wasValid()) {
                // The value is widened to long before multiplying by the count, and BigInteger
                // keeps the running sums from overflowing.
                this.sum = this.sum.add(BigInteger.valueOf((long) value*count));
                this.numValues += count;
                this.squareLength = this.squareLength.add(BigInteger.valueOf(value).multiply(BigInteger.valueOf(value).multiply(BigInteger.valueOf(count))));
            }
        }

        @Override
        public MeanValueMetric.ColumnStatistic concludeResult() {
            double mean;
            double variance;
            double relevance = 0;
            if(this.numValues == 0){
                mean = Double.NaN;
                variance = Double.NaN;
                relevance = 0;
            } else{
                double sum = this.sum.doubleValue();
                double squareLength = this.squareLength.doubleValue();
                mean = sum/this.numValues;
                // Variance is E[x^2] - E[x]^2 computed in double; values 2 and 4 give 10 - 9 = 1.
                variance = squareLength/this.numValues - mean * mean;
                // If average length is 0, then relevance will be NaN -> leave at 0.
                if(mean == 0) {
                    relevance = 0;
                } else {
                    double stDev = Math.sqrt(variance);
                /* The smaller the length deviation relative to the average length,
                 * the more significant is the average length.
                 */
                    relevance = Math.sqrt(correctFitValue(1-(stDev/Math.abs(mean))));
                    LogManager.getRootLogger().debug("Mean: {}, Standard Deviation: {}, Relevance: {}.", mean, stDev, relevance);
                }
            }
            return new MeanValueMetric.ColumnStatistic(mean, variance, relevance);
        }
    }

    /**
     * Contains the <code>mean</code> and <code>relevance</code> results. The <code>relevance</code> of the result gives information on how
     * relevant these results are.
     * <p/>
     * Two instances of {@link ColumnStatistic} are compared by the distance
     * of their means relative to the standard deviation.
     * <p/>
     * This double value has to be constrained to the interval from 0 to 1 by
     * the return value to be valid.
     *
     */
    public static class ColumnStatistic extends SymmetricColumnStatistic {
        private double mean, stdDev;

        public ColumnStatistic(double mean, double variance, double relevance) {
            super(MeanValueMetric.class, relevance);
            this.mean = mean;
            this.stdDev = Math.sqrt(variance);
        }

        @Override
        public double calculateFitValue(SourceColumnStatistic otherResult) {
            if (!(otherResult instanceof MeanValueMetric.ColumnStatistic))
                throw new IllegalArgumentException("Cannot compare average string length result with " + otherResult
                        + ".");
            ColumnStatistic other = (ColumnStatistic) otherResult;
            // Equal means fit perfectly, also without any spread. Otherwise the distance is scaled by
            // both columns' standard deviations alike; means 3 and 4 with stdDevs 1 give 1 - 1/2 =
            // 0.5. Zero stdDevs with unequal means give negative infinity before correction.
            return correctFitValue(this.mean == other.mean ? 1 : 1-Math.abs(this.mean-other.mean)/(this.stdDev+other.stdDev));
        }

        @Override
        public String toString() {
            return "Result [mean=" + mean + "]";
        }
    }
}
