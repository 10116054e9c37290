/*
 * Holds a mapping from target schema nodes to the source nodes that correspond to them, kept as a
 * list of correspondences per target node together with the source schema and its instance.
 * Correspondences are added one at a time. A duplicate within a target node's list is dropped with
 * a warning, and a lookup for an unmapped target node returns an empty list. The static factories
 * build identity mappings, pairing each atomic node either with itself or with the same-named node
 * of another schema.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.SchemaGraph;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicNodeMapping implements NodeMapping {

	protected final static Logger logger = LogManager.getLogger(BasicNodeMapping.class
			.getSimpleName());
			
	protected final SchemaGraph schema;
	protected final SchemaGraphInstance instance;
	
	/**
	 * Keyed by each correspondence's target node, so several source nodes can map onto one target
	 * node; a node's list is created only when its first correspondence arrives.
	 */
	private final Map<Node, List<NodeCorrespondence>> correspondencesByTargetNode;
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public BasicNodeMapping(DataSet source, DataSet target) {
		// The target data set is not used; the schema and instance come from the source data set
		// alone.
		this(source);
	}
	
	public BasicNodeMapping(DataSet source) {
		this(source.getSchema(), source.getInstance());
	}
	
	public BasicNodeMapping(SchemaGraph schema, SchemaGraphInstance instance) {
		this.schema = schema;
		this.instance = instance;
		
		this.correspondencesByTargetNode = new HashMap<Node, List<NodeCorrespondence>>();
	}

	public BasicNodeMapping(NodeMapping mapping) {
		this(mapping.getSourceSchema(), mapping.getSourceInstance());
		
		// Takes over the given mapping's correspondence lists, keyed by target node, after its
		// schema and instance were copied by the delegated constructor.
		correspondencesByTargetNode.putAll(mapping.getNodeCorrespondences());
	}

	public void addCorrespondence(NodeCorrespondence correspondence) {
		if (correspondence == null) {
			throw new IllegalArgumentException();
		}
		
		List<NodeCorrespondence> correspondences = correspondencesByTargetNode.get(correspondence.getTargetNode());
		
		// A freshly created list cannot hold the correspondence yet, so only an existing list is
		// searched for an equal entry; an equal entry leaves the list unchanged.
		if (correspondences == null) {
			correspondences = new ArrayList<NodeCorrespondence>();
			correspondencesByTargetNode.put(correspondence.getTargetNode(), correspondences);
		} else
		// prevent the same correspondence from being registered twice
		if (correspondences.contains(correspondence)) {
			logger.warn("Tried to reinsert existing correspondence {}.", correspondence);
			return;
		}
	
		correspondences.add(correspondence);
	}
	
	@Override
	public Collection<NodeCorrespondence> getCorrespondencesForTargetNode(Node targetNode) {
		Collection<NodeCorrespondence> correspondences = correspondencesByTargetNode.get(targetNode); 
		// When present, the stored list itself is returned, so callers see later additions; an
		// unmapped node yields an immutable empty list instead of null.
		return correspondences == null ? Collections.<NodeCorrespondence>emptyList(): correspondences;
	}
	
	public void removeCorrespondencesForTargetNode(Node targetNode){
		// Drops every correspondence of this target node at once; later lookups for it return the
		// empty list.
		correspondencesByTargetNode.remove(targetNode);
	}

	@Override
	public Map<Node, List<NodeCorrespondence>> getNodeCorrespondences() {
		// The map is a read-only view, but its values are the stored lists themselves.
		return Collections.unmodifiableMap(correspondencesByTargetNode);
	}

	/**
	 * A mapping counts as backed only when a source instance was supplied; the schema is not
	 * checked.
	 */
	@Override
	public boolean isBackedByInstance() {
		// TODO Not sure whether we should throw an exception if schema == null.
		return getSourceInstance() != null;
	}

	@Override
	public SchemaGraphInstance getSourceInstance() {
		// TODO Not sure whether we should throw an exception if schema == null.
		return instance;
	}

	@Override
	public SchemaGraph getSourceSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return "BasicNodeMapping [schema=" + schema + ", instance=" + instance
				+ ", #correspondencesByTargetNode=" + correspondencesByTargetNode.size() + "]";
	}
	
	/**
	 * Creates a mapping that maps corresponding target nodes onto the respective source node via identity correspondence.
	 * @param dataSet
	 * @return
	 */
	public static BasicNodeMapping createIdentityMapping(DataSet dataSet) {
		// Source and target are the same data set, and every atomic node, metadata included, is
		// paired with itself.
		BasicNodeMapping mapping = new BasicNodeMapping(dataSet, dataSet);
		BasicSchemaGraph schema = dataSet.getSchema();
		
		for (Node node : schema.getAtomicNodes().values()) {
			mapping.addCorrespondence(new NodeCorrespondence(node, node));
		}
		
		return mapping;
	}

	public static BasicNodeMapping createIdentityMapping(DataSet sourceDataSet, DataSet targetDataSet) {
		BasicNodeMapping mapping =  new BasicNodeMapping(sourceDataSet, targetDataSet);
		
		// map each target node with the equivalent source node w.r.t. identity
		BasicSchemaGraph targetSchema = targetDataSet.getSchema();
		BasicSchemaGraph sourceSchema = sourceDataSet.getSchema();
		
		for (Node targetNode : targetSchema.getAtomicNodes().values()) {
			// Metadata nodes are skipped here, unlike in the single-data-set variant.
			if (targetNode.isMetaData()) {
				continue;
			}
			
			// The target node's schemaless name is re-qualified for the source schema, so nodes
			// are matched by name across schemas; a target node with no such source node is logged
			// and left unmapped.
			String nodeName = BasicSchemaGraph.getSchemalessNameFor(targetNode);
			String sourceNodeName = sourceSchema.createSchemaSpecificName(nodeName);
			Node sourceNode = sourceSchema.getAtomicNodes().get(sourceNodeName);
			if (sourceNode == null) {
				logger.warn("Could not find an identical source node for {}.", sourceNodeName);
				continue;
			}
			
			mapping.addCorrespondence(new NodeCorrespondence(sourceNode, targetNode));
		}
		
		return mapping;
	}
	
}
