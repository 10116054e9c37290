/*
 * Holds a relationship together with the set of cardinalities allowed for it. Composition composes
 * the relationships and the cardinality sets separately and pairs the two results in a new
 * ConstraintImpl, leaving both operands unchanged.
 */
package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

/**
 * This represents a constraint for a {@link Relationship}
 */
public class ConstraintImpl implements Constraint
{
	private NaturalNumberSet cardinality;

	private Relationship relationship;

	public ConstraintImpl(Relationship relationship, NaturalNumberSet cardinality)
	{
		this.cardinality = cardinality;
		this.relationship = relationship;
	}

	@Override
	public Constraint compose(Constraint constraint)
	{
		// This constraint's parts are the receivers of both compose calls, so the argument always
		// enters second on each side.
		Relationship newRelationship = this.relationship.compose(constraint.getRelationship());
		NaturalNumberSet newCardinality = this.cardinality.compose(constraint.getCardinality());

		return new ConstraintImpl(newRelationship, newCardinality);
	}

	@Override
	public NaturalNumberSet getCardinality()
	{
		return this.cardinality;
	}

	@Override
	public Relationship getRelationship()
	{
		return this.relationship;
	}

	@Override
	public String toString()
	{
		// The cardinality prints as its own toString gives it, such as 1..* for an open interval.
		return "C(" + this.relationship + ")<=" + this.cardinality;
	}

}
