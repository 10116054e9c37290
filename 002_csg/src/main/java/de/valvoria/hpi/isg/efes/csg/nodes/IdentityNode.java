/*
 * Leaf node with IDENTITY content and no operation; it contains only nodes equal to itself.
 */
package de.valvoria.hpi.isg.efes.csg.nodes;

public class IdentityNode extends AbstractNode {

	public IdentityNode(String name) {
		super(name);
	}

	@Override
	public ContentType getContentType() {
		// A union or cross product mixing this with VALUE content becomes MIXED.
		return ContentType.IDENTITY;
	}

	@Override
	public Operation getOperationType() {
		return Operation.NONE;
	}

	@Override
	public boolean contains(Node node) {
		return equals(node);
	}

	@Override
	public String toString() {
		return "[" + this.name + "]";
	}
}
