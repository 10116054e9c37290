package de.valvoria.hpi.isg.efes.csg.util;

import de.valvoria.hpi.isg.efes.csg.SchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class actually marks the node as meta data nodes.
 *
 */
public class MetaDataDetector {

    private static final Logger logger = LogManager.getLogger(MetaDataDetector.class.getSimpleName());

    private SchemaGraph schemaGraph;

    public MetaDataDetector(SchemaGraph schemaGraph) {
        this.schemaGraph = schemaGraph;
    }

    /**
     * Marks all meta data nodes in {@link #schemaGraph}.
     * 
     */
    public void markMetaData() {
        // Mark all PK attributes as meta data nodes.
        Collection<Node> pkNodes = this.collectAndMarkMetaDataPrimaryKeys();

        // Mark the FK attributes.
        this.collectAndMarkMetaDataForeignKeys(pkNodes);

        // Mark entire tables as meta data, if entirely made up of meta data attributes.
        this.markMetaDataTables();
    }

    /**
     * Marks all meta data attributes that are synthetic PKs from {@link #schemaGraph}. Also collects these nodes into a
     * {@link Collection}, which is the return value.
     * 
     * @return the collected meta data PK node
     */
    private Collection<Node> collectAndMarkMetaDataPrimaryKeys() {
        // This list holds only the PKs marked in this run. The FK step starts from exactly these
        // nodes.
        Collection<Node> primaryKeyNodes = new ArrayList<>();

        // Go through all (atomic) nodes.
        for (Node node : this.schemaGraph.getAtomicNodes().values()) {

            // We are only interested in table nodes.
            if (!node.isSimpleIdentityNode()) {
                continue;
            }

            // Let's find all attribute nodes.
            Collection<Relationship> attributeRelationships = this.findAttributeRelationships(node);

            // We search for possible PK's. Collect them in a Collection, at least filter
            // on that criteria.
            Collection<Relationship> pkCandidates = new ArrayList<>(2);

            // First check, if there are integer typed candidates with a 1:1
            // relationship.
            for (Relationship attributeRelationship : attributeRelationships) {
                ValueNode valueNode = (ValueNode) attributeRelationship.getEndNode();

                // We should never had marked that node yet.
                if (valueNode.isMetaData()) {
                    // If any attribute of this table is already marked meta data, the table is
                    // skipped with no candidates, so that no table gets a second synthetic PK.
                    pkCandidates.clear();
                    break;
                }

                // We are only interested in ValueNodes with INTEGER measure types, as PK's
                // are typically of that type.
                Datatype datatype = valueNode.getDatatype();
                if (datatype.getGeneralType() != Datatype.GeneralType.INTEGER) {
                    continue;
                }

                // The attribute relationship must have a cardinality of 1:1.
                NaturalNumberSet cardinality = this.schemaGraph.getCardinality(attributeRelationship);
                // The ONE comparison is exact, so a relationship whose cardinality is 0..1 or 1..n
                // does not count as 1:1 and the attribute is skipped.
                if (!cardinality.equals(NaturalNumberSet.ONE))
                    continue;
                // Also the inverse relationship must have an effective cardinality of 1:
                cardinality = this.schemaGraph.getConstraints(attributeRelationship.getInverse())
                        .calculateEffectiveCardinality();
                if (!cardinality.equals(NaturalNumberSet.ONE))
                    continue;

                // If we have passed these test, we found a PK candidate.
                pkCandidates.add(attributeRelationship);
            }

            // Either the PK candidate has id in its attribute name or is simply ID.
            if (pkCandidates.size() > 1) {
                Collection<Relationship> filteredCandidates = new ArrayList<>(pkCandidates.size());

                for (Relationship candidateRelationship : pkCandidates) {

                    String nodeName = candidateRelationship.getEndNode().getName();

                    // Accept Id and id, but also ID and even appendices like Day_ID.
                    if (nodeName.toLowerCase().endsWith("id")) {
                        filteredCandidates.add(candidateRelationship);
                    }
                }

                if (!filteredCandidates.isEmpty()) {
                    pkCandidates = filteredCandidates;
                }
            }

            // This second step narrows further from a suffix match to an exact name of "id". For
            // example, {Day_ID, id} becomes {id}, while {Day_ID, Month_ID} is left as it is.
            if (pkCandidates.size() > 1) {
                Collection<Relationship> filteredCandidates = new ArrayList<>(pkCandidates.size());

                for (Relationship candidateRelationship : pkCandidates) {
                    String nodeName = candidateRelationship.getEndNode().getName();

                    // Accept only ID and id.
                    if (nodeName.equalsIgnoreCase("id")) {
                        filteredCandidates.add(candidateRelationship);
                    }
                }

                if (!filteredCandidates.isEmpty()) {
                    pkCandidates = filteredCandidates;
                }
            }

            // Maybe check now for integer attribute that match the attribute name id.
            // Again, we do not apply criteria on cardinalities.
            if (pkCandidates.isEmpty()) {
                for (Relationship attributeRelationship : attributeRelationships) {
                    ValueNode valueNode = (ValueNode) attributeRelationship.getEndNode();

                    // We should never had marked that node yet.
                    if (valueNode.isMetaData()) {
                        pkCandidates.clear();
                        break;
                    }

                    // We are only interested in ValueNodes with INTEGER measure types, as PK's
                    // are typically of that type.
                    Datatype datatype = valueNode.getDatatype();
                    if (datatype.getGeneralType() != Datatype.GeneralType.INTEGER) {
                        continue;
                    }

                    // Make sure that the name of the attribute is "id".
                    String attributeName = CollectionUtil.getAny(RelationalSchemaToCSGConverter
                            .extractAttributeNames(valueNode));
                    if (!attributeName.equalsIgnoreCase("id"))
                        continue;

                    pkCandidates.add(attributeRelationship);
                }
            }

            // We may be left with one single possible PK node.
            if (pkCandidates.isEmpty()) {
                logger.debug("No synthetic PK found for {}.", node);
            } else if (pkCandidates.size() > 1) {
                logger.debug("Multiple potential synthetic PKs found for {}: {}.",
                        node, pkCandidates);
            } else {
                Relationship pkRelationship = pkCandidates.iterator().next();
                Node pkNode = pkRelationship.getEndNode();

                primaryKeyNodes.add(pkNode);
                pkNode.setIsMetaData(true);

                logger.debug("{} is assumed to be a synthetic primary key node.", pkNode);
            }
        }

        return primaryKeyNodes;
    }

