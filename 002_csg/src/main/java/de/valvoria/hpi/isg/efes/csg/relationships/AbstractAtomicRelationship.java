/*
 * Models a relationship that links one start node to one end node and counts as its own single
 * atomic part. Both nodes are fixed at construction and must be non-null unless a subclass
 * overrides allowNullNodes to return true. Equality and hash code use the concrete class and both
 * nodes, so the same node pair under two different subclasses stays distinct.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Abstraction over relationships that directly connect a start and an end node. They are identified by
 * their class, start and end node.
 */
public abstract class AbstractAtomicRelationship extends AbstractRelationship {

	private final Node startNode;

	private final Node endNode;

	protected AbstractAtomicRelationship(Node startNode, Node endNode) {
		this(startNode, endNode, null);
	}

	protected AbstractAtomicRelationship(Node startNode, Node endNode, AbstractAtomicRelationship inverse) {
		super(inverse);
		// allowNullNodes is called from inside the constructor, so an override runs before the
		// subclass's own fields are assigned and must not read them.
		if ((startNode == null || endNode == null) && !allowNullNodes()) {
			throw new IllegalArgumentException("Null node in relationship: " + startNode + " -> " + endNode);
		}
		this.startNode = startNode;
		this.endNode = endNode;
	}

	/**
	 * @return whether the start or end node may be {@code null}
	 */
	protected boolean allowNullNodes() {
		return false;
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
	public boolean contains(Node node) {
		// Only the two end nodes themselves are matched, by equality, so a node held inside a
		// composite end node is not found here.
		return Objects.equals(node, this.startNode) || Objects.equals(node, this.endNode);
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public Collection<Relationship> getAtomicRelationships() {
		return Collections.<Relationship>singletonList(this);
	}

	@Override
	public int getComplexity() {
		// Yields 1 as long as getAtomicRelationships returns the singleton list above.
		return getAtomicRelationships().size();
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.NONE;
	}

	@Override
	public int hashCode() {
		return (31 * getClass().hashCode() + Objects.hashCode(this.startNode)) * 31 + Objects.hashCode(this.endNode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractAtomicRelationship other = (AbstractAtomicRelationship) obj;
		return Objects.equals(this.startNode, other.startNode) && Objects.equals(this.endNode, other.endNode);
	}
}
