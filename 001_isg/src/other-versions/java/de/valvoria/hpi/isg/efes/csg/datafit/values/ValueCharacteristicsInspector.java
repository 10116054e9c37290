/*
 * Profiles the column values of relational source data sets against the target columns they are
 * mapped to, and turns the comparisons into a report section. evaluateScenarioTo visits each
 * source data set. For each one, profileValues walks the mapping's target value nodes and their
 * source correspondences, skipping metadata, non-value and key-to-key pairs. For each remaining
 * pair it picks a value retriever and the metrics that apply to the target type. It then scans the
 * source column and the target column once each, feeding every value to per-metric operators, and
 * compares the target statistic with the source statistic. All statistics and results collect in
 * one shared ReportSection, which the ConclusionModel reads to add Issues before the section goes
 * into the report, so the scenario, the conclusion model and the metrics must all be set before
 * evaluation.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.ConclusionModel;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.String2IntValueRetriever;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaGraphUtil;
import de.valvoria.hpi.isg.utils.db.Database;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inspects the data set a values level to discover value fit issues.
 */
public class ValueCharacteristicsInspector implements DataFitModel {

    /**
     * Shared with the nested ReportSection, which logs through it when an issue is added.
     */
    private static final Logger logger = LogManager.getLogger(ValueCharacteristicsInspector.class.getSimpleName());

    /**
     * Supplies the source data sets, the target data set and one mapping per source;
     * evaluateScenarioTo dereferences it without a check, so it must be set first.
     */
    private IntegrationScenario integrationScenario;

    /**
     * Kept in registration order, and findApplicableMetrics preserves that order when it filters
     * the list by target type.
     */
    private List<ValueFitMetric> registeredMetrics = new ArrayList<>();

    /**
     * Used only in drawConclusions, after all sources are profiled; it must be set before
     * evaluateScenarioTo, since it is dereferenced without a check.
     */
    private ConclusionModel conclusionModel;

    @Override
    public void setIntegrationScenario(IntegrationScenario integrationScenario) {
        this.integrationScenario = integrationScenario;
    }

    /**
     * Duplicates are detected with the metric's equals via a linear contains check, so registering
     * an equal metric twice only logs a warning and keeps the first instance.
     */
    public void register(ValueFitMetric metric) {
        if (this.registeredMetrics.contains(metric)) {
            logger.warn("Prevented {} from being registered a second time.", metric);
        } else {
            this.registeredMetrics.add(metric);
        }
    }

    public void setConclusionModel(ConclusionModel conclusionModel) {
        this.conclusionModel = conclusionModel;
    }

    @Override
    public void evaluateScenarioTo(DataFitReport report) {
        // Load some objects from the scenario.
        List<DataSet> sourceDataSets = this.integrationScenario.getSourceDataSets();
        DataSet targetDataSet = this.integrationScenario.getTargetDataSet();
        Map<DataSet, BasicNodeMapping> mappings = this.integrationScenario.getMappings();

        // Fails before any profiling starts, so an empty scenario never reaches the conclusion
        // model.
        if (sourceDataSets.isEmpty()) {
            throw new IllegalStateException("No source data sets found.");
        }

        // A single section serves every source data set, so a target column mapped from two
        // sources collects statistics and results from both.
        ReportSection reportSection = new ReportSection();

        // Handle each source data set.
        for (DataSet sourceDataSet : sourceDataSets) {
            BasicNodeMapping mapping = mappings.get(sourceDataSet);
            // The returned section is ignored here because profileValues fills the same instance
            // that is passed in.
            this.profileValues(sourceDataSet, mapping, targetDataSet, reportSection);
        }

        // Runs only after every source has been profiled, so the conclusion model sees the
        // statistics of all correspondences at once.
        this.drawConclusions(reportSection);

        // Finally, put together all reports.
        report.add(reportSection);
    }

