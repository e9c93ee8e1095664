package com.cynevio.api;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer for the packets the SDK assembles and receives.
 */
public class ByteBuffer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void appendByte(byte b) {
		bytes.write(b);
	}

	public void appendBytes(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	/** Appends the first length bytes of data. */
	public void appendBytes(byte[] data, int length) {
		bytes.write(data, 0, length);
	}

	public byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
