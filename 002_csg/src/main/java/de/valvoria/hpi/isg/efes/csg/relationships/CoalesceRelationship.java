/*
 * Joins several relationships that share one end node into a single relationship whose start node
 * is a cross product of their start nodes, together with an inner Inverse that runs the other way.
 * The constructor checks the shared end node and builds the start node. Cardinality, atomic parts
 * and containment are derived from the kept member list. The Inverse holds no state of its own and
 * reads everything from its enclosing coalesce, which creates it lazily and caches it through
 * AbstractRelationship.getInverse.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.CrossProductNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.utils.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A relationship that combines several relationships sharing the same end node. Its start node is
 * the cross product of the start nodes of these relationships.
 * 
 */
public class CoalesceRelationship extends AbstractComplexRelationship {

	/**
	 * Kept in the given order; equality, hashing, the start node name and toString all follow this
	 * order.
	 */
	private List<Relationship> relationships;
	private Node startNode;
	private Node endNode;

	public CoalesceRelationship(Relationship... relationships) {
		// Arrays.asList wraps the array, so the resulting list is fixed-size.
		this(Arrays.asList(relationships));
	}

	public CoalesceRelationship(List<Relationship> relationships) {
		super();

		// Basic checks.
		if (relationships == null || relationships.isEmpty()) {
			throw new IllegalArgumentException(String.valueOf(relationships));
		}

		// Create the cross product node configuration.
		this.endNode = null;
		List<Node> startNodes = new ArrayList<>();
		// The first relationship sets the end node, and each later one must match it by equals or
		// the constructor throws. For example, A->C and B->C pass, while A->C and B->D fail.
		for (Relationship relationship : relationships) {
			// Different end nodes are not supported yet.
			if (this.endNode == null) {
				this.endNode = relationship.getEndNode();
			} else if (!this.endNode.equals(relationship.getEndNode())) {
				throw new IllegalArgumentException("Different coalesce nodes not supported yet.");
			}
			startNodes.add(relationship.getStartNode());
		}

		// Set the properties of this relationship.
		this.relationships = relationships;
		// this.relationships has to be assigned before this line because constructStartNodeName
		// reads it to name the cross product node.
		this.startNode = new CrossProductNode(constructStartNodeName(), startNodes, this);
	}

	/**
	 * Puts " x " between the start node names, so start nodes named A and B give "A x B".
	 */
	private String constructStartNodeName() {
		StringBuilder result = new StringBuilder();
		String separator = "";
		for (Relationship relationship : this.relationships) {
			result.append(separator).append(relationship.getStartNode().getName());
			separator = " x ";
		}
		return result.toString();
	}

	@Override
	public Node getStartNode() {
		return this.startNode;
	}

	@Override
	public Node getEndNode() {
		return this.endNode;
	}

	@Override
	public Relationship compose(Relationship relationship) {
		// Chains the argument after this coalesce, as the other complex relationships do.
		return new CompositeRelationship(this, relationship);
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// INFINITE is passed as the starting bound to NaturalNumberInterval.min, which folds in every
		// parent maximum.
		int minMax = NaturalNumberSet.INFINITE;
		for (Relationship relationship : relationships) {
			NaturalNumberSet parentCardinality = constraintStorage.getCardinality(relationship);
			minMax = NaturalNumberInterval.min(minMax, parentCardinality.getMax());
		}
		// The minimum is fixed at 1; the maximum is whatever NaturalNumberInterval.min leaves
		// after every parent maximum has been folded in.
		return new NaturalNumberInterval(1, minMax);

	}

