/*
 * Connects a node to itself and acts as a neutral element. Composing returns the other
 * relationship, the inverse is this same object, and the cardinality is exactly one.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.Collection;
import java.util.Collections;

/**
 * A relationship that represents the identity of a node, i.e., it connects a node with itself.
 * 
 */
public class IdentityRelationship extends AbstractAtomicRelationship {

	public IdentityRelationship(Node node) {
		super(node, node);
	}

	@Override
	public Relationship compose(Relationship relationship) {
		// Does no node check or wrapping; the argument comes back unchanged.
		return relationship;
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		return NaturalNumberSet.ONE;
	}

	@Override
	protected AbstractAtomicRelationship createInverse() {
		return this;
	}

	@Override
	public Collection<Relationship> getAtomicRelationships() {
		// Empty, so an identity adds no atomic parts when complex relationships flatten their
		// members.
		return Collections.emptyList();
	}

	@Override
	public ContentType getContentType() {
		return ContentType.EQUALITY;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.IDENTITY;
	}

	@Override
	public String toString() {
		return "id" + getStartNode() + "";
	}

}
