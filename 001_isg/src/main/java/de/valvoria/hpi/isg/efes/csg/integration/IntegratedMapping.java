/*
 * Combines several relationship mappings, each over its own basic source schema graph, into one
 * mapping whose source is an IntegratedSchemaGraph holding all of those graphs. The constructor
 * registers each mapping and its graph under the graph's name. It builds a combined instance only
 * when every mapping has a source instance. Target-side queries go to every registered mapping:
 * correspondences are concatenated, and relationship translations are merged into one
 * UnionRelationship. The cardinality methods first translate the target relationship this way,
 * then ask the integrated graph or the combined instance about the result.
 */
package de.valvoria.hpi.isg.efes.csg.integration;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.SchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.RelationshipMapping;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.relationships.UnionRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegratedMapping implements RelationshipMapping {

    private static final Logger logger = LogManager.getLogger(IntegratedMapping.class.getSimpleName());

    /**
     * Registered mappings, keyed by their source graph's name; a later mapping whose graph has the
     * same name replaces the earlier one, both here and in source.
     */
    private Map<String, RelationshipMapping> mappings;

    private IntegratedSchemaGraph source;

    /**
     * Stays null unless every mapping passed to the constructor had a source instance.
     */
    private IntegratedSchemaGraphInstance instance;

    public IntegratedMapping(Collection<RelationshipMapping> integratedMappings) {
        this.mappings = new HashMap<String, RelationshipMapping>();
        List<SchemaGraphInstance> sourceInstances = new ArrayList<SchemaGraphInstance>();
        // Cleared as soon as one mapping lacks a source instance, so a partial set of instances
        // never yields a combined instance.
        boolean createInstance = true;
        this.source = new IntegratedSchemaGraph();
        for (RelationshipMapping mapping : integratedMappings) {
            SchemaGraph sourceSchema = mapping.getSourceSchema();
            // Only basic graphs can be added to the integrated graph, so any other kind of source
            // schema rejects the whole collection.
            if (!(sourceSchema instanceof BasicSchemaGraph)) {
                throw new IllegalArgumentException("Given source must contain a BasicSchemaGraph.");
            }
            BasicSchemaGraph basicSchemaGraph = (BasicSchemaGraph) sourceSchema;
            this.source.add(basicSchemaGraph);

            String sourceName = basicSchemaGraph.getName();
            this.mappings.put(sourceName, mapping);
            SchemaGraphInstance sourceInstance = mapping.getSourceInstance();
            if (sourceInstance != null) {
                sourceInstances.add(sourceInstance);
            } else {
                createInstance = false;
            }
        }

        if (createInstance) {
            this.instance = new IntegratedSchemaGraphInstance(sourceInstances);
        }
    }

    @Override
    public Map<Node, List<NodeCorrespondence>> getNodeCorrespondences() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<NodeCorrespondence> getCorrespondencesForTargetNode(Node targetNode) {
        // Concatenates each mapping's correspondences for the node, starting with a capacity of
        // one per mapping; correspondences that appear in several mappings are kept as separate
        // entries.
        List<NodeCorrespondence> result = new ArrayList<>(this.mappings.size());

        for (NodeMapping mapping : this.mappings.values()) {
            result.addAll(mapping.getCorrespondencesForTargetNode(targetNode));
        }

        return result;
    }

    @Override
    public Collection<RelationshipCorrespondence> getCorrespondencesForTargetRelationship(
            Relationship targetRelationship) {
        List<RelationshipCorrespondence> result = new ArrayList<>(this.mappings.size());

        for (RelationshipMapping mapping : this.mappings.values()) {
            result.addAll(mapping.getCorrespondencesForTargetRelationship(targetRelationship));
        }

        return result;
    }

    @Override
    public Map<Relationship, List<RelationshipCorrespondence>> getRelationshipCorrespondences() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each mapping contributes its own translation, and mappings that return null are skipped. For
     * example, if two of three mappings translate the relationship, the result is the union of
     * those two; if none translate it, null is returned. The union follows the map's iteration
     * order.
     */
    @Override
    public Relationship translateTargetRelationship(Relationship targetRelationship) {
        List<Relationship> translatedRelationships = new ArrayList<Relationship>();
        for (RelationshipMapping mapping : this.mappings.values()) {
            Relationship partialRelationship = mapping.translateTargetRelationship(targetRelationship);
            logger.trace(" Partial translation {} to {}.", targetRelationship, partialRelationship);
            if (partialRelationship != null) {
                translatedRelationships.add(partialRelationship);
            }
        }

        if (translatedRelationships.isEmpty()) {
            logger.trace("Could not translate {}.", targetRelationship);
            return null;
        }

        Relationship translatedRelationship = UnionRelationship.union(translatedRelationships);
        logger.trace("Translated {} to {}.", targetRelationship, translatedRelationship);
        return translatedRelationship;
    }

    @Override
    public void validateDomainsAndCodomains() throws IllegalStateException {
        // Stops at the first mapping whose validation throws IllegalStateException, so later
        // mappings are not checked.
        for (RelationshipMapping mapping : this.mappings.values()) {
            mapping.validateDomainsAndCodomains();
        }
    }

    @Override
    public NaturalNumberSet estimateSourceCardinality(Relationship targetRelationship) {
        Relationship sourceRelationship = this.translateTargetRelationship(targetRelationship);
        // An untranslatable relationship has no source counterpart, so its estimated cardinality
        // is the empty set rather than null.
        if (sourceRelationship == null) {
            return NaturalNumberSet.EMPTY_SET;
        }
        return this.source.getCardinality(sourceRelationship);
    }

    @Override
    public boolean isBackedByInstance() {
        return this.getSourceInstance() != null;
    }

    @Override
    public SchemaGraphInstance getSourceInstance() {
        return this.instance;
    }

    /**
     * Reads the combined instance, so it relies on isBackedByInstance being true; an
     * untranslatable relationship yields the empty bag.
     */
    @Override
    public NaturalNumberBag getRealSourceCardinality(Relationship targetRelationship) {
        Relationship sourceRelationship = this.translateTargetRelationship(targetRelationship);
        if (sourceRelationship == null) {
            logger.debug("Could not translate {}.", targetRelationship);
            return NaturalNumberBag.EMPTY_BAG;
        }

        return this.instance.getRealCardinality(sourceRelationship);
    }

    @Override
    public SchemaGraph getSourceSchema() {
        return this.source;
    }

}
