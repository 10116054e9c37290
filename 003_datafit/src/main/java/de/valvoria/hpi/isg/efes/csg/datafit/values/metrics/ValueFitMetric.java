package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import java.sql.SQLException;

/**
 * A metric creates one operator per column. Each operator is fed values and then concludes a
 * statistic. A target statistic compares itself with a source statistic to yield a Result.
 */
public interface ValueFitMetric {

    interface MetricAssociate {

        /**
         * Returns the {@link ValueFitMetric} class that produced this object.
         * 
         * @return the {@link ValueFitMetric} class that produced this object.
         */
        Class<? extends ValueFitMetric> getMetricClass();
    }

    interface ColumnStatistic extends MetricAssociate {
    }

    interface SourceOperator {

        /**
         * Called once per iterator position before the result is concluded.
         */
        void update(ColumnIterator columnIterator) throws SQLException;

        SourceColumnStatistic concludeSourceResult();

    }

    interface TargetOperator {

        void update(ColumnIterator columnIterator) throws SQLException;

        TargetColumnStatistic concludeTargetResult();

    }

    interface SourceColumnStatistic extends ColumnStatistic {

    }

    interface TargetColumnStatistic extends ColumnStatistic {

        Result compare(SourceColumnStatistic sourceResult);

        /**
         * Returns the relevance of the result. Relevance indicates if the result is significant or can be neglected.
         * 
         * @return the relevance of the result.
         */
        double getRelevance();

    }

    interface Result extends MetricAssociate {

        double getFitValue();

        double getRelevance();

        /**
         * Tells whether the fit value may be used at all.
         */
        boolean isValid();
    }

    ValueFitMetric.SourceOperator createSourceOperator();

    ValueFitMetric.TargetOperator createTargetOperator();

    boolean isApplicableFor(Datatype.GeneralType type);

}
