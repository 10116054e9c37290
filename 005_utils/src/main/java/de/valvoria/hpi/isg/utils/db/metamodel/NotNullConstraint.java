package de.valvoria.hpi.isg.utils.db.metamodel;

public class NotNullConstraint implements Constraint {
    
    private Table table;
    
    private Column column;
    
    /**
     * Creates a not-null constraint for the given table and column. The table and column must be part of the same schema.
     * @param table
     * @param column
     */
    public NotNullConstraint(Table table, Column column) {
        // Unlike the foreign key constructor, nothing is checked here. A null table or column only
        // surfaces later, in isApplicableTo or toString.
        this.table = table;
        this.column = column;
    }


    @Override
    public Type getType() {
        return Type.NOT_NULL;
    }

    @Override
    public boolean isApplicableTo(RelationalSchema schema) {
        // The table must be one of the schema's table values and the column one of that table's
        // column values. Membership is tested by equals on the values, not by name.
        if (schema.getTables().containsValue(this.table) && this.table.getColumns().containsValue(this.column)) {
            return true;
        }
        return false;
    }

    /**
     * @return the table
     */
    public Table getTable() {
        return table;
    }
    
    /**
     * @return the column
     */
    public Column getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("NotNullConstraint[")
                .append("table=")
                    .append(this.table.getName())
                .append(", column=")
                    .append(this.column.getName())
                .append("]")
                .toString();
    }
    
}
