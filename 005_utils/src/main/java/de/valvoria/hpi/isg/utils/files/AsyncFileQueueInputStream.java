package de.valvoria.hpi.isg.utils.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Streams a list of files through a fixed pool of buffers filled by a background thread. The user
 * calls moveToNextFile before reading each file, and read returns -1 at that file's end.
 */
public class AsyncFileQueueInputStream extends InputStream {

	private int readerPosition;

	private int userPosition;

	private BlockingQueue<Buffer> readyBuffers;

	private BlockingQueue<Buffer> freeBuffers;

	private Buffer userBuffer;

	private Thread readerThread;

	private List<File> files;

	/**
	 * The read errors per file index, thrown to the user at the end of that file's data.
	 */
	private Map<Integer, IOException> readErrors = new ConcurrentHashMap<>();

	volatile boolean isReaderThreadRunning;

	public AsyncFileQueueInputStream(List<File> files, int bufferSize, int numBuffers) {
		this.files = files;
		this.readerPosition = -1;
		this.userPosition = -1;

		// Capacity is numBuffers + 1 so the reader's final end marker fits even when every pooled
		// buffer is already queued.
		this.readyBuffers = new LinkedBlockingQueue<Buffer>(numBuffers + 1);
		this.freeBuffers = new LinkedBlockingQueue<Buffer>(numBuffers + 1);
		for (int i = 0; i < numBuffers; i++) {
			this.freeBuffers.add(new Buffer(bufferSize));
		}

		startReader();
	}

	private void startReader() {
		this.isReaderThreadRunning = true;
		this.readerThread = new Thread(new ReaderJob());
		this.readerThread.start();

	}

	public File moveToNextFile() {
		// Starts at -1, so the first call selects file 0. Past the last file it returns null.
		this.userPosition++;
		return this.userPosition < this.files.size() ? this.files.get(this.userPosition) : null;
	}

	@Override
	public int read() throws IOException {
		if (!findCurrentUserBuffer()) {
			return -1;
		}

		int readByte = this.userBuffer.bytes[this.userBuffer.offset++] & 0xFF;
		if (this.userBuffer.getReadableBytes() == 0) {
			freeUserBuffer();
		}
		return readByte;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!findCurrentUserBuffer()) {
			return -1;
		}

		int readBytes = Math.min(len, this.userBuffer.getReadableBytes());
		System.arraycopy(this.userBuffer.bytes, this.userBuffer.offset, b, off, readBytes);
		this.userBuffer.offset += readBytes;
		if (this.userBuffer.getReadableBytes() == 0) {
			freeUserBuffer();
		}

		return readBytes;
	}

	/**
	 * Loads the next available non-empty buffer.
	 * 
	 * @return whether a buffer was found (or potentially could have been found)
	 */
	private boolean findCurrentUserBuffer() throws IOException {
		try {
			// The rest of a file the user moved past is recycled, too.
			if (this.userBuffer != null && this.userBuffer.associatedFilePos < this.userPosition) {
				freeUserBuffer();
			}
			while (this.userBuffer == null) {
				// Once the reader has stopped, its end marker is already queued, so poll is used
				// instead of take.
				this.userBuffer = this.isReaderThreadRunning ? this.readyBuffers.take() : this.readyBuffers.poll();
				// Buffers left over from files the user skipped are recycled rather than read.
				if (this.userBuffer.associatedFilePos < this.userPosition) {
					System.out.println("Warning: a buffer was ignored!");
					this.freeBuffers.put(this.userBuffer);
					this.userBuffer = null;
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		// Make sure to return false if there are no more buffers but there will not be any more.
		if (this.userBuffer.associatedFilePos == this.userPosition) {
			return true;
		} else if (this.readErrors.containsKey(this.userPosition)) {
			// A file that could not be read to its end is no plain end of data.
			throw this.readErrors.get(this.userPosition);
		} else {
			return false;
		}
	}

	private void freeUserBuffer() {
		try {
			this.freeBuffers.put(this.userBuffer);
			this.userBuffer = null;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean moveReaderToNextFile() {
		this.readerPosition++;
		if (this.readerPosition < this.files.size()) {
			return true;
		} else {
			return false;
		}
	}

	private void loadFileToBuffers() throws InterruptedException {
		InputStream inputStream = null;
		try {
			File file = this.files.get(this.readerPosition);
			inputStream = new FileInputStream(file);

			// Loops until a read yields no bytes, so one file may span many buffers, each tagged
			// with its file index.
			while (fillBuffer(inputStream) > 0)
				;
		} catch (IOException e) {
			e.printStackTrace();
			// Recorded before any later buffer is queued, so the user finds it at this file's end.
			this.readErrors.put(this.readerPosition, e);
		} finally {
			close(inputStream);
		}

	}

	private int fillBuffer(InputStream inputStream) throws InterruptedException, IOException {
		// Blocks until the user frees a buffer, which keeps memory bounded at numBuffers buffers.
		Buffer buffer = this.freeBuffers.take();
		int readBytes = readAsMuchAsPossible(inputStream, buffer.bytes);
		if (readBytes > 0) {
			buffer.length = readBytes;
			buffer.offset = 0;
			buffer.associatedFilePos = this.readerPosition;
			this.readyBuffers.put(buffer);
		} else {
			this.freeBuffers.put(buffer);
		}

		return readBytes;
	}

	private int readAsMuchAsPossible(InputStream inputStream, byte[] buffer) throws IOException {
		int offset = 0;
		int readBytes = 0;
		// Fills the whole array unless end of stream comes first. Partial reads are accumulated.
		while (offset < buffer.length && readBytes >= 0) {
			offset += readBytes;
			readBytes = inputStream.read(buffer, offset, buffer.length - offset);
		}

		// Returns -1 only when nothing was read at all, otherwise the number of bytes read, e.g. 0
		// for a zero-length array.
		if (offset == 0 && readBytes == -1) {
			return -1;
		} else {
			return offset;
		}
	}

	private void close(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stopReading() {
		if (this.readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();
		}
	}

	private static class Buffer {
		byte[] bytes;

		int length;

		int offset;

		int associatedFilePos;

		Buffer(int size) {
			this.bytes = new byte[size];
		}

		int getReadableBytes() {
			return this.length - this.offset;
		}

	}

	private class ReaderJob implements Runnable {
		@Override
		public void run() {
			try {
				while (moveReaderToNextFile()) {
					loadFileToBuffers();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Buffer buffer = new Buffer(0);
				// End marker: its file index is past every real index, so it always reports end of
				// data and is never skipped.
				buffer.associatedFilePos = files.size();
				buffer.length = 0;
				buffer.offset = 0;
				readyBuffers.put(buffer);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Cleared after the marker is queued, so a consumer that polls afterwards finds it.
			isReaderThreadRunning = false;
		}
	}
}
