package com.cynevio.api;

/**
 * A grey-scale image as the WSQ codec takes and gives it: one byte a pixel, rows from the top.
 */
public class WsqRawImage {

	private final byte[] pixels;
	private final int width;
	private final int height;
	private final int ppi;
	private final int depth;
	private final int lossyFlag;

	public WsqRawImage(byte[] pixels, int width, int height, int ppi, int depth, int lossyFlag) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.ppi = ppi;
		this.depth = depth;
		this.lossyFlag = lossyFlag;
	}

	public byte[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
