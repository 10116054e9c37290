/*
 * Turns text columns with one value per line into integer columns: each distinct line gets a code
 * in first-seen order, and every line is written as the four bytes ByteEncodingUtil.intToBytes
 * makes of its code. compressAllFiles takes each .tsvcol file of a directory through an
 * AsyncFileQueueInputStream that reads ahead in a background thread. It clears the dictionary per
 * file, so codes restart at 0, and writes a matching .intcol file. ColumnLoader reads such a file
 * back into an int array, four bytes per value.
 */
package de.valvoria.hpi.isg.utils.files;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntListIterator;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class DictionaryCompressor {

	private static final int INPUT_BUFFER_SIZE = 16777216;

	private static final int OUTPUT_BUFFER_SIZE = 16777216;

	public static final int NO_VALUE = -1;

	public static final String INT_COLUMN_FILE_EXTENSION = ".intcol";

	public static final FileFilter INT_COLUMUN_FILE_FILTER = new FileFilter() {

		@Override
		public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith(INT_COLUMN_FILE_EXTENSION)) {
				return true;
			}
			return false;
		}
	};

	private Object2IntMap<String> dictionary;

	private IntList encodedColumn;

	public DictionaryCompressor(int expectedColumnSize) {
		this.dictionary = new Object2IntOpenHashMap<String>();
		// Absent keys give NO_VALUE, which cannot clash with a code since codes start at 0 and
		// only grow.
		this.dictionary.defaultReturnValue(NO_VALUE);
		this.encodedColumn = new IntArrayList(expectedColumnSize);
	}

	public void clearDictionary() {
		this.dictionary.clear();
	}

	public void execute(File inputFile, File outputFile) throws IOException {
		execute(
				new BufferedReader(new FileReader(inputFile), INPUT_BUFFER_SIZE),
				new BufferedOutputStream(new FileOutputStream(outputFile), OUTPUT_BUFFER_SIZE));
	}

	public void execute(BufferedReader reader, BufferedOutputStream outputStream) throws IOException {
		// New codes follow the entries kept in the dictionary, so they start at 0 only after
		// clearDictionary and never collide with kept codes.
		int encoding = this.dictionary.size();
		this.encodedColumn.clear();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Example: lines a, b, a after a cleared dictionary give codes 0, 1, 0 and twelve
				// output bytes.
				int val = this.dictionary.getInt(line);
				if (val == NO_VALUE) {
					val = encoding++;
					this.dictionary.put(new String(line), val);
				}
				this.encodedColumn.add(val);
			}

			byte[] buffer = new byte[4];
			IntListIterator iterator = encodedColumn.iterator();
			while (iterator.hasNext()) {
				int val = iterator.nextInt();
				ByteEncodingUtil.intToBytes(val, buffer);
				outputStream.write(buffer);
			}
		} finally {
			// Both streams are closed even when reading or writing fails, so each call needs fresh
			// streams.
			outputStream.close();
			reader.close();
		}
	}

	public static void compressAllFiles(File inputDirectory, File outputDirectory, int expectedNumberOfRows) throws IOException {
		outputDirectory.mkdirs();

		File[] columnFiles = inputDirectory.listFiles(FileSplitter.COLUMN_FILE_FILTER);

		DictionaryCompressor compressor = new DictionaryCompressor(expectedNumberOfRows);

		// Ten buffers of 48 MiB each are read ahead.
		AsyncFileQueueInputStream queueInputStream = new AsyncFileQueueInputStream(
				Arrays.asList(columnFiles),
				3 * 16 * 1024 * 1024,
				10);
		try {
			File columnFile;
			// moveToNextFile must run before a file is read: the queue stream gives end of data at
			// each file's end and only then moves on, so every file gets its own reader.
			while ((columnFile = queueInputStream.moveToNextFile()) != null) {
				compressor.clearDictionary();
				String originalFileName = columnFile.getName();
				String newFileName = originalFileName.replace(FileSplitter.COLUMN_FILE_EXTENSION,
						INT_COLUMN_FILE_EXTENSION);
				File outputFile = new File(outputDirectory, newFileName);

				System.out.println("Compressing " + outputFile.getName());
				// execute closes this reader and with it queueInputStream, whose close is the
				// InputStream default and does nothing, so the queue keeps serving later files.
				BufferedReader reader = new BufferedReader(new InputStreamReader(queueInputStream));
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(outputFile));
				compressor.execute(reader, outputStream);
			}
			queueInputStream.close();
		} finally {
			// Interrupts the reader thread if it is still alive, such as after a failed file.
			queueInputStream.stopReading();
		}
	}

	public static class ColumnLoader {

		private IntArrayList columnBuffer;

		public ColumnLoader(int estimatedRows) {
			this.columnBuffer = new IntArrayList(estimatedRows);
		}

		/**
		 * Synchronized because calls share columnBuffer, which each call clears; toIntArray hands
		 * back a separate array.
		 */
		public synchronized int[] loadColumn(File inputFile) throws IOException {
			this.columnBuffer.clear();
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile))) {
				byte[] buffer = new byte[4];
				// Stops at the first read giving fewer than four bytes, so a partial trailing
				// group is skipped.
				while (in.read(buffer) == buffer.length) {
					columnBuffer.add(ByteEncodingUtil.byteToInt(buffer));
				}
			}

			return columnBuffer.toIntArray();
		}
	}
}
