/*
 * Three more cases share a TemporaryFolder with the main one: splitting a TSV that has a too-short
 * row, compressing two files through one DictionaryCompressor, and reading a queue of files
 * through AsyncFileQueueInputStream. The write and read helpers store and load file contents as
 * UTF-8.
 */
package de.valvoria.hpi.isg.utils.files;

import de.valvoria.hpi.isg.utils.in_memory.IntColumn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Splits a TSV file into column files, compresses them to int columns and inspects those.
 */
public class ColumnFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testSplitCompressAndInspect() throws Exception {
        File dir = this.folder.getRoot();
        Files.write(new File(dir, "cities.tsv").toPath(),
                "de\tberlin\nde\tpotsdam\nde\tberlin\nde\thamburg\n".getBytes(StandardCharsets.UTF_8));

        // Arguments are the directory, the file name and the number of columns; each column goes
        // to a file named base-NNN.tsvcol beside the input.
        FileSplitter.main(new String[] { dir.getPath(), "cities.tsv", "2" });
        Assert.assertEquals("de\nde\nde\nde\n", read(new File(dir, "cities-000.tsvcol")));
        Assert.assertEquals("berlin\npotsdam\nberlin\nhamburg\n", read(new File(dir, "cities-001.tsvcol")));

        File intDir = new File(dir, "int");
        // The loader is given the same number as the compressor.
        DictionaryCompressor.compressAllFiles(dir, intDir, 4);
        DictionaryCompressor.ColumnLoader loader = new DictionaryCompressor.ColumnLoader(4);
        int[] countries = loader.loadColumn(new File(intDir, "cities-000.intcol"));
        int[] cities = loader.loadColumn(new File(intDir, "cities-001.intcol"));
        Assert.assertArrayEquals(new int[] { 0, 0, 0, 0 }, countries);
        // Ids follow first appearance within each file: berlin 0, potsdam 1, hamburg 2. Since de
        // is also 0, each file gets its own dictionary here.
        Assert.assertArrayEquals(new int[] { 0, 1, 0, 2 }, cities);

        IntColumn constantColumn = new IntColumn(0, countries);
        Assert.assertTrue(constantColumn.isConstant());
        Assert.assertEquals(0d, constantColumn.getEntropy(), 1e-9);

        // Values 0, 1, 0, 2 occur with shares 1/2, 1/4 and 1/4, so the natural-log entropy is ln 2
        // / 2 + 2 · ln 4 / 4 = 1.5 ln 2.
        IntColumn variedColumn = new IntColumn(1, cities);
        Assert.assertFalse(variedColumn.isConstant());
        // ln 4 - 2 ln 2 / 4
        Assert.assertEquals(Math.log(4) - Math.log(2) / 2, variedColumn.getEntropy(), 1e-9);
    }

    @Test
    public void testSplittingStopsAtAShortRow() throws Exception {
        File dir = this.folder.getRoot();
        // The second row has one field where two are expected.
        Files.write(new File(dir, "short.tsv").toPath(), "a\tb\nc\n".getBytes(StandardCharsets.UTF_8));
        try {
            FileSplitter.main(new String[] { dir.getPath(), "short.tsv", "2" });
            Assert.fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // The rows up to the short one reach the column files.
            Assert.assertEquals("a\nc\n", read(new File(dir, "short-000.tsvcol")));
            // The first field of row c is written before its missing second field throws, so
            // column 0 holds two lines and column 1 only one.
            Assert.assertEquals("b\n", read(new File(dir, "short-001.tsvcol")));
        }
    }

    @Test
    public void testCompressingWithAKeptDictionary() throws Exception {
        File first = write("first.tsvcol", "a\nb\n");
        File second = write("second.tsvcol", "b\nc\n");
        DictionaryCompressor compressor = new DictionaryCompressor(2);
        compressor.execute(first, new File(this.folder.getRoot(), "first.intcol"));
        compressor.execute(second, new File(this.folder.getRoot(), "second.intcol"));
        DictionaryCompressor.ColumnLoader loader = new DictionaryCompressor.ColumnLoader(2);
        // The compressor keeps its dictionary between calls: the first file gives a the id 0 and b
        // the id 1, so in the second file b reuses 1 and c gets 2.
        Assert.assertArrayEquals(new int[] { 1, 2 }, loader.loadColumn(new File(this.folder.getRoot(), "second.intcol")));
    }

    @Test
    public void testQueueInputStream() throws Exception {
        File missing = new File(this.folder.getRoot(), "missing.tsvcol");
        AsyncFileQueueInputStream in = new AsyncFileQueueInputStream(
                Arrays.asList(write("one.tsvcol", "abcdefgh"), write("two.tsvcol", "xyz"), missing), 2, 2);
        try {
            // Moving on from a partly read file.
            in.moveToNextFile();
            Assert.assertEquals('a', in.read());
            in.moveToNextFile();
            // moveToNextFile skips the seven unread bytes of the first file, and readAllBytes
            // stops at the end of the current file, returning only xyz.
            Assert.assertEquals("xyz", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A file that cannot be read is no empty file.
            in.moveToNextFile();
            in.read();
            Assert.fail();
        } catch (IOException e) {
            // Reading from the missing file throws an IOException whose message names that file.
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("missing.tsvcol"));
        } finally {
            // Called in finally so it runs whether the reads pass or fail.
            in.stopReading();
        }
    }

    private File write(String name, String content) throws Exception {
        File file = new File(this.folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
