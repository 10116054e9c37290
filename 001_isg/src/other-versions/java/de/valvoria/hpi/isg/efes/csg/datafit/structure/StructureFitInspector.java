package de.valvoria.hpi.isg.efes.csg.datafit.structure;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.instance.VirtualSchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.integration.IntegratedMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicRelationshipMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.MappedDataStoreAdapter;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipMatcher;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.CompositeRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link StructureFitInspector} implements a structure fit model estimating structural conflicts of a data
 * integration scenario.
 */
public class StructureFitInspector implements DataFitModel {

    private static Logger logger = LogManager.getLogger(StructureFitInspector.class.getSimpleName());

    private IntegrationScenario integrationScenario;

    private boolean useSourceSchema = false;

    @Override
    public void setIntegrationScenario(IntegrationScenario integrationScenario) {
        this.integrationScenario = integrationScenario;
    }

    @Override
    public void evaluateScenarioTo(DataFitReport report) {
        // Dereference parameters.
        List<DataSet> sourceDataSets = this.integrationScenario.getSourceDataSets();
        DataSet targetDataSet = this.integrationScenario.getTargetDataSet();
        Map<DataSet, BasicNodeMapping> mappings = this.integrationScenario.getMappings();

        // Prepare identity mapping.
        BasicRelationshipMapping identityMapping =
                new BasicRelationshipMapping(BasicNodeMapping
                        .createIdentityMapping(this.integrationScenario.getTargetDataSet()));

        // Prepare (trim) the target schema.
        BasicSchemaGraph trimmedTargetSchema = this.trimSchema(targetDataSet.getSchema(), identityMapping);

        // Map relationships using our own matching algorithm.
        Map<DataSet, RelationshipMapping> relationshipMappings = new HashMap<>();
        // Rejecting an empty source list here means mappingsToUse can never be empty below when
        // useSourceSchema is false, so getAny always has an element to return.
        if (sourceDataSets.isEmpty()) {
            throw new IllegalStateException("No source data sets.");
        }
        for (DataSet sourceDataSet : sourceDataSets) {
            BasicSchemaGraph sourceSchema = sourceDataSet.getSchema();
            // The scenario is expected to hold a node mapping for every source data set.
            // trimNodeMapping copies this mapping, so the original is left unchanged.
            BasicNodeMapping mapping = mappings.get(sourceDataSet);
            NodeMapping trimmedNodeMapping =
                    this.trimNodeMapping(mapping, trimmedTargetSchema);
            logger.debug("Running relationship matcher on {} and {}.", sourceDataSet, targetDataSet);
            RelationshipMatcher relationshipMatcher = new RelationshipMatcher(sourceSchema, trimmedTargetSchema, trimmedNodeMapping);
            RelationshipMapping relationshipMapping = relationshipMatcher.run();
            relationshipMappings.put(sourceDataSet, relationshipMapping);

            for (Map.Entry<Relationship, List<RelationshipCorrespondence>> c
                    : relationshipMapping.getRelationshipCorrespondences().entrySet()) {
                logger.trace(" {} -> {}", c.getKey(), c.getValue());
            }
        }

        // Union the source mappings.
        Collection<RelationshipMapping> mappingsToUse = new ArrayList<>();
        // When enabled, the target's own identity mapping joins the union as if it were one more
        // source.
        if (this.useSourceSchema) {
            mappingsToUse.add(identityMapping);
        }
        mappingsToUse.addAll(relationshipMappings.values());
        RelationshipMapping mapping;
        // Several mappings are wrapped in IntegratedMapping; a single mapping is used directly
        // without that wrapper.
        if (mappingsToUse.size() > 1) {
            mapping = new IntegratedMapping(mappingsToUse);
        } else {
            mapping = CollectionUtil.getAny(mappingsToUse);
        }

        // Actually perform the inspection.
        ReportSection reportSection = inspect(mapping, trimmedTargetSchema);
        report.add(reportSection);
    }

