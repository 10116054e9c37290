/*
 * Measures how complex the mapping into each mapped target table is. For every source data set,
 * the scenario's node mapping is turned into a relationship mapping. Each target table with at
 * least one correspondence from that source gets a TableMapping. Its metadata attributes are
 * sorted into foreign key, primary key or other, and the source relationships behind its value
 * attributes are gathered. The distinct source table names touched by those relationships give the
 * count of involved source tables. All TableMappings go into one ReportSection, which is added to
 * the report at the end.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipMatcher;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A model to inspect the complexity of the mapping for each target table.
 */
public class MappingInspector implements DataFitModel {

    private static final Logger logger = LogManager.getLogger(MappingInspector.class.getSimpleName());

    /**
     * Set by setIntegrationScenario. evaluateScenarioTo dereferences it without a check, so it
     * must be set before evaluation or a NullPointerException follows.
     */
    private IntegrationScenario integrationScenario;

    @Override
    public void setIntegrationScenario(IntegrationScenario sc) {
        integrationScenario = sc;
    }

    /**
     * One ReportSection is shared across all source data sets, so a target table mapped from two
     * sources yields two TableMapping entries.
     */
    @Override
    public void evaluateScenarioTo(DataFitReport report) {
        logger.info("Running mapping inspector.");

        ReportSection reportSection = new ReportSection();

        BasicSchemaGraph targetSchema = integrationScenario.getTargetDataSet().getSchema();
        for (DataSet sourceDataSet : integrationScenario.getSourceDataSets()) {
            BasicSchemaGraph sourceSchema = sourceDataSet.getSchema();

            // The relationship matcher derives relationship correspondences from this source's
            // node mapping, and inspect works only on those.
            NodeMapping nodeMapping = integrationScenario.getMappings().get(sourceDataSet);

            // Figure out the relationship mapping.
            RelationshipMatcher relationshipMatcher = new RelationshipMatcher(sourceSchema, targetSchema,
                    nodeMapping);
            RelationshipMapping relationshipMapping = relationshipMatcher.run();

            inspect(sourceSchema, targetSchema, nodeMapping, relationshipMapping, reportSection);
        }

        // The section is added only after every source has been inspected, so this model
        // contributes exactly one section.
        report.add(reportSection);
        logger.info("Mapping inspector completed.");
    }

    private void inspect(BasicSchemaGraph sourceSchema, BasicSchemaGraph targetSchema, NodeMapping nodeMapping,
            RelationshipMapping mapping, ReportSection reportSection) {

        // Inspect each table in the target schema separately.
        Collection<Node> allTargetSchemaNode = targetSchema.getAtomicNodes().values();
        // Only simple identity nodes are treated as tables here; other atomic nodes are passed
        // over by this loop.
        for (Node targetSchemaNode : allTargetSchemaNode) {
            if (targetSchemaNode.isSimpleIdentityNode()) {
                IdentityNode tableNode = (IdentityNode) targetSchemaNode;

                // Determine whether the target table is mapped from a source table; if not: skip the table.
                Collection<NodeCorrespondence> targetNodeCorrespondences = mapping
                        .getCorrespondencesForTargetNode(tableNode);
                // A table without any correspondence from this source gets no TableMapping and
                // does not appear in the report for this source.
                boolean isTableMapped = !targetNodeCorrespondences.isEmpty();
                if (!isTableMapped)
                    continue;
                TableMapping tableMapping = new TableMapping(tableNode);

                // Find all table attributes.
                List<Relationship> attributeRelationships = findAttributeRelationships(tableNode, targetSchema);
                // The TableMapping's counters and mapped relationships must be filled first,
                // because the source table count below is derived from those relationships.
                for (Relationship attributeRelationship : attributeRelationships) {
                    evaluateAttribute(attributeRelationship, targetSchema, mapping, tableMapping, sourceSchema);
                }

                // Identify the number of source tables involved in the mapping.

                // Collect all source relationships involved in the table's attribute mappings.
                Set<String> tableNames = new HashSet<>();
                for (Relationship relationship : tableMapping.getMappedRelationships())
                    extractTableNames(relationship, tableNames);

                logger.trace("Collected tables for {}: {}", tableNode, tableNames);
                tableMapping.setNumInvolvedSourceTables(tableNames.size());

                reportSection.add(tableMapping);
            }
        }
    }

