/*
 * Acts as one schema graph over several named basic schema graphs. Each constraint or cardinality
 * lookup goes to the graph whose name the relationship carries. Node overlap is decided locally,
 * while listing atomic nodes, atomic relationships or virtual relationships is not supported.
 */
package de.valvoria.hpi.isg.efes.csg.integration;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.SchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintCollection;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegratedSchemaGraph implements SchemaGraph {

    private static final Logger logger = LogManager.getLogger(IntegratedSchemaGraph.class.getSimpleName());
    /**
     * Basic graphs keyed by name; adding a graph under an existing name replaces the earlier one.
     */
    private Map<String, BasicSchemaGraph> basicSchemaGraphs;

    public IntegratedSchemaGraph() {
        this.basicSchemaGraphs = new HashMap<>();
    }

    public void add(BasicSchemaGraph basicSchemaGraph) {
        this.basicSchemaGraphs.put(basicSchemaGraph.getName(), basicSchemaGraph);
    }

    @Override
    public ConstraintCollection getConstraints(Relationship relationship) {
        logger.trace("#getConstraints({})", relationship);
        // A relationship with no schema name gets a constraint collection built over this
        // integrated graph instead of a delegated one; a name with no registered graph is an
        // error.
        String schemaName = BasicSchemaGraph.getSchemaNameFor(relationship);
        if (schemaName == null) {
            return new ConstraintCollection(this, relationship);
        }

        BasicSchemaGraph basicSchemaGraph = this.basicSchemaGraphs.get(schemaName);
        if (basicSchemaGraph == null) {
            throw new IllegalArgumentException(relationship + ": No schema graph for schema name " + schemaName + " found.");
        }
        return basicSchemaGraph.getConstraints(relationship);
    }

    @Override
    public NaturalNumberSet getCardinality(Relationship relationship) {
        // Uses the effective cardinality of whichever constraint collection getConstraints picked,
        // so it throws on the same unknown schema names.
        return this.getConstraints(relationship).calculateEffectiveCardinality();
    }

    /**
     * Null nodes never overlap and equal nodes always do; two different nodes overlap only when
     * both hold values, so a value node and a non-value node never overlap.
     */
    @Override
    public boolean areOverlapping(Node node1, Node node2) {
        if (node1 == null || node2 == null) {
            logger.debug("One of the nodes is null.");
            return false;
        }

        if (node1.equals(node2)) {
            return true;
        }

        // Values can overlap even without being actually equal.
        return node1.getContentType() == Node.ContentType.VALUE && node2.getContentType() == Node.ContentType.VALUE;
    }

    @Override
    public Map<String, Node> getAtomicNodes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Relationship> getAtomicRelationships(Node node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Relationship> getVirtualRelationships(Node node) {
        throw new UnsupportedOperationException();
    }

}
