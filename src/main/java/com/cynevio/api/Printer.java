package com.cynevio.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The thermal printer of the terminal. Lines are buffered by iPrinterAddData and sent by
 * iStartPrinting; a logo goes out as the packets of bGetBmpPackets through iLogoPrint. Both
 * sending calls need a full licence.
 */
public class Printer {

	public static final int PR_SUCCESS = 0;
	public static final int PR_FAIL = -1;
	public static final int PR_PAPER_OUT = -2;
	public static final int PR_PLATEN_OPEN = -3;
	public static final int PR_IMPROPER_VOLTAGE = -7;
	public static final int PR_PARAM_ERROR = -10;
	public static final int PR_NO_RESPONSE = -11;
	public static final int PR_ILLEGAL_LIBRARY = -50;
	public static final int PR_DEMO_VERSION = -51;
	public static final int PR_INVALID_DEVICE_ID = -53;
	public static final int PR_DEVICE_NOT_CONNECTED = -100;

	private static final String TAG = "Prowess SDK 2.5.4" + Printer.class.getSimpleName();
	private static final int PACKET_SIZE = 1024;
	// 8A.C9.90.04.5D
	private static final byte[] statusCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90,
			(byte) 0x04, (byte) 0x5D };

	private final Setup gSetup;
	private final OutputStream outputStream;
	private final InputStream inputStream;
	private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

	public Printer(Setup setup, OutputStream out, InputStream in) throws Exception {
		if (setup == null || out == null || in == null) {
			throw new Exception("Null Parameters");
		}
		gSetup = setup;
		outputStream = out;
		inputStream = in;
	}

	/**
	 * Adds one line in the given font (1 large, 2 bold, 3 normal; other values print normal) to
	 * the buffer; nothing is sent.
	 */
	public int iPrinterAddData(byte font, String line) {
		if (line == null) {
			return PR_PARAM_ERROR;
		}
		lines.write(font);
		byte[] text = line.getBytes();
		lines.write(text, 0, text.length);
		lines.write('\n');
		return PR_SUCCESS;
	}

	public int iFlushBuf() {
		lines.reset();
		return PR_SUCCESS;
	}

	/**
	 * Prints the buffered lines, then feeds the given number of lines.
	 */
	public int iStartPrinting(int feedLines) {
		int status = checkDevice();
		if (status != PR_SUCCESS) {
			return status;
		}
		if (feedLines < 0) {
			return PR_PARAM_ERROR;
		}
		ByteBuffer data = new ByteBuffer();
		data.appendBytes(lines.toByteArray());
		for (int i = 0; i < feedLines; i++) {
			data.appendByte((byte) '\n');
		}
		return send((byte) 0x01, data.getBuffer());
	}

	/**
	 * The raw resource as a 384-wide BMP cut into packets of 1024 bytes; null when it is not an
	 * image 384 pixels wide.
	 */
	public byte[][] bGetBmpPackets(Context context, int rawId) {
		Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(rawId));
		byte[] bmp = FpsImageAPI.bGetBmpFileData(bitmap);
		if (bmp == null) {
			return null;
		}
		byte[][] packets = new byte[(bmp.length + PACKET_SIZE - 1) / PACKET_SIZE][];
		for (int i = 0; i < packets.length; i++) {
			int length = Math.min(PACKET_SIZE, bmp.length - i * PACKET_SIZE);
			packets[i] = new byte[length];
			System.arraycopy(bmp, i * PACKET_SIZE, packets[i], 0, length);
		}
		return packets;
	}

	public int iLogoPrint(byte[][] packets) {
		int status = checkDevice();
		if (status != PR_SUCCESS) {
			return status;
		}
		if (packets == null || packets.length == 0) {
			return PR_PARAM_ERROR;
		}
		for (int i = 0; i < packets.length && status == PR_SUCCESS; i++) {
			status = send((byte) 0x02, packets[i]);
		}
		return status;
	}

	/**
	 * The licence first, then the device reset, the device check of a device-list licence and
	 * the printer mode, as the other peripherals do.
	 */
	private int checkDevice() {
		if (!gSetup.isDemoActivated()) {
			return PR_ILLEGAL_LIBRARY;
		}
		if (!gSetup.isFullActivated()) {
			return PR_DEMO_VERSION;
		}
		if (!gSetup.isPrinterMagEnabled()) {
			return PR_FAIL;
		}
		if (gSetup.doDeviceReset(outputStream, inputStream) != Setup.SUCCESS) {
			return PR_NO_RESPONSE;
		}
		if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST && !gSetup.isDeviceVerified()
				&& gSetup.verifyDevice(null, outputStream, inputStream) != Setup.SUCCESS) {
			return PR_INVALID_DEVICE_ID;
		}
		if (gSetup.getModeCode() != Setup.MODE_CODE_1
				&& gSetup.changeMode(Setup.MODE_CODE_1, outputStream, inputStream) != Setup.SUCCESS) {
			return PR_NO_RESPONSE;
		}
		return PR_SUCCESS;
	}

	/**
	 * Sends one frame (STX, type, length high and low, data, ETX, XOR of the data) and then asks
	 * for the printer's status.
	 */
	private int send(byte type, byte[] data) {
		ByteBuffer frame = new ByteBuffer();
		frame.appendByte((byte) 0x02);
		frame.appendByte(type);
		frame.appendByte((byte) (data.length >> 8));
		frame.appendByte((byte) data.length);
		frame.appendBytes(data);
		frame.appendByte((byte) 0x03);
		byte check = 0;
		for (byte b : data) {
			check ^= b;
		}
		frame.appendByte(check);
		try {
			outputStream.write(frame.getBuffer());
			outputStream.flush();
			outputStream.write(statusCommand);
			outputStream.flush();
			byte[] status = new byte[1];
			long end = SystemClock.uptimeMillis() + 5000;
			while (inputStream.available() == 0 && SystemClock.uptimeMillis() < end) {
				SystemClock.sleep(20);
			}
			if (inputStream.available() == 0 || inputStream.read(status) != 1) {
				return PR_NO_RESPONSE;
			}
			if (Setup.help) {
				Log.d(TAG, "Printer status: " + HexString.bufferToHex(status));
			}
			switch (status[0]) {
				case (byte) 0x80:
					return PR_SUCCESS;
				case 0x01:
					return PR_PAPER_OUT;
				case 0x02:
					return PR_PLATEN_OPEN;
				case 0x04:
					return PR_IMPROPER_VOLTAGE;
				default:
					return PR_FAIL;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return PR_DEVICE_NOT_CONNECTED;
		}
	}
}
