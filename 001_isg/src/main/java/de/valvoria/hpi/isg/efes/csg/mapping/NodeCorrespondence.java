/*
 * Holds one source node and one target node, with no setters to change either after construction.
 * The constructor rejects nulls, and equals and hashCode both compare the pair, so correspondences
 * can work as set members or map keys.
 */
package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.nodes.Node;

/**
 * A correspondence between a source {@link Node} and a target {@link Node}.
 *
 */
public class NodeCorrespondence {

    /**
     * The source of the correspondence
     */
    private Node sourceNode;

    /**
     * The target of the correspondence
     */
    private Node targetNode;

    /**
     * Creates a new correspondence. Neither node may be <code>null</code>.
     *
     * @param sourceNode
     * @param targetNode
     */
    public NodeCorrespondence(Node sourceNode, Node targetNode) {
        // Throws if either node is null and puts both values in the message, so the null branches
        // in hashCode and equals are never taken for objects built here.
        if (sourceNode == null || targetNode == null)
            throw new IllegalArgumentException(
                    "Corresponding nodes must not be null: " + sourceNode + ", " + targetNode);

        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }

    public Node getSourceNode() {
        return this.sourceNode;
    }

    public Node getTargetNode() {
        return this.targetNode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash combines source first and then target; for example, source hash 2 and target
        // hash 3 give 31*(31+2)+3 = 1026, and swapping them gives 1056.
        result = prime * result + ((this.sourceNode == null) ? 0 : this.sourceNode.hashCode());
        result = prime * result + ((this.targetNode == null) ? 0 : this.targetNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because exact classes are compared, an instance of a subclass never equals a base
        // instance, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        NodeCorrespondence other = (NodeCorrespondence) obj;
        if (this.sourceNode == null) {
            if (other.sourceNode != null)
                return false;
        } else if (!this.sourceNode.equals(other.sourceNode))
            return false;
        if (this.targetNode == null) {
            if (other.targetNode != null)
                return false;
        } else if (!this.targetNode.equals(other.targetNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NodeCorrespondence [sourceNode=" + this.sourceNode + ", targetNode=" + this.targetNode + "]";
    }

}
