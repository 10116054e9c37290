/*
 * Pairs a relationship with its allowed cardinalities and composes two such constraints into one.
 */
package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

public interface Constraint
{
	public Relationship getRelationship();

	public NaturalNumberSet getCardinality();

	public Constraint compose(Constraint constraint);
}
