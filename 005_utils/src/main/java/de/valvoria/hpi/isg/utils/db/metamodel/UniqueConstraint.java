package de.valvoria.hpi.isg.utils.db.metamodel;

import java.util.Arrays;
import java.util.List;

/**
 * A unique constraint (or primary key) over one or more columns of a table.
 */
public class UniqueConstraint implements Constraint {

    private final Table table;

    private final List<Column> columns;

    /**
     * @param columns the columns of the {@code table} in key order
     */
    public UniqueConstraint(Table table, Column... columns) {
        if (table == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }
        this.table = table;
        // Arrays.asList wraps the array without copying it, so later changes to the caller's array
        // show through.
        this.columns = Arrays.asList(columns);
    }

    @Override
    public Type getType() {
        return Type.UNIQUE;
    }

    @Override
    public boolean isApplicableTo(RelationalSchema schema) {
        // Both checks go by identity. The schema must hold this very table under its name, and the
        // table must hold every key column. A null column, or a same-named column of another
        // table, fails.
        return this.table.equals(schema.getTables().get(this.table.getName()))
                && this.table.getColumns().values().containsAll(this.columns);
    }

    public Table getTable() {
        return this.table;
    }

    /**
     * @return the columns in key order
     */
    public List<Column> getColumns() {
        return this.columns;
    }

    @Override
    public String toString() {
        return "UniqueConstraint[table=" + this.table.getName() + ", columns=" + this.columns + "]";
    }
}
