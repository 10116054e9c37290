package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.ac.shef.wit.simmetrics.similaritymetrics.AbstractStringMetric;
import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

/**
 * Adds table-level correspondences to a node mapping by looking at which source tables the target
 * table's attributes are already mapped to.
 */
public class TableNodeMatcher {

	private static final Logger logger = LogManager.getLogger(TableNodeMatcher.class.getSimpleName());

	public void enrich(final BasicSchemaGraph source, final BasicNodeMapping mapping, final BasicSchemaGraph target) {
		// For all table nodes of the target graph.
		for (final Node targetTableNode : target.getAtomicNodes().values()) {
			// TODO Rather search for a NameCollectionNode.
			if (!(targetTableNode instanceof IdentityNode)) {
				continue;
			}

			// Candidates come only from existing attribute correspondences, so a target table none
			// of whose attributes is mapped yet never gets a match.
			final Collection<TableLink> candidates = this.findLinkedTables(target, targetTableNode, mapping, source);
			final Node bestNode = this.findMostSimilarNamedTable(targetTableNode, candidates);
			// Null here means no candidate was found, since any non-empty candidate set yields a
			// node.
			if (bestNode != null) {
				final NodeCorrespondence newCorrespondence = new NodeCorrespondence(bestNode, targetTableNode);
				mapping.addCorrespondence(newCorrespondence);
				logger.info("Matched {} to {}.", targetTableNode, bestNode);
			} else {
				logger.debug("No corresponding node for {}.", targetTableNode);
			}
		}

	}

	private Node findMostSimilarNamedTable(final Node targetTableNode, final Collection<TableLink> candidates) {
		Node bestNode = null;
		// With no candidates the loop below does not run and null is returned.
		if (candidates.size() == 1) {
			// A single linked table is taken without scoring.
			bestNode = CollectionUtil.getAny(candidates).getSourceTableNode();
		} else {
			// Score each candidate by table and attribute name similarity.
			final AbstractStringMetric metric = new Levenshtein();
			// Starts at negative infinity so that even a negative score, caused by the punishment
			// term, still selects a candidate.
			float maxScore = Float.NEGATIVE_INFINITY;
			for (final TableLink candidate : candidates) {
				final Node sourceTableNode = candidate.getSourceTableNode();
				final String sourceTableName = RelationalSchemaToCSGConverter.extractTableName(sourceTableNode);
				final String targetTableName = RelationalSchemaToCSGConverter.extractTableName(targetTableNode);

				final float tableSimilarity = metric.getSimilarity(sourceTableName, targetTableName);
				float sumAttributeSimilarity = 0;
				for (final NodeCorrespondence correspondence : candidate.getAttributeCorrespondences()) {
					final String sourceAttributeName = CollectionUtil.getAny(
							RelationalSchemaToCSGConverter.extractAttributeNames(correspondence.getSourceNode()));
					final String targetAttributeName = CollectionUtil.getAny(
							RelationalSchemaToCSGConverter.extractAttributeNames(correspondence.getTargetNode()));
					final float attributeSimilarity = metric.getSimilarity(sourceAttributeName, targetAttributeName);
					sumAttributeSimilarity += attributeSimilarity;
				}

				// When a table is linked by exactly one attribute, the similarity of the source
				// table name to that attribute's name is subtracted. This lowers the score for
				// links where the table name really matches an attribute rather than the other
				// table.
				float attributeTablePunishment = 0;
				if (candidate.getAttributeCorrespondences().size() == 1) {
					final NodeCorrespondence correspondence = CollectionUtil.getAny(candidate
							.getAttributeCorrespondences());
					final String targetAttributeName = CollectionUtil.getAny(RelationalSchemaToCSGConverter
							.extractAttributeNames(correspondence.getTargetNode()));
					attributeTablePunishment = metric.getSimilarity(sourceTableName, targetAttributeName);
				}

				// Attribute similarities are summed, not averaged, so tables linked by more
				// attributes score higher. For example, table 0.5 plus attributes 1.0 and 0.8
				// gives 2.3.
				final float score = tableSimilarity + sumAttributeSimilarity - attributeTablePunishment;
				// Strict comparison keeps the first candidate on ties, and that depends on the
				// iteration order of the hash map values.
				if (score > maxScore) {
					maxScore = score;
					bestNode = sourceTableNode;
				}
			}
		}
		return bestNode;
	}

