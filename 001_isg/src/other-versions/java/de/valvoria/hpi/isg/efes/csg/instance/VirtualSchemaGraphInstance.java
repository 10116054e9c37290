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
 * This class holds an instance of a given schema graph. It is possible to:
 * <ul>
 * <li>query explicitly set cardinalities of {@link Relationship}s,</li>
 * <li>check that every {@link Relationship} guarantees the prescribed cardinality by taking a look at
 * {@link #actualCardinalities} and</li>
 * <li>back the instance with an instance of a data store, i.e. use an appropriate {@link DataStoreAdapter} to execute
 * queries against it.</li>
 * </ul>
 * 
 * @see BasicSchemaGraph
 * @see DataStoreAdapters
 */
public class VirtualSchemaGraphInstance implements SchemaGraphInstance {

    private Logger logger = LogManager.getLogger(VirtualSchemaGraphInstance.class.getSimpleName());

    /**
     * Determines, whether DataStoreAdapters' query results will be cached.
     */
    private static boolean CACHE_ENABLED = false;

    /**
     * The schema graph that underlies this instance.
     */
    private BasicSchemaGraph schemaGraph;

    /**
     * A mapping from {@link Relationship}s to their current cardinalities.
     * 
     * @see SchemaGraphInstance#setActualCardinality(Relationship, NaturalNumberSet)
     */
    private Map<Relationship, NaturalNumberSet> actualCardinalities;

    /**
     * All those {@link Relationship}s have actual cardinalities that violate their prescribed cardinalities.
     */
    private Set<Relationship> violatedRelationships;

    /**
     * The data store adapter responsible for querying the underlying data store.
     */
    private DataStoreAdapter dataStoreAdapter;

    /**
     * Maps {@link Node}s to their real size. A negative value marks a missing entry.
     */
    private Object2IntMap<Node> realNoadSizeCache;

    /**
     * A mapping from {@link Relationship}s to their real cardinality bags.
     * 
     * @see #setRealCardinality(Relationship, NaturalNumberBag)
     */
    private Map<Relationship, NaturalNumberBag> realCardinalityCache;

    /**
     * Simple constructor for a given instance of a schema graph. The {@link SchemaGraphInstance} will be associated
     * with a given instance of a {@link BasicSchemaGraph}.
     * 
     * @param schemaGraph
     *        {@link BasicSchemaGraph} that underlies this {@link VirtualSchemaGraphInstance}.
     */
    public VirtualSchemaGraphInstance(final BasicSchemaGraph schemaGraph) {
        this.schemaGraph = schemaGraph;
        this.actualCardinalities = new HashMap<Relationship, NaturalNumberSet>();
        this.violatedRelationships = new HashSet<>();
        this.realCardinalityCache = new HashMap<Relationship, NaturalNumberBag>();
        this.realNoadSizeCache = new Object2IntOpenHashMap<>();
        // A miss in this map yields -1 instead of 0, so a cached size of 0 stays distinguishable
        // from an absent entry; getRealSize relies on the negative value to decide when to query.
        this.realNoadSizeCache.defaultReturnValue(-1);
    }

    /**
     * Tries to acquire a {@link DataStoreAdapter} for this {@link VirtualSchemaGraphInstance}. The adapter will be used
     * to query information from the underlying data store.
     * 
     * @param dataStore
     *        Represents the underlying data store.
     * @return <code>true</code> indicating, whether there is a {@link DataStoreAdapter} available for this
     *         {@link VirtualSchemaGraphInstance} now, otherwise <code>false</code>.
     */
    public boolean acquireDataStoreAdapter(final Object dataStore) {
        if (dataStore == null) {
            throw new IllegalArgumentException();
        }

        // An adapter acquired earlier is kept and the given data store is ignored, so the adapter
        // stays bound to the first store.
        if (this.dataStoreAdapter != null) {
            // no need to create another one
            return true;
        }

        // create the DataStoreAdapter for the given data store and the schema graph
        try {
            this.dataStoreAdapter = DataStoreAdapters.createFor(this.schemaGraph, dataStore);
        } catch (final Exception e) {
            // A failing factory is only logged; the adapter then stays null and false is returned.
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
        return this.dataStoreAdapter;
    }

    @Override
    public void setActualCardinality(final Relationship relationship, final NaturalNumberSet cardinality) {
        if (!this.schemaGraph.contains(relationship)) {
            throw new IllegalArgumentException();
        }

        // check whether there is a change
        final NaturalNumberSet oldCardinality = this.actualCardinalities.get(relationship);
        // An equal cardinality is only logged here; the method does not return, so the violation
        // check and the put below still run.
        if (cardinality.equals(oldCardinality)) {
            this.logger.trace("Not changing cardinality of {}, because it already was {}.", relationship, cardinality);
        }

        // check whether this set violates its prescribed cardinality
        final NaturalNumberSet prescribedCardinality = this.getPrescribedCardinality(relationship);
        // A relationship counts as violated as soon as any value of its actual set lies outside
        // the prescribed set; the relationship is removed from the violated set again once a later
        // call is a subset.
        if (cardinality.isSubsetOf(prescribedCardinality)) {
            // we do not need to care about this relationship
            this.violatedRelationships.remove(relationship);
            this.actualCardinalities.put(relationship, cardinality);

        } else {
            this.violatedRelationships.add(relationship);
            this.actualCardinalities.put(relationship, cardinality);
        }
    }

    @Override
    public NaturalNumberSet getActualCardinality(final Relationship relationship) {
        // check, whether cardinality has been set already
        NaturalNumberSet actualCardinality = this.actualCardinalities.get(relationship);
        if (actualCardinality == null) {
            // query cardinality
            this.logger.debug("Missing actual cardinality for {}, querying it now.", relationship);
            final NaturalNumberBag realCardinality = this.getRealCardinality(relationship);
            // The bag is reduced to an interval before being stored, so later reads see its range
            // and not its counts.
            actualCardinality = realCardinality.toInterval();
            // Storing through setActualCardinality also updates the violated set, so a lazily
            // queried cardinality is checked the same way as an explicit one.
            this.setActualCardinality(relationship, actualCardinality);
        }
        return actualCardinality;
    }

    @Override
    public NaturalNumberSet getPrescribedCardinality(final Relationship relationship) {
        return this.schemaGraph.getCardinality(relationship);
    }

    /**
     * Collects all those relationships from {@link #actualCardinalities} whose actual cardinality violates their
     * prescribed cardinality.
     * 
     * @return A collection of all {@link Relationship}s whose actual cardinality violates their prescribed
     *         cardinality.
     */
    public Collection<Relationship> getViolatedRelationships() {
        return Collections.unmodifiableCollection(this.violatedRelationships);
    }

    @Override
    public Collection<Constraint> getViolatedConstraints() {
        final List<Constraint> violatedConstraints = new ArrayList<>();
        for (final Relationship violatedRelationship : this.violatedRelationships) {
            final Constraint constraint = this.schemaGraph.getConstraints(violatedRelationship).toConstraint();
            violatedConstraints.add(constraint);
        }
        return violatedConstraints;
    }

    public BasicSchemaGraph getBaseSchemaGraph() {
        return this.getSchema();
    }

    @Override
    public NaturalNumberBag getRealCardinality(final Relationship relationship) {
        if ((relationship == null) || !schemaGraph.contains(relationship)) {
            throw new IllegalArgumentException(String.valueOf(relationship));
        }

        // check, whether that method has been called already
        NaturalNumberBag cardinality = this.realCardinalityCache.get(relationship);
        this.logger.trace("Cached cardinality of {}: {}", relationship, cardinality);
        if (cardinality == null) {
            // With no start node there is nothing to count, so the result is the empty bag
            // regardless of the data store.
            if (relationship.getStartNode() == null) {
                // start node is missing, so there is nothing to count
                cardinality = NaturalNumberBag.EMPTY_BAG;

            } else if (relationship.getEndNode() == null) {
                // end node is missing, so every start node has zero partners
                final int startNodeSize = this.getRealSize(relationship.getStartNode());
                // With no end node every start element has zero partners; a start node of size 5
                // yields a bag holding the value 0 five times.
                cardinality = new NaturalNumberBag();
                cardinality.count(0, startNodeSize);

            } else if (this.hasDataStoreAdapter()) {
                // send a query to the data store adapter
                cardinality = this.dataStoreAdapter.queryCardinality(relationship);

            } else {
                // Without an adapter an empty bag is returned, and it is cached only if caching is
                // on.
                this.logger
                        .warn("Neither a cached cardinality bag nor a data store adapter is available for {}. Assuming empty bag.",
                                relationship);
                cardinality = NaturalNumberBag.EMPTY_BAG;
            }

            // CACHE_ENABLED is false and never changed here, so every call recomputes unless
            // setRealCardinality has filled the cache explicitly.
            if (CACHE_ENABLED) {
                this.setRealCardinality(relationship, cardinality);
            }
        }
        return cardinality;
    }

    @Override
    public int getRealSize(final Node node) {
        // node must be non-null and contained in the schema graph
        if (node == null) {
            throw new NullPointerException("node must not be null.");
        }
        if (!this.schemaGraph.containsNode(node)) {
            throw new IllegalArgumentException(String.format("Node not contained in schema graph: %s.", node));
        }

        int size = this.realNoadSizeCache.getInt(node);
        // A negative value is the miss marker set in the constructor, so a size of 0 taken from
        // the cache is returned as is.
        if (size < 0) {
            if (this.hasDataStoreAdapter()) {
                size = this.dataStoreAdapter.querySize(node);
            } else {
                this.logger
                        .warn("Neither a cached node size nor a data store adapter is available for {}. Assuming empty node.",
                                node);
                size = 0;
            }
            // Sizes obtained here are kept only when caching is on; sizes stored by
            // setRealCardinality are kept regardless.
            if (CACHE_ENABLED) {
                this.realNoadSizeCache.put(node, size);
            }
        }
        return size;
    }

    /**
     * Adds a cardinality bag to the internal cache of {@link Relationship}s and their real cardinalities.
     * 
     * @param relationship
     *        whose cardinality should be set.
     * @param cardinality
     *        The new cardinality bag of {@code relationship}.
     */
    public void setRealCardinality(final Relationship relationship, final NaturalNumberBag cardinality) {
        this.logger.trace("Setting cardinality of {} to {}.", relationship, cardinality);
        this.realCardinalityCache.put(relationship, cardinality);
        // The bag's cardinality counts the start elements it describes, and it is stored as the
        // start node's size so that getRealSize can answer without querying.
        int numNodes = cardinality.getCardinality();

        // save number of asked nodes
        final Node startNode = relationship.getStartNode();
        this.realNoadSizeCache.put(startNode, numNodes);
    }

    @Override
    public BasicSchemaGraph getSchema() {
        return this.schemaGraph;
    }

    @Override
    public NaturalNumberSet getCardinality(final Relationship relationship) {
        return this.getRealCardinality(relationship).toInterval();
    }

    @Override
    public boolean areOverlapping(final Node node1, final Node node2) {
        // Overlap checks are not supported for this instance and always throw.
        throw new UnsupportedOperationException();
    }
}
