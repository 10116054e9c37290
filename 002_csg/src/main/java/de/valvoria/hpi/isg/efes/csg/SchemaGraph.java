package de.valvoria.hpi.isg.efes.csg;

import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintCollection;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Collection;
import java.util.Map;

/**
 * Node and relationship structure of one schema, plus constraint lookup per relationship.
 */
public interface SchemaGraph extends ConstraintStorage {

    /**
     * Returns the map of all contained atomic nodes, with their names as keys.
     * 
     * @return map with the contained nodes as values and their names as keys
     */
    Map<String, Node> getAtomicNodes();

    /**
     * Returns the atomic {@link Relationship}s that emerge from the given {@link Node}.
     * 
     * @param start
     *            the start {@link Node}
     * @return a collection of the emerging {@link Relationship}s
     */
    Collection<Relationship> getAtomicRelationships(Node start);
    
    /**
     * Returns the non-atomic relationships that emerge from the given node. BasicSchemaGraph
     * throws on null and gives an empty list when there are none.
     */
    Collection<Relationship> getVirtualRelationships(Node start);

    /**
     * Finds the {@link ConstraintCollection} that corresponds to the given {@link Relationship} and returns it. Creates a new {@link ConstraintCollection}, if no existing one could be found.
     * 
     * @return the {@link ConstraintCollection}
     */
    ConstraintCollection getConstraints(Relationship relationship);

}
