package de.valvoria.hpi.isg.efes.csg.mapping;

import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A mapping maps how a set of schema objects from one source {@link SchemaGraph} maps onto another {@link SchemaGraph}
 *
 */
public interface RelationshipMapping extends NodeMapping {

    /**
     * Returns all the correspondences for a given {@link Relationship}.
     *
     * @param targetRelationship
     *            the relationship from the target schema to retrieve the correspondences for
     * @return the list of correspondences
     */
    public Collection<RelationshipCorrespondence> getCorrespondencesForTargetRelationship(Relationship targetRelationship);

    /**
     * Translates a given target {@link Relationship} into a {@link Relationship} of the source schema.
     *
     * @param targetRelationship
     * @return the translated relationship
     */
    public Relationship translateTargetRelationship(Relationship targetRelationship);

    /**
     * Approximates the cardinality set of a given source {@link Relationship} in this mapping. For that purpose, the cardinality
     * in the target schema and the correspondences that involve `sourceRelationship` are considered.
     *
     * @param sourceRelationship
     *            the relationship whose cardinality set shall be estimated
     * @return the estimated cardinality
     */
    public NaturalNumberSet estimateSourceCardinality(Relationship sourceRelationship);

    /**
     * Get the real source cardinality. this only works if there is an instance
     *
     * @param sourceRelationship
     * @return
     */
    public NaturalNumberBag getRealSourceCardinality(Relationship sourceRelationship);

    /**
     * Gets the complete mapping of all the correspondences
     *
     * @return
     */
    public Map<Relationship, List<RelationshipCorrespondence>> getRelationshipCorrespondences();

    /**
     * Verifies the domains and codomains
     */
    public void validateDomainsAndCodomains() throws IllegalStateException;
}