    /**
     * Removes meta data elements from the given schema.
     *
     * @param schema the schema to be trimmed
     * @param mapping is updated for any trimmed relationship
     * @return a new schema with the relationships trimmed
     */
    private BasicSchemaGraph trimSchema(BasicSchemaGraph schema, BasicRelationshipMapping mapping) {
        BasicSchemaGraph trimmedSchema = new BasicSchemaGraph(schema.getName());
        // First, add all of the atomic nodes that are not meta data.
        for (Node node : schema.getAtomicNodes().values()) {
            if (this.isAtomicAndNotMetaData(node)) {
                trimmedSchema.add(node);
            }
        }

        // Second, we connect those tables with their table-to-table relationships. 
        // These are atomic relationships between atomic nodes; their constraints are transferred.
        for (Relationship relationship : schema.getAllRelationships()) {
            // Only relationships whose two ends both survived the first pass are copied. This
            // keeps every relationship in the trimmed schema attached to nodes it actually
            // contains.
            if (relationship.isAtomic() &&
                    this.isAtomicAndNotMetaData(relationship.getStartNode()) &&
                    this.isAtomicAndNotMetaData(relationship.getEndNode())) {
                trimmedSchema.add(relationship);
                NaturalNumberSet cardinality = schema.getCardinality(relationship);
                trimmedSchema.addConstraint(relationship, cardinality);
                // The identity mapping lists only relationships that really exist in the trimmed
                // schema, so what it means depends on trimSchema having run.
                mapping.addCorrespondence(new RelationshipCorrespondence(relationship, relationship));
            }
        }

        // Third, we create "shortcuts" in the schema graph, that means explicit relationships between atomic nodes.
        // We simplify the schema by making some artificial (explicit) relationships that span over meta data.
        for (Node startNode : schema.getAtomicNodes().values()) {
            // Shortcuts start only at kept nodes, and the walk ends only at kept nodes, so every
            // added relationship joins two nodes already in trimmedSchema.
            if (!this.isAtomicAndNotMetaData(startNode)) {
                continue;
            }

            for (Relationship relationship : schema.getAtomicRelationships(startNode)) {
                Node nextNode = relationship.getEndNode();
                if (relationship.isAtomic() && this.isAtomicAndMetaData(nextNode)) {
                    logger.trace("Need to pursue {}.", relationship);
                    List<Relationship> pursuedRelationships = new ArrayList<>();
                    pursuedRelationships.add(relationship);
                    List<Relationship> results = new ArrayList<>();
                    this.extendToNonMetaDataNode(pursuedRelationships, schema, results);

                    // The results are all different possible paths to different non-meta data nodes.
                    // We use the shortest path. However, this might not be unique! Therefore, we collect some statistics.
                    logger.trace("{} results", results.size());
                    int minComplexity = -1, maxComplexity = -1;
                    Relationship minComplexityRelationship = null;
                    for (Relationship result : results) {
                        int complexity = result.getComplexity();
                        Node endNode = result.getEndNode();

                        // Skip loops where meta data refers back to the same node.
                        if (startNode.equals(endNode)) {
                            logger.debug("Detected meta-data loop that will be neglected: {}", result);
                            continue;
                        }

                        // Ties keep the first result found, so which of several equally short
                        // paths wins depends on iteration order. For example, complexities 3, 2, 2
                        // select the first path of complexity 2, and maxComplexity ends up as 3.
                        if (minComplexityRelationship == null || minComplexity > complexity) {
                            minComplexity = complexity;
                            minComplexityRelationship = result;
                        }
                        maxComplexity = Math.max(maxComplexity, complexity);
                    }

                    // This happens when results is empty or every result looped back to startNode.
                    // In that case the meta-data relationship is dropped without adding any
                    // shortcut.
                    if (minComplexityRelationship == null) {
                        logger.trace("Could not extend {} to a non-meta-data relationship.", relationship);
                    } else {
                        logger.trace("Detected non-meta-data relationship {} (from {}).",
                                minComplexityRelationship, results);
                        logger.trace("Min complexity: {}, max complexity: {}", minComplexity, maxComplexity);

                        // Finally, we connect the nodes in the trimmed schema.
                        Node endNode = minComplexityRelationship.getEndNode();
                        trimmedSchema.addExplicitRelationships(startNode, endNode);
                        NaturalNumberSet cardinality = schema.getCardinality(minComplexityRelationship);
                        trimmedSchema.addConstraint(startNode, endNode, cardinality);
                        logger.debug("Adding {}->{} (C={}).", startNode, endNode, cardinality);

                        // The inverse path's cardinality is looked up separately because the
                        // shortcut is stored in both directions, each with its own constraint.
                        cardinality = schema.getCardinality(minComplexityRelationship.getInverse());
                        trimmedSchema.addConstraint(endNode, startNode, cardinality);
                        logger.debug("Adding {}->{} (C={}).", endNode, startNode, cardinality);

                        // Finally, update the mapping.
                        Relationship addedRelationship = trimmedSchema.getAtomicRelationship(startNode, endNode);
                        mapping.addCorrespondence(new RelationshipCorrespondence(minComplexityRelationship, addedRelationship));
                        mapping.addCorrespondence(new RelationshipCorrespondence(minComplexityRelationship.getInverse(),
                                addedRelationship.getInverse()));
                    }
                }
            }
        }

        return trimmedSchema;
    }

