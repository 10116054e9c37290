package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

/**
 * Provides the {@link NaturalNumberSet} cardinalities that are assumed for {@link Relationship} instances
 * and tells whether two {@link Node} instances overlap.
 */
public interface ConstraintStorage
{

	/**
	 * Returns the cardinality assumed for the given relationship.
	 */
	NaturalNumberSet getCardinality(Relationship relationship);
	/**
	 * Tells whether the two nodes overlap.
	 */
	boolean areOverlapping(Node n1, Node n2);
}
