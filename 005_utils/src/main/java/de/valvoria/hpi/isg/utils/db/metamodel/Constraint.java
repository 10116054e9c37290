package de.valvoria.hpi.isg.utils.db.metamodel;

/**
 * A constraint over the tables and columns of a {@link RelationalSchema}.
 */
public interface Constraint {

    /**
     * The kinds of constraints. A primary key is reported as a {@link #UNIQUE} constraint.
     */
    enum Type {
        NOT_NULL, UNIQUE, FOREIGN_KEY, FUNCTIONAL_DEPENDENCY, INCLUSION_DEPENDENCY
    }

    /**
     * Callers cast by this type, e.g. a UNIQUE constraint to UniqueConstraint, so a type must
     * match its class.
     */
    Type getType();

    /**
     * @return whether the tables and columns of this constraint are those of the {@code schema}
     */
    boolean isApplicableTo(RelationalSchema schema);

}
