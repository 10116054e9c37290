/*
 * Repairs tuples that hold several values of one attribute by replacing each such tuple's values
 * with one new value; it is offered only in the high-quality profile. On the cardinality sets, the
 * target drops to at most one link and the inverse may gain elements with a single link. The value
 * node's equality relationships and their inverses may gain 0. On the real bags, executeOnBags
 * merges the values, drops values left without any tuple and adds the new ones, then passes both
 * changes on to the equality relationships.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.constraints.StatisticBagOperator;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.EqualityRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Arrays;
import java.util.List;

/**
 * Repair descriptor for tuples with several values of one attribute: the values of each such tuple
 * are merged into one new value.
 */
public class AggregateValues extends AbstractSchemaGraphOperationDescriptor<AggregateValues.Operation> {

	/**
	 * Elements with two or more values lie outside this set; executeAndReturnTask counts them as
	 * repetitions.
	 */
	private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.ZERO_OR_ONE;

	private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.HIGH_QUALITY);

	private static final Class<?>[] GRAPH_PATTERN = { IdentityNode.class, ExplicitAtomicRelationship.class, ValueNode.class };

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
			// 0: the inverse, whose merged values lose their links and whose new values have one.
			addSideEffectRelationship(getTargetRelationship().getInverse(), 0);
			// 9: the new values have no equal partners; 10: the partners of merged values may lose
			// their match.
			for (Relationship relationship : sgi.getSchema().getAtomicRelationships(getTargetRelationship().getEndNode())) {
				if (relationship instanceof EqualityRelationship && relationship.getEndNode() instanceof ValueNode) {
					addSideEffectRelationship(relationship, 9);
					addSideEffectRelationship(relationship.getInverse(), 10);
				}
			}
		}

		@Override
		protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
			return NaturalNumberInterval.sign(oldCardinality);
		}

		@Override
		protected NaturalNumberSet calculateNewSideEffectCardinality(NaturalNumberSet oldCardinality, int type) {
			switch (type) {
			case 0:
				// An empty set stays empty instead of becoming an interval.
				if (oldCardinality.isEmpty()) {
					return NaturalNumberSet.EMPTY_SET;
				}
				// The minimum falls to at most 1 because each new value has one link, and the
				// maximum stays: 2 to 5 becomes 1 to 5, while 0 to 3 stays 0 to 3.
				return new NaturalNumberInterval(Math.min(oldCardinality.getMin(), 1), oldCardinality.getMax());
			case 9:
			case 10:
				// Both the new values and the partners of merged values may now have no match, so
				// 0 is added.
				return oldCardinality.union(NaturalNumberSet.ZERO);
			default:
				throw new IllegalArgumentException("Unsupported side effect type: " + type);
			}
		}

		@Override
		protected void executeOnBags() {
			// Each tuple with k > 1 values drops its k links and links to one new value instead.
			int numRemovedLinks = 0;
			int numAggregations = 0;
			NaturalNumberBag oldCardinality = getInstance().getRealCardinality(getTargetRelationship());
			NaturalNumberBag newCardinality = new NaturalNumberBag();
			for (IntIterator i = oldCardinality.getCountedCardinalities().iterator(); i.hasNext();) {
				int cardinalityValue = i.nextInt();
				int count = oldCardinality.getCountFor(cardinalityValue);
				if (cardinalityValue > 1) {
					// For example, a bag of 3 tuples with 0 values, 5 with 1, 4 with 2 and 1 with
					// 3 gives 11 removed links and 5 aggregations. The new bag holds 3 with 0 and
					// 10 with 1.
					numRemovedLinks += count * cardinalityValue;
					numAggregations += count;
				} else {
					newCardinality.count(cardinalityValue, count);
				}
			}
			newCardinality.count(1, numAggregations);
			getInstance().setRealCardinality(getTargetRelationship(), newCardinality);

			// The merged values lose these links; those left without any are dropped.
			Relationship inverse = getTargetRelationship().getInverse();
			oldCardinality = getInstance().getRealCardinality(inverse);
			newCardinality = new StatisticBagOperator(oldCardinality).simulateLinkRemoval(numRemovedLinks);
			// Only values whose last link went away count as dropped, measured as the growth of
			// the 0 count. That growth is taken out so these values vanish, while each new value
			// adds one element with one link.
			int numDroppedValues = newCardinality.getCountFor(0) - oldCardinality.getCountFor(0);
			newCardinality.count(0, -numDroppedValues);
			newCardinality.count(1, numAggregations);
			getInstance().setRealCardinality(inverse, newCardinality);

			// Type 10 is not read here; each partner is reached as the inverse of a type-9
			// relationship.
			for (Relationship equalityRelationship : getSideEffectRelationships(9)) {
				StatisticBagOperator statisticBagOperator = new StatisticBagOperator(getInstance().getRealCardinality(equalityRelationship));
				newCardinality = statisticBagOperator.simulateSourceElementRemovalInEqualityLink(numDroppedValues);
				// New values have no equal partners, so each adds an element with 0 links.
				newCardinality.count(0, numAggregations);
				getInstance().setRealCardinality(equalityRelationship, newCardinality);

				Relationship partnerRelationship = equalityRelationship.getInverse();
				// The same operator, built from the type-9 bag, also shrinks the partner bag for
				// the dropped values.
				newCardinality = statisticBagOperator.simulateTargetElementRemovalInEqualityLink(
						getInstance().getRealCardinality(partnerRelationship), numDroppedValues);
				getInstance().setRealCardinality(partnerRelationship, newCardinality);
			}
		}
	}

}
