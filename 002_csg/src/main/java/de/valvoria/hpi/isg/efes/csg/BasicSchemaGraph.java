/*
 * Holds one schema as a graph: atomic nodes keyed by schema-qualified name, atomic relationships
 * grouped by start node, composite ("virtual") relationships, and a constraint collection per
 * relationship that is created on demand. Composite nodes are never stored themselves; adding one
 * adds its parent nodes instead. Adding a composite relationship first adds its atomic parts and
 * then records the composite. Nodes must be added before the relationships that touch them, and
 * relationships before constraints on them, because each step asserts the earlier one. Cardinality
 * searches across paths go to a PartialOrderGraphSearcher built on first use, and static helpers
 * split node names at the first dot into schema and local parts.
 */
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

public class BasicSchemaGraph implements SchemaGraph {

    private static Logger logger = LogManager.getLogger(BasicSchemaGraph.class.getSimpleName());

    private String name;

    /**
     * Keys are full names such as "s.a". Containment checks compare a node with equals against the
     * entry under its name, so a different node that only shares the name counts as absent.
     */
    private Map<String, Node> atomicNodes = new HashMap<String, Node>();

    /**
     * Holds atomic relationships only, listed under their start node alone. An edge from a to b is
     * therefore not found from b, which is why the explicit and equality helpers also add the
     * inverse.
     */
    private Map<Node, Collection<Relationship>> atomicRelationships = new HashMap<Node, Collection<Relationship>>();

    /**
     * Composite relationships, grouped by start node; their atomic parts are stored separately in
     * atomicRelationships.
     */
    private Map<Node, Collection<Relationship>> virtualRelationships = new HashMap<Node, Collection<Relationship>>();

    /**
     * Filled by addConstraint and also by every lookup miss in getConstraints, so reading
     * constraints can grow this map.
     */
    private Map<Relationship, ConstraintCollection> constraintCollections = new HashMap<Relationship, ConstraintCollection>();

    /**
     * Created on the first findCardinality call and reused by every later call.
     */
    private PartialOrderGraphSearcher graphSearcher;

    public BasicSchemaGraph(final String name) {
        this.name = name;
    }

    /**
     * Adds the node to this SchemaGraph. For composite nodes, their parent nodes are added instead.
     * 
     * @return <tt>true</tt>, if an atomic node with the same name was already contained
     */
    public boolean add(final Node node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        // Composite nodes recurse into their parents, and the returned flag is true if any parent
        // replaced an existing entry.
        if (node.getOperationType() != Node.Operation.NONE) {
            boolean anyNodeAdded = false;
            for (Node parentNode : node.getParentNodes()) {
                anyNodeAdded |= this.add(parentNode);
            }
            return anyNodeAdded;
        }

        // Atomic names must start with this schema's name and a dot. For schema "s", the names
        // "s.a" and "s.x.y" pass, while "t.a" and "a" throw.
        this.assertNamePrefixCorrect(node);

        // put replaces an older node stored under the same name, so true means a node was swapped
        // out, not that the graph grew.
        return this.atomicNodes.put(node.getName(), node) != null;
    }

    public IdentityNode addIdentityNode(final String name) {
        IdentityNode node = new IdentityNode(name);
        this.add(node);
        return node;
    }

    public ValueNode addValueNode(final String name, final Datatype datatype) {
        ValueNode node = new ValueNode(name, datatype);
        this.add(node);
        return node;
    }

    public boolean add(final Relationship relationship) {
        // Atomic parts go in first, so each is checked and stored under its own start node. The
        // composite is then recorded only in virtualRelationships, and that insertion decides the
        // return value.
        if (!relationship.isAtomic()) {
            logger.debug("Adding non-atomic relationship {}.", relationship);
            for (final Relationship atomicRelationship : relationship.getAtomicRelationships()) {
                this.add(atomicRelationship);
            }
            return this.addVirtualRelationship(relationship);
        }

        // A relationship that is already present is skipped and false is returned; contains
        // decides this through the relationship's equals.
        if (this.contains(relationship)) {
            logger.debug("Not adding {}, because it is already present in the schema graph.", relationship);
            return false;
        }

        Node startNode = relationship.getStartNode();
        // Both ends must be the exact nodes registered under their names; otherwise an
        // IllegalArgumentException is thrown before anything is stored.
        this.assertNodeContained(startNode);
        Node endNode = relationship.getEndNode();
        this.assertNodeContained(endNode);

        CollectionUtil.add(startNode, relationship, this.atomicRelationships);

        return true;
    }

