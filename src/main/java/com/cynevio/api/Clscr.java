/*
 * Drives a contactless card reader over a pair of byte streams. Each public call re-fetches the
 * streams from Setup when flagged and runs checkReader for the reset and license checks. It then
 * asks Setup for mode 7 if the current mode is not already 7, sends one fixed or built frame, and
 * parses the reply. Every exchange goes through transceiveFrame, which first drains stale input
 * with a background JunkFlushThread that a timer stops, then writes and busy-polls for a reply
 * under a 10 second timer. The fields timedOut, junkDone and returnCode are shared with those
 * timer and flush threads, and returnCode keeps the last status for iGetReturnCode.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Concurrent calls on one instance would share timedOut, junkDone and the timer fields; only
 * checkReader is synchronized.
 */
public class Clscr {

	/**
	 * SUCCESS is zero and each failure constant below is negative; the byte[] methods return null
	 * on failure and leave the status in returnCode.
	 */
	public static final int SUCCESS = 0;
	public static final int READ_TIME_OUT = -1;
	public static final int PARAM_ERROR = -2;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;
	public static final String TAG = "Prowess SDK 2.5.4Clscr";

	/**
	 * Set by the timeout task on the Timer thread and polled by transceiveFrame; it is volatile so
	 * the polling loop sees the change.
	 */
	private volatile boolean timedOut = false;
	/**
	 * Last status, reset to SUCCESS at the start of each frame exchange and written by the command
	 * helpers and timer tasks.
	 */
	private int returnCode = 0;

	private Setup gSetup;
	private JunkFlushThread junkThread;
	private Timer junkTimer;

	private TimerTask junkTask;

	/**
	 * Milliseconds the JunkFlushThread drains input before the junk timer task stops it.
	 */
	private long junkDelay = 300;
	/**
	 * Cleared by flushJunkData before the flush thread starts, set by the junk task,
	 * cancelJunkTimer or a thread exception, and read by both the waiting caller and the thread
	 * loop.
	 */
	private volatile boolean junkDone = false;

	private TimerTask timeoutTask;
	private Timer timeoutTimer;
	/**
	 * Copied once when the class is initialized, so later assignments to Setup.help do not switch
	 * this class's debug logging.
	 */
	private static boolean help = Setup.help;

	private InputStream inputStream;
	private OutputStream outputStream;
	private static final String[] errorNames = { "Time_Out", "CRC_error",
			"Parity_error", "erroneous_Bit_Count_has_been_detected",
			"Framing_error", "abnormal_bit-collision",
			"Communication_buffer_size_insufficient", "RF_Buffer_overflow",
			"RF_field_has_not_beeN_switched_on_in_time", "RF_Protocol_error",
			"Temperature_error", "Internal_buffer_overflow",
			"Invalid_parameter", "Reference_source_not_found",
			"Bad_length_of_RF_received_frame", "Authentication_error",
			"UID_Check_byte_is_wrong", "Invalid_device_state",
			"Operation_not_allowed", "not_acceptable", "released",
			"ID_of_the_card_doesnot_match",
			"card_previously_activated_has_disappeared", "Mismatch",
			"over-current", "NAD_missing" };

	/**
	 * Rejects any null argument; the streams stored here are used until reinitStreams replaces
	 * them.
	 */
	public Clscr(Setup gSetup, OutputStream os, InputStream is)
			throws Exception {
		if (gSetup == null || os == null || is == null) {
			throw new Exception("Null Parameters");
		}
		this.inputStream = is;
		this.outputStream = os;
		this.gSetup = gSetup;
	}

