/*
 * Builds two small schema graphs, "s" with a table and a text column and "o" with one table, and
 * checks how composite nodes and relationships are formed from their nodes. One test covers union
 * flattening, containment through a cross product, the neutral EMPTY content type and schema
 * membership. The other composes a coalesce relationship with a further atomic relationship and
 * checks its ends. JUnit creates a new instance for each test, so the fields and the nodes added
 * to the schemas are rebuilt every time.
 */
package de.valvoria.hpi.isg.efes.csg;

import de.valvoria.hpi.isg.efes.csg.nodes.CrossProductNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.UnionNode;
import de.valvoria.hpi.isg.efes.csg.relationships.CoalesceRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Nodes and relationships built from the nodes of two schema graphs.
 */
public class SchemaGraphTest {

    private final BasicSchemaGraph schema = new BasicSchemaGraph("s");

    private final BasicSchemaGraph otherSchema = new BasicSchemaGraph("o");

    private final Node table = this.schema.addIdentityNode("s.t");

    private final Node column = this.schema.addValueNode("s.t.c", Datatype.createForRelationalDataType("text"));

    private final Node otherTable = this.otherSchema.addIdentityNode("o.t");

    @Test
    public void testCompositeNodes() {
        Node union = UnionNode.union(Arrays.asList(this.table, this.otherTable));
        Node nestedUnion = UnionNode.union(Arrays.asList(union, this.column));
        // A union within a union is flattened.
        Assert.assertEquals(Arrays.asList(this.otherTable, this.table, this.column), nestedUnion.getParentNodes());

        CrossProductNode crossProduct = new CrossProductNode("x", Arrays.asList(union, this.column), null);
        // otherTable is not a direct parent of the cross product; it is reached only through the
        // union, so this depends on containment following parent nodes.
        Assert.assertTrue(crossProduct.contains(this.otherTable));
        // The cross product mixes nodes of schemas "s" and "o", and no single schema name is
        // expected for it.
        Assert.assertNull(BasicSchemaGraph.getSchemaNameFor(crossProduct));
        // EMPTY content is neutral on either side.
        Assert.assertEquals(Node.ContentType.VALUE, Node.ContentType.mix(Node.ContentType.VALUE, Node.ContentType.EMPTY));
        Assert.assertEquals(Relationship.ContentType.EQUALITY,
                Relationship.ContentType.mix(Relationship.ContentType.EQUALITY, Relationship.ContentType.EMPTY));

        Assert.assertFalse(this.schema.containsNode(this.otherTable));
    }

    @Test
    public void testComposingACoalesce() {
        Node otherColumn = this.schema.addValueNode("s.t.d", Datatype.createForRelationalDataType("text"));
        // Explicit relationships must be added before getAtomicRelationship can return them; the
        // column-to-otherColumn one is needed for the compose step.
        this.schema.addExplicitRelationships(this.table, this.column);
        this.schema.addExplicitRelationships(otherColumn, this.column);
        this.schema.addExplicitRelationships(this.column, otherColumn);
        Relationship coalesce = new CoalesceRelationship(this.schema.getAtomicRelationship(this.table, this.column),
                this.schema.getAtomicRelationship(otherColumn, this.column));

        // The appended relationship starts at column, where both coalesced relationships end, and
        // the result is expected to keep the coalesce's start and take the appended relationship's
        // end.
        Relationship composed = coalesce.compose(this.schema.getAtomicRelationship(this.column, otherColumn));
        Assert.assertEquals(coalesce.getStartNode(), composed.getStartNode());
        Assert.assertEquals(otherColumn, composed.getEndNode());
    }
}
