package de.valvoria.hpi.isg.efes.csg;

import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintCollection;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.CrossProductNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.efes.csg.nodes.IdentityNode;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.relationships.CoalesceRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.EqualityRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.ExplicitAtomicRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.search.ConstraintOrder;
import de.valvoria.hpi.isg.efes.csg.search.PartialOrderGraphSearcher;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;
import de.valvoria.hpi.isg.utils.util.MultiLevelIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In a schema graph, nodes correspond to schema objects and edges suggest relationships between these schema objects, e.g. col in
 * tab or mgr in dept. As we commonly use the same names for types of schema objects (like Student, Professor), we prefix the names 
 * of nodes with a schema-specific string (like mondial.Person, ia.Person). This prefix has to be removed to define correspondences
 * between nodes in different schemas.
 * 
 */
public class BasicSchemaGraph implements SchemaGraph {

	/**
	 * Logger named by the simple class name.
	 */
	private static Logger logger = LogManager.getLogger(BasicSchemaGraph.class.getSimpleName());

	private String name;
	
	/** Nodes identified by their names. */
	private Map<String, Node> atomicNodes = new HashMap<String, Node>();

	/** Adjacency lists of non-virtual {@link Relationship}s start node -> relationship. */
	private Map<Node, Collection<Relationship>> atomicRelationships = new HashMap<Node, Collection<Relationship>>();
	
	/** Adjacency lists of virtual {@link Relationship}s start node -> relationship. */
	private Map<Node, Collection<Relationship>> virtualRelationships = new HashMap<Node, Collection<Relationship>>();

	/** {@link ConstraintCollection}s identified by their relationships. */
	private Map<Relationship, ConstraintCollection> constraintCollections = new HashMap<Relationship, ConstraintCollection>();
	
	/** Lazily created {@link PartialOrderGraphSearcher} used for finding cardinalities. */
	private PartialOrderGraphSearcher graphSearcher;

	public BasicSchemaGraph(String name) {
		this.name = name;
	}

	/**
	 * Adds the given {@link Node} to the schema, replacing any node with the same name. Virtual nodes are added via their parent nodes.
	 * @return whether a node with the same name had already been present
	 */
	public boolean add(final Node node) {
		if (node == null) throw new IllegalArgumentException();
		
		if (node.getOperationType() != Node.Operation.NONE) {
			boolean anyNodeAdded = false;
			for (Node parentNode : node.getParentNodes()) {
				anyNodeAdded |= add(parentNode);
			}
			return anyNodeAdded;
		}
		
		// A node name must be "<graph name>.<rest>". For example, graph "mondial" accepts
		// "mondial.Person" and rejects "ia.Person" or "Person".
		assertNamePrefixCorrect(node);
		return atomicNodes.put(node.getName(), node) != null;
	}
	
	/**
	 * Create a new {@link IdentityNode} and add it to this schema graph.
	 * @param name of the node
	 * @return the created and added identity node
	 */
	public IdentityNode addIdentityNode(String name) {
		IdentityNode node = new IdentityNode(name);
		add(node);
		return node;
	}

	/**
	 * Creates a {@link ValueNode} for the given {@link Datatype} and adds it to this schema graph.
	 * @return the created and added node
	 */
	public ValueNode addValueNode(String name, Datatype datatype) {
		ValueNode node = new ValueNode(name, datatype);
		add(node);
		return node;
	}

	/**
	 * Adds the given (virtual) {@link Relationship} and creates all contained non-virtual edges.
	 */
	public boolean add(Relationship relationship) {
		if (!relationship.isAtomic()) {
			logger.debug("Adding non-atomic relationship {}.", relationship);
			for (Relationship atomicRelationship : relationship.getAtomicRelationships()) {
				add(atomicRelationship);
			}
			return addVirtualRelationship(relationship);
		}
		
		// Duplicates are rejected by equality within the start node's adjacency list.
		if (contains(relationship)) {
			logger.debug("Not adding {}, because it is already present in the schema graph.", relationship);
			return false;
		}
		
		Node startNode = relationship.getStartNode();
		// Both endpoints must already be atomic nodes of this graph, so nodes have to be added
		// before their relationships.
		assertNodeContained(startNode);
		
		Node endNode = relationship.getEndNode();
		assertNodeContained(endNode);
		
		CollectionUtil.add(startNode, relationship, atomicRelationships);
		return true;
	}

