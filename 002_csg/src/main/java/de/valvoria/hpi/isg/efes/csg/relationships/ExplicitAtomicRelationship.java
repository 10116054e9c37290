package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

/**
 * This class is a trivial instance of an {@link AbstractAtomicRelationship} and thus also a
 * {@link Relationship}. It represents explicit atomic relationships between two nodes.
 * 
 */
public class ExplicitAtomicRelationship extends AbstractAtomicRelationship {

	public ExplicitAtomicRelationship(Node startNode, Node endNode) {
		super(startNode, endNode);
	}

	protected ExplicitAtomicRelationship(Node startNode, Node endNode, AbstractAtomicRelationship inverse) {
		super(startNode, endNode, inverse);
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// Any number of end values per start value.
		return NaturalNumberSet.NATURAL_NUMBERS;
	}

	@Override
	protected AbstractAtomicRelationship createInverse() {
		// Swaps the nodes and links back to this instance.
		return new ExplicitAtomicRelationship(getEndNode(), getStartNode(), this);
	}

	@Override
	public ContentType getContentType() {
		return ContentType.EXPLICIT;
	}

	@Override
	public String toString() {
		return "[" + getStartNode() + "->" + getEndNode() + "]";
	}

}