	@Override
	public boolean contains(Node node) {
		for (Relationship relationship : this.relationships) {
			if (relationship.contains(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The instance of this relationship is explicit.
	 */
	@Override
	public ContentType getContentType() {
		return ContentType.EXPLICIT;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.COALESCE;
	}

	@Override
	public Inverse getInverse() {
		// The cast holds because createInverse only returns an Inverse, and super.getInverse
		// caches that object.
		return (Inverse) super.getInverse();
	}

	@Override
	protected Relationship createInverse() {
		return new Inverse();
	}

	/**
	 * Flattens each member's own atomic relationships, in member order.
	 */
	@Override
	public Collection<Relationship> collectAtomicRelationships() {
		List<Relationship> atomicRelationships = new ArrayList<>();
		for (Relationship relationship : relationships) {
			atomicRelationships.addAll(relationship.getAtomicRelationships());
		}
		return atomicRelationships;
	}

	@Override
	public String toString() {
		return "[" + Strings.join(this.relationships, "|><|") + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.relationships == null) ? 0 : this.relationships.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		CoalesceRelationship other = (CoalesceRelationship) obj;
		if (this.relationships == null) {
			if (other.relationships != null)
				return false;
		} else if (!this.relationships.equals(other.relationships))
			return false;
		return true;
	}

	/**
	 * Reverse direction of the enclosing coalesce: it starts at the shared end node and ends at
	 * the cross product node.
	 */
	public class Inverse extends AbstractComplexRelationship {

		@Override
		public boolean contains(Node node) {
			return this.getInverse().contains(node);
		}

		@Override
		public Node getStartNode() {
			return this.getInverse().getEndNode();
		}

		@Override
		public Node getEndNode() {
			return this.getInverse().getStartNode();
		}

		@Override
		public Relationship compose(Relationship relationship) {
			return new CompositeRelationship(this, relationship);
		}

		@Override
		public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
			// Multiplies the minimums and the maximums of the inverted members separately. For
			// example, cardinalities [1,2] and [0,3] give [0,6].
			int minProd = 1;
			int maxProd = 1;
			for (Relationship inverseBaseRelationship : this.getInverse().relationships) {
				// Each member of the coalesce is inverted, so its end-to-start direction is what
				// gets looked up in the storage.
				Relationship baseRelationship = inverseBaseRelationship.getInverse();
				NaturalNumberSet cardinality = constraintStorage.getCardinality(baseRelationship);
				minProd *= cardinality.getMin();
				maxProd *= cardinality.getMax();
			}
			return new NaturalNumberInterval(minProd, maxProd);
		}

		@Override
		public CoalesceRelationship getInverse() {
			// Returns the enclosing instance rather than a cached field, so createInverse below is
			// not reached through this method.
			return CoalesceRelationship.this;
		}

		@Override
		protected Relationship createInverse() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getComplexity() {
			return this.getInverse().getComplexity();
		}

		@Override
		public int hashCode() {
			// Adding 1 keeps this hash apart from the enclosing coalesce's hash while staying
			// consistent with equals.
			return this.getInverse().hashCode() + 1;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Inverse other = (Inverse) obj;
			return this.getInverse().equals(other.getInverse());
		}

		@Override
		public String toString() {
			List<Relationship> inverseRelationships = new ArrayList<>();
			for (Relationship relationship : CoalesceRelationship.this.relationships) {
				inverseRelationships.add(relationship.getInverse());
			}
			// Inverted members are listed in reverse order and joined with "<|>", against the
			// coalesce's own "|><|" form.
			Collections.reverse(inverseRelationships);
			return "[" + Strings.join(inverseRelationships, "<|>") + "]";
		}

		@Override
		public Collection<Relationship> collectAtomicRelationships() {
			List<Relationship> atomicRelationships = new ArrayList<>();
			// Each atomic part of the coalesce is inverted, and the order is kept.
			for (Relationship relationship : this.getInverse().getAtomicRelationships()) {
				atomicRelationships.add(relationship.getInverse());
			}
			return atomicRelationships;
		}

		@Override
		public ContentType getContentType() {
			return getInverse().getContentType();
		}

		@Override
		public OperationType getOperationType() {
			// The inverse reports FORK, while its content type is taken from the coalesce.
			return OperationType.FORK;
		}

	}

}