	private boolean addVirtualRelationship(Relationship relationship) {
		return CollectionUtil.addChecked(relationship.getStartNode(), relationship, virtualRelationships);
	}

	/**
	 * Adds an explicit relationship between the given nodes and its inverse to this schema graph.
	 */
	public void addExplicitRelationships(Node node1, Node node2) {
		Relationship relationship1to2 = new ExplicitAtomicRelationship(node1, node2);
		add(relationship1to2);
		add(relationship1to2.getInverse());
	}

	public void addEqualityRelationships(Node node1, Node node2) {
		Relationship relationship1to2 = new EqualityRelationship(node1, node2);
		add(relationship1to2);
		add(relationship1to2.getInverse());
	}

	/**
	 * An atomic relationship between the two nodes must already exist.
	 */
	public void addConstraint(Node startNode, Node endNode, NaturalNumberSet cardinality) {
		Relationship relationship = getAtomicRelationship(startNode, endNode);
		addConstraint(relationship, cardinality);
	}

	/**
	 * A relationship gets at most one constraint collection. Further cardinalities accumulate in
	 * it.
	 */
	public void addConstraint(Relationship relationship, NaturalNumberSet cardinality) {
		assertRelationshipContained(relationship);
		
		ConstraintCollection constraintCollection = constraintCollections.get(relationship);
		if (constraintCollection == null) {
			constraintCollection = new ConstraintCollection(this, relationship);
			constraintCollections.put(relationship, constraintCollection);
		}
		
		constraintCollection.add(cardinality);
	}
	
	/**
	 * Returns the atomic {@link Relationship} between the given {@link Node}s.
	 * @return the atomic relationship or <code>null</code>
	 */
	public Relationship getAtomicRelationship(String startNodeName, String endNodeName) {
		Node startNode = getNode(startNodeName);
		Node endNode = getNode(endNodeName);
		return getAtomicRelationship(startNode, endNode);
	}
	
	/**
	 * Returns the atomic {@link Relationship} between the given {@link Node}s.
	 * @return the atomic relationship or <code>null</code>
	 */
	public Relationship getAtomicRelationship(Node startNode, Node endNode) {
		assertNodeContained(startNode);
		assertNodeContained(endNode);
		
		Collection<Relationship> candidateRelationships = getAtomicRelationships(startNode);
		for (Relationship relationship : candidateRelationships) {
			if (relationship.isAtomic() && relationship.getEndNode().equals(endNode)) {
				return relationship;
			}
		}
		return null;
	}

	/** 
	 * Returns the cardinalities found between the given nodes without searching identity relationships.
	 * @see #findCardinality(Node, Node, boolean)
	 */
	@Deprecated
	public Collection<Constraint> findCardinality(Node startNode, Node endNode) {
		return findCardinality(startNode, endNode, false);
	}
	
	/** 
	 * Returns the cardinalities found along the partial order graph between the given nodes.
	 */
	public Collection<Constraint> findCardinality(Node startNode, Node endNode, boolean searchIdentityRelationship) {
		if (searchIdentityRelationship) {
			System.out.println();
		}
		// Created on first use and reused for all later searches.
		if (graphSearcher == null) {
			graphSearcher = new PartialOrderGraphSearcher(this, ConstraintOrder.INSTANCE);
		}
		return graphSearcher.searchPaths(startNode, endNode, searchIdentityRelationship);
	}

	public String getName() {
		return name;
	}

	@Override
	public Map<String, Node> getAtomicNodes() {
		return atomicNodes;
	}

	public Node getNode(String name) {
		Node node = atomicNodes.get(name);
		if (node == null) {
			throw new IllegalArgumentException("No node for name " + name + " in " + this.name + ".");
		}
		return node;
	}
	
	public Map<Relationship, ConstraintCollection> getConstraintCollections() {
		return constraintCollections;
	}
	
