package de.valvoria.hpi.isg.utils.db.metamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A relational schema: named tables and the constraints over them.
 */
public class RelationalSchema {

    private final String name;

    /**
     * Keeps the order in which tables were added. A second table of the same name replaces the
     * first.
     */
    private final Map<String, Table> tables = new LinkedHashMap<>();

    private final Collection<Constraint> constraints = new ArrayList<>();

    public RelationalSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the tables keyed by their names, in the order they were added
     */
    public Map<String, Table> getTables() {
        // The map itself is returned, not a copy.
        return this.tables;
    }

    public void addTable(Table table) {
        this.tables.put(table.getName(), table);
    }

    public Collection<Constraint> getConstraints() {
        return this.constraints;
    }

    /**
     * @throws IllegalArgumentException if the constraint is not applicable to this schema
     */
    public void addConstraint(Constraint constraint) {
        // Checked before adding, so the list holds only constraints over this schema's own tables
        // and columns.
        if (!constraint.isApplicableTo(this)) {
            throw new IllegalArgumentException("Constraint not applicable to " + this.name + ": " + constraint);
        }
        this.constraints.add(constraint);
    }
}
