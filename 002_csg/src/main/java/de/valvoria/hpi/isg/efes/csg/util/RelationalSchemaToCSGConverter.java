package de.valvoria.hpi.isg.efes.csg.util;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.CrossProductNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.CoalesceRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.CompoundRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.utils.db.metamodel.Column;
import de.valvoria.hpi.isg.utils.db.metamodel.Constraint;
import de.valvoria.hpi.isg.utils.db.metamodel.ForeignKeyConstraint;
import de.valvoria.hpi.isg.utils.db.metamodel.NotNullConstraint;
import de.valvoria.hpi.isg.utils.db.metamodel.RelationalSchema;
import de.valvoria.hpi.isg.utils.db.metamodel.Table;
import de.valvoria.hpi.isg.utils.db.metamodel.UniqueConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A converter to obtain a CSG from a {@link RelationalSchema}.
 */
public class RelationalSchemaToCSGConverter {

    /**
     * Logger.
     */
    private static Logger logger = LogManager.getLogger(RelationalSchemaToCSGConverter.class.getSimpleName());

    /**
     * Converts the given {@link RelationalSchema}.
     * @param schema is the {@link RelationalSchema} to convert
     * @return the generated {@link BasicSchemaGraph}
     */
    public BasicSchemaGraph convert(final RelationalSchema schema) {
        // Structure must be converted before constraints, because every constraint conversion
        // looks up the table and column nodes by their generated names.
        BasicSchemaGraph csg = new BasicSchemaGraph(schema.getName());

        // Add tables and columns.
        convertStructure(schema, csg);

        // Convert the constraints.
        convertConstraints(schema, csg);

        return csg;
    }

