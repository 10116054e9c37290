/*
 * Both tests follow one path: createAndFill loads connection settings from a classpath resource,
 * forces a fixed database name, drops any leftover database, then creates, opens and fills it from
 * SCRIPT. checkQueries then runs the metadata and preprocessing queries, and each test closes and
 * drops the database in finally.
 */
package de.valvoria.hpi.isg.utils.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/**
 * Creates, fills, queries and drops a database through {@link Database}, on PostgreSQL and on a MySQL
 * server (MariaDB here).
 */
public class DatabaseTest {

    /**
     * Five rows with four distinct names in c001; the longest, potsdam and hamburg, have seven
     * characters.
     */
    private static final String SCRIPT = String.join("\n",
            "-- A table and a column named as the preprocessing expects.",
            "CREATE TABLE t001 (c001 varchar(20), c002 integer);",
            "INSERT INTO t001 VALUES ('berlin', 1), ('potsdam', 2),",
            "  ('berlin', 3), ('hamburg', 4), ('aachen', 5);");

    @Test
    public void testPostgresql() throws Exception {
        Database<?> db = createAndFill("/postgres.properties");
        try {
            checkQueries(db);

            // After the rename only t002_c001 is listed, so the preprocessed listing goes by the
            // current table names.
            db.renameTable("t001_c001", "t002_c001");
            Assert.assertEquals(Arrays.asList("t002_c001"), db.findPreprocessedTables());
        } finally {
            // The connection is closed before the drop, because PostgreSQL refuses to drop a
            // database that still has open connections.
            db.close();
            db.drop();
        }
    }

    @Test
    public void testMySql() throws Exception {
        Database<?> db = createAndFill("/mysql.properties");
        try {
            // newInstance picks the subclass from the loaded properties.
            Assert.assertTrue(db instanceof MySqlDatabase);
            checkQueries(db);
        } finally {
            db.close();
            db.drop();
        }
    }

    private static Database<?> createAndFill(String propertiesResource) throws Exception {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(DatabaseTest.class.getResourceAsStream(propertiesResource)));
        properties.setProperty(Database.PROP_DB_NAME, "efes_utils_test");
        Database<?> db = Database.newInstance(properties);
        // Dropping first clears a database that an earlier run left under the same fixed name.
        db.drop();
        db.create();
        db.open();
        db.runScript(new BufferedReader(new StringReader(SCRIPT)));
        return db;
    }

    private static void checkQueries(Database<?> db) throws Exception {
        Assert.assertEquals(Arrays.asList("t001"), db.findTables());
        Assert.assertEquals(new HashSet<>(Arrays.asList("c001", "c002")), new HashSet<>(db.findColumns("t001")));
        Assert.assertEquals(Integer.valueOf(5), db.getNumberOfDistinctValues("t001", "c001"));
        Assert.assertEquals(Integer.valueOf(7), db.getMaxValueLength("t001", "c001"));

        // Creates a copy named after the table and column, t001_c001.
        db.createSortedTable("t001", "c001");
        Assert.assertEquals(new HashSet<>(Arrays.asList("t001", "t001_c001")), new HashSet<>(db.findTables()));
        Assert.assertEquals(Arrays.asList("t001_c001"), db.findPreprocessedTables());
        Assert.assertEquals(Integer.valueOf(4), db.getNumberOfDistinctValues("t001_c001", "c001"));
        // The distinct copy is sorted.
        Assert.assertEquals("berlin", value(db, 1));
        // Sorted, the distinct values are aachen, berlin, hamburg and potsdam. Berlin at row 1
        // means rows count from 0, so row 4 lies past the end and reads null.
        Assert.assertNull(db.readValue("t001_c001", "c001", 4));
    }

    private static String value(Database<?> db, int row) throws Exception {
        // The value's raw bytes are decoded as UTF-8.
        return new String(db.readValue("t001_c001", "c001", row).getData(), "UTF-8");
    }
}
