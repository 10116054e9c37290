/*
 * Pairs one source relationship with the target relationship it corresponds to; both are fixed at
 * construction, and equality and hashing use both, so equal pairs count as duplicates in
 * correspondence lists and hash-based collections.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

public class RelationshipCorrespondence {

	private Relationship sourceRelationship;

	private Relationship targetRelationship;

	public RelationshipCorrespondence(Relationship sourceRelationship,
			Relationship targetRelationship) {
		this.sourceRelationship = sourceRelationship;
		this.targetRelationship = targetRelationship;
	}

	public Relationship getSourceRelationship() {
		return sourceRelationship;
	}
	
	public Relationship getTargetRelationship() {
		return targetRelationship;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, so with both null the result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((sourceRelationship == null) ? 0 : sourceRelationship
						.hashCode());
		result = prime
				* result
				+ ((targetRelationship == null) ? 0 : targetRelationship
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		RelationshipCorrespondence other = (RelationshipCorrespondence) obj;
		// A null relationship equals only null; otherwise the relationships' own equals decides.
		if (sourceRelationship == null) {
			if (other.sourceRelationship != null)
				return false;
		} else if (!sourceRelationship.equals(other.sourceRelationship))
			return false;
		if (targetRelationship == null) {
			if (other.targetRelationship != null)
				return false;
		} else if (!targetRelationship.equals(other.targetRelationship))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RelationshipCorrespondence [sourceRelationship="
				+ sourceRelationship + ", targetRelationship="
				+ targetRelationship + "]";
	}

}
