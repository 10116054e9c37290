/*
 * Represents one relationship formed as the union of several base relationships, whose start and
 * end nodes are the UnionNode unions of the bases' start and end nodes. Instances come from the
 * constructors or from the static union factory, which flattens nested unions first. Every
 * constructor runs initialize, because all other methods read the fields it sets. inferCardinality
 * derives the possible cardinalities of the union from the base cardinalities in a
 * ConstraintStorage, grouping overlapping end nodes and start nodes before combining them, and the
 * inverse is built from the inverted bases.
 */
package de.valvoria.hpi.isg.efes.csg.relationships;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.UnionNode;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;
import de.valvoria.hpi.isg.utils.util.Permutations;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This feature represents the union of a group of other features.
 *
 */
public class UnionRelationship extends AbstractComplexRelationship {

    private Node startNode;
    private Node endNode;
    private List<Relationship> baseRelationships;
    private Relationship.ContentType contentType;

    public UnionRelationship(final List<Relationship> baseRelationships) {
        this.initialize(baseRelationships);
    }

    /**
     * Used by createInverse to tie the new object to the relationship it inverts, through the
     * superclass constructor.
     */
    protected UnionRelationship(final List<Relationship> baseRelationships, final UnionRelationship inverse) {
        super(inverse);
        this.initialize(baseRelationships);
    }

    private void initialize(final List<Relationship> baseRelationships) {
        // Null or empty input is rejected with a NullPointerException, so every instance has at
        // least one base relationship.
        if (baseRelationships == null || baseRelationships.isEmpty()) {
            throw new NullPointerException();
        }

        this.contentType = ContentType.EMPTY;
        final List<Node> startNodes = new ArrayList<>();
        final List<Node> endNodes = new ArrayList<>();
        for (final Relationship baseRelationship : baseRelationships) {
            startNodes.add(baseRelationship.getStartNode());
            endNodes.add(baseRelationship.getEndNode());
            this.contentType = this.contentType.mix(baseRelationship.getContentType());
        }

        // TODO Check whether an exception is thrown if lists are incompatible.
        this.startNode = UnionNode.union(startNodes);
        // With a single base relationship, UnionNode.union returns that base's node directly, so
        // the union shares the base's start and end nodes.
        this.endNode = UnionNode.union(endNodes);

        // The caller's list is stored as given, so later changes to it show through
        // getBaseRelationships, equals and hashCode.
        this.baseRelationships = baseRelationships;

    }

    @Override
    public boolean contains(final Node node) {
        return this.startNode.contains(node) || this.endNode.contains(node);
    }

    @Override
    public Node getStartNode() {
        return this.startNode;
    }

    @Override
    public Node getEndNode() {
        return this.endNode;
    }

    @Override
    public Relationship compose(final Relationship relationship) {
        return new CompositeRelationship(this, relationship);
    }

    public List<Relationship> getBaseRelationships() {
        return this.baseRelationships;
    }

