package de.valvoria.hpi.isg.efes.csg.datafit.values;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.ConclusionModel;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator.DefaultValueRetriever;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator.ValueRetriever;
import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.String2IntValueRetriever;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.MetricAssociate;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.Result;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.SourceColumnStatistic;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.SourceOperator;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.TargetColumnStatistic;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric.TargetOperator;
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
 * This class represents a framework to compare the values of different attributes.
 */
public class ValueCharacteristicsInspector implements DataFitModel {

	private static final Logger logger = LogManager.getLogger(ValueCharacteristicsInspector.class.getSimpleName());

	/**
	 * The scenario for which to perform the characteristics inspection.
	 */
	private IntegrationScenario integrationScenario;

	/**
	 * Registered metrics to use. Avoid having two metrics of the same type, because the result of a metric application
	 * are currently stored mapped to the metric class.
	 */
	private List<ValueFitMetric> registeredMetrics = new ArrayList<>();

	/**
	 * Used to draw conclusions on the calculated values.
	 */
	private ConclusionModel conclusionModel;

	/**
	 * Initializes a new {@link ValueCharacteristicsInspector} with no initially registered metrics.
	 */
	public ValueCharacteristicsInspector() {
	}

	@Override
	public void setIntegrationScenario(IntegrationScenario scenario) {
		this.integrationScenario = scenario;
	}

	/**
	 * Register a {@link ValueFitMetric}. Note that in the current implementation avoid having two metrics of the same
	 * type registered to not overwrite the results in the report.
	 * 
	 * @param metric
	 *            is the metric to register
	 */
	public void register(ValueFitMetric metric) {
		// Duplicates are detected with equals(). Two distinct instances of the same metric class
		// both get in. getEntry then only ever returns the statistic of the first one, because
		// lookups go by metric class.
		if (this.registeredMetrics.contains(metric)) {
			logger.warn("Prevented {} from being registered a second time.", metric);
			return;
		}
		this.registeredMetrics.add(metric);
	}
	
	/**
	 * Set the conclusion model.
	 * 
	 * @param conclusionModel is the conclusion model
	 */
	public void setConclusionModel(ConclusionModel conclusionModel) {
		this.conclusionModel = conclusionModel;
	}

	@Override
	public void evaluateScenarioTo(DataFitReport report) {
		final List<DataSet> sourceDataSets = this.integrationScenario.getSourceDataSets();
		final DataSet targetDataSet = this.integrationScenario.getTargetDataSet();
		final Map<DataSet, BasicNodeMapping> mappings = this.integrationScenario.getMappings();

		// The scenario must have at least one source data set. An empty list fails here instead of
		// producing an empty section.
		if (sourceDataSets.isEmpty()) {
			throw new IllegalStateException("No source data sets found.");
		}

		// One section collects the results of all source data sets. The conclusion model therefore
		// sees every source at once.
		ReportSection reportSection = new ReportSection();
		for (DataSet sourceDataSet : sourceDataSets) {
			BasicNodeMapping mapping = mappings.get(sourceDataSet);
			this.profileValues(sourceDataSet, mapping, targetDataSet, reportSection);
		}
		
		// Conclusions are drawn before the section is handed to the report. A conclusion model
		// must be set before evaluateScenarioTo is called.
		drawConclusions(reportSection);

		report.add(reportSection);
	}

