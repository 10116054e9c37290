/*
 * evaluateScenarioTo first trims the target schema and records, in an identity relationship
 * mapping, how each kept or bridged relationship relates to the original one. Each source's node
 * mapping is then cut down to the trimmed nodes, and a RelationshipMatcher is run per source. The
 * resulting mappings, optionally joined by the identity mapping, are merged into an
 * IntegratedMapping when there is more than one. Every trimmed target relationship is then checked
 * for whether its estimated source cardinality fits the target constraint, using counts from data
 * when the mapping is backed by an instance. setIntegrationScenario must be called first; the
 * outcome is one ReportSection.
 */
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
 * Takes the source data sets of a scenario and their mappings and checks whether their structure fits the target
 * schema, also by analyzing the source data if available.
 * 
 * <ol>
 * <li>Trim schema: keep the non-meta-data nodes of the target schema and connect them directly where they are linked
 * via meta-data nodes.</li>
 * <li>Map source and target relationships.</li>
 * <li>Inspect data.</li>
 * </ol>
 *
 */
public class StructureFitInspector implements DataFitModel {

	private static Logger logger = LogManager.getLogger(StructureFitInspector.class.getSimpleName());

	private IntegrationScenario integrationScenario;

	/**
	 * When true, the identity mapping of the trimmed target is inspected alongside the source
	 * mappings, which yields an IntegratedMapping even with a single source.
	 */
	private boolean useSourceSchema = false;

	@Override
	public void setIntegrationScenario(IntegrationScenario integrationScenario) {
		this.integrationScenario = integrationScenario;
	}

	@Override
	public void evaluateScenarioTo(DataFitReport report) {
		List<DataSet> sourceDataSets = this.integrationScenario.getSourceDataSets();
		DataSet targetDataSet = this.integrationScenario.getTargetDataSet();
		Map<DataSet, BasicNodeMapping> mappings = this.integrationScenario.getMappings();

		// Starts from the target's own node correspondences; trimSchema fills in the relationship
		// correspondences between the original and the trimmed target.
		BasicRelationshipMapping identityMapping = new BasicRelationshipMapping(
				BasicNodeMapping.createIdentityMapping(this.integrationScenario.getTargetDataSet()));
		BasicSchemaGraph trimmedTargetSchema = trimSchema(targetDataSet.getSchema(), identityMapping);

		Map<DataSet, RelationshipMapping> relationshipMappings = new HashMap<>();
		// With no sources there is nothing to match, so evaluation stops with an exception before
		// any report section is added.
		if (!sourceDataSets.isEmpty()) {
			for (DataSet sourceDataSet : sourceDataSets) {
				BasicSchemaGraph sourceSchema = sourceDataSet.getSchema();
				BasicNodeMapping mapping = mappings.get(sourceDataSet);
				// Correspondences to target nodes dropped during trimming are removed, so the
				// matcher only works against nodes of the trimmed schema.
				NodeMapping trimmedNodeMapping = trimNodeMapping(mapping, trimmedTargetSchema);
				logger.debug("Running relationship matcher on {} and {}.", sourceDataSet, targetDataSet);
				RelationshipMatcher relationshipMatcher = new RelationshipMatcher(sourceSchema, trimmedTargetSchema,
						trimmedNodeMapping);
				RelationshipMapping relationshipMapping = relationshipMatcher.run();
				relationshipMappings.put(sourceDataSet, relationshipMapping);
				for (Map.Entry<Relationship, List<RelationshipCorrespondence>> entry : relationshipMapping
						.getRelationshipCorrespondences().entrySet()) {
					logger.trace(" {} -> {}", entry.getKey(), entry.getValue());
				}
			}
		} else {
			throw new IllegalStateException("No source data sets.");
		}

		Collection<RelationshipMapping> mappingsToUse = new ArrayList<RelationshipMapping>();
		if (this.useSourceSchema) {
			mappingsToUse.add(identityMapping);
		}
		mappingsToUse.addAll(relationshipMappings.values());

		RelationshipMapping inspectedMapping;
		// One source with the flag off gives size 1 and that mapping is used directly; two
		// sources, or one source plus the identity mapping, give an IntegratedMapping.
		if (mappingsToUse.size() > 1) {
			inspectedMapping = new IntegratedMapping(mappingsToUse);
		} else {
			inspectedMapping = CollectionUtil.getAny(mappingsToUse);
		}

		ReportSection reportSection = inspect(inspectedMapping, trimmedTargetSchema);
		report.add(reportSection);
	}

