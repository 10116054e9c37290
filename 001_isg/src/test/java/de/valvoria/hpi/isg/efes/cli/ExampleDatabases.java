package de.valvoria.hpi.isg.efes.cli;

import de.valvoria.hpi.isg.utils.db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Loads the example databases of examples/ and runs the command line on them.
 */
public class ExampleDatabases {

    private static final String[][] DATABASES = {
            { "efes_example_source", "examples/source.sql" },
            { "efes_example_source2", "examples/source2.sql" },
            { "efes_example_target", "examples/target.sql" },
            { "efes_example_mirror", "examples/mirror.sql" } };

    /**
     * Guarded by the synchronized load; it is set only after every script has run, so a failed
     * load is retried by the next call.
     */
    private static boolean loaded = false;

    /**
     * (Re)creates the example databases once per test run.
     */
    public static synchronized void load() throws Exception {
        if (loaded) {
            return;
        }
        for (String[] database : DATABASES) {
            Database<?> db = create(database[0]);
            // Script paths are relative to the working directory, so tests must run from the
            // project root.
            try (BufferedReader reader = new BufferedReader(new FileReader(database[1]))) {
                db.runScript(reader);
            } finally {
                // Closed even when the script fails, leaving a partly filled database.
                db.close();
            }
        }
        loaded = true;
    }

    /**
     * @return the properties of the PostgreSQL database of the given name, reached as the tests' role
     */
    public static Properties properties(String dbName) throws IOException {
        Properties properties = new Properties();
        // Read from the classpath root; a missing resource gives a null stream, and
        // InputStreamReader then throws a NullPointerException.
        properties.load(new InputStreamReader(ExampleDatabases.class.getResourceAsStream("/postgres.properties")));
        properties.setProperty(Database.PROP_DB_NAME, dbName);
        return properties;
    }

    /**
     * Drops and creates the PostgreSQL database of the given name.
     *
     * @return the new database, opened
     */
    public static Database<?> create(String dbName) throws Exception {
        Database<?> db = Database.newInstance(properties(dbName));
        // Dropping first means every load starts from an empty database.
        db.drop();
        db.create();
        db.open();
        return db;
    }

    /**
     * Runs the command line in this process and returns what it printed.
     */
    public static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, and the same UTF-8 charset that toString uses below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            // Restored even when main throws, so later tests print to the console again.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Runs the main class in a process of its own, since the command line may exit.
     *
     * @param directory the working directory, or {@code null} for this process's one
     * @return "exit" with the exit status, then the output
     */
    public static String runProcess(File directory, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the returned output.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return "exit " + process.waitFor() + "\n" + output;
    }
}
