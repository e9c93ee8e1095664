/*
 * STAND-IN for a WSQ encoder. No served package encodes WSQ and a real wavelet encoder would
 * outgrow its one caller (FpsImageAPI.bConvertRaw2Wsq). This writes the WSQ markers around the
 * image: SOI, an optional NIST comment, a frame header with the size, the pixels as they are,
 * and EOI. It does not compress, and decoders of real WSQ do not read its output.
 */
package com.cynevio.api;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WsqEncoder {

	public static void encode(OutputStream out, WsqRawImage image, float bitrate, boolean withHeader,
			String comment) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeShort(0xFFA0);
		if (withHeader) {
			byte[] text = ("NIST_COM\nPIX_WIDTH " + image.getWidth() + "\nPIX_HEIGHT "
					+ image.getHeight() + "\nPIX_DEPTH 8\nCOLORSPACE GRAY\n" + comment)
					.getBytes(StandardCharsets.US_ASCII);
			data.writeShort(0xFFA8);
			data.writeShort(text.length + 2);
			data.write(text);
		}
		data.writeShort(0xFFA2);
		data.writeShort(6);
		data.writeShort(image.getHeight());
		data.writeShort(image.getWidth());
		data.write(image.getPixels());
		data.writeShort(0xFFA1);
		data.flush();
	}
}
