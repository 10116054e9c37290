package de.valvoria.hpi.isg.efes.csg.nodes;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Abstraction over the trivial aspects of the {@link Node} interface. Nodes are identified by their class
 * and name.
 */
public abstract class AbstractNode implements Node {

	/**
	 * May be null; equality and hashing handle a null name.
	 */
	protected String name;

	/**
	 * Whether the node holds meta data, e.g., keys; takes no part in equality.
	 */
	private boolean isMetaData;

	public AbstractNode(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isMetaData() {
		return this.isMetaData;
	}

	@Override
	public void setIsMetaData(boolean isMetaData) {
		this.isMetaData = isMetaData;
	}

	@Override
	public boolean isSimpleIdentityNode() {
		return getOperationType() == Operation.NONE && getContentType() == ContentType.IDENTITY;
	}

	@Override
	public boolean isSimpleValueNode() {
		return getOperationType() == Operation.NONE && getContentType() == ContentType.VALUE;
	}

	/**
	 * Atomic nodes have no parents.
	 */
	@Override
	public Collection<Node> getParentNodes() {
		return Collections.emptyList();
	}

	/**
	 * A node contains itself and whatever its parents contain, so containment is transitive.
	 */
	@Override
	public boolean contains(Node node) {
		// Recursion over the parents ends only if the parent nodes form no cycle.
		if (this.equals(node)) {
			return true;
		}
		for (Node parentNode : getParentNodes()) {
			if (parentNode.contains(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Node other) {
		// Orders by name only, so nodes of different classes with one name compare as 0 though not
		// equal; a null name throws a NullPointerException.
		return getName().compareTo(other.getName());
	}

	@Override
	public int hashCode() {
		// Built from the same class and name as equals, so equal nodes hash alike.
		return 31 * getClass().hashCode() + Objects.hashCode(this.name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact class, so a subclass node never equals a node of its superclass.
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(this.name, ((AbstractNode) obj).name);
	}
}