	/**
	 * Use the given mapping to find correspondences and compare the involved attributes of the given data sets.
	 * 
	 * @param sourceDataSet
	 *            is the source relational data set to analyze
	 * @param mapping
	 *            is the mapping between the source and target data sets
	 * @param targetDataSet
	 *            is the target relational data set to analyze
	 * @param reportSection
	 *            is a report section of the {@link DataFitReport}
	 */
	private ReportSection profileValues(final DataSet sourceDataSet, BasicNodeMapping mapping, final DataSet targetDataSet,
			ReportSection reportSection) {

		// Verify the data sets.
		if (sourceDataSet.getDataStore() == null || sourceDataSet.getType() != DataSet.Type.RELATIONAL) {
			// A data set without a store, or one that is not relational, cannot be queried column
			// by column. The section is returned unchanged, and the other source data sets are
			// still profiled.
			logger.error("Cannot perform value characteristics inspection on source {}.", sourceDataSet);
			return reportSection;
		}
		if (targetDataSet.getDataStore() == null || targetDataSet.getType() != DataSet.Type.RELATIONAL) {
			logger.error("Cannot perform value characteristics inspection on target {}.", targetDataSet);
			return reportSection;
		}

		// Go through the correspondences.
		for (Map.Entry<Node, List<NodeCorrespondence>> entry : mapping.getNodeCorrespondences().entrySet()) {
			Node targetNode = entry.getKey();
			List<NodeCorrespondence> nodeCorrespondences = entry.getValue();
			// We can only deal with value node correspondences.
			if (!(targetNode instanceof ValueNode) || nodeCorrespondences.isEmpty()) {
				continue;
			}
			ValueNode targetValueNode = (ValueNode) targetNode;
			nodesIteration: for (NodeCorrespondence nodeCorrespondence : nodeCorrespondences) {
				Node sourceNode = nodeCorrespondence.getSourceNode();
				// We skip complex schema elements.
				if (!sourceNode.isSimpleValueNode()) {
					continue;
				}
				// Also skip metadata nodes.
				if (sourceNode.isMetaData()) {
					continue;
				}
				// Skip primary key-foreign key correspondences.
				List<Node> sourceNodeReferences = RelationalSchemaGraphUtil.findReferencedAttributeNodes(sourceDataSet.getSchema(), sourceNode);
				// When the target attribute is a foreign key, take one attribute it references
				// (getAny) and look at what maps onto that attribute. If the source attribute is
				// that same source node, or references it, the pair is a key-to-key link and is
				// not profiled. The labelled continue leaves both loops and moves on to the next
				// correspondence.
				if (RelationalSchemaGraphUtil.isForeignKeyNode(targetNode, targetDataSet.getSchema())) {
					Node targetPk = CollectionUtil.getAny(RelationalSchemaGraphUtil.findReferencedAttributeNodes(targetDataSet.getSchema(), targetNode));
					for (NodeCorrespondence pkCorrespondence : mapping.getCorrespondencesForTargetNode(targetPk)) {
						Node sourcePk = pkCorrespondence.getSourceNode();
						if (sourceNode.equals(sourcePk) || sourceNodeReferences.contains(sourcePk)) {
							logger.info("Skipping FK correspondence: {}.", nodeCorrespondence);
							continue nodesIteration;
						}
					}
				}

				// The cast relies on the isSimpleValueNode check above.
				ValueNode sourceValueNode = (ValueNode) sourceNode;

				Datatype targetDataType = targetValueNode.getDatatype();
				Datatype sourceDataType = sourceValueNode.getDatatype();
				logger.info("Need to compare {} ({}) and {} ({}).", targetNode, targetDataType, sourceNode, sourceDataType);

				// Check, which value retriever to use.
				ValueRetriever sourceValueRetriever = this.findValueRetriever(sourceDataType, targetDataType);
				if (sourceValueRetriever == null) {
					logger.warn("No suitable value retriever for conversion of {} to {}.", sourceDataType, targetDataType);
					continue;
				}

				// Find metrics that are applicable for the target column.
				List<ValueFitMetric> applicableMetrics = this.findApplicableMetrics(targetDataType);
				// findApplicableMetrics never returns null. An empty list means no registered
				// metric accepts the target's general type.
				if (applicableMetrics == null || applicableMetrics.isEmpty()) {
					logger.warn("No metrics found for {}.", targetDataType);
					continue;
				}

				// Gather source metric results.
				Database<?> sourceDb = (Database<?>) sourceDataSet.getDataStore();
				Map<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> sourceMetricResults = this.gatherSourceResults(
						applicableMetrics, sourceValueNode, sourceDb, sourceValueRetriever);

				// Gather target metric results.
				Database<?> targetDb = (Database<?>) targetDataSet.getDataStore();
				Map<ValueFitMetric, ValueFitMetric.TargetColumnStatistic> targetMetricResults = this
						.gatherTargetResults(applicableMetrics, targetValueNode, targetDb);

				// Compare source and target metric results.
				for (Map.Entry<ValueFitMetric, ValueFitMetric.SourceColumnStatistic> sourceMetricResultEntry : sourceMetricResults
						.entrySet()) {
					ValueFitMetric similarityMetric = sourceMetricResultEntry.getKey();

					// Read result from source.
					ValueFitMetric.SourceColumnStatistic sourceResult = sourceMetricResultEntry.getValue();
					// A source attribute that appears in several correspondences is scanned again
					// for each of them, and each scan adds another statistic under the same node.
					// Lookups by metric class return the first of these.
					reportSection.addSourceColumnStatistic(sourceValueNode, sourceResult);

					// Read result from target.
					ValueFitMetric.TargetColumnStatistic targetResult = targetMetricResults.get(similarityMetric);
					if (targetMetricResults.isEmpty()) {
						logger.warn("Could not find a target metric result for {}.", similarityMetric);
						continue;
					}
					reportSection.addTargetColumnStatistic(targetValueNode, targetResult);

					// Compare and register results.
					ValueFitMetric.Result result = targetResult.compare(sourceResult);
					// Results are keyed by correspondence, so every metric applied to one
					// source/target pair ends up in the same list.
					reportSection.addMetricResult(nodeCorrespondence, result);

					logger.debug("Comparison of {} between {} and {}:", similarityMetric, sourceValueNode, targetValueNode);
					logger.debug(" {} (relevance={}): {} <-> {}", result.getFitValue(), result.getRelevance(), sourceResult,
							targetResult);
				}
			}
		}

		return reportSection;
	}

