/*
 * Turns the value statistics and fit results held in a report section into issues about how source
 * values must change to fit the target. initialize, or the two setters, must supply the scenario
 * and report section before drawConclusions runs. drawConclusions walks every source data set and,
 * for each simple, non-meta-data target value node, every correspondence into it. Each
 * correspondence is checked for missing and inconvertible values, then compared by the target's
 * general type, where constancy and fill statistics decide whether either side looks
 * domain-restricted. Fit results are collapsed into a relevance-weighted mean and mapped onto a
 * complexity level through configurable boundaries.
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
     * Complexity bands for the weighted mean fit value, checked from the top in toComplexity: at
     * or above noComplexityBoundary no issue is raised, then come low and medium, and anything
     * below the medium boundary counts as high complexity.
     */
    private double mediumComplexityBoundary = 0.5;
    private double lowComplexityBoundary = 0.8;
    private double noComplexityBoundary = 0.9;
    /**
     * Allowed gap between squared target and squared source fill status before a too-few-values
     * issue is considered.
     */
    private double criticalFillStatusDiff = 0.3;
    /**
     * A column counts as domain-restricted when its constancy reaches minDomainConstancy and as
     * unrestricted when it is below it; either verdict needs at least minDomainEvidence
     * convertible values, otherwise no assumption is made.
     */
    private double minDomainConstancy = 0.7;
    private int minDomainEvidence = 5;
    
    private static final Logger logger = LogManager.getLogger(SequentialConclusionModel.class.getSimpleName());
    
    /**
     * Shared state read by every step of drawConclusions; null until initialize or the setters are
     * called.
     */
    private IntegrationScenario integrationScenario;
    private ValueCharacteristicsInspector.ReportSection reportSection;
    
    @Override
    public void initialize(IntegrationScenario integrationScenario, ValueCharacteristicsInspector.ReportSection reportSection) {
        this.integrationScenario = integrationScenario;
        this.reportSection = reportSection;
    }
    
    @Override
    public void drawConclusions() {
        DataSet targetDataSet = integrationScenario.getTargetDataSet();
        BasicSchemaGraph targetSchema = targetDataSet.getSchema();
        List<DataSet> sourceDataSets = integrationScenario.getSourceDataSets();
        Map<DataSet, BasicNodeMapping> mappings = integrationScenario.getMappings();
        
        // Without any source data set there is nothing to compare, so this is treated as a state
        // error rather than an empty result.
        if (sourceDataSets.isEmpty())
            throw new IllegalStateException();
        
        for (DataSet sourceDataSet : sourceDataSets) {
            
            // Each source data set is looked up in the scenario's mappings to find the
            // correspondences leading into each target node.
            BasicNodeMapping mapping = mappings.get(sourceDataSet);
            
            for (Node targetNode : targetSchema.getAtomicNodes().values()) {
                // Only simple value nodes that are not meta data are compared; the cast to
                // ValueNode below relies on this filter.
                if (!targetNode.isSimpleValueNode())
                    continue;
                if (targetNode.isMetaData())
                    continue;     // do not compare meta data
                
                ValueNode targetValueNode = (ValueNode) targetNode;
                logger.trace("Inspection target node {}.", targetValueNode);
                
                // A target node with no correspondence in this mapping is skipped entirely, so no
                // fill status issue is raised for it.
                Collection<NodeCorrespondence> correspondences = mapping.getCorrespondencesForTargetNode(targetNode);
                if (correspondences.isEmpty()) {
                    logger.trace("Skipping inspection of {}, though, fill status might be an issue.", targetNode);
                    continue;
                }
                
                // TODO: so far only considering one-to-one matches; multiples and one-to-multiples not covered yet
                for (NodeCorrespondence correspondence : correspondences) {
                    // Each correspondence is handled on its own as if it were one-to-one, and its
                    // source node is taken to be a ValueNode.
                    ValueNode sourceValueNode = (ValueNode) correspondence.getSourceNode();
                    
                    handleOneToOneCorrespondence(sourceValueNode, targetValueNode, correspondence);
                }
            }
        }
    }
    
    /**
     * Runs the checks for one correspondence in a fixed order: missing values, inconvertible
     * values, then a type-specific comparison. The comparison only runs when the source has at
     * least one convertible value.
     */
    private void handleOneToOneCorrespondence(ValueNode sourceValueNode, ValueNode targetValueNode,
            NodeCorrespondence correspondence) {
        
        logger.debug("Inspection of correspondence {} -> {}.", sourceValueNode, targetValueNode);
        
        
        /*
         *  # check target fill status
         */
        FillStatusMetric.ColumnStatistic targetFillStatistic = (FillStatusMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(targetValueNode, FillStatusMetric.class);
        
        // Without a target fill statistic the correspondence is not inspected at all, not even for
        // inconvertible values.
        if (targetFillStatistic == null) {
            logger.debug("Skipping {}, no fill statistic for it.", targetValueNode);
            return;
        }
        
        double targetFillStatus = targetFillStatistic.getFillStatus();      // [0,1]
        
        FillStatusMetric.ColumnStatistic sourceFillStatistic = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(sourceValueNode, FillStatusMetric.class);
        double sourceFillStatus = sourceFillStatistic.getFillStatus();      // [0,1]
        
        // issue: value too few
        if (!hasNotNullConstraint(targetValueNode)) {
            
            logger.trace("Source fill status: {}, target fill status: {}", sourceFillStatus, targetFillStatus);
            // Applies only to targets without a NOT NULL constraint, and compares squared fill
            // statuses. Example: target 0.9 and source 0.3 give 0.81 - 0.09 = 0.72, above the
            // default 0.3, so an issue is considered.
            if (targetFillStatus * targetFillStatus - sourceFillStatus * sourceFillStatus > criticalFillStatusDiff) {
                
                // The source fill status that would bring the squared gap exactly down to
                // criticalFillStatusDiff; with target 0.9 it is sqrt(0.81 - 0.3), about 0.714.
                double desiredSourceFillStatus = Math.sqrt(targetFillStatus * targetFillStatus - criticalFillStatusDiff);
                // The fill-status shortfall times the column size gives a value count; continuing
                // the example with 100 rows, (0.714 - 0.3) * 100 rounds to 41 needed values.
                int neededValues = (int) Math.round((desiredSourceFillStatus - sourceFillStatus) * sourceFillStatistic.getColumnSize());
                
                // Rounding can leave zero, in which case no issue is added.
                if (neededValues > 0) {
                    logger.debug("Too few elements: {}.", correspondence);
                    ValueCharacteristicsInspector.Issue issue = new FewElementsIssue(correspondence, neededValues);
                    reportSection.addIssue(issue);
                }
            }
        }
        
        int numInconvertibleValues = sourceFillStatistic.getNumInconvertibleValues();
        int numDistinctIncovertibleValues = sourceFillStatistic.getNumDistinctIncovertibleValues();
        
        // Any inconvertible source value yields a critical issue at high complexity regardless of
        // the later comparison, which can add a second, uncritical issue for the same
        // correspondence.
        if (numInconvertibleValues > 0) {
            logger.debug("Incompatible source values: {}.", correspondence);
            ValueCharacteristicsInspector.Issue convertValuesIssue = new DifferentRepresentationsIssue(correspondence, numInconvertibleValues, numDistinctIncovertibleValues, ValueCharacteristicsInspector.Issue.HIGH_COMPLEXITY, true);
            reportSection.addIssue(convertValuesIssue);
        }
        
        // With nothing convertible, the type-specific metrics have nothing to compare.
        if (sourceFillStatistic.getNumConvertibleValues()==0) {
            logger.trace("No comparable values for {}.", correspondence);
            return;
        }
        
        
        // Only string and integer targets get specific conclusions; every other general type is
        // just logged.
        switch (targetValueNode.getDatatype().getGeneralType()) {
        case STRING:
            compareStrings(sourceValueNode, targetValueNode, correspondence);
            break;
        case INTEGER:
            compareIntegers(sourceValueNode, targetValueNode, correspondence);
            break;
            
        default:
            logger.warn("Cannot draw specific conclusions for {}.", targetValueNode.getDatatype());
        }
        
    }
    
    /**
     * Looks for an explicit relationship from the target node to a simple identity node whose
     * inverse has cardinality exactly one, so that each identity has exactly one value for this
     * node. Returns false when no relationship qualifies, including when there are none.
     */
    private boolean hasNotNullConstraint(ValueNode targetValueNode) {
        BasicSchemaGraph targetSchema = integrationScenario.getTargetDataSet().getSchema();
        
        for (Relationship relationship: targetSchema.getAtomicRelationships(targetValueNode)) {
            
            // only explicit relationships (a relationship from target to po-key will be implicit, because it is induced by a maximum cardinality of one of its reverse relationship with type NOT-NULL) 
            if (!relationship.isExplicit())
                continue;
            
            // only relationships to po-keys
            if (!relationship.getEndNode().isSimpleIdentityNode())
                continue;
            
            // only other value for po-key allowed, i.e., NOT NULL constraint
            NaturalNumberSet cardinality = targetSchema.getCardinality(relationship.getInverse());
            if (cardinality.equals(NaturalNumberSet.ONE))
                return true;
        }
        
        return false;
    }
    
    /**
     * Chooses which fit metrics matter by whether target and source look domain-restricted. A
     * restricted target with an unrestricted source yields a too-specific issue; otherwise top-k
     * values are compared. An unrestricted target with a restricted source yields a too-general
     * issue; otherwise text pattern, character histogram and average length are compared. Without
     * a verdict on the target, the same three string metrics are used.
     */
    private void compareStrings(ValueNode sourceValueNode, ValueNode targetValueNode,
            NodeCorrespondence correspondence) {
        
        if (isDomainRestricted(targetValueNode, true)) {   
            logger.trace("Assume {} to be restricted by a domain.", targetValueNode);
            
            // A source with too little evidence is not judged unrestricted here, so it falls
            // through to the top-k comparison.
            if (isNotDomainRestricted(sourceValueNode, false)) {
                addTooSpecificIssue(correspondence);
            } else {
                // Top-k-Values
                ValueFitMetric.Result topKValuesMetricResult = reportSection.getResult(correspondence, TopKValuesMetric.class);
                addUncriticalDifferentRepresentationsIssue(correspondence, topKValuesMetricResult);
            }
            
        } else if (isNotDomainRestricted(targetValueNode, true)) { 
            logger.trace("Assume {} not to be restricted by a domain.", targetValueNode);
            
            if (isDomainRestricted(sourceValueNode, false)) {
                addTooGeneralIssue(correspondence);
            } else {
                // Text Pattern, Character Histogram, Avg String length
                ValueFitMetric.Result formattingResult = reportSection.getResult(correspondence, TextPatternMetric.class);
                ValueFitMetric.Result characterHistogramResult = reportSection.getResult(correspondence, CharacterHistogramMetric.class);
                ValueFitMetric.Result averageStringLengthResult = reportSection.getResult(correspondence, AverageStringLengthMetric.class);
                addUncriticalDifferentRepresentationsIssue(correspondence, formattingResult, characterHistogramResult, averageStringLengthResult);
            }
            
            
        } else {
            logger.trace("No assumption, whether {} is restricted by a domain.", targetValueNode);
            
            // Text Pattern, Character Histogram, Avg String length
            ValueFitMetric.Result formattingResult = reportSection.getResult(correspondence, TextPatternMetric.class);
            ValueFitMetric.Result characterHistogramResult = reportSection.getResult(correspondence, CharacterHistogramMetric.class);
            ValueFitMetric.Result averageStringLengthResult = reportSection.getResult(correspondence, AverageStringLengthMetric.class);
            addUncriticalDifferentRepresentationsIssue(correspondence, formattingResult, characterHistogramResult, averageStringLengthResult);
        }
        
    }
    
    /**
     * Mirrors compareStrings for integers, using range overlap, exponential histogram and mean
     * value for unrestricted columns; without a verdict on the target only range overlap is used.
     */
    private void compareIntegers(ValueNode sourceValueNode, ValueNode targetValueNode, NodeCorrespondence correspondence) {
        
        if (isDomainRestricted(targetValueNode, true)) {
            logger.trace("Assume {} to be restricted by a domain.", targetValueNode);
            if (isNotDomainRestricted(sourceValueNode, false)) {
                addTooSpecificIssue(correspondence);
            } else {
                // Top-k-Values
                ValueFitMetric.Result topKValuesMetricResult = reportSection.getResult(correspondence, TopKValuesMetric.class);
                addUncriticalDifferentRepresentationsIssue(correspondence, topKValuesMetricResult);
            }
        } else if (isNotDomainRestricted(targetValueNode, true)) {
            logger.trace("Assume {} not to be restricted by a domain.", targetValueNode);
            if (isDomainRestricted(sourceValueNode, false)) {
                addTooGeneralIssue(correspondence);
            } else {
                // Range Overlap, Exponential Histogram, Mean Value
                ValueFitMetric.Result rangeOverlapResult = reportSection.getResult(correspondence, RangeOverlapMetric.class);
                ValueFitMetric.Result histogramResult = reportSection.getResult(correspondence, ExponentialHistogramMetric.class);
                ValueFitMetric.Result meanResult = reportSection.getResult(correspondence, MeanValueMetric.class);
                addUncriticalDifferentRepresentationsIssue(correspondence, rangeOverlapResult, histogramResult, meanResult);
            }
        } else {
            logger.trace("No assumption, whether {} is restricted by a domain.", targetValueNode);
            
            // Range Overlap
            ValueFitMetric.Result rangeOverlapResult = reportSection.getResult(correspondence, RangeOverlapMetric.class);
            addUncriticalDifferentRepresentationsIssue(correspondence, rangeOverlapResult);
        }
        
    }
    
    /**
     * Example with the defaults: constancy 0.8 with 10 convertible values makes this true;
     * constancy 0.5 with 10 values makes isNotDomainRestricted true instead; 3 values make both
     * false.
     */
    private boolean isDomainRestricted(ValueNode node, boolean isTargetNode) {
        ConstancyMetric.ColumnStatistic constancy = getConstancy(node, isTargetNode);
        FillStatusMetric.ColumnStatistic fillStatus = getFillStatus(node, isTargetNode);
        return constancy.getConstancy()>=minDomainConstancy && fillStatus.getNumConvertibleValues()>=minDomainEvidence;
    }
    
    private boolean isNotDomainRestricted(ValueNode node, boolean isTargetNode) {
        ConstancyMetric.ColumnStatistic constancy = getConstancy(node, isTargetNode);
        FillStatusMetric.ColumnStatistic fillStatus = getFillStatus(node, isTargetNode);
        return constancy.getConstancy()<minDomainConstancy && fillStatus.getNumConvertibleValues()>=minDomainEvidence;
    }
    
    /**
     * isTargetNode chooses whether the statistic is read from the target or the source side of the
     * report section.
     */
    private ConstancyMetric.ColumnStatistic getConstancy(ValueNode node, boolean isTargetNode) {
        if (!isTargetNode)
            return (ConstancyMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(node, ConstancyMetric.class);
        else
            return (ConstancyMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(node, ConstancyMetric.class);
    }
    
    private FillStatusMetric.ColumnStatistic getFillStatus(ValueNode node, boolean isTargetNode) {
        if (!isTargetNode)
            return (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic(node, FillStatusMetric.class);
        else
            return (FillStatusMetric.ColumnStatistic) reportSection.getTargetColumnStatistic(node, FillStatusMetric.class);
    }
    
    /**
     * Carries the source's convertible and distinct convertible counts and is always added, unlike
     * the too-general case.
     */
    private void addTooSpecificIssue(NodeCorrespondence correspondence) {
        logger.debug("Too specific: {}.", correspondence);
        FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
        ValueCharacteristicsInspector.Issue generalizeIssue = new TooSpecificIssue(correspondence, fillStatus.getNumConvertibleValues(), fillStatus.getNumDistinctConvertibleValues());
        reportSection.addIssue(generalizeIssue);
    }
    
    /**
     * Derives complexity from the constancy fit result alone; if that rates as no complexity, the
     * issue is dropped.
     */
    private void addTooGeneralIssue(NodeCorrespondence correspondence) {
        FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
        ValueFitMetric.Result constancyResult = reportSection.getResult(correspondence, ConstancyMetric.class);
        int complexity = toComplexity(constancyResult);
        if (complexity==ValueCharacteristicsInspector.Issue.NO_COMPLEXITY)
            return;
        ValueCharacteristicsInspector.Issue generalizeIssue = new TooGeneralIssue(correspondence, fillStatus.getNumConvertibleValues(), fillStatus.getNumDistinctConvertibleValues(), complexity);
        reportSection.addIssue(generalizeIssue);
    }
    
    /**
     * Combines the given fit results into one complexity and adds an uncritical issue with the
     * source's convertible counts unless the mean reaches noComplexityBoundary.
     */
    private void addUncriticalDifferentRepresentationsIssue(NodeCorrespondence correspondence,
            ValueFitMetric.Result... complexityDrivers) {
        
        FillStatusMetric.ColumnStatistic fillStatus = (FillStatusMetric.ColumnStatistic) reportSection.getSourceColumnStatistic((ValueNode) correspondence.getSourceNode(), FillStatusMetric.class);
        int complexity = toComplexity(complexityDrivers);
        if (complexity==ValueCharacteristicsInspector.Issue.NO_COMPLEXITY)
            return;
        logger.info("Uncritical different representations: {}.", correspondence);
        DifferentRepresentationsIssue convertValuesIssue = new DifferentRepresentationsIssue(correspondence, fillStatus.getNumConvertibleValues(), fillStatus.getNumDistinctConvertibleValues(), complexity, false);
        // The extra text shows the weighted mean to three decimals, followed by the results it
        // came from.
        convertValuesIssue.setAdditionalInformation(String.format("%.3f <- %s", calculateRelevanceWeightedMean(complexityDrivers), Arrays.toString(complexityDrivers)));
        reportSection.addIssue(convertValuesIssue);
    }
    
    /**
     * Harmonic mean of the valid fit values; a single zero fit value returns 0 at once, because
     * its reciprocal would be infinite.
     */
    @SuppressWarnings("unused")
    private double calculateHarmonicMean(ValueFitMetric.Result[] results) {
        int numResults = 0;
        double denominator = 0;
        
        for (ValueFitMetric.Result result: results) {
            if (!result.isValid())
                continue;
            
            double fitValue = result.getFitValue();
            if (fitValue==0)
                return 0;
            
            numResults++;
            denominator += 1/fitValue;
        }
        
        return numResults/denominator;
    }
    
    /**
     * Averages valid fit values weighted by their relevance. Example: fit 0.6 with relevance 2 and
     * fit 0.9 with relevance 1 give (1.2 + 0.9) / 3 = 0.7. When no valid result has non-zero
     * relevance the mean is 1, which toComplexity rates as no complexity.
     */
    private double calculateRelevanceWeightedMean(ValueFitMetric.Result[] results) {
        double nominator = 0;
        double denominator = 0;
        
        for (ValueFitMetric.Result result: results) {
            if (!result.isValid())
                continue;
            nominator += result.getFitValue() * result.getRelevance();
            denominator += result.getRelevance();
        }
        
        return denominator==0?1:nominator/denominator;
    }
    
    private int toComplexity(ValueFitMetric.Result... results) {
        // At least one result is required.
        if (results.length==0)
            throw new IllegalArgumentException();
        
        double mean = calculateRelevanceWeightedMean(results);

        logger.info("{} is the mean of {}", mean, Arrays.toString(results));
        
        // With the default boundaries, 0.7 from the example above is below 0.8 but at least 0.5,
        // so it maps to medium complexity; 0.95 maps to none and 0.4 to high.
        if (mean >= noComplexityBoundary)
            return ValueCharacteristicsInspector.Issue.NO_COMPLEXITY;
        else if (mean >= lowComplexityBoundary)
            return ValueCharacteristicsInspector.Issue.LOW_COMPLEXITY;
        else if (mean >= mediumComplexityBoundary)
            return ValueCharacteristicsInspector.Issue.MEDIUM_COMPLEXITY;
        else
            return ValueCharacteristicsInspector.Issue.HIGH_COMPLEXITY;
    }

    /**
     * The boundaries are not checked against each other; all four levels can only occur while
     * noComplexityBoundary > lowComplexityBoundary > mediumComplexityBoundary.
     */
    public void setMediumComplexityBoundary(double mediumComplexityBoundary) {
        this.mediumComplexityBoundary = mediumComplexityBoundary;
    }
    
    public void setLowComplexityBoundary(double lowComplexityBoundary) {
        this.lowComplexityBoundary = lowComplexityBoundary;
    }
    
    public void setNoComplexityBoundary(double noComplexityBoundary) {
        this.noComplexityBoundary = noComplexityBoundary;
    }
    
    public void setCriticalFillStatusDiff(double criticalFillStatusDiff) {
        this.criticalFillStatusDiff = criticalFillStatusDiff;
    }
    
    public void setMinDomainConstancy(double minDomainConstancy) {
        this.minDomainConstancy = minDomainConstancy;
    }
    
    public void setMinDomainEvidence(int minDomainEvidence) {
        this.minDomainEvidence = minDomainEvidence;
    }

    /**
     * Together with setReportSection, this is an alternative to initialize for supplying the
     * shared state that drawConclusions reads.
     */
    public void setIntegrationScenario(IntegrationScenario integrationScenario) {
        this.integrationScenario = integrationScenario;
    }
    
    public void setReportSection(ValueCharacteristicsInspector.ReportSection reportSection) {
        this.reportSection = reportSection;
    }

}
