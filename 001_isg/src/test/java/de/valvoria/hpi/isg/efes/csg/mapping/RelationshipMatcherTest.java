/*
 * Checks that the relationship matcher picks, for each source table, the reference that the target
 * relationship needs. In the source graph, y1 and y2 each link to x1 and x2, one link exactly once
 * and the other at most once. Both y tables map to the target table y and both x tables map to x.
 * The target has a single relationship y→x. The correspondences found for it must be y1→x1 and
 * y2→x2, the exactly-once links, and neither of the optional ones.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Matches the relationships of a source schema graph with two tables per target table.
 */
public class RelationshipMatcherTest {

    @Test
    public void testEachSourceTableKeepsItsPreferredReference() {
        BasicSchemaGraph source = new BasicSchemaGraph("s");
        Node y1 = source.addIdentityNode("s.y1"), y2 = source.addIdentityNode("s.y2");
        Node x1 = source.addIdentityNode("s.x1"), x2 = source.addIdentityNode("s.x2");
        // y1 references x1 for sure and x2 maybe; y2 the other way round.
        link(source, y1, x1, NaturalNumberSet.ONE);
        link(source, y1, x2, NaturalNumberSet.ZERO_OR_ONE);
        link(source, y2, x2, NaturalNumberSet.ONE);
        link(source, y2, x1, NaturalNumberSet.ZERO_OR_ONE);
        BasicSchemaGraph target = new BasicSchemaGraph("t");
        Node y = target.addIdentityNode("t.y"), x = target.addIdentityNode("t.x");
        target.addExplicitRelationships(y, x);
        BasicNodeMapping mapping = new BasicNodeMapping(source, null);
        mapping.addCorrespondence(new NodeCorrespondence(y1, y));
        mapping.addCorrespondence(new NodeCorrespondence(y2, y));
        mapping.addCorrespondence(new NodeCorrespondence(x1, x));
        mapping.addCorrespondence(new NodeCorrespondence(x2, x));

        // Source and target graphs and the node mapping go in; the result is a relationship
        // mapping keyed by target relationship.
        RelationshipMapping result = new RelationshipMatcher(source, target, mapping).run();
        List<Relationship> sourceRelationships = new ArrayList<>();
        // Only the correspondences of the one target relationship y→x are collected.
        for (RelationshipCorrespondence correspondence : result.getCorrespondencesForTargetRelationship(target.getAtomicRelationship(y, x))) {
            sourceRelationships.add(correspondence.getSourceRelationship());
        }
        Assert.assertTrue(sourceRelationships.toString(), sourceRelationships.contains(source.getAtomicRelationship(y1, x1))
                && sourceRelationships.contains(source.getAtomicRelationship(y2, x2)));
        Assert.assertFalse(sourceRelationships.toString(), sourceRelationships.contains(source.getAtomicRelationship(y1, x2))
                || sourceRelationships.contains(source.getAtomicRelationship(y2, x1)));
    }

    /**
     * The constraint goes on start→end only; the reverse direction stays without constraints.
     */
    private static void link(BasicSchemaGraph schema, Node start, Node end, NaturalNumberSet cardinality) {
        schema.addExplicitRelationships(start, end);
        schema.addConstraint(start, end, cardinality);
    }
}
