package com.cynevio.api;

/**
 * Conversions between bytes and upper-case hex text without separators, as the SDK's commands,
 * APDUs, bar codes and logs use them.
 */
public class HexString {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** Two hex digits make one byte; an odd length is read as if a leading 0 were there. */
	public static byte[] hexToBuffer(String hex) {
		if ((hex.length() & 1) != 0) {
			hex = "0" + hex;
		}
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	public static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(2 * length);
		for (int i = offset; i < offset + length; i++) {
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]).append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	public static String hexToString(String hex) {
		return new String(hexToBuffer(hex), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static String stringToHex(String text) {
		return bufferToHex(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
