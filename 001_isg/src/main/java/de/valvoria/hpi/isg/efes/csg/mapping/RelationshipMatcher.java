package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.EmptyRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.search.ConstraintOrder;
import de.valvoria.hpi.isg.efes.csg.util.PartialOrder;
import de.valvoria.hpi.isg.efes.csg.util.PartialOrderQueue;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Derives relationship correspondences between a source and a target schema graph from a node
 * mapping. run() keeps its state in fields, so one instance should not run concurrently.
 */
public class RelationshipMatcher {

	private static Logger logger = LogManager.getLogger(RelationshipMatcher.class.getSimpleName());
	
	private BasicSchemaGraph sourceSchema;
	private BasicSchemaGraph targetSchema;
	private NodeMapping inputMapping;
	private BasicRelationshipMapping resultMapping;
	private Set<Relationship> handledRelationships;

	public RelationshipMatcher(IntegrationScenario integrationScenario, int sourceIndex) {
		// The node mapping is looked up by the source data set at sourceIndex, the same one whose
		// schema is used as source.
		this(integrationScenario.getSourceDataSets().get(sourceIndex).getSchema(), integrationScenario.getTargetDataSet().getSchema(), integrationScenario.getMappings().get(integrationScenario.getSourceDataSets().get(sourceIndex)));
	}
	
	public RelationshipMatcher(BasicSchemaGraph sourceSchema, BasicSchemaGraph targetSchema, NodeMapping mapping) {
		this.sourceSchema = sourceSchema;
		this.targetSchema = targetSchema;
		this.inputMapping = mapping;
		this.handledRelationships = new HashSet<>();
	}
	
	/**
	 * Each call builds a fresh result mapping from the input node mapping.
	 */
	public RelationshipMapping run() {
		// An input that is already a RelationshipMapping only triggers a warning, and matching
		// proceeds anyway.
		if (inputMapping instanceof RelationshipMapping)
			logger.warn("The given mapping already is a RelationshipMapping.");
		// Reset so that run() can be called again; stale entries would otherwise make every
		// relationship be skipped.
		handledRelationships.clear();
		// findSourceNodes reads node correspondences from resultMapping, so it must exist before
		// the matching loop.
		resultMapping = new BasicRelationshipMapping(inputMapping);
		
		for (Relationship targetRelationship : targetSchema.getAllRelationships()) {
			matchWithInverse(targetRelationship);
		}
		
		// Runs only after all target relationships are matched, because clusters are grouped by
		// target end node across several target relationships.
		reconcileAlternativeRelationship();
		
		// Validation comes last, since reconciliation removes and adds correspondences.
		resultMapping.validateDomainsAndCodomains();
		return resultMapping;
	}

