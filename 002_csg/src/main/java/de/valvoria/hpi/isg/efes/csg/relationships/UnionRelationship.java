/*
 * Merges several base relationships into one whose start and end nodes are built with
 * UnionNode.union from the bases' start and end nodes, and whose content type is folded from the
 * bases with ContentType.mix. The static union factory flattens nested unions, so a union it
 * builds from two or more inputs never holds a UnionRelationship as a base. inferCardinality reads
 * per-relationship cardinalities and node overlaps from a ConstraintStorage and combines them over
 * subsets of start nodes. createInverse inverts every base and passes this object to the protected
 * constructor.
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

public class UnionRelationship extends AbstractComplexRelationship {
	
	private Node startNode, endNode;
	private List<Relationship> baseRelationships;
	private ContentType contentType;
	
	public UnionRelationship(List<Relationship> baseRelationships) {
		initialize(baseRelationships);
	}

	protected UnionRelationship(List<Relationship> baseRelationships, UnionRelationship inverse) {
		super(inverse);
		initialize(baseRelationships);
	}
	
	/**
	 * A null or empty list is rejected with NullPointerException in both cases. The content type
	 * starts at EMPTY, which mix treats as neutral: one EQUALITY base yields EQUALITY, while
	 * EQUALITY followed by EXPLICIT yields EXPLICIT. The list is kept by reference, so later edits
	 * to it show through getBaseRelationships but do not recompute the nodes or content type.
	 */
	private void initialize(List<Relationship> baseRelationships) {
		if (baseRelationships == null || baseRelationships.isEmpty()) {
			throw new NullPointerException();
		}
		this.contentType = ContentType.EMPTY;
		List<Node> startNodes = new ArrayList<>();
		List<Node> endNodes = new ArrayList<>();
		for (Relationship baseRelationship : baseRelationships) {
			startNodes.add(baseRelationship.getStartNode());
			endNodes.add(baseRelationship.getEndNode());
			this.contentType = this.contentType.mix(baseRelationship.getContentType());
		}
		this.startNode = UnionNode.union(startNodes);
		this.endNode = UnionNode.union(endNodes);
		this.baseRelationships = baseRelationships;
	}
	
	/**
	 * Only the merged start and end nodes are checked, which is what the graph search uses to
	 * reject cycles.
	 */
	@Override
	public boolean contains(Node node) {
		return startNode.contains(node) || endNode.contains(node);
	}
	
	@Override
	public Node getStartNode() {
		return startNode;
	}
	
	@Override
	public Node getEndNode() {
		return endNode;
	}
	
	@Override
	public Relationship compose(Relationship relationship) {
		// This union comes first in the composite, followed by the given relationship.
		return new CompositeRelationship(this, relationship);
	}
	
	public List<Relationship> getBaseRelationships() {
		return baseRelationships;
	}

	@Override
	public NaturalNumberSet inferCardinality(ConstraintStorage constraintStorage) {
		// Group the relationships by source nodes.
		Map<Node, Collection<Relationship>> relationshipsPerStartNode = new HashMap<>();
		for (Relationship relationship : this.baseRelationships) {
			CollectionUtil.add(relationship.getStartNode(), relationship, relationshipsPerStartNode);
		}
		
		// Calculate the cluster (a set of overlapping nodes) for atomic relationship's end nodes.
		Object2IntMap<Node> endNodeToClusterNumber = new Object2IntOpenHashMap<>();
		// An end node takes the cluster number of the first numbered end node it overlaps, or else
		// a fresh number. For ends A, B, C where only A and C overlap, A gets 0, B gets 1 and C
		// gets 0.
		int unusedClusterNumber = 0;
		for (Relationship relationship : this.baseRelationships) {
			Node endNode = relationship.getEndNode();
			int endNodeClusterNumber = -1;
			for (Object2IntMap.Entry<Node> entry : endNodeToClusterNumber.object2IntEntrySet()) {
				Node node = entry.getKey();
				int clusterNumber = entry.getIntValue();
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
		
		// Collect disjoint groups for the source nodes.
		Collection<Collection<Node>> domainDisjointGroups = new ArrayList<>();
		// A start node joins the first group containing any node it overlaps, or else opens a new
		// group. Each start node appears once, because the keys come from the grouping map.
		for (Node node : relationshipsPerStartNode.keySet()) {
			Collection<Node> group = null;
			groupSearch:
			for (Collection<Node> existingGroup : domainDisjointGroups) {
				for (Node groupedNode : existingGroup) {
					if (constraintStorage.areOverlapping(node, groupedNode)) {
						group = existingGroup;
						break groupSearch;
					}
				}
			}
			if (group == null) {
				group = new ArrayList<>();
				domainDisjointGroups.add(group);
			}
			group.add(node);
		}
		
		// Sum up the cardinalities for all possible atomic relationship sets.
		Int2ObjectMap<NaturalNumberSet> map = new Int2ObjectOpenHashMap<>();
		NaturalNumberSet overallCardinality = NaturalNumberSet.EMPTY_SET;
		for (Collection<Node> domainDisjointGroup : domainDisjointGroups) {
			// The cast holds because every group is created as an ArrayList below. The subset
			// count doubles with each node; a group of S1 and S2 yields {S1}, {S2} and {S1, S2}
			// once the empty subset is skipped.
			Collection<List<Node>> allSourceCombinations = Permutations.powerSet((List<Node>) domainDisjointGroup);
			for (List<Node> sourceCombination : allSourceCombinations) {
				// Skip empty node combinations.
				if (sourceCombination.isEmpty()) continue;
				
				// Combine the cardinalities of the relationships from the source nodes of the combination per end node cluster.
				map.clear();
				// For each chosen start node, the cardinalities of its relationships are merged
				// per end-node cluster. The first value in a cluster is taken as is, and later
				// ones are combined with inclExclAdd. The map is cleared for each subset, so
				// clusters never carry over between combinations.
				for (Node node : sourceCombination) {
					Collection<Relationship> relationships = relationshipsPerStartNode.get(node);
					for (Relationship relationship : relationships) {
						NaturalNumberSet relationshipCardinality = constraintStorage.getCardinality(relationship);
						Node endNode = relationship.getEndNode();
						int clusterNumber = endNodeToClusterNumber.getInt(endNode);
						NaturalNumberSet clusterCardinality = map.get(clusterNumber);
						if (clusterCardinality == null) {
							clusterCardinality = relationshipCardinality;
						} else {
							clusterCardinality = clusterCardinality.inclExclAdd(relationshipCardinality);
						}
						map.put(clusterNumber, clusterCardinality);
					}
				}
				// Values from different clusters are added to each other, starting from ZERO. The
				// total for each subset is then unioned into the result, which starts at
				// EMPTY_SET, so an empty base set would yield EMPTY_SET.
				NaturalNumberSet sourceCombinationCardinality = NaturalNumberSet.ZERO;
				for(NaturalNumberSet clusterCardinality : map.values()) {
					sourceCombinationCardinality = sourceCombinationCardinality.add(clusterCardinality);
				}
				overallCardinality = overallCardinality.union(sourceCombinationCardinality);
			}
		}
		
		// Special handling of equality.
		if (this.contentType == ContentType.EQUALITY) overallCardinality = overallCardinality.intersect(NaturalNumberSet.ZERO_OR_ONE);
		
		// Before this return, an EQUALITY union has its result intersected with ZERO_OR_ONE.
		return overallCardinality;
	}
	
	@Override
	protected Relationship createInverse() {
		// Bases are inverted in their current order, and this union becomes the inverse of the new
		// one.
		return new UnionRelationship(invertAll(this.baseRelationships), this);
	}
	
	@Override
	public Collection<Relationship> collectAtomicRelationships() {
		// Each base's atomic relationships are appended in base order, and duplicates are kept.
		List<Relationship> atomicRelationships = new ArrayList<>();
		for(Relationship relationship : this.baseRelationships) {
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
		return OperationType.UNION;
	}

	@Override
	public String toString() {
		return this.startNode + "=>" + this.endNode;
	}

	/**
	 * An empty collection gives null. A single element is returned unwrapped, even if it is itself
	 * a union. Otherwise the bases are flattened: the union of [U(a, b), c] has the bases [a, b,
	 * c].
	 */
	public static Relationship union(Collection<Relationship> relationships) {
		// Special cases: empty collections and singletons.
		if (relationships.isEmpty()) return null;
		if (relationships.size() == 1) return relationships.iterator().next();
		
		// Collect the non-union relationships.
		List<Relationship> nonUnionRelationships = new ArrayList<>();
		collectNonUnionRelationships(relationships, nonUnionRelationships);
		
		return new UnionRelationship(nonUnionRelationships);
	}
	
	/**
	 * The recursion is depth-first and keeps input order. It casts any relationship that reports
	 * UNION to UnionRelationship, so another class reporting UNION would raise ClassCastException.
	 */
	private static void collectNonUnionRelationships(Collection<Relationship> relationships, List<Relationship> nonUnionRelationships) {
		for (Relationship relationship : relationships) {
			if (relationship.getOperationType() == OperationType.UNION) {
				UnionRelationship unionRelationship = (UnionRelationship) relationship;
				collectNonUnionRelationships(unionRelationship.getBaseRelationships(), nonUnionRelationships);
			} else {
				nonUnionRelationships.add(relationship);
			}
		}
	}

	/**
	 * The content type is left out of the hash because it is derived from the bases. The list hash
	 * depends on order, so the same bases in a different order usually hash differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((baseRelationships == null) ? 0 : baseRelationships.hashCode());
		result = prime * result + ((endNode == null) ? 0 : endNode.hashCode());
		result = prime * result + ((startNode == null) ? 0 : startNode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The comparison matches hashCode: base list (order-sensitive), end node, then start node.
		UnionRelationship other = (UnionRelationship) obj;
		if (baseRelationships == null) {
			if (other.baseRelationships != null)
				return false;
		} else if (!baseRelationships.equals(other.baseRelationships))
			return false;
		if (endNode == null) {
			if (other.endNode != null)
				return false;
		} else if (!endNode.equals(other.endNode))
			return false;
		if (startNode == null) {
			if (other.startNode != null)
				return false;
		} else if (!startNode.equals(other.startNode))
			return false;
		return true;
	}
}