    private boolean addVirtualRelationship(final Relationship relationship) {
        return CollectionUtil.addChecked(relationship.getStartNode(), relationship, this.virtualRelationships);
    }

    /**
     * Stores both directions, so lookups keyed by either node's outgoing edges find a relationship
     * between the pair.
     */
    public void addExplicitRelationships(final Node node1, final Node node2) {
        Relationship relationship1to2 = new ExplicitAtomicRelationship(node1, node2);
        this.add(relationship1to2);
        this.add(relationship1to2.getInverse());
    }

    public void addEqualityRelationships(final Node node1, final Node node2) {
        Relationship relationship1to2 = new EqualityRelationship(node1, node2);
        this.add(relationship1to2);
        this.add(relationship1to2.getInverse());
    }

    /**
     * Resolves the stored atomic edge from startNode to endNode and attaches the cardinality to
     * that edge.
     */
    public void addConstraint(final Node startNode, final Node endNode, final NaturalNumberSet cardinality) {
        Relationship relationship = this.getAtomicRelationship(startNode, endNode);
        this.addConstraint(relationship, cardinality);
    }

    public void addConstraint(final Relationship relationship, final NaturalNumberSet cardinality) {
        // Unlike getConstraints, this refuses a relationship the graph does not contain.
        this.assertRelationshipContained(relationship);

        // Find constraint collection
        ConstraintCollection constraintCollection = this.constraintCollections.get(relationship);
        // Uses the same get-or-create step as getConstraints, so several constraints on one
        // relationship collect in a single ConstraintCollection.
        if (constraintCollection == null) {
            constraintCollection = new ConstraintCollection(this, relationship);
            this.constraintCollections.put(relationship, constraintCollection);
        }

        // Add constraint to collection
        constraintCollection.add(cardinality);
    }

    public Relationship getAtomicRelationship(final String startNodeName, final String endNodeName) {
        Node startNode = this.getNode(startNodeName);
        Node endNode = this.getNode(endNodeName);

        return this.getAtomicRelationship(startNode, endNode);
    }

    /**
     * Returns the atomic relationship between the two given nodes.
     * 
     * @param startNode
     *            node at the start of the relationship to find
     * @param endNode
     *            node at the end of the relationship to find
     *            
     * @return the relationship found or {@code null}, if there is none
     */
    public Relationship getAtomicRelationship(final Node startNode, final Node endNode) {
        // Both nodes must be registered atomic nodes. A missing edge between two registered nodes
        // yields null rather than an exception.
        this.assertNodeContained(startNode);
        this.assertNodeContained(endNode);

        Collection<Relationship> candidateRelationships = this.atomicRelationships.get(startNode);
        if (candidateRelationships == null) {
            return null;
        }
        for (Relationship relationship : candidateRelationships) {
            // Entries that report themselves as non-atomic are passed over, so only an atomic edge
            // to endNode is returned.
            if (!relationship.isAtomic()) {
                continue;
            }
            if (relationship.getEndNode().equals(endNode)) {
                return relationship;
            }
        }

        return null;
    }

    @Deprecated
    public Collection<Constraint> findCardinality(final Node startNode, final Node endNode) {
        return this.findCardinality(startNode, endNode, false);
    }