	/**
	 * Keeps the atomic non-meta-data nodes, together with the atomic relationships among them and
	 * their cardinalities. Paths that run through meta-data nodes are then bridged by an explicit
	 * relationship between their non-meta-data ends. Every kept or added relationship is recorded
	 * in mapping against the original relationship or path; added ones are recorded in both
	 * directions.
	 */
	private BasicSchemaGraph trimSchema(BasicSchemaGraph schema, BasicRelationshipMapping mapping) {
		BasicSchemaGraph trimmedSchema = new BasicSchemaGraph(schema.getName());
		// Copy non-meta-data nodes and the atomic relationships between them:
		for (Node node : schema.getAtomicNodes().values()) {
			if (isAtomicAndNotMetaData(node)) {
				trimmedSchema.add(node);
			}
		}
		for (Relationship relationship : schema.getAllRelationships()) {
			if (relationship.isAtomic() && isAtomicAndNotMetaData(relationship.getStartNode())
					&& isAtomicAndNotMetaData(relationship.getEndNode())) {
				trimmedSchema.add(relationship);

				NaturalNumberSet cardinality = schema.getCardinality(relationship);
				trimmedSchema.addConstraint(relationship, cardinality);

				mapping.addCorrespondence(new RelationshipCorrespondence(relationship, relationship));
			}
		}

		// For meta-data attributes, see whether they are connected to non-meta-data attributes and create relationships
		// accordingly.
		for (Node startNode : schema.getAtomicNodes().values()) {
			// A bridge only starts at a non-meta-data node and only through an atomic relationship
			// that leads into a meta-data node.
			if (!isAtomicAndNotMetaData(startNode))
				continue;

			for (Relationship relationship : schema.getAtomicRelationships(startNode)) {
				Node nextNode = relationship.getEndNode();
				if (!relationship.isAtomic() || !isAtomicAndMetaData(nextNode)) {
					continue;
				}

				logger.trace("Need to pursue {}.", relationship);
				List<Relationship> pursuedRelationships = new ArrayList<>();
				pursuedRelationships.add(relationship);
				List<Relationship> results = new ArrayList<>();
				extendToNonMetaDataNode(pursuedRelationships, schema, results);

				logger.trace("{} results", results.size());
				// The path with the lowest complexity wins; because the comparison is strict, the
				// first path found is kept on ties. maxComplexity only feeds the log.
				int minComplexity = -1;
				int maxComplexity = -1;
				Relationship minComplexityRelationship = null;
				for (Relationship result : results) {
					int complexity = result.getComplexity();
					Node endNode = result.getEndNode();
					// A path that returns to its start node would become a self-relationship, so
					// it is skipped.
					if (startNode.equals(endNode)) {
						logger.debug("Detected meta-data loop that will be neglected: {}", result);
						continue;
					}

					if (minComplexityRelationship == null || minComplexity > complexity) {
						minComplexity = complexity;
						minComplexityRelationship = result;
					}

					maxComplexity = Math.max(maxComplexity, complexity);
				}

				// No path reached another non-meta-data node, so nothing is added for this start
				// relationship.
				if (minComplexityRelationship == null) {
					logger.trace("Could not extend {} to a non-meta-data relationship.", relationship);
					continue;
				}
				logger.trace("Detected non-meta-data relationship {} (from {}).", minComplexityRelationship, results);
				logger.trace("Min complexity: {}, max complexity: {}", minComplexity, maxComplexity);

				Node endNode = minComplexityRelationship.getEndNode();
				// Both directions get a cardinality: e.g. for a bridged path A->B, A->B takes the
				// path's cardinality and B->A takes that of its inverse.
				trimmedSchema.addExplicitRelationships(startNode, endNode);
				NaturalNumberSet cardinality = schema.getCardinality(minComplexityRelationship);
				trimmedSchema.addConstraint(startNode, endNode, cardinality);
				logger.debug("Adding {}->{} (C={}).", startNode, endNode, cardinality);
				cardinality = schema.getCardinality(minComplexityRelationship.getInverse());
				trimmedSchema.addConstraint(endNode, startNode, cardinality);
				logger.debug("Adding {}->{} (C={}).", endNode, startNode, cardinality);
				// The new relationship is fetched from the trimmed schema after adding it, so both
				// correspondences point at what that schema holds.
				Relationship addedRelationship = trimmedSchema.getAtomicRelationship(startNode, endNode);
				mapping.addCorrespondence(new RelationshipCorrespondence(minComplexityRelationship, addedRelationship));
				mapping.addCorrespondence(new RelationshipCorrespondence(minComplexityRelationship.getInverse(),
						addedRelationship.getInverse()));
			}
		}

		return trimmedSchema;
	}