	/**
	 * If a source start node is mapped onto a target relationship via several
	 * alternative end nodes, we check if we can find a better fit within the
	 * cluster, i.e. a constraint pair that fits better than the rest of the cluster.
	 * <p>
	 * If every alternative end node of a target end node can be resolved that way,
	 * the correspondences that do not use the preferred end node are removed and
	 * replaced by empty relationships.
	 * 
	 * @see ConstraintOrder#compare(Constraint, Constraint)
	 */
	private void reconcileAlternativeRelationship() {
		// Each target relationship can have one cluster per source start node.
		final Map<Node, List<Map.Entry<Relationship, List<Relationship>>>> reconciliationClustersByTargetEndNode = new HashMap<>();
		final Set<Node> targetReconciliationNodes = new HashSet<>();
		
		// For all target relationships, determine which source relationships need to be reconciled.
		for (Map.Entry<Relationship, List<RelationshipCorrespondence>> entry : this.resultMapping.getRelationshipCorrespondences().entrySet()) {
			final Relationship targetRelationship = entry.getKey();
			final List<RelationshipCorrespondence> correspondences = entry.getValue();
			final Map<Node, Collection<Node>> connectedNodes = new HashMap<>();
			for (RelationshipCorrespondence correspondence : correspondences) {
				final Relationship sourceRelationship = correspondence.getSourceRelationship();
				// Empty relationships carry no real start–end link and are kept out of the
				// clusters.
				if (!sourceRelationship.isEmpty()) {
					// Collects, per source start node, the source end nodes it reaches for this
					// target relationship.
					CollectionUtil.addChecked(sourceRelationship.getStartNode(), sourceRelationship.getEndNode(), connectedNodes);
				}
			}
			for (Map.Entry<Node, Collection<Node>> connectedNodesEntry : connectedNodes.entrySet()) {
				final Node startNode = connectedNodesEntry.getKey();
				final Collection<Node> endNodes = connectedNodesEntry.getValue();
				final List<Relationship> reconciliationCluster = new ArrayList<>();
				for (RelationshipCorrespondence correspondence : correspondences) {
					final Relationship sourceRelationship = correspondence.getSourceRelationship();
					if (startNode.equals(sourceRelationship.getStartNode()) && endNodes.contains(sourceRelationship.getEndNode())) {
						reconciliationCluster.add(sourceRelationship);
					}
				}
				
				final Node targetEndNode = targetRelationship.getEndNode();
				List<Map.Entry<Relationship, List<Relationship>>> clusters = reconciliationClustersByTargetEndNode.get(targetEndNode);
				if (clusters == null) {
					clusters = new ArrayList<>();
					reconciliationClustersByTargetEndNode.put(targetEndNode, clusters);
				}
				
				clusters.add(new AbstractMap.SimpleEntry<>(targetRelationship, reconciliationCluster));
				// Only target end nodes where one source start node reaches more than one source
				// end node need reconciliation.
				if (endNodes.size() > 1) {
					targetReconciliationNodes.add(targetEndNode);
				}
			}
		}
		
		for (Node targetReconciliationNode : targetReconciliationNodes) {
			final List<Map.Entry<Relationship, List<Relationship>>> reconciliationClusters = reconciliationClustersByTargetEndNode.get(targetReconciliationNode);
			logger.debug("Reconcile {} with {}.", targetReconciliationNode, reconciliationClusters);
			
			// Initially, assume that all end nodes have to be reconciled. Try to upset this assumption in the following.
			final Set<Node> nonPreferredNodes = new HashSet<>();
			for (Map.Entry<Relationship, List<Relationship>> reconciliationCluster : reconciliationClusters) {
				for (Relationship sourceRelationship : reconciliationCluster.getValue()) {
					nonPreferredNodes.add(sourceRelationship.getEndNode());
				}
			}

			// Also determine for each relationship if there is a single relationship that dominates the others.
			final Map<Relationship, Map<Node, Node>> preferredEndNodes = new HashMap<>();
			
			for (Map.Entry<Relationship, List<Relationship>> reconciliationClustersEntry : reconciliationClusters) {
				final Relationship targetRelationship = reconciliationClustersEntry.getKey();
				final List<Relationship> reconciliationCluster = reconciliationClustersEntry.getValue();
				
				// Calculate partial order queue
				final PartialOrderQueue<ConstraintPair> partialOrderQueue = new PartialOrderQueue<>(ConstraintPair.ORDER);
				for (Relationship sourceRelationship : reconciliationCluster) {
					final Constraint constraint =
							sourceSchema.getConstraints(sourceRelationship).toConstraint();
					final Constraint inverseConstraint =
							sourceSchema.getConstraints(sourceRelationship.getInverse()).toConstraint();
					partialOrderQueue.add(new ConstraintPair(constraint, inverseConstraint));
				}
				partialOrderQueue.retainSmallest();
				
				final List<ConstraintPair> retainedConstraintPairs = partialOrderQueue.toList();
				if (retainedConstraintPairs.size() < reconciliationCluster.size()) {
					logger.debug("Reduced {} to {}.", reconciliationCluster, retainedConstraintPairs);				
				}
				// Check if we can determine a preferred relationship within the cluster
				Node preferredEndNode = null;
				// A preference exists only if all retained, undominated pairs lead to the same
				// source end node. Two retained pairs with different end nodes, or an empty list,
				// leave it null.
				for (ConstraintPair retainedConstraintPair : retainedConstraintPairs) {
					final Node endNode = retainedConstraintPair.base.getRelationship().getEndNode();
					if (preferredEndNode == null) {
						preferredEndNode = endNode;
					} else if (!endNode.equals(preferredEndNode)) {
						preferredEndNode = null;
						break;
					}
				}
				// If so, put this preference to the list of preferences for this target cluster.		
				if (preferredEndNode != null) {
					nonPreferredNodes.remove(preferredEndNode);
					
					Map<Node, Node> endNodePreferences = preferredEndNodes.get(targetRelationship);
					if (endNodePreferences == null) {
						endNodePreferences = new HashMap<>();
						preferredEndNodes.put(targetRelationship, endNodePreferences);
					}
					// All relationships in a cluster share the same start node, since the cluster
					// was built by filtering on it.
					final Node startNode = CollectionUtil.getAny(reconciliationCluster).getStartNode();
					endNodePreferences.put(startNode, preferredEndNode);
				}
				logger.debug("Preferred end node of current cluster: {}", preferredEndNode);
			}
			
			// Reconciliation is all or nothing per target end node: it only happens when every
			// cluster pointing at this node picked a single preferred end node and together they
			// covered every source end node seen. Otherwise nothing is removed.
			if (nonPreferredNodes.isEmpty()) {
				for (Map.Entry<Relationship, Map<Node, Node>> endNodePreferenceEntry : preferredEndNodes.entrySet()) {
					final Relationship targetRelationship = endNodePreferenceEntry.getKey();
					final Map<Node, Node> endNodePreferences = endNodePreferenceEntry.getValue();
					boolean isRelationshipAffected = false;
					// Delete all relationships in the current cluster that are not the preferred one.
					final Set<Node> removedNodes = new HashSet<>();
					for (Iterator<RelationshipCorrespondence> i = 
							resultMapping.getCorrespondencesForTargetRelationship(targetRelationship).iterator(); 
							i.hasNext();) {
						final RelationshipCorrespondence correspondence = i.next();
						final Relationship sourceRelationship = correspondence.getSourceRelationship();
						final Node sourceStartNode = sourceRelationship.getStartNode();
						final Node sourceEndNode = sourceRelationship.getEndNode();
						final Node preferredEndNode = endNodePreferences.get(sourceStartNode);
						if (preferredEndNode != null && !preferredEndNode.equals(sourceEndNode)) {
							i.remove();
							removedNodes.add(sourceEndNode);
							logger.info("Reconcile {}: remove {} due to global reconciliation.", correspondence.getTargetRelationship(), sourceRelationship);
							isRelationshipAffected = true;
						}
					}
					for (Iterator<RelationshipCorrespondence> i = 
							resultMapping.getCorrespondencesForTargetRelationship(targetRelationship.getInverse()).iterator(); 
							i.hasNext();) {
						final RelationshipCorrespondence inverseCorrespondence = i.next();
						final Relationship sourceRelationship = inverseCorrespondence.getSourceRelationship();
						final Node sourceStartNode = sourceRelationship.getStartNode();
						final Node sourceEndNode = sourceRelationship.getEndNode();
						// In the inverse direction the roles swap. The source end node here is the
						// start node of the forward relationship, and the preference map yields
						// the preferred node for this inverse's start.
						final Node preferredStartNode = endNodePreferences.get(sourceEndNode);
						if (preferredStartNode != null && !preferredStartNode.equals(sourceStartNode)) {
							i.remove();
							removedNodes.add(sourceStartNode);
							logger.info("Reconcile {}: remove {} due to global reconciliation.", inverseCorrespondence.getTargetRelationship(), inverseCorrespondence.getSourceRelationship());
							isRelationshipAffected = true;
						}
					}
					// Add an empty relationship for each removed node to the target relationship and its inverse.
					for (Node removedNode : removedNodes) {
						resultMapping.addCorrespondence(new RelationshipCorrespondence(EmptyRelationship.createWithEndNode(removedNode), targetRelationship));
						resultMapping.addCorrespondence(new RelationshipCorrespondence(EmptyRelationship.createWithStartNode(removedNode), targetRelationship.getInverse()));
					}
					// Log the updated relationship.
					if (isRelationshipAffected)
						logger.info("New correspondences: {}",resultMapping.getCorrespondencesForTargetRelationship(targetRelationship));
				}
			}
		}
	}

