package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaGraphUtil;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends a node mapping with correspondences for unmapped target nodes, derived from key
 * relationships in the schemas.
 */
public class ForeignKeyMatcher {
	private static final Logger logger = LogManager.getLogger(ForeignKeyMatcher.class.getSimpleName());
	
	/**
	 * The source schema parameter is not read.
	 */
	public void enrichSimple(BasicSchemaGraph source,
			BasicNodeMapping mapping, BasicSchemaGraph target) {
		// for each target node
		for (Node targetValueNode : target.getAtomicNodes().values()) {
			// if target node is not a value node, ignore it.
			if (!(targetValueNode instanceof ValueNode)) {
				continue;
			}
			
			// if target node is manually mapped, ignore it.
			Collection<NodeCorrespondence> correpsondences = mapping.getCorrespondencesForTargetNode(targetValueNode);
			if (!correpsondences.isEmpty()) {
				continue;
			}
			
			// if does not have a (value to identity) 1:1 relationship, ignore it.
			Relationship identityRelationship = null;
			Collection<Relationship> relationships = target.getAtomicRelationships(targetValueNode);
			for (Relationship relationship : relationships) {
				// Only implicit relationships are candidates.
				if (relationship.isExplicit()) {
					continue;
				}
				
				// Cardinality must be within {1}, i.e. each value relates to exactly one end node.
				if (!target.getConstraints(relationship).toConstraint().getCardinality().isSubsetOf(NaturalNumberSet.ONE)) {
					continue;
				}
				
				// TODO We could also find out whether the relationship is an FK or not
				identityRelationship = relationship;
			}
			
			if (identityRelationship == null) {
				continue;
			}
			// otherwise, enrich mapping
			
			// get correspondences that map the end node onto source nodes
			Node referencedNode = identityRelationship.getEndNode();
			for (NodeCorrespondence blueprintCorrespondence : mapping.getCorrespondencesForTargetNode(referencedNode)) {
				// The value node inherits every source node mapped to the referenced node.
				NodeCorrespondence copiedCorrespondence = new NodeCorrespondence(
						blueprintCorrespondence.getSourceNode(), targetValueNode);
				
				// TODO This only copies identity relationships for now and will add
				// things to the mapping that actually have empty value sets.
				mapping.addCorrespondence(copiedCorrespondence);
				
				logger.info("Adding {} to the node mapping.", copiedCorrespondence);
			}
		}
	}
	
	public void enrichComplex(BasicSchemaGraph sourceSchema,
			BasicSchemaGraph targetSchema, BasicNodeMapping nodeMapping) {
		
		// for each target node that is an identity node
		for (Node targetTable : targetSchema.getAtomicNodes().values()) {
			
			// if not mapped, skip it
			Collection<NodeCorrespondence> tableCorrespondences = nodeMapping.getCorrespondencesForTargetNode(targetTable);
			
			// Only mapped simple identity nodes (tables) are scanned.
			if (!targetTable.isSimpleIdentityNode() || tableCorrespondences.isEmpty()) {
				continue;
			}
		
			for (Node targetFkNode : RelationalSchemaGraphUtil.findAttributeNodes(targetSchema, targetTable)) {
				
				// if not FK, continue
				if (targetFkNode.isMetaData() 
						|| !RelationalSchemaGraphUtil.isForeignKeyNode(targetFkNode, targetSchema)) {
					continue;
				}
				
				// if FK is mapped, continue
				if (!nodeMapping.getCorrespondencesForTargetNode(targetFkNode).isEmpty()) {
					continue;
				}
				
				// For a composite key, an arbitrary referenced attribute is picked.
				Node targetPkNode = CollectionUtil.getAny(
						RelationalSchemaGraphUtil.findReferencedAttributeNodes(targetSchema, targetFkNode));
				
				Collection<NodeCorrespondence> pkCorrespondences = nodeMapping
						.getCorrespondencesForTargetNode(targetPkNode);
				
				// if PK not mapped, continue
				if (pkCorrespondences.isEmpty()) {
					continue;
				}
				
				// for each source node which maps targetTable
				for (NodeCorrespondence tableCorrespondence : tableCorrespondences) {
					Node sourceTable = tableCorrespondence.getSourceNode();
					// for each source node which maps to PK
					for (NodeCorrespondence pkCorrespondence : pkCorrespondences) {
						Node sourcePk = pkCorrespondence.getSourceNode();
						// if sourcePkNode is a direct neighbor of sourceTable
						if (sourceSchema.contains(new ExplicitAtomicRelationship(sourceTable, sourcePk))) {
							// add the PK itself as correspondence
							NodeCorrespondence newCorrespondence = new NodeCorrespondence(sourcePk, targetFkNode);
							nodeMapping.addCorrespondence(newCorrespondence);
							logger.info("Adding temporary correspondence {} due to graph analysis.", newCorrespondence);
						} else
						// if sourcePkNode is referenced by an FK of sourceTable
						{
							// Otherwise, every source attribute whose referenced attributes
							// contain the source key becomes a mapping for the target foreign key.
							for (Node sourceFkNode : RelationalSchemaGraphUtil.findAttributeNodes(sourceSchema, sourceTable)) {
								if (RelationalSchemaGraphUtil.findReferencedAttributeNodes(sourceSchema, sourceFkNode).contains(sourcePk)) {
									// then mimic the FK relationship between mapped nodes
									NodeCorrespondence newCorrespondence = new NodeCorrespondence(sourceFkNode, targetFkNode);
									nodeMapping.addCorrespondence(newCorrespondence);
									logger.info("Adding temporary correspondence {} due to graph analysis.", newCorrespondence);
								}
							}
						}
					}
				}
			}
		}
	}
}
