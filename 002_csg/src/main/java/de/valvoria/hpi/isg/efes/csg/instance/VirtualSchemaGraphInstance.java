package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A schema graph instance that is backed by an actual data store.
 *
 */
public class VirtualSchemaGraphInstance implements SchemaGraphInstance {

    /**
     * Class logger.
     */
    private Logger logger = LogManager.getLogger(VirtualSchemaGraphInstance.class.getSimpleName());

    /**
     * If enabled, all values that have been read from the data store will be cached.
     */
    private static boolean CACHE_ENABLED = false;

    /**
     * The {@link BasicSchemaGraph} that this instance belongs to.
     */
    private BasicSchemaGraph schemaGraph;

    /**
     * Stores the actual cardinalities that have been set or queried for the relationships.
     */
    private Map<Relationship, NaturalNumberSet> actualCardinalities;

    /**
     * Stores references to the {@link Relationship}s that are currently valued as violating the prescribed cardinality
     * of the {@link #schemaGraph}.
     */
    private Set<Relationship> violatedRelationships;

    /**
     * A reference to a data store adapter to the actual instance data if one was successfully aquired. <tt>null</tt> if
     * no such reference has been <tt>aquired</tt> yet.
     */
    private DataStoreAdapter dataStoreAdapter;

    /**
     * A simple cache for real node sizes. Possible entries will be overwritten by new calculation requests.
     */
    private Object2IntMap<Node> realNoadSizeCache;

    /**
     * This cache contains the cardinalities of a {@link Relationship} retrieved from a data store.
     */
    private Map<Relationship, NaturalNumberBag> realCardinalityCache;

    /**
     * Simple constructor to init the {@link #schemaGraph} reference.
     *
     * @param schemaGraph
     */
    public VirtualSchemaGraphInstance(BasicSchemaGraph schemaGraph) {

        this.schemaGraph = schemaGraph;
        this.actualCardinalities = new HashMap<>();
        this.violatedRelationships = new HashSet<>();
        this.realCardinalityCache = new HashMap<>();
        this.realNoadSizeCache = new Object2IntOpenHashMap<Node>();
        // A return of -1 marks a missing entry, since real sizes are never negative.
        this.realNoadSizeCache.defaultReturnValue(-1);
    }

    /**
     * Idempotent: once an adapter exists, later calls keep it and ignore the new data store.
     * Creation failures are logged and reported as false rather than thrown.
     */
    public boolean acquireDataStoreAdapter(Object dataStore) {
        if (dataStore == null) {
            throw new IllegalArgumentException();
        }

        if (this.dataStoreAdapter != null) {
            return true;
        }

        try {
            this.dataStoreAdapter = DataStoreAdapters.createFor(this.schemaGraph, dataStore);
        } catch (Exception e) {
            this.logger.warn("An exception occured when trying to acquire a data store adapter.");
            this.logger.catching(e);
        }

        return this.dataStoreAdapter != null;
    }

    @Override
    public boolean hasDataStoreAdapter() {
        return this.dataStoreAdapter != null;
    }

    @Override
    public DataStoreAdapter getDataStoreAdapter() {
        return dataStoreAdapter;
    }

    @Override
    public void setActualCardinality(Relationship relationship,
                                     NaturalNumberSet cardinality) {
        if (!this.schemaGraph.contains(relationship)) {
            throw new IllegalArgumentException();
        }
        // Log if the new value equals the old one.
        NaturalNumberSet oldCardinality = this.actualCardinalities.get(relationship);
        // Only logs; the value is still stored and violation state recomputed below.
        if (cardinality.equals(oldCardinality)) {
            this.logger.trace("Not changing cardinality of {}, because it already was {}.", relationship, cardinality);

        }
        // Update the violated associations list.
        NaturalNumberSet prescribedCardinality = this.getPrescribedCardinality(relationship);
        // A cardinality is compliant only when it lies within the prescribed set; both branches
        // store it, only the violation set differs.
        if (cardinality.isSubsetOf(prescribedCardinality)) {
            this.violatedRelationships.remove(relationship);
            this.actualCardinalities.put(relationship, cardinality);

            // TODO: Maybe mark the repair task as done here?
        } else {
            this.violatedRelationships.add(relationship);
            this.actualCardinalities.put(relationship, cardinality);

            // TODO: Maybe add a repair task here.
        }
    }

    @Override
    public NaturalNumberSet getActualCardinality(Relationship relationship) {
        NaturalNumberSet actualCardinality = this.actualCardinalities.get(relationship);
        if (actualCardinality == null) {
            this.logger.debug("Missing actual cardinality for {}, querying it now.", relationship);
            NaturalNumberBag realCardinality = this.getRealCardinality(relationship);
            // The bag is collapsed to an interval and stored, so later calls skip the data store.
            actualCardinality = realCardinality.toInterval();
            this.setActualCardinality(relationship, actualCardinality);
        }
        return actualCardinality;
    }