	/**
	 * Finds a value retriever that matches the given source and target datatypes.
	 * 
	 * @param sourceDataType
	 *            is the datatype of the source column
	 * @param targetDataType
	 *            is the datatype of the target column
	 * @return the source value retriever to use for the comparison or {@code null} if there is not compatible value
	 *         retriever
	 */
	private ValueRetriever findValueRetriever(Datatype sourceDataType, Datatype targetDataType) {
		final Datatype.GeneralType sourceGeneralType = sourceDataType.getGeneralType();
		final Datatype.GeneralType targetGeneralType = targetDataType.getGeneralType();

		// Equal general types need no conversion. For differing types, a target that can be
		// converted from the source's general type still reads raw values. Only an INTEGER target
		// falls back to parsing strings. Any other mismatch returns null, and the caller skips
		// that correspondence.
		if (sourceGeneralType == targetGeneralType) {
			return DefaultValueRetriever.INSTANCE;
		}

		// We are dealing with different data types. Try to find an appropriate value retriever.
		logger.debug("Different data types. Source is {} and target is {}.", sourceDataType, targetDataType);
		if (targetDataType.canBeConvertedFrom(sourceGeneralType)) {
			return DefaultValueRetriever.INSTANCE;
		} else {
			logger.debug("Incompatible data types. Source is {} and target is {}.", sourceDataType, targetDataType);
			if (targetGeneralType == Datatype.GeneralType.INTEGER) {
				// We can decode string numbers.
				return String2IntValueRetriever.INSTANCE;
			}
			return null;
		}
	}

