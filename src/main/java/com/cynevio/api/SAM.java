package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM {

	private byte pcbToggle = 0x00, pcbBase = 0x42;
	private long commandTimeout = 5 * 1000;
	/**
	 * Holds one of these: the data length of the last successful power-up or APDU (non-negative),
	 * a negative status code, 0x06 while a timeout is being reported, or 10 when a timeout timer
	 * could not be started or cancelled.
	 */
	private int returnCode = 0;
	private volatile boolean timedOut = false;
	private Timer timeoutTimer;
	private TimerTask timeoutTask;

	private long flushDelay = 300; // milliseconds
	private volatile boolean flushDone = false;
	private Timer flushTimer;
	private TimerTask flushTask;
	private JunkFlusher junkFlusher;
	private static volatile boolean help;

	// =========================================================================
	static {
		// Copied once when the class loads, so later changes to Setup.help do not affect logging
		// here.
		help = Setup.help;

	}

	private static final String TAG = "Prowess SDK 2.5.4Sam";

	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = -2;
	public static final int FAILURE = -3;
	public static final int READ_TIME_OUT = -1;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;

	public static final int UNKNOWN_DRIVER = -2001;
	public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	public static final int INCORRECT_ARGUMENTS = -2003;
	public static final int UNKNOWN_READER_CMD = -2004;
	public static final int RESP_BUFFER_OVERFLOW = -2005;
	public static final int WRONG_RES_UPON_RESET = -2006;
	public static final int MSG_LEN_EXCEEDS = -2007;
	public static final int BYTE_READING_ERR = -2008;
	public static final int CARD_POWERED_DOWN = -2009;
	public static final int CMD_INCORRECT_PARAM = -2010;
	public static final int INCORRECT_TCK_BYTE = -2011;
	public static final int CARD_RESET_ERROR = -2012;
	public static final int PROTOCOL_ERROR = -2013;
	public static final int CARD_MALFUNCTION = -2014;
	public static final int PARITY_ERROR = -2015;
	public static final int CARD_ABORTED = -2016;
	public static final int READER_ABORTED = -2017;
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	public static final int NOT_INSERTED = -2027;

	public static final int INSERTED_AND_POWERED = -12;
	public static final int INSERTED_BUT_NOT_POWERED = -11;

	// =========================================================================

	// Reader status bytes; the index i of a match maps to return code -(2000 + i)
	private static final byte statusBytes[] = new byte[] { 0, 1, 2, 3, 4, 5,
			0x10, 0x12, 0x13, 0x15, 0x1B, 0x1D,
			(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4,
			(byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xB0,
			(byte) 0xE4, (byte) 0xE5, (byte) 0xE7, (byte) 0xF7, (byte) 0xF8, (byte) 0xFB };

	private Setup gSetup;

	/*
	 * -------------------------------------------------------------------------
	 * Constructor Parameters: 1) Setup Object 2) OutputStream for the
	 * peripheral 3) InputStream for the peripheral
	 * -------------------------------------------------------------------------
	 */
	public SAM(Setup setup, OutputStream os, InputStream is) throws Exception {
		// All three arguments are required, and a null one fails construction.
		if (setup == null || os == null || is == null) {
			throw new Exception("Null Parameters");
		}
		this.gSetup = setup;
		this.inputStream = is;
		this.outputStream = os;

	}
	private InputStream inputStream;
	private OutputStream outputStream;
	String name;

	/**
	 * Re initialise the IO streams. This will make sure that the correct IO
	 * streams are used always.
	 * 
	 */
	private void reinitStreams() {
		// Called only when Setup features six and eight are both set. Takes the current streams
		// from Setup and clears feature eleven.
		inputStream = gSetup.getPeripheralInput();
		outputStream = gSetup.getPeripheralOutput();

		gSetup.setFeatureEleven(false);
		if (help) {
			Log.d(TAG, "IO streams SmartCard re initialized");
		}
	}

	private void resetPcb() {
		pcbToggle = 0;
		pcbBase = 66;
	}

	private void togglePcb() {
		if (pcbToggle == 0) {
			pcbToggle = 64;
		} else {
			pcbToggle = 0;
		}
	}

	/**
	 * Resets the sequence to 0x42/0x00 only when Setup raises feature three, and advances once to
	 * 0x40 when feature four is also set. Both flags are then cleared, so the reset happens once
	 * per request.
	 */
	private void resetPcbs() {
		if (gSetup.isFeatureThree()) {
			resetPcb();
			if (help) {
				Log.d(TAG, "The PCBs are Reset....!");
			}
			if (gSetup.isFeatureFour()) {
				togglePcb();
				gSetup.setFeatureFour(false);
				if (help) {
					Log.d(TAG, "The PCBs are Toggled....!");
				}
			}
			gSetup.setFeatureThree(false);
		}
	}

	/**
	 * Switching to mode 8 counts as success only when changeMode answers 10. The public methods
	 * skip this step when the mode code is already 8.
	 */
	private int switchToSamMode() {
		int ret = gSetup.changeMode(8, outputStream, inputStream);

		return ((ret == 10) ? SUCCESS : FAILURE);
	}

	/**
	 * Stays ILLEGAL_LIBRARY unless demo activation is present. The SAM must also be enabled and
	 * the device reset must answer 10. In DEVICE_LIST mode an unverified device is verified once,
	 * giving INVALID_DEVICE_ID unless that answers 10. A license mode not listed keeps
	 * ILLEGAL_LIBRARY.
	 */
	private synchronized int checkDeviceStatus() {
		int ret = ILLEGAL_LIBRARY;
		if (gSetup.isDemoActivated()) {
			if (!gSetup.isSamEnabled()) {
				ret = INACTIVE_PERIPHERAL;
			} else if (gSetup.doDeviceReset(outputStream, inputStream) != 10) {
				ret = INACTIVE_PERIPHERAL;
			} else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
				ret = gSetup.isDeviceVerified()?SUCCESS:(gSetup.verifyDevice(null,outputStream,inputStream)==10?SUCCESS:INVALID_DEVICE_ID);
			} else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
				ret = SUCCESS;
			} else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
				ret = SUCCESS;
			}
		}
		return ret;
	}

	/**
	 * Drains stale input, writes the frame and busy-waits until data arrives or the timeout task
	 * sets timedOut. The fixed sleeps make each exchange take at least about 1.15 s: at least 300
	 * ms of flush window, then 300 + 50 + 100 ms around the write and 400 ms before the read.
	 * Returns the byte count read, 0 when readWaitTime is not positive, or READ_TIME_OUT with
	 * returnCode left at 0x06.
	 */
	private int sendAndReceive(byte[] cmd, byte readWaitTime,
			OutputStream outputStream, InputStream inputStream, byte[] response) {
		int length = 0;
		InputStream is = inputStream;
		OutputStream os = outputStream;
		timedOut = false;
		// After a non-positive length, callers test returnCode for 0x06 to tell a timeout from
		// other failures, so it must be cleared here.
		returnCode = 0; // success
		if (is != null && os != null) {
			try {

				flushJunkData();
				os.flush();
				SystemClock.sleep(50);
				os.write(cmd);

				SystemClock.sleep(100);

				if (help) {
					Log.e(TAG, "Sent Data  : " + HexString.bufferToHex(cmd));

				}
				// JunkFlusher holds the same lock while it polls available().
				synchronized (inputStream) {
					while (true) { // Read response
						if (timedOut) {
							if (help) {
								Log.e(TAG, ">>>Timeout Occourred");
							}
							returnCode = 0x06; // error
							return READ_TIME_OUT;

						}

						if (is != null && is.available() > 0) {
							if (readWaitTime > 0) {
								// Waits so the whole response has arrived before the single read,
								// which takes only what is buffered at that moment.
								SystemClock.sleep(400);
								length = is.read(response);
							} else {
								length = 0;
							}
							if (help) {
								if (length > 0) {
									Log.e(TAG, "Response is: "
											+ response.length
											+ ", "
											+ HexString.bufferToHex(response,
													0, length));
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Send Exception generated");

				}
				// An exception after a timeout gives PARAM_ERROR. Any other exception gives 0,
				// which callers treat as failure.
				if (returnCode == 6) {// timeout
					length = PARAM_ERROR;
				} else {
					length = 0;
				}
			}

		}
		return length;
	}

	/**
	 * Power Up Command. This function is responsible for sending the command
	 * and receiving the response from the peripheral. A voltage selection code
	 * of 0x00 sends the command without one.
	 * 
	 * @param outputStream
	 * @param inputStream
	 * @param sPreferredVoltageSelectionCode
	 *            Used for selecting a specific Vcc value.
	 * @return the response data, or null on failure; the return code is kept
	 *         in {@link #iGetReturnCode()}.
	 */
	private byte[] powerUp(OutputStream outputStream, InputStream inputStream,
			byte sPreferredVoltageSelectionCode) {

		byte cmd[] = null;
		// Code 0x00 sends the bare command 0x12. Any other value is appended as one byte, e.g.
		// 0x02 gives 12 02.
		if (sPreferredVoltageSelectionCode == 0) {

			cmd = HexString.hexToBuffer("12");
		} else {

			cmd = HexString
					.hexToBuffer("12"
							+ String.format("%02X",
									sPreferredVoltageSelectionCode));
		}

		byte[] response = new byte[300];

		resetPcbs();

		byte[] newCmd = frameCommand(cmd);
		if (help)
		{
			Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(newCmd));

		}
		startTimeout();
		int RespLen = sendAndReceive(newCmd, (byte) 2, outputStream,
				inputStream, response);
		cancelTimeout();

		// A reply is at least five bytes: header, status and checksum.
		if (RespLen < 5) {
			if (returnCode==0x06)
				returnCode = READ_TIME_OUT; // time out occourred
			else
				returnCode = FAILURE;

			return null;
		}

		if (help) {
			Log.d(TAG, "PowerUp Respose is: " + response.length + "\n"
					+ HexString.bufferToHex(response, 0, RespLen));

		}
		// Bytes 0 to 2 echo the frame header, byte 3 is the status and the last byte is the
		// checksum.
		int samstatusCode = statusFromByte(response[3]);
		byte[] bArr;
		if (response[3] == 0x00) {
			if (help) {
				Log.d(TAG, "> Power UP 00 Received");
			}
			// On status 0x00 the data lies between the status byte and the checksum. A 20-byte
			// response yields 15 data bytes from index 4, and returnCode holds that count rather
			// than SUCCESS.
			bArr = new byte[RespLen - 5];
			System.arraycopy(response, 4, bArr, 0, (RespLen - 5));
			returnCode = RespLen - 5;

		} else {
			// A nonzero status with no data maps the status byte to an error code.
			if (response[3] != 0x00 && RespLen == 5) {
				if (help) {
					Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
				}
				returnCode = samstatusCode;
				bArr = null;
			}
			else {
				if(response[3] != 0x00){
					if (help) {
						Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
					}
					// When more bytes follow a nonzero status, the status byte is kept as the
					// first data byte, so RespLen - 4 bytes are returned.
					bArr = new byte[RespLen - 4];
					System.arraycopy(response, 3, bArr, 0, (RespLen - 4));
					returnCode = RespLen - 4;
				}else{
					returnCode = FAILURE;
					bArr = null;
				}
			}
		}

		return bArr;

	}

	/**
	 * Computes the XOR checksum of the first vLen bytes and stores it at
	 * index vLen.
	 * 
	 * @param v
	 * @param vLen
	 * @return the same array with the checksum stored
	 */
	private static byte[] computeChecksum(byte[] v, int vLen) {
		// v is written in place and must hold at least vLen + 1 bytes.
		int crc = 0;
		for (int i = 0; i < vLen; i++) {
			crc ^= v[i];
		}
		v[vLen] = (byte) crc;
		return v;
	}

	/**
	 * Send APDU Command. The function sends the APDU, prefixed with the
	 * command byte 0x15, to the card and gets back the result.
	 * 
	 * @param outputStream
	 *            Output stream of the peripheral
	 * @param inputStream
	 *            InputStream of the peripheral.
	 * @param apdu
	 *            APDU bytes
	 * @return the response data, or null on failure; the return code is kept
	 *         in {@link #iGetReturnCode()}.
	 */
	private byte[] sendApdu(OutputStream outputStream, InputStream inputStream,
			byte[] apdu) {
		// Prefixes the APDU with command byte 0x15, passing it through hex text and back.
		byte cmd[] = HexString.hexToBuffer("15"
				+ HexString.bufferToHex(apdu));

		byte[] response = new byte[300];

		resetPcbs();

		byte[] newCmd = frameCommand(cmd);
		int RespLen = 0;
		SystemClock.sleep(100);
		try {
			startTimeout();
			RespLen = sendAndReceive(newCmd, (byte) 5, outputStream,
					inputStream, response);
			cancelTimeout();
		} catch (Exception e) {

			if (returnCode == 0x06) { // timeout occourred
				returnCode = READ_TIME_OUT;
				return null;
			}
		}

		// Any length short of a five-byte reply is reported as READ_TIME_OUT here, whereas powerUp
		// tells a timeout from other failures.
		if (RespLen < 5) {
			returnCode = READ_TIME_OUT;
			return null;
		}

		if (help) {
			Log.d(TAG, "Respose is: " + response.length + ", "
					+ HexString.bufferToHex(response, 0, RespLen));

		}
		int Status = statusFromByte(response[3]);
		byte[] bArr;

		if (response[3] == 0x00) {
			if (help) {
				Log.d(TAG, "> APDU 00 Received");
			}
			bArr = new byte[RespLen - 5];
			System.arraycopy(response, 4, bArr, 0, (RespLen - 5));
			returnCode = RespLen - 5;

		} else {
			if (response[3] != 0x00 && RespLen == 5) {
				if (help) {
					Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
				}
				returnCode = Status;
				bArr = null;
			}

			else {
				if (response[3] != 0x00) {
					if (help) {
						Log.d(TAG,
								"> APDU 00 NOT Received More than one byte Recd");
					}
					bArr = new byte[RespLen - 4];
					System.arraycopy(response, 3, bArr, 0, (RespLen - 4));
					returnCode = RespLen - 4;
				}else{
					returnCode = FAILURE;
					bArr = null;
				}
			}

		}
		return bArr;

	}

	private void startJunkFlusher() {

		try {
			junkFlusher = new JunkFlusher();
			junkFlusher.start();
			flushTimer = new Timer();
			flushTask = createFlushTimeoutTask();
			flushTimer.schedule(flushTask, flushDelay);

		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void stopJunkFlusher() {

		try {
			if (junkFlusher != null)
				junkFlusher.interrupt();
			junkFlusher = null;
			if (flushTimer != null)
				flushTimer.cancel();
			flushTask = null;
			flushTimer = null;
			junkFlusher = null;
			flushDone = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Drains input for at least flushDelay ms. The flush timer ends the drain by interrupting
	 * JunkFlusher and setting flushDone, and this loop polls that flag every 50 ms.
	 */
	private void flushJunkData() {
		try {

			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			flushDone = false;
			startJunkFlusher();

			do {

				SystemClock.sleep(50);
			} while (!flushDone);
			stopJunkFlusher();
			stopJunkFlusher();
			SystemClock.sleep(300);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reads and discards whatever input is available until flushDone is set. An exception raised
	 * by the interrupt also ends the loop and sets flushDone.
	 */
	private class JunkFlusher extends Thread {
		public void run() {

			try {
				while (true) {
					int availableBytes;

					synchronized (inputStream) {
						availableBytes = inputStream.available();
					}
					SystemClock.sleep(50);
					// Nothing to drain yet, so keep polling until the flush window closes.
					if (availableBytes == 0 && (flushDone != true)) {

						continue;
					}
					SystemClock.sleep(25);
					if (flushDone == true) {
						break;
					}

					if (availableBytes > 0 && flushDone != true) {
						byte junkBytes[] = new byte[availableBytes];
						inputStream.read(junkBytes);
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				if (help) {
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				flushDone = true;
				e.printStackTrace();
			}

			super.run();
		}

	}

	/**
	 * Fires after flushDelay to close the flush window. flushDone is volatile, so both the waiting
	 * thread and JunkFlusher see the change.
	 */
	private TimerTask createFlushTimeoutTask() {

		return new TimerTask() {
			public void run() {
				junkFlusher.setUncaughtExceptionHandler(null);
				junkFlusher.interrupt();
				junkFlusher = null;

				flushDone = true;

			}
		};
	}

	/**
	 * Sets the flag checked by the read loop in sendAndReceive. When no data arrives, the loop has
	 * no other exit.
	 */
	private TimerTask createTimeoutTask() {

		return new TimerTask() {
			public void run() {
				if (help)
					Log.d(TAG, "Timeout Happened..........!");
				timedOut = true;
				returnCode = READ_TIME_OUT; // timeout occurred reading response
			}
		};
	}

	/**
	 * Maps a reader status byte to -(2000 + index). 0xA2 sits at index 14 and gives -2014
	 * (CARD_MALFUNCTION); 0xF8 sits at index 26 and gives -2026. A byte not in the table gives
	 * FAILURE.
	 */
	private int statusFromByte(byte statusByte) {
		int i;
		for (i = 0; i < statusBytes.length; i++) {
			if (statusBytes[i] == statusByte) {
				i += 2000;
				return (i * -1);
			}
		}
		return FAILURE;
	}

	/**
	 * Each command waits at most 10 s for a response. The wait runs on a fresh Timer per command
	 * and is stopped by cancelTimeout.
	 */
	private void startTimeout() {
		try {
			if (help)
				Log.d(TAG, "Start the Timeout Timer");
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, 10000);

		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimeout() {
		try {
			if (help)
				Log.d(TAG, "Cancel the Timeout Timer");
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private int powerDown(OutputStream outputStream, InputStream inputStream) {
		byte cmd[] = HexString.hexToBuffer("11");
		byte[] response = new byte[100];
		int RespLen = 0;

		if (inputStream == null || outputStream == null)
			return FAILURE;

		resetPcbs();

		byte[] newCmd = frameCommand(cmd);
		if (inputStream == null || outputStream == null)
			return FAILURE;

		startTimeout();
		RespLen = sendAndReceive(newCmd, (byte) 2, outputStream, inputStream,
				response);
		cancelTimeout();

		if (RespLen <= 0) {
			if (returnCode==0x06)
				return	READ_TIME_OUT; // time out occourred
			
				return	FAILURE;

			
		}

		if (help) {
			Log.d(TAG, "Respose is: " + response.length + "\n"
					+ HexString.bufferToHex(response));

		}
		// Status 0x00 is SUCCESS. Any other status byte is mapped through statusFromByte.
		if (RespLen > 3 && response[3] == 0x00)
			return SUCCESS;

		if (response[3] != 0x00)
			return statusFromByte(response[3]);

		return FAILURE;

	}

	/**
	 * Frames a command as pcbBase, pcbToggle, one length byte, the command bytes and an XOR
	 * checksum of everything before it. For the one-byte power-up command 0x12 with toggle 0x00
	 * the frame is 42 00 01 12 51, since 0x42^0x00^0x01^0x12 = 0x51.
	 */
	private byte[] frameCommand(byte[] unFramedCmd) {
		// Build new command from scratch;
		int cmdLength = unFramedCmd.length;
		// The length must fit in one byte, so a 256-byte command is cut to its first 255 bytes.
		if (cmdLength == 256)
			cmdLength--;

		int sizeOfCommand = cmdLength & 0xFF;
		if (help) {
			Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "
					+ sizeOfCommand + ", ipLen: " + unFramedCmd.length
					+ ", crLen: " + cmdLength);
		}
		byte[] newCmd = new byte[sizeOfCommand + 4];
		int cmdIndex = 0;
		newCmd[cmdIndex++] = pcbBase;
		newCmd[cmdIndex++] = pcbToggle;
		newCmd[cmdIndex++] = HexString.hexToBuffer(Integer
				.toHexString(cmdLength))[0]; // length is
		// one byte long always

		for (int i = 0; i < sizeOfCommand; i++) {
			newCmd[cmdIndex++] = unFramedCmd[i];
		}

		newCmd = computeChecksum(newCmd, sizeOfCommand + 3);

		// Every framed command flips the toggle between 0x00 and 0x40, so consecutive frames
		// alternate. A frame that is built but not sent leaves the sequence one step ahead.
		if (pcbToggle == 0)// Toggle the pcb
			pcbToggle = 0x40;
		else
			pcbToggle = 0x00;

		// Same length as newCmd, so this returns a separate copy of the whole frame.
		byte[] frameCopy = new byte[sizeOfCommand + 4];
		System.arraycopy(newCmd, 0, frameCopy, 0, frameCopy.length);

		return frameCopy;

	}

	/**
	 * This function executes the Query Card Status command and maps the
	 * status byte of the response to a return code.
	 * 
	 * @param outputStream
	 * @param inputStream
	 * @return {@link #NOT_INSERTED}, {@link #INSERTED_BUT_NOT_POWERED},
	 *         {@link #INSERTED_AND_POWERED}, {@link #CARD_MALFUNCTION},
	 *         {@link #CARD_CONSUMING_MORE_POWER}, {@link #READ_TIME_OUT},
	 *         {@link #PARAM_ERROR} or {@link #FAILURE}
	 */
	private int queryCardStatus(OutputStream outputStream, InputStream inputStream) {
		byte cmd[] = HexString.hexToBuffer("17");

		byte[] response = new byte[100];

		int RespLen = 0;

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		resetPcbs();

		byte[] newCmd = frameCommand(cmd);

		startTimeout();
		RespLen = sendAndReceive(newCmd, (byte) 5, outputStream, inputStream,
				response);
		cancelTimeout();

		if (RespLen <= 0) {
			if (returnCode==0x06)
				return READ_TIME_OUT; // time out occourred
			
				return FAILURE;

			
		}

		if (help) {
			Log.d(TAG,  "Respose is: " + response.length + "\n"
					+ HexString.bufferToHex(response));

		}

		// The card state is read from byte 4, the byte after the reader status, when the reply
		// carries it before the checksum. Any value not listed, 0xA2 included, is reported as
		// CARD_MALFUNCTION.
		if (RespLen > 5) {
			if (response[4] == 0x00) {
				return NOT_INSERTED;
			} else if (response[4] == 0x04) {
				return INSERTED_BUT_NOT_POWERED;
			} else if (response[4] == 0x06 || response[4] == 0x07) {
				return INSERTED_AND_POWERED;
			} else if (response[4] == (byte) 0xA2) {
				return CARD_MALFUNCTION;
			} else if (response[4] == (byte) 0xF8) {
				return CARD_CONSUMING_MORE_POWER;
			} else {
				return CARD_MALFUNCTION;
			}

		}
		return FAILURE;

	}
	/**
	 * This function executes the Power Up Command for the SAM slot.
	 * 
	 * @param voltageCodePreference
	 *            Used for selecting a specific Vcc value.
	 * @return byte[]: <br>
	 *         null is returned when the card could not be powered up; <br>
	 *         otherwise the response data. The return code of the operation
	 *         shall be obtained through {@link #iGetReturnCode()}.<br>
	 */
	public byte[] bPowerUpCommand(byte bVoltageCode) {
		byte[] bResp = null;
		if (gSetup.isFeatureSix() && gSetup.isFeatureEight()) {
			reinitStreams();
		}
		int iRet = checkDeviceStatus();
		if (iRet != SUCCESS) {
			returnCode = iRet;
		} else {
			if (gSetup.getModeCode() != 8 && switchToSamMode() != SUCCESS) {
				returnCode = INACTIVE_PERIPHERAL;
			} else {
				if (inputStream != null && outputStream != null) {
					bResp = powerUp(outputStream, inputStream, bVoltageCode);
				} else {
					returnCode = FAILURE;
				}

			}
		}
		return bResp;

	}
	/**
	 * Send Command APDU and Receive Response APDU.
	 * 
	 * @param sApduCmd
	 *            APDU command as a hex string
	 * @return byte[]: <br>
	 *         null is returned on failure; <br>
	 *         otherwise the response APDU data. The return code of the
	 *         operation shall be obtained through {@link #iGetReturnCode()}.
	 */
	public byte[] bSendReceiveApduCmd(String sApduCmd) {
		byte[] bResp = null;
		// Sending APDUs needs full activation. Without it DEMO_VERSION is returned before any
		// stream is touched.
		if (!gSetup.isFullActivated()) {
			returnCode = DEMO_VERSION;
			return bResp;
		} else {
			if (gSetup.isFeatureSix() && gSetup.isFeatureEight()) {
				reinitStreams();
			}
			int iRet = checkDeviceStatus();
			if (iRet != SUCCESS) {
				returnCode = iRet;
			} else {
				if (gSetup.getModeCode() != 8 && switchToSamMode() != SUCCESS) {
					returnCode = INACTIVE_PERIPHERAL;
				} else {
					if (inputStream != null && outputStream != null) {
						byte[] apdu;
						try {
							apdu = HexString.hexToBuffer(sApduCmd);
						} catch (NumberFormatException e) {
							if (help) {
								e.printStackTrace();

							}
							returnCode = PARAM_ERROR;
							return bResp;
						}
						bResp = sendApdu(outputStream, inputStream, apdu);
					} else {
						returnCode = FAILURE;
					}
				}
			}
		}
		return bResp;

	}
	/**
	 * This function returns Card Status for the Smart Card slot. It only
	 * queries the slot and does not activate / deactivate the card.
	 * 
	 * @return int
	 * @Note The return code can contain the following possible values:
	 *       <ul>
	 *       <li>{@link #NOT_INSERTED }</li>
	 *       <li>{@link #INSERTED_BUT_NOT_POWERED }</li>
	 *       <li>{@link #INSERTED_AND_POWERED }</li>
	 *       <li>{@link #CARD_MALFUNCTION }</li>
	 *       <li>{@link #CARD_CONSUMING_MORE_POWER }</li>
	 *       <li>{@link #ILLEGAL_LIBRARY }</li>
	 *       <li>{@link #INACTIVE_PERIPHERAL }</li>
	 *       <li>{@link #INVALID_DEVICE_ID }</li>
	 *       <li>{@link #READ_TIME_OUT }</li>
	 *       <li>{@link #PARAM_ERROR }</li>
	 *       <li>{@link #FAILURE }</li>
	 *       </ul>
	 * 
	 */
	public int iGetCardStatus() {
		if (gSetup.isFeatureSix() && gSetup.isFeatureEight()) {
			reinitStreams();
		}
		int iRet = checkDeviceStatus();
		if (iRet != SUCCESS) {
			return iRet;
		} else {
			if (!gSetup.isSamEnabled()) {
				return INACTIVE_PERIPHERAL;
			} else {
				if (gSetup.getModeCode() != 8 && switchToSamMode() != SUCCESS) {
					return INACTIVE_PERIPHERAL;

				} else {
					if (inputStream != null && outputStream != null) {
						iRet = queryCardStatus(outputStream, inputStream);
					} else {
						iRet = FAILURE;
					}
				}
			}
		}

		return iRet;
	}
	/**
	 * Returns last return code for sam peripherals.
	 * 
	 * @return int
	 */
	public int iGetReturnCode() {
		return returnCode;
	}
	/**
	 * This function executes the Power Down Command of the SAM peripheral.
	 * 
	 * @return int
	 * @Note The return code can contain the following possible values:
	 *       <ul>
	 *       <li>{@link #SUCCESS }</li>
	 *       <li>a status code mapped from the reader's response</li>
	 *       <li>{@link #READ_TIME_OUT }</li>
	 *       <li>{@link #INACTIVE_PERIPHERAL }</li>
	 *       <li>{@link #ILLEGAL_LIBRARY }</li>
	 *       <li>{@link #INVALID_DEVICE_ID }</li>
	 *       <li>{@link #FAILURE }</li>
	 *       </ul>
	 * 
	 */
	public int iPowerDown() {
		if (gSetup.isFeatureSix() && gSetup.isFeatureEight()) {
			reinitStreams();
		}
		// Streams are checked before device status, so missing streams give FAILURE without a
		// device reset.
		if (inputStream == null || outputStream == null)
			return FAILURE;

		int iRet = checkDeviceStatus();
		if (iRet == SUCCESS) {

			if (!gSetup.isSamEnabled()) {
				return INACTIVE_PERIPHERAL;
			} else {
				if (gSetup.getModeCode() != 8 && switchToSamMode() != SUCCESS) {
					return INACTIVE_PERIPHERAL;

				} else {
					iRet = powerDown(outputStream, inputStream);
				}

			}
		} else {
			return iRet;
		}
		return iRet;
	}

}