	// two's complement of the low byte of the byte sum
	private byte checksum(byte[] buf) {

		// Formats the sum as eight hex digits and parses it back, so index 3 holds the last two
		// digits, the low byte. Example: D4 40 01 sums to 0x115, low byte 0x15, giving 0x100 -
		// 0x15 = 0xEB.
		String hex = String.format("%08X", sumBytes(buf));
		if (help)
			Log.d(TAG, "> 1 " + hex);

		byte[] bb = HexString.hexToBuffer(hex);
		if (help)
			Log.d(TAG, "> 2 " + HexString.bufferToHex(bb));

		// 0xFF - low + 1 equals 256 - low, so a low byte of 0 gives 0x100, whose index 3 is 0x00;
		// added to the summed bytes the result is 0 mod 256.
		hex = String.format("%08X", 0xFF - (bb[3] & 0xFF) + 1);
		bb = HexString.hexToBuffer(hex);
		if (help)
			Log.d(TAG, "> 3 " + HexString.bufferToHex(bb));

		byte checksumByte = bb[3];
		if (help)
			Log.d(TAG, "> 4 Dec: " + checksumByte + ", Hex: "
					+ HexString.bufferToHex(new byte[] { checksumByte }));
		return checksumByte;
	}

	/**
	 * Sends one frame and makes a single read of the reply into recData, returning the byte count.
	 * It returns -1 (READ_TIME_OUT) after 10 s without input, FAILURE on an exception, and 0 if
	 * either stream is null.
	 */
	private int transceiveFrame(byte[] sendData, OutputStream os,
			InputStream is, byte[] recData) {

		int len = -1;
		// Reset per exchange so a flag left by an earlier timeout does not end this poll at once.
		timedOut = false;
		returnCode = SUCCESS;
		if ((is != null) && (os != null)) {
			try {

				// Drains bytes left over from earlier exchanges so the read below sees only this
				// frame's reply; this costs roughly 600 ms.
				flushJunkData();

				os.flush();
				os.write(sendData);
				// The 10 s window starts only after the write and this pause.
				SystemClock.sleep(100);
				startTimeoutTimer();

				if (help)
					Log.d(TAG, "Sent Data:" + HexString.bufferToHex(sendData));

				// Locks the same object JunkFlushThread locks when is is the instance's
				// inputStream, which is what the public methods pass.
				synchronized (is) {
					// Spins without sleeping until a byte is available or the timeout task sets
					// timedOut.
					while (timedOut != true) {
						if (is.available() > 0) {
							cancelTimeoutTimer();
							// Gives the rest of the reply time to arrive before the single read;
							// later bytes are left for the next flush.
							SystemClock.sleep(300);
							len = is.read(recData);
							if (help && len > 0) {
								Log.e(TAG, ">>>>>Resp: "
										+ HexString.bufferToHex(recData, 0,
												len));
							}
							return len;
						}
					}
				}
				if (help)
					Log.e(TAG, "Timeout Occourred");
				cancelTimeoutTimer();
				// len is still -1 here, which equals READ_TIME_OUT.
				returnCode = READ_TIME_OUT;

			} catch (Exception e) {
				if (help)
					Log.e(TAG, "Send Exception generated");
				cancelTimeoutTimer();
				returnCode = FAILURE;
				len = FAILURE;

			}
		} else {
			len = 0;
		}
		return len;
	}

