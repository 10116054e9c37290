/*
 * Computes cardinalities and sizes over several schema instances viewed as one union, each
 * instance keyed by its schema's name. A relationship or node is split into per-schema parts, each
 * part is answered by its own instance, and the partial results are combined. Union relationships
 * over value nodes and value node sizes are answered by streaming keys or values from each
 * instance's data store adapter. The per-instance streams are combined through wrapping iterators,
 * so equal entries from different schemas are counted as one. Most other SchemaGraphInstance
 * operations are unsupported and throw.
 */
package de.valvoria.hpi.isg.efes.csg.integration;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.instance.DataStoreAdapter;
import de.valvoria.hpi.isg.efes.csg.instance.DataStoreAdapter.KeyValueCount;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.Node.ContentType;
import de.valvoria.hpi.isg.efes.csg.nodes.Node.Operation;
import de.valvoria.hpi.isg.efes.csg.nodes.UnionNode;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.relationships.UnionRelationship;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a logical instance representing the union of multiple instances (not
 * integration!) of multiple base schemas. There are no relationships between
 * the base schemas. Operations available for the base instances are extended to
 * distributed operations, if possible.
 */
public class IntegratedSchemaGraphInstance implements SchemaGraphInstance {

	private static final Logger logger = LogManager
			.getLogger(IntegratedSchemaGraphInstance.class.getSimpleName());

	/**
	 * Keyed by schema name, so a later instance with the same schema name replaces an earlier one
	 * in the constructor.
	 */
	private Map<String, SchemaGraphInstance> instances = new HashMap<>();
	/**
	 * Starts true and is ANDed with every given instance, so it stays true only if all of them
	 * have an adapter, or if the collection is empty.
	 */
	private boolean hasDataStoreAdapter = true;

	public IntegratedSchemaGraphInstance(Collection<SchemaGraphInstance> schemaGraphInstances) {
		for (SchemaGraphInstance schemaGraphInstance : schemaGraphInstances) {
			String schemaName = schemaGraphInstance.getSchema().getName();
			this.instances.put(schemaName, schemaGraphInstance);

			this.hasDataStoreAdapter &= schemaGraphInstance.hasDataStoreAdapter();
		}
	}

	@Override
	public BasicSchemaGraph getSchema() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Collapses the bag of real per-element cardinalities into an interval; getActualCardinality
	 * computes the same value.
	 */
	public NaturalNumberSet getCardinality(Relationship relationship) {
		return this.getRealCardinality(relationship).toInterval();
	}

	public NaturalNumberSet getPrescribedCardinality(Relationship relationship) {
		throw new UnsupportedOperationException();
	}

	public NaturalNumberSet getActualCardinality(Relationship relationship) {
		return this.getRealCardinality(relationship).toInterval();
	}

	public Collection<Constraint> getViolatedConstraints() {
		throw new UnsupportedOperationException();
	}

	public void setActualCardinality(Relationship relationship, NaturalNumberSet cardinality) {
		throw new UnsupportedOperationException();
	}

