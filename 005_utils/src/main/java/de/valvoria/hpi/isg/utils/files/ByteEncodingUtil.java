/*
 * Encodes an int as four big-endian bytes and decodes it back; both methods touch only buffer
 * indices zero to three.
 */
package de.valvoria.hpi.isg.utils.files;

/**
 * Simple utility to encode integers as sequences of byte.
 */
public class ByteEncodingUtil {

	public static void intToBytes(int i, byte[] buffer) {
		buffer[0] = (byte) ((i >> 24) & 0xFF);
		buffer[1] = (byte) ((i >> 16) & 0xFF);
		buffer[2] = (byte) ((i >> 8) & 0xFF);
		buffer[3] = (byte) ((i >> 0) & 0xFF);
	}
	
	public static int byteToInt(byte[] buffer) {
		// The masks drop the sign extension of negative bytes.
		return (buffer[0] << 24) & 0xFF000000 |
				(buffer[1] << 16) & 0x00FF0000 |
				(buffer[2] << 8)  & 0x0000FF00 |
				(buffer[3] << 0)  & 0x000000FF;
	}
	
}