	/**
	 * Find all registered metrics that are applicable for a column of the given datatype.
	 * 
	 * @param targetDataType
	 *            is the datatype of the target column
	 * @return a {@link List} of applicable {@link ValueFitMetric}s that can be empty
	 */
	private List<ValueFitMetric> findApplicableMetrics(Datatype targetDataType) {
		List<ValueFitMetric> applicableMetrics = new ArrayList<>();
		for (ValueFitMetric metric : this.registeredMetrics) {
			// Applicability is decided by the target's general type only, not its exact datatype.
			if (metric.isApplicableFor(targetDataType.getGeneralType())) {
				applicableMetrics.add(metric);
			}
		}
		return applicableMetrics;
	}

	/**
	 * Create a {@link SourceOperator} for each of the given metrics, read the attributes and calculate the
	 * {@link SourceColumnStatistic}s accordingly.
	 * 
	 * @param applicableMetrics
	 *            are the metrics to calculate
	 * @param valueNode
	 *            is the source column to use for the calculation
	 * @param db
	 *            is the database to which the value node belongs
	 * @param sourceValueRetriever is the {@link ValueRetriever} to use
	 * @return a map of the {@link SourceColumnStatistic}s associated with the {@link ValueFitMetric}s that were used
	 */
	private Map<ValueFitMetric, SourceColumnStatistic> gatherSourceResults(List<ValueFitMetric> applicableMetrics, ValueNode valueNode,
			Database<?> db, ValueRetriever sourceValueRetriever) {
		// Load all metrics.
		Map<ValueFitMetric, SourceOperator> metricOperators = new HashMap<>();
		for (ValueFitMetric metric : applicableMetrics) {
			metricOperators.put(metric, metric.createSourceOperator());
		}

		// Prepare result structure.
		Map<ValueFitMetric, SourceColumnStatistic> metricResults = new HashMap<>();

		// Read the data.
		try (ColumnIterator iterator = new ColumnIterator(valueNode, db)) {
			// Source values pass through the retriever so they are seen in the target's type. For
			// example, with String2IntValueRetriever the text "42" reaches the operators as the
			// number 42.
			iterator.setValueRetriever(sourceValueRetriever);
			while (iterator.findNextValue()) {
				// Update all operators.
				for (SourceOperator operator : metricOperators.values()) {
					operator.update(iterator);
				}
			}
			// Collect metric results.
			for (Map.Entry<ValueFitMetric, SourceOperator> operatorEntry : metricOperators.entrySet()) {
				ValueFitMetric metric = operatorEntry.getKey();
				SourceOperator operator = operatorEntry.getValue();
				SourceColumnStatistic result = operator.concludeSourceResult();
				metricResults.put(metric, result);
			}
		} catch (SQLException e) {
			logger.catching(e);
		}

		return metricResults;
	}

	/**
	 * Create a {@link TargetOperator} for each of the given metrics, read the attributes and calculate the
	 * {@link TargetColumnStatistic}s accordingly.
	 * 
	 * @param applicableMetrics
	 *            are the metrics to calculate
	 * @param valueNode
	 *            is the target column to use for the calculation
	 * @param db
	 *            is the database to which the value node belongs
	 * @return a map of the {@link TargetColumnStatistic}s associated with the {@link ValueFitMetric}s that were used
	 */
	private Map<ValueFitMetric, TargetColumnStatistic> gatherTargetResults(List<ValueFitMetric> applicableMetrics, ValueNode valueNode,
			Database<?> db) {
		// Load all metrics.
		Map<ValueFitMetric, TargetOperator> metricOperators = new HashMap<>();
		for (ValueFitMetric metric : applicableMetrics) {
			metricOperators.put(metric, metric.createTargetOperator());
		}

		// Prepare result structure.
		Map<ValueFitMetric, TargetColumnStatistic> metricResults = new HashMap<>();

		// Read the data.
		try (ColumnIterator iterator = new ColumnIterator(valueNode, db)) {
			while (iterator.findNextValue()) {
				// Update all operators.
				for (TargetOperator operator : metricOperators.values()) {
					operator.update(iterator);
				}
			}
			// Collect metric results.
			for (Map.Entry<ValueFitMetric, TargetOperator> operatorEntry : metricOperators.entrySet()) {
				ValueFitMetric metric = operatorEntry.getKey();
				TargetOperator operator = operatorEntry.getValue();
				TargetColumnStatistic result = operator.concludeTargetResult();
				metricResults.put(metric, result);
			}
		} catch (SQLException e) {
			logger.catching(e);
		}

		return metricResults;
	}
	