	/**
	 * Depth-first search that extends the path from the end node of its last relationship. Each
	 * step into an atomic non-meta-data node saves the whole path as a CompositeRelationship in
	 * results, and each step into a meta-data node recurses. Every step is removed again
	 * afterwards, so on return the list holds what it held on entry.
	 */
	private void extendToNonMetaDataNode(List<Relationship> pursuedRelationships, BasicSchemaGraph schema,
			List<Relationship> results) {
		Relationship previousRelationship = pursuedRelationships.get(pursuedRelationships.size() - 1);
		Node previousNode = previousRelationship.getStartNode();

		Node startNode = previousRelationship.getEndNode();
		Collection<Relationship> nextRelationships = schema.getAtomicRelationships(startNode);
		for (Relationship nextRelationship : nextRelationships) {
			Node endNode = nextRelationship.getEndNode();

			// Avoid stuttering.
			if (pursuedRelationships.contains(nextRelationship) || endNode.equals(previousNode)) {
				continue;
			}

			pursuedRelationships.add(nextRelationship);
			// An endpoint that is neither, such as a node with an operation or an unmapped
			// foreign-key node, ends the branch without a result.
			if (isAtomicAndNotMetaData(endNode)) {
				CompositeRelationship compositeRelationship = new CompositeRelationship(pursuedRelationships);
				results.add(compositeRelationship);
			} else if (isAtomicAndMetaData(endNode)) {
				extendToNonMetaDataNode(pursuedRelationships, schema, results);
			}
			pursuedRelationships.remove(pursuedRelationships.size() - 1);
		}

	}

	/**
	 * Copies the mapping, then removes correspondences for each node keyed in it that is absent
	 * from the trimmed schema's atomic nodes, such as meta-data nodes.
	 */
	private NodeMapping trimNodeMapping(BasicNodeMapping mapping, BasicSchemaGraph trimmedSchema) {
		BasicNodeMapping trimmedNodeMapping = new BasicNodeMapping(mapping);
		Set<Node> trimmedNodes = new HashSet<>(mapping.getNodeCorrespondences().keySet());
		trimmedNodes.removeAll(trimmedSchema.getAtomicNodes().values());
		for (Node trimmedNode : trimmedNodes) {
			trimmedNodeMapping.removeCorrespondencesForTargetNode(trimmedNode);
		}

		return trimmedNodeMapping;
	}

	/**
	 * Unmapped foreign-key nodes are treated like meta-data here, so they are neither kept in the
	 * trimmed schema nor accepted as path ends.
	 */
	private boolean isAtomicAndNotMetaData(Node node) {
		return node.getOperationType() == Node.Operation.NONE && !node.isMetaData() && !isUnmappedForeignKeyNode(node);
	}

	private boolean isAtomicAndMetaData(Node node) {
		return node.getOperationType() == Node.Operation.NONE && node.isMetaData();
	}