    /**
     * Metadata attributes only update counters, while value attributes contribute their
     * corresponding source relationships. The foreign key test runs first, so a metadata attribute
     * that passes both key tests counts only as a foreign key.
     */
    private void evaluateAttribute(Relationship attributeRelationship, BasicSchemaGraph targetSchema,
            RelationshipMapping mapping, TableMapping tableMapping, BasicSchemaGraph sourceSchema) {
        Node attributeNode = attributeRelationship.getEndNode();

        if (attributeNode.isMetaData()) {
            // Check whether the attribute is a key attribute.
            if (isForeignKeyNode(attributeNode, targetSchema)) {
                tableMapping.incNumMetaDataForeignKeyAttributes();
            } else if (isPrimaryKey(attributeRelationship, targetSchema)) {
                tableMapping.setHasMetaDataPrimaryKey(true);
            } else {
                tableMapping.incNumOtherMetaData();
            }
        } else {

            // Each correspondence appends its source relationship without deduplication. An
            // attribute with two correspondences therefore adds two entries, and the CSV's
            // mapped-attributes column counts correspondences.
            Collection<RelationshipCorrespondence> correspondences = mapping
                    .getCorrespondencesForTargetRelationship(attributeRelationship);

            // Go through all corresponding source relationships.
            for (RelationshipCorrespondence correspondence : correspondences) {
                tableMapping.addMappedRelationship(correspondence.getSourceRelationship());
            }
        }
    }

    /**
     * An attribute relationship must be atomic and explicit and must end at a simple value node;
     * every other relationship of the table is left out.
     */
    private List<Relationship> findAttributeRelationships(IdentityNode tableNode, BasicSchemaGraph targetSchema) {
        List<Relationship> attributeRelationships = new ArrayList<>();

        // List all outgoing relationships to the table.
        Collection<Relationship> relationships = targetSchema.getAtomicRelationships(tableNode);
        for (Relationship relationship : relationships) {
            if (relationship.isAtomic() && relationship.isExplicit() && relationship.getEndNode().isSimpleValueNode()) {
                attributeRelationships.add(relationship);
            }
        }

        return attributeRelationships;
    }

    /**
     * Check whether the given relationship between a table node and one of its attributes identifies the table, i.e.,
     * whether it is a primary key.
     */
    private boolean isPrimaryKey(Relationship attributeRelationship, BasicSchemaGraph targetSchema) {
        // The relationship and its inverse must both equal ONE. If either side has any other
        // cardinality set, the attribute is not treated as a primary key.
        NaturalNumberSet cardinality = targetSchema.getCardinality(attributeRelationship);
        NaturalNumberSet inverseCardinality = targetSchema.getCardinality(attributeRelationship.getInverse());
        return cardinality.equals(NaturalNumberSet.ONE) && inverseCardinality.equals(NaturalNumberSet.ONE);
    }

