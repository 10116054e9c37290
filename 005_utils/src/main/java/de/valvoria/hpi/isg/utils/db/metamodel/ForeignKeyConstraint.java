package de.valvoria.hpi.isg.utils.db.metamodel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Foreign key (or <it>dependent key</it> or <it>inclusion Dependency</it>) constraint with a source table and some
 * columns as well as a target table and the same number of columns.
 */
public class ForeignKeyConstraint implements Constraint {
    
    private Table sourceTable;
    
    private List<Column> sourceColumns;
    
    private Table targetTable;
    
    private List<Column> targetColumns;

    /**
     * Creates a new constraint. The tables and columns must be part of the same relational schema.
     * 
     * @param sourceTable
     *            table that depends on the {@code targetTable}
     * @param sourceColumns
     *            columns that depend on the {@code targetColumns}
     * @param targetTable
     *            table that is referenced by the {@code sourceTable}
     * @param targetColumns
     *            columns that are referenced by the {@code sourceColumns}
     */
    public ForeignKeyConstraint(Table sourceTable, Column[] sourceColumns, Table targetTable, Column[] targetColumns) {
        
        // Rejects a null or empty source, a null table and any mismatch in column count, so every
        // constraint has an arity of at least one and source and target columns can be paired by
        // position. An empty target array is caught by the count check.
        if (sourceTable == null ||
            sourceColumns == null ||
            sourceColumns.length == 0 ||
            targetTable == null ||
            targetColumns == null ||
            sourceColumns.length != targetColumns.length) {
            throw new IllegalArgumentException();
        }
        
        // Both column sets are checked before any field is assigned, so a rejected argument never
        // leaves a half-built constraint.
        this.checkColumnConsistency(sourceTable, sourceColumns);
        this.checkColumnConsistency(targetTable, targetColumns);
        
        this.sourceTable = sourceTable;
        // Arrays.asList wraps the caller's array without copying it, so later writes to that array
        // show through this list. The list has a fixed size, and add or remove on it throws.
        this.sourceColumns = Arrays.asList(sourceColumns);
        
        this.targetTable = targetTable;
        this.targetColumns = Arrays.asList(targetColumns);
        
    }

    /**
     * Checks if each column in the {@code columns} array is a column in the {@code table}.
     * @param table
     * @param columns
     */
    private void checkColumnConsistency(Table table, Column[] columns) {
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            // A column is accepted only if the table maps its name to an equal column. A
            // same-named column taken from another table fails here, as does a null entry.
            if (column == null || !column.equals(table.getColumns().get(column.getName()))) {
                throw new IllegalArgumentException();
            }
        }
    }
    
    @Override
    public Type getType() {
        return Type.FOREIGN_KEY;
    }

    @Override
    public boolean isApplicableTo(RelationalSchema schema) {
        Map<String, Table> tables = schema.getTables();
        // Tables are looked up by name and then compared with equals, so a schema that has a
        // different table under the same name does not count. Only the tables are checked here;
        // the columns were checked against them at construction.
        if (sourceTable.equals(tables.get(sourceTable.getName())) &&
            targetTable.equals(tables.get(targetTable.getName()))) {
            return true;
        }
        return false;
    }

    /**
     * @return the source table
     */
    public Table getSourceTable() {
        return sourceTable;
    }

    /**
     * @return the source columns
     */
    public List<Column> getSourceColumns() {
        return sourceColumns;
    }

    /**
     * @return the target table
     */
    public Table getTargetTable() {
        return targetTable;
    }

    /**
     * @return the targetColumns
     */
    public List<Column> getTargetColumns() {
        return targetColumns;
    }

    /**
     * @return the number of columns that participate in the constraint.
     */
    public int getArity() {
        // This is never zero, because the constructor rejects empty column arrays.
        return this.sourceColumns.size();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("ForeignKeyConstraint[")
                .append("sourceTable=")
                    .append(this.sourceTable.getName())
                .append(", sourceColumns=")
                    .append(this.sourceColumns)
                .append(", targetTable=")
                    .append(this.targetTable.getName())
                .append(", targetColumns=")
                    .append(this.targetColumns)
                .append("]")
                .toString();
    }

}