    /**
     * Extract each source data set and compare the information with in the data source with the mapped (partner)
     * information from the target data set.
     *
     * @param sourceDataSet is the data set to extract from
     * @param mapping       maps the {@code sourceDataSet} elements to elements of the {@code targetDataSet}
     * @param targetDataSet is the other data set that consumes the data from {@code sourceDataSet}
     * @param reportSection is the report section to add the information to
     */
    private ReportSection profileValues(DataSet sourceDataSet,
                                        BasicNodeMapping mapping,
                                        DataSet targetDataSet,
                                        ReportSection reportSection) {

        // Both checks guard the Database casts further down; an unsupported source or target is
        // logged and leaves the section unchanged instead of failing the whole evaluation.
        if (sourceDataSet.getDataStore() == null || sourceDataSet.getType() != DataSet.Type.RELATIONAL) {
            logger.error("Cannot perform value characteristics inspection on source {}.", sourceDataSet);
            return reportSection;
        } else if (targetDataSet.getDataStore() == null || targetDataSet.getType() != DataSet.Type.RELATIONAL) {
            logger.error("Cannot perform value characteristics inspection on target {}.", targetDataSet);
            return reportSection;
        }

        // Iterate over the target attributes.
        for (Map.Entry<Node, List<NodeCorrespondence>> entry : mapping.getNodeCorrespondences().entrySet()) {
            Node targetNode = entry.getKey();
            List<NodeCorrespondence> nodeCorrespondences = entry.getValue();
            if (!(targetNode instanceof ValueNode)) {
                // We are only interested in value nodes. At least for now.
                continue;
            }
            // A target with no correspondences has nothing to compare, so it is skipped before the
            // cast below.
            if (nodeCorrespondences.isEmpty()) {
                continue;
            }
            ValueNode targetValueNode = (ValueNode) targetNode;

            // For each mapped source value node...
            correspondences:
            for (NodeCorrespondence nodeCorrespondence : nodeCorrespondences) {

                // ...perform a value profiling.
                Node sourceNode = nodeCorrespondence.getSourceNode();
                // Also protects the cast to ValueNode further down, which assumes any node passing
                // this check is a value node.
                if (!sourceNode.isSimpleValueNode() || sourceNode.isMetaData()) {
                    // We are only interested in value nodes. At least for now.
                    continue;
                }

                // Skip primary / foreign key mappings.
                List<Node> sourceNodeReferences = RelationalSchemaGraphUtil.findReferencedAttributeNodes(
                        sourceDataSet.getSchema(), sourceNode);
                // When the target is a foreign key, the code takes one attribute it references and
                // looks at the source nodes mapped to that key. If the current source node is one
                // of them, or references one of them, the pair only carries key values and the
                // whole correspondence is skipped. For example, if target order.customer
                // references customer.id, customer.id is mapped from source c.id, and source
                // o.cust references c.id, then the pair o.cust to order.customer is skipped.
                if (RelationalSchemaGraphUtil.isForeignKeyNode(targetNode, targetDataSet.getSchema())) {
                    Node targetPk = CollectionUtil.getAny(
                            RelationalSchemaGraphUtil.findReferencedAttributeNodes(targetDataSet.getSchema(),
                                    targetNode));
                    for (NodeCorrespondence pkCorrespondence : mapping.getCorrespondencesForTargetNode(targetPk)) {
                        Node sourcePk = pkCorrespondence.getSourceNode();
                        if (sourceNode.equals(sourcePk) || sourceNodeReferences.contains(sourcePk)) {
                            logger.info("Skipping FK correspondence: {}.", nodeCorrespondence);
                            // Jumps to the next correspondence rather than the next primary-key
                            // candidate, so one match is enough to skip.
                            continue correspondences;
                        }
                    }
                }

                ValueNode sourceValueNode = (ValueNode) sourceNode;
                Datatype targetDataType = targetValueNode.getDatatype();
                Datatype sourceDataType = sourceValueNode.getDatatype();
                logger.info("Need to compare {} ({}) and {} ({}).",
                        targetNode, targetDataType,
                        sourceNode, sourceDataType);

                // Choose a value retriever to handle different types.
                ColumnIterator.ValueRetriever sourceValueRetriever = this.findValueRetriever(sourceDataType,
                        targetDataType);
                // A null retriever means the types differ, the target cannot convert from the
                // source's general type, and the target is not an integer column.
                if (sourceValueRetriever == null) {
                    logger.warn("No suitable value retriever for conversion of {} to {}.", sourceDataType,
                            targetDataType);
                    continue;
                }

                // Identify applicable metrics.
                List<ValueFitMetric> applicableMetrics = this.findApplicableMetrics(targetDataType);
                // findApplicableMetrics never returns null, so in practice only the empty case
                // triggers this skip.
                if (applicableMetrics == null || applicableMetrics.isEmpty()) {
                    logger.warn("No metrics found for {}.", targetDataType);
                    continue;
                }

                // Gather information concerning the source attribute's values.
                Database<?> sourceDb = (Database<?>) sourceDataSet.getDataStore();
                // The source scan reads values through the retriever chosen above, so values are
                // converted to the target's type before the metrics see them.
                Map<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> sourceMetricResults = this.gatherSourceResults(
                        applicableMetrics, sourceValueNode, sourceDb, sourceValueRetriever);

                // Gather information concerning the target attribute's values.
                Database<?> targetDb = (Database<?>) targetDataSet.getDataStore();
                // The target column is scanned once per correspondence, so a target mapped from
                // several sources is read and profiled again for each of them.
                Map<ValueFitMetric, ValueFitMetric.TargetColumnStatistic> targetMetricResults = this.gatherTargetResults(
                        applicableMetrics, targetValueNode, targetDb);

                // Perform the comparison between source and target attribute values.
                for (Map.Entry<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> sourceMetricResultEntry : sourceMetricResults.entrySet()) {
                    ValueFitMetric similarityMetric = sourceMetricResultEntry.getKey();
                    ValueFitMetric.SourceColumnStatistic sourceResult = sourceMetricResultEntry.getValue();
                    // Stored for each metric before any comparison, so the source statistics stay
                    // in the section even when the comparison below is skipped.
                    reportSection.addSourceColumnStatistic(sourceValueNode, sourceResult);

                    ValueFitMetric.TargetColumnStatistic targetResult = targetMetricResults.get(similarityMetric);
                    if (targetMetricResults.isEmpty()) {
                        logger.warn("Could not find a target metric result for {}.", similarityMetric);
                        continue;
                    }
                    // Added once per correspondence and metric, so a target node mapped from
                    // several sources holds repeated statistics; lookups through getEntry return
                    // the first one.
                    reportSection.addTargetColumnStatistic(targetValueNode, targetResult);

                    // The comparison runs from the target side, and its result is filed under the
                    // correspondence, giving each correspondence one Result per compared metric.
                    ValueFitMetric.Result result = targetResult.compare(sourceResult);
                    reportSection.addMetricResult(nodeCorrespondence, result);

                    logger.debug("Comparison of {} between {} and {}:",
                            similarityMetric, sourceValueNode, targetValueNode);
                    logger.debug(" {} (relevance={}): {} <-> {}",
                            result.getFitValue(), result.getRelevance(), sourceResult, targetResult);
                }
            }
        }

        return reportSection;
    }