    /**
     * This method determines which combinations of constraints of the given union relationship are feasible.
     *
     * For example: If we have: a -> 1 b -> 1 c -> 1 d -> 2 e -> 2 then any of the following combinations are feasible:
     * 1|0 1|0 2|1 3|2 where each set of columns a+b, c, d+e represent the constraints for a group of one ore more source
     * nodes of this union constraint, and rows represent the set of target nodes. In fact, one needs only consider those
     * sets of source nodes and target nodes that represent a minimal complete mapping.
     *
     * This method now traverses all combinations of sets of source nodes and of target nodes.
     *
     * @param constraintStorage
     *            to read the constraints of this union from
     */
    @Override
    public NaturalNumberSet inferCardinality(final ConstraintStorage constraintStorage) {
        // Generate a map from the start nodes to the relationships that each start node is involved.
        final Map<Node, Collection<Relationship>> relationshipsPerStartNode = new HashMap<>();
        // A start node shared by several base relationships collects all of them under one key.
        for (final Relationship relationship : this.baseRelationships) {
            CollectionUtil.add(relationship.getStartNode(), relationship, relationshipsPerStartNode);
        }

        // Group end nodes that are not mutually disjoint.
        final Object2IntMap<Node> endNodeToClusterNumber = new Object2IntOpenHashMap<>();
        // Each end node takes the cluster number of the first already-clustered end node it
        // overlaps, or else a fresh number. For example, end nodes e1, e2 and e3, where only e2
        // overlaps e1, get clusters 0, 0 and 1. When several existing entries overlap, the map's
        // iteration order decides the cluster.
        int unusedClusterNumber = 0;
        for (final Relationship relationship : this.baseRelationships) {
            final Node endNode = relationship.getEndNode();
            int endNodeClusterNumber = -1;
            for (final Object2IntMap.Entry<Node> entry : endNodeToClusterNumber.object2IntEntrySet()) {
                final Node node = entry.getKey();
                final int clusterNumber = entry.getIntValue();
                if (constraintStorage.areOverlapping(endNode, node)) {
                    endNodeClusterNumber = clusterNumber;
                    break;
                }
            }
            if (endNodeClusterNumber < 0) {
                endNodeClusterNumber = unusedClusterNumber++;
            }
            endNodeToClusterNumber.put(endNode, endNodeClusterNumber);
        }

        // Find disjoint sets of start nodes.
        final Collection<Collection<Node>> domainDisjointGroups = new ArrayList<>();
        // Start nodes are grouped the same way: a node joins the first group holding any node it
        // overlaps, or else opens a new group. Groups are never merged afterwards.
        for (final Node node : relationshipsPerStartNode.keySet()) {
            Collection<Node> group = null;
            nextGroup: for (final Collection<Node> existingGroup : domainDisjointGroups) {
                for (final Node groupedNode : existingGroup) {
                    if (constraintStorage.areOverlapping(node, groupedNode)) {
                        group = existingGroup;
                        break nextGroup;
                    }
                }
            }
            if (group == null) {
                // Groups are created as ArrayLists, which is what makes the List cast further down
                // valid.
                group = new ArrayList<>();
                domainDisjointGroups.add(group);
            }
            group.add(node);
        }


        // For testing the feasability, group the constraints by the group number of their end node.
        final Int2ObjectMap<NaturalNumberSet> cardinalities = new Int2ObjectOpenHashMap<>();
        // This is the set of cardinalities that we want to build by the union operation.
        NaturalNumberSet overallCardinality = NaturalNumberSet.EMPTY_SET;
        for (final Collection<Node> domainDisjointGroup : domainDisjointGroups) {
            // Every subset of a group is examined, so the work grows with two to the power of the
            // group size; a group of three start nodes yields seven non-empty combinations.
            final Collection<List<Node>> allSourceCombinations = Permutations.powerSet((List<Node>) domainDisjointGroup);
            for (final List<Node> sourceCombination : allSourceCombinations) {
                if (sourceCombination.isEmpty()) {
                    continue;
                }
                // Cleared for each combination so that cluster totals never carry over between
                // subsets.
                cardinalities.clear();

                // Gather the constraints.
                for (final Node node : sourceCombination) {
                    final Collection<Relationship> relationships = relationshipsPerStartNode.get(node);
                    for (final Relationship relationship : relationships) {
                        final NaturalNumberSet relationshipCardinality = constraintStorage.getCardinality(relationship);
                        final Node endNode = relationship.getEndNode();
                        final int clusterNumber = endNodeToClusterNumber.getInt(endNode);
                        NaturalNumberSet clusterCardinality = cardinalities.get(clusterNumber);
                        if (clusterCardinality == null) {
                            // The first relationship in a cluster sets that cluster's cardinality,
                            // and each further one is combined with inclExclAdd because their end
                            // nodes overlap.
                            clusterCardinality = relationshipCardinality;
                        } else {
                            clusterCardinality = clusterCardinality.inclExclAdd(relationshipCardinality);
                        }
                        cardinalities.put(clusterNumber, clusterCardinality);
                    }
                }

                // Now add/union the modified cardinalities of both groups.
                NaturalNumberSet sourceCombinationCardinality = NaturalNumberSet.ZERO;
                for (final NaturalNumberSet clusterCardinality : cardinalities.values()) {
                    sourceCombinationCardinality = sourceCombinationCardinality.add(clusterCardinality);
                }
                // The overall result is the union over every combination of every group, starting
                // from the empty set.
                overallCardinality = overallCardinality.union(sourceCombinationCardinality);
            }
        }
        // For EQUALITY content, the result is limited to the values zero and one.
        if (this.contentType == ContentType.EQUALITY) {
            overallCardinality = overallCardinality.intersect(NaturalNumberSet.ZERO_OR_ONE);
        }

        return overallCardinality;
    }

