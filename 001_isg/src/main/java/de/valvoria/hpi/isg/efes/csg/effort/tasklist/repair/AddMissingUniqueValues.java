package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;

/**
 * Repair descriptor for tuples that lack a value: each of them gets a new value of its own.
 */
public class AddMissingUniqueValues extends CreateTuplesForDetachedValues {

	/**
	 * Only the pattern differs from the parent: an explicit link from identity node to value node.
	 */
	private static final Class<?>[] GRAPH_PATTERN = { IdentityNode.class, ExplicitAtomicRelationship.class, ValueNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

}