	/**
	 * A lookup that misses stores a new, empty collection. Reads therefore grow
	 * getConstraintCollections() and the constraint count in toString().
	 */
	@Override
	public ConstraintCollection getConstraints(final Relationship relationship) {
		ConstraintCollection constraintCollection = constraintCollections.get(relationship);
		if (constraintCollection == null) {
			logger.debug("No constraint collection for {}", relationship);
			constraintCollection = new ConstraintCollection(this, relationship);
			constraintCollections.put(relationship, constraintCollection);
		}
		return constraintCollection;
	}
	
	/**
	 * Null never overlaps. A node overlaps itself. Two distinct nodes overlap only if both hold
	 * values.
	 */
	@Override
	public boolean areOverlapping(Node node1, Node node2) {
		boolean areOverlapping; 
		if (node1 == null || node2 == null) {
			logger.debug("One of the nodes is null.");
			areOverlapping = false;
		} else {
			if (node1.equals(node2)) {
				areOverlapping = true;
			} else {
				areOverlapping = node1.getContentType() == Node.ContentType.VALUE && node2.getContentType() == Node.ContentType.VALUE;
			}
		}
		return areOverlapping;
	}
	
	/**
	 * For the given {@link Relationship} this determines the most specific {@link NaturalNumberSet} constraining 
	 * this {@link Relationship}.
	 * @return the most specific {@link NaturalNumberSet}
	 */
	@Override
	public NaturalNumberSet getCardinality(Relationship relationship) {
		return getConstraints(relationship).toConstraint().getCardinality();
	}
	
	/**
	 * Returns all non-virtual {@link Relationship}s of this schema graph.
	 */
	public Map<Node, Collection<Relationship>> getRelationships() {
		return atomicRelationships;
	}
	
	/**
	 * Returns all non-virtual {@link Relationship}s originating from the given node.
	 */
	@Override
	public Collection<Relationship> getAtomicRelationships(Node node) {
		if (node == null) throw new IllegalArgumentException();
		
		Collection<Relationship> nodeRelationships = atomicRelationships.get(node);
		return nodeRelationships == null ? Collections.<Relationship>emptyList() : nodeRelationships;
	}

	@Override
	public Collection<Relationship> getVirtualRelationships(Node node) {
		if (node == null) throw new IllegalArgumentException();
		
		Collection<Relationship> nodeRelationships = this.virtualRelationships.get(node);
		return nodeRelationships == null ? Collections.<Relationship>emptyList() : nodeRelationships;
	}

	/**
	 * Covers atomic relationships only. Virtual ones are not included.
	 */
	public Iterable<Relationship> getAllRelationships() {
		return new MultiLevelIterator<Relationship>(this.atomicRelationships.values()).wrapWithIterable();
	}
	
	/**
	 * IDENTITY: contained if its start node is. Empty content: contained if its start node is, or
	 * its end node when there is no start node. Other atomic relationships: present in the start
	 * node's adjacency list. Composite relationships: all atomic parts must be contained, so one
	 * with no parts counts as contained.
	 */
	public boolean contains(Relationship relationship) {
		switch (relationship.getOperationType()) {
		case IDENTITY:
			return containsNode(relationship.getStartNode());

		case NONE:
			if (relationship.getContentType() == Relationship.ContentType.EMPTY) {
				Node testNode = relationship.getStartNode();
				testNode = testNode == null ? relationship.getEndNode() : testNode;
				return containsNode(testNode);
			} else {
				Collection<Relationship> relationships = getAtomicRelationships(relationship.getStartNode());
				return relationships.contains(relationship);
			}

		default:
			// Recursion:
			for (Relationship atomicRelationship : relationship.getAtomicRelationships()) {
				if (!contains(atomicRelationship)) {
					return false;
				}
			}
			return true;
		}
	}

	public boolean containsNode(Node node) {
		if (node == null) return false;
		
		switch (node.getOperationType()) {
			// An unknown name is not contained.
			case NONE: {
				return node.equals(getAtomicNodes().get(node.getName()));
			}
	
			// A cross-product node counts as contained when every atomic relationship of its
			// projecting relationship is.
			case CROSS_PRODUCT: {
				CrossProductNode crossProductNode = (CrossProductNode) node;
				CoalesceRelationship projectingRelationship = crossProductNode.getProjectingRelationship();
				for (Relationship relationship : projectingRelationship.getAtomicRelationships()) {
					if (!contains(relationship)) {
						return false;
					}
				}
				return true;
			}
	
			// A union node needs every parent node to be contained.
			case UNION: {
				for (Node parentNode : node.getParentNodes()) {
					if (!containsNode(parentNode)) {
						return false;
					}
				}
				return true;
			}
	
			default:
				throw new IllegalArgumentException("Unknown operation type of node " + node);
		}
	}

