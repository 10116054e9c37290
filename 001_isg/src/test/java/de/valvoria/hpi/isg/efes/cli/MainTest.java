/*
 * Runs the efes command line end to end against the example PostgreSQL databases, which the class
 * setup loads before any test. Most tests call the in-process runner and search the captured
 * standard output for report headings, task names and CSV rows. The usage test starts a separate
 * JVM instead, because there the command line exits with status 1. Several tests write changed
 * copies of the example scenario or table mapping files to temporary files and pass those to the
 * command line. The overall estimate is read as the second line below its heading.
 */
package de.valvoria.hpi.isg.efes.cli;

import de.valvoria.hpi.isg.utils.db.Database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the command line on the example scenario as a user does.
 */
public class MainTest {

    @BeforeClass
    public static void loadExamples() throws Exception {
        // ExampleDatabases.load is guarded by a static flag, so the databases are dropped and
        // recreated only on the first call in this JVM, even though other test classes share them.
        ExampleDatabases.load();
    }

    @Test
    public void testUsageAndWrongOptions() throws Exception {
        // With no arguments the process prints the usage and exits; runProcess puts "exit
        // <status>" first, so startsWith checks the exit status.
        String usage = ExampleDatabases.runProcess(null, Main.class);
        Assert.assertTrue(usage, usage.startsWith("exit 1") && usage.contains("usage: efes") && usage.contains("--identity-mapping"));

        // A scenario is given but no -u option, so option parsing fails on the missing required
        // unit before any scenario is read.
        String missingUnit = ExampleDatabases.runProcess(null, Main.class, "-s", "examples/scenario.xml");
        Assert.assertTrue(missingUnit, missingUnit.startsWith("exit 1") && missingUnit.contains("Could not start efes: Missing required option: u"));
    }

    @Test
    public void testEstimate() throws Exception {
        // Runs in this process, so the estimate printed to System.out is captured; "min" is the
        // value of the unit option.
        String output = ExampleDatabases.run("-s", "examples/scenario.xml", "-u", "min");

        // The expected pieces cover the three report headings, the headings of the estimate
        // section, the three task categories, one task of each kind, and the header of the CSV
        // rows.
        for (String expected : new String[] { "Structure fit report", "Value fit report", "Mapping complexity report",
                "Task list effort estimate", " Overall estimation", " Categories", " Tasks", " Comments",
                "Structure Repairing", "Value Transformations", "Mapping Creation",
                "AddMissingTuples ([[efes_example_target.album]->[efes_example_target.artist]])",
                "AddMissingUniqueValues ([[efes_example_target.album]->(efes_example_target.album.title)])",
                "AggregateTuples ([(efes_example_target.artist.code)->[efes_example_target.artist]])",
                "Convert values (NodeCorrespondence [sourceNode=(efes_example_source.performers.land)",
                "Write mapping (efes_example_target.album)",
                "name,category,estimate," }) {
            Assert.assertTrue(expected + " missing in:\n" + output, output.contains(expected));
        }
        // A zero overall estimate would mean no task was estimated, so the pattern rejects "0h
        // 00min" with any leading spaces.
        Assert.assertFalse(output, overallEstimate(output).matches("\\s*0h 00min"));
        // The three source performers whose references dangle become three new artists.
        Assert.assertTrue(output, output.contains("AddMissingTuples,Structure Repairing,15.000,,,,,,,3,"));
    }

    @Test
    public void testTwoSourcesAndTableMappingsToFile() throws Exception {
        File file = File.createTempFile("efes", ".txt");
        file.deleteOnExit();
        // The two scenarios are separated by a semicolon and share one table mapping file; -o
        // sends the estimate to the temporary file.
        String printed = ExampleDatabases.run("-s", "examples/scenario.xml;examples/scenario2.xml",
                "-t", "examples/tables.xml", "-u", "min", "-o", file.getPath());
        // With -o the task list must not also appear on standard output.
        Assert.assertFalse(printed, printed.contains("Task list effort estimate"));
        String output = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Assert.assertTrue(output, output.contains("Structure fit report") && output.contains("name,category,estimate,"));
        // Correspondences from both source databases must reach the combined output.
        Assert.assertTrue(output, output.contains("sourceNode=(efes_example_source2.releases.release_year)"));
        Assert.assertTrue(output, output.contains("sourceNode=(efes_example_source.performers.land)"));
        // Splitting on the numbered "Write mapping" entries gives one more piece than there are
        // entries, so 4 tasks give 5 pieces.
        Assert.assertEquals(output, 4, output.split("\\d+\\. Write mapping").length - 1);

        // A table mapping of its own makes the performers a source of the albums.
        File tables = File.createTempFile("efes", ".xml");
        tables.deleteOnExit();
        // The file uses the tableMappings format read by TableMappingConfiguration, with full
        // table node names as source and target.
        Files.write(tables.toPath(), ("<tableMappings><tableMapping source=\"efes_example_source.performers\" "
                + "target=\"efes_example_target.album\"/></tableMappings>").getBytes(StandardCharsets.UTF_8));
        // Only the first scenario is used here, so the performers-to-album mapping comes from this
        // file alone.
        output = ExampleDatabases.run("-s", "examples/scenario.xml", "-t", tables.getPath(), "-u", "min");
        Assert.assertTrue(output, output.contains(" * TableMapping [tableNode=[efes_example_target.album]")
                && output.contains("mappedRelationships=[[[[efes_example_source.performers]->"));
    }

