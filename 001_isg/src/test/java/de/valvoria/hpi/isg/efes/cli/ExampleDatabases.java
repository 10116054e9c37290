package de.valvoria.hpi.isg.efes.cli;

import de.valvoria.hpi.isg.utils.db.Database;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Loads the example databases of examples/ and runs the command line on them.
 */
public class ExampleDatabases {

    private static final String[][] DATABASES = {
            { "efes_example_source", "examples/source.sql" },
            { "efes_example_source2", "examples/source2.sql" },
            { "efes_example_target", "examples/target.sql" },
            { "efes_example_mirror", "examples/target.sql" } };

    private static boolean loaded = false;

    /**
     * (Re)creates the example databases once per test run.
     */
    public static synchronized void load() throws Exception {
        if (loaded) {
            return;
        }
        for (String[] database : DATABASES) {
            Properties properties = new Properties();
            properties.load(new InputStreamReader(ExampleDatabases.class.getResourceAsStream("/postgres.properties")));
            properties.setProperty(Database.PROP_DB_NAME, database[0]);
            Database<?> db = Database.newInstance(properties);
            db.drop();
            db.create();
            db.open();
            try (BufferedReader reader = new BufferedReader(new FileReader(database[1]))) {
                db.runScript(reader);
            } finally {
                db.close();
            }
        }
        loaded = true;
    }

    /**
     * Runs the command line in this process and returns what it printed.
     */
    public static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }
}
