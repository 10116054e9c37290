/*
 * Leaf node carrying a Datatype, VALUE content and no operation; contains matches only nodes equal
 * to itself.
 */
package de.valvoria.hpi.isg.efes.csg.nodes;

public class ValueNode extends AbstractNode {

	private Datatype datatype;

	public ValueNode(String name, Datatype datatype) {
		super(name);
		this.datatype = datatype;
	}

	public Datatype getDatatype() {
		return this.datatype;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.VALUE;
	}

	@Override
	public Operation getOperationType() {
		return Operation.NONE;
	}

	@Override
	public boolean contains(Node node) {
		return this.equals(node);
	}

	@Override
	public String toString() {
		// Parentheses set value nodes apart from identity and cross-product nodes, which print in
		// brackets.
		return "(" + this.name + ")";
	}
}