    /**
     * Find the most suitable value retriever to read values of a specific data type from a column with a specific
     * data type.
     *
     * @param sourceDataType is a data type of an input column
     * @param targetDataType is the type that the values should take
     * @return a suitable retriever or {@code null} if none was found
     */
    private ColumnIterator.ValueRetriever findValueRetriever(Datatype sourceDataType, Datatype targetDataType) {

        // Chooses in a fixed order: same general type, then a conversion the target type accepts,
        // then string-to-int for integer targets, else null. For example, a non-integer source
        // that an INTEGER target cannot convert from gets String2IntValueRetriever.
        Datatype.GeneralType sourceGeneralType = sourceDataType.getGeneralType();
        Datatype.GeneralType targetGeneralType = targetDataType.getGeneralType();

        // Identical general types need no conversion, so the default retriever reads values as
        // they are.
        if (sourceGeneralType == targetGeneralType) {
            return ColumnIterator.DefaultValueRetriever.INSTANCE;
        }

        logger.debug("Different data types. Source is {} and target is {}.",
                sourceDataType, targetDataType);

        if (targetDataType.canBeConvertedFrom(sourceGeneralType)) {
            return ColumnIterator.DefaultValueRetriever.INSTANCE;
        }

        logger.debug("Incompatible data types. Source is {} and target is {}.",
                sourceDataType, targetDataType);


        // The only cross-type fallback; any other non-convertible target type leads the caller to
        // skip the correspondence.
        if (targetGeneralType == Datatype.GeneralType.INTEGER) {
            return String2IntValueRetriever.INSTANCE;
        }

        return null;
    }

    /**
     * Builds a fresh list on each call, filtered by the target's general type; it returns an empty
     * list, never null, when no registered metric applies.
     */
    private List<ValueFitMetric> findApplicableMetrics(Datatype targetDataType) {
        List<ValueFitMetric> applicableMetrics = new ArrayList<>();

        for (ValueFitMetric metric : this.registeredMetrics) {
            if (metric.isApplicableFor(targetDataType.getGeneralType())) {
                applicableMetrics.add(metric);
            }
        }

        return applicableMetrics;
    }