    /**
     * This method collects and marks PK attributes. It does, however, not consider that there may also be composed PKs.
     */
    @SuppressWarnings("unused")
    private Collection<Node> collectAndMarkMetaDataPrimaryKeysPerValueNode() {
        Collection<Node> primaryKeyNodes = new ArrayList<>();

        // Go through all (atomic) nodes.
        outerLoop: for (Node node : this.schemaGraph.getAtomicNodes().values()) {

            // We include meta data PK nodes.
            if (node.isMetaData()) {
                primaryKeyNodes.add(node);
                continue;
            }

            // We are only interested in the value children.
            if (!node.isSimpleValueNode()) {
                continue;
            }
            ValueNode valueNode = (ValueNode) node;

            // We are only interested in ValueNodes with INTEGER measure types, as PK's
            // are typically of that type.
            Datatype datatype = valueNode.getDatatype();
            if (datatype.getGeneralType() != Datatype.GeneralType.INTEGER) {
                continue;
            }

            // Find all relationships to the base table node.
            Collection<Relationship> tableRelationships = this.findTableRelationships(node);

            // If all of these conditions hold, then the value node is considered a PK.
            for (Relationship tableRelationship : tableRelationships) {


                // The relationship must have a cardinality of 1:1.
                NaturalNumberSet cardinality = this.schemaGraph.getCardinality(tableRelationship);
                if (!cardinality.equals(NaturalNumberSet.ONE))
                    continue outerLoop;
                // Also the inverse relationship must have an effective cardinality of 1:
                cardinality = this.schemaGraph.getConstraints(tableRelationship.getInverse())
                        .calculateEffectiveCardinality();
                if (!cardinality.equals(NaturalNumberSet.ONE))
                    continue outerLoop;
            }

            // Mark the node as meta data.
            primaryKeyNodes.add(node);
            node.setIsMetaData(true);

            logger.debug("{} is assumed to be a synthetic primary key node.", node);
        }

        return primaryKeyNodes;
    }

