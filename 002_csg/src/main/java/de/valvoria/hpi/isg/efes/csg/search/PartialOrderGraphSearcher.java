package de.valvoria.hpi.isg.efes.csg.search;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintCollection;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintImpl;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.IdentityRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.util.PartialOrder;
import de.valvoria.hpi.isg.efes.csg.util.PartialOrderQueue;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A partial order graph searcher finds non-cyclic paths in the graph. It uses a given partial order in order to
 * keep only those paths that are not dominated by others.
 */
public class PartialOrderGraphSearcher {

	/**
	 * The logger is named by the simple class name, not the fully qualified one.
	 */
	private static Logger logger = LogManager.getLogger(PartialOrderGraphSearcher.class.getSimpleName());
	
	private BasicSchemaGraph graph;
	
	/**
	 * Orders the currently found cardinalities.
	 */
	private PartialOrderQueue<Constraint> queue;

	/**
	 * Maps nodes to those cardinalities currently found and ending in those nodes.
	 */
	private Map<Node, List<Constraint>> visitors;
	
	/**
	 * The order that annotates objects by relative strength. 
	 */
	private PartialOrder<Constraint> order;

	/**
	 * Holds per-search state in queue and visitors, so one instance must not run two searches at
	 * once.
	 */
	public PartialOrderGraphSearcher(BasicSchemaGraph graph, PartialOrder<Constraint> order) {
		this.graph = graph;
		this.queue = new PartialOrderQueue<>(order);
		this.order = order;
		this.visitors = new Object2ObjectOpenHashMap<>(graph.getAtomicNodes().size());
	}

	public Collection<Constraint> searchPaths(final Node startNode, final Node endNode) {
		return searchPaths(startNode, endNode, false);
	}

	/**
	 * Seeds the start node with an identity of cardinality ONE and expands until no undominated
	 * constraint is left. Returns the live visitor list of endNode, empty if endNode was never
	 * reached.
	 */
	public Collection<Constraint> searchPaths(final Node startNode, final Node endNode, boolean onlyIdentities) {
		if (startNode == null || endNode == null) throw new NullPointerException();
		if (!this.graph.containsNode(startNode)) throw new IllegalArgumentException("Node not found in graph: " + startNode);
		if (!this.graph.containsNode(endNode)) throw new IllegalArgumentException("Node not found in graph: " + endNode);
		
		// State-setup.
		queue.clear();
		visitors.clear();
		// Add the start annotation.
		Constraint startAnnotation = new ConstraintImpl(new IdentityRelationship(startNode), NaturalNumberSet.ONE);
		// singletonList is immutable, so this relies on no expansion ever ending at startNode;
		// adding or removing a visitor here would throw UnsupportedOperationException.
		this.visitors.put(startNode, Collections.singletonList(startAnnotation));
		this.queue.add(startAnnotation);
		
		// Run the main loop.
		while (!this.queue.isEmpty()) {
			takeSearchStep(endNode, onlyIdentities);
		}
		
		return getVisitors(endNode);
	}	
	
	/**
	 * Take a single search step.
	 */
	private void takeSearchStep(final Node endNode, boolean onlyIdentities) {
		// poll yields a minimal constraint under the partial order.
		Constraint bestConstraint = this.queue.poll();
		Relationship baseRelationship = bestConstraint.getRelationship();
		
		Node baseNode = baseRelationship.getEndNode();
		List<Constraint> candidates = findFollowUpCardinalityAnnotations(baseNode, onlyIdentities);
		
		for (Constraint candidate : candidates) {
			tryToExpand(bestConstraint, candidate, endNode);
		}
	}

	/**
	 * Provide all cardinalities in the graph that start at the given node.
	 */
	private List<Constraint> findFollowUpCardinalityAnnotations(Node baseNode, boolean onlyIdentities) {
		Collection<Relationship> relationships = new ArrayList<>();
		relationships.addAll(this.graph.getAtomicRelationships(baseNode));
		relationships.addAll(this.graph.getVirtualRelationships(baseNode));

		List<Constraint> result = new ArrayList<>();
		for (Relationship relationship : relationships) {
			// The graph must return only relationships starting at baseNode, or composed paths
			// would be disconnected.
			if (!relationship.getStartNode().equals(baseNode)) {
				throw new IllegalStateException("Expected node " + baseNode + ", found " + relationship.getStartNode());
			}
			// Filter relationships if only identities are allowed.
			if (onlyIdentities && relationship.getContentType() != Relationship.ContentType.EQUALITY) continue;
			// Create the resulting constraint.
			ConstraintCollection constraints = this.graph.getConstraints(relationship);
			result.add(constraints.toConstraint());
		}
		
		return result;
	}

	/**
	 * Try to expand a base constraint with a candidate constraint. If the result is a new constraint (not a cyclic
	 * relationship and not dominated by known constraints), make it part of the search procedure.
	 * @param base is extended with the {@code candidate}
	 * @param candidate is added to the {@code base}
	 * @param endNode is the node to search a path for
	 */
	private void tryToExpand(final Constraint base, final Constraint candidate, final Node endNode) {
		// Do not introduce cycles.
		if (base.getRelationship().contains(candidate.getRelationship().getEndNode())) {
			logger.trace("Cycle detected: " + base.getRelationship() + " o " + candidate.getRelationship());
			return;
		}
		
		// Compose the base with the candidate.
		Constraint expandedConstraint = base.compose(candidate);
		logger.trace("Expanding {} ({}) with {}", 
				base.getRelationship().getEndNode(), base.getCardinality(), candidate);
		
		// Check whether a solution found so far dominates the expanded constraint.
		List<Constraint> currentSolutions = getVisitors(endNode);
		for (final Constraint currentSolution: currentSolutions) {
			// Do not expand if we can already know a lower cardinality than this.
			if (this.order.compare(currentSolution, expandedConstraint) == PartialOrder.Type.SMALLER) {
				logger.trace("Dropping {} in favor of {}.", expandedConstraint, currentSolution);
				return;
			}
		}

		// Add the candidate to the visitors and queue if there is no dominant order in any visitor.
		Node targetNode = candidate.getRelationship().getEndNode();
		List<Constraint> visitors = getVisitors(targetNode);
		// Visitors beaten by the new constraint leave both the list and the queue. An early return
		// can still follow a removal, so some beaten visitors may be dropped even though the new
		// constraint is not added.
		for (Iterator<Constraint> i = visitors.iterator(); i.hasNext(); ) {
			Constraint visitor = i.next();
			PartialOrder.Type visitorOrder = this.order.compare(visitor, expandedConstraint);
			// Remove the visitor, if the new candidate beats it.
			if (visitorOrder == PartialOrder.Type.GREATER) {
				i.remove();
				this.queue.remove(visitor);
			// Do not insert, if there is a better visitor.
			} else if (visitorOrder == PartialOrder.Type.SMALLER) {
				return;
			}
		}
		// If we reach this point, then the candidate is neither visited nor dominated by computed cardinalities.
		// -> Expand search and annotate visitors.
		this.queue.add(expandedConstraint);
		visitors.add(expandedConstraint);
	}

	/**
	 * Creates and stores an empty list on first access, so even a lookup on an unreached node adds
	 * an entry.
	 */
	private List<Constraint> getVisitors(final Node targetNode) {
		List<Constraint> visitors = this.visitors.get(targetNode);
		if (visitors == null) {
			visitors = new ArrayList<>();
			this.visitors.put(targetNode, visitors);
		}
		return visitors;
	}
}
