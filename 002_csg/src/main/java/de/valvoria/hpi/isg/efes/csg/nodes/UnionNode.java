package de.valvoria.hpi.isg.efes.csg.nodes;

import de.valvoria.hpi.isg.utils.util.CollectionUtil;
import de.valvoria.hpi.isg.utils.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnionNode extends AbstractNode {

	private static Logger logger = LogManager.getLogger(UnionNode.class.getSimpleName());

	private List<Node> parentNodes;

	/**
	 * The content type mixed from all parent nodes.
	 */
	private ContentType contentType;

	/**
	 * Creates a {@link UnionNode}.
	 */
	private UnionNode(String name, List<Node> parentNodes) {
		super(name);
		// A union of fewer than two parents is rejected; union() returns the single node instead
		// of building one.
		if (parentNodes.size() < 2) {
			throw new IllegalArgumentException("Union nodes should only be used for two or more base nodes.");
		}
		// The copy is taken before sorting, so the stored parents keep the caller's order while
		// only the argument list is sorted by name.
		this.parentNodes = new ArrayList<Node>(parentNodes);

		// Sort the given parent nodes by name.
		Collections.sort(parentNodes, new Comparator<Node>() {
			@Override
			public int compare(Node n1, Node n2) {
				return n1.getName().compareTo(n2.getName());
			}

		});

		this.contentType = ContentType.EMPTY;
		// Same fold as in CrossProductNode; the result does not depend on which of the two lists
		// is iterated.
		for (Node parentNode : parentNodes) {
			this.contentType = this.contentType.mix(parentNode.getContentType());
		}
	}

	@Override
	public ContentType getContentType() {
		return this.contentType;
	}

	@Override
	public Operation getOperationType() {
		return Operation.UNION;
	}

	@Override
	public List<Node> getParentNodes() {
		return this.parentNodes;
	}

	/**
	 * Builds a nested union of all given {@link Node}s.
	 * 
	 * @param nodes
	 *            is a list of nodes.
	 * @return a union over all given nodes.
	 */
	public static Node union(Collection<Node> nodes) {
		// just a quick check, if there is anything to union
		if (nodes.isEmpty()) {
			throw new IllegalArgumentException(String.valueOf(nodes));
		}

		// just a quick check, if there is something to union
		if (nodes.size() == 1) {
			return nodes.iterator().next();
		}

		// do the actual work
		List<Node> deduplicatedNodes = new ArrayList<>(nodes.size());
		collectNodes(nodes, deduplicatedNodes);

		// Reached when every given node was null.
		if (deduplicatedNodes.isEmpty()) {
			return null;
		} else if (deduplicatedNodes.size() == 1) {
			return CollectionUtil.getAny(deduplicatedNodes);
		}

		// We must order the nodes for an canonical representation
		StringBuilder name = new StringBuilder();
		// Sorting by the nodes' natural order gives the same name for the same set of nodes
		// regardless of input order.
		Collections.sort(deduplicatedNodes);

		// Generate the representation
		name.append("{");
		Strings.join(deduplicatedNodes, ",", name);
		name.append("}");

		return new UnionNode(name.toString(), deduplicatedNodes);
	}

	private static void collectNodes(Collection<Node> nodes, List<Node> deduplicatedNodes) {
		for (Node node : nodes) {
			if (node == null) {
				logger.debug("Skipping a null node.");
				continue;
			}
			// Nested unions are flattened: their parents are added instead of the union node.
			if (node.getOperationType() == Operation.UNION) {
				UnionNode unionNode = (UnionNode) node;
				collectNodes(unionNode.getParentNodes(), deduplicatedNodes);
			} else if (!deduplicatedNodes.contains(node)) {
				// Duplicates are found through equals, with a linear scan per node.
				deduplicatedNodes.add(node);
			}
		}
	}

	@Override
	public String toString() {
		return "" + this.getName() + "";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes in the parent list, whose hash depends on element order, consistent with equals.
		int result = super.hashCode();
		result = prime * result + ((this.parentNodes == null) ? 0 : this.parentNodes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		UnionNode other = (UnionNode) obj;
		if (this.parentNodes == null) {
			if (other.parentNodes != null)
				return false;
		} else if (!this.parentNodes.equals(other.parentNodes))
			return false;
		return true;
	}

}