    /**
     * The current tail node is pursued through all of its relationships until an atomic, non-meta-data node has been
     * reached. This method tests all possibilities.
     *
     * @param pursuedRelationships a list of relationships to be tested; the end is a relationship to a non-meta-data
     *                             node or a set of relationships to be further pursued
     * @param schema              the containing schema
     * @param results             results are collected in this collection
     */
    private void extendToNonMetaDataNode(List<Relationship> pursuedRelationships, BasicSchemaGraph schema, List<Relationship> results) {
        // Each call reads only the last element of the path, so the caller must pass a non-empty
        // list whose final relationship ends at a meta-data node. Both the start of that last hop
        // (previousNode) and its end (startNode) are needed here.
        Relationship previousRelationship = pursuedRelationships.get(pursuedRelationships.size() - 1);
        Node previousNode = previousRelationship.getStartNode();
        Node startNode = previousRelationship.getEndNode();
        Collection<Relationship> nextRelationships = schema.getAtomicRelationships(startNode);
        for (Relationship nextRelationship : nextRelationships) {
            Node endNode = nextRelationship.getEndNode();

            // We do not allow forking walks. That is, each possible relationships is chosen at most once or not at all.
            if (pursuedRelationships.contains(nextRelationship)) continue;
            // We do not allow walks like A <-> B <-> A <-> B...
            if (endNode.equals(previousNode)) continue;

            pursuedRelationships.add(nextRelationship);
            if (this.isAtomicAndNotMetaData(endNode)) {
                // If we have reached a non-meta-data node, add it to the results.
                CompositeRelationship compositeRelationship = new CompositeRelationship(pursuedRelationships);
                // A CompositeRelationship is built at each non-meta-data endpoint, so every
                // distinct path to every reachable non-meta-data node becomes a separate result.
                // Enumerating all paths this way can grow quickly through densely linked
                // meta-data.
                results.add(compositeRelationship);
            } else if (this.isAtomicAndMetaData(endNode)) {
                // Extend relationships with meta data.
                this.extendToNonMetaDataNode(pursuedRelationships, schema, results);
            }
            // This undoes the add above so the shared list is back to its caller's state before
            // the next sibling is tried. Without it, paths from sibling branches would pile up in
            // one list and the contains() check would wrongly skip relationships.
            pursuedRelationships.remove(pursuedRelationships.size() - 1);
        }
    }

    /**
     * Trims the node mapping by removing everything that is not in the trimmed target schema.
     *
     * @param mapping       the original {@link NodeMapping}
     * @param trimmedSchema the trimmed target schema
     * @return the trimmed {@link NodeMapping}
     */
    private NodeMapping trimNodeMapping(BasicNodeMapping mapping, BasicSchemaGraph trimmedSchema) {
        BasicNodeMapping trimmedNodeMapping = new BasicNodeMapping(mapping);
        Set<Node> trimmedNodes = new HashSet<>(mapping.getNodeCorrespondences().keySet());

        // What remains after this are mapped target nodes that trimSchema dropped. Their
        // correspondences are removed so that the matcher sees only nodes present in
        // trimmedTargetSchema.
        trimmedNodes.removeAll(trimmedSchema.getAtomicNodes().values());
        for (Node trimmedNode : trimmedNodes) {
            trimmedNodeMapping.removeCorrespondencesForTargetNode(trimmedNode);
        }

        return trimmedNodeMapping;
    }

