/*
 * Lazily gathers the atomic relationships that a subclass lists in collectAtomicRelationships and
 * caches them. Complexity, atomicity and explicitness are then all derived from that one cached
 * collection.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An abstraction for relationship that are composed out of other (more-atomic) relationships.
 * 
 */
public abstract class AbstractComplexRelationship extends AbstractRelationship {

	/**
	 * Filled on the first getAtomicRelationships call and not refreshed afterwards.
	 */
	private Collection<Relationship> atomicRelationships;

	public AbstractComplexRelationship() {
		super();
	}

	public AbstractComplexRelationship(Relationship inverse) {
		super(inverse);
	}

	@Override
	public boolean isAtomic() {
		return getComplexity() == 1;
	}
	
	@Override
	public boolean isExplicit() {
		// Returns true as soon as any atomic part is explicit; with no atomic parts the result is
		// false.
		for (Relationship relationship : getAtomicRelationships()) {
			if (relationship.isExplicit()) return true;
		}
		return false;
	}

	@Override
	public int getComplexity() {
		return getAtomicRelationships().size();
	}

	@Override
	public Collection<Relationship> getAtomicRelationships() {
		if (this.atomicRelationships == null) {
			this.atomicRelationships = collectAtomicRelationships();
		}
		return this.atomicRelationships;
	}

	protected abstract Collection<Relationship> collectAtomicRelationships();

	/**
	 * Keeps the input order, so element i of the result is the inverse of element i of the input.
	 */
	protected static List<Relationship> invertAll(Collection<Relationship> relationships) {
		List<Relationship> inverse = new ArrayList<>(relationships.size());
		for (Relationship relationship : relationships) {
			inverse.add(relationship.getInverse());
		}
		return inverse;
	}

}