    /**
     * Creates one fresh source operator per metric and makes a single pass over the column,
     * handing each value to every operator, then asks each operator for its statistic. An
     * SQLException is logged and not rethrown, so the map holds only the results concluded before
     * the failure.
     */
    private Map<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> gatherSourceResults(List<ValueFitMetric> applicableMetrics,
                                                                                          ValueNode valueNode,
                                                                                          Database<?> db,
                                                                                          ColumnIterator.ValueRetriever sourceValueRetriever) {
        // Initialize metric operators.
        Map<ValueFitMetric, ValueFitMetric.SourceOperator> metricOperators = new HashMap<>();
        for (ValueFitMetric metric : applicableMetrics) {
            metricOperators.put(metric, metric.createSourceOperator());
        }

        Map<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> metricResults = new HashMap<>();
        // The try-with-resources block closes the iterator, and with it its database resources,
        // even when the scan fails.
        try (ColumnIterator iterator = new ColumnIterator(valueNode, db)) {
            // Must be set before the first findNextValue so that every value, the first included,
            // goes through the chosen conversion.
            iterator.setValueRetriever(sourceValueRetriever);

            // Deliver column values to the operators.
            while (iterator.findNextValue()) {
                // The HashMap gives no fixed order among operators, but each operator receives
                // every value.
                for (ValueFitMetric.SourceOperator operator : metricOperators.values()) {
                    operator.update(iterator);
                }
            }

            // Conclude results for the various metrics.
            for (Map.Entry<ValueFitMetric, ValueFitMetric.SourceOperator> operatorEntry : metricOperators.entrySet()) {
                ValueFitMetric metric = operatorEntry.getKey();
                ValueFitMetric.SourceOperator operator = operatorEntry.getValue();

                ValueFitMetric.SourceColumnStatistic result = operator.concludeSourceResult();
                metricResults.put(metric, result);
            }

        } catch (SQLException e) {
            logger.catching(e);
        }

        return metricResults;
    }

    /**
     * Mirrors gatherSourceResults but never sets a retriever, so target values are read however
     * ColumnIterator reads them by default, already in the target type.
     */
    private Map<ValueFitMetric, ValueFitMetric.TargetColumnStatistic> gatherTargetResults(List<ValueFitMetric> applicableMetrics,
                                                                                          ValueNode valueNode,
                                                                                          Database<?> db) {
        // Initialize metric operators.
        Map<ValueFitMetric, ValueFitMetric.TargetOperator> metricOperators = new HashMap<>();
        for (ValueFitMetric metric : applicableMetrics) {
            metricOperators.put(metric, metric.createTargetOperator());
        }

        Map<ValueFitMetric, ValueFitMetric.TargetColumnStatistic> metricResults = new HashMap<>();
        // An SQLException here is logged, and the map stays empty or partial; the caller's
        // comparison loop then skips metrics with no target result.
        try (ColumnIterator iterator = new ColumnIterator(valueNode, db)) {
            // Deliver column values to the operators.
            while (iterator.findNextValue()) {
                for (ValueFitMetric.TargetOperator operator : metricOperators.values()) {
                    operator.update(iterator);
                }
            }

            // Conclude results for the various metrics.
            for (Map.Entry<ValueFitMetric, ValueFitMetric.TargetOperator> operatorEntry : metricOperators.entrySet()) {
                ValueFitMetric metric = operatorEntry.getKey();
                ValueFitMetric.TargetOperator operator = operatorEntry.getValue();

                ValueFitMetric.TargetColumnStatistic result = operator.concludeTargetResult();
                metricResults.put(metric, result);
            }

        } catch (SQLException e) {
            logger.catching(e);
        }

        return metricResults;
    }


    private void drawConclusions(ReportSection reportSection) {
        // Initialization hands the model the scenario and the filled section, and must come before
        // drawConclusions, which works on that state.
        this.conclusionModel.initialize(this.integrationScenario, reportSection);
        this.conclusionModel.drawConclusions();
    }

    /**
     * Cumulates the value fit information of all source data sets against the target data set.
     */
    public static class ReportSection implements DataFitReport.Section {

        /**
         * Each node maps to a list because it can receive one statistic per metric, and target
         * nodes receive more for each further correspondence.
         */
        private Map<ValueNode, List<ValueFitMetric.SourceColumnStatistic>> sourceColumnStatisticsPerNode = new HashMap<>();

        private Map<ValueNode, List<ValueFitMetric.TargetColumnStatistic>> targetColumnStatisticsPerNode = new HashMap<>();

        /**
         * Keyed by correspondence, so the same source and target pair profiled under different
         * mappings stays separate only if the correspondences are unequal.
         */
        private Map<NodeCorrespondence, List<ValueFitMetric.Result>> metricResultsPerCorrespondence = new HashMap<>();

        private List<Issue> issues = new ArrayList<>();

