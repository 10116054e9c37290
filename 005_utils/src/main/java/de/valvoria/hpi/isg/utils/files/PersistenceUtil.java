/*
 * Loads a file of consecutive big-endian ints into an int array, using a shared static list as
 * scratch.
 */
package de.valvoria.hpi.isg.utils.files;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PersistenceUtil {

	public static IntArrayList columnBuffer = new IntArrayList(540000);
	
	/**
	 * Synchronized since each call clears and refills the shared columnBuffer.
	 */
	public static synchronized int[] loadColumn(File inputFile) throws IOException {
		columnBuffer.clear();
		
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
		byte[] buffer = new byte[4];
		// Any read shorter than four bytes ends the loop.
		while (in.read(buffer) == buffer.length) {
			columnBuffer.add(ByteEncodingUtil.byteToInt(buffer));
		}
		in.close();
		
		return columnBuffer.toIntArray();
	}

}