    /**
     * Find all FK relationships and mark their value nodes as meta data.
     * 
     * @param pkNodes
     *        are all the synthetic PK attribute nodes
     */
    private void collectAndMarkMetaDataForeignKeys(Collection<Node> pkNodes) {
        // Every atomic EQUALITY relationship leaving a PK node marks its end node as meta data,
        // whatever the cardinality. This also applies to the node on the other side of a foreign
        // key.
        for (Node pkNode : pkNodes) {

            // Find all relationships from the potential PK node.
            Collection<Relationship> relationships = this.schemaGraph.getAtomicRelationships(pkNode);

            for (Relationship relationship : relationships) {
                if (!relationship.isAtomic()
                        || relationship.getContentType() != Relationship.ContentType.EQUALITY) {
                    continue;
                }

                Node fkNode = relationship.getEndNode();
                fkNode.setIsMetaData(true);
                logger.debug("Assuming {} to be a synthetic FK (depending on {}).", fkNode, pkNode);
            }
        }
    }

    /**
     * Find all potentially synthetic tables.
     */
    private void markMetaDataTables() {
        // Go through all (atomic) nodes.
        for (Node tableNode : this.schemaGraph.getAtomicNodes().values()) {

            // We are only interested in table nodes.
            if (!tableNode.isSimpleIdentityNode()) {
                continue;
            }

            boolean allAttributesAreMetaData = true;

            // Find all attribute nodes.
            Collection<Relationship> attributeRelationships = this.findAttributeRelationships(tableNode);
            for (Relationship attributeRelationship : attributeRelationships) {
                Node attributeNode = attributeRelationship.getEndNode();

                // Non-meta data node found -> skip this table.
                if (!attributeNode.isMetaData()) {
                    allAttributesAreMetaData = false;
                    break;
                }
            }

            // Mark a table only as meta data if all attributes are.
            tableNode.setIsMetaData(allAttributesAreMetaData);
            if (allAttributesAreMetaData) {
                logger.debug("{} is assumed to be a meta data table.", tableNode);
            }

        }
    }

    /**
     * Find the relationships between the given <code>node</code> and the corresponding identity node (i.e.
     * table node).
     * 
     * @param node
     *        is the node to start from
     * @return the relationships to the table node
     */
    private Collection<Relationship> findTableRelationships(Node node) {
        // Find explicit relationships to the parent table.
        Collection<Relationship> result = new ArrayList<>(1);

        Collection<Relationship> relationships = this.schemaGraph.getAtomicRelationships(node);
        for (Relationship relationship : relationships) {
            Node endNode = relationship.getEndNode();

            // Consider explicit relationships to an IdentityNode.
            if (relationship.isAtomic()
                    && relationship.isExplicit()
                    && endNode.isSimpleIdentityNode()) {
                result.add(relationship);
            }
        }

        // Maybe we have missed a relationship.
        if (result.size() != 1) {
            logger.warn("Expected one table node connected to {}, found {}.", node, result.size());
        }

        return result;
    }

    /**
     * Find the explicit relationships between the given tableNode and its {@link ValueNode}s.
     * 
     * @param tableNode
     *        is the node to start from
     */
    private Collection<Relationship> findAttributeRelationships(Node tableNode) {
        // Find explicit relationships to the attribute nodes.
        Collection<Relationship> result = new ArrayList<>(1);

        Collection<Relationship> relationships = this.schemaGraph.getAtomicRelationships(tableNode);
        for (Relationship relationship : relationships) {
            Node endNode = relationship.getEndNode();

            // Consider explicit relationships to a ValueNode.
            if (relationship.isAtomic()
                    && relationship.isExplicit()
                    && endNode.isSimpleValueNode()) {
                result.add(relationship);
            }
        }

        return result;
    }
}