	public boolean areOverlapping(Node node1, Node node2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasDataStoreAdapter() {
		return this.hasDataStoreAdapter;
	}

	@Override
	public DataStoreAdapter getDataStoreAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public NaturalNumberBag getRealCardinality(Relationship relationship) {
		logger.trace("#getRealCardinality({}).", relationship);
		// Only union relationships are distributed; any other relationship must belong wholly to
		// one schema and is passed to that schema's instance.
		switch (relationship.getOperationType()) {
		case UNION:
			// Group the base relationships by their schema instances.
			UnionRelationship unionRelationship = (UnionRelationship) relationship;
			// Keyed by instance object, so all base relationships of one schema land in one list
			// and are re-unioned into a single query per instance.
			Map<SchemaGraphInstance, List<Relationship>> relationshipsByInstance = new HashMap<>();
			for (Relationship baseRelationship : unionRelationship.getBaseRelationships()) {
				SchemaGraphInstance instance = this.getInstance(baseRelationship);

				List<Relationship> relationships = relationshipsByInstance.get(instance);
				if (relationships == null) {
					relationships = new ArrayList<>(1);
					relationshipsByInstance.put(instance, relationships);
				}
				relationships.add(baseRelationship);
			}

			// Value start nodes need merging across instances, because the same value can appear
			// in several schemas and its counts must be summed rather than kept as separate
			// entries.
			if (unionRelationship.getStartNode() != null
					&& unionRelationship.getStartNode().getContentType() == ContentType.VALUE) {
				if (unionRelationship.getEndNode() != null
						&& unionRelationship.getEndNode().getContentType() == ContentType.VALUE) {
					// if both the start node and the end node have the value
					// content type.
					return this.mergeKeyValuesAndSumCardinalities(relationshipsByInstance);
				} else {
					// if just the start node has the value content type.
					return this.mergeKeysAndSumCardinalities(relationshipsByInstance);
				}
			} else {
				// just query separately per instance and aggregate the results.
				return this.separatelyQueryAndAggregate(relationshipsByInstance);
			}
		default:
			SchemaGraphInstance instance = this.getInstance(relationship);
			return instance.getRealCardinality(relationship);
		}
	}

	/**
	 * Treats entries from different instances as distinct, so each instance's bag is added to the
	 * result without merging.
	 */
	private NaturalNumberBag separatelyQueryAndAggregate(
			Map<SchemaGraphInstance, List<Relationship>> relationshipsByInstance) {
		logger.trace("#separatelyQueryAndAggregate({}).", relationshipsByInstance);
		NaturalNumberBag aggregatedCardinality = new NaturalNumberBag();
		for (Map.Entry<SchemaGraphInstance, List<Relationship>> entry : relationshipsByInstance
				.entrySet()) {
			SchemaGraphInstance instance = entry.getKey();
			List<Relationship> relationships = entry.getValue();
			// Rebuilds one relationship per instance from its share of the base relationships, so
			// each instance is queried once.
			Relationship sourceRelationship = UnionRelationship.union(relationships);

			NaturalNumberBag partialCardinality = instance.getRealCardinality(sourceRelationship);
			logger.trace(" Partial cardinality {} of {}.", partialCardinality, sourceRelationship);
			aggregatedCardinality.unionAll(partialCardinality);
		}
		return aggregatedCardinality;
	}

	/**
	 * Merge, if just the start node has the value content type.
	 */
	private NaturalNumberBag mergeKeysAndSumCardinalities(
			Map<SchemaGraphInstance, List<Relationship>> relationshipsByInstance) {
		logger.trace("#mergeKeysAndSumCardinalities({}).", relationshipsByInstance);
		List<Iterator<KeyValueCount>> keyCardinalityIterators = new ArrayList<>();
		for (Map.Entry<SchemaGraphInstance, List<Relationship>> entry : relationshipsByInstance
				.entrySet()) {
			SchemaGraphInstance instance = entry.getKey();
			List<Relationship> relationships = entry.getValue();
			Relationship sourceRelationship = UnionRelationship.union(relationships);

			// Requires that instance to have a data store adapter; the keys are streamed with a
			// count per key.
			Iterator<KeyValueCount> keyCardinalityIterator = instance.getDataStoreAdapter()
					.queryKeysWithCardinality(sourceRelationship);
			keyCardinalityIterators.add(keyCardinalityIterator);
		}
		Iterator<KeyValueCount> compoundIterator = new WrappedKeyValueCardinalityIterator(
				keyCardinalityIterators);

		NaturalNumberBag cardinality = new NaturalNumberBag();
		while (compoundIterator.hasNext()) {
			KeyValueCount valueCount = compoundIterator.next();
			// Each merged key contributes one entry to the bag. For example, if key "x" has count
			// 2 in one schema and 1 in another and the two are grouped, the bag gets a single 3.
			cardinality.count(valueCount.getCount());
		}
		logger.trace("Merged cardinality is {}.", cardinality);
		return cardinality;
	}

	/**
	 * Merge, if both the start node and the end node have the value content
	 * type.
	 */
	private NaturalNumberBag mergeKeyValuesAndSumCardinalities(
			Map<SchemaGraphInstance, List<Relationship>> relationshipsByInstance) {
		logger.trace("#mergeKeyValuesAndSumCardinalities({}).", relationshipsByInstance);
		List<Iterator<KeyValueCount>> keyCardinalityIterators = new ArrayList<>();
		for (Map.Entry<SchemaGraphInstance, List<Relationship>> entry : relationshipsByInstance
				.entrySet()) {
			SchemaGraphInstance instance = entry.getKey();
			List<Relationship> relationships = entry.getValue();

			Relationship sourceRelationship = UnionRelationship.union(relationships);

			// Query and merge.
			Iterator<KeyValueCount> keyCardinalityIterator = instance.getDataStoreAdapter()
					.queryKeyValuesWithCardinality(sourceRelationship);
			keyCardinalityIterators.add(keyCardinalityIterator);
		}
		Iterator<KeyValueCount> compoundIterator = new WrappedKeyValueCardinalityIterator(
				keyCardinalityIterators);

		NaturalNumberBag cardinality = new NaturalNumberBag();
		while (compoundIterator.hasNext()) {
			KeyValueCount valueCount = compoundIterator.next();
			cardinality.count(valueCount.getCount());
		}
		logger.trace("Merged cardinality is {}.", cardinality);
		return cardinality;
	}

	private SchemaGraphInstance getInstance(Relationship relationship) {
		// Looks up by schema name, and throws IllegalArgumentException when no instance was
		// registered under that name.
		String schemaName = BasicSchemaGraph.getSchemaNameFor(relationship);
		SchemaGraphInstance instance = this.instances.get(schemaName);
		if (instance == null) {
			throw new IllegalArgumentException(
					"No (umambiguous) instance found for " + relationship + ".");
		}
		return instance;
	}

	@Override
	public int getRealSize(Node node) {
		Map<String, Collection<Node>> nodesBySchema = new HashMap<>();
		this.separateUnionedNodesBySchema(node, nodesBySchema);

		int sumIdentities = 0;
		List<Iterator<String>> iteratorsPerSchema = new ArrayList<>();
		for (Map.Entry<String, Collection<Node>> entry : nodesBySchema.entrySet()) {
			String schemaName = entry.getKey();
			SchemaGraphInstance instance = this.instances.get(schemaName);

			// Separate the nodes of this schema by their content type.
			Collection<Node> identityNodes = new ArrayList<>();
			Collection<Node> valueNodes = new ArrayList<>();
			for (Node schemaNode : entry.getValue()) {
				if (schemaNode.getContentType() == Node.ContentType.IDENTITY) {
					identityNodes.add(schemaNode);
				} else {
					valueNodes.add(schemaNode);
				}
			}

			// Identity nodes can simply add up their size.
			for (Node identityNode : identityNodes) {
				// Identity sizes are added without checking for overlap between schemas, so
				// identities are assumed to be distinct per schema.
				int realSize = instance.getRealSize(identityNode);
				sumIdentities += realSize;
			}

			// Value nodes must be queried to avoid counting duplicate values.
			if (!valueNodes.isEmpty()) {
				// All value nodes of one schema are unioned, so that schema's adapter is asked
				// once and returns one value stream.
				Node nodeForSchema = UnionNode.union(valueNodes);
				Iterator<String> iteratorForSource = instance.getDataStoreAdapter()
						.getValues(nodeForSchema);
				iteratorsPerSchema.add(iteratorForSource);
			}
		}

		// Query and aggregate the values.
		Iterator<String> compoundIterator = new WrappedStringIterator(iteratorsPerSchema);
		int sumValues = 0;
		// Only the number of elements the compound iterator returns matters; the strings
		// themselves are discarded.
		while (compoundIterator.hasNext()) {
			compoundIterator.next();
			sumValues++;
		}

		return sumIdentities + sumValues;
	}

	/**
	 * Flattens nested unions depth-first into leaf nodes grouped by schema name, in encounter
	 * order. Any operation other than NONE or UNION throws IllegalArgumentException.
	 */
	private void separateUnionedNodesBySchema(Node node, Map<String, Collection<Node>> nodesBySchema) {
		if (node.getOperationType() == Operation.NONE) {
			String schemaName = BasicSchemaGraph.getSchemaNameFor(node);
			Collection<Node> nodesForSchema = nodesBySchema.get(schemaName);
			if (nodesForSchema == null) {
				nodesForSchema = new ArrayList<>();
				nodesBySchema.put(schemaName, nodesForSchema);
			}
			nodesForSchema.add(node);
			return;
		} else if (node.getOperationType() == Operation.UNION) {
			UnionNode unionNode = (UnionNode) node;
			List<Node> parentNodes = unionNode.getParentNodes();
			// Recursively descend into the unioned nodes.
			for (Node parentNode : parentNodes) {
				this.separateUnionedNodesBySchema(parentNode, nodesBySchema);
			}
		} else {
			throw new IllegalArgumentException("Cannot distribute size query for " + node + ".");
		}
	}

	/**
	 * Strings group when equal, and one representative stands for each group. Ordering is
	 * String.compareTo, which compares UTF-16 code units.
	 */
	private static class WrappedStringIterator extends WrappedIterator<String> {

		public WrappedStringIterator(List<Iterator<String>> iterators) {
			super(iterators);
		}

		@Override
		protected boolean shallGroup(String e1, String e2) {
			return e1.equals(e2);
		}

		@Override
		protected String aggregate(List<String> states) {
			// All strings in a group are equal, so the first one represents the group.
			return states.get(0);
		}

		@Override
		protected int compare(String e1, String e2) {
			return e1.compareTo(e2);
		}

	}

	/**
	 * Groups key-value counts from several streams and sums the counts of each group. Ordering
	 * uses the default locale's Collator, fetched once at construction.
	 */
	private static class WrappedKeyValueCardinalityIterator extends
			WrappedIterator<KeyValueCount> {

		private Collator collator;

		public WrappedKeyValueCardinalityIterator(List<Iterator<KeyValueCount>> iterators) {
			super(iterators);

			Locale locale = Locale.getDefault();
			this.collator = Collator.getInstance(locale);
		}

		@Override
		public void remove() {
			// Throws on removal because merged elements do not correspond to one element of an
			// underlying stream.
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean shallGroup(KeyValueCount e1, KeyValueCount e2) {
			return e1.keyValueEqual(e2);
		}

		@Override
		protected KeyValueCount aggregate(List<KeyValueCount> iteratorStates) {
			KeyValueCount aggregate = null;
			for (KeyValueCount keyValueCount : iteratorStates) {
				if (aggregate == null) {
					aggregate = keyValueCount;
				} else {
					aggregate.setCount(aggregate.getCount() + keyValueCount.getCount());
				}
			}
			return aggregate;
		}

		@Override
		protected int compare(KeyValueCount e1, KeyValueCount e2) {
			// Orders by key first; values are compared only when the keys tie and both values are
			// present, so a null value leaves two entries with equal keys as equal.
			int result = this.collator.compare(e1.getKey(), e2.getKey());
			if (result == 0 && e1.getValue() != null && e2.getValue() != null) {
				result = this.collator.compare(e1.getValue(), e2.getValue());
			}
			return result;
		}

	}

}
