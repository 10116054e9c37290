package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class collects all constraints that are believed to be valid for a given {@link Relationship} instance.
 * Note that each constraint is itself a set of possible cardinalities for its relationship. These sets are all intersected.
 */
public class ConstraintCollection
{
	private Relationship relationship;

	private Collection<NaturalNumberSet> cardinalities;

	private ConstraintStorage storage;

	public ConstraintCollection(ConstraintStorage constraintStorage, Relationship relationship)
	{
		this.relationship = relationship;
		// Capacity 1, since a relationship usually receives only a few explicit cardinalities.
		this.cardinalities = new ArrayList<NaturalNumberSet>(1);
		this.storage = constraintStorage;
	}

	public void add(NaturalNumberSet cardinality)
	{
		this.cardinalities.add(cardinality);
	}

	/**
	 * Gets the cardinality that is implicitly defined from the structure of the schema.
	 */
	public NaturalNumberSet getInferredConstraint()
	{
		// Recomputed on every call from the storage, so it follows later changes to the storage.
		return this.relationship.inferCardinality(this.storage);
	}
	
	public Constraint toConstraint() 
	{
		return new ConstraintImpl(this.relationship, this.calculateEffectiveCardinality());
	}

	/**
	 * Starts from the cardinality inferred from the schema and narrows it with every added set.
	 * With no added sets the inferred cardinality is returned unchanged; one empty set makes the
	 * result empty.
	 */
	public NaturalNumberSet calculateEffectiveCardinality()
	{
		NaturalNumberSet result = this.getInferredConstraint();

		for (NaturalNumberSet cardinality : this.cardinalities) {
			result = result.intersect(cardinality);
		}

		return result;
	}

	public Collection<NaturalNumberSet> getCardinalities()
	{
		return this.cardinalities;
	}

	public Relationship getConstrainedRelationship()
	{
		return this.relationship;
	}

	@Override
	public String toString()
	{
		return "ConstraintCollection [relationship=" + this.relationship + ", cardinalities=" + this.cardinalities + "]";
	}



}