    @Override
    public NaturalNumberSet getPrescribedCardinality(Relationship relationship) {
        return this.schemaGraph.getCardinality(relationship);
    }

    public Collection<Relationship> getViolatedRelationships() {
        // A read-only view; it reflects later changes to the violation set.
        return Collections.unmodifiableCollection(this.violatedRelationships);
    }

    @Override
    public Collection<Constraint> getViolatedConstraints() {
        List<Constraint> violatedConstraints = new ArrayList<>();
        for (Relationship violatedRelationship : this.violatedRelationships) {
            Constraint constraint = this.schemaGraph.getConstraints(violatedRelationship).toConstraint();
            violatedConstraints.add(constraint);
        }
        return violatedConstraints;
    }

    public BasicSchemaGraph getBaseSchemaGraph() {
        return getSchema();
    }

    @Override
    public NaturalNumberBag getRealCardinality(Relationship relationship) {
        if (relationship == null || !this.schemaGraph.contains(relationship)) {
            throw new IllegalArgumentException(String.valueOf(relationship));
        }

        NaturalNumberBag cardinality = this.realCardinalityCache.get(relationship);
        this.logger.trace("Cached cardinality of {}: {}", relationship, cardinality);

        if (cardinality == null) {
            // Compute the real cardinality of the primitive.
            if (relationship.getStartNode() == null) {
                // Without a start node, there is nothing to count.
                cardinality = NaturalNumberBag.EMPTY_BAG;

            } else if (relationship.getEndNode() == null) {
                // With no end node every start node instance counts as having zero partners, so a
                // start node of size 5 gives a bag with 0 counted five times.
                int startNodeSize = this.getRealSize(relationship.getStartNode());
                cardinality = new NaturalNumberBag();
                cardinality.count(0, startNodeSize);

            } else if (this.hasDataStoreAdapter()) {
                cardinality = this.dataStoreAdapter.queryCardinality(relationship);

            } else {
                // Assume that this relationship is inactive.
                this.logger.warn("Neither a cached cardinality bag nor a data store adapter is available for {}. Assuming empty bag.", relationship);
                cardinality = NaturalNumberBag.EMPTY_BAG;
            }

            // Caching is off, so each call recomputes and may query the data store again unless
            // setRealCardinality was called explicitly.
            if (CACHE_ENABLED) {
                this.setRealCardinality(relationship, cardinality);
            }
        }

        return cardinality;
    }

    @Override
    public int getRealSize(Node node) {
        if (node == null) {
            throw new NullPointerException("node must not be null.");
        }
        if (!this.schemaGraph.containsNode(node)) {
            throw new IllegalArgumentException(String.format(
                    "Node not contained in schema graph: %s.", node));

        }

        // Values written by setRealCardinality are read here even while caching is disabled.
        int size = this.realNoadSizeCache.getInt(node);
        if (size < 0) {
            if (this.hasDataStoreAdapter()) {
                size = this.dataStoreAdapter.querySize(node);
            } else {
                this.logger.warn("Neither a cached node size nor a data store adapter is available for {}. Assuming empty node.", node);
                size = 0;
            }

            if (CACHE_ENABLED) {
                this.realNoadSizeCache.put(node, size);
            }
        }

        return size;
    }

    public void setRealCardinality(Relationship relationship, NaturalNumberBag cardinality) {
        this.logger.trace("Setting cardinality of {} to {}.", relationship, cardinality);
        this.realCardinalityCache.put(relationship, cardinality);

        // The cardinality of the bag is taken as the number of start nodes.
        int numNodes = cardinality.getCardinality();

        // Cache it as the size of the start node of the relationship.
        Node startNode = relationship.getStartNode();
        // Overwrites any earlier size for the start node, so the last cardinality set for any
        // relationship from that node wins.
        this.realNoadSizeCache.put(startNode, numNodes);
    }

    /**
     * Retrieve the {@link BasicSchemaGraph} object that is backing this instance.
     *
     * @return
     */
    @Override
    public BasicSchemaGraph getSchema() {
        return this.schemaGraph;
    }

    @Override
    public NaturalNumberSet getCardinality(Relationship relationship) {
        // This acts as a getter for the real cardinality.
        return this.getRealCardinality(relationship).toInterval();
    }

    @Override
    public boolean areOverlapping(Node node1, Node node2) {
        throw new UnsupportedOperationException();
    }

}