	/**
	 * Let conclusion model draw conclusions on the given {@link ReportSection}.
	 * 
	 * @param reportSection shall be processed
	 */
	private void drawConclusions(ReportSection reportSection) {
		// initialize must come first so that the model knows the scenario and the section it draws
		// conclusions on.
		this.conclusionModel.initialize(this.integrationScenario, reportSection);
		this.conclusionModel.drawConclusions();
	}

	/**
	 * This class encapsulates the report section for value-level incompatibilities.
	 */
	public static class ReportSection implements DataFitReport.Section {

		private Map<ValueNode, List<SourceColumnStatistic>> sourceColumnStatisticsPerNode = new HashMap<>();

		private Map<ValueNode, List<TargetColumnStatistic>> targetColumnStatisticsPerNode = new HashMap<>();

		private Map<NodeCorrespondence, List<Result>> metricResultsPerCorrespondence = new HashMap<>();

		private List<Issue> issues = new ArrayList<>();

		/**
		 * Store that the source result of the specified source column was calculated.
		 * 
		 * @param sourceValueNode is the source column
		 * @param sourceResult is the result for the source column
		 */
		void addSourceColumnStatistic(ValueNode sourceValueNode, SourceColumnStatistic sourceResult) {
			addMapEntry(sourceValueNode, sourceResult, sourceColumnStatisticsPerNode);
		}

		/**
		 * Store that the target result of the specified target column was calculated.
		 * 
		 * @param targetValueNode is the target column
		 * @param targetResult is the result for the target column
		 */
		void addTargetColumnStatistic(ValueNode targetValueNode, TargetColumnStatistic targetResult) {
			addMapEntry(targetValueNode, targetResult, targetColumnStatisticsPerNode);
		}

		/**
		 * Store that the specified source attribute was matched against the specified target attribute resulting in a
		 * comparison value.
		 * 
		 * @param correspondence is the corresponding source-target pair
		 * @param result is the comparison result
		 */
		void addMetricResult(NodeCorrespondence correspondence, Result result) {
			addMapEntry(correspondence, result, metricResultsPerCorrespondence);
		}

		/**
		 * Add an {@link Issue} to this report section.
		 * 
		 * @param issue shall be added
		 */
		public void addIssue(Issue issue) {
			logger.debug("Adding issue to report section: {}", issue);
			this.issues.add(issue);
		}

		/**
		 * Add stats to the given map.
		 * 
		 * @param key is the key to which the the results are mapped
		 * @param stats is a statistic that shall be added; must be unique
		 * @param statisticsPerNode is the map to add the stats to
		 */
		private <S, T> void addMapEntry(S key, T stats, Map<S, List<T>> statisticsPerNode) {
			// Lists are created lazily, so a node or correspondence only appears as a key once
			// something has been stored for it.
			List<T> statistics = statisticsPerNode.get(key);
			if (statistics == null) {
				statistics = new ArrayList<>();
				statisticsPerNode.put(key, statistics);
			}
			statistics.add(stats);
		}

		/**
		 * Returns the source column statistics for the given source and metric.
		 * 
		 * @param sourceNode is the source column
		 * @param metricClass is the metric to which the statics belong
		 * @return the source column statistics or {@code null} if there is none
		 */
		public SourceColumnStatistic getSourceColumnStatistic(ValueNode sourceNode, Class<? extends ValueFitMetric> metricClass) {
			return getEntry(sourceNode, metricClass, this.sourceColumnStatisticsPerNode);
		}