    @Override
    protected Relationship createInverse() {
        // Inverts each base relationship and passes this object as the inverse of the new union.
        return new UnionRelationship(invertAll(this.baseRelationships), this);
    }

    @Override
    public Collection<Relationship> collectAtomicRelationships() {
        final List<Relationship> atomicRelationships = new ArrayList<>();
        // Concatenates the atomic relationships of every base relationship in order, keeping any
        // duplicates.
        for (final Relationship relationship : this.baseRelationships) {
            atomicRelationships.addAll(relationship.getAtomicRelationships());
        }
        return atomicRelationships;
    }

    @Override
    public ContentType getContentType() {
        return this.contentType;
    }

    @Override
    public OperationType getOperationType() {
        return Relationship.OperationType.UNION;
    }

    @Override
    public String toString() {
        return this.startNode + "=>" + this.endNode;
    }

    /**
     * Unlike UnionNode.union, empty input yields null instead of an exception, and a single
     * relationship is returned as is, even if it is itself a union.
     */
    public static Relationship union(final Collection<Relationship> relationships) {
        if (relationships.isEmpty()) {
            return null;
        }

        if (relationships.size() == 1) {
            return relationships.iterator().next();
        }

        final List<Relationship> nonUnionRelationships = new ArrayList<>();
        // Nested unions are replaced by their base relationships recursively, so a union built
        // here never has a UnionRelationship among its bases.
        collectNonUnionRelationships(relationships, nonUnionRelationships);

        return new UnionRelationship(nonUnionRelationships);
    }

    private static void collectNonUnionRelationships(final Collection<Relationship> relationships,
                                                     final List<Relationship> nonUnionRelationships) {
        for (final Relationship relationship : relationships) {
            if (relationship.getOperationType() == OperationType.UNION) {
                final UnionRelationship unionRelationship = (UnionRelationship) relationship;
                collectNonUnionRelationships(unionRelationship.getBaseRelationships(), nonUnionRelationships);
            } else {
                nonUnionRelationships.add(relationship);
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Base list order takes part in both hashCode and equals, so the same bases in another
        // order make a different, unequal union.
        result = prime * result + ((this.baseRelationships == null) ? 0 : this.baseRelationships.hashCode());
        result = prime * result + ((this.endNode == null) ? 0 : this.endNode.hashCode());
        result = prime * result + ((this.startNode == null) ? 0 : this.startNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final UnionRelationship other = (UnionRelationship) obj;
        if (this.baseRelationships == null) {
            if (other.baseRelationships != null) {
                return false;
            }
        } else if (!this.baseRelationships.equals(other.baseRelationships)) {
            return false;
        }
        if (this.endNode == null) {
            if (other.endNode != null) {
                return false;
            }
        } else if (!this.endNode.equals(other.endNode)) {
            return false;
        }
        if (this.startNode == null) {
            if (other.startNode != null) {
                return false;
            }
        } else if (!this.startNode.equals(other.startNode)) {
            return false;
        }
        return true;
    }


}
