package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.EqualityRelationship;

/**
 * Repair descriptor for referencing values without a referenced value: the missing referenced values are added.
 */
public class AddMissingINDValues extends CreateTuplesForDetachedValues {

	/**
	 * Only the pattern differs from the parent: equality between two value nodes.
	 */
	private static final Class<?>[] GRAPH_PATTERN = { ValueNode.class, EqualityRelationship.class, ValueNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

}