	/**
	 * Wraps payload as 00 00 FF, LEN, LCS, D4 40 01, payload, DCS, 00 and returns the data cut
	 * from the reply, or null with returnCode set. Example: a 5-byte payload gives LEN 8 and LCS
	 * 0xF8.
	 */
	private byte[] sendAndReceiveApdu(OutputStream os, InputStream is, byte[] payload) {

		byte[] result = null;
		try {
			if (payload != null && payload.length != 0) {

				ByteBuffer bb = new ByteBuffer();
				byte[] by = HexString.hexToBuffer("0000FF");

				bb.appendBytes(by);

				// length and length checksum
				int len = payload.length + 3;
				// LEN counts the three header bytes plus the payload; the cast keeps its low 8
				// bits.
				byte lenByte = (byte) len;

				// LCS is 256 minus LEN's low byte, so LEN + LCS is 0 mod 256, the same rule
				// checksum applies.
				String hex = String.format("%08X", 0xFF - (len & 0xFF) + 1);
				byte[] lcsBytes = HexString.hexToBuffer(hex);
				if (help)
					Log.d(TAG, "> 3 " + HexString.bufferToHex(lcsBytes));
				byte lcsByte = lcsBytes[3];

				bb.appendByte(lenByte);
				bb.appendByte(lcsByte);

				// command header
				by = HexString.hexToBuffer("D44001");

				bb.appendBytes(by);

				// payload
				bb.appendBytes(payload);

				// data checksum
				ByteBuffer sumBuf = new ByteBuffer();
				// by still holds D4 40 01, so DCS covers the header and payload only, not the
				// preamble, LEN or LCS.
				sumBuf.appendBytes(by);
				sumBuf.appendBytes(payload);
				byte chksum = checksum(sumBuf.getBuffer());
				bb.appendByte(chksum);

				bb.appendByte((byte) 0x00);

				byte[] sendData = bb.getBuffer();
				byte[] recvData = new byte[1000];

				if (help)
					Log.d(TAG,
							"APDU Command : "
									+ HexString.bufferToHex(sendData));

				len = transceiveFrame(sendData, os, is, recvData);

				if (help)
					Log.e(TAG, "Data received len....." + len);
				// A negative len keeps the READ_TIME_OUT or FAILURE status that transceiveFrame
				// already stored.
				if (len < 0) {
					if (help)
						Log.e(TAG, "Error Occoured  " + len);
				} else if (len < 10) {
					if (help)
						Log.e(TAG, "Less Data Received Len : " + len);

					returnCode = FAILURE;
				} else {
					// Byte 9 is read as a length and values up to 2 are raised to 2, so at least
					// one byte is copied. Example: 0x07 copies 6 bytes from indices 12 to 17.
					int ll = recvData[9] & 0xFF;
					if (help)
						Log.d(TAG, "Out Data Len: " + ll);

					if (ll <= 2) {
						ll = 2;
					}
					int lenData = ll - 1;

					byte[] recvData2 = new byte[lenData];

					// recvData holds 1000 bytes and ll is at most 255, so the copy stays within
					// the array.
					System.arraycopy(recvData, 12, recvData2, 0, lenData);
					if (help)
						Log.d(TAG, "Final Out Data : "
								+ HexString.bufferToHex(recvData2));
					result = recvData2;
					returnCode = SUCCESS;
				}
			} else {
				// A null or empty payload sends nothing.
				returnCode = PARAM_ERROR;
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in SendRecvAPDU " + e);
				e.printStackTrace();
			}
			returnCode = FAILURE;
		}

		return result;

	}

	/**
	 * Sends a fixed frame and accepts the reply only if it has at least 14 bytes and bytes 12 and
	 * 13 equal 21 and 22. It returns 0 on acceptance, FAILURE on a short or different reply, and
	 * the negative transport code on timeout or error.
	 */
	private int sendInitiatorCommand(OutputStream os, InputStream is) {
		int len = 0;
		try {
			// 55 55 00 00 00 00 00 FF 03 FD D4 14 01 17 00
			byte[] sendData = HexString.hexToBuffer("55550000000000FF03FDD414011700");
			byte[] recvData = new byte[300];

			if (help)
				Log.d(TAG,
						"Initiaer Command:\n"
								+ HexString.bufferToHex(sendData));

			len = transceiveFrame(sendData, os, is, recvData);

			if (len < 0) {
				if (help)
					Log.e(TAG, "Error Occoured ");
			} else if (len < 14 || (recvData[12] != 21 || recvData[13] != 22)) {
				len = FAILURE;
				returnCode = FAILURE;
			} else if (len > 0) {
				if (help)
					Log.d(TAG, "Initiator Respose is: " + len + "\n"
							+ HexString.bufferToHex(recvData, 0, len));
				len = 0;
			}
		} catch (Exception e) {

			e.printStackTrace();
			len = 0;
		}
		return len;
	}

