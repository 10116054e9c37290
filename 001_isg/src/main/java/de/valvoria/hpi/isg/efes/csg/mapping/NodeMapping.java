package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.SchemaGraph;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A mapping maps how a set of schema objects from one source {@link SchemaGraph} maps onto another {@link SchemaGraph}
 *
 */
public interface NodeMapping {

     /**
      * Tells whether this instance is backed by real data.
      *
      * @return
      */
     public boolean isBackedByInstance();

     /**
      * The source instance that this instance is backed by or <code>null</code> if it is not backed by an instance.
      *
      * @return
      */
     public SchemaGraphInstance getSourceInstance();

     /**
      * Retrieves the correspondences for a given target schema element.
      *
      * @param targetNode
      * @return
      */
     public Collection<NodeCorrespondence> getCorrespondencesForTargetNode(Node targetNode);

     /**
      * Gets the complete mapping of all the correspondences
      *
      * @return
      */
     public Map<Node, List<NodeCorrespondence>> getNodeCorrespondences();

     /**
      * The source schema if this mapping is attached to a schema graph, `null` otherwise.
      *
      * @return
      */
     public SchemaGraph getSourceSchema();
}