		/**
		 * Returns the target column statistics for the given target and metric.
		 * 
		 * @param targetNode is the target column
		 * @param metricClass is the metric to which the statics belong
		 * @return the target column statistics or {@code null} if there is none
		 */
		public TargetColumnStatistic getTargetColumnStatistic(ValueNode targetNode, Class<? extends ValueFitMetric> metricClass) {
			return getEntry(targetNode, metricClass, this.targetColumnStatisticsPerNode);
		}

		/**
		 * Returns the {@link ValueFitMetric.Result} for the given {@link NodeCorrespondence} and metric class.
		 * 
		 * @param correspondence is the {@link NodeCorrespondence}
		 * @param metricClass is the metric class
		 * @return the desired {@link ValueFitMetric.Result} or {@code null} if there is none
		 */
		public Result getResult(NodeCorrespondence correspondence, Class<? extends ValueFitMetric> metricClass) {
			return getEntry(correspondence, metricClass, this.metricResultsPerCorrespondence);
		}

		/**
		 * Get the unique entry of the given map that matches the given metric class.
		 * 
		 * @param key
		 *            is the key to find the proper list
		 * @param metricClass
		 *            is the metric class to match
		 * @param correspondenceResultsMap
		 *            is a map of lists
		 * @return the matching element or {@code null} if there is none
		 */
		private <S, T extends MetricAssociate> T getEntry(S key, Class<? extends ValueFitMetric> metricClass, Map<S, List<T>> correspondenceResultsMap) {
			// Matching is by exact class equality, so a subclass of metricClass does not match.
			// When several entries share a class, the first one added wins.
			List<T> entries = correspondenceResultsMap.get(key);
			if (entries == null) {
				return null;
			}
			for (T entry : entries) {
				if (entry.getMetricClass().equals(metricClass)) {
					return entry;
				}
			}
			return null;
		}

		/**
		 * Returns the {@link Result}s of all of the stored correspondences.
		 * 
		 * @return metric results for all correspondences
		 */
		public Map<NodeCorrespondence, List<Result>> getMetricResults() {
			// Only the map itself is read-only. The lists inside it are the live lists.
			return Collections.unmodifiableMap(this.metricResultsPerCorrespondence);
		}

		/**
		 * Returns all issues associated to this report section.
		 * 
		 * @return the issues
		 */
		public List<Issue> getIssues() {
			// This is a read-only view, not a copy. Issues added later by addIssue show up in it.
			return Collections.unmodifiableList(this.issues);
		}

		@Override
		public void print(PrintStream stream) {
			stream.println("Value fit report");
			stream.println("================");
			// The line ends are written as "\n" regardless of the platform.
			stream.format(" %d issues:\n", this.issues.size());
			for (Issue issue : this.issues) {
				stream.format(" * %s\n", issue);
			}
		}

		/**
		 * The CSV output of this section is empty.
		 */
		@Override
		public void printCsv(PrintStream printStream) {
		}
	}

	/**
	 * An {@link Issue} represents a detected value-based mismatch.
	 */
	public static class Issue {
		/**
		 * The complexity levels are ordered: 0 means no complexity and 3 the highest.
		 */
		public static final int NO_COMPLEXITY = 0;
		public static final int LOW_COMPLEXITY = 1;
		public static final int MEDIUM_COMPLEXITY = 2;
		public static final int HIGH_COMPLEXITY = 3;

		/**
		 * Parameters for the issue impact model.
		 */
		private Object2IntMap<String> parameters = new Object2IntOpenHashMap<>();

		/**
		 * Set parameters for the issue impact model.
		 * 
		 * @param key
		 *            is the name of the parameter
		 * @param value
		 *            is the value of the parameter
		 */
		public void setParameter(String key, int value) {
			this.parameters.put(key, value);
		}

		/**
		 * Returns the parameters set for this issue.
		 * 
		 * @return a map that maps parameter names to parameter values
		 */
		public Object2IntMap<String> getParameters() {
			// This returns the live map, so changes made through it alter this issue's parameters.
			return this.parameters;
		}

	}

}
