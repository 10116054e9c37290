package de.valvoria.hpi.isg.utils.db.metamodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table with its columns. Tables are equal only to themselves.
 */
public class Table {

    private final String name;

    private final Map<String, Column> columns = new LinkedHashMap<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the columns keyed by their names, in column order
     */
    public Map<String, Column> getColumns() {
        return this.columns;
    }

    /**
     * Creates a column of this table and appends it to the columns.
     */
    public Column addColumn(String columnName, String dataType) {
        Column column = new Column(this, columnName, dataType);
        // A second column of the same name replaces the first, but keeps the first one's position.
        this.columns.put(columnName, column);
        return column;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