	// sum of the unsigned byte values
	private int sumBytes(byte[] buffer) {
		int sum = 0;
		for (int x = 0; x < buffer.length; x++) {
			// Masking makes bytes above 0x7F count as 128 to 255; for example, 0xD4 adds 212, not
			// -44.
			int b = buffer[x] & 0xFF;
			String.format("%08X", b);

			sum += b;
			String.format("%08X", sum);
		}
		return sum;
	}

	/**
	 * Fires once after junkDelay on the Timer thread. Setting junkDone is what ends both the flush
	 * thread loop and the wait in flushJunkData, since SystemClock.sleep ignores the interrupt.
	 */
	private TimerTask createJunkTask() {
		return new TimerTask() {
			public void run() {
				if (help)
					Log.d(TAG, "Timer Task to interrupt thread.........");

				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkDone = true;
			}
		};

	}

	/**
	 * Sends a fixed frame and returns ll - 2 bytes copied from index 13, where ll is byte 9 raised
	 * to at least 2; 0x0C yields 10 bytes from indices 13 to 22. Replies under 10 bytes or
	 * exceptions give null with FAILURE, and ll of 2 or less gives an empty array.
	 */
	private byte[] getAtqAndUid(OutputStream os, InputStream is) {
		byte[] recvData2 = null;
		try {
			byte[] sendData = HexString.hexToBuffer("0000FF05FBD460010100CA00");
			byte[] recvData = new byte[300];

			if (help)
				Log.d(TAG,
						"GetATQ&UID Command:\n"
								+ HexString.bufferToHex(sendData));

			int len = transceiveFrame(sendData, os, is, recvData);

			if (help)
				Log.d(TAG,
						"GetATQ&UID Respose is: "
								+ recvData.length
								+ "\n"
								+ HexString.bufferToHex(recvData, 0, len));

			if (len < 0) {
				if (help)
					Log.e(TAG, "Error Occoured : " + len);
			} else if (len < 10) {
				if (help)
					Log.e(TAG, "Less Data received : " + len);
				returnCode = FAILURE;
			} else {
				int ll = recvData[9] & 0xFF;
				if (help)
					Log.d(TAG, "Out Data Len: " + ll);

				if (ll <= 2) {
					ll = 2;
				}
				int lenData = ll - 2;

				recvData2 = new byte[lenData];

				System.arraycopy(recvData, 13, recvData2, 0, lenData);
				if (help)
					Log.d(TAG,
							"Final Out Data : "
									+ HexString.bufferToHex(recvData2));

				returnCode = SUCCESS;

			}

		} catch (Exception e) {

			e.printStackTrace();
			returnCode = FAILURE;
		}
		return recvData2;

	}

