package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.EqualityRelationship;

/**
 * Repair descriptor for referencing values without a referenced value: they are deleted, so their tuples lose them.
 */
public class DeleteDanglingINDValues extends DeleteTuplesWithMissingValue {

	/**
	 * Only the graph pattern overrides the parent; the rest comes from
	 * DeleteTuplesWithMissingValue.
	 */
	private static final Class<?>[] GRAPH_PATTERN = { ValueNode.class, EqualityRelationship.class, ValueNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

}
