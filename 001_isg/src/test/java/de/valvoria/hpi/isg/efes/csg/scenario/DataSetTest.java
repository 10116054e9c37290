/*
 * Each test creates the database efes_dataset_test from a two-table script in which
 * record.artist_id references artist.id, then builds a relational DataSet over it. One test reads
 * the schema graph and checks its size and the cardinalities that the keys, the NOT NULL column
 * and the foreign key narrow. The other test asks for the instance first and checks that it comes
 * with the same schema. The database is closed and dropped after each test.
 */
package de.valvoria.hpi.isg.efes.csg.scenario;

import de.valvoria.hpi.isg.efes.cli.ExampleDatabases;
import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberSet;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.utils.db.Database;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Loads the schema graph of a PostgreSQL database as the scenario builder does.
 */
public class DataSetTest {

    private static final String SCRIPT = String.join("\n",
            "CREATE TABLE artist (id integer PRIMARY KEY, name varchar(50) NOT NULL, code char(4) UNIQUE);",
            "CREATE TABLE record (id integer PRIMARY KEY, artist_id integer REFERENCES artist (id), title text);");

    private Database<?> db;

    @Before
    public void createDatabase() throws Exception {
        // create drops any database left under this name before creating it, so each test starts
        // from the script alone.
        this.db = ExampleDatabases.create("efes_dataset_test");
        this.db.runScript(new BufferedReader(new StringReader(SCRIPT)));
        // The handle is closed after the script has run, and the DataSet gets this closed handle.
        this.db.close();
    }

    @After
    public void dropDatabase() throws Exception {
        this.db.close();
        this.db.drop();
    }

    @Test
    public void testSchemaGraphFromDatabase() {
        BasicSchemaGraph schema = new DataSet(null, DataSet.Type.RELATIONAL, this.db).getSchema();

        Assert.assertEquals("efes_dataset_test", schema.getName());
        // 8 atomic nodes: the identity nodes artist and record plus three column nodes each.
        Assert.assertEquals(8, schema.getAtomicNodes().size());
        Assert.assertTrue(node(schema, "artist").isSimpleIdentityNode());
        Assert.assertTrue(node(schema, "record.title").isSimpleValueNode());

        // Keys, not-null columns and the foreign key narrow the default cardinalities.
        assertCardinality(schema, "artist", "artist.id", NaturalNumberSet.ONE);
        // id is the primary key, so each id value belongs to exactly one artist.
        assertCardinality(schema, "artist.id", "artist", NaturalNumberSet.ONE);
        assertCardinality(schema, "artist", "artist.name", NaturalNumberSet.ONE);
        // name is NOT NULL but not unique, so every artist has one name and a name may belong to
        // several artists.
        assertCardinality(schema, "artist.name", "artist", NaturalNumberSet.GREATER_OR_EQUAL_ONE);
        assertCardinality(schema, "artist", "artist.code", NaturalNumberSet.ZERO_OR_ONE);
        // code is nullable, so an artist has at most one code, and it is UNIQUE, so a code belongs
        // to one artist.
        assertCardinality(schema, "artist.code", "artist", NaturalNumberSet.ONE);
        assertCardinality(schema, "record", "record.artist_id", NaturalNumberSet.ZERO_OR_ONE);
        // The foreign key makes each artist_id value match exactly one artist.id; a record may
        // have no artist_id, since the column is nullable.
        assertCardinality(schema, "record.artist_id", "artist.id", NaturalNumberSet.ONE);
        // An artist id matches at most one distinct artist_id value, or none if no record
        // references it.
        assertCardinality(schema, "artist.id", "record.artist_id", NaturalNumberSet.ZERO_OR_ONE);
    }

    @Test
    public void testInstanceBeforeSchema() {
        // The instance loads the schema it needs.
        SchemaGraphInstance instance = new DataSet(null, DataSet.Type.RELATIONAL, this.db).getInstance();
        // The instance alone gives the full schema graph with the same 8 nodes.
        Assert.assertEquals(8, instance.getSchema().getAtomicNodes().size());
    }

    private static Node node(BasicSchemaGraph schema, String name) {
        // Names in the tests omit the schema prefix; createSchemaSpecificName adds it before the
        // lookup.
        return schema.getNode(schema.createSchemaSpecificName(name));
    }

    private static void assertCardinality(BasicSchemaGraph schema, String start, String end, NaturalNumberSet expected) {
        Assert.assertEquals(start + " -> " + end, expected,
                schema.getCardinality(schema.getAtomicRelationship(node(schema, start), node(schema, end))));
    }
}