	private void matchWithInverse(Relationship targetRelationship) {
		final Relationship inverseTargetRelationship = targetRelationship.getInverse();

		final boolean relationshipProcessed = handledRelationships.contains(targetRelationship);
		final boolean inverseProcessed = handledRelationships.contains(inverseTargetRelationship);
		// A target relationship and its inverse are always marked as handled together, so exactly
		// one of them being marked means the handled set has fallen out of step; this fails fast
		// instead of matching one direction twice.
		if (relationshipProcessed ^ inverseProcessed) {
			throw new IllegalStateException("Relationships and their inverse not processed together.");
		}
		// Marking the inverse here makes the loop in run() skip it later, because this call
		// already writes correspondences for both the relationship and its inverse.
		if (!relationshipProcessed) {
			handledRelationships.add(targetRelationship);
			handledRelationships.add(inverseTargetRelationship);
		} else {
			logger.trace("Avoiding duplicate handling of {}", targetRelationship);
			return;
		}
		
		logger.debug("Trying to match {}.", targetRelationship);
		
		final List<Node> startSourceNodes =
				findSourceNodes(targetRelationship.getStartNode());
		final List<Node> endSourceNodes =
				findSourceNodes(targetRelationship.getEndNode());
		
		logger.trace("Start nodes: {}, end nodes: {}", startSourceNodes, endSourceNodes);
		
		// EQUALITY targets restrict the source search to identity relationships, in both
		// directions.
		final boolean isIdentityRelationship = targetRelationship.getContentType() == Relationship.ContentType.EQUALITY;
		
		if (startSourceNodes.isEmpty() && endSourceNodes.isEmpty()) {
			// Leave this relationship not mapped at all.
			return;
		} else if (!startSourceNodes.isEmpty() && endSourceNodes.isEmpty()) {
			// Only the start nodes are mapped, so map empty relationships from them.
			for (Node startSourceNode : startSourceNodes) {
				// Each empty correspondence is added together with its mirror on the inverse
				// target relationship, keeping both directions consistent.
				RelationshipCorrespondence correspondence = new RelationshipCorrespondence(EmptyRelationship.createWithStartNode(startSourceNode), targetRelationship);
				resultMapping.addCorrespondence(correspondence);
				correspondence = new RelationshipCorrespondence(EmptyRelationship.createWithEndNode(startSourceNode), targetRelationship.getInverse());
				resultMapping.addCorrespondence(correspondence);
			}
		} else if (startSourceNodes.isEmpty() && !endSourceNodes.isEmpty()) {
			// Here, the same as above. But we have to consider the inverse of the given target relationship.
			for (Node endSourceNode : endSourceNodes) {
				// The start end is unmapped, so the source node gets an empty relationship ending
				// at it, and the mirror on the inverse starts at it.
				RelationshipCorrespondence correspondence = new RelationshipCorrespondence(EmptyRelationship.createWithEndNode(endSourceNode), targetRelationship);
				resultMapping.addCorrespondence(correspondence);
				correspondence = new RelationshipCorrespondence(EmptyRelationship.createWithStartNode(endSourceNode), targetRelationship.getInverse());
				resultMapping.addCorrespondence(correspondence);
			}
		} else {
			logger.trace("Need further evaluation of {}: {} source nodes and {} target nodes.",
					targetRelationship, startSourceNodes.size(), endSourceNodes.size());
			// Both nodes are mapped. So we need to check the source schema if there is a matching relationship between the two nodes.
			final Map<NodePair, Collection<Constraint>> sourceRelationships =
					findSourceRelationships(startSourceNodes, endSourceNodes, isIdentityRelationship);
			// With no source relationship at all, every mapped node on either end gets an empty
			// relationship on the target relationship and its mirror on the inverse.
			if (sourceRelationships.isEmpty()) {
				// No source relationship found that can be mapped onto this relationship. Mark as unmapped
				for (Node startSourceNode : startSourceNodes) {
					EmptyRelationship sourceRelationship = EmptyRelationship.createWithStartNode(startSourceNode);
					RelationshipCorrespondence correspondence = new RelationshipCorrespondence(sourceRelationship, targetRelationship);
					resultMapping.addCorrespondence(correspondence);
					correspondence = new RelationshipCorrespondence(sourceRelationship.getInverse(), inverseTargetRelationship);
					resultMapping.addCorrespondence(correspondence);
				}
				for (Node endSourceNode : endSourceNodes) {
					EmptyRelationship sourceRelationship = EmptyRelationship.createWithEndNode(endSourceNode);
					RelationshipCorrespondence correspondence = new RelationshipCorrespondence(sourceRelationship, targetRelationship);
					resultMapping.addCorrespondence(correspondence);
					correspondence = new RelationshipCorrespondence(sourceRelationship.getInverse(), inverseTargetRelationship);
					resultMapping.addCorrespondence(correspondence);
				}
			} else {
				// Found some corresponding source relationship
				
				// First, find the inverse relationship for all the relationships found. 
				// The inverse then are the respective inverse constraints.
				final Map<NodePair, Collection<ConstraintPair>> constraintPairs = new HashMap<>();
				final Map<Node, Collection<Constraint>> constraintsPerNode = new HashMap<>();
				for (Map.Entry<NodePair, Collection<Constraint>> entry : sourceRelationships.entrySet()) {
					final NodePair nodePair = entry.getKey();
					final Collection<Constraint> sourceConstraints = entry.getValue();
					final List<ConstraintPair> sourceRelationshipPairs = addInvertSourceRelationships(nodePair, sourceConstraints, isIdentityRelationship);
					
					// for each node, record the best constraints.
					constraintPairs.put(nodePair, sourceRelationshipPairs);
					// constraintsPerNode gathers the constraints of all node pairs for this target
					// relationship, so hasBetterConstraint compares candidates across different
					// node pairs that share a start node.
					for (ConstraintPair constraintPair : sourceRelationshipPairs) {
						addConstraintToStartNode(constraintsPerNode, constraintPair.base);
						addConstraintToStartNode(constraintsPerNode, constraintPair.invert);
					}

					if (!sourceRelationshipPairs.isEmpty()) {
						logger.debug("Found relationships for {}:", targetRelationship);
						for (ConstraintPair constraintPair : sourceRelationshipPairs) {
							logger.debug(" -> {}", constraintPair);
						}					
					} 
				}
				
				if (constraintPairs.size() > 1) {
					logger.debug("Multiple constraints found: {}", constraintPairs);
				}
				
				for (Map.Entry<NodePair, Collection<ConstraintPair>> entry : constraintPairs.entrySet()) {
					for (ConstraintPair constraintPair : entry.getValue()) {
						// Remove a constraint pair when there is a relationship in each direction that is better for the mapping.
						if (hasBetterConstraint(constraintPair.base, constraintsPerNode) && hasBetterConstraint(constraintPair.invert, constraintsPerNode)) {
							logger.trace("Dropping {} in favor of another constraint pair.", constraintPair);
							continue;
						}
						final RelationshipCorrespondence correspondence = new RelationshipCorrespondence(constraintPair.base.getRelationship(), targetRelationship);
						resultMapping.addCorrespondence(correspondence);
						final RelationshipCorrespondence inverseCorrespondence = new RelationshipCorrespondence(constraintPair.invert.getRelationship(), targetRelationship.getInverse());
						resultMapping.addCorrespondence(inverseCorrespondence);
					}
				}
			}
		}
	}

