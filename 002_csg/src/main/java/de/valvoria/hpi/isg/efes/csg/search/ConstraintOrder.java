/*
 * Constraints are first ordered by NaturalNumberSet.SUBSET_ORDER on their cardinalities. Any
 * result other than EQUAL is returned unchanged. Ties are then broken by relationship complexity.
 */
package de.valvoria.hpi.isg.efes.csg.search;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.util.PartialOrder;

public class ConstraintOrder implements PartialOrder<Constraint> {

	public static final ConstraintOrder INSTANCE = new ConstraintOrder();

	@Override
	public Type compare(Constraint a, Constraint b) {
		// Order by cardinality.
		Type cardinalityOrder = NaturalNumberSet.SUBSET_ORDER.compare(a.getCardinality(), b.getCardinality());
		switch(cardinalityOrder) {
			case EQUAL:
				// Constraints have equal cardinalities. Order by complexity, lower complexity first.
				Relationship relationshipA = a.getRelationship(), relationshipB = b.getRelationship();
				// Complexities 2 and 3 give SMALLER, so the simpler relationship ranks first.
				// Equal complexity keeps EQUAL.
				int complexityComparison = Integer.compare(relationshipA.getComplexity(), relationshipB.getComplexity());
				if (complexityComparison < 0) return Type.SMALLER;
				if (complexityComparison > 0) return Type.GREATER;
				return Type.EQUAL;
			default:
				return cardinalityOrder;
		}
	}
}
