package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;

/**
 * Repair descriptor for values that belong to no tuple: they are deleted.
 */
public class DeleteDetachedValues extends DeleteTuplesWithMissingValue {

	/**
	 * Only the graph pattern overrides the parent; the rest comes from
	 * DeleteTuplesWithMissingValue.
	 */
	private static final Class<?>[] GRAPH_PATTERN = { ValueNode.class, ExplicitAtomicRelationship.class, IdentityNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

}
