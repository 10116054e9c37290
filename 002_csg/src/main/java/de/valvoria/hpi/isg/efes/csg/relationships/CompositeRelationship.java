/*
 * Chains relationships end to start into one path and keeps a private copy of the member list.
 * Start and end nodes come from the first and last member. Cardinality is folded through
 * NaturalNumberSet.compose in chain order. The inverse reverses the chain and links back to this
 * instance. compose appends to a copy of the list instead of nesting, so chains stay flat.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.utils.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Represents the concatenation of other {@link Relationship}s. It also implements
 * {@link #compose(Relationship)} but with optimizing the length of chains of
 * {@link CompositeRelationship}s.
 * 
 */
public class CompositeRelationship extends AbstractComplexRelationship {

	private List<Relationship> relationships;

	public CompositeRelationship(Relationship... relationships) {
		initialize(Arrays.asList(relationships));
	}

	protected CompositeRelationship(CompositeRelationship inverse, List<Relationship> relationships) {
		super(inverse);
		initialize(relationships);
	}

	public CompositeRelationship(List<Relationship> relationships) {
		initialize(relationships);
	}

	private void initialize(List<Relationship> _relationships) {
		// The list is copied, so later changes to the caller's list do not affect this chain.
		this.relationships = new ArrayList<>(_relationships);
	}

	@Override
	public Node getStartNode() {
		// Needs at least one member; with an empty list, get(0) throws IndexOutOfBoundsException.
		return this.relationships.get(0).getStartNode();
	}

	@Override
	public Node getEndNode() {
		return this.relationships.get(this.relationships.size() - 1).getEndNode();
	}

	@Override
	public Relationship compose(Relationship relationship) {
		// For example, [a o b] composed with c gives [a o b o c] rather than [[a o b] o c].
		List<Relationship> newRelationships = new ArrayList<>();
		newRelationships.addAll(this.relationships);
		newRelationships.add(relationship);
		return new CompositeRelationship(newRelationships);
	}

	@Override
	public boolean contains(Node node) {
		for (Relationship relationship : this.relationships) {
			if (relationship.contains(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Relationship createInverse() {
		List<Relationship> inverseRelationships = new ArrayList<>();
		// Members are walked backwards and each one is inverted, so [a, b, c] becomes the inverses
		// of c, b and a in that order. Passing this lets the new chain return this instance as its
		// own inverse.
		for (int i = this.relationships.size() - 1; i >= 0; i--) {
			inverseRelationships.add(this.relationships.get(i).getInverse());
		}
		return new CompositeRelationship(this, inverseRelationships);
	}

	@Override
	public int getComplexity() {
		// Sums the members' complexities instead of counting the cached atomic parts.
		int complexity = 0;
		for (Relationship relationship : relationships) {
			complexity += relationship.getComplexity();
		}
		return complexity;
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// ONE is the starting value, and each member's stored cardinality is composed onto it in
		// chain order.
		NaturalNumberSet result = NaturalNumberSet.ONE;
		for (Relationship relationship : relationships) {
			NaturalNumberSet effectiveCardinality = constraintStorage.getCardinality(relationship);
			result = result.compose(effectiveCardinality);
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.relationships == null) ? 0 : this.relationships.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		// Equality depends only on the ordered member list.
		CompositeRelationship other = (CompositeRelationship) obj;
		if (this.relationships == null) {
			if (other.relationships != null)
				return false;
		} else if (!this.relationships.equals(other.relationships))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "[" + Strings.join(this.relationships, "o") + "]";
	}

	@Override
	public Collection<Relationship> collectAtomicRelationships() {
		List<Relationship> atomicRelationships = new ArrayList<>();
		for (Relationship relationship : this.relationships) {
			atomicRelationships.addAll(relationship.getAtomicRelationships());
		}
		return atomicRelationships;
	}

	public List<Relationship> getComposedRelationships() {
		// Read-only view over the internal copy.
		return Collections.unmodifiableList(this.relationships);
	}

	@Override
	public ContentType getContentType() {
		return ContentType.EXPLICIT;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.COMPOSITE;
	}

}
