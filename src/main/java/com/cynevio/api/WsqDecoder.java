/*
 * Turns WSQ-compressed bytes read from a stream into a WsqRawImage, decoding with jnbis and
 * copying the bitmap's pixels, size, resolution, depth and lossy flag.
 */
package com.cynevio.api;

import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Decodes WSQ data with the jnbis library.
 */
public class WsqDecoder {

	public static WsqRawImage decode(InputStream in) {
		Bitmap bitmap = Jnbis.wsq().decode(in).asBitmap();
		return new WsqRawImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(),
				bitmap.getPpi(), bitmap.getDepth(), bitmap.getLossyFlag());
	}
}