	private Collection<TableLink> findLinkedTables(final BasicSchemaGraph target, final Node targetTableNode,
			final BasicNodeMapping mapping, final BasicSchemaGraph source) {

		// Keyed by source table node so that all correspondences into one source table collect in
		// a single TableLink.
		final Map<Node, TableLink> tableLinksPerSourceTable = new HashMap<Node, TableLink>();

		// For each attribute of the target table determine whether there is a
		// correspondence. For those get the node.
		final List<Node> targetAttributeNodes = this.findAttributeNodes(target, targetTableNode);
		for (final Node targetAttributeNode : targetAttributeNodes) {
			final Collection<NodeCorrespondence> correspondences = mapping
					.getCorrespondencesForTargetNode(targetAttributeNode);
			for (final NodeCorrespondence correspondence : correspondences) {
				final Node sourceNode = correspondence.getSourceNode();
				// Throws if the source node is neither a table node nor linked to one by an atomic
				// relationship.
				final Node sourceTableNode = this.findTableNode(source, sourceNode);
				TableLink tableLink = tableLinksPerSourceTable.get(sourceTableNode);
				if (tableLink == null) {
					tableLink = new TableLink(sourceTableNode);
					tableLinksPerSourceTable.put(sourceTableNode, tableLink);
				}
				tableLink.addAttributeCorrespondence(correspondence);
			}
		}

		// TODO Since the concept of tables is introduced here, we should also
		// check whether the referenced tables are mapped and then find the
		// tables that reference the already mapped tables.

		return tableLinksPerSourceTable.values();
	}

	/**
	 * Treats identity nodes as tables and returns the first identity node reached over an atomic
	 * relationship.
	 */
	private Node findTableNode(final BasicSchemaGraph graph, final Node node) {
		if (node instanceof IdentityNode) {
			return node;
		}

		final Collection<Relationship> relationships = graph.getAtomicRelationships(node);
		for (final Relationship relationship : relationships) {
			if (relationship.isAtomic() && relationship.getEndNode() instanceof IdentityNode) {
				return relationship.getEndNode();
			}
		}

		// This should not happen.
		throw new RuntimeException("There should have been a node found actually.");
	}

	/**
	 * Returns only simple value nodes at the end of atomic relationships. Other attribute shapes
	 * are not included.
	 */
	private List<Node> findAttributeNodes(final BasicSchemaGraph schemaGraph, final Node tableNode) {
		final List<Node> result = new ArrayList<Node>();
		final Collection<Relationship> relationships = schemaGraph.getAtomicRelationships(tableNode);
		for (final Relationship relationship : relationships) {
			// In the simplest characterization, attribute nodes have an atomic
			// relationship and reference simple value nodes.
			// TODO Note that this is not the only thing that we need to
			// consider. There can also be dependency nodes and any number of
			// identity nodes.
			if (relationship.isAtomic()) {
				final Node endNode = relationship.getEndNode();
				if (endNode.isSimpleValueNode()) {
					result.add(endNode);
				}
			}
		}
		return result;
	}

	private List<Node> findReferencedTableNodes(final BasicSchemaGraph graph, final Node referencingTableNode) {
		final List<Node> referencedTableNodes = new ArrayList<Node>();

		// For all the attribute nodes of this table.
		final List<Node> attribteNodes = this.findAttributeNodes(graph, referencingTableNode);
		for (final Node attributeNode : attribteNodes) {
			// Find all global relationships,
			for (final Relationship relationship : graph.getAtomicRelationships(attributeNode)) {
				// Explicit relationships are skipped, so only the remaining relationships from an
				// attribute are taken as references.
				if (relationship.isExplicit()) {
					continue;
				}

				// get the constraints and
				final NaturalNumberSet cardinality = graph.getConstraints(relationship)
						.calculateEffectiveCardinality();
				// check whether the cardinality is one.
				if (cardinality.isSubsetOf(NaturalNumberSet.ONE)) {
					// The relationships ends in an attribute node. Check whether in fact it is an attribute, though.
					final Node referencedAttributeNode = relationship.getEndNode();
					// Find the node representing the table.
					referencedTableNodes.add(this.findTableNode(graph, referencedAttributeNode));
				}

			}

		}

		return referencedTableNodes;
	}

	/**
	 * Groups, for one source table, the attribute correspondences that point into a single target
	 * table.
	 */
	private static class TableLink {

		private Node sourceTableNode;

		private List<NodeCorrespondence> attributeCorrespondences;

		public TableLink(final Node sourceTableNode) {
			this.sourceTableNode = sourceTableNode;
			this.attributeCorrespondences = new ArrayList<>();
		}

		public Node getSourceTableNode() {
			return sourceTableNode;
		}

		void addAttributeCorrespondence(final NodeCorrespondence correspondence) {
			this.attributeCorrespondences.add(correspondence);
		}

		public List<NodeCorrespondence> getAttributeCorrespondences() {
			return attributeCorrespondences;
		}

	}

}
