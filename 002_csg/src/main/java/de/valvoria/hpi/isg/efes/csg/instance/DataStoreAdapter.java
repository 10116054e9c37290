package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Iterator;

/**
 * <p>
 * Adapter for data stores which provides access to data by providing information about the data.
 * </p>
 *
 */
public interface DataStoreAdapter {

    /**
     * <p>
     * Sets the schema graph to the adapter.
     * </p>
     *
     * @param schemaGraph
     */
    void setSchemaGraph(BasicSchemaGraph schemaGraph);

    /**
     * <p>
     * Queries the cardinality of a relationship.
     * </p>
     *
     * @param relationship
     * @return the cardinality bag of the relationship
     * @see SchemaGraphInstance#getRealCardinality(Relationship)
     */
    NaturalNumberBag queryCardinality(Relationship relationship);

    /**
     * <p>
     * Sets the data store that is to be used as data source by this object. The acceptable type of the given object
     * depends on the actual adapter.
     * </p>
     *
     * @param dataStore
     * @throws IllegalArgumentException if the given data store cannot be used
     */
    void setDataStore(Object dataStore) throws IllegalArgumentException;

    /**
     * <p>
     * Queries the real size of the node in the data store, i.e. the number of occurrences of the node in the data.
     * </p>
     *
     * @param startNode
     * @return
     * @see SchemaGraphInstance#getRealSize(Node)
     */
    int querySize(Node startNode);

    /**
     * <p>
     * Creates statistics on the (start) nodes associated with the given relationship and returns an iterator of them.
     * It counts the number of values occuring many times with the label of the relationship.
     * </p>
     *
     * @param relationship
     * @return an iterator of key-value counts
     */
    Iterator<KeyValueCount> queryKeysWithCardinality(Relationship relationship);

    /**
     * <p>
     * Creates statistics on the (start) nodes and their values associated with the given relationship and returns an
     * iterator of them. It counts the number of values occurring many times with the label of the relationship.
     * </p>
     *
     * @param relationship
     * @return an iterator of key-value counts
     */
    Iterator<KeyValueCount> queryKeyValuesWithCardinality(Relationship relationship);

    /**
     * <p>
     * Create an iterator over the values of instances of the node.
     * </p>
     *
     * @param node
     * @return the iterator, which returns strings that can be converted to the node's {@link Datatype}.
     */
    Iterator<String> getValues(Node node);

    /**
     * Represents a strategy to construct a {@link DataStoreAdapter}.
     *
     */
    interface Factory {

        /**
         * Constructs a new {@link DataStoreAdapter}.
         *
         * @return the new {@link DataStoreAdapter}
         */
        DataStoreAdapter createAdapter();
    }

    /**
     * Interface collecting information to the number of instances of a certain value of a association.
     */
    interface KeyValueCount {

        /**
         * Retrieve the key (i.e., the start node's value) of this count.
         *
         * @return the key
         */
        String getKey();

        /**
         * Retrieve the value, for which this count was calculated
         *
         * @return the value
         */
        String getValue();

        /**
         * Retrieve the number of occurrences of this value for the {@link Relationship} that this count is associated
         * with.
         *
         * @return the number of occurrences
         */
        int getCount();

        /**
         * Updates the number of ocurrences for this {@link KeyValueCount}.
         *
         * @param incr the count value to apply
         */
        void setCount(int incr);

        /**
         * Checks if two {@link KeyValueCount}s have the same key and value.
         *
         * @param other the key value that should be matched
         * @return true if the two key values are equivalent; false otherwise
         */
        boolean keyValueEqual(KeyValueCount other);
    }

}
