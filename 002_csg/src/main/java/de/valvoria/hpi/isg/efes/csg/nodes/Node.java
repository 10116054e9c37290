package de.valvoria.hpi.isg.efes.csg.nodes;

import java.util.Collection;

/**
 * Node interface.
 * 
 * 
 */
public interface Node extends Comparable<Node> {

	/**
	 * Provides different types, i.e., meanings of nodes in the operator tree.
	 * The further meaning descriptions can be taken from the explanations of
	 * the operations represented by instances of this enumeration.
	 * 
	 * 
	 */
	public enum ContentType {

		/** Type of an expression, which provides no value. */
		EMPTY,

		/** Type of an expression, which provides mixed, non-value, results. */
		MIXED,

		/** Type of an expression, which provides values. */
		VALUE,

		IDENTITY;

		/**
		 * Assumes that this instance represents the childs content type and
		 * mixes it with its parent content type.
		 * 
		 * @param parentContentType
		 *            type of the parent
		 * @return the mixed content type
		 */
		public ContentType mix(ContentType parentContentType) {
			return mix(this, parentContentType);
		}

		/**
		 * Mixes two parents folder to get the content type of the child folder.
		 * 
		 * @param parentContentType0
		 *            type of the first parent
		 * @param parentContentType1
		 *            type of the second parent
		 * @return the content type of the child folder
		 */
		public static ContentType mix(ContentType parentContentType0,
				ContentType parentContentType1) {
			switch (parentContentType0) {
			case EMPTY:
				return parentContentType1;
			case MIXED:
				return MIXED;
			default:
				switch (parentContentType1) {
				// EMPTY is neutral on either side: mix(VALUE, EMPTY) and mix(EMPTY, VALUE) are VALUE.
				case EMPTY:
					return parentContentType0;
				case MIXED:
					return MIXED;
				default:
					if (parentContentType0 != parentContentType1) {
						return MIXED;
					}
					return parentContentType0;
				}
			}
		}
	}

	public enum Operation {
		NONE, UNION, CROSS_PRODUCT
	}

	boolean isSimpleIdentityNode();

	boolean isSimpleValueNode();

	public String getName();

	/**
	 * Returns the {@link ContentType} of this expression.
	 * 
	 * @return the expression's type.
	 */
	public ContentType getContentType();

	/**
	 * Returns the {@link Operation} type of this expression.
	 * 
	 * @return the expression's operation type.
	 */
	public Operation getOperationType();

	/**
	 * Checks if another expression is a transitive child of this expression.
	 * 
	 * @param node
	 *            is the expression to test
	 * @return whether or not this expression contains this expression
	 */
	public boolean contains(Node node);

	public boolean isMetaData();

	public void setIsMetaData(boolean isMetaData);

	public Collection<Node> getParentNodes();
}
