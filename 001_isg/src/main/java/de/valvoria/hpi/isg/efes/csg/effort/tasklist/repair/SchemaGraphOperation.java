package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Collection;
import java.util.List;

/**
 * This interface provides methods to examine the effects of an operation that
 * modifies the schema graph. Moreover, it allows to execute the operation in
 * the perspective of a specific relationship.
 * 
 */
public interface SchemaGraphOperation {
	
	/**
	 * This interface allows to instantiate {@link SchemaGraphOperation}s.
	 * 
	 * @param <SGO>
	 *            is the type of {@link SchemaGraphOperation} that the
	 *            descriptor can create.
	 */
	public interface Descriptor<SGO extends SchemaGraphOperation> {

		/**
		 * Checks if this operation can be executed on the given schema
		 * graph instance.
		 * 
		 * @param violatedConstraint
		 *            describes a relationship that might be able to be repaired
		 *            by this operation
		 * @param sgInstance
		 *            is the instance on which this operation would be executed
		 * @return whether this operation may be applicable to the given
		 *         constraint and instance
		 */
		public boolean isOperationApplicableTo(Constraint violatedConstraint, SchemaGraphInstance sgInstance);

		/**
		 * Tests whether this operation matches a given profile that is to be
		 * satisfied by an activity.
		 * 
		 * @param profile
		 *            describes the requirements the returned operations must
		 *            meet
		 * @return whether this operation meets the given {@link TaskListModel.Profile}
		 */
		public boolean matchesProfile(TaskListModel.Profile profile);

		/**
		 * Returns an operation to fix the given constraint violation. It is
		 * always to be checked before calling this method if the operation is
		 * applicable.
		 * 
		 * @param violatedConstraint
		 *            is the constraint to fix
		 * @param instance
		 *            is the instance to apply to
		 * @return the operation to fix the violated constraint
		 * @see Descriptor#isOperationApplicableTo
		 */
		SGO applyTo(Constraint violatedConstraint, RepairSchemaGraphInstance instance);

	}
	
	/**
	 * Predecessors record ordering dependencies between operations.
	 */
	void addPredecessor(SchemaGraphOperation operation);

	List<SchemaGraphOperation> getDirectPredecessors();

	boolean hasPredecessor(SchemaGraphOperation operation);

	Relationship getTargetRelationship();

	Collection<Relationship> getSideEffectRelationships();

	/**
	 * Reports whether the constraint on the target relationship is still violated.
	 */
	boolean isTargetConstraintViolated();

	/**
	 * Executes this operation.
	 */
	public void execute();

	/**
	 * Reverts only this operation's effect on the given relationship.
	 * RepairSchemaGraphInstance.reset calls this in reverse push order.
	 */
	void undoOn(Relationship relationship);

	/**
	 * Applies the operation from the viewpoint of one relationship, either the target or a
	 * side-effect relationship.
	 */
	void executeOn(Relationship relationship);

	TaskList.Task executeAndReturnTask();

}
