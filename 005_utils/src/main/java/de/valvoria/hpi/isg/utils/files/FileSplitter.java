/*
 * Splits a tab-separated file into one text file per column, each holding that column's values one
 * per line in row order. Rows come from TsvReader; execute opens one writer per column before
 * reading, then writes field col of each row to writer col.
 */
package de.valvoria.hpi.isg.utils.files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class splits a TSV file into its columns.
 */
public class FileSplitter {

	private static final int OUTPUT_BUFFER_SIZE = 1048576;

	public static final String COLUMN_FILE_EXTENSION = ".tsvcol";

	public static final FileFilter COLUMN_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith(COLUMN_FILE_EXTENSION)) {
				return true;
			}
			return false;
		}
	};

	private List<BufferedWriter> writers = new ArrayList<BufferedWriter>();

	private File outputDir;

	private File inputFile;

	private int numCols;

	public FileSplitter(File inputFile, File dir, int numCols) {
		this.inputFile = inputFile;
		this.outputDir = dir;
		this.numCols = numCols;
	}

	/**
	 * Takes the column count from the first row; an empty file gives 0 and thus no column files.
	 */
	public FileSplitter(File inputFile, File columnDir) {
		this.inputFile = inputFile;
		this.outputDir = columnDir;
		this.numCols = TsvReader.getNumCols(inputFile);
	}

	public void execute() throws IOException {
		TsvReader reader = new TsvReader(this.inputFile, this.numCols);

		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}

		for (int i = 0; i < this.numCols; i++) {
			File outputFile = new File(this.outputDir, createColumnFileName(i));
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			// Append false truncates a file left from an earlier run.
			this.writers.add(new BufferedWriter(new FileWriter(outputFile, false), OUTPUT_BUFFER_SIZE));
		}

		try {
			while (reader.moveToNextRow()) {
				String[] fields = reader.getCurrentRow();
				// Each row needs at least numCols fields; fields beyond numCols are not written.
				for (int col = 0; col < this.numCols; col++) {
					this.writers.get(col).write(fields[col]);
					this.writers.get(col).write("\n");
				}
			}
		} finally {
			// Also on a failed row, the rows written so far are flushed and all files closed.
			reader.close();
			for (BufferedWriter writer : this.writers) {
				writer.close();
			}
		}
	}

	private String createColumnFileName(int i) {
		String fileName = this.inputFile.getName().replace(TsvReader.TSV_FILE_EXTENSION, "");
		// Example: data.tsv and column 7 give data-007.tsvcol; every .tsv occurrence in the name
		// is removed.
		return String.format("%s-%03d%s", fileName, i, COLUMN_FILE_EXTENSION);
	}

	public static void main(String[] args) throws IOException {
		// Arguments are the directory, the input file name within it and the column count; column
		// files are written into that same directory.
		File dir = new File(args[0]);
		File inputFile = new File(dir, args[1]);
		int numCols = Integer.parseInt(args[2]);

		if (!inputFile.exists()) {
			System.err.println("Invalid file: " + inputFile.getAbsolutePath());
			System.exit(1);
		}

		FileSplitter fileSplitter = new FileSplitter(inputFile, dir, numCols);
		fileSplitter.execute();
	}
}
