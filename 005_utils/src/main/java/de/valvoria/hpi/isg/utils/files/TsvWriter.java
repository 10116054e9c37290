/*
 * Appends rows of tab-separated values, one row per line, to a target file. After open, rows go
 * through one kept writer until close; without it, each log call opens and closes its own
 * appending writer.
 */
package de.valvoria.hpi.isg.utils.files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class TsvWriter {

	private File targetFile;

	private BufferedWriter writer;
	
	public TsvWriter(String targetFilePath) {
		this.targetFile = new File(targetFilePath);
	}
	
	public TsvWriter(File targetFile) {
		this.targetFile = targetFile;
	}
	
	public void clear() {
		this.targetFile.delete();
	}
	
	public void open() throws IOException {
		this.writer = new BufferedWriter(new FileWriter(targetFile, true), 16 * 1024 * 1024);
	}
	
	public void log(String[] values) {
		BufferedWriter writer = this.writer;
		try {
			if (writer == null) {
				writer = new BufferedWriter(new FileWriter(targetFile, true));
			}
			
			String delimiter = "";
	        // The tab goes before every value but the first: a, b gives a, tab, b, newline.
	        for (String value : values) {
	            writer.write(delimiter);
	            writer.write(value);
	            delimiter = "\t";
	        }
	        writer.write("\n");
		} catch (IOException e) {
			System.err.println("Could not log result " + Arrays.toString(values));
			throw new RuntimeException(e);
		} finally {
			// Only the per-call writer is closed here; the kept one stays open.
			if (this.writer == null) {
				close(writer);
			}
		}
	}
	
	public void close() {
		if (this.writer != null) {
			close(this.writer);
		}
		this.writer = null;
	}
	
	private void close(BufferedWriter writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
