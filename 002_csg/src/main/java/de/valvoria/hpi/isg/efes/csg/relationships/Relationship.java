package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.Collection;

/**
 * Describes a set of tuples observed to be in a relation between {@link Node}s. 
 */
public interface Relationship {
	boolean contains(Node node);
	ContentType getContentType();
	OperationType getOperationType();
	NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage);
	boolean isAtomic();
	boolean isExplicit();
	boolean isEmpty();
	Collection<Relationship> getAtomicRelationships();
	int getComplexity();

	Node getStartNode();
	Node getEndNode();

	Relationship compose(Relationship nextRelationship);
	Relationship getInverse();

	/**
	 * Defines types of content of relationships.
	 */
	public static enum ContentType {
		/** Signals that some values are related by unknown relationships. */
		EXPLICIT,
		/** Signals that values are equal. */
		EQUALITY,
		/** Signals that values are explicitly absent. */
		EMPTY;
		
		/**
		 * Returns the combined content type of two values.
		 */
		public static ContentType mix(ContentType o1, ContentType o2) {
			// EMPTY on either side is neutral and yields the other type unchanged, while EXPLICIT on
			// the left always yields EXPLICIT.
			switch (o1) {
				case EMPTY: return o2;
				case EXPLICIT: return EXPLICIT;
			}
			switch (o2) {
				case EMPTY: return o1;
			}
			// Only reached with o1 EQUALITY and o2 not EMPTY, so the result is EQUALITY just when
			// o2 is EQUALITY too, otherwise EXPLICIT.
			return o1 == o2 ? o1 : EXPLICIT;
		}
		
		public ContentType mix(ContentType other) {
			return mix(this, other);
		}
	}
	
	/**
	 * Describes operation types in case the relationship is a complex one.
	 */
	public static enum OperationType {
		/** Signals that the relationship is atomic. */
		NONE,
		COALESCE,
		FORK,
		COMPOSITE,
		UNION,
		COMPOUND,
		IDENTITY;
	}
}
