/*
 * Builds a tiny schema graph with a table node s.t and a text column s.t.c, adds explicit
 * relationships with cardinality constraints, and fills a virtual instance with hand-made bags of
 * link counts that break those constraints. Two tests drive a single repair operation, or the
 * fallback fix, directly on a RepairSchemaGraphInstance. The other tests go through assertRepair,
 * which runs the repair model on a copy with the low-effort and then the high-quality profile, and
 * checks which task comes first and how often it repeats. JUnit creates a new object for each test
 * method, so each test starts from an empty graph.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.repair;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.datafit.structure.StructureFitInspector;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Profile;
import de.valvoria.hpi.isg.efes.csg.instance.VirtualSchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

/**
 * Repairs of the constraint violations of small schema graph instances.
 */
public class RepairModelTest {

    private final BasicSchemaGraph schema = new BasicSchemaGraph("s");

    private final Node table = this.schema.addIdentityNode("s.t");

    private final Node column = this.schema.addValueNode("s.t.c", Datatype.createForRelationalDataType("text"));

    /**
     * The instance is created before any relationship exists; tests add relationships to the
     * schema afterwards and set their bags on this instance.
     */
    private final VirtualSchemaGraphInstance instance = new VirtualSchemaGraphInstance(this.schema);

    /**
     * A table and a not-null column, 3 of whose 10 tuples have no value.
     */
    private Relationship createMissingValues() {
        // Both constraints go on table→column, so each tuple must have at least one value and at
        // most one.
        Relationship relationship = explicit(this.table, this.column, NaturalNumberSet.GREATER_OR_EQUAL_ONE, NaturalNumberSet.ZERO_OR_ONE);
        explicit(this.column, this.table, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
        // 3 tuples with 0 values and 7 with 1 make 10 tuples, 3 of which break the at-least-one
        // constraint.
        setBag(relationship, 0, 3, 1, 7);
        // On the inverse side the 7 values each belong to one tuple, which matches the 7 links
        // above.
        setBag(relationship.getInverse(), 1, 7);
        return relationship;
    }

    @Test
    public void testDescriptorRemovesViolation() {
        Relationship relationship = createMissingValues();
        RepairSchemaGraphInstance repairInstance = new RepairSchemaGraphInstance(this.instance);
        // The at-most-one constraint and the inverse constraint hold, so the at-least-one
        // constraint is the only violation, and the iterator's first element is it.
        Constraint violatedConstraint = repairInstance.getViolatedConstraints().iterator().next();
        Assert.assertEquals(relationship, violatedConstraint.getRelationship());

        DeleteTuplesWithMissingValue descriptor = new DeleteTuplesWithMissingValue();
        Assert.assertTrue(descriptor.isOperationApplicableTo(violatedConstraint, repairInstance));
        // Same pattern, but keeping one value of many does not give each tuple a value.
        Assert.assertFalse(new KeepAnyValue().isOperationApplicableTo(violatedConstraint, repairInstance));

        // applyTo builds the operation and registers it among the relationship's fixing
        // operations, as the next assertion checks.
        SchemaGraphOperation operation = descriptor.applyTo(violatedConstraint, repairInstance);
        Assert.assertTrue(repairInstance.getFixingOperations(relationship).contains(operation));
        operation.execute();
        Assert.assertFalse(operation.isTargetConstraintViolated());
        // On the bags, the 3 tuples without a value are deleted.
        operation.executeAndReturnTask();
        // After the 3 tuples are deleted, no tuple has 0 values and the bag holds the 7 remaining
        // tuples.
        Assert.assertEquals(0, repairInstance.getRealCardinality(relationship).getCountFor(0));
        Assert.assertEquals(7, repairInstance.getRealCardinality(relationship).getCardinality());

        // Undoing restores the violation.
        repairInstance.reset(relationship);
        Assert.assertTrue(operation.isTargetConstraintViolated());
    }

    @Test
    public void testFallbackFixRemovesViolation() {
        // Values that are related to other values match no descriptor's pattern.
        Node other = this.schema.addValueNode("s.t.d", Datatype.createForRelationalDataType("text"));
        // column→other must be exactly one; 2 values with no link and 3 with one give 2
        // violations, and the inverse gets no bag.
        Relationship relationship = explicit(this.column, other, NaturalNumberSet.ONE);
        explicit(other, this.column);
        setBag(relationship, 0, 2, 1, 3);
        RepairSchemaGraphInstance repairInstance = new RepairSchemaGraphInstance(this.instance);
        Constraint violatedConstraint = repairInstance.getViolatedConstraints().iterator().next();

        // The fix is built from the violated constraint's own cardinality; executing it must leave
        // no violated constraint anywhere in the instance.
        FallbackFix.Operation operation = new FallbackFix(violatedConstraint.getCardinality()).applyTo(violatedConstraint, repairInstance);
        operation.execute();
        Assert.assertTrue(repairInstance.getViolatedConstraints().isEmpty());
    }

    @Test
    public void testMissingValues() throws Exception {
        createMissingValues();
        // The expected 3 repetitions are the 3 tuples without a value, the same for both profiles.
        assertRepair(Profile.LOW_EFFORT, "DeleteTuplesWithMissingValue", 3);
        assertRepair(Profile.HIGH_QUALITY, "AddMissingUniqueValues", 3);
    }

    @Test
    public void testSeveralValuesPerTuple() throws Exception {
        Relationship relationship = explicit(this.table, this.column, NaturalNumberSet.ZERO_OR_ONE);
        explicit(this.column, this.table, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
        // 8 tuples with one value and 2 with two give 8 + 4 = 12 links, and the 2 tuples with two
        // values break at-most-one.
        setBag(relationship, 1, 8, 2, 2);
        setBag(relationship.getInverse(), 1, 12);
        // Each value references one value of another table, which loses the dropped ones.
        Node referenced = this.schema.addValueNode("s.u.id", Datatype.createForRelationalDataType("text"));
        this.schema.addEqualityRelationships(this.column, referenced);
        // Each of the 12 values equals one referenced value and the other way round, so dropping
        // column values also loses referenced matches.
        setBag(this.schema.getAtomicRelationship(this.column, referenced), 1, 12);
        setBag(this.schema.getAtomicRelationship(referenced, this.column), 1, 12);
        assertRepair(Profile.LOW_EFFORT, "KeepAnyValue", 2);
        // The 4 values of the two tuples are merged into 2 new ones.
        String output = assertRepair(Profile.HIGH_QUALITY, "AggregateValues", 2);
        Assert.assertTrue(output, output.contains("Loss: Sources provide 12 values for (s.t.c), final integration result will have 10."));
        // 2 of the 24 values of both columns.
        Assert.assertTrue(output, output.contains("Loss rate: 8.33%"));
    }

    @Test
    public void testDetachedValues() throws Exception {
        Relationship relationship = explicit(this.column, this.table, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
        explicit(this.table, this.column, NaturalNumberSet.ZERO_OR_ONE);
        // 2 values belong to no tuple and 8 belong to one, so 2 values break the at-least-one
        // constraint on column→table.
        setBag(relationship, 0, 2, 1, 8);
        setBag(relationship.getInverse(), 1, 8);
        assertRepair(Profile.LOW_EFFORT, "DeleteDetachedValues", 2);
        assertRepair(Profile.HIGH_QUALITY, "CreateTuplesForDetachedValues", 2);
    }

    @Test
    public void testDuplicateUniqueValues() throws Exception {
        Relationship relationship = explicit(this.column, this.table, NaturalNumberSet.GREATER_OR_EQUAL_ONE, NaturalNumberSet.ZERO_OR_ONE);
        explicit(this.table, this.column, NaturalNumberSet.ZERO_OR_ONE);
        // 6 values belong to one tuple and 2 values to two tuples, giving 6 + 4 = 10 tuples, each
        // with one value as the inverse bag shows.
        setBag(relationship, 1, 6, 2, 2);
        setBag(relationship.getInverse(), 1, 10);
        // Each tuple has a value of another column, too.
        Node otherColumn = this.schema.addValueNode("s.t.d", Datatype.createForRelationalDataType("text"));
        // The second column has no constraints; it gives the tuples sharing a value other data, so
        // merging them matters.
        setBag(explicit(this.table, otherColumn), 1, 10);
        setBag(explicit(otherColumn, this.table), 1, 10);
        assertRepair(Profile.LOW_EFFORT, "UnlinkAllButOneTuple", 2);
        assertRepair(Profile.HIGH_QUALITY, "AggregateTuples", 2);
    }

    @Test
    public void testDanglingReferences() throws Exception {
        Node referenced = this.schema.addValueNode("s.u.id", Datatype.createForRelationalDataType("text"));
        this.schema.addEqualityRelationships(this.column, referenced);
        Relationship relationship = this.schema.getAtomicRelationship(this.column, referenced);
        // column→referenced must be exactly one; 2 column values match no referenced value and 5
        // match one.
        this.schema.addConstraint(relationship, NaturalNumberSet.ONE);
        setBag(relationship, 0, 2, 1, 5);
        // One referenced value is matched by no column value; that side has no constraint and is
        // not repaired.
        setBag(relationship.getInverse(), 0, 1, 1, 5);
        assertRepair(Profile.LOW_EFFORT, "DeleteDanglingINDValues", 2);
        assertRepair(Profile.HIGH_QUALITY, "AddMissingINDValues", 2);
    }

    @Test
    public void testTuplesWithoutPartner() throws Exception {
        Node otherTable = this.schema.addIdentityNode("s.u");
        Relationship relationship = explicit(this.table, otherTable, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
        explicit(otherTable, this.table);
        // 3 tuples of s.t have no partner in s.u, and 7 have one, so the task repeats 3 times.
        setBag(relationship, 0, 3, 1, 7);
        setBag(relationship.getInverse(), 1, 7);
        assertRepair(Profile.LOW_EFFORT, "DeleteDanglingTuples", 3);
        assertRepair(Profile.HIGH_QUALITY, "AddMissingTuples", 3);
    }

    /**
     * Runs the repair submodel on a copy of the instance and checks its first task.
     *
     * @return the printed estimate
     */
    private String assertRepair(Profile profile, String expectedTask, int expectedRepetitions) throws Exception {
        // Copying each relationship's bag keeps this.instance untouched, so the second profile in
        // a test starts from the same violations as the first.
        VirtualSchemaGraphInstance copy = new VirtualSchemaGraphInstance(this.schema);
        for (Relationship relationship : this.schema.getAllRelationships()) {
            setBag(copy, relationship, this.instance.getRealCardinality(relationship));
        }
        StructureFitInspector.ReportSection section = new StructureFitInspector.ReportSection();
        Method setter = section.getClass().getDeclaredMethod("setSchemaGraphInstance", VirtualSchemaGraphInstance.class);
        setter.setAccessible(true);
        // setSchemaGraphInstance is reached by reflection with access checks turned off, so the
        // report section carries the copy without a structure fit run.
        setter.invoke(section, copy);

        RepairModel repairModel = new RepairModel();
        repairModel.setProfile(profile);
        repairModel.setCheckConsistency(true);
        // "min" is the same unit string the command line takes with -u.
        TaskListModel.Estimate estimate = new TaskListModel.Estimate("min");
        TaskList taskList = repairModel.createTaskList(section, estimate);

        Assert.assertFalse(taskList.getTasks().isEmpty());
        TaskList.Task task = taskList.getTasks().get(0);
        Assert.assertEquals(expectedTask, task.getName());
        Assert.assertEquals(expectedRepetitions, task.getRepetitions());
        // The repair model changes the copy it is given; afterwards no constraint of the copy may
        // still be violated.
        Assert.assertTrue(copy.getViolatedConstraints().isEmpty());

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        estimate.print(new PrintStream(output, true));
        return output.toString();
    }

    /**
     * Each constraint given is added on start→end only; with none, the relationship is left
     * without constraints.
     */
    private Relationship explicit(Node start, Node end, NaturalNumberSet... constraints) {
        this.schema.addExplicitRelationships(start, end);
        Relationship relationship = this.schema.getAtomicRelationship(start, end);
        for (NaturalNumberSet constraint : constraints) {
            this.schema.addConstraint(relationship, constraint);
        }
        return relationship;
    }

    /**
     * @param counts pairs of a number of links and the number of elements with it
     */
    private void setBag(Relationship relationship, int... counts) {
        NaturalNumberBag bag = new NaturalNumberBag();
        // counts must have an even length: setBag(r, 0, 3, 1, 7) counts 3 elements with 0 links
        // and 7 with 1.
        for (int i = 0; i < counts.length; i += 2) {
            bag.count(counts[i], counts[i + 1]);
        }
        setBag(this.instance, relationship, bag);
    }

    private static void setBag(VirtualSchemaGraphInstance instance, Relationship relationship, NaturalNumberBag bag) {
        instance.setRealCardinality(relationship, bag);
        // The actual cardinality is the bag's interval, so both views of a relationship stay
        // consistent.
        instance.setActualCardinality(relationship, bag.toInterval());
    }
}
