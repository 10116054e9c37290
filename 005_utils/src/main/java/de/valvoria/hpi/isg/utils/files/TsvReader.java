package de.valvoria.hpi.isg.utils.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * This class reads simple TSV files. The content is expected to be entirely line-separated and there are is no quoting character.
 */
public class TsvReader {

	private static final int INPUT_BUFFER_SIZE = 104857600;

	public static final String TSV_FILE_EXTENSION = ".tsv";

    /**
     * Is the current (i.e., last) file to be read.
     */
	private File inputFile;

    /**
     * Is the number of columns in the current file or <tt>-1</tt>, when not checking the columns consequently.
     */
	private int numCols;

    /**
     * Is the last read line or <tt>null</tt>, if the end has been reached or an error occurred.
     */
	private String[] fields;

    /**
     * Reads the current file.
     */
	private BufferedReader reader;

    /**
     * Is a temporary buffer for building up the read line.
     */
	private List<String> tempFieldList = new ArrayList<String>();

	public TsvReader(File inputFile, int numCols) throws IOException {
		this.inputFile = inputFile;
		this.numCols = numCols;
		open();
	}

	public TsvReader(File inputFile) throws IOException {
		this(inputFile, -1);
	}

	private void open() throws IOException {
		this.reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(this.inputFile), Charset.forName("UTF-8")),
				INPUT_BUFFER_SIZE);
	}

	public boolean moveToNextRow() {
		if (!isOpen()) {
			throw new IllegalStateException("The TSV file is not opened any more.");
		}

		String line = null;
		try {
			line = this.reader.readLine();
		} catch (IOException e) {
			// An I/O error is no end of file: the reader closes and the error reaches the caller.
			close();
			throw new RuntimeException(e);
		}
		if (line != null) {
			this.fields = split(line);
		} else {
			this.fields = null;
			close();
		}

		return this.fields != null ? true : false;
	}

	private boolean isOpen() {
		return this.reader != null ? true : false;
	}

	private String[] split(String line) {
		int startIndex = 0, curIndex;
		this.tempFieldList.clear();
		for (curIndex = 0; curIndex < line.length(); curIndex++) {
			if (line.charAt(curIndex) == '\t') {
				this.tempFieldList.add(line.substring(startIndex, curIndex));
				startIndex = curIndex + 1;
			}
		}
		// Adds the last field after the final tab, so n tabs always give n + 1 fields, including
		// empty trailing ones.
		this.tempFieldList.add(line.substring(startIndex, curIndex));

		// A column-count mismatch only warns, and the row is still returned.
		if (this.numCols != -1 && this.numCols != this.tempFieldList.size()) {
			System.err.println("Warning: detected " + this.tempFieldList.size() + " fields, expected " + this.numCols + ".");
		}

		// Reuses the previous array when the size matches, so a row returned earlier is
		// overwritten by the next read.
		if (this.fields == null || this.fields.length != this.tempFieldList.size()) {
			this.fields = new String[this.tempFieldList.size()];
		}

		return this.tempFieldList.toArray(this.fields);
	}

	public void close() {
		if (!isOpen()) {
			return;
		}

		try {
			this.reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			this.reader = null;
		}
	}

	public String[] getCurrentRow() {
		return this.fields;
	}

    /**
     * Utility method that opens a tsv file for various features and return the number of columns in this file.
     * @param inputFile is the file to open
     * @return the number of columns in the file
     */
	public static int getNumCols(File inputFile) {
		TsvReader reader;
		try {
			reader = new TsvReader(inputFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// An empty file reports 0 columns and is closed on end of input.
		if (!reader.moveToNextRow()) {
			return 0;
		}

		int numCols = reader.getCurrentRow().length;

		reader.close();

		return numCols;
	}

}