	/**
	 * Registers the constraint under the start node of its relationship.
	 */
	private void addConstraintToStartNode(
			final Map<Node, Collection<Constraint>> constraintsPerNode,
			Constraint base) {
		final Node startNode = base.getRelationship().getStartNode();
		Collection<Constraint> nodeConstraints = constraintsPerNode.get(startNode);
		if (nodeConstraints == null) {
			nodeConstraints = new ArrayList<>();
			constraintsPerNode.put(startNode, nodeConstraints);
		}
		nodeConstraints.add(base);
	}

	/**
	 * Tell if there is another constraint on the given node that is better than the constraint to be checked.
	 */
	private boolean hasBetterConstraint(Constraint constraintUnderTest,
			final Map<Node, Collection<Constraint>> constraintsPerNode) {
		final Node startNode = constraintUnderTest.getRelationship().getStartNode();
		final Collection<Constraint> nodeConstraints = constraintsPerNode.get(startNode);
		// Never null here, because every constraint under test was first registered under its own
		// start node. The collection also holds constraintUnderTest itself, and only a strictly
		// SMALLER result counts.
		for (Constraint constraint : nodeConstraints) {
			if (ConstraintOrder.INSTANCE.compare(constraint, constraintUnderTest) == PartialOrder.Type.SMALLER) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the inverse constraint for all given constraints. 
	 * 
	 * @param sourceNodePair providing the nodes between which there is an inverse relationship
	 * @param sourceRelationships are constraints on source relationships from the start node to the end node of the pair.
	 * @param isIdentityRelationship if this is set to true, the inverse pairs must also have identical content.     
	 * @return a list of {@link ConstraintPair}, s.t. each {@link ConstraintPair} represents a pair of related constraints.
	 * 		Only the pairs that are not dominated by any other pair are included in this list.
	 */
	private List<ConstraintPair> addInvertSourceRelationships(
			final NodePair sourceNodePair,
			final Collection<Constraint> sourceRelationships,
			final boolean isIdentityRelationship) {
		final List<ConstraintPair> constraintPairs = new ArrayList<>();
		
		// Find all the relationships at the source that are inverse to the given relationships or have identical source & target nodes
		final Collection<Constraint> invertSourceRelationships = 
				sourceSchema.findCardinality(sourceNodePair.getEndNode(), sourceNodePair.getStartNode(), isIdentityRelationship);
		
		// Prepare the removal of the direct inverse relationship from `invertSourceRelationships`.
		final Collection<Constraint> invertSourceRelationshipsCopy = new ArrayList<>(invertSourceRelationships);
		
		constraintLoop: for (Constraint constraint : sourceRelationships) {
			final Relationship relationship = constraint.getRelationship();
			
			Relationship invertedRelationship = relationship.getInverse();
			Iterator<Constraint> i = invertSourceRelationshipsCopy.iterator();
			while (i.hasNext()) {
				Constraint inverseConstraint = i.next();
				Relationship inverse = inverseConstraint.getRelationship();
				if (invertedRelationship.equals(inverse)) {
					constraintPairs.add(new ConstraintPair(constraint, inverseConstraint));
					// Removing the match lets each inverse constraint pair up at most once, and
					// leaves only unmatched ones for the left-over loop below.
					i.remove();
					continue constraintLoop;
				}
			}
			// The inverse was not found, so add it.
			final Constraint inverseConstraint = sourceSchema.getConstraints(invertedRelationship).toConstraint();
			constraintPairs.add(new ConstraintPair(constraint, inverseConstraint));
			logger.debug("Could not find inverse of {}, so adding it with {}.", constraint, inverseConstraint);
		}
		
		// There may be any other inverse relationships which are not itself inverting an inverse constraint. 
		// Add them as an additional constraint pair.
		for (Constraint inverseConstraint : invertSourceRelationshipsCopy) {
			final Relationship inverse = inverseConstraint.getRelationship();
			
			// Each left-over reverse constraint is paired with the constraint of its own inverse,
			// so every pair has both directions.
			final Constraint constraint = sourceSchema.getConstraints(inverse.getInverse()).toConstraint();
			constraintPairs.add(new ConstraintPair(constraint, inverseConstraint));
			logger.debug("Adding left-over node pair {} and {}", constraint, inverseConstraint);
		}
		
		// Reduce the constraint pair list to the pairs that are not dominated by any other pair.
		final PartialOrderQueue<ConstraintPair> partialOrderQueue = new PartialOrderQueue<>(ConstraintPair.ORDER);
		partialOrderQueue.addAll(constraintPairs);
		partialOrderQueue.retainSmallest();
		
		return partialOrderQueue.toList();
	}

	private List<Node> findSourceNodes(
			Node targetNode) {
		final Collection<NodeCorrespondence> correspondences = this.resultMapping.getCorrespondencesForTargetNode(targetNode);
		
		List<Node> sourceNodes = new ArrayList<>();
		for (NodeCorrespondence correspondence : correspondences) {
			sourceNodes.add(correspondence.getSourceNode());
		}
		return sourceNodes;
	}

	/**
	 * Find all relationships, also with multiple occurrences, between the given startSourceNodes and endSourceNodes.
	 */
	private Map<NodePair, Collection<Constraint>> findSourceRelationships(
			List<Node> startSourceNodes, List<Node> endSourceNodes, boolean searchIdentityRelationship) {
		final Map<NodePair, Collection<Constraint>> result = new HashMap<>();
		
		// Tries every start × end combination. Pairs without constraints are left out, so an empty
		// result means no mapped pair is linked in the source.
		for (Node startSourceNode : startSourceNodes) {
			for (Node endSourceNode : endSourceNodes) {
				final Collection<Constraint> constraints = 
						sourceSchema.findCardinality(startSourceNode, endSourceNode, searchIdentityRelationship);
				if (!constraints.isEmpty()) {
					final NodePair nodePair = new NodePair(startSourceNode, endSourceNode);
					result.put(nodePair, constraints);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A pair of a start node and an end node.
	 * 
	 * @see #invert()
	 */
	public static class NodePair  {
		private Node startNode;
		private Node endNode;

		public NodePair(Node startNode, Node endNode) {
			this.startNode = startNode;
			this.endNode = endNode;
		}

		/**
		 * Invert the node pair by swapping start and end node.
		 * The result is a new {@link NodePair}.
		 */
		public NodePair invert() {
			return new NodePair(this.endNode, this.startNode);
		}
		
		public Node getStartNode() {
			return startNode;
		}

		public Node getEndNode() {
			return endNode;
		}

		@Override
		public String toString() {
			return "NodePair [startNode=" + startNode + ", endNode=" + endNode
					+ "]";
		}

		/**
		 * NodePair is used as a HashMap key, so equals and hashCode compare both nodes and
		 * tolerate nulls.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((endNode == null) ? 0 : endNode.hashCode());
			result = prime * result
					+ ((startNode == null) ? 0 : startNode.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NodePair other = (NodePair) obj;
			if (endNode == null) {
				if (other.endNode != null)
					return false;
			} else if (!endNode.equals(other.endNode))
				return false;
			if (startNode == null) {
				if (other.startNode != null)
					return false;
			} else if (!startNode.equals(other.startNode))
				return false;
			return true;
		}
		
	}
	
	/**
	 * A constraint together with the constraint of the inverse relationship.
	 */
	public static class ConstraintPair  {
		private Constraint base;
		private Constraint invert;

		public ConstraintPair(Constraint base, Constraint invert) {
			this.base = base;
			this.invert = invert;
		}
		
		public static final PartialOrder<ConstraintPair> ORDER = new PartialOrder<RelationshipMatcher.ConstraintPair>() {

			@Override
			public Type compare(ConstraintPair a, ConstraintPair b) {
				ConstraintOrder constraintOrder = ConstraintOrder.INSTANCE;
				final Type baseOrder =
						constraintOrder.compare(a.base, b.base);
				final Type invertOrder =
						constraintOrder.compare(a.invert, b.invert);
				// Covers both components agreeing, including both EQUAL and both UNORDERED.
				if (baseOrder == invertOrder)
					return baseOrder;
				
				// Equal components do not break dominance. For example, base SMALLER and invert
				// EQUAL give SMALLER, while base SMALLER and invert GREATER give UNORDERED. Any
				// single UNORDERED component also ends in UNORDERED.
				if ((baseOrder == Type.EQUAL || baseOrder == Type.SMALLER) &&
						(invertOrder == Type.EQUAL || invertOrder == Type.SMALLER))
					return Type.SMALLER;
				else if ((baseOrder == Type.EQUAL || baseOrder == Type.GREATER) &&
						(invertOrder == Type.EQUAL || invertOrder == Type.GREATER))
					return Type.GREATER;
				return Type.UNORDERED;
			}
		};
		
		@Override
		public String toString() {
			return "ConstraintPair [base=" + base + ", invert=" + invert + "]";
		}
	}
}
