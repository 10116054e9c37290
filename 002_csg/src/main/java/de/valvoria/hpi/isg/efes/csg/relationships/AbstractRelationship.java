package de.valvoria.hpi.isg.efes.csg.relationships;

/**
 * Abstraction over trivial aspects of the {@link Relationship} interface.
 * 
 */
public abstract class AbstractRelationship implements Relationship {

	private Relationship inverse;

	protected AbstractRelationship() {
	}

	protected AbstractRelationship(Relationship inverse) {
		this.inverse = inverse;
	}

	@Override
	public Relationship compose(Relationship relationship) {
		// Composition needs this end node to equal the argument's start node; otherwise an
		// IllegalArgumentException is thrown.
		if (!relationship.getStartNode().equals(this.getEndNode())) {
			throw new IllegalArgumentException();
		}
		return new CompositeRelationship(this, relationship);
	}

	@Override
	public Relationship getInverse() {
		// Created lazily once and cached; a constructor-supplied inverse skips creation so both
		// directions stay linked.
		if (this.inverse == null) {
			this.inverse = createInverse();
		}
		return this.inverse;
	}

	/**
	 * Forces subclasses to implement the creation of the inverse relationship. It is called lazily
	 * by {@link #getInverse()} if no inverse is known yet.
	 * 
	 * @return the inverted relationship
	 */
	protected abstract Relationship createInverse();

	@Override
	public boolean isExplicit() {
		// Explicit only when the content type is exactly EXPLICIT.
		return this.getContentType() == ContentType.EXPLICIT;
	}

	@Override
	public boolean isEmpty() {
		// Both operands test the same condition, so this is true only for EMPTY content.
		return this.getContentType() == ContentType.EMPTY || getContentType() == ContentType.EMPTY;
	}

}
