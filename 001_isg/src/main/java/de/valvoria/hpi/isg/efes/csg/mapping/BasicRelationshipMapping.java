/*
 * Extends the node mapping with correspondences between target and source relationships, stored as
 * a list per target relationship. An atomic target relationship is translated by collecting the
 * source relationships of all its correspondences and combining them with UnionRelationship.union.
 * That translation feeds both the schema-based cardinality estimate and the instance-based real
 * cardinality. Validation takes each target relationship and checks that every source node mapped
 * to its start or end node is the start or end of some corresponding source relationship. For each
 * source node that is not, it registers an empty relationship.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.EmptyRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.relationships.UnionRelationship;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link RelationshipMapping} is used to map source {@link Relationship}s to target {@link Relationship}s.
 */
public class BasicRelationshipMapping extends BasicNodeMapping implements RelationshipMapping {

	/**
	 * Shadows the inherited logger, so messages from this class carry its own name.
	 */
	private static final Logger logger = LogManager.getLogger(BasicRelationshipMapping.class.getSimpleName());
	
	private final Map<Relationship, List<RelationshipCorrespondence>> correspondencesByTargetRelationship;
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public BasicRelationshipMapping(DataSet source, DataSet target) {
		// The target data set is passed on, but schema and instance come from the source only.
		super(source, target);

 		correspondencesByTargetRelationship = new HashMap<Relationship, List<RelationshipCorrespondence>>();
	}

	public BasicRelationshipMapping(NodeMapping mapping) {
		// Node correspondences are taken from the given mapping; relationship correspondences
		// start empty.
		super(mapping);
		
		correspondencesByTargetRelationship = new HashMap<Relationship, List<RelationshipCorrespondence>>();
	}

	public void addCorrespondence(RelationshipCorrespondence correspondence) {
		if (correspondence == null) {
			throw new IllegalArgumentException();
		}
		
		// Same scheme as for nodes: the first correspondence of a target relationship creates its
		// list and is logged at info level, while a later one equal in both source and target
		// relationship is dropped.
		List<RelationshipCorrespondence> correspondences = correspondencesByTargetRelationship.get(correspondence.getTargetRelationship());
		
		if (correspondences == null) {
			correspondences = new ArrayList<RelationshipCorrespondence>();
			correspondencesByTargetRelationship.put(correspondence.getTargetRelationship(), correspondences);
			logger.info("Register correspondence \n\t{} to \n\t{}.", 
					correspondence.getSourceRelationship(), correspondence.getTargetRelationship());
		} else
		// prevent the same correspondence from being registered twice
		if (correspondences.contains(correspondence)) {
			logger.debug("Tried to reinsert existing correspondence {}.", correspondence);
			return;
		}
	
		correspondences.add(correspondence);
	}
	
	@Override
	public Collection<RelationshipCorrespondence> getCorrespondencesForTargetRelationship(Relationship targetRelationship) {
		Collection<RelationshipCorrespondence> correspondences = correspondencesByTargetRelationship.get(targetRelationship); 
		// The stored list is returned live; an unmapped target relationship gives an immutable
		// empty list.
		return correspondences == null ? Collections.<RelationshipCorrespondence>emptyList(): correspondences;
	}
	
	/**
	 * Translates a specific Relationship from a target Schema into a combination of Relationships 
	 * at the source Schema.
	 * @param targetRelationship
	 */
	@Override
	public Relationship translateTargetRelationship(Relationship targetRelationship) {
		logger.trace("Translating {}.", targetRelationship);
		
		// Non-atomic relationships are rejected before any lookup, with an
		// IllegalArgumentException.
		if (!targetRelationship.isAtomic()) {
			throw new IllegalArgumentException("Can only translate atomic relationships.");
		}
		
		// get the correspondences
		Collection<RelationshipCorrespondence> correspondences = getCorrespondencesForTargetRelationship(targetRelationship);

		// Gets one entry per correspondence, in list order; an unmapped target relationship leaves
		// this list empty, and UnionRelationship.union decides what that yields.
		List<Relationship> sourceRelationships = new ArrayList<Relationship>();

		// translate all correspondences
		for (RelationshipCorrespondence correspondence : correspondences) {
			sourceRelationships.add(correspondence.getSourceRelationship());
		}
		
		// Integrate the relationships
		logger.trace("Corresponding relationships: {}", sourceRelationships);
		Relationship translatedRelationship = UnionRelationship.union(sourceRelationships);
		
		logger.debug("Translated {} to {}.", targetRelationship, translatedRelationship);
		return translatedRelationship;
	}
	