    @Test
    public void testIdentityMapping() throws Exception {
        // --identity-mapping is the only source of correspondences for this scenario.
        String output = ExampleDatabases.run("-s", "examples/scenario-identity.xml", "--identity-mapping", "-u", "min");
        // Without the identity mapping, the scenario has no correspondences and nothing to map.
        Assert.assertTrue(output, output.contains("Write mapping (efes_example_target.artist)"));
        Assert.assertTrue(output, output.contains("Write mapping (efes_example_target.album)"));

        // Tables without columns give schema graphs without relationships and nothing to repair.
        String scenario = new String(Files.readAllBytes(new File("examples/scenario-identity.xml").toPath()), StandardCharsets.UTF_8);
        // For each database a bare copy is made, e.g. efes_example_mirror becomes
        // efes_bare_mirror, and every mention in the scenario text is rewritten to it.
        for (String database : new String[] { "efes_example_mirror", "efes_example_target" }) {
            Database<?> db = ExampleDatabases.create(database.replace("example", "bare"));
            // PostgreSQL accepts a table with an empty column list, so the schema holds a table
            // and no columns.
            db.execute("CREATE TABLE marker ();");
            db.close();
            scenario = scenario.replace(database, database.replace("example", "bare"));
        }
        File bare = File.createTempFile("efes", ".xml");
        bare.deleteOnExit();
        Files.write(bare.toPath(), scenario.getBytes(StandardCharsets.UTF_8));
        output = ExampleDatabases.run("-s", bare.getPath(), "--identity-mapping", "-u", "min");
        // overallEstimate keeps the line's leading spaces, hence the two spaces before "0h".
        Assert.assertEquals(output, "  0h 00min", overallEstimate(output));
    }

    @Test
    public void testScenarioErrors() throws Exception {
        File otherTarget = File.createTempFile("efes", ".xml");
        otherTarget.deleteOnExit();
        String scenario = new String(Files.readAllBytes(new File("examples/scenario2.xml").toPath()), StandardCharsets.UTF_8);
        // Pointing scenario2's target URI at the mirror database gives the two scenarios different
        // targets.
        Files.write(otherTarget.toPath(), scenario.replace("<uri>jdbc:postgresql:efes_example_target</uri>",
                "<uri>jdbc:postgresql:efes_example_mirror</uri>").getBytes(StandardCharsets.UTF_8));
        try {
            // run restores System.out only in a finally block, so the exception from Main.main
            // reaches this test unchanged.
            ExampleDatabases.run("-s", "examples/scenario.xml;" + otherTarget.getPath(), "-u", "min");
            Assert.fail();
        } catch (IllegalStateException e) {
            Assert.assertEquals("Spicy configurations have different targets.", e.getMessage());
        }

        File badColumn = File.createTempFile("efes", ".xml");
        badColumn.deleteOnExit();
        scenario = new String(Files.readAllBytes(new File("examples/scenario.xml").toPath()), StandardCharsets.UTF_8);
        // Renaming pname to nickname makes the scenario name a column node that the source schema
        // graph does not have, as the expected message states.
        Files.write(badColumn.toPath(), scenario.replace("performersTuple.pname", "performersTuple.nickname").getBytes(StandardCharsets.UTF_8));
        try {
            ExampleDatabases.run("-s", badColumn.getPath(), "-u", "min");
            Assert.fail();
        } catch (IllegalArgumentException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("No node for name efes_example_source.performers.nickname"));
        }
    }

    /**
     * Finds the line that is exactly " Overall estimation" and returns the line two below it,
     * skipping the one in between; splitting is on "\n" only.
     */
    private static String overallEstimate(String output) {
        String[] lines = output.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(" Overall estimation")) {
                return lines[i + 2];
            }
        }
        throw new AssertionError("No overall estimation in:\n" + output);
    }
}
