/*
 * Reads a text column line by line, gives each distinct line an int code in order of first
 * appearance, and writes the codes as consecutive 4-byte values; ColumnLoader reads such files
 * back into int arrays. The dictionary outlives each execute call, so codes keep counting from its
 * size until clearDictionary is called. compressAllFiles clears it before every column, so each
 * file's codes start at 0, and feeds the files one after another from an asynchronous file queue.
 */
package de.valvoria.hpi.isg.utils.files;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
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

/**
 * This class compresses columns with a dictionary, i.e., each distinct value is replaced with an integer representative.
 *
 */
public class DictionaryCompressor {

	private static final int INPUT_BUFFER_SIZE = 16 * 1024 * 1024;
	private static final int OUTPUT_BUFFER_SIZE = 16 * 1024 * 1024;
	public static final int NO_VALUE = -1;
	public static final String INT_COLUMN_FILE_EXTENSION = ".intcol";
	
	public static final FileFilter INT_COLUMUN_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().endsWith(INT_COLUMN_FILE_EXTENSION);
		}
	};
	
	private Object2IntMap<String> dictionary = new Object2IntOpenHashMap<String>();
	private IntList encodedColumn;
	
	public DictionaryCompressor(int expectedColumnSize) {
		// getInt returns NO_VALUE for strings not yet seen, which is how execute spots new values;
		// since codes start at 0, -1 never clashes with a real code.
		this.dictionary.defaultReturnValue(NO_VALUE);
		this.encodedColumn = new IntArrayList(expectedColumnSize);
	}
	
	public void clearDictionary() {
		this.dictionary.clear();
	}
	
	public void execute(File inputFile, File outputFile) throws IOException {
		this.execute(new BufferedReader(new FileReader(inputFile), INPUT_BUFFER_SIZE),
				new BufferedOutputStream(new FileOutputStream(outputFile), OUTPUT_BUFFER_SIZE));
	}
	
	public void execute(BufferedReader reader, BufferedOutputStream outputStream) throws IOException {
		// Encode each cell. New codes follow the entries kept in the dictionary.
		int encoding = this.dictionary.size();
		this.encodedColumn.clear();
		try {
			String value;
			// With an empty dictionary, the lines "a", "b", "a" are encoded as 0, 1, 0.
			while ((value = reader.readLine()) != null) {
				int val = this.dictionary.getInt(value);
				if (val == NO_VALUE) {
					this.dictionary.put(new String(value), val = encoding++);
				}
				this.encodedColumn.add(val);
			}
			reader.close();

			// Write the encoded column: value 1, value 2, ..., value N
			byte[] buffer = new byte[4];
			for (IntIterator i = this.encodedColumn.iterator(); i.hasNext();) {
				int val = i.nextInt();
				// Each value takes exactly four bytes, so a column of N rows yields a file of 4N
				// bytes.
				ByteEncodingUtil.intToBytes(val, buffer);
				outputStream.write(buffer);
			}
		} finally {
			outputStream.close();
			reader.close();
		}
	}
	
	public static void compressAllFiles(File inputDirectory, File outputDirectory, int expectedNumberOfRows) throws IOException {
		outputDirectory.mkdirs();
		File[] columnFiles = inputDirectory.listFiles(FileSplitter.COLUMN_FILE_FILTER);
		DictionaryCompressor compressor = new DictionaryCompressor(expectedNumberOfRows);

		AsyncFileQueueInputStream queueInputStream = new AsyncFileQueueInputStream(Arrays.asList(columnFiles), 3 * 16 * 1024 * 1024, 10);
		File columnFile;
		try {
			// Files are taken one at a time in list order, and each iteration reads the current
			// file through queueInputStream.
			while ((columnFile = queueInputStream.moveToNextFile()) != null) {
				// Each column file gets its own codes, starting at 0.
				compressor.clearDictionary();
				String originalFileName = columnFile.getName();
				// A column named "x.tsvcol" becomes "x.intcol"; a name without ".tsvcol" is kept
				// unchanged.
				String newFileName = originalFileName.replace(".tsvcol", DictionaryCompressor.INT_COLUMN_FILE_EXTENSION);
				File outputFile = new File(outputDirectory, newFileName);
				System.out.println("Compressing " + outputFile.getName());
				BufferedReader reader = new BufferedReader(new InputStreamReader(queueInputStream));
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
				compressor.execute(reader, outputStream);
			}
			queueInputStream.close();
		} finally {
			queueInputStream.stopReading();
		}
	}
	
	
	public static class ColumnLoader {
		
		private IntArrayList columnBuffer;
		
		public ColumnLoader(int estimatedRows) {
			this.columnBuffer = new IntArrayList(estimatedRows);
		}
		
		/**
		 * Synchronized because columnBuffer is reused on every call; toIntArray returns a new
		 * array, so clearing the buffer on the next call leaves earlier results intact.
		 */
		public synchronized int[] loadColumn(File inputFile) throws IOException {
			this.columnBuffer.clear();
			
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile))) {
				byte[] buffer = new byte[4];
				// Reading stops as soon as a read yields fewer than four bytes, which includes end
				// of file where read returns -1; leftover bytes short of a full value are not
				// added.
				while (in.read(buffer) == buffer.length) {
					this.columnBuffer.add(ByteEncodingUtil.byteToInt(buffer));
				}
			}
			
			int[] column = this.columnBuffer.toIntArray();
			return column;
		}
	}
	
}
