/*
 * Models a node standing for the union of two or more other nodes, built through the static union
 * factory rather than the private constructor. The factory drops nulls, flattens nested unions
 * into their members, removes duplicates, sorts what is left and names the node after it, so equal
 * member sets get equal names. The constructor keeps its own copy of the members and derives the
 * content type from them; contains, equals and hashCode all work from that member list.
 */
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

/**
 * Represents the union of a group of nodes.
 *
 */
public class UnionNode extends AbstractNode {

    private static Logger logger = LogManager.getLogger(UnionNode.class.getSimpleName());

    private List<Node> parentNodes;
    private Node.ContentType contentType;

    /**
     * Fewer than two members are rejected, which matches union returning a lone node itself
     * instead of wrapping it.
     */
    private UnionNode(final String name, final List<Node> parentNodes) {
        super(name);

        if (parentNodes.size() < 2) {
            throw new IllegalArgumentException("Union nodes should only be used for two or more base nodes.");
        }

        this.parentNodes = new ArrayList<>(parentNodes);

        Collections.sort(parentNodes, new Comparator<Node>() {

            @Override
            public int compare(final Node n1, final Node n2) {
                return n1.getName().compareTo(n2.getName());
            }
        });

        // Starts from EMPTY and folds in each member's content type with mix, so every member
        // affects the result.
        this.contentType = ContentType.EMPTY;
        for (final Node parentNode : parentNodes) {
            this.contentType = this.contentType.mix(parentNode.getContentType());
        }
    }

    @Override
    public Node.ContentType getContentType() {
        return this.contentType;
    }

    @Override
    public Node.Operation getOperationType() {
        return Node.Operation.UNION;
    }

    @Override
    public boolean contains(final Node node) {
        // Checks this node first, then asks each member in turn, so the search recurses through
        // nested members and stops at the first hit.
        if (this.equals(node)) {
            return true;
        }
        for (final Node parentNode : this.parentNodes) {
            if (parentNode.contains(node)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Node> getParentNodes() {
        return this.parentNodes;
    }

    /**
     * Empty input throws, while a one-element collection is returned unchanged, even if that
     * element is null or is itself a union.
     */
    public static Node union(final Collection<Node> nodes) {
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(nodes));
        }

        if (nodes.size() == 1) {
            return nodes.iterator().next();
        }

        final List<Node> deduplicatedNodes = new ArrayList<>(nodes.size());
        collectNodes(nodes, deduplicatedNodes);
        // Empty here only when every input was null; if flattening and deduplication leave a
        // single node, that node is returned without wrapping.
        if (deduplicatedNodes.isEmpty()) {
            return null;
        } else if (deduplicatedNodes.size() == 1) {
            return CollectionUtil.getAny(deduplicatedNodes);
        }

        final StringBuilder name = new StringBuilder();
        // Sorting before joining makes the name independent of input order: members given as b, a
        // are listed as a, b inside the braces.
        Collections.sort(deduplicatedNodes);
        name.append("{");
        Strings.join(deduplicatedNodes, ",", name);
        name.append("}");

        return new UnionNode(name.toString(), deduplicatedNodes);
    }

    /**
     * Recurses into union members, so unions nested at any depth are fully flattened; duplicates
     * are found with equals by a linear contains scan, and the first occurrence is kept.
     */
    private static void collectNodes(final Collection<Node> nodes, final List<Node> deduplicatedNodes) {
        for (final Node node : nodes) {
            if (node == null) {
                logger.debug("Skipping a null node.");
                continue;
            }
            // Children of a union are added instead of the union itself.
            if (node.getOperationType() == Operation.UNION) {
                final UnionNode unionNode = (UnionNode) node;
                collectNodes(unionNode.getParentNodes(), deduplicatedNodes);
            } else if (!deduplicatedNodes.contains(node)) {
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
        int result = super.hashCode();
        // Combines the superclass hash with the ordered member list, in line with equals, which
        // compares the same list.
        result = prime * result + ((this.parentNodes == null) ? 0 : this.parentNodes.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final UnionNode other = (UnionNode) obj;
        if (this.parentNodes == null) {
            if (other.parentNodes != null) {
                return false;
            }
        } else if (!this.parentNodes.equals(other.parentNodes)) {
            return false;
        }
        return true;
    }

}
