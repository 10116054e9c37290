/*
 * Runs against a freshly created PostgreSQL database with a table t holding 1, 2 and NULL, closed
 * and dropped after each test. One test reads a cardinality through the adapter, then drops the
 * table and points the adapter at a database that this test does not create, expecting each SQL
 * failure to surface as an exception whose cause is the SQLException. The other drives a small
 * JDBCStatementIterator subclass to check that the statement is closed when the rows run out and
 * when the query fails.
 */
package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.cli.ExampleDatabases;
import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.utils.db.Database;
import de.valvoria.hpi.isg.utils.db.PostgresqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Reads cardinalities from a PostgreSQL database and fails where the database does.
 */
public class PostgresqlAdapterTest {

    private PostgresqlDatabase db;

    @Before
    public void createDatabase() throws Exception {
        this.db = (PostgresqlDatabase) ExampleDatabases.create("efes_adapter_test");
        this.db.execute("CREATE TABLE t (a integer); INSERT INTO t VALUES (1), (2), (NULL);");
    }

    @After
    public void dropDatabase() throws Exception {
        this.db.close();
        this.db.drop();
    }

    @Test
    public void testQueryErrors() throws Exception {
        BasicSchemaGraph schema = new RelationalSchemaToCSGConverter().convert(this.db.getSchemaExtractor().extractSchema(null));
        // Node names start with the database name, because the schema extractor names the schema
        // after the database.
        Relationship relationship = schema.getAtomicRelationship("efes_adapter_test.t", "efes_adapter_test.t.a");
        DataStoreAdapter adapter = DataStoreAdapters.createFor(schema, this.db);
        // The expected count of 2 matches the two rows of t whose column a is not NULL.
        Assert.assertEquals(2, adapter.queryCardinality(relationship).getCountFor(1));

        // With the table gone, the same adapter must fail when queried, and the SQLException is
        // expected to be wrapped in a RuntimeException.
        this.db.execute("DROP TABLE t;");
        try {
            adapter.queryCardinality(relationship);
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
        }

        // The database named here is not created by this test, so setDataStore is expected to
        // reject it with an IllegalArgumentException caused by an SQLException.
        Database<?> missing = Database.newInstance(ExampleDatabases.properties("efes_adapter_missing"));
        try {
            new PostgresqlAdapter().setDataStore(missing);
            Assert.fail();
        } catch (IllegalArgumentException e) {
            Assert.assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
        }
    }

    @Test
    public void testStatementIteratorClosesItsStatement() throws Exception {
        Statement statement = this.db.getConnection().createStatement();
        Iterator<Integer> iterator = new IntIterator(statement, "SELECT a FROM t WHERE a IS NOT NULL");
        Assert.assertEquals(Integer.valueOf(1), iterator.next());
        Assert.assertEquals(Integer.valueOf(2), iterator.next());
        // Once the two non-null rows are read, hasNext is false and the statement is already
        // closed; a further next returns null instead of throwing.
        Assert.assertFalse(iterator.hasNext());
        Assert.assertTrue(statement.isClosed());
        Assert.assertNull(iterator.next());

        Statement failing = this.db.getConnection().createStatement();
        try {
            // Column b does not exist, so the constructor throws, and the statement handed to it
            // must still be closed although no iterator is returned.
            new IntIterator(failing, "SELECT b FROM t");
            Assert.fail();
        } catch (SQLException e) {
            Assert.assertTrue(failing.isClosed());
        }
    }

    private static class IntIterator extends JDBCStatementIterator<Integer> {

        IntIterator(Statement stmt, String sqlQuery) throws SQLException {
            super(stmt, sqlQuery);
        }

        @Override
        protected Integer readNext(ResultSet resultSet) throws SQLException {
            // The query filters out NULLs, which getInt would read as 0.
            return resultSet.getInt(1);
        }
    }
}
