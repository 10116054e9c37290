/*
 * Repairs an attribute link from an identity node to a value node so that each entity keeps at
 * most one value, dropping the surplus links. The descriptor supplies the graph pattern, the
 * target cardinality and the profile, and creates an Operation for a constraint. The Operation
 * tags side effects: the inverse link as type 0, and the inverses of equality links from the value
 * node to other value nodes as type 10. It then rewrites the cardinality bags in order: the target
 * first, then the inverse, then each equality pair. Each later step uses counts from the step
 * before it.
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
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeepAnyValue extends AbstractSchemaGraphOperationDescriptor<KeepAnyValue.Operation> {

	private static final Logger logger = LogManager.getLogger(KeepAnyValue.class.getSimpleName());
	
	/**
	 * The goal state: every identity in the pattern has zero or one value.
	 */
	private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.ZERO_OR_ONE;
	
	private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.LOW_EFFORT);
	
	/**
	 * A constraint fits this repair when its relationship connects an identity node to a value
	 * node through an explicit atomic relationship.
	 */
	private static final Class<?>[] GRAPH_PATTERN = new Class[] { IdentityNode.class, ExplicitAtomicRelationship.class, ValueNode.class };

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
	
	public class Operation extends AbstractSchemaGraphOperation {

		public Operation(Relationship targetRelationship, RepairSchemaGraphInstance instance) {
			super(targetRelationship, instance);
		}

		@Override
		public void searchSideEffectRelationships(SchemaGraphInstance sgi) {
			// Type 0 marks the value-to-identity direction, which loses the links that the target
			// sheds.
			addSideEffectRelationship(getTargetRelationship().getInverse(), 0);
			
			Collection<Relationship> relationships = sgi.getSchema().getAtomicRelationships(getTargetRelationship().getEndNode());
			for (Relationship relationship : relationships) {
				// Only equality links that end at a value node are tagged, as type 10; other
				// atomic relationships of the value node stay untouched.
				if (relationship instanceof EqualityRelationship && relationship.getEndNode() instanceof ValueNode) {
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
				// An empty estimate stays empty; otherwise the maximum is kept and the minimum
				// drops to zero, because a value may lose all its links. For example, [1,4]
				// becomes [0,4].
				if (oldCardinality.isEmpty()) {
					return NaturalNumberSet.EMPTY_SET;
				}
				return new NaturalNumberInterval(0, oldCardinality.getMax());				
			case 10: 
				if (oldCardinality.isEmpty()) {
					return NaturalNumberSet.EMPTY_SET;
				}
				// Values that lose their last link also leave the equality link, so zero partners
				// becomes possible while the old counts stay possible.
				return oldCardinality.union(NaturalNumberSet.ZERO);
			default:
				throw new IllegalArgumentException("Unsupported side effect type: " + type);
			}
		}

		@Override
		protected void executeOnBags() {
			int numRemovedLinks = 0;
			int numAffectedTuples = 0;
			
			// Get the current bag
			NaturalNumberBag oldCardinality = getInstance().getRealCardinality(getTargetRelationship());
			NaturalNumberBag newCardinality = new NaturalNumberBag();
			
			// Remove everything but zeros and ones
			IntIterator i = oldCardinality.getCountedCardinalities().iterator();
			while (i.hasNext()) {
				int cardinalityValue = i.nextInt();
				int count = oldCardinality.getCountFor(cardinalityValue);
				
				// Each tuple with k values keeps one and sheds k-1. For example, the bag {0:2,
				// 1:5, 3:4} gives 8 removed links and 4 affected tuples, and becomes {0:2, 1:9}.
				if (cardinalityValue > 1) {
					numRemovedLinks += count * (cardinalityValue - 1);
					numAffectedTuples += count;
				} else {
					// f(0) = f(0), f(1) = f(1) 
					newCardinality.count(cardinalityValue, count);
				}
			}
			
			// f'(1) = f(1) + sum of f(i) for i > 1
			newCardinality.count(1, numAffectedTuples);
			
			// Write back
			getInstance().setRealCardinality(getTargetRelationship(), newCardinality);
			
			// Calculate side effects:
			
			// 1. r_{m:n}
			Collection<Relationship> relationships = getSideEffectRelationships(0);
			// executeOnBags needs exactly one type 0 side effect, the inverse that
			// searchSideEffectRelationships registers first.
			if (relationships.size() != 1) {
				throw new IllegalStateException();
			}
			Relationship relationship = relationships.iterator().next();
			oldCardinality = getInstance().getRealCardinality(relationship);
			StatisticBagOperator statisticBagOperator = new StatisticBagOperator(oldCardinality);
			newCardinality = statisticBagOperator.simulateLinkRemoval(numRemovedLinks);
			
			// 2. Drop the values that became detached
			int numNewDetachedValues = newCardinality.getCountFor(0) - oldCardinality.getCountFor(0);
			// Detached values are removed from the bag rather than counted as zero, so the bag
			// describes only values that still exist; the same number is then used to shrink the
			// equality links.
			newCardinality.count(0, -numNewDetachedValues);
			getInstance().setRealCardinality(relationship, newCardinality);
				
			// 3. a_{FK}
			relationships = getSideEffectRelationships(10);
			// Each foreign-key-like relationship from the value node loses the detached values as
			// sources. Its inverse, registered as type 10, is then updated with the same operator,
			// so both sides shrink by the same number of elements.
			for (Relationship partnerRelationship : relationships) {
				// Its inverse is the equality link leaving the value node, whose source elements
				// are the values being dropped.
				Relationship fkRelationship = partnerRelationship.getInverse();
				oldCardinality = getInstance().getRealCardinality(fkRelationship);
				statisticBagOperator = new StatisticBagOperator(oldCardinality);
				newCardinality = statisticBagOperator.simulateSourceElementRemovalInEqualityLink(numNewDetachedValues);
				getInstance().setRealCardinality(fkRelationship, newCardinality);
				
				oldCardinality = getInstance().getRealCardinality(fkRelationship.getInverse());
				newCardinality = statisticBagOperator.simulateTargetElementRemovalInEqualityLink(oldCardinality, numNewDetachedValues);
				getInstance().setRealCardinality(fkRelationship.getInverse(), newCardinality);
			}
		}
		
	}

}
