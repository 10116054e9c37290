package de.valvoria.hpi.isg.utils.db.metamodel;

import de.valvoria.hpi.isg.utils.db.Database;

import java.sql.SQLException;

/**
 * Reads the {@link RelationalSchema} of a {@link Database}.
 */
public interface SchemaExtractor<D extends Database<D>> {

    /**
     * @param schemaName the schema to read, or {@code null} for the connection's current schema
     */
    RelationalSchema extractSchema(String schemaName) throws SQLException;

}