    /**
     * A node counts as kept only if it has no operation, is not meta-data, and is not an unmapped
     * foreign-key node. Nodes that fail all of these and are not meta-data are ignored by both the
     * trim and the path walk.
     */
    private boolean isAtomicAndNotMetaData(Node node) {
        return node.getOperationType() == Node.Operation.NONE && !node.isMetaData()
                && !this.isUnmappedForeignKeyNode(node);
    }

    private boolean isAtomicAndMetaData(Node node) {
        return node.getOperationType() == Node.Operation.NONE && node.isMetaData();
    }

    /**
     * This returns false as soon as any source mapping targets the node. Otherwise it returns true
     * only when the node has an implicit outgoing relationship whose cardinality lies within ONE.
     * It runs for every node check, so each call scans all mappings.
     */
    private boolean isUnmappedForeignKeyNode(Node node) {
        // Check if the node has any mapping.
        for (BasicNodeMapping mapping : this.integrationScenario.getMappings().values()) {
            if (!mapping.getCorrespondencesForTargetNode(node).isEmpty()) {
                return false;
            }
        }

        // Check if there is an implicit outgoing relationship with a cardinality of at most one.
        BasicSchemaGraph targetSchema = this.integrationScenario.getTargetDataSet().getSchema();
        Collection<Relationship> relationships = targetSchema.getAtomicRelationships(node);
        for (Relationship relationship : relationships) {
            if (!relationship.isExplicit() &&
                    targetSchema.getConstraints(relationship)
                            .toConstraint()
                            .getCardinality()
                            .isSubsetOf(NaturalNumberSet.ONE)) return true;
        }

        return false;
    }

    /**
     * Inspects the {@link SchemaGraphInstance} for structural violations.
     * <p>
     * A structure violation occurs if the actual cardinality is not contained in the allowed cardinality characterized
     * by the constraint for the schema element.
     * </p>
     */
    private ReportSection inspect(
            RelationshipMapping mapping,
            BasicSchemaGraph targetSchema) {
        // Bundle the source instances with the relationship mapping.
        VirtualSchemaGraphInstance targetInstance = new VirtualSchemaGraphInstance(targetSchema);

        // Fill the virtual instace with the estimated cardinalities (and possible actual ones, too!).
        if (mapping.isBackedByInstance()) {
            targetInstance.acquireDataStoreAdapter(new MappedDataStoreAdapter.MappedDataStore(mapping));
        }
        ReportSection reportSection = this.inspectTargetRelationships(mapping, targetInstance);

        return reportSection;
    }

