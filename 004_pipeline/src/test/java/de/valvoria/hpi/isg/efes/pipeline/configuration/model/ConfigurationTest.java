/*
 * Checks pipeline configuration files end to end by running the command-line tool on example
 * scenarios and searching its printed output. One test writes the example configuration with
 * Configuration's main through runProcess and expects the same tasks as the built-in pipeline. The
 * others load profiles from the examples folder and check priced tasks and hour totals, or feed a
 * truncated file that must fail with a JAXBException as the cause. Example databases are loaded
 * once for the whole class.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.cli.ExampleDatabases;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pipeline configuration files, written by {@link Configuration}'s main and loaded with {@code -p}.
 */
public class ConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadExamples() throws Exception {
        ExampleDatabases.load();
    }

    @Test
    public void testWrittenExampleGivesTheBuiltInPipeline() throws Exception {
        String result = ExampleDatabases.runProcess(this.folder.getRoot(), Configuration.class);
        // The run output must start with "exit 0", a successful exit status.
        Assert.assertTrue(result, result.startsWith("exit 0"));
        // The written file is looked for in the temporary folder that was given to runProcess.
        File file = new File(this.folder.getRoot(), "example-config.xml");

        String loaded = ExampleDatabases.run("-s", "examples/scenario.xml", "-u", "min", "-p", file.getPath());
        String builtIn = ExampleDatabases.run("-s", "examples/scenario.xml", "-u", "min");

        // Repairs draw at random how links are spread, so only their tasks are compared.
        Assert.assertEquals(tasks(builtIn), tasks(loaded));
        // The loaded file must still produce the value fit and mapping complexity reports, not
        // only the same tasks.
        Assert.assertTrue(loaded, loaded.contains("Value fit report") && loaded.contains("Mapping complexity report"));
    }

    @Test
    public void testLowEffortProfile() throws Exception {
        String output = ExampleDatabases.run("-s", "examples/scenario.xml", "-u", "min", "-p", "examples/low-effort.xml");
        Assert.assertTrue(output, output.contains("DeleteDanglingTuples ([[efes_example_target.album]->[efes_example_target.artist]])"));
        Assert.assertTrue(output, output.contains("UnlinkAllButOneTuple,Structure Repairing,15.000,"));
        Assert.assertTrue(output, output.contains("DeleteDetachedValues ("));
        // For this scenario the low-effort profile yields no AddMissingTuples task.
        Assert.assertFalse(output, output.contains("AddMissingTuples"));
        // Every task is priced.
        Assert.assertFalse(output, output.contains("n/a") || output.contains(",-1.000,"));
    }

    @Test
    public void testSimpleModelsInHours() throws Exception {
        String output = ExampleDatabases.run("-s", "examples/scenario.xml;examples/scenario2.xml", "-u", "h",
                "-p", "examples/simple-models.xml");
        // The two scenarios joined by ';' are counted as 2 sources.
        Assert.assertTrue(output, output.contains("Simple complexity report\n========================\n 2 sources:"));
        // 0.5 h per table and 0.1 h per correspondence: 2 tables and 8 correspondences.
        Assert.assertTrue(output, output.contains("Integrate source,Source Integration,1.800,9,8,0,,2,"));
        // 3h 24min is 3.4 h, so the Source Integration category holds 1.6 h beyond the 1.8 h of
        // the Integrate source task.
        Assert.assertTrue(output, output.contains(" Source Integration\n    3h 24min"));
    }

    @Test
    public void testInvalidFile() throws Exception {
        File file = this.folder.newFile("broken.xml");
        // The document is cut off after two opening tags, so parsing fails, and the run is
        // expected to throw a RuntimeException caused by a JAXBException.
        Files.write(file.toPath(), "<configuration><dataFitModels>".getBytes(StandardCharsets.UTF_8));
        try {
            ExampleDatabases.run("-s", "examples/scenario.xml", "-u", "min", "-p", file.getPath());
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof JAXBException);
        }
    }

    /**
     * @return the tasks of the CSV block, repair tasks without their estimate and parameters
     */
    private static List<String> tasks(String output) {
        List<String> tasks = new ArrayList<>();
        // Output starts at the CSV header; if the header is absent, indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        String csv = output.substring(output.indexOf("\nname,category,estimate"));
        for (String line : csv.trim().split("\n")) {
            String[] cells = line.split(",");
            // Repair rows keep only their first and last cell, joined without a separator; since
            // split drops trailing empty strings, the last cell is the last non-empty one.
            tasks.add(line.contains(",Structure Repairing,") ? cells[0] + cells[cells.length - 1] : line);
        }
        // Sorting makes the two lists compare equal even when the tasks are printed in different
        // orders.
        Collections.sort(tasks);
        return tasks;
    }
}
