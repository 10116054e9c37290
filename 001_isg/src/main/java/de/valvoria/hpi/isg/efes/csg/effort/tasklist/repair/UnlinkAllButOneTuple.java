package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberInterval;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.constraints.StatisticBagOperator;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Repair descriptor for the pattern node, explicit atomic relationship, identity node: it cuts
 * every value's links down to at most one, so the target cardinality becomes zero or one.
 */
public class UnlinkAllButOneTuple extends AbstractSchemaGraphOperationDescriptor<UnlinkAllButOneTuple.Operation> {

	private static final Logger logger = LogManager.getLogger(UnlinkAllButOneTuple.class.getSimpleName());
	
	/**
	 * Cardinality the target relationship must reach after the repair; only values with more than
	 * one link are changed.
	 */
	private static final NaturalNumberSet TARGET_CARDINALITY = NaturalNumberSet.ZERO_OR_ONE;
	
	/**
	 * Offered only for the low-effort profile, since links are dropped rather than data being
	 * fixed.
	 */
	private static final List<TaskListModel.Profile> PROFILES = Arrays.asList(TaskListModel.Profile.LOW_EFFORT);
	
	/**
	 * Order matters: start node, relationship, then identity node, matched against the schema
	 * graph.
	 */
	private static final Class<?>[] GRAPH_PATTERN = {
		Node.class, ExplicitAtomicRelationship.class, IdentityNode.class
	};
	
	protected Class<?>[] getGraphPattern() {
		return GRAPH_PATTERN;
	}
	
	List<TaskListModel.Profile> getProfiles() {
		return PROFILES;
	}
	
	protected Operation createOperation(Constraint constraint,
			RepairSchemaGraphInstance sgInstance) {
		return new Operation(constraint.getRelationship(), sgInstance);
	}

	protected NaturalNumberSet getTargetCardinality() {
		return TARGET_CARDINALITY;
	}
	
	/**
	 * An operation that, when executed, ensures that a certain many-to-many relationship is only allowed
	 * a cardinality of [zero or] one Tuples
	 * @see #createOperation(Constraint, RepairSchemaGraphInstance)
	 */
	public class Operation extends AbstractSchemaGraphOperation {
				
		public Operation(Relationship targetRelationship,
				RepairSchemaGraphInstance instance) {
			super(targetRelationship, instance);
		}

		// -- AbstractSchemaGraphOperation methods ---------------------------------------

		@Override
		public void searchSideEffectRelationships(SchemaGraphInstance sgi) {
			// The inverse sees every removed link from the other side, so its cardinality has to
			// be updated as well.
			Relationship inverse = getTargetRelationship().getInverse();
			// side effect type 0: the inverse of the target relationship
			addSideEffectRelationship(inverse, 0);
			Collection<Relationship> relationships = 
				sgi.getSchema().getAtomicRelationships(getTargetRelationship().getEndNode());
			for (Relationship relationship : relationships) {
				if (!relationship.isAtomic()) {
				}
			}
		}
		
		/**
		 * The sign maps each cardinality to 0 or 1, e.g. {0, 2, 5} becomes {0, 1}, so values keep
		 * any link they had but never more than one.
		 */
		protected NaturalNumberSet calculateNewTargetCardinality(NaturalNumberSet oldCardinality) {
			return NaturalNumberInterval.sign(oldCardinality);
		}

		protected NaturalNumberSet calculateNewSideEffectCardinality(
				NaturalNumberSet oldCardinality, int type) {
			switch(type) {
			case 0:
				// removed links may leave tuples without any link -> relationship becomes optional
				if (oldCardinality.isEmpty())
					return NaturalNumberSet.EMPTY_SET;
				// Removing links can only lower counts, so the old maximum still bounds the
				// inverse, e.g. [1, 4] becomes [0, 4].
				return new NaturalNumberInterval(0, oldCardinality.getMax());
			}
			// Only side effect type 0 (the inverse) is registered in
			// searchSideEffectRelationships.
			throw new IllegalArgumentException("Unsupported side effect type: "+type);
		}

		@Override
		protected void executeOnBags() {
			// Updates the stored cardinality bags of the target and its inverse directly, without
			// touching the instance data.
			int numRemovedLinks = 0; 
			int numAffectedTuples = 0;
			NaturalNumberBag oldCardinality = getInstance().getRealCardinality(getTargetRelationship());
			NaturalNumberBag newCardinality = new NaturalNumberBag();
			
			// Change the cardinalities of all Values
			for (IntIterator cardinalityIterator = oldCardinality.getCountedCardinalities().iterator();
					cardinalityIterator.hasNext();) {
				// Each cardinality value with its count: for example, 3 values with 4 links each
				// remove 3 * (4 - 1) = 9 links and affect 3 values.
				int cardinalityValue = cardinalityIterator.nextInt();	
				int count = oldCardinality.getCountFor(cardinalityValue);
				
				// if more than one Tuple per Value...
				if (cardinalityValue > 1) {
					// remember how many links we remove
					numRemovedLinks += count * (cardinalityValue-1);
					// and how many Values have been affected
					numAffectedTuples += count;
				} else {
					// cardinality zero or one -> keep as is
					newCardinality.count(cardinalityValue, count);
				}
			}
			// every affected Value keeps exactly one link
			newCardinality.count(1, numAffectedTuples);
			// The target bag must be written before the inverse is recomputed from
			// numRemovedLinks.
			getInstance().setRealCardinality(getTargetRelationship(), newCardinality);
			
			// the removed links also disappear from the inverse relationship
			Collection<Relationship> relationships = getSideEffectRelationships(0);
			// Exactly one inverse is expected; zero or several side effect relationships mean the
			// operation was set up wrongly.
			if (relationships.size() != 1)
				throw new IllegalStateException();
			Relationship relationship = relationships.iterator().next();
			oldCardinality = getInstance().getRealCardinality(relationship);
			StatisticBagOperator statisticBagOperator = new StatisticBagOperator(oldCardinality);
			// The inverse loses the same number of links as the target, spread over its tuples by
			// the statistic operator.
			newCardinality = statisticBagOperator.simulateLinkRemoval(numRemovedLinks);
			getInstance().setRealCardinality(relationship, newCardinality);
		}
	}
	
	

}
