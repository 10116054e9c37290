/*
 * Reads a PostgreSQL schema's tables, columns and constraints from the system catalog in two
 * passes. The first pass creates a Table for each relation and records every column under its
 * table oid and attribute number; the second pass turns key constraint rows into unique or
 * foreign-key constraints by looking those numbers up, so it must run after the first. The
 * database is opened only if it is found closed, and in that case it is closed again afterwards.
 * PostgreSQL type names are rewritten into forms such as int(10) or varchar(50).
 */
package de.valvoria.hpi.isg.utils.db.metamodel;

import de.valvoria.hpi.isg.utils.db.PostgresqlDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads tables, columns, not-null, unique (and primary-key) and foreign-key constraints of a PostgreSQL
 * schema from the system catalog. The schema is named after the database.
 */
public class PostgresqlSchemaExtractor implements SchemaExtractor<PostgresqlDatabase> {

    /**
     * The schema name is bound as the only parameter; when it is null, coalesce falls back to
     * current_schema().
     */
    private static final String SCHEMA_CONDITION = "n.nspname = coalesce(?::name, current_schema())";

    /**
     * Only ordinary and partitioned tables (relkind 'r' and 'p') are read; system columns (attnum
     * ≤ 0) and dropped columns are skipped, and each table's columns arrive in attribute-number
     * order.
     */
    private static final String COLUMNS_SQL = "SELECT c.oid, c.relname, a.attnum, a.attname, t.typname, a.atttypmod, a.attnotnull"
            + " FROM pg_catalog.pg_class c"
            + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
            + " JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
            + " JOIN pg_catalog.pg_type t ON t.oid = a.atttypid"
            + " WHERE c.relkind IN ('r', 'p') AND " + SCHEMA_CONDITION
            + " ORDER BY c.relname, a.attnum";

    /**
     * Only primary keys, unique constraints and foreign keys are selected; contype DESC orders
     * each table's rows 'u', then 'p', then 'f'.
     */
    private static final String CONSTRAINTS_SQL = "SELECT con.contype, con.conrelid, con.conkey, con.confrelid, con.confkey"
            + " FROM pg_catalog.pg_constraint con"
            + " JOIN pg_catalog.pg_class c ON c.oid = con.conrelid"
            + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
            + " WHERE con.contype IN ('p', 'u', 'f') AND " + SCHEMA_CONDITION
            + " ORDER BY c.relname, con.contype DESC, con.conname";

    private final PostgresqlDatabase db;

    public PostgresqlSchemaExtractor(PostgresqlDatabase db) {
        this.db = db;
    }

    @Override
    public RelationalSchema extractSchema(String schemaName) throws SQLException {
        // Open the database only if it is closed, and close it again only then.
        boolean needToCloseDb = !this.db.isOpen();
        if (needToCloseDb) {
            this.db.open();
        }
        try {
            // The schema is named after the database, not after the schemaName argument.
            RelationalSchema schema = new RelationalSchema(this.db.getName());
            // Both maps are keyed by pg_class oid, read with getLong because oids are unsigned
            // 32-bit values that can exceed the int range.
            Map<Long, Table> tables = new HashMap<>();
            Map<Long, Map<Integer, Column>> columns = new HashMap<>();
            readColumns(schemaName, schema, tables, columns);
            // readConstraints resolves tables and columns only through the maps readColumns has
            // just filled.
            readConstraints(schemaName, schema, tables, columns);
            return schema;
        } finally {
            if (needToCloseDb) {
                this.db.close();
            }
        }
    }

    private void readColumns(String schemaName, RelationalSchema schema, Map<Long, Table> tables,
            Map<Long, Map<Integer, Column>> columns) throws SQLException {
        try (PreparedStatement statement = this.db.getConnection().prepareStatement(COLUMNS_SQL)) {
            statement.setString(1, schemaName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    long oid = resultSet.getLong(1);
                    // A Table is created and registered the first time its oid appears; later rows
                    // with that oid add columns to it.
                    Table table = tables.get(oid);
                    if (table == null) {
                        table = new Table(resultSet.getString(2));
                        tables.put(oid, table);
                        columns.put(oid, new HashMap<>());
                        schema.addTable(table);
                    }
                    String dataType = toDataType(resultSet.getString(5), resultSet.getInt(6));
                    Column column = table.addColumn(resultSet.getString(4), dataType);
                    // Columns are keyed by attnum because conkey and confkey refer to columns by
                    // attribute number.
                    columns.get(oid).put(resultSet.getInt(3), column);
                    if (resultSet.getBoolean(7)) {
                        schema.addConstraint(new NotNullConstraint(table, column));
                    }
                }
            }
        }
    }

    private void readConstraints(String schemaName, RelationalSchema schema, Map<Long, Table> tables,
            Map<Long, Map<Integer, Column>> columns) throws SQLException {
        try (PreparedStatement statement = this.db.getConnection().prepareStatement(CONSTRAINTS_SQL)) {
            statement.setString(1, schemaName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String type = resultSet.getString(1);
                    long tableOid = resultSet.getLong(2);
                    Table table = tables.get(tableOid);
                    // conkey lists the attribute numbers of the constrained columns of this table.
                    Column[] keyColumns = toColumns(columns.get(tableOid), resultSet.getArray(3).getArray());
                    if (!"f".equals(type)) {
                        // Primary keys and unique constraints both become a UniqueConstraint.
                        schema.addConstraint(new UniqueConstraint(table, keyColumns));
                        continue;
                    }
                    long referencedOid = resultSet.getLong(4);
                    Table referencedTable = tables.get(referencedOid);
                    if (referencedTable == null) {
                        // The key points outside the schema.
                        continue;
                    }
                    // confkey is resolved against the referenced table's columns, not the
                    // referencing table's.
                    Column[] referencedColumns = toColumns(columns.get(referencedOid), resultSet.getArray(5).getArray());
                    schema.addConstraint(new ForeignKeyConstraint(table, keyColumns, referencedTable, referencedColumns));
                }
            }
        }
    }

    private static Column[] toColumns(Map<Integer, Column> tableColumns, Object attributeNumbers) {
        // Each attribute number is looked up in the table's column map, and a number that is not
        // found leaves a null entry in the result.
        Number[] numbers = (Number[]) attributeNumbers;
        Column[] result = new Column[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            result[i] = tableColumns.get(numbers[i].intValue());
        }
        return result;
    }

    /**
     * Translates a PostgreSQL type into the form of {@code Datatype.createForRelationalDataType}.
     */
    private static String toDataType(String typeName, int typeModifier) {
        switch (typeName) {
            // The widths are the decimal digits of each type's maximum: 32767 has 5, 2147483647
            // has 10 and 9223372036854775807 has 19.
            case "int2": return "int(5)";
            case "int4": return "int(10)";
            case "int8": return "int(19)";
            case "bool": return "boolean";
            case "timestamp":
            case "timestamptz": return "timestamp";
            // atttypmod includes a 4-byte header, so char(10) has 14 and maps back to char(10).
            case "bpchar": return "char(" + (typeModifier - 4) + ")";
            // A varchar without a length has modifier -1 and becomes text; varchar(50) has 54 and
            // becomes varchar(50).
            case "varchar": return typeModifier > 4 ? "varchar(" + (typeModifier - 4) + ")" : "text";
            // Any other type name, such as text, is returned unchanged.
            default: return typeName;
        }
    }
}
