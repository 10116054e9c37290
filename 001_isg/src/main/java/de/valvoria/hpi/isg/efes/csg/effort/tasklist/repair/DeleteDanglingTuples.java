package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;

/**
 * Repair descriptor for tuples without a partner tuple in a linked table: they are deleted, which thins the table's attributes and other linked tables.
 */
public class DeleteDanglingTuples extends DeleteTuplesWithMissingValue {

	/**
	 * Only the graph pattern overrides the parent; the rest comes from
	 * DeleteTuplesWithMissingValue.
	 */
	private static final Class<?>[] GRAPH_PATTERN = { IdentityNode.class, ExplicitAtomicRelationship.class, IdentityNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

}
