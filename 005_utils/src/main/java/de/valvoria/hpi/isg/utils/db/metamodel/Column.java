package de.valvoria.hpi.isg.utils.db.metamodel;

/**
 * A column of a {@link Table}. Columns are equal only to themselves, so a column of the same name in
 * another table does not match.
 */
public class Column {

    private final Table table;

    private final String name;

    private final String dataType;

    /**
     * Package-private, so columns are made only through Table.addColumn, which ties each column to
     * its table.
     */
    Column(Table table, String name, String dataType) {
        this.table = table;
        this.name = name;
        this.dataType = dataType;
    }

    public Table getTable() {
        return this.table;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the data type, e.g. {@code int(10)}, {@code varchar(50)}, {@code text}
     */
    public String getDataType() {
        return this.dataType;
    }

    @Override
    public String toString() {
        // Qualified by the table name, e.g. album.id.
        return this.table.getName() + "." + this.name;
    }
}