	@Override
	public NaturalNumberSet estimateSourceCardinality(Relationship targetRelationship) {

		// Translate the target relationship into a corresponding source relationship
		Relationship sourceRelationship = translateTargetRelationship(targetRelationship);
		// A null translation is reported as the empty set instead of being passed to the schema.
		if (sourceRelationship == null) {
			return NaturalNumberSet.EMPTY_SET;
		}
		
		// TODO Don't translate it twice!!
		NaturalNumberSet cardinality = getSourceSchema().getCardinality(sourceRelationship);
		
		return cardinality;
	}
	
	@Override
	public NaturalNumberBag getRealSourceCardinality(Relationship targetRelationship) {
		// Translate the target relationship into a corresponding source relationship
		Relationship sourceRelationship = translateTargetRelationship(targetRelationship);
		// A null translation gives the empty bag, and this check comes before the instance check,
		// so that case needs no instance.
		if (sourceRelationship == null) {
			return NaturalNumberBag.EMPTY_BAG;
		}
		
		SchemaGraphInstance instance = getSourceInstance();
		// Real cardinalities are read from data, so a mapping built without a source instance
		// cannot answer and fails here.
		if (instance == null) {
			throw new IllegalStateException("No source instance available.");
		}
		
		// TODO Don't translate it twice!!
		NaturalNumberBag cardinalityBag = instance.getRealCardinality(sourceRelationship);
		
		return cardinalityBag;
	}

	@Override
	public Map<Relationship, List<RelationshipCorrespondence>> getRelationshipCorrespondences() {
		return Collections.unmodifiableMap(correspondencesByTargetRelationship);
	}

	@Override
	public void validateDomainsAndCodomains() throws IllegalStateException {
		boolean isValidationFailed = false;
		// Every target relationship is checked even after one fails, and the OR keeps any failure,
		// so one exception covers them all.
		for (Map.Entry<Relationship, List<RelationshipCorrespondence>> entry : correspondencesByTargetRelationship.entrySet()) {
			Relationship targetRelationship = entry.getKey();
			List<RelationshipCorrespondence> relationshipCorrespondences = entry.getValue();
			
			// The list passed in is the stored one, so correspondences added by the check become
			// part of the mapping; only that list grows, not the map's key set, so iterating the
			// entry set can go on.
			isValidationFailed |= validateForTargetRelationship(targetRelationship, relationshipCorrespondences);
		}
		
		if (isValidationFailed) {
			throw new IllegalStateException("Relationship mapping validation failed.");
		}
	}
	
	private boolean validateForTargetRelationship(
			Relationship targetRelationship,
			List<RelationshipCorrespondence> relationshipCorrespondences) {
		
		boolean isValidationFailed = false;
		
		// Collect all source nodes that would need to be mapped.
		Collection<Node> startNodes = new HashSet<>();
		
		// Source nodes mapped onto the target start node are collected in a set, so a source node
		// mapped twice counts once.
		for (NodeCorrespondence nodeCorrespondences : getCorrespondencesForTargetNode(targetRelationship.getStartNode())) {
			startNodes.add(nodeCorrespondences.getSourceNode());
		}
		
		Collection<Node> endNodes = new HashSet<>();
		for (NodeCorrespondence nodeCorrespondences : getCorrespondencesForTargetNode(targetRelationship.getEndNode())) {
			endNodes.add(nodeCorrespondences.getSourceNode());
		}
		
		// Remove all source nodes that are mapped by some relationships.
		for (RelationshipCorrespondence relationshipCorrespondence : relationshipCorrespondences) {
			Relationship sourceRelationship = relationshipCorrespondence.getSourceRelationship();
			// A source node is covered once some corresponding source relationship starts, or
			// ends, at it. Example: a target start node mapped from A and B, with one
			// correspondence starting at A, leaves {B}.
			startNodes.remove(sourceRelationship.getStartNode());
			endNodes.remove(sourceRelationship.getEndNode());
		}
		
		// All remaining source nodes need to be covered by an empty relationship to execute the mapping.
		if (!startNodes.isEmpty()) {
			logger.error("No corresponding relationship with start nodes {} for {}: {}", 
					startNodes, targetRelationship, relationshipCorrespondences);
			
			for (Node startNode : startNodes) {
				relationshipCorrespondences.add(
						new RelationshipCorrespondence(EmptyRelationship.createWithStartNode(startNode), targetRelationship));
			}
		}

		// Uncovered end nodes are handled the same way, using empty relationships that end at
		// them.
		if (!endNodes.isEmpty()) {
			logger.error("No corresponding relationship with end nodes {} for {}: {}", 
					endNodes, targetRelationship, relationshipCorrespondences);
			
			for (Node endNode : endNodes) {
				relationshipCorrespondences.add(new RelationshipCorrespondence(
						EmptyRelationship.createWithEndNode(endNode), targetRelationship));
			}
		}
		
		return isValidationFailed;
	}
	
}
