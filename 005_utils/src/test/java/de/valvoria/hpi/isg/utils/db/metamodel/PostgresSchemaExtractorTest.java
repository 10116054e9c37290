/*
 * Tests schema extraction against a live PostgreSQL database. Before each test a database is
 * created from classpath properties and filled by a SQL script; the test then extracts the
 * "public" schema and checks its tables and constraints; after each test the database is dropped.
 * The three constraint helpers scan the schema's constraints by type, cast each to its concrete
 * class and require exactly one match, so a duplicate fails just as a missing constraint does. The
 * unique and foreign-key checks share matchTableAndColumns, which compares column names in order.
 */
package de.valvoria.hpi.isg.utils.db.metamodel;

import de.valvoria.hpi.isg.utils.db.Database;
import de.valvoria.hpi.isg.utils.db.PostgresqlDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PostgresSchemaExtractorTest {
    
    private static Logger logger = LogManager.getLogger(PostgresSchemaExtractorTest.class);

    @Before
    public void setUpDatabase() throws SQLException, FileNotFoundException, IOException {
        // The cast assumes the properties select the PostgreSQL implementation. create() comes
        // before open(), and tearDownDatabase drops the database again, so every test starts from
        // the state the script builds.
        PostgresqlDatabase db = (PostgresqlDatabase) Database.newInstance(this.loadProperties());
        db.create();

        db.open();
        URL scriptURL = this.getClass().getResource("/create_test_schema.sql");
        // getResource returns null when the script is not on the classpath, which fails here with
        // a NullPointerException; getFile gives a usable path only when the resource is a plain
        // file.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(scriptURL.getFile())))) {
            db.runScript(reader);
        }
        finally {
            // Closing in finally releases the connection even when the script throws.
            db.close();
        }
    }
    
    @Test
    public void testExtractingSchema() throws FileNotFoundException, IOException, SQLException {
        Properties properties = this.loadProperties();
        PostgresqlDatabase db = (PostgresqlDatabase) Database.newInstance(properties);

        db.open();
        RelationalSchema schema;
        // The connection is closed before any assertion runs, so the checks below work only on the
        // returned schema object.
        try {
            PostgresqlSchemaExtractor extractor = new PostgresqlSchemaExtractor(db);
            schema = extractor.extractSchema("public");
        } finally {
            db.close();
        }

        // Check for tables.
        assertSchemaContainsTable(schema, "album", "id", "name", "barcode");
        assertSchemaContainsTable(schema, "track", "album_id", "position", "name", "length");
        
        // Check for unique constraints.
        assertSchemaContainsUniqueConstraint(schema, "album", "id");
        assertSchemaContainsUniqueConstraint(schema, "album", "barcode");
        // Column names are given in key order; a list such as (position, album_id) would not
        // match, because the comparison is order-sensitive.
        assertSchemaContainsUniqueConstraint(schema, "track", "album_id", "position");
        
        // Check for not-null constraints.
        assertSchemaContainsNotNullConstraint(schema, "album", "id");
        assertSchemaContainsNotNullConstraint(schema, "album", "name");
        assertSchemaContainsNotNullConstraint(schema, "track", "album_id");
        assertSchemaContainsNotNullConstraint(schema, "track", "position");
        assertSchemaContainsNotNullConstraint(schema, "track", "name");
        
        // Check for foreign keys.
        assertSchemaContainsForeignKey(schema, "track", new String[]{"album_id"}, "album", new String[]{"id"});
    }
    
    private void assertSchemaContainsForeignKey(RelationalSchema schema, String sourceTableName, String[] sourceColumnNames, String targetTableName, String[] targetColumnNames) {
        Collection<Constraint> constraints = schema.getConstraints();
        int numMatchingConstraints = 0;
        for(Constraint constraint : constraints) {
            // getType decides the cast, so a constraint that reports FOREIGN_KEY but has another
            // class would throw ClassCastException here.
            if (constraint.getType() == Constraint.Type.FOREIGN_KEY) {
                ForeignKeyConstraint fkConstraint = (ForeignKeyConstraint) constraint;
                
                boolean sourceMatches = matchTableAndColumns(sourceTableName,
                        fkConstraint.getSourceTable(), sourceColumnNames, fkConstraint.getSourceColumns());
                boolean targetMatches = matchTableAndColumns(targetTableName,
                        fkConstraint.getTargetTable(), targetColumnNames, fkConstraint.getTargetColumns());
                
                if (sourceMatches && targetMatches) {
                    numMatchingConstraints++;
                }
            }
        }
        // Exactly one match is required: zero matches and two matches both fail.
        Assert.assertEquals(1, numMatchingConstraints);
    }

    private void assertSchemaContainsNotNullConstraint(RelationalSchema schema, String tableName, String columnName) {
        Collection<Constraint> constraints = schema.getConstraints();
        int numMatchingConstraints = 0;
        for(Constraint constraint : constraints) {
            if (constraint.getType() == Constraint.Type.NOT_NULL) {
                NotNullConstraint nnConstraint = (NotNullConstraint) constraint;
                // Matching is by table and column name only, not by object identity.
                if (nnConstraint.getTable().getName().equals(tableName) &&
                    nnConstraint.getColumn().getName().equals(columnName) ) {
                    
                    numMatchingConstraints++;
                }
            }
        }
        Assert.assertEquals(1, numMatchingConstraints);
    }

    /**
     * Checks if the schema contains a specific unique constraint.
     * @param schema
     * @param tableName
     * @param columnNames
     */
    private void assertSchemaContainsUniqueConstraint(RelationalSchema schema, String tableName, String... columnNames) {
        Collection<Constraint> constraints = schema.getConstraints();
        int numMatchingConstraints = 0;
        for(Constraint constraint : constraints) {
            if (constraint.getType() == Constraint.Type.UNIQUE) {
                UniqueConstraint uniqueConstraint = (UniqueConstraint) constraint;
                
                Table table = uniqueConstraint.getTable();
                List<Column> columns = uniqueConstraint.getColumns();
                
                if (matchTableAndColumns(tableName, table, columnNames, columns)) {
                    numMatchingConstraints++;
                }
            }
        }
        Assert.assertEquals(1, numMatchingConstraints);
    }

    /**
     * Creates a match between a table/columns structure and a (table name, column names) tuple.
     * @param tableName expected name of the table
     * @param table actual table
     * @param columnNames expected names of the columns
     * @param columns actual columns
     * @return whether {@code tableName},{@code table} and {@code columnNames},{@code columns} specify the same
     */
    private boolean matchTableAndColumns(String tableName, Table table, String[] columnNames,
            List<Column> columns) {
        
        // For example, tableName "track" with expected names [album_id, position] matches a
        // constraint on track whose columns are listed album_id then position. If the columns are
        // listed the other way round, List.equals returns false.
        boolean tableNameMatches = table.getName().equals(tableName);
        
        List<String> expectedColumnNames = Arrays.asList(columnNames);
        List<String> actualColumnNames = new ArrayList<String>();
        for (Column column : columns) {
            actualColumnNames.add(column.getName());
        }
        boolean columnsMatch = expectedColumnNames.equals(actualColumnNames);
        
        boolean match = tableNameMatches &&
                        columnsMatch;
        return match;
    }

    /**
     * Checks if the given schema contains a table of a given name with given columns.
     * @param schema
     * @param tableName
     * @param columnNames
     */
    private void assertSchemaContainsTable(RelationalSchema schema, String tableName, String... columnNames) {
        // Get the table with the given name.
        Table table = schema.getTables().get(tableName);
        Assert.assertNotNull(table);
        
        // Make sure the columns are exactly those of the expectation.
        Map<String, Column> columns = table.getColumns();
        // The count check rules out extra columns and the loop rules out missing ones; column
        // order is not checked here.
        Assert.assertEquals(columnNames.length, columns.size());
        for (String columnName : columnNames) {
            Assert.assertNotNull("Missing column: " + columnName, columns.get(columnName));
        }
    }

    private Properties loadProperties() {
        // A missing resource fails on the next line with a NullPointerException, outside the try
        // block, so it is not wrapped in the RuntimeException.
        URL propertiesURL = this.getClass().getResource("/postgres.properties");
        File propertiesFile = new File(propertiesURL.getFile());
        
        Properties properties = new Properties();
        try(FileReader fileReader = new FileReader(propertiesFile)) {
            properties.load(fileReader);
        }
        catch (Exception e) {
            // Any read failure is rethrown unchecked, so the callers need not declare it.
            throw new RuntimeException("Test defect.", e);
        }
        return properties;
    }

    @After
    public void tearDownDatabase() throws SQLException {
        // A fresh instance is built because the test's instance is already closed; @After also
        // runs when the test fails, so the database is dropped either way.
        PostgresqlDatabase db = (PostgresqlDatabase) Database.newInstance(this.loadProperties());
        db.drop();
    }
}