    /**
     * This method just iterates over the {@link Relationship}s in the {@link SchemaGraphInstance} and compares the
     * actual cardinality \top with the allowed cardinality \tau.
     *
     * @param mapping        the used {@link RelationshipMapping}
     * @param targetInstance the {@link SchemaGraphInstance} to be inspected
     * @return a report section with all structural violations
     */
    private ReportSection inspectTargetRelationships(RelationshipMapping mapping, VirtualSchemaGraphInstance targetInstance) {
        Set<Relationship> handledRelationships = new HashSet<>();
        ReportSection reportSection = new ReportSection();
        for (Relationship targetRelationship : targetInstance.getSchema().getAllRelationships()) {
            // Avoid duplicate handling.
            if (!handledRelationships.add(targetRelationship)) {
                logger.trace("Looks like {} is handled twice.", targetRelationship);
                continue;
            }

            // Determine the estimated actual source cardinality.
            NaturalNumberSet sourceCardinality = mapping.estimateSourceCardinality(targetRelationship);

            // Retrieve the allowed target cardinality.
            BasicSchemaGraph targetSchema = targetInstance.getSchema();
            Constraint targetConstraint = targetSchema.getConstraints(targetRelationship).toConstraint();
            NaturalNumberSet targetCardinality = targetConstraint.getCardinality();

            // Analyze the cardinalities.
            targetInstance.setActualCardinality(targetRelationship, sourceCardinality);

            // Check whether the estimated cardinality violates the target constraint.
            if (!sourceCardinality.isSubsetOf(targetCardinality)) {
                logger.debug("Schema-level violation of {}: {}", targetConstraint, sourceCardinality);

                // If the mapping is backed by instances, enhance the analysis with the real instance data.
                int violatingElements = -1;
                if (mapping.isBackedByInstance()) {
                    // Look at the detailed cardinalities.
                    NaturalNumberBag cardinalityBag = mapping.getRealSourceCardinality(targetRelationship);
                    logger.debug("Looking onto data revealed cardinalities: {}", cardinalityBag);

                    // Compare the instance cardinalities to the allowed target cardinality.
                    violatingElements = 0;
                    IntIterator i = cardinalityBag.getCountedCardinalities().iterator();
                    while (i.hasNext()) {
                        int cardinality = i.nextInt();
                        // Counts are summed over every cardinality value outside the allowed set.
                        // For example, a bag of {0:4, 1:10, 3:2} against an allowed set of {1}
                        // gives 6.
                        if (!targetCardinality.hasElement(cardinality)) {
                            violatingElements += cardinalityBag.getCountFor(cardinality);
                        }
                    }
                    logger.debug("Counted {} violations", violatingElements);

                    // Update the instance.
                    targetInstance.setActualCardinality(targetRelationship, cardinalityBag.toInterval());
                }

                Relationship sourceRelationship = mapping.translateTargetRelationship(targetRelationship);
                reportSection.addStructureViolation(new Violation(targetConstraint, sourceCardinality, violatingElements, sourceRelationship));

            } else {
                logger.debug("No violation of: {} is subset of {} ", targetConstraint, sourceCardinality);
            }
        }

        // Set once all relationships are annotated, also when the schema has none.
        reportSection.setSchemaGraphInstance(targetInstance);
        return reportSection;
    }

    /**
     * This flag controls whether the identity mapping is added to the union of mappings.
     */
    public void setUseSourceData(boolean useSourceData) {
        this.useSourceSchema = useSourceData;
    }

    public static class ReportSection implements DataFitReport.Section {

        private List<Violation> structureViolations = new ArrayList<>();

        private VirtualSchemaGraphInstance sgInstance;

        void addStructureViolation(Violation violation) {
            this.structureViolations.add(violation);
        }

        public List<Violation> getStructureViolations() {
            return this.structureViolations;
        }

        void setSchemaGraphInstance(VirtualSchemaGraphInstance sgInstance) {
            this.sgInstance = sgInstance;
        }

        public VirtualSchemaGraphInstance getSchemaGraphInstance() {
            return this.sgInstance;
        }

        @Override
        public void print(PrintStream stream) {
            stream.println("Structure fit report");
            stream.println("====================");

            // Print violations.
            stream.format(" %d structure violations:\n", this.structureViolations.size());
            for (Violation violation : structureViolations) {
                stream.format(" * %s\n", violation);
            }
        }

        @Override
        public void printCsv(PrintStream stream) {
        }

    }

    public static class Violation {

        private Constraint constraint;
        private NaturalNumberSet actualCardinality;
        private int numViolatingElements;

        private Relationship sourceRelationship;

        public Violation(Constraint constraint, NaturalNumberSet actualCardinality, int numViolatingElements,
                         Relationship sourceRelationship) {
            this.constraint = constraint;
            this.actualCardinality = actualCardinality;
            this.numViolatingElements = numViolatingElements;
            this.sourceRelationship = sourceRelationship;
        }

        public NaturalNumberSet getActualCardinality() {
            return actualCardinality;
        }

        public Constraint getConstraint() {
            return this.constraint;
        }

        public Relationship getSourceRelationship() {
            return sourceRelationship;
        }

        @Override
        public String toString() {
            // The count is padded to width 3 and prints -1 when no instance data was available.
            return String.format("%3d violations of %s: %s<=%s.", this.numViolatingElements,
                    this.constraint, this.actualCardinality, this.sourceRelationship);
        }

    }

}