    /**
     * Returns a collection of all cardinalities that have been traced via different paths between the two given nodes.
     * 
     * @param startNode
     *            node at the start of the relationship to find
     * @param endNode
     *            node at the end of the relationship to find
     *            
     * @return the {@link Constraint}s found.
     */
    public Collection<Constraint> findCardinality(final Node startNode, final Node endNode,
            final boolean searchIdentityRelationship) {
        if (searchIdentityRelationship) {
            System.out.println();
        }
        // Built with ConstraintOrder.INSTANCE and this graph; later calls reuse the same searcher.
        if (this.graphSearcher == null) {
            this.graphSearcher = new PartialOrderGraphSearcher(this, ConstraintOrder.INSTANCE);
        }

        return this.graphSearcher.searchPaths(startNode, endNode, searchIdentityRelationship);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Map<String, Node> getAtomicNodes() {
        return this.atomicNodes;
    }

    /**
     * Unlike a plain map lookup, an unknown name throws, and the message includes the schema name.
     */
    public Node getNode(final String name) {
        Node node = this.atomicNodes.get(name);
        if (node == null) {
            throw new IllegalArgumentException("No node for name " + name + " in " + this.name + ".");
        } else {
            return node;
        }
    }

    public Map<Relationship, ConstraintCollection> getConstraintCollections() {
        return this.constraintCollections;
    }

    @Override
    public ConstraintCollection getConstraints(final Relationship relationship) {
        ConstraintCollection constraintCollection = this.constraintCollections.get(relationship);
        // A lookup miss creates and stores an empty collection, so this never returns null. It
        // does add entries for relationships that never received a constraint, even ones not
        // contained in the graph.
        if (constraintCollection == null) {
            logger.debug("No constraint collection for {}", relationship);
            constraintCollection = new ConstraintCollection(this, relationship);
            this.constraintCollections.put(relationship, constraintCollection);
        }

        return constraintCollection;
    }

    @Override
    public boolean areOverlapping(final Node node1, final Node node2) {
        // A null node never overlaps anything.
        if (node1 == null || node2 == null) {
            logger.debug("One of the nodes is null.");
            return false;
        }
        if (node1.equals(node2)) {
            return true;
        }
        // Distinct nodes overlap only when both hold values; datatypes are not compared. Two
        // different identity nodes, or an identity node and a value node, never overlap.
        return node1.getContentType() == Node.ContentType.VALUE
                && node2.getContentType() == Node.ContentType.VALUE;
    }

    @Override
    public NaturalNumberSet getCardinality(final Relationship relationship) {
        // Goes through getConstraints, so asking for the cardinality of an unconstrained
        // relationship first creates an empty collection and then reads its combined constraint.
        return this.getConstraints(relationship).toConstraint().getCardinality();
    }

    public Map<Node, Collection<Relationship>> getRelationships() {
        return this.atomicRelationships;
    }

    @Override
    public Collection<Relationship> getAtomicRelationships(final Node node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        Collection<Relationship> nodeRelationships = this.atomicRelationships.get(node);
        // Returns an empty list for a node without outgoing atomic edges, so callers can iterate
        // without a null check.
        return nodeRelationships == null ? Collections.<Relationship>emptyList() : nodeRelationships;
    }

    @Override
    public Collection<Relationship> getVirtualRelationships(final Node node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        Collection<Relationship> nodeRelationships = this.virtualRelationships.get(node);
        return nodeRelationships == null ? Collections.<Relationship>emptyList() : nodeRelationships;
    }

    public Iterable<Relationship> getAllRelationships() {
        // Flattens the per-node lists into a single iteration over atomic relationships. Composite
        // entries in virtualRelationships are not included.
        return new MultiLevelIterator<Collection<Relationship>, Relationship>(this.atomicRelationships.values()).wrapWithIterable();
    }

    public boolean contains(final Relationship relationship) {
        switch (relationship.getOperationType()) {
            case IDENTITY:
                // An identity relationship counts as contained as soon as its start node is.
                return this.containsNode(relationship.getStartNode());
            case NONE:
                // An empty relationship may lack a start node, so its end node is tested instead.
                if (relationship.getContentType() == Relationship.ContentType.EMPTY) {
                    Node testNode = relationship.getStartNode();
                    testNode = (testNode == null ? relationship.getEndNode() : testNode);
                    return this.containsNode(testNode);
                }
                // Looks up only the start node's outgoing list, so membership depends on the
                // relationship's equals.
                Collection<Relationship> relationships = this.getAtomicRelationships(relationship.getStartNode());
                return relationships.contains(relationship);
            default:
                // A composite relationship is contained only if every one of its atomic parts is,
                // checked recursively.
                for (final Relationship atomicRelationship : relationship.getAtomicRelationships()) {
                    if (!this.contains(atomicRelationship)) {
                        return false;
                    }
                }
                return true;
        }
    }

    public boolean containsNode(final Node node) {
        if (node == null) {
            return false;
        }
        switch (node.getOperationType()) {
            case NONE:
                // An atomic node with an unknown name is not contained.
                return node.equals(this.atomicNodes.get(node.getName()));
            // A union is contained when every parent node is contained.
            case UNION:
                for (final Node parentNode : node.getParentNodes()) {
                    if (!this.containsNode(parentNode)) {
                        return false;
                    }
                }
                return true;
            case CROSS_PRODUCT:
                // A cross product is checked through the atomic parts of its projecting
                // relationship rather than through its parent nodes.
                CrossProductNode crossProductNode = (CrossProductNode) node;
                CoalesceRelationship projectingRelationship = crossProductNode.getProjectingRelationship();
                for (Relationship relationship : projectingRelationship.getAtomicRelationships()) {
                    if (!contains(relationship)) {
                        return false;
                    }
                }
                return true;
            default:
                throw new IllegalArgumentException("Unknown operation type of node " + node);
        }
    }

    public String createSchemaSpecificName(final String nodeName) {
        // For schema "s" and node name "a" this gives "s.a", which passes assertNamePrefixCorrect.
        return this.name + "." + nodeName;
    }

    @Override
    public String toString() {
        // The relationship count sums the per-node lists. The constraint count is the number of
        // collections, including empty ones created by lookups.
        return "SchemaGraph[name=" + this.name + ", " + this.atomicNodes.size() + " nodes, " + this.countValues(this.atomicRelationships) + " relationships, " + this.constraintCollections.size() + " constraints]";
    }

    private int countValues(final Map<?, ? extends Collection<?>> multimap) {
        int result = 0;
        for (final Collection<?> values : multimap.values()) {
            result += values.size();
        }
        return result;
    }

    private void assertRelationshipContained(final Relationship relationship) {
        if (!this.contains(relationship)) {
            throw new IllegalArgumentException(String.valueOf(relationship));
        }
    }

    private void assertNodeContained(final Node node) {
        // Compares with equals against the entry under the node's name, so a node that merely
        // shares a name with a stored one fails.
        if (!node.equals(this.atomicNodes.get(node.getName()))) {
            throw new IllegalArgumentException("Edge references a node that is not contained in this graph.");
        }
    }

    private void assertNamePrefixCorrect(final Node node) {
        // Only the first dot matters, so everything before it must equal the schema name exactly.
        final int dotIndex = node.getName().indexOf('.');
        if (dotIndex >= 0) {
            String prefix = node.getName().substring(0, dotIndex);
            if (prefix.equals(this.name)) {
                return;
            }
        }
        throw new IllegalArgumentException("Malformed node name: " + node);
    }

    /**
     * Return the name of the schema for given node.
     * 
     * @param node
     *            {@link Node} whose schema name is requested
     * @return the schema name or {@code null}, if the node uses information from multiple schemas
     */
    public static String getSchemaNameFor(final Node node) {
        if (node == null) {
            return null;
        }
        // A composite node gets a schema name only when all its parents agree. It gets null as
        // soon as one parent differs or spans several schemas itself.
        if (node.getOperationType() != Node.Operation.NONE) {
            // Parents "s.a" and "s.b" give "s", while "s.a" and "t.b" give null.
            String schemaName = null;
            for (final Node parentNode : node.getParentNodes()) {
                final String newSchemaName = getSchemaNameFor(parentNode);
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

        // For an atomic node, the schema name is the text before the first dot, so "s.a" gives
        // "s".
        final String nodeName = node.getName();
        final int dotIndex = nodeName.indexOf('.');
        return nodeName.substring(0, dotIndex);
    }

    /**
     * Returns the schema-agnostic name of the given node.
     */
    public static String getSchemalessNameFor(final Node node) {
        if (node == null || node.getOperationType() != Node.Operation.NONE) {
            throw new IllegalArgumentException(String.valueOf(node));
        }
        final String nodeName = node.getName();
        // Splits at the first dot, so "s.x.y" gives "x.y".
        final int dotIndex = nodeName.indexOf('.');
        if (dotIndex < 0) {
            throw new IllegalStateException("Node has illegal name: " + nodeName);
        }
        return nodeName.substring(dotIndex + 1);
    }

    /**
     * Returns the name of the (one) schema for given relationship.
     */
    public static String getSchemaNameFor(final Relationship relationship) {
        // Start node is allowed to be null, consider this case
        String startSchemaName = null;
        Node testNode = relationship.getStartNode();
        if (testNode != null) {
            startSchemaName = getSchemaNameFor(testNode);
            if (startSchemaName == null) {
                return null;
            }
        }

        // End node is allowed to be null, consider this case
        String endSchemaName = null;
        testNode = relationship.getEndNode();
        if (testNode != null) {
            endSchemaName = getSchemaNameFor(testNode);
            if (endSchemaName == null) {
                return null;
            }
        }

        // When both ends are known but lie in different schemas, the result is null. If only one
        // end is present, its schema is used: a null start with end "s.b" gives "s". Two null ends
        // give null.
        if (startSchemaName != null && endSchemaName != null && !startSchemaName.equals(endSchemaName)) {
            return null;
        }

        return startSchemaName == null ? endSchemaName : startSchemaName;
    }

}