	/**
	 * Any reply of at least one byte counts as SUCCESS without checking its content; otherwise the
	 * length from transceiveFrame is returned, where 0 equals SUCCESS.
	 */
	private int sendPowerdown(OutputStream os, InputStream is) {
		int status = SUCCESS;
		try {
			byte[] sendData = HexString.hexToBuffer("0000FF04FCD41610000600");
			byte[] recvData = new byte[300];

			if (help)
				Log.d(TAG,
						"Powerdown Command:\n"
								+ HexString.bufferToHex(sendData));

			int len = transceiveFrame(sendData, os, is, recvData);

			if (len > 0) {
				if (help)
					Log.d(TAG,
							"Powerdown Respose is: "
									+ recvData.length
									+ "\n"
									+ HexString.bufferToHex(recvData, 0, len));

			} else {
				status = len;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = FAILURE;

		}
		return status;
	}
	

	

	/**
	 * Starts the thread before scheduling its stop, so it drains for junkDelay ms; each flush gets
	 * a new Timer, which cancelJunkTimer cancels.
	 */
	private void startJunkTimer() {

		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");
			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelay);

		} catch (Exception e) {

			returnCode = FAILURE;
		}
	}

	/**
	 * Null checks let it run again after the task or an earlier call cleared the fields; setting
	 * junkDone makes a still-running flush thread leave its loop.
	 */
	private void cancelJunkTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkDone = true;

		} catch (Exception e) {

			returnCode = FAILURE;
		}
	}

	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			Log.i(TAG, "FlushJunkData");

			// Must be cleared before the thread starts, or its inner loop would exit on the first
			// pass and skip the drain.
			junkDone = false;
			startJunkTimer();

			// Polls in 50 ms steps, so the wait lasts about junkDelay plus up to one step.
			do {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				SystemClock.sleep(50);
			} while (!junkDone);
			cancelJunkTimer();
			cancelJunkTimer();
			if (help)
				Log.i(TAG, "Just a sleep......!");
			// Together with the drain, this adds about 600 ms before every write.
			SystemClock.sleep(300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads and discards whatever inputStream has available until junkDone is set; any exception,
	 * such as a failed read, also ends it and sets junkDone.
	 */
	private class JunkFlushThread extends Thread {
		public void run() {
			try {

				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");

				while (true) {
					int availableBytes = 0;
					do {
						if (help)
							Log.i(TAG, "Check availability : " + availableBytes);
						// Holds the stream lock only around available(), matching the lock
						// transceiveFrame takes while polling.
						synchronized (inputStream) {
							availableBytes = inputStream.available();
						}
						SystemClock.sleep(50);
					} while (availableBytes == 0 && junkDone == false);
					SystemClock.sleep(25);

					// Checked after the inner loop so no read starts once the flush is over.
					if (junkDone)
						break;

					if ((availableBytes > 0) && !junkDone) {
						// Reads at most the count reported available; anything left is picked up
						// on the next pass.
						byte[] junkData = new byte[availableBytes];
						int len = inputStream.read(junkData);
						if (help)
							Log.i(TAG, "Something Junk is Available.......: "
									+ availableBytes + ", and read: " + len);
					}

					SystemClock.sleep(50);

				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkDone = true;
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * Runs 10 s after startTimeoutTimer unless cancelled; the volatile timedOut write ends the
	 * polling loop in transceiveFrame.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			public void run() {
				if (help)
					Log.i(TAG, "Timeout Happened..........!");
				timedOut = true;
				returnCode = READ_TIME_OUT;
			}
		};

	}

	private void startTimeoutTimer() {

		try {
			if (help)
				Log.i(TAG, "Start the Timeout Timer");
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, 10000L);

		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimeoutTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel the Timeout Timer");
			// If no timer was started, the null dereference is caught and returnCode becomes 10,
			// which transceiveFrame's exception path then overwrites with FAILURE.
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	/**
	 * Takes Setup's current streams and clears feature twelve, so public calls re-fetch again only
	 * after Setup sets that flag anew.
	 */
	private void reinitStreams() {
		inputStream = this.gSetup.getPeripheralInput();
		outputStream = this.gSetup.getPeripheralOutput();
		gSetup.setFeatureTwelve(false);
		if (help)
			Log.d(TAG, "IO streaif (help) ms FPS re initialized");
	}

	/**
	 * Starts at INACTIVE_PERIPHERAL, which stays unless contactless is enabled and doDeviceReset
	 * returns 10; then the license mode decides. The ILLEGAL_LIBRARY stored when demo is not
	 * activated does not change the returned status.
	 */
	private synchronized int checkReader() {
		int status = INACTIVE_PERIPHERAL;

		if (gSetup.isContactlessEnabled() == true) {

			if (gSetup.isDemoActivated() == false)
				returnCode = ILLEGAL_LIBRARY;

			int temp = gSetup.doDeviceReset(outputStream, inputStream);

			if (temp == 10) {
				if (gSetup.getLicenseMode() == null) {
					status = ILLEGAL_LIBRARY;
				} else {
					switch (gSetup.getLicenseMode()) {
					// Calls verifyDevice only while Setup reports the device unverified; a result
					// other than 10 gives INVALID_DEVICE_ID.
					case DEVICE_LIST:
						if (gSetup.isDeviceVerified())
							status = SUCCESS;
						else
							status = 10 == gSetup.verifyDevice(null,
									outputStream, inputStream) ? SUCCESS
									: INVALID_DEVICE_ID;
						break;
					case FULL_VERSION:
						status = SUCCESS;
						break;
					case DEMO_MODE:
						status = SUCCESS;
						break;
					default:
						status = ILLEGAL_LIBRARY;
					}
				}
			}

		}
		return status;
	}

	// public functions

	public byte[] bGetATQ() {
		// Returns null on any failure, leaving checkReader's status, FAILURE for null streams, or
		// INACTIVE_PERIPHERAL for a failed mode switch in returnCode.
		byte[] temp = null;

		if (gSetup.isAllFeaturesEnabled()) {
			if (gSetup.isFeatureTwelve())
				reinitStreams();
		}

		int retValue = checkReader();
		if (retValue == SUCCESS) {

			if (inputStream != null && outputStream != null) {
				// The short-circuit || calls changeMode only when the current mode is not 7.
				if (gSetup.getModeCode() == 7
						|| gSetup.changeMode(7, outputStream, inputStream) == Setup.SUCCESS) {

					temp = getAtqAndUid(outputStream, inputStream);
				} else
					returnCode = INACTIVE_PERIPHERAL;
			} else
				returnCode = FAILURE;
		} else
			returnCode = retValue;

		return temp;
	}

	public byte[] bSendRecvAPDU(byte[] data) {
		// Same checks as bGetATQ, then returns the data cut from the reply to the wrapped APDU.
		byte[] temp = null;
		if (gSetup.isAllFeaturesEnabled()) {
			if (gSetup.isFeatureTwelve())
				reinitStreams();
		}

		int retValue = checkReader();
		if (retValue == SUCCESS) {

			if (inputStream != null && outputStream != null) {
				if (gSetup.getModeCode() == 7
						|| gSetup.changeMode(7, outputStream, inputStream) == Setup.SUCCESS) {

					temp = sendAndReceiveApdu(outputStream, inputStream, data);
				} else
					returnCode = INACTIVE_PERIPHERAL;
			} else
				returnCode = FAILURE;
		} else
			returnCode = retValue;

		return temp;
	}

	public int iGetReturnCode() {
		return returnCode;
	}

	public int iInitialize() {
		// Unlike the byte[] methods, returns the status directly and does not store a checkReader
		// failure in returnCode.
		int status = SUCCESS;

		if (gSetup.isAllFeaturesEnabled()) {
			if (gSetup.isFeatureTwelve())
				reinitStreams();
		}

		status = checkReader();
		if (status == SUCCESS) {
			if (inputStream != null && outputStream != null) {
				if (gSetup.getModeCode() == 7
						|| gSetup.changeMode(7, outputStream, inputStream) == Setup.SUCCESS) {
					status = sendInitiatorCommand(outputStream, inputStream);
				} else
					status = INACTIVE_PERIPHERAL;
			} else
				status = FAILURE;
		}
		return status;
	}   

	public int iPowerdown() {
		// Same checks as iInitialize; the result comes from sendPowerdown.
		int status = SUCCESS;

		if (gSetup.isAllFeaturesEnabled()) {
			if (gSetup.isFeatureTwelve())
				reinitStreams();
		}

		status = checkReader();
		if (status == SUCCESS) {
			if (inputStream != null && outputStream != null) {
				if (gSetup.getModeCode() == 7
						|| gSetup.changeMode(7, outputStream, inputStream) == Setup.SUCCESS) {
					status = sendPowerdown(outputStream, inputStream);
				} else
					status = INACTIVE_PERIPHERAL;
			} else
				status = FAILURE;
		}
		return status;
	}
}
