package de.valvoria.hpi.isg.efes.csg.util;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelationalSchemaGraphUtil {

    private final static Logger logger = LogManager.getLogger(RelationalSchemaGraphUtil.class);

    /**
     * Collects all explicit {@link Relationship}s from the <code>tableNode</code> to its attribute nodes.
     * 
     * @param tableNode
     *        for which the {@link Relationship}s to the attributes will be collected
     * @param targetSchema
     *        contains the <code>tableNode</code>
     * @return a {@link List} of attribute {@link Relationship}s
     */
    public static List<Relationship> findAttributeRelationships(IdentityNode tableNode,
            BasicSchemaGraph targetSchema) {
        List<Relationship> attributeRelationships = new ArrayList<>();

        Collection<Relationship> relationships = targetSchema.getAtomicRelationships(tableNode);
        for (Relationship relationship : relationships) {

            // In the relational schema graph, all attribute nodes are explicitly copied.
            // This is not necessarily needed for records or XML...
            if (!relationship.isAtomic() || !relationship.isExplicit() || !relationship.getEndNode().isSimpleValueNode())
                continue;

            attributeRelationships.add(relationship);
        }

        return attributeRelationships;
    }

    /**
     * Infers whether the given <code>AttributeRelationship</code> connects a table's PK attribute to the table node.
     * 
     * @return whether the attributeRelationship points to a PK
     */
    public static boolean isPrimaryKey(Relationship attributeRelationship, BasicSchemaGraph schema) {
        NaturalNumberSet cardinality = schema.getCardinality(attributeRelationship);
        // Unlike the detector, this uses the plain cardinality of the inverse rather than its
        // effective cardinality.
        NaturalNumberSet inverseCardinality = schema.getCardinality(attributeRelationship.getInverse());

        return cardinality.equals(NaturalNumberSet.ONE) && inverseCardinality.equals(NaturalNumberSet.ONE);
    }
    
    /**
     * Infers whether the given <code>Node</code> may be pointed at by other nodes via foreign key relationships. 
     * 
     * @return whether the node represents a legal FK target
     */
    public static boolean isForeignKeyNode(Node attributeNode, BasicSchemaGraph targetSchema) {		
		// The method returns true as soon as one atomic EQUALITY relationship has a cardinality of
		// exactly ONE.
		Collection<Relationship> metaDataRelationships = targetSchema.getAtomicRelationships(attributeNode);
		for (Relationship metaDataRelationship : metaDataRelationships) {
			if (metaDataRelationship.isAtomic()
					&& metaDataRelationship.getContentType() == Relationship.ContentType.EQUALITY) {
				final NaturalNumberSet cardinality = targetSchema.getCardinality(metaDataRelationship);
				if (cardinality.equals(NaturalNumberSet.ONE)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Finds tables references in the given {@link Relationship} and adds them to the <code>tableNames</code>.
     * 
     * @param relationship
     *        whose atomic relationships are inspected
     * @param tableNames
     *        to which the table names should be collected
     */
    public static void extractTableNames(Relationship relationship, Set<String> tableNames) {
        Collection<Relationship> atomicRelationships = relationship.getAtomicRelationships();

        for (Relationship atomicRelationship : atomicRelationships) {
            extractTableName(atomicRelationship.getStartNode(), tableNames);
            extractTableName(atomicRelationship.getEndNode(), tableNames);
        }
    }

    /**
     * Extracts the table name from the given
     * <code>node</code> and adds it to the <code>tableNames</code>.
     * 
     * @param node
     *        from which the table name should be read
     * @param tableNames
     *        to which the table name will be added
     */
    public static void extractTableName(Node node, Set<String> tableNames) {

        // A null node is ignored, so callers may pass relationship ends that are absent.
        if (node == null)
            return;

        // Only atomic nodes have a table name. Composite nodes are logged and skipped.
        if (node.getOperationType() != Node.Operation.NONE) {
            logger.warn("Expected only atomic nodes, found {}.", node);
            return;
        }

        String tableName = RelationalSchemaToCSGConverter.extractTableName(node);

        tableNames.add(tableName);
    }

    public static Node findTableNode(BasicSchemaGraph graph, Node node) {
		if (node instanceof IdentityNode) {
			return node;
		}

		for (Relationship relationship : graph.getAtomicRelationships(node)) {
			if (!relationship.isAtomic()) {
				continue;
			}

			if (relationship.getEndNode() instanceof IdentityNode) {
				return relationship.getEndNode();
			}
		}

		// This is thrown when neither the node nor any atomic neighbour is an IdentityNode.
		throw new RuntimeException("There should have been a node found actually.");
	}

    /**
     * Finds the attribute {@link Node}s of the given
     * <code>tableNode</code>.
     * 
     * @param tableNode
     *        is the table node
     * @return the attribute nodes
     */
    public static List<Node> findAttributeNodes(BasicSchemaGraph schemaGraph, Node tableNode) {

        List<Node> result = new ArrayList<>();

        for (Relationship relationship : schemaGraph.getAtomicRelationships(tableNode)) {
            // Unlike findAttributeRelationships, this also accepts relationships that are not
            // explicit.
            if (!relationship.isAtomic())
                continue;
            Node endNode = relationship.getEndNode();

            if (endNode.isSimpleValueNode())
                result.add(endNode);
        }

        return result;
    }

	/**
	 * Finds the table nodes referenced by the attributes of the given table node via non-explicit relationships
	 * with an effective cardinality of at most one.
	 */
	public static List<Node> findReferencedTableNodes(BasicSchemaGraph graph, Node referencingTableNode) {
		List<Node> referencedTableNodes = new ArrayList<>();
		
		List<Node> attribteNodes = findAttributeNodes(graph, referencingTableNode);
		for (Node attributeNode : attribteNodes) {
			for (Relationship relationship : graph.getAtomicRelationships(attributeNode)) {
				// Only implicit relationships are followed, because the explicit ones are
				// table-attribute links.
				if (relationship.isExplicit()) {
					continue;
				}
				
				NaturalNumberSet cardinality = graph.getConstraints(relationship).calculateEffectiveCardinality();
				// The subset test accepts both 0..1 and exactly 1, unlike the exact ONE checks in
				// the detector.
				if (cardinality.isSubsetOf(NaturalNumberSet.ONE)) {
					Node referencedAttributeNode = relationship.getEndNode();
					// This may throw if the referenced attribute has no table. The same table can
					// be added more than once.
					referencedTableNodes.add(RelationalSchemaGraphUtil.findTableNode(graph, referencedAttributeNode));
				}
			}
		}
		
		return referencedTableNodes;
	}
	
	public static List<Node> findReferencedAttributeNodes(BasicSchemaGraph graph, Node referencingAttributeNode) {
		List<Node> referencedAttributeNodes = new ArrayList<>();
		for (Relationship relationship : graph.getAtomicRelationships(referencingAttributeNode)) {
			if (relationship.isExplicit()) {
				continue;
			}
			
			NaturalNumberSet cardinality = graph.getConstraints(relationship).calculateEffectiveCardinality();
			if (cardinality.isSubsetOf(NaturalNumberSet.ONE)) {
				Node referencedAttributeNode = relationship.getEndNode();
				referencedAttributeNodes.add(referencedAttributeNode);
			}
		}
		
		return referencedAttributeNodes;
	}
}
