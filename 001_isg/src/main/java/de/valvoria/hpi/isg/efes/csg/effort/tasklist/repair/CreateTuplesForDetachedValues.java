/*
 * Repairs start-node elements that have no link by giving each one a new element at the end node.
 * AddMissingINDValues, AddMissingTuples and AddMissingUniqueValues reuse this operation with other
 * graph patterns. The target loses the 0 case, the inverse gains elements with one link, and the
 * end node's other atomic relationships gain elements with none, both on the cardinality sets and
 * on the real bags.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Arrays;
import java.util.List;

/**
 * Repair descriptor for values that belong to no tuple: a new tuple is created for each of them.
 * Each start element without a link gets a new end element of its own, which has no links to the
 * end node's other neighbours.
 */
public class CreateTuplesForDetachedValues extends AbstractSchemaGraphOperationDescriptor<CreateTuplesForDetachedValues.Operation> {

	/**
	 * Only elements with 0 links lie outside this set, so they are the repetitions counted for the
	 * task.
	 */
	private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.GREATER_OR_EQUAL_ONE;

	private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);

	private static final Class<?>[] GRAPH_PATTERN = { ValueNode.class, ExplicitAtomicRelationship.class, IdentityNode.class };

	@Override
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}

	@Override
	List<TaskListModel.Profile> getProfiles() {
		return PROFILES;
	}

	@Override
	protected Operation createOperation(Constraint constraint, RepairSchemaGraphInstance sgInstance) {
		return new Operation(constraint.getRelationship(), sgInstance);
	}

	@Override
	protected NaturalNumberSet getTargetCardinality() {
		return TARGET_CARDINALITY;
	}

	public class Operation extends AbstractSchemaGraphOperationDescriptor<Operation>.AbstractSchemaGraphOperation {

		public Operation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
			super(targetRelationship, instance);
		}

		@Override
		public void searchSideEffectRelationships(SchemaGraphInstance sgi) {
			// 0: the inverse, where each new element has one link; 7: the other relationships of
			// the end node, where it has none.
			Relationship inverse = getTargetRelationship().getInverse();
			addSideEffectRelationship(inverse, 0);
			for (Relationship relationship : sgi.getSchema().getAtomicRelationships(getTargetRelationship().getEndNode())) {
				// The inverse is skipped so it is listed only under type 0, which gives it one
				// link instead of none.
				if (relationship.isAtomic() && !relationship.equals(inverse)) {
					addSideEffectRelationship(relationship, 7);
				}
			}
		}

		@Override
		protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
			// Without 0 there is nothing to repair, and the set stays as it is.
			if (!oldCardinality.hasElement(0)) {
				return oldCardinality;
			}
			// For example, 0 to 3 becomes 1 to 3, and a set holding only 0 becomes exactly 1.
			return oldCardinality.intersect(TARGET_CARDINALITY).union(NaturalNumberSet.ONE);
		}

		@Override
		protected NaturalNumberSet calculateNewSideEffectCardinality(NaturalNumberSet oldCardinality, int type) {
			switch (type) {
			case 0:
				return oldCardinality.union(NaturalNumberSet.ONE);
			case 7:
				return oldCardinality.union(NaturalNumberSet.ZERO);
			default:
				throw new IllegalArgumentException("Unsupported side effect type: " + type);
			}
		}

		@Override
		protected void executeOnBags() {
			NaturalNumberBag cardinality = new NaturalNumberBag(getInstance().getRealCardinality(getTargetRelationship()));
			int numNewElements = cardinality.getCountFor(0);
			cardinality.count(0, -numNewElements);
			// For example, a bag of 3 elements with 0 links and 5 with 2 becomes 3 with 1 and 5
			// with 2, giving 3 new elements.
			cardinality.count(1, numNewElements);
			getInstance().setRealCardinality(getTargetRelationship(), cardinality);

			addElements(getSideEffectRelationships(0), numNewElements, 1);
			// With the 3 new elements of the example, the inverse gains 3 elements with one link
			// and each type-7 relationship gains 3 with none.
			addElements(getSideEffectRelationships(7), numNewElements, 0);
		}

		/**
		 * Adds new start elements with the given number of links to each relationship.
		 */
		private void addElements(Iterable<Relationship> relationships, int numElements, int numLinks) {
			for (Relationship relationship : relationships) {
				NaturalNumberBag cardinality = new NaturalNumberBag(getInstance().getRealCardinality(relationship));
				cardinality.count(numLinks, numElements);
				getInstance().setRealCardinality(relationship, cardinality);
			}
		}
	}

}
