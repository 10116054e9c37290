package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.Collection;
import java.util.Collections;

/**
 * This class is a special instance of an {@link AbstractAtomicRelationship} and thus also a
 * {@link Relationship}. It represents an empty relationship and is used when composing relationship
 * leads to {@link Relationship}s with <code>null</code>s as nodes.
 * 
 */
public class EmptyRelationship extends AbstractAtomicRelationship {

	/**
	 * Creates a new {@link EmptyRelationship} with <code>null</code> as end node.
	 * 
	 * @return a new instance
	 */
	public static EmptyRelationship createWithStartNode(Node startNode) {
		return new EmptyRelationship(startNode, null);
	}

	/**
	 * Creates a new {@link EmptyRelationship} with <code>null</code> as start node.
	 * 
	 * @return a new instance
	 */
	public static EmptyRelationship createWithEndNode(Node endNode) {
		return new EmptyRelationship(null, endNode);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param startNode
	 * @param endNode
	 */
	private EmptyRelationship(Node startNode, Node endNode) {
		super(startNode, endNode);
	}

	@Override
	protected boolean allowNullNodes() {
		// Empty relationships may have a null start or end node.
		return true;
	}

	@Override
	public boolean contains(Node node) {
		// Throws on a null argument; a null node on this side never matches.
		return node.equals(getStartNode()) || node.equals(getEndNode());
	}

	@Override
	public boolean isAtomic() {
		throw new UnsupportedOperationException();
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// With no start node the cardinality is the empty set; with no end node it is ZERO.
		if (getStartNode() == null)
			return NaturalNumberSet.EMPTY_SET;
		return NaturalNumberSet.ZERO;
	}

	@Override
	protected AbstractAtomicRelationship createInverse() {
		return new EmptyRelationship(getEndNode(), getStartNode());
	}

	@Override
	public int getComplexity() {
		// Contributes nothing to complexity, and it has no atomic relationships.
		return 0;
	}

	@Override
	public Collection<Relationship> getAtomicRelationships() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getStartNode() + "->" + getEndNode();
	}

	@Override
	public ContentType getContentType() {
		return ContentType.EMPTY;
	}

	@Override
	public Relationship compose(Relationship relationship) {
		// Composing onto an empty relationship is not supported.
		throw new UnsupportedOperationException();
	}

}