    /**
     * Returns true at the first atomic EQUALITY relationship of the attribute node whose
     * cardinality is exactly ONE. With no such relationship, including a node with no
     * relationships at all, the result is false.
     */
    private boolean isForeignKeyNode(Node attributeNode, BasicSchemaGraph targetSchema) {
        Collection<Relationship> metaDataRelationships = targetSchema.getAtomicRelationships(attributeNode);
        for (Relationship metaDataRelationship : metaDataRelationships) {
            if (metaDataRelationship.isAtomic()
                    && metaDataRelationship.getContentType() == Relationship.ContentType.EQUALITY) {

                // It's a foreign key when an attribute relates to exactly one other attribute.
                NaturalNumberSet cardinality = targetSchema.getCardinality(metaDataRelationship);
                if (cardinality.equals(NaturalNumberSet.ONE)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Breaks a possibly composite source relationship into its atomic parts and records the table
     * names of both the start and end node of each part.
     */
    private void extractTableNames(Relationship relationship, Set<String> tableNames) {
        Collection<Relationship> atomicRelationships = relationship.getAtomicRelationships();
        for (Relationship atomicRelationship : atomicRelationships) {
            extractTableName(atomicRelationship.getStartNode(), tableNames);
            extractTableName(atomicRelationship.getEndNode(), tableNames);
        }
    }

    private void extractTableName(Node node, Set<String> tableNames) {
        // A missing node adds nothing to the set.
        if (node == null)
            return;

        // Nodes produced by an operation are logged and skipped, so they never add to the table
        // count.
        if (node.getOperationType() != Node.Operation.NONE) {
            logger.warn("Expected only atomic nodes, found {}.", node);
            return;
        }

        String tableName = RelationalSchemaToCSGConverter.extractTableName(node);
        tableNames.add(tableName);
    }

    /**
     * A {@link DataFitReport.Section} for the {@link MappingInspector}.
     */
    public static class ReportSection implements DataFitReport.Section {

        /**
         * Filled by inspect, for each source data set in turn, in the order the target tables are
         * visited.
         */
        private Collection<TableMapping> tableMappings = new ArrayList<>();

        public void add(TableMapping tableMapping) {
            tableMappings.add(tableMapping);
        }

        public Collection<TableMapping> getTableMappings() {
            return tableMappings;
        }

        @Override
        public void print(PrintStream stream) {
            stream.println("Mapping complexity report");
            stream.println("=========================");
            // The count is the number of TableMapping entries, which may include one target table
            // once per source data set.
            stream.format(" %d mappings:\n", tableMappings.size());
            for (TableMapping mapping : tableMappings) {
                stream.format(" * %s\n", mapping);

            }
        }

        @Override
        public void printCsv(PrintStream stream) {
            // One row is written per TableMapping. The primary key flag is written as 1 or 0, and
            // numOtherMetaData is not part of the row.
            stream.println("target table,mapped attributes,metadata PKs,metadata FKs,source tables");
            for (TableMapping mapping : tableMappings) {
                stream.format("%s,%d,%d,%d,%d\n", mapping.tableNode, mapping.mappedRelationships.size(),
                        mapping.hasMetaDataPrimaryKey ? 1 : 0, mapping.numMetaDataForeignKeyAttributes,
                        mapping.numInvolvedSourceTables);
            }
        }
    }

    /**
     * Counters for one target table inspected against one source data set. numInvolvedSourceTables
     * stays 0 until inspect sets it after all attributes are evaluated.
     */
    public static class TableMapping {
        private IdentityNode tableNode;

        private int numMetaDataForeignKeyAttributes;
        private int numOtherMetaData;

        /**
         * Becomes true once any attribute qualifies as a primary key; inspect never resets it to
         * false.
         */
        private boolean hasMetaDataPrimaryKey;

        private Collection<Relationship> mappedRelationships;
        private int numInvolvedSourceTables;

        public TableMapping(IdentityNode tableNode) {
            this.tableNode = tableNode;
            this.mappedRelationships = new ArrayList<>();
        }

        public IdentityNode getTableNode() {
            return tableNode;
        }

        public int getNumMetaDataForeignKeyAttributes() {
            return numMetaDataForeignKeyAttributes;
        }

        public void incNumMetaDataForeignKeyAttributes() {
            numMetaDataForeignKeyAttributes++;
        }

        public int getNumOtherMetaData() {
            return numOtherMetaData;
        }

        public void incNumOtherMetaData() {
            numOtherMetaData++;
        }

        public boolean hasMetaDataPrimaryKey() {
            return hasMetaDataPrimaryKey;
        }

        public void setHasMetaDataPrimaryKey(boolean hasMetaDataPrimaryKey) {
            this.hasMetaDataPrimaryKey = hasMetaDataPrimaryKey;
        }

        public Collection<Relationship> getMappedRelationships() {
            return mappedRelationships;
        }

        public void addMappedRelationship(Relationship relationship) {
            mappedRelationships.add(relationship);
        }

        public int getNumInvolvedSourceTables() {
            return this.numInvolvedSourceTables;
        }

        public void setNumInvolvedSourceTables(int numInvolvedSourceTables) {
            this.numInvolvedSourceTables = numInvolvedSourceTables;
        }

        @Override
        public String toString() {
            return "TableMapping [tableNode=" + tableNode + ", numMetaDataForeignKeyAttributes="
                    + numMetaDataForeignKeyAttributes + ", numOtherMetaData=" + numOtherMetaData
                    + ", hasMetaDataPrimaryKey=" + hasMetaDataPrimaryKey + ", mappedRelationships="
                    + mappedRelationships + ", numInvolvedSourceTables=" + numInvolvedSourceTables + "]";
        }

    }

}