	private boolean isUnmappedForeignKeyNode(Node node) {
		// Unmapped attributes with an implicit target relationship of cardinality 1 are considered as resolved.

		// Check if it has already been mapped.
		for (BasicNodeMapping mapping : integrationScenario.getMappings().values()) {
			// A correspondence in any source mapping is enough to count the node as mapped.
			if (!mapping.getCorrespondencesForTargetNode(node).isEmpty()) {
				// Already mapped.
				return false;
			}
		}

		BasicSchemaGraph targetSchema = integrationScenario.getTargetDataSet().getSchema();
		Collection<Relationship> relationships = targetSchema.getAtomicRelationships(node);
		for (Relationship relationship : relationships) {
			// Only implicit relationships of the original target schema decide; the first one
			// whose cardinality lies within {1} settles the answer.
			if (relationship.isExplicit()) {
				continue;
			}
			// If target cardinality is one, then it resolved by design
			if (targetSchema.getConstraints(relationship).toConstraint().getCardinality()
					.isSubsetOf(NaturalNumberSet.ONE)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Wraps the trimmed schema in a virtual instance and, only when the mapping is backed by data,
	 * attaches a data store that reads through the mapping.
	 */
	private ReportSection inspect(RelationshipMapping mapping, BasicSchemaGraph targetSchema) {
		VirtualSchemaGraphInstance targetInstance = new VirtualSchemaGraphInstance(targetSchema);

		if (mapping.isBackedByInstance()) {
			MappedDataStoreAdapter.MappedDataStore rootDataStore = new MappedDataStoreAdapter.MappedDataStore(mapping);
			targetInstance.acquireDataStoreAdapter(rootDataStore);
		}

		return inspectTargetRelationships(mapping, targetInstance);
	}

	/**
	 * For each trimmed relationship, the estimated source cardinality is stored first as the
	 * actual cardinality. If it is not a subset of the target cardinality, a Violation is
	 * recorded; with backing data, the data's interval then replaces the estimate and the
	 * violating elements are counted.
	 */
	private ReportSection inspectTargetRelationships(RelationshipMapping mapping,
			VirtualSchemaGraphInstance targetInstance) {

		Set<Relationship> handledRelationships = new HashSet<>();
		ReportSection reportSection = new ReportSection();
		for (Relationship targetRelationship : targetInstance.getSchema().getAllRelationships()) {
			// Each relationship is checked once, even if getAllRelationships yields it again.
			if (!handledRelationships.add(targetRelationship)) {
				logger.trace("Looks like {} is handled twice.", targetRelationship);
				continue;
			}

			// Calculate an estimation for the actual source cardinality.
			NaturalNumberSet sourceCardinality = mapping.estimateSourceCardinality(targetRelationship);

			BasicSchemaGraph targetSchema = targetInstance.getSchema();
			Constraint targetConstraint = targetSchema.getConstraints(targetRelationship).toConstraint();
			NaturalNumberSet targetCardinality = targetConstraint.getCardinality();
			targetInstance.setActualCardinality(targetRelationship, sourceCardinality);

			if (!sourceCardinality.isSubsetOf(targetCardinality)) {
				logger.debug("Schema-level violation of {}: {}", targetConstraint, sourceCardinality);
				// -1 means no data was inspected, and it is carried into the report as is.
				int violatingElements = -1;

				if (mapping.isBackedByInstance()) {
					NaturalNumberBag cardinalityBag = mapping.getRealSourceCardinality(targetRelationship);
					logger.debug("Looking onto data revealed cardinalities: {}", cardinalityBag);
					violatingElements = 0;
					IntIterator cardinalityIterator = cardinalityBag.getCountedCardinalities().iterator();
					while (cardinalityIterator.hasNext()) {
						// Each distinct cardinality outside the target set adds its frequency,
						// e.g. target {1} and counts {0:2, 1:5, 3:1} give 2 + 1 = 3.
						int cardinality = cardinalityIterator.nextInt();
						if (!targetCardinality.hasElement(cardinality)) {
							violatingElements += cardinalityBag.getCountFor(cardinality);
						}
					}
					logger.debug("Counted {} violations", violatingElements);

					targetInstance.setActualCardinality(targetRelationship, cardinalityBag.toInterval());
				}

				Relationship sourceRelationship = mapping.translateTargetRelationship(targetRelationship);
				reportSection.addStructureViolation(new Violation(targetConstraint, sourceCardinality,
						violatingElements, sourceRelationship));
			} else {
				logger.debug("No violation of: {} is subset of {} ", targetConstraint, sourceCardinality);
			}
		}

		// Set once all relationships are annotated, also when the schema has none.
		reportSection.setSchemaGraphInstance(targetInstance);
		return reportSection;
	}

	/**
	 * Only takes effect if called before evaluateScenarioTo, which reads the flag while choosing
	 * the mappings to inspect.
	 */
	public void setUseSourceData(boolean useSourceData) {
		this.useSourceSchema = useSourceData;
	}

	/**
	 * Captures the results of the structure fit inspection in the context of a scenario.
	 *
	 */
	public static class ReportSection implements DataFitReport.Section {

		/**
		 * Violations in the order the target relationships were visited; the getter hands out this
		 * list itself.
		 */
		private List<Violation> structureViolations = new ArrayList<>();
		/**
		 * The virtual target instance whose relationships carry the estimated or data-derived
		 * actual cardinalities.
		 */
		private VirtualSchemaGraphInstance sgInstance;

		void addStructureViolation(Violation violation) {
			this.structureViolations.add(violation);
		}

		public List<Violation> getStructureViolations() {
			return structureViolations;
		}

		void setSchemaGraphInstance(VirtualSchemaGraphInstance sgInstance) {
			this.sgInstance = sgInstance;
		}

		public VirtualSchemaGraphInstance getSchemaGraphInstance() {
			return sgInstance;
		}

		@Override
		public void print(PrintStream stream) {
			stream.println("Structure fit report");
			stream.println("====================");
			stream.format(" %d structure violations:\n", this.structureViolations.size());
			for (Violation violation : this.structureViolations) {
				stream.format(" * %s\n", violation);
			}
		}

		@Override
		public void printCsv(PrintStream stream) {
		}
	}

	/**
	 * Captures a certain structural violation by recording the following information:
	 * <ol>
	 * <li>The constraint that is violated in the target schema.</li>
	 * <li>The actual cardinality of the (source) relationship that corresponds to the target relationship of the
	 * constraint</li>
	 * <li>The number of violations revealed by inspecting the data (if the data is available)</li>
	 * </ol>
	 *
	 */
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
			return constraint;
		}

		public Relationship getSourceRelationship() {
			return sourceRelationship;
		}

		@Override
		public String toString() {
			// The count is printed right-aligned in three places and is -1 when only the
			// schema-level estimate was compared.
			return String.format("%3d violations of %s: %s<=%s.", this.numViolatingElements, this.constraint,
					this.actualCardinality, this.sourceRelationship);
		}
	}

}
