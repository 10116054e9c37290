package de.valvoria.hpi.isg.efes.csg.nodes;

import de.valvoria.hpi.isg.efes.csg.relationships.CoalesceRelationship;

import java.util.List;

/**
 * Represents an expression, which mainly consists of an operation and a set
 * of sub expressions.
 * 
 * 
 */
public class CrossProductNode extends AbstractNode {

	private final List<Node> parentNodes;
	/**
	 * the relationship that constructs this node
	 */
	private final CoalesceRelationship projectingRelationship;
	/**
	 * The content type mixed from all parent nodes.
	 */
	private ContentType contentType;
	/**
	 * Creates a {@link CrossProductNode} that project the specified
	 * {@link CoalesceRelationship constructingRelationship}
	 * 
	 * @param constructingRelationship
	 */
	public CrossProductNode(String name, List<Node> parentNodes,
			CoalesceRelationship constructingRelationship) {
		super(name);
		// The list is kept as given, not copied, so later changes by the caller show through
		// getParentNodes and contains.
		this.parentNodes = parentNodes;
		this.projectingRelationship = constructingRelationship;
		this.contentType = ContentType.EMPTY;

		// Folding starts from EMPTY, so an empty parent list leaves the content type EMPTY and a
		// single parent passes its own type through.
		for (Node parentNode : parentNodes) {
			this.contentType = this.contentType.mix(parentNode.getContentType());
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	public CoalesceRelationship getProjectingRelationship() {
		return this.projectingRelationship;
	}

	@Override
	public List<Node> getParentNodes() {
		return this.parentNodes;
	}

	@Override
	public ContentType getContentType() {
		return this.contentType;
	}

	@Override
	public Operation getOperationType() {
		return Operation.CROSS_PRODUCT;
	}

	/**
	 * Only the projecting relationship takes part, matching equals; two nodes with different names
	 * or parents but the same relationship are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.projectingRelationship == null) ? 0
						: this.projectingRelationship.hashCode());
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
		CrossProductNode other = (CrossProductNode) obj;
		if (this.projectingRelationship == null) {
			if (other.projectingRelationship != null)
				return false;
		} else if (!this.projectingRelationship
				.equals(other.projectingRelationship))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return "["+name+"]";
	}
	
	
}
