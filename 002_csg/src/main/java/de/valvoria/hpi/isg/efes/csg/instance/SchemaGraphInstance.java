package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.Constraint;
import de.valvoria.hpi.isg.efes.csg.constraints.ConstraintStorage;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Collection;

/**
 * This interface combines a schema graph with instance data that belongs to the schema graph.
 *
 */
public interface SchemaGraphInstance extends ConstraintStorage {

    /**
     * @return true if and only if this object has a reference to a consistent data store adapter to the actual instance
     *         data
     */
    boolean hasDataStoreAdapter();

    /**
     * @return the configured {@link DataStoreAdapter} to access the actual instance data if available; may be null, if
     *         {@link #hasDataStoreAdapter()} is false
     */
    DataStoreAdapter getDataStoreAdapter();

    /**
     * Retrieves the real cardinality of a {@link Relationship} from the data store.
     *
     * @param relationship
     * @return the real {@link NaturalNumberBag}
     */
    NaturalNumberBag getRealCardinality(Relationship relationship);

    /**
     * Retrieves the real number of occurrences of a {@link Node} from the data store.
     *
     * @param node
     * @return
     */
    int getRealSize(Node node);

    /**
     * Prescribed cardinality comes from the schema; actual cardinality below is derived from or
     * set against the data.
     */
    NaturalNumberSet getPrescribedCardinality(Relationship relationship);

    BasicSchemaGraph getSchema();

    /**
     * May trigger a data store query when no actual cardinality has been recorded yet.
     */
    NaturalNumberSet getActualCardinality(Relationship relationship);

    /**
     * Recording a value also updates the set used by getViolatedConstraints.
     */
    void setActualCardinality(Relationship relationship, NaturalNumberSet result);

    /**
     * Evaluates the current state of the data and collects the constraints of those {@link Relationship}s that do not
     * match the schema constraints.
     *
     * @return
     */
    Collection<Constraint> getViolatedConstraints();

}