	/**
	 * Creates a String prefixed with a schema-specific string.
	 */
	public String createSchemaSpecificName(String nodeName) {
		return name + "." + nodeName;
	}
	
	@Override
	public String toString() {
		return 
				"SchemaGraph[name=" + name + ", " + 
				atomicNodes.size() + " nodes, " + 
				countValues(atomicRelationships) + " relationships, " + 
				constraintCollections.size() + " constraints]";
	}
	
	/**
	 * Sums the sizes of all adjacency lists, so each atomic edge is counted once.
	 */
	private int countValues(Map<?, ? extends Collection<?>> multimap) {
		int result = 0;
		for (Collection<?> values : multimap.values()) {
			result +=values.size();
		}
		return result;
	}

	private void assertRelationshipContained(Relationship relationship) {
		if (!contains(relationship)) {
			throw new IllegalArgumentException(String.valueOf(relationship));
		}
	}

	private void assertNodeContained(Node node) {
		if (!node.equals(atomicNodes.get(node.getName()))) {
			throw new IllegalArgumentException("Edge references a node that is not contained in this graph.");
		}
	}
	
	private void assertNamePrefixCorrect(Node node) {
		int dotIndex = node.getName().indexOf('.');
		if (dotIndex >= 0) {
			String prefix = node.getName().substring(0, dotIndex);
			if (prefix.equals(name)) {
				return;
			}
		}
		throw new IllegalArgumentException("Malformed node name: " + node);
	}

	/**
	 * Returns the name of the schema that this node belongs to or {@code null} if there is no such name.
	 */
	public static String getSchemaNameFor(Node node) {
		if (node == null) {
			return null;
		} else if (node.getOperationType() != Node.Operation.NONE) {
			String schemaName = null;
			for (Node parentNode : node.getParentNodes()) {
				String newSchemaName = getSchemaNameFor(parentNode);
				if (newSchemaName == null) {
					return null;
				} else if (schemaName == null) {
					schemaName = newSchemaName;
				} else if (!schemaName.equals(newSchemaName)) {
					return null;
				}
			}
			return schemaName;
		}
		
		// The prefix before the first dot, for example "mondial.Person" gives "mondial". A name
		// without a dot has none.
		String nodeName = node.getName();
		int dotIndex = nodeName.indexOf('.');
		return dotIndex < 0 ? null : nodeName.substring(0, dotIndex);
	}
	
	/**
	 * Returns the name of the node without the schema name prefix.
	 */
	public static String getSchemalessNameFor(Node atomicNode) {
		if (atomicNode == null || atomicNode.getOperationType() != Node.Operation.NONE) {
			throw new IllegalArgumentException(String.valueOf(atomicNode));
		}
		String nodeName = atomicNode.getName();
		int dotIndex = nodeName.indexOf('.');
		if (dotIndex < 0) {
			throw new IllegalStateException("Node has illegal name: " + nodeName);
		}
		return nodeName.substring(dotIndex+1);
	}
	
	/**
	 * Returns the name of the schema that this relationship belongs to or {@code null} if there are problems.
	 */
	public static String getSchemaNameFor(Relationship relationship) {
		String startSchemaName = null;
		Node testNode = relationship.getStartNode();
		if (testNode != null) {
			startSchemaName = getSchemaNameFor(testNode);
			if (startSchemaName == null) {
				return null;
			}
		}
		String endSchemaName = null;
		testNode = relationship.getEndNode();
		if (testNode != null) {
			endSchemaName = getSchemaNameFor(testNode);
			if (endSchemaName == null) {
				return null;
			}
		}
		
		if (startSchemaName != null && endSchemaName != null && 
				!startSchemaName.equals(endSchemaName)) {
			return null;
		}
		
		return startSchemaName == null ? endSchemaName : startSchemaName;
	}
	
}