        /**
         * The add methods are package-private, so only code in this package can fill the
         * statistics.
         */
        void addSourceColumnStatistic(ValueNode sourceValueNode,
                                      ValueFitMetric.SourceColumnStatistic sourceResult) {
            this.addMapEntry(sourceValueNode, sourceResult, this.sourceColumnStatisticsPerNode);
        }


        void addTargetColumnStatistic(ValueNode targetValueNode,
                                      ValueFitMetric.TargetColumnStatistic targetResult) {
            this.addMapEntry(targetValueNode, targetResult, this.targetColumnStatisticsPerNode);
        }

        void addMetricResult(NodeCorrespondence correspondence,
                             ValueFitMetric.Result result) {
            this.addMapEntry(correspondence, result, this.metricResultsPerCorrespondence);
        }

        /**
         * Public, unlike the add methods above, so code outside this package can record issues.
         */
        public void addIssue(Issue issue) {
            logger.debug("Adding issue to report section: {}", issue);
            this.issues.add(issue);
        }


        /**
         * Creates the list the first time a key is seen and then appends, so entries for a key
         * keep their insertion order and duplicates are kept.
         */
        private <S, T> void addMapEntry(S key,
                                        T statistic,
                                        Map<S, List<T>> statisticsPerNode) {
            List<T> statistics = statisticsPerNode.get(key);
            if (statistics == null) {
                statistics = new ArrayList<>();
                statisticsPerNode.put(key, statistics);
            }
            statistics.add(statistic);
        }

        public ValueFitMetric.SourceColumnStatistic getSourceColumnStatistic(ValueNode sourceNode, Class<? extends ValueFitMetric> metricClass) {
            return this.getEntry(sourceNode, metricClass, this.sourceColumnStatisticsPerNode);
        }

        public ValueFitMetric.TargetColumnStatistic getTargetColumnStatistic(ValueNode targetNode, Class<? extends ValueFitMetric> metricClass) {
            return this.getEntry(targetNode, metricClass, this.targetColumnStatisticsPerNode);
        }

        public ValueFitMetric.Result getResult(NodeCorrespondence correspondence, Class<? extends ValueFitMetric> metricClass) {
            return this.getEntry(correspondence, metricClass, this.metricResultsPerCorrespondence);
        }

        /**
         * Scans the key's list in order and returns the first entry whose metric class equals the
         * given class exactly, so a subclass of the metric does not match. It returns null both
         * for an unknown key and for a key without that metric.
         */
        private <S, T extends ValueFitMetric.MetricAssociate> T getEntry(S key,
                                                                         Class<? extends ValueFitMetric> metricClass,
                                                                         Map<S, List<T>> store) {
            List<T> entries = store.get(key);
            if (entries == null) return null;
            for (T entry : entries) {
                if (entry.getMetricClass().equals(metricClass)) {
                    return entry;
                }
            }

            return null;
        }

        /**
         * A read-only view of the map itself, reflecting later additions, so callers cannot add or
         * remove correspondences through it.
         */
        public Map<NodeCorrespondence, List<ValueFitMetric.Result>> getMetricResults() {
            return Collections.unmodifiableMap(this.metricResultsPerCorrespondence);
        }

        public List<Issue> getIssues() {
            return Collections.unmodifiableList(this.issues);
        }

        @Override
        public void print(PrintStream stream) {
            stream.println("Value fit report");
            stream.println("================");
            stream.format(" %d issues:\n", this.issues.size());
            for (Issue issue : this.issues) {
                stream.format(" * %s\n", issue);
            }
        }

        @Override
        public void printCsv(PrintStream printStream) {
        }
    }

    /**
     * Represents an issue with the data set values.
     */
    public static class Issue {

        /**
         * Complexity levels as plain ints from 0 to 3, in rising order.
         */
        public static final int NO_COMPLEXITY = 0;

        public static final int LOW_COMPLEXITY = 1;

        public static final int MEDIUM_COMPLEXITY = 2;

        public static final int HIGH_COMPLEXITY = 3;

        /**
         * A fastutil map from parameter name to int value; by default it returns 0 for a missing
         * key, so an absent parameter looks the same as one set to 0.
         */
        private Object2IntMap<String> parameters = new Object2IntOpenHashMap<>();

        public Issue() {
        }

        public void setParameter(String key, int value) {
            // Setting an existing key overwrites its previous value.
            this.parameters.put(key, value);
        }

        public Object2IntMap<String> getParameters() {
            // Returns the live map, so changes made through it alter this issue.
            return this.parameters;
        }
    }

}