    /**
     * Adds tables and columns to the {@code csg}.
     * @param schema from which to take the tables and columns
     * @param csg to which to add the relations
     */
    private void convertStructure(RelationalSchema schema, BasicSchemaGraph csg) {
        for (Table table : schema.getTables().values()) {
            // Table and column node names must stay in sync with the lookups in the constraint
            // conversions, which rebuild them through the same helpers.
            String tableNodeName = createTableNodeName(csg, table);
            Node tableNode = csg.addIdentityNode(tableNodeName);

            for (Column column : table.getColumns().values()) {
                String columnNodeName = createColumnNodeName(csg, table, column);
                Datatype datatType = Datatype.createForRelationalDataType(column.getDataType());
                ValueNode columnNode = csg.addValueNode(columnNodeName, datatType);

                csg.addExplicitRelationships(tableNode, columnNode);

                // Add the default cardinality: 0 ... 1 for a column for each table.
                csg.addConstraint(tableNode, columnNode, NaturalNumberSet.ZERO_OR_ONE);

                // Add the default cardinality: 1 ... * for a table for each column.
                csg.addConstraint(columnNode, tableNode, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
            }
        }
    }

    /**
     * Converts the constraints of the {@code schema} and adds them to {@code csg}.
     * @param schema is a {@link RelationalSchema}
     * @param csg is a {@link BasicSchemaGraph}
     */
    private void convertConstraints(final RelationalSchema schema, final BasicSchemaGraph csg) {
        for (Constraint constraint : schema.getConstraints()) {
            // The casts below rely on the type tag matching the constraint's concrete class. A
            // mismatch throws ClassCastException.
            switch(constraint.getType()) {
                case NOT_NULL:
                    NotNullConstraint nnConstraint = (NotNullConstraint) constraint;
                    convertNotNullConstraint(csg, nnConstraint);
                    break;

                case UNIQUE:
                    UniqueConstraint uniqueConstraint = (UniqueConstraint) constraint;
                    convertUniqueConstraint(csg, uniqueConstraint);
                    break;

                case FOREIGN_KEY:
                    ForeignKeyConstraint fkConstraint = (ForeignKeyConstraint) constraint;
                    convertForeignKeyConstraint(csg, fkConstraint);
                    break;

                case FUNCTIONAL_DEPENDENCY:
                    logger.warn("Functional dependencies not handled yet.");
                    break;

                case INCLUSION_DEPENDENCY:
                    logger.warn("Inclusion dependencies not handled yet.");
                    // TODO: handle inclusion dependencies
                    break;

                default:
                    logger.warn("Unhandled constraint type: " + constraint.getType());
            }
        }
    }

    /**
     * Processes an {@link NotNullConstraint} and adds it to the {@code csg}.
     * @param csg is the {@link BasicSchemaGraph} to update
     * @param nnConstraint is a {@link NotNullConstraint}
     */
    private void convertNotNullConstraint(BasicSchemaGraph csg, NotNullConstraint nnConstraint) {
        String tableName = createTableNodeName(csg, nnConstraint.getTable());
        Node tableNode = csg.getAtomicNodes().get(tableName);

        Node columnNode = csg.getAtomicNodes().get(createColumnNodeName(csg, nnConstraint.getTable(), nnConstraint.getColumn()));

        // Set the cardinality to >0.
        csg.addConstraint(tableNode, columnNode, NaturalNumberSet.GREATER_OR_EQUAL_ONE);
    }

    /**
     * Processes an {@link UniqueConstraint} and adds it to the {@code csg}.
     * @param csg is the {@link BasicSchemaGraph} to update
     * @param uniqueConstraint is a {@link UniqueConstraint}
     */
    private void convertUniqueConstraint(BasicSchemaGraph csg, UniqueConstraint uniqueConstraint) {
        Table table = uniqueConstraint.getTable();
        String tableName = createTableNodeName(csg, table);
        Node tableNode = csg.getAtomicNodes().get(tableName);

        List<Column> columns = uniqueConstraint.getColumns();
        List<Node> columnNodes = this.getColumnNodes(csg, table, columns);

        // For cross-column constraints, e.g. unique(colA, colB) from table T, we need to add a node.
        if (columnNodes.size() > 1) {
            List<Relationship> relationships = this.collectRelationships(csg, tableNode, columnNodes);
            CoalesceRelationship relationship = new CoalesceRelationship(relationships);
            // The new cross-product start node is added before the relationship and its inverse
            // that reference it. The same order is kept on both sides of a multi-column foreign
            // key.
            csg.add(relationship.getStartNode());
            csg.add(relationship);
            csg.add(relationship.getInverse());
            csg.addConstraint(relationship, NaturalNumberSet.ZERO_OR_ONE);
        } else {
            // An empty column list reaches this branch and fails with IndexOutOfBoundsException.
            Node columnNode = columnNodes.get(0);
            csg.addConstraint(columnNode, tableNode, NaturalNumberSet.ZERO_OR_ONE);
        }
    }

    /**
     * Processes an {@link ForeignKeyConstraint} and adds it to the {@code csg}.
     * @param csg is the {@link BasicSchemaGraph} to update
     * @param fkConstraint is a {@link ForeignKeyConstraint}
     */
    private void convertForeignKeyConstraint(BasicSchemaGraph csg, ForeignKeyConstraint fkConstraint) {
        // TODO: match according to direction of foreign-key.

        String sourceTableName = createTableNodeName(csg, fkConstraint.getSourceTable());
        Node sourceTableNode = csg.getAtomicNodes().get(sourceTableName);
        List<Node> sourceColumnNodes = this.getColumnNodes(csg, fkConstraint.getSourceTable(), fkConstraint.getSourceColumns());

        String targetTableName = createTableNodeName(csg, fkConstraint.getTargetTable());
        Node targetTableNode = csg.getAtomicNodes().get(targetTableName);
        List<Node> targetColumnNodes = this.getColumnNodes(csg, fkConstraint.getTargetTable(), fkConstraint.getTargetColumns());

        // Add equality relationships.
        List<Relationship> inclusionRelationships = this.createEqualityRelationships(csg, sourceColumnNodes, targetColumnNodes);

        // With the local coords for each table, we can start to generate the inclusion for the foreign key.
        // CASE 1: Single relationship needs to be included.
        Relationship inclusionRelationship;
        if (fkConstraint.getArity() == 1) {
            // This relies on an arity of 1 meaning exactly one source/target column pair, so the
            // list holds one equality relationship.
            inclusionRelationship = inclusionRelationships.get(0);
        } else {
            // CASE 2: More than 1 equality relationship need to be included, we construct 2 intermediate coalesce relationship.
            // Add the source-side nodes, relationship, and inverse.
            List<Relationship> sourceRelationships = this.collectRelationships(csg, sourceTableNode, sourceColumnNodes);
            // The source side takes the inverse of the coalesce relationship, so its end node is
            // the cross-product node, while the target side keeps the forward direction and its
            // start node. The compound relationship then runs from the source tuple to the target
            // tuple, matching the direction of the equality relationships.
            CoalesceRelationship.Inverse sourceRelationship = new CoalesceRelationship(sourceRelationships).getInverse();
            csg.add(sourceRelationship.getEndNode());
            csg.add(sourceRelationship);
            csg.add(sourceRelationship.getInverse());

            // Again, for the target-side.
            List<Relationship> targetRelationships = this.collectRelationships(csg, targetTableNode, targetColumnNodes);
            CoalesceRelationship targetRelationship = new CoalesceRelationship(targetRelationships);
            csg.add(targetRelationship.getStartNode());
            csg.add(targetRelationship);
            csg.add(targetRelationship.getInverse());

            // Thus, we create the relationship along which the inclusion will be defined.
            inclusionRelationship = new CompoundRelationship(
                    (CrossProductNode) sourceRelationship.getEndNode(),
                    (CrossProductNode) targetRelationship.getStartNode(),
                    inclusionRelationships);
            csg.add(inclusionRelationship);
            csg.add(inclusionRelationship.getInverse());
        }

        // The cardinality 1 is placed on the forward direction, from source column or tuple to
        // target.
        csg.addConstraint(inclusionRelationship, NaturalNumberSet.ONE);
    }

    /**
     * Start and end nodes are paired by index, so source and target columns must be listed in
     * corresponding order. More start nodes than end nodes throws IndexOutOfBoundsException, and
     * extra end nodes are ignored.
     */
    private List<Relationship> createEqualityRelationships(BasicSchemaGraph csg, List<Node> startNodes, List<Node> endNodes) {
        List<Relationship> result = new ArrayList<>();
        for (int i = 0; i < startNodes.size(); i++) {
            Node startNode = startNodes.get(i);
            Node endNode = endNodes.get(i);
            csg.addEqualityRelationships(startNode, endNode);
            result.add(csg.getAtomicRelationship(startNode, endNode));
        }

        return result;
    }

    private List<Relationship> collectRelationships(BasicSchemaGraph csg, Node tableNode, List<Node> columnNodes) {
        List<Relationship> result = new ArrayList<>();
        for (Node columnNode : columnNodes) {
            // The direction is column to table, and the order follows columnNodes, which in turn
            // follows the constraint's column order.
            result.add(csg.getAtomicRelationship(columnNode, tableNode));
        }
        return result;
    }

    private List<Node> getColumnNodes(BasicSchemaGraph csg, Table table, List<Column> columns) {
        List<Node> columnNodes = new ArrayList<>();
        for (Column column : columns) {
            columnNodes.add(csg.getAtomicNodes().get(createColumnNodeName(csg, table, column)));
        }
        return columnNodes;
    }

    public static String createTableNodeName(final BasicSchemaGraph schemaGraph, Table table) {
        return schemaGraph.createSchemaSpecificName(table.getName());
    }

    public static String createColumnNodeName(final BasicSchemaGraph schemaGraph, Table table, Column column) {
        return createColumnNodeName(schemaGraph, table.getName(), column.getName());
    }

    public static String createColumnNodeName(final BasicSchemaGraph schemaGraph, String tableName, String columnName) {
        // The column node name is the table and column names joined by a dot before being made
        // schema specific, e.g. table "T" and column "a" give the input "T.a". The extract methods
        // below depend on this dotted layout.
        return schemaGraph.createSchemaSpecificName(tableName + "." + columnName);
    }

    public static String extractTableName(Node node) {
        // Get the (schema-specific) name of the node.
        String nodeName = node.getName();

        // The table name depends on the type of node.
        switch (node.getContentType()) {

            case IDENTITY:
                switch (node.getOperationType()) {
                    case NONE:
                        // The table name is simply the node name (e.g. "schemaName.tableName"), minus the schema name.
                        int dotIndex = nodeName.indexOf('.');
                        // If the name holds no dot, indexOf returns -1 and the whole name is
                        // returned.
                        return nodeName.substring(dotIndex + 1);
                }
                break;

            case VALUE:
                switch (node.getOperationType()) {
                    case NONE:
                        // For nodes without operation symbol, e.g. "schemaName.tableName.columnName", we have to rip it apart.
                        int firstDotIndex = nodeName.indexOf('.');
                        // Only the text between the first and second dot is taken, e.g. "s.T.a"
                        // gives dots at 1 and 3 and returns substring(2, 3) = "T". A dot inside a
                        // schema or table name therefore splits at the wrong place.
                        int secondDotIndex = nodeName.indexOf('.', firstDotIndex + 1);
                        return nodeName.substring(firstDotIndex + 1, secondDotIndex);

                    case CROSS_PRODUCT:
                        // Extract the table name of the parents.
                        CrossProductNode crossProductNode = (CrossProductNode) node;
                        // With no parent nodes the loop never runs and null is returned. Otherwise
                        // every parent must resolve to the same table.
                        String tableName = null;
                        for (Node parentNode : crossProductNode.getParentNodes()) {
                            String newTableName = extractTableName(parentNode);
                            if (tableName != null && !tableName.equals(newTableName)) {
                                throw new IllegalArgumentException("Inconsistent tables found in " + node);
                            }
                            tableName = newTableName;
                        }
                        return tableName;
                }
                break;
        }

        // Reached for any operation type other than NONE or CROSS_PRODUCT, and for unlisted
        // content types.
        throw new IllegalArgumentException("Cannot extract a table name from " + node);
    }

    public static List<String> extractAttributeNames(Node node) {
        switch (node.getContentType()) {
            case IDENTITY:
                // Identity nodes stand for whole tables and carry no attribute names.
                return Collections.emptyList();

            case VALUE:
                switch (node.getOperationType()) {
                    case NONE:
                        String nodeName = node.getName();
                        // The last dot is used, so "s.T.a" yields "a" even when earlier parts
                        // contain dots.
                        int dotPos = nodeName.lastIndexOf('.');
                        String attributeName = node.getName().substring(dotPos + 1);
                        return Collections.singletonList(attributeName);
                    case CROSS_PRODUCT:
                        CrossProductNode crossProductNode = (CrossProductNode) node;
                        List<Node> parentNodes = crossProductNode.getParentNodes();
                        List<String> attributeNames = new ArrayList<>(2);
                        for (Node parentNode : parentNodes) {
                            // Names are concatenated in parent order, recursing through nested
                            // cross-product nodes, so the result order matches the parent column
                            // order.
                            attributeNames.addAll(extractAttributeNames(parentNode));
                        }
                        return attributeNames;
                }
                break;
        }

        throw new IllegalArgumentException("Cannot extract a attribute names from " + node);
    }

}
