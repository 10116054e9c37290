/*
 * Turns column statistics and metric fit results held by a report section into issues describing
 * how source values must change to fit the target schema. drawConclusions walks each source data
 * set and each simple, non-metadata value node of the target schema, and passes every
 * correspondence of that node to handleOneToOneCorrespondence. That method checks fill status and
 * inconvertible values, then branches on the target datatype into a string or integer comparison.
 * Both comparisons classify columns as domain-restricted or not, and turn either a classification
 * mismatch or a relevance-weighted mean of fit values into a complexity level from 0 to 3. The
 * scenario and report section must be supplied, through initialize or the two setters, before
 * drawConclusions runs.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.AverageStringLengthMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.CharacterHistogramMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ConstancyMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ExponentialHistogramMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.FillStatusMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.MeanValueMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.RangeOverlapMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.TextPatternMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.TopKValuesMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SequentialConclusionModel implements ConclusionModel {

	/**
	 * Complexity boundaries are tested from highest to lowest: with the defaults a mean of at
	 * least 0.9 gives level 0, at least 0.8 gives 1, at least 0.5 gives 2, and anything lower
	 * gives 3.
	 */
	private double mediumComplexityBoundary = 0.5;
	private double lowComplexityBoundary = 0.8;
	private double noComplexityBoundary = 0.9;
	/**
	 * Threshold for the difference of the squared fill statuses of target and source, not of the
	 * raw fill statuses.
	 */
	private double criticalFillStatusDiff = 0.3;

	/**
	 * A column needs constancy of at least this value to count as domain-restricted, and below it
	 * to count as unrestricted.
	 */
	private double minDomainConstancy = 0.7;
	/**
	 * Neither domain classification holds unless the column has at least this many convertible
	 * values.
	 */
	private int minDomainEvidence = 5;

	private static final Logger logger = LogManager.getLogger(SequentialConclusionModel.class.getSimpleName());

	/**
	 * Both fields stay null until initialize or the setters run, and every inspection method reads
	 * them.
	 */
	private IntegrationScenario integrationScenario;
	private ValueCharacteristicsInspector.ReportSection reportSection;

	@Override
	public void initialize(IntegrationScenario scenario, ValueCharacteristicsInspector.ReportSection reportSection) {
		// Only stores the references; no statistics are read until drawConclusions.
		this.integrationScenario = scenario;
		this.reportSection = reportSection;
	}

	@Override
	public void drawConclusions() {
		// Issues are added to the report section as a side effect; nothing is returned.
		DataSet targetDataSet = integrationScenario.getTargetDataSet();
		BasicSchemaGraph targetSchema = targetDataSet.getSchema();

		List<DataSet> sourceDataSets = integrationScenario.getSourceDataSets();
		Map<DataSet, BasicNodeMapping> mappings = integrationScenario.getMappings();

		// A scenario without any source data set is rejected before any inspection starts.
		if (sourceDataSets.isEmpty()) {
			throw new IllegalStateException();
		}

		for (DataSet sourceDataSet : sourceDataSets) {
			BasicNodeMapping mapping = mappings.get(sourceDataSet);

			for (Node targetNode : targetSchema.getAtomicNodes()
					.values()) {
				// Only simple value nodes that are not metadata pass this check, and the cast to
				// ValueNode on the next lines relies on it.
				if (!targetNode.isSimpleValueNode() || targetNode.isMetaData()) {
					continue;
				}
				ValueNode targetValueNode = (ValueNode) targetNode;
				logger.trace("Inspection target node {}.", targetValueNode);

				Collection<NodeCorrespondence> correspondences = mapping.getCorrespondencesForTargetNode(targetNode);
				// A target node with no correspondence gets no issue here, even if its fill status
				// would call for one.
				if (correspondences.isEmpty()) {
					logger.trace("Skipping inspection of {}, though, fill status might be an issue.", targetNode);
					continue;
				}

				for (NodeCorrespondence correspondence : correspondences) {
					// The cast assumes each correspondence starts at a value node.
					ValueNode sourceValueNode = (ValueNode) correspondence.getSourceNode();
					handleOneToOneCorrespondence(sourceValueNode, targetValueNode, correspondence);
				}
			}
		}
	}

	private void handleOneToOneCorrespondence(ValueNode sourceValueNode, ValueNode targetValueNode,
			NodeCorrespondence correspondence) {

		// A single correspondence can add up to three issues: too few elements, inconvertible
		// values, and one issue from the datatype-specific comparison.
		logger.debug("Inspection of correspondence {} -> {}.", sourceValueNode, targetValueNode);

		// handle too few / empty elements
		FillStatusMetric.ColumnStatistic targetFillStatistic = (FillStatusMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(targetValueNode, FillStatusMetric.class);
		// Without a target fill statistic none of the checks below can run, so the correspondence
		// is skipped entirely.
		if (targetFillStatistic == null) {
			logger.debug("Skipping {}, no fill statistic for it.", targetValueNode);
			return;
		}
		double targetFillStatus = targetFillStatistic.getFillStatus();
		FillStatusMetric.ColumnStatistic sourceFillStatistic = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(sourceValueNode, FillStatusMetric.class);
		double sourceFillStatus = sourceFillStatistic.getFillStatus();

		// Mandatory targets skip this check. Example: target 0.9 and source 0.3 give 0.81 − 0.09 =
		// 0.72 > 0.3. The desired source status is sqrt(0.81 − 0.3) ≈ 0.714, so a column of 100
		// rows needs round(41.4) = 41 more values.
		if (!hasNotNullConstraint(targetValueNode)) {
			logger.trace("Source fill status: {}, target fill status: {}", sourceFillStatus, targetFillStatus);
			if ((targetFillStatus * targetFillStatus) - (sourceFillStatus * sourceFillStatus) > criticalFillStatusDiff) {
				double desiredSourceFillStatus = Math.sqrt((targetFillStatus * targetFillStatus) - criticalFillStatusDiff);
				int neededValues = (int) Math.round((desiredSourceFillStatus - sourceFillStatus) * sourceFillStatistic.getColumnSize());

				// Before rounding the gap is positive, but rounding on a small column can bring it
				// to zero, and then no issue is added.
				if (neededValues > 0) {
					logger.debug("Too few elements: {}.", correspondence);
					ValueCharacteristicsInspector.Issue issue = new FewElementsIssue(correspondence, neededValues);
					reportSection.addIssue(issue);
				}
			}
		}

		// handle different representations
		int numInconvertibleValues = sourceFillStatistic.getNumInconvertibleValues();
		int numDistinctIncovertibleValues = sourceFillStatistic.getNumDistinctIncovertibleValues();
		// Inconvertible values yield a representation issue with complexity fixed at 3 and the
		// flag set to true, while representation issues from the metric comparison pass false.
		if (numInconvertibleValues > 0) {
			logger.debug("Incompatible source values: {}.", correspondence);
			ValueCharacteristicsInspector.Issue convertValuesIssue = new DifferentRepresentationsIssue(correspondence, numInconvertibleValues, numDistinctIncovertibleValues,
					3, true);
			reportSection.addIssue(convertValuesIssue);
		}

		// The datatype comparisons work only on convertible source values, so a source without any
		// ends the inspection here.
		if (sourceFillStatistic.getNumConvertibleValues() == 0) {
			logger.trace("No comparable values for {}.", correspondence);
			return;
		}

		// datatype specific comparison
		switch (targetValueNode.getDatatype()
				.getGeneralType()) {
			case STRING:
				compareStrings(sourceValueNode, targetValueNode, correspondence);
				break;
			case INTEGER:
				compareIntegers(sourceValueNode, targetValueNode, correspondence);
				break;
			default:
				logger.warn("Cannot draw specific conclusions for {}.", targetValueNode.getDatatype());
				break;
		}
	}

	/**
	 * A target counts as mandatory when some explicit relationship from it ends at a simple
	 * identity node and the inverse relationship has cardinality exactly ONE; the first such match
	 * returns true.
	 */
	private boolean hasNotNullConstraint(ValueNode targetValueNode) {
		BasicSchemaGraph targetSchema = integrationScenario.getTargetDataSet()
				.getSchema();
		for (Relationship relationship : targetSchema.getAtomicRelationships(targetValueNode)) {
			if (relationship.isExplicit() && relationship.getEndNode()
					.isSimpleIdentityNode()) {
				NaturalNumberSet cardinality = targetSchema.getCardinality(relationship.getInverse());
				if (cardinality.equals(NaturalNumberSet.ONE)) {
					return true;
				}
			}
		}

		return false;
	}

	private void compareStrings(ValueNode sourceValueNode, ValueNode targetValueNode, NodeCorrespondence correspondence) {
		// Target statistics are read with true and source statistics with false. A restricted
		// target facing an unrestricted source is too specific. A restricted target facing a
		// source that is restricted or undecided is compared by top-k values.
		if (isDomainRestricted(targetValueNode, true)) {
			logger.trace("Assume {} to be restricted by a domain.", targetValueNode);
			if (isNotDomainRestricted(sourceValueNode, false)) {
				addTooSpecificIssue(correspondence);

			} else {
				ValueFitMetric.Result topKValuesMetricResult = reportSection.getResult(correspondence, TopKValuesMetric.class);
				addUncriticalDifferentRepresentationsIssue(correspondence, topKValuesMetricResult);
			}

		} else if (isNotDomainRestricted(targetValueNode, true)) {
			logger.trace("Assume {} not to be restricted by a domain.", targetValueNode);
			if (isDomainRestricted(sourceValueNode, false)) {
				addTooGeneralIssue(correspondence);
			} else {
				ValueFitMetric.Result formattingResult = reportSection.getResult(correspondence, TextPatternMetric.class);
				ValueFitMetric.Result characterHistogramResult = reportSection.getResult(correspondence, CharacterHistogramMetric.class);
				ValueFitMetric.Result averageStringLengthResult = reportSection.getResult(correspondence, AverageStringLengthMetric.class);
				addUncriticalDifferentRepresentationsIssue(correspondence, formattingResult, characterHistogramResult, averageStringLengthResult);
			}
		} else {
			logger.trace("No assumption, whether {} is restricted by a domain.", targetValueNode);
			ValueFitMetric.Result formattingResult = reportSection.getResult(correspondence, TextPatternMetric.class);
			ValueFitMetric.Result characterHistogramResult = reportSection.getResult(correspondence, CharacterHistogramMetric.class);
			ValueFitMetric.Result averageStringLengthResult = reportSection.getResult(correspondence, AverageStringLengthMetric.class);
			addUncriticalDifferentRepresentationsIssue(correspondence, formattingResult, characterHistogramResult, averageStringLengthResult);
		}
	}

	private void compareIntegers(ValueNode sourceValueNode, ValueNode targetValueNode, NodeCorrespondence correspondence) {
		// Uses the same decision tree as compareStrings, but with numeric metrics for the
		// unrestricted case.
		if (isDomainRestricted(targetValueNode, true)) {
			logger.trace("Assume {} to be restricted by a domain.", targetValueNode);
			if (isNotDomainRestricted(sourceValueNode, false)) {
				addTooSpecificIssue(correspondence);

			} else {
				ValueFitMetric.Result topKValuesMetricResult = reportSection.getResult(correspondence, TopKValuesMetric.class);
				addUncriticalDifferentRepresentationsIssue(correspondence, topKValuesMetricResult);
			}

		} else if (isNotDomainRestricted(targetValueNode, true)) {
			logger.trace("Assume {} not to be restricted by a domain.", targetValueNode);
			if (isDomainRestricted(sourceValueNode, false)) {
				addTooGeneralIssue(correspondence);
			} else {
				ValueFitMetric.Result rangeOverlapResult = reportSection.getResult(correspondence, RangeOverlapMetric.class);
				ValueFitMetric.Result histogramResult = reportSection.getResult(correspondence, ExponentialHistogramMetric.class);
				ValueFitMetric.Result meanResult = reportSection.getResult(correspondence, MeanValueMetric.class);
				addUncriticalDifferentRepresentationsIssue(correspondence, rangeOverlapResult, histogramResult, meanResult);
			}
		} else {
			// An undecided target here relies on range overlap alone, unlike the string case,
			// which uses three metrics.
			logger.trace("No assumption, whether {} is restricted by a domain.", targetValueNode);
			ValueFitMetric.Result rangeOverlapResult = reportSection.getResult(correspondence, RangeOverlapMetric.class);
			addUncriticalDifferentRepresentationsIssue(correspondence, rangeOverlapResult);
		}
	}

	/**
	 * This check and isNotDomainRestricted are not complements: both require minDomainEvidence
	 * convertible values. With the default of 5, a column with 4 values is neither, whatever its
	 * constancy, and falls to the undecided branch.
	 */
	private boolean isDomainRestricted(ValueNode node, boolean isTargetNode) {
		ConstancyMetric.ColumnStatistic constancy = getConstancy(node, isTargetNode);
		FillStatusMetric.ColumnStatistic fillStatus = getFillStatus(node, isTargetNode);
		// Example with defaults: constancy 0.75 and 10 convertible values counts as restricted,
		// while 0.6 and 10 values counts as not restricted.
		return constancy.getConstancy() >= minDomainConstancy && fillStatus.getNumConvertibleValues() >= minDomainEvidence;
	}

	private boolean isNotDomainRestricted(ValueNode node, boolean isTargetNode) {
		ConstancyMetric.ColumnStatistic constancy = getConstancy(node, isTargetNode);
		FillStatusMetric.ColumnStatistic fillStatus = getFillStatus(node, isTargetNode);
		return constancy.getConstancy() < minDomainConstancy && fillStatus.getNumConvertibleValues() >= minDomainEvidence;
	}

	private ConstancyMetric.ColumnStatistic getConstancy(ValueNode node, boolean isTargetNode) {
		// The flag selects between the source and target statistic lookups of the report section
		// for the same metric class.
		if (!isTargetNode) {
			return (ConstancyMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(node, ConstancyMetric.class);
		} else {
			return (ConstancyMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(node, ConstancyMetric.class);
		}
	}

	private FillStatusMetric.ColumnStatistic getFillStatus(ValueNode node, boolean isTargetNode) {
		if (!isTargetNode) {
			return (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(node, FillStatusMetric.class);
		} else {
			return (FillStatusMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(node, FillStatusMetric.class);
		}
	}

	/**
	 * Always adds an issue, carrying the convertible and distinct convertible value counts of the
	 * source column.
	 */
	private void addTooSpecificIssue(NodeCorrespondence correspondence) {
		logger.debug("Too specific: {}.", correspondence);
		FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
		ValueCharacteristicsInspector.Issue generalizeIssue = new TooSpecificIssue(correspondence, fillStatus.getNumConvertibleValues(), fillStatus.getNumDistinctConvertibleValues());
		reportSection.addIssue(generalizeIssue);
	}

	private void addTooGeneralIssue(NodeCorrespondence correspondence) {
		FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
		ValueFitMetric.Result constancyResult = reportSection.getResult(correspondence, ConstancyMetric.class);
		// The complexity comes from the constancy fit of the correspondence alone; level 0 means
		// the mismatch is judged negligible and no issue is added.
		int complexity = toComplexity(constancyResult);
		if (complexity != 0) {
			ValueCharacteristicsInspector.Issue generalizeIssue = new TooGeneralIssue(correspondence, fillStatus.getNumConvertibleValues(), fillStatus.getNumDistinctConvertibleValues(), complexity);
			reportSection.addIssue(generalizeIssue);
		}
	}

	private void addUncriticalDifferentRepresentationsIssue(NodeCorrespondence correspondence, ValueFitMetric.Result ...complexityDrivers) {
		FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
		// Complexity is derived from the weighted mean of all given drivers, and level 0
		// suppresses the issue.
		int complexity = toComplexity(complexityDrivers);
		if (complexity != 0) {
			logger.info("Uncritical different representations: {}.", correspondence);
			DifferentRepresentationsIssue convertValuesIssue = new DifferentRepresentationsIssue(correspondence, fillStatus.getNumConvertibleValues(),
					fillStatus.getNumDistinctConvertibleValues(), complexity, false);
			// The mean is computed again here only to record it, formatted to three decimals, next
			// to the driver results it came from.
			convertValuesIssue.setAdditionalInformation(
					String.format("%.3f <- %s", calculateRelevanceWeightedMean(complexityDrivers), Arrays.toString(complexityDrivers)));
			reportSection.addIssue(convertValuesIssue);
		}
	}

	private double calculateHarmonicMean(ValueFitMetric.Result [] results) {
		// Harmonic mean over valid results only. A valid fit of zero returns 0 immediately, and no
		// valid results at all give 0 / 0.0, which is NaN.
		int numResults = 0;
		double denominator = 0;
		for (ValueFitMetric.Result result : results) {
			if (result.isValid()) {
				double fitValue = result.getFitValue();
				if (fitValue == 0) {
					return 0;
				}
				numResults ++;
				denominator += 1.0 / fitValue;
			}
		}

		return numResults / denominator;
	}

	private double calculateRelevanceWeightedMean(ValueFitMetric.Result [] results) {
		// Example: fits 0.6 with relevance 1 and 0.9 with relevance 3 give (0.6 + 2.7) / 4 =
		// 0.825, which is complexity 1 under the defaults.
		double nominator = 0;
		double denominator = 0;
		for (ValueFitMetric.Result result : results) {
			if (result.isValid()) {
				nominator += result.getFitValue() * result.getRelevance();
				denominator += result.getRelevance();
			}
		}

		// When no result is valid or the relevances sum to zero, 1.0 is returned, which under the
		// default boundaries means complexity 0 and no issue.
		return denominator == 0 ? 1.0 : nominator / denominator;
	}

	private int toComplexity(ValueFitMetric.Result ... results) {
		// At least one result is required; an empty argument list throws instead of silently
		// yielding complexity 0.
		if (results.length == 0) {
			throw new IllegalArgumentException();
		}

		double mean = calculateRelevanceWeightedMean(results);
		logger.info("{} is the mean of {}", mean, Arrays.toString(results));
		// The first boundary the mean reaches decides the level, so a mean exactly at a boundary
		// takes the lower complexity.
		if (mean >= noComplexityBoundary) {
			return 0;
		} else if (mean >= lowComplexityBoundary) {
			return 1;
		} else if (mean >= mediumComplexityBoundary) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * @param mediumComplexityBoundary the mediumComplexityBoundary to set
	 */
	public void setMediumComplexityBoundary(double mediumComplexityBoundary) {
		// The boundaries are checked in descending order, so keeping medium ≤ low ≤ no keeps every
		// complexity level reachable.
		this.mediumComplexityBoundary = mediumComplexityBoundary;
	}

	/**
	 * @param lowComplexityBoundary the lowComplexityBoundary to set
	 */
	public void setLowComplexityBoundary(double lowComplexityBoundary) {
		this.lowComplexityBoundary = lowComplexityBoundary;
	}

	/**
	 * @param noComplexityBoundary the noComplexityBoundary to set
	 */
	public void setNoComplexityBoundary(double noComplexityBoundary) {
		this.noComplexityBoundary = noComplexityBoundary;
	}

	/**
	 * @param criticalFillStatusDiff the criticalFillStatusDiff to set
	 */
	public void setCriticalFillStatusDiff(double criticalFillStatusDiff) {
		// Compared against squared fill statuses, so a value near 1 flags only extreme gaps.
		this.criticalFillStatusDiff = criticalFillStatusDiff;
	}

	/**
	 * @param minDomainConstancy the minDomainConstancy to set
	 */
	public void setMinDomainConstancy(double minDomainConstancy) {
		this.minDomainConstancy = minDomainConstancy;
	}

	/**
	 * @param minDomainEvidence the minDomainEvidence to set
	 */
	public void setMinDomainEvidence(int minDomainEvidence) {
		// Raising this value sends more columns to the undecided branches of the comparisons.
		this.minDomainEvidence = minDomainEvidence;
	}

	/**
	 * @param integrationScenario the integrationScenario to set
	 */
	public void setIntegrationScenario(IntegrationScenario integrationScenario) {
		// Together with setReportSection this is an alternative to initialize; both must be set
		// before drawConclusions.
		this.integrationScenario = integrationScenario;
	}

	/**
	 * @param reportSection the reportSection to set
	 */
	public void setReportSection(ValueCharacteristicsInspector.ReportSection reportSection) {
		this.reportSection = reportSection;
	}

}
