package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

/**
 * A trivial instance of an {@link AbstractAtomicRelationship} that is used to reflect basic equality
 * relationships during the creation of a schema graph. It translates into a 0:1 cardinality
 * relationship.
 * 
 */
public class EqualityRelationship extends AbstractAtomicRelationship {
	
	public EqualityRelationship(Node startNode, Node endNode) {
		super(startNode, endNode);
	}
	
	protected EqualityRelationship(Node startNode, Node endNode, AbstractAtomicRelationship inverse) {
		super(startNode, endNode, inverse);
	}

	@Override
	protected AbstractAtomicRelationship createInverse() {
		// Passes this so both directions stay linked to each other.
		return new EqualityRelationship(this.getEndNode(), this.getStartNode(), this);
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// Each start value relates to zero or one end value.
		return NaturalNumberSet.ZERO_OR_ONE;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.EQUALITY;
	}

	@Override
	public String toString() {
		return "[" + getStartNode() + "=" + getEndNode() + "]";
	}
	
}
