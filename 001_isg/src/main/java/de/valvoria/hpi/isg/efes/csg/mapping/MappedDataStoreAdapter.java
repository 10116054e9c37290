/*
 * Answers cardinality and size queries on a target schema graph from a source instance, through a
 * relationship mapping. A MappedDataStore wraps the mapping, and initializing that class registers
 * a factory for this adapter under the MappedDataStore type. Both setDataStore and setSchemaGraph
 * must be called before any query, since the queries use the mapping and the graph those calls
 * set. Queries for keys and values are not supported and throw.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.instance.DataStoreAdapter;
import de.valvoria.hpi.isg.efes.csg.instance.DataStoreAdapters;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.UnionNode;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MappedDataStoreAdapter implements DataStoreAdapter {

	private static final Logger logger = LogManager.getLogger(MappedDataStoreAdapter.class
			.getSimpleName());
	
	
	/**
	 * Taken from the MappedDataStore in setDataStore, and null until then.
	 */
	private RelationshipMapping mapping;

	private BasicSchemaGraph schemaGraph;
	
	@Override
	public void setSchemaGraph(BasicSchemaGraph schemaGraph) {
		this.schemaGraph = schemaGraph;
	}

	@Override
	public NaturalNumberBag queryCardinality(Relationship relationship) {
		logger.debug("Querying cardinality of {}.", relationship);
		
		// Only relationships of the target graph are accepted; the mapping then translates them
		// and counts them on the source instance.
		if (!schemaGraph.contains(relationship)) {
			throw new IllegalArgumentException(String.valueOf(relationship));
		}
		
		NaturalNumberBag cardinality = mapping.getRealSourceCardinality(relationship);
		logger.debug("Result: {}.", cardinality);
		
		return cardinality;
	}

	@Override
	public Iterator<KeyValueCount> queryKeysWithCardinality(
			Relationship relationship) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<KeyValueCount> queryKeyValuesWithCardinality(
			Relationship relationship) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> getValues(Node node) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setDataStore(Object dataStore) throws IllegalArgumentException {
		// Anything but a MappedDataStore, null included, is refused with its string form as the
		// message.
		if (dataStore == null || !(dataStore instanceof MappedDataStore)) {
			throw new IllegalArgumentException(String.valueOf(dataStore));
		}
		
		// use the wrapped mapping; its source instance must provide a data store adapter
		MappedDataStore mappedDataStore = (MappedDataStore)dataStore;
		SchemaGraphInstance sourceInstance = mappedDataStore.mapping.getSourceInstance();
		mapping = mappedDataStore.mapping;
		// The wrapped mapping's source instance is where the queries on this store are answered,
		// so it must have its own data store adapter.
		if (!sourceInstance.hasDataStoreAdapter()) {
			throw new IllegalArgumentException(
					sourceInstance + " has no data store adapter and can thus not be used as mapped data store.");
		}
	}
	
	public static class Factory implements DataStoreAdapter.Factory {
		@Override
		public DataStoreAdapter createAdapter() {
			return new MappedDataStoreAdapter();
		}
	}

	public static class MappedDataStore {
		private RelationshipMapping mapping;

		static {
			// Runs once when MappedDataStore is initialized, for example on its first constructor
			// call, so the factory is registered before any such store is handed over.
			DataStoreAdapters.registerFactory(MappedDataStore.class, new Factory());
		}

		public MappedDataStore(RelationshipMapping mapping) {
			this.mapping = mapping;
		}
		
	}
	
	@Override
	public int querySize(Node node) {
		if (!schemaGraph.containsNode(node)) {
			throw new IllegalArgumentException(String.valueOf(node));
		}
		
		// get all mapped source nodes
		Collection<NodeCorrespondence> correspondences = mapping.getCorrespondencesForTargetNode(node);
		
		// if none exists, the value set is empty
		if (correspondences.isEmpty()) {
			// An unmapped target node has no source values, so its size is zero without touching
			// the source instance.
			return 0;
		}
		
		// otherwise, query the size of the union of the source nodes on the source instance
		List<Node> sourceNodes = new ArrayList<>();
		for (NodeCorrespondence correspondence : correspondences) {
			sourceNodes.add(correspondence.getSourceNode());
		}
		// Example: a target node mapped from source nodes A and B is measured as the size of the
		// union of A and B on the source instance.
		Node queryNode = UnionNode.union(sourceNodes);
		SchemaGraphInstance sourceInstance = mapping.getSourceInstance();
		int size = sourceInstance.getRealSize(queryNode);
		
		return size;
	}

}
