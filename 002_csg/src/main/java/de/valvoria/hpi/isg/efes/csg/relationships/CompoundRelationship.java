/*
 * Pairs several relationships side by side between two cross product nodes. The i-th member must
 * run from the i-th parent of the start node to the i-th parent of the end node. initialize checks
 * these shapes and mixes the members' content types into one value before it stores any field.
 * Cardinality multiplies the member maximums with a lower bound of 0. The inverse swaps the two
 * nodes, inverts each member in place and links back to this instance.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.CrossProductNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the combination of several basic relationships into a compound relationship.
 * 
 */
public class CompoundRelationship extends AbstractComplexRelationship {

	private CrossProductNode startNode;
	private CrossProductNode endNode;
	private List<Relationship> baseRelationships;
	/**
	 * Mixed once in initialize and not recomputed afterwards.
	 */
	private ContentType contentType;

	/**
	 * Creates a new instance.
	 * 
	 * @param startNode
	 * @param endNode
	 * @param baseRelationships
	 */
	public CompoundRelationship(CrossProductNode startNode, CrossProductNode endNode,
			List<Relationship> baseRelationships) {
		super();
		initialize(startNode, endNode, baseRelationships);
	}

	protected CompoundRelationship(CrossProductNode startNode, CrossProductNode endNode,
			List<Relationship> baseRelationships, CompoundRelationship inverse) {
		super(inverse);
		initialize(startNode, endNode, baseRelationships);
	}

	private void initialize(CrossProductNode startNode, CrossProductNode endNode,
			List<Relationship> baseRelationships) {

		// Check constraints.
		if (startNode == null || endNode == null || baseRelationships == null || baseRelationships.isEmpty()) {
			// Null arguments and an empty member list both raise NullPointerException.
			throw new NullPointerException();
		}
		List<Node> startNodes = startNode.getParentNodes();
		List<Node> endNodes = endNode.getParentNodes();
		// The start parents, end parents and members must have the same count; for example, two
		// parents on each side need exactly two members.
		if (startNodes.size() != endNodes.size() || endNodes.size() != baseRelationships.size()) {
			throw new IllegalArgumentException();
		}

		// Compute the combined content type.
		this.contentType = ContentType.EMPTY;

		// Check wellformedness of the relationship.
		for (int i = 0; i < baseRelationships.size(); i++) {
			Node curStartNode = startNodes.get(i);
			Node curEndNode = endNodes.get(i);
			Relationship relationship = baseRelationships.get(i);
			// The fold starts from EMPTY and mixes in each member's content type in order.
			this.contentType = this.contentType.mix(relationship.getContentType());
			// Positions must line up: member i starts at start parent i and ends at end parent i,
			// both compared with equals.
			if (!curStartNode.equals(relationship.getStartNode())
					|| !curEndNode.equals(relationship.getEndNode())) {
				throw new IllegalArgumentException();
			}
		}

		// Set the properties of the relationship.
		this.startNode = startNode;
		this.endNode = endNode;
		this.baseRelationships = baseRelationships;
	}

	@Override
	public boolean contains(Node node) {
		// Delegates to the two cross product nodes and does not ask the members.
		return this.startNode.contains(node) || this.endNode.contains(node);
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
		return new CompositeRelationship(this, relationship);
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// The maximums are multiplied, e.g. 2 and 3 give 6; INFINITE spreads unless a 0 appears,
		// e.g. 0 and INFINITE give 0.
		int maxProd = 1;
		for (Relationship baseRelationship : this.baseRelationships) {
			NaturalNumberSet effectiveCardinality = constraintStorage.getCardinality(baseRelationship);
			int newMax = effectiveCardinality.getMax();
			// 0 dominates an unbounded maximum.
			if (maxProd == 0 || newMax == 0 || maxProd != NaturalNumberSet.INFINITE && newMax != NaturalNumberSet.INFINITE) {
				maxProd *= newMax;
			} else {
				maxProd = NaturalNumberSet.INFINITE;
			}
		}
		// The lower bound stays 0 whatever the member minimums are.
		return new NaturalNumberInterval(0, maxProd);
	}

	@Override
	protected Relationship createInverse() {
		// invertAll keeps member order, which still matches the swapped nodes because each node's
		// parent list keeps its own order. Passing this makes the inverse return this instance.
		return new CompoundRelationship(this.endNode, this.startNode, invertAll(this.baseRelationships), this);
	}

	@Override
	public Collection<Relationship> collectAtomicRelationships() {
		List<Relationship> atomicRelationships = new ArrayList<>();
		for (Relationship relationship : baseRelationships) {
			atomicRelationships.addAll(relationship.getAtomicRelationships());
		}
		return atomicRelationships;
	}

	@Override
	public ContentType getContentType() {
		return this.contentType;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.COMPOUND;
	}

	@Override
	public String toString() {
		return this.startNode + "=>" + this.endNode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality cover the members and both nodes but not the content type, which is
		// derived from the members.
		result = prime * result + ((this.baseRelationships == null) ? 0 : this.baseRelationships.hashCode());
		result = prime * result + ((this.endNode == null) ? 0 : this.endNode.hashCode());
		result = prime * result + ((this.startNode == null) ? 0 : this.startNode.hashCode());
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
		CompoundRelationship other = (CompoundRelationship) obj;
		if (this.baseRelationships == null) {
			if (other.baseRelationships != null)
				return false;
		} else if (!this.baseRelationships.equals(other.baseRelationships))
			return false;
		if (this.endNode == null) {
			if (other.endNode != null)
				return false;
		} else if (!this.endNode.equals(other.endNode))
			return false;
		if (this.startNode == null) {
			if (other.startNode != null)
				return false;
		} else if (!this.startNode.equals(other.startNode))
			return false;
		return true;
	}

}
