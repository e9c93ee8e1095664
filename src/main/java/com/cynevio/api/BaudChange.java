/*
 * Switches a peripheral and its Bluetooth link between baud rates by writing fixed command byte
 * sequences to a pair of streams and checking the replies. The public entry points first ask Setup
 * whether the library is activated. The peripheral paths may then reload the streams from Setup
 * and run checkDeviceStatus. Next they drain stale input with a helper thread bounded by a timer,
 * and then send commands through sendCommand. sendCommand waits for the first reply byte until a
 * shared timeout flag, set by a Timer task, trips. In iSwitchPeripheral1152, bits of an identity
 * byte decide which sub-units get a mode change and a baud command. Progress text builds up in
 * logPeripheral and logBT, which the two getters return.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the streams and the Setup it works through, plus per-instance junk-flush timer state. The
 * reply-timeout timer, the timedOut flag and lastStep are static, so every instance shares them.
 */
public class BaudChange {

	final static String TAG = "Prowess SDK 2.5.4BaudChange";
	final static int COMPAT_CODE = -123;
	final static int DEMO_CODE = -51;
	/**
	 * Written at the end of a successful iSwitchPeripheral1152 and read by iSwitchBT1152 as the
	 * starting value of its step counter. Being static, it carries over between instances.
	 */
	static int lastStep = 0;
	/**
	 * Reset at the start of each iSwitchPeripheral1152 call, before the activation checks, so a
	 * rejected call still leaves only its heading line.
	 */
	private String logPeripheral = "";
	/**
	 * Reset in iSwitchBT1152 only after the activation and stream checks pass. A rejected call
	 * keeps the text from the previous run.
	 */
	private String logBT = "";

	/**
	 * Copied once from Setup.help when the class is initialised. Later changes to Setup.help are
	 * not seen here.
	 */
	private volatile static boolean help = Setup.help;

	/**
	 * Replaced by iResetBT9600, iSwitchBT1152 and reinitStreams. The peripheral entry points use
	 * whatever pair is current here.
	 */
	InputStream inStream = null;
	OutputStream outStream = null;
	Setup gSetup = null;

	/**
	 * Static and replaced on every startTimeout call, so only the most recently armed timer can be
	 * cancelled through it.
	 */
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * After this delay, the junk timer task interrupts the flush thread and sets junkDone, which
	 * ends the wait in flushJunkData.
	 */
	private long junkTimeoutMs = 600;
	// boolean variable to defined the status of Junk Flush (Read input stream)
	volatile private boolean junkDone = false;
	private Timer junkTimer;
	private TimerTask junkTask;
	private JunkFlushThread junkThread;

	/**
	 * Upper bound on the wait for the first reply byte in sendCommand and sendIdentity. The sleeps
	 * that follow the wait are not counted in it.
	 */
	private long timeoutMs = 5000;

	private static final byte modeCmdSam[] = { (byte) 0x8a, (byte) 0xc9,
			(byte) 0x93, (byte) 0x04, 0x5e };

	private static final byte modeCmdSsc[] = { (byte) 0x8a, (byte) 0xc9,
			(byte) 0x94, (byte) 0x04, 0x59 };

	/**
	 * Sent to the primary and secondary smartcard readers and to the SAM reader. Any of them
	 * accepts a reply of F6 or E6.
	 */
	private static final byte pscBaudCmd[] = { (byte) 0x42, (byte) 0x00,
			(byte) 0x02, (byte) 0x0a, (byte) 0x00, (byte) 0x4a };

	/**
	 * Sent once, only after the first baud command for a reader gets a reply that is neither F6
	 * nor E6.
	 */
	private static final byte pscBaudRetryCmd[] = { (byte) 0x42, (byte) 0x40,
			(byte) 0x02, (byte) 0x0a, (byte) 0x00, (byte) 0x0a };

	private static final byte modeCmdFps[] = { (byte) 0x8a, (byte) 0xc9,
			(byte) 0x91, (byte) 0x04, (byte) 0x5c };

	/**
	 * Sent after the FPS mode change. Any non-null reply is logged as success.
	 */
	private static final byte fpsBaudCmd[] = { 0x02, (byte) 'a', 0x00,
			(byte) 0xee, 0x0d, 0x00, 0x06, 0x0a, 0x00, 0x00, (byte) 0xc2, 0x01,
			0x00, 0x08, 0x01, 0x00, 0x02, 0x00, 0x00,
			(byte) 0xfd,
			0x3b, 0x1b, 0x03 };

	/**
	 * Sent with no reply expected, right after the FPS baud command.
	 */
	private static final byte fpsAckCmd[] = { 0x02, 0x62, 0x00 };

	private static final byte printerModeCmd[] = { (byte) 0x8a, (byte) 0xc9,
			(byte) 0x92, (byte) 0x04, (byte) 0x5f };

	private static final byte printerBaudCmd[] = { (byte) 0x8a, (byte) 0xc7,
			(byte) 0x04 };

	/**
	 * First Bluetooth command. The whole iSwitchBT1152 result depends on its reply being exactly
	 * AAAA.
	 */
	private static final byte btBaudCmd[] = { (byte) 0xaa, (byte) 0xaa,
			(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
			(byte) 0xaa, };

	private static final byte btSecondCmd[] = { 1, 5 };

	private static final byte btCmdOneOne[] = { 1, 1 };

	private static final byte btThirdCmd[] = { 0, (byte) 0x80 };

	/**
	 * Sent by both peripheral paths. iSwitchPeripheral1152 checks that the first reply byte is
	 * 0x80, while iResetPeripheral9600 needs the whole reply to be "80".
	 */
	private static final byte resetCmd[] = { (byte) 0x8a, (byte) 0xc8, (byte) 0x04 };

	private static final byte altPeripheralCmd[] = { (byte) 0x8a, (byte) 0xc1, (byte) 0x04 };

	/**
	 * Result codes: every failure code is negative and BC_SUCCESS is a positive 10. This lets
	 * sendIdentity's non-negative identity byte be told apart from BC_FAILURE.
	 */
	public static final int BC_FAILURE = -1;
	public static final int BC_DO_PERIPHERAL_CHANGE = -11;
	public static final int BC_PARAM_ERROR = -2;
    public static final int BC_ILLEGAL_LIBRARY = -50;
    public static final int BC_DEMO_VERSION = -51;
    public static final int BC_INACTIVE_PERIPHERAL = -52;
    public static final int BC_INVALID_DEVICE_ID = -53;

	public static final int BC_SUCCESS = 10;


	/**
	 * Throws a plain Exception if any argument is null. It also clears Setup's feature-ten flag,
	 * which the peripheral entry points check before calling reinitStreams.
	 */
	public BaudChange(Setup setup, OutputStream outputStream,
			InputStream inputStream) throws Exception {
		if (setup == null || outputStream == null || inputStream == null)
			throw new Exception("Null Parameters");

		inStream = inputStream;
		outStream = outputStream;
		this.gSetup = setup;
		setup.setFeatureTen(false);
	}

    /**
     * Sends the identity command and returns the peripheral identity byte,
     * or BC_FAILURE on timeout or error.
     */
	private int sendIdentity(OutputStream outStream, InputStream inStream) {
		int response = BC_FAILURE;

		if (help)
			Log.d(TAG, "Inside identity command");

        // 1. Flush Junk data from the incoming data stream
        flushJunkData();

		// The identity is read from index 4 of this zero-filled buffer. If fewer than five bytes
		// arrive in the single read, the identity comes out as 0 rather than a failure.
		byte buffer[] = new byte[10];
		byte cmd[] = { (byte) 0x8a, (byte) 0xcd, (byte) 0x95, 0x04 };
		if (inStream != null && outStream != null) {
			// The flag is static and shared, so it must be cleared before the timer is armed, or a
			// trip left over from an earlier command would end the wait at once.
			timedOut = false;

			try {
				outStream.flush();
				if (help)
					Log.d(TAG, "Identity command " + HexString.bufferToHex(cmd));

				// The timer is armed before the 50 ms and 500 ms sleeps, so both sleeps count
				// toward the 5000 ms limit.
				startTimeout();
                SystemClock.sleep(50);
				outStream.write(cmd);
				SystemClock.sleep(500);
				synchronized (inStream) {
					// Busy-polls available() while holding the stream's lock. The loop ends only
					// when a byte is waiting or the timer task has set timedOut.
					while (true) {
						if (timedOut) {
							cancelTimeout();
							return response;
						}
						if (inStream.available() > 0)
							break;
					}

					cancelTimeout();
					// One read of at most 10 bytes. Bytes that arrive after this read stay in the
					// stream for the next command.
					inStream.read(buffer);
				}
                // 6. Debug print
				if (help)
					Log.d("response of", "identity command"
							+ HexString.bufferToHex(buffer));
			} catch (IOException ex) {
				if (help)
					Log.d(TAG, "Exception Generated...!");
				return response;
			}
            // 7. parse the response
			response = 0;
			// Masking with 0xff keeps the result in 0..255, so the byte (byte) 0xFF gives 255
			// rather than -1 and cannot be mistaken for BC_FAILURE.
			response = response | (0xff & buffer[4]);
			if (help)
				Log.d(TAG,
						"Response of identity command : "
								+ Integer.toHexString(response));
		}
		// Still BC_FAILURE when either stream is null, because the send block is skipped.
		return response;
	}

	/**
	 * Takes the current streams from Setup and clears feature ten, so the next entry call will not
	 * reload them unless that flag is set again.
	 */
	private void reinitStreams() {
		inStream = gSetup.getPeripheralInput();
		outStream = gSetup.getPeripheralOutput();
		gSetup.setFeatureTen(false);
		if (help)
			Log.d(TAG, "IO streams Baud-Change re initialized");
	}

    /**
     * Sends a command and, if an acknowledgement is expected, returns the
     * response bytes (null on timeout or when no acknowledgement is expected).
     */
	private synchronized byte[] sendCommand(byte cmd[], OutputStream outStream,
			InputStream inStream, boolean shouldAck, int currentCode) {

		// Waits up to timeoutMs for the first reply byte, then sleeps a fixed time so the rest of
		// the reply can arrive before a single read. Returns null on timeout, on a stream error,
		// or when shouldAck is false.
		int responseLength = 0;
		byte resp[] = null;
		// The reply is capped at 25 bytes, because only one read into this buffer is ever made.
		byte buffer[] = new byte[25];

		try {
			if (help)
				Log.d(TAG, "Command is " + HexString.bufferToHex(cmd));

			// The order matters: clear the shared flag, flush, wait 50 ms, arm the timer, then
			// write. The timer therefore measures only the time from the write to the first reply
			// byte.
			timedOut = false;
			outStream.flush();
            SystemClock.sleep(50);
			startTimeout();
			outStream.write(cmd);

			// Holding the stream's monitor here blocks the junk-flush thread's available() call,
			// which locks the same object, until the reply has been read.
			synchronized (inStream) {
				// With shouldAck false, the loop is skipped and the method goes straight to the
				// fixed sleep without reading anything.
				while (shouldAck) {
					if (timedOut) {
						cancelTimeout();
						return resp;
					}
					if (inStream.available() > 0)
						break;
				}
				cancelTimeout();
				// Callers pass BC_SUCCESS for a 1500 ms wait after the first byte, or any other
				// code such as 0 for 500 ms. The wait lets the rest of the reply arrive before the
				// single read.
				if (currentCode == BC_SUCCESS) {
					SystemClock.sleep(1500);
					if (help)
						Log.d(TAG, "LONG SLEEP");
				} else {
					SystemClock.sleep(500);
					if (help)
						Log.d(TAG, "SHORT SLEEP");
				}

				if (shouldAck)
					responseLength = inStream.read(buffer);
			}

			if (shouldAck) {
				if (help)
					Log.d(TAG,
							"Response is : " + responseLength + " : "
									+ HexString.bufferToHex(buffer, 0,
											responseLength));
			} else {
				if (help)
					Log.d(TAG, "Response is not Expected");
			}

		} catch (IOException ex) {
			if (help)
				Log.d(TAG, "sendrecv IOException generated");
			return resp;
		}

		// Copies exactly the first responseLength bytes.
		if (shouldAck)
			resp = HexString.hexToBuffer(HexString.bufferToHex(buffer, 0,
					responseLength));

		return resp;
	}

	/**
	 * Returns BC_INACTIVE_PERIPHERAL when the printer-mag flag is off or the device reset fails,
	 * and BC_ILLEGAL_LIBRARY when demo activation is missing or the licence mode is unrecognised.
	 * For example, an enabled device in DEVICE_LIST mode that is not yet verified calls
	 * verifyDevice. BC_SUCCESS from it yields BC_SUCCESS, and anything else yields
	 * BC_INVALID_DEVICE_ID.
	 */
	private synchronized int checkDeviceStatus() {
		int response = BC_INACTIVE_PERIPHERAL;
		if (gSetup.isPrinterMagEnabled()) {

			if (gSetup.isDemoActivated() == false) {
                response = BC_ILLEGAL_LIBRARY;
            }
			else {

				// The reset runs on this object's current streams, so any reinitStreams call has
				// to happen before this method.
				int retVal = gSetup.doDeviceReset(outStream, inStream);

				if (retVal == BC_SUCCESS) {
					if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {

						if (gSetup.isDeviceVerified() == true) {
							response = BC_SUCCESS;
						}
						else {
							retVal = gSetup.verifyDevice(null, outStream, inStream);
							if (retVal == BC_SUCCESS) {
								response = BC_SUCCESS;
							}
							else {
								response = BC_INVALID_DEVICE_ID;
							}
						}
					} else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
						response = BC_SUCCESS;
					} else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
						response = BC_SUCCESS;
					}
                    else {
						response = BC_ILLEGAL_LIBRARY;
					}
				}
			}
		}
		return response;
	}

	/*
	 * DESCRIPTION :Timeout timers Setup
	 */
	private TimerTask createJunkTimeoutTask() {
		// Runs on the junk timer's thread once junkTimeoutMs has passed. Setting junkDone is what
		// actually stops both the flush thread's loop and the wait loop in flushJunkData, because
		// those loops test the flag.
		return new TimerTask() {
			@Override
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
	 * The thread is started before the timer is scheduled, so junkThread is already set when the
	 * timer task runs. Any exception here is swallowed, which would leave junkDone false.
	 */
	private void startJunkFlush() {
		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");
			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTask = createJunkTimeoutTask();
			junkTimer.schedule(junkTask, junkTimeoutMs);
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels the timer, which may not have fired yet if the flush thread ended by an exception.
	 * It also forces junkDone true, so a later flushJunkData starts from a known state only after
	 * resetting the flag itself.
	 */
	private void stopJunkFlush() {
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
		}
	}

	/**
	 * Blocks the caller until junkDone is set. That normally takes about 600 ms plus up to 50 ms
	 * of polling, followed by a fixed 500 ms pause, so each call costs a little over a second.
	 */
	private void flushJunkData() {

		try {
            // 2. Debug print
			if (help)
				Log.i(TAG, "FlushJunkData");

            // 3. Start the timer and flush the junk
			junkDone = false;
			// junkDone must be false before the thread starts, or both the thread and the wait
			// loop below would stop immediately.
			startJunkFlush();

			do {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
                // 4. Sleep for some time to allow junk to flush
				SystemClock.sleep(50);
                // 5. Until done
			} while (!junkDone);

            // 6. Stop the Junk flush and then this flusher operation
			stopJunkFlush();
			stopJunkFlush();

            // 7. And sleep for some time
			if (help)
				Log.i(TAG, "Just a sleep......!");
            SystemClock.sleep(500);
		}
        catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * DESCRIPTION :Timeout timers Setup
	 */
	private TimerTask createTimeoutTask() {
		// Sets the shared timedOut flag and then cancels the timer held in the static field, which
		// is normally the one that ran this task.
		return new TimerTask() {
			@Override
			public void run() {
                // 1. Debug the operation
				if (help)
					Log.d(TAG,
							"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");

                // 2. Set to true
				timedOut = true;
				cancelTimeout();
			}
		};
	}

	/**
	 * Static and volatile: written by the timer thread and read by the polling loops in
	 * sendIdentity and sendCommand.
	 */
	private static volatile boolean timedOut = false;

	/**
	 * Creates a new Timer, and so a new background thread, for every command. The static field
	 * then points only at the newest timer.
	 */
	private void startTimeout() {
		try {
            // 1. Created a new Timer
			timeoutTimer = new Timer();
            // 2. Set the timeout task by creating a new Timer task
			timeoutTask = createTimeoutTask();
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
            // 3. And set the timeout task with the time delay
			timeoutTimer.schedule(timeoutTask, timeoutMs);
		} catch (Exception e) {
		}
	}

	/**
	 * When the timer task has already run, timeoutTimer is null and cancel() throws a
	 * NullPointerException. The empty catch absorbs it, which happens whenever a wait ends by
	 * timeout.
	 */
	private void cancelTimeout() {
		try {
            // 1. Stop the timer task using timer
            timeoutTimer.cancel();

            // 2. Store the timeout task to null
			timeoutTask = null;

            // 3. And then timer to null
			timeoutTimer = null;
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch (Exception e) {
		}
	}


	/**
	 * Returns the Bluetooth progress text from the last iSwitchBT1152 call that got past its
	 * checks.
	 */
	public String getLogSwitchBT() {
		return logBT;
	}


	/**
	 * Returns the progress text from the last iSwitchPeripheral1152 call.
	 */
	public String getLogSwitchPeriphral() {
		return logPeripheral;
	}


	/**
	 * Writes nothing to the streams. Once both activation checks pass and the streams are
	 * non-null, it adopts the streams into this object and Setup, enables all features, and
	 * returns BC_SUCCESS. Null streams give BC_PARAM_ERROR.
	 */
	public int iResetBT9600(OutputStream outStream, InputStream inStream) {
		int response = BC_FAILURE;
		if (help)
			Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!");

		if (gSetup.isDemoActivated() == false) {
			response = BC_ILLEGAL_LIBRARY;
		} else if (gSetup.isFullActivated() == false) {
			response = BC_DEMO_VERSION;
		} else if (outStream != null && inStream != null) {
            // Initialize the local IO streams
			this.outStream = outStream;
			this.inStream = inStream;
			gSetup.setPeripheralInput(inStream);
			gSetup.setPeripheralOutput(outStream);
			// Enabling all features is what makes the peripheral entry points consult isFeatureTen
			// and possibly reload the streams from Setup.
			gSetup.setAllFeaturesEnabled(true);
			response = BC_FAILURE;
			try {
				response = BC_SUCCESS;
			} catch (NullPointerException ex) {
			}
		} else {
			response = BC_PARAM_ERROR;
		}

		return response;
	}

	/**
	 * Checks activation, possibly reloads streams, requires checkDeviceStatus to succeed, drains
	 * input, and makes sure mode 1 is active. It then sends resetCmd and waits the long delay.
	 * Only a reply of exactly one byte 0x80 sets features one and three and returns BC_SUCCESS.
	 */
	public int iResetPeripheral9600() {
		int response = BC_FAILURE;
		byte respn[] = null;

		if (help)
			Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!");

		if (gSetup.isDemoActivated() == false)
			response = BC_ILLEGAL_LIBRARY;

		else if (gSetup.isFullActivated() == false)
			response = BC_DEMO_VERSION;

		else {
            // 3. Do reinitiate the Streams if the features are enabled
			if (gSetup.isAllFeaturesEnabled())
				if (gSetup.isFeatureTen())
					reinitStreams();

            // 4. Check the device status if inactive return
			response = checkDeviceStatus();
			// Returns the status code itself, such as BC_INVALID_DEVICE_ID, rather than
			// BC_FAILURE.
			if (response != BC_SUCCESS)
				return response;

            // 5. Flush the junk data
			flushJunkData();

			response = BC_FAILURE;
			int responseCode = 0;

			try {
                // 6. Change the mode to Printer Mode if not
				if (gSetup.getModeCode() != 1)
					responseCode = gSetup.changeMode(1,
							outStream, inStream);
				else
					responseCode = BC_SUCCESS;

                // 7. Send reset command
				if (responseCode == BC_SUCCESS) {
					respn = sendCommand(resetCmd, outStream, inStream,
							true, BC_SUCCESS);

					if (help)
						Log.d(TAG, "BAUD Change 9600 OVER..........! "
								+ HexString.bufferToHex(respn));

					// The full reply must match, so "80" followed by any extra byte, as in "8000",
					// counts as failure.
					if (HexString.bufferToHex(respn).equals("80")) {
                        // 8. Set the feature 1 as true
						gSetup.setFeatureOne(true);
                        // 9. Set the feature 3 as true
						gSetup.setFeatureThree(true);
						response = BC_SUCCESS;
					}
				}
			} catch (NullPointerException ex) {
			}

		}

		return response;
	}

	/**
	 * Returns BC_SUCCESS if the first command gets the reply AAAA. The outcome of the later
	 * commands shows only in the logBT text.
	 */
	public int iSwitchBT1152(OutputStream outStream, InputStream inStream) {
		byte ack[] = null;

		int response = BC_FAILURE;
		if (help)
			Log.d(TAG, "Doing BAUD Change..........!");

        // Check the Features
		if (gSetup.isDemoActivated() == false)
			response = BC_ILLEGAL_LIBRARY;
		else if (gSetup.isFullActivated() == false)
			response = BC_DEMO_VERSION;

        // Now Initialize the streams and do the baud change
		else if (outStream != null && inStream != null) {
			this.outStream = outStream;
			this.inStream = inStream;
			gSetup.setPeripheralInput(inStream);
			gSetup.setPeripheralOutput(outStream);
			gSetup.setAllFeaturesEnabled(true);

			// step counter continues from the last peripheral baud change
			int step = lastStep;
			try {
				if (help) {
					step++;
					Log.e(TAG, ": " + step + " : Bluetooth BAUD Change");
				}
				logBT = "Bluetooth BAUD Change\n";

				// 1: SEND 8 x AA
				logBT = logBT.concat("Sending BT Baud Change 8-aa cmd\n");
				// Uses the long 1500 ms wait, as do the two commands that follow.
				ack = sendCommand(btBaudCmd, outStream, inStream, true,
						BC_SUCCESS);

				// A null reply means the 5 s timeout expired before any byte arrived, or the stream
				// failed.
				if (ack == null) {
					logBT = logBT.concat("BT Baud Change 8-aa cmd Failed\n");
					if (help)
						Log.e(TAG, "1st BT baud change failed");
					response = BC_FAILURE;
				} else {

					if (HexString.bufferToHex(ack).equals("AAAA")) {
						logBT = logBT
								.concat("BT Baud Change 8-aa cmd SUCCESS\n");
						if (help)
							Log.e(TAG,
									"<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");

						// 2: SEND 0105
						if (help) {
							step++;
							Log.e(TAG, ": " + step + " : Bluetooth BAUD Change");
						}
						logBT = logBT.concat("Sending BT Baud Change 2nd 0105 cmd\n");
						ack = sendCommand(btSecondCmd, outStream, inStream,
								true, BC_SUCCESS);
						// A reply other than 0100 is not treated as failure. The method moves on
						// to the third command either way.
						if (HexString.bufferToHex(ack).equals("0100")) {
							logBT = logBT
									.concat("BT Baud Change 2nd 0105 cmd Ack RECEIVED 0x01 0x00\n");
							if (help)
								Log.e(TAG,
										"<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
						}

						// 3: SEND 0080
						if (help) {
							step++;
							Log.e(TAG, ": " + step + " : Bluetooth BAUD Change");
						}
						logBT = logBT.concat("Sending BT Baud Change 3rd 0080 cmd\n");
						ack = sendCommand(btThirdCmd,
								outStream, inStream, true, BC_SUCCESS);
						// As with the second command, a mismatch here only leaves out the success
						// log line.
						if (HexString.bufferToHex(ack).equals("0000")) {
							logBT = logBT
									.concat("BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n");
							if (help)
								Log.e(TAG,
										"<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
						}
					} else {
						logBT = logBT.concat("BT Baud Change 8-aa cmd Failed\n");
						// Returns at once, skipping the closing log line, when the first reply is
						// present but not AAAA.
						return BC_FAILURE;
					}

					if (help)
						Log.d(TAG, "Bluetooth BAUD Change process is OVER ");

					// Reached once the first command got "AAAA". The later replies are only logged,
					// so success here does not mean every acknowledgement matched.
					response = BC_SUCCESS;
					logBT = logBT.concat("BT Baud Change OVER\n");
				}

			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		} else {
			response = BC_PARAM_ERROR;
		}
		return response;
	}

	/**
	 * Runs the full peripheral sequence. It sends the printer mode command and reads the identity
	 * byte, then resets the device. Next it changes mode and baud for each sub-unit whose identity
	 * bit is set, and ends with the printer mode and baud commands. Only a failed identity, a
	 * failed reset or a NullPointerException makes it fail after the status check.
	 */
	public int iSwitchPeripheral1152() {
		byte ack[] = null;
		int responseCode=0;
		int response = BC_FAILURE;

		if (help)
			Log.d(TAG, "Doing BAUD Change to 115200..........!");

		logPeripheral = "BAUD Change to 115200\n";
        // 1. Check the Features
        if (gSetup.isDemoActivated() == false)
			response = BC_ILLEGAL_LIBRARY;
        else if (gSetup.isFullActivated() == false)
            response = BC_DEMO_VERSION;
        else {
            // 2. Reinitialize the Streams
            if (gSetup.isAllFeaturesEnabled())
                if (gSetup.isFeatureTen())
                    reinitStreams();

            // 3. Check the device status
            response = checkDeviceStatus();
            if (response != BC_SUCCESS) {
                return response;
            } else {
                // 5. Flush Junk data from the incoming data stream
                flushJunkData();

                try {
                    /*PRINTER UART MODE*/
                    int step = 0;
                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step + " : Printer Mode Command ");
                    }
                    logPeripheral = logPeripheral
                            .concat("Sending Printer Mode Command\n");
                    // The reply is read but ignored. Since the code passed is 0, the wait after
                    // the first byte is the short 500 ms.
                    sendCommand(printerModeCmd, outStream, inStream,
                            true, 0);

                    logPeripheral = logPeripheral
                            .concat("Sending Identity Command\n");
                    // 1: Sending the identity command
                    int identity = sendIdentity(outStream, inStream);
                    // Formats the identity in upper-case hex padded to width two, so 35 becomes "
                    // 23 " and 5 becomes "  5 ".
                    String identityHex = String.format(" %2X ", identity);
                    // Only BC_FAILURE is negative, because a successful identity is masked into
                    // 0..255.
                    if (identity < 0) {
                        logPeripheral = logPeripheral
                                .concat("Identity Command Failed\n");
                        if (help)
                            Log.e(TAG, "Periphrals Identification failed "
                                    + identity);
                        return BC_FAILURE;
                    }

                    logPeripheral = logPeripheral
                            .concat("Identity Command Resp " + identityHex + "\n");

                    /*PRINTER UART MODE*/
                    SystemClock.sleep(500);

                    //1: Send Reset
                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step + " : Send Reset Command ");
                    }
                    logPeripheral = logPeripheral
                            .concat("Sending Reset Command\n");

                    ack = sendCommand(resetCmd, outStream, inStream, true,
                            BC_SUCCESS);
                    // A null reply from a timeout throws a NullPointerException here. The outer
                    // catch turns that into BC_FAILURE.
                    if (ack[0] == (byte) 0x80) {
                        logPeripheral = logPeripheral.concat("Reset Command Success\n");
                        if (help)
                            Log.e(TAG, "Reset of Periphrals Done.......");
                        gSetup.setFeatureOne(true);
                        gSetup.setFeatureThree(true);
                        // The current mode is set directly on Setup's field once the reset reply
                        // is accepted.
                        gSetup.currentMode = Setup.DeviceMode.PRINTER_MAG_MODE;
                    } else {
                        logPeripheral = logPeripheral
                                .concat("Reset Command Failed\n");
                        if (help)
                            Log.e(TAG, "Reset of Periphrals Failed");
                        return BC_FAILURE;
                    }

                    // 2: Smartcard mode change
                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step
                                + " : Primary Smartcard Mode Change");
                    }

                    // These four checks only log. Bit 5 is SAM, bit 2 the secondary reader, bit 1
                    // the primary reader and bit 0 FPS. For example, identity 0x23 has bits 5, 1
                    // and 0 set, so the SAM, primary and FPS branches run and the secondary branch
                    // does not.
                    if (((identity >> 5) & 0x01) == 1) {
                        if (help)
                            Log.d(TAG, "Sam Reader is Present");
                    }

                    if (((identity >> 2) & 0x01) == 1) {
                        if (help)
                            Log.d(TAG, "Secondary Smartcard Reader is Present");
                    }
                    if (((identity >> 1) & 0x01) == 1) {
                        if (help)
                            Log.d(TAG, "Primary Smartcard Reader is Present");
                    }
                    if (((identity >> 0) & 0x01) == 1) {
                        if (help)
                            Log.d(TAG, "FPS is Present");
                    }

                    // Mode code 3 is requested for the primary reader. Setup skips the request
                    // when that mode is already current.
                    if (((identity >> 1) & 0x01) == 1) {
                        logPeripheral = logPeripheral
                                .concat("Sending PSC Mode Command\n");
                        if (help)
                            Log.d(TAG, "Primary Smartcard Reader is Present");

                        if (gSetup.getModeCode() != 3) {
                            logPeripheral = logPeripheral
                                    .concat("PSC Mode Success\n");
                            responseCode = gSetup.changeMode(
                                    3, outStream, inStream);
                        } else
                            responseCode = BC_SUCCESS;

                        if (responseCode == BC_SUCCESS) {
                            logPeripheral = logPeripheral
                                    .concat("PSC Mode Success\n");
                            if (help) {
                                step++;
                                Log.e(TAG, ": " + step
                                        + " : Smartcard BAUD Change");
                            }
                            logPeripheral = logPeripheral
                                    .concat("Sending PSC Baud Change\n");
                            ack = sendCommand(pscBaudCmd, outStream,
                                    inStream, true, 0);
                            if (ack != null) {
                                String respCache = HexString.bufferToHex(ack);

                                if (help)
                                    Log.i(TAG,
                                            "<><>><><><><><<>>: Smartcard BAUD Change Resp: "
                                                    + respCache);

                                // Either reply sets feature two. Any other reply gets exactly one
                                // retry with pscBaudRetryCmd, and a second mismatch is simply left
                                // unlogged.
                                if (respCache.equals("F6") || respCache.equals("E6")) {
                                    gSetup.setFeatureTwo(true);
                                    if (help)
                                        Log.e(TAG,
                                                "SC Baud change successful verification Ack");
                                    logPeripheral = logPeripheral
                                            .concat("PSC Baud Change Success\n");
                                } else {
                                    logPeripheral = logPeripheral
                                            .concat("PSC Baud Change Try Again\n");
                                    ack = sendCommand(pscBaudRetryCmd,
                                            outStream, inStream, true, 0);
                                    if (ack != null) {
                                        respCache = HexString
                                                .bufferToHex(ack);

                                        if (respCache.equals("E6") || respCache.equals("F6")) {
                                            logPeripheral = logPeripheral
                                                    .concat("PSC Baud Change Success\n");
                                            gSetup.setFeatureTwo(true);
                                            if (help)
                                                Log.e(TAG,
                                                        "SC Baud change successful verification Ack");
                                        }
                                    }



                                }
                            }
                        }
                    } else
                        responseCode = BC_SUCCESS;

                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step + " : FPS Mode Change");
                    }

                    //FPS
                    if (((identity >> 0) & 0x01) == 1) {
                        if (help)
                            Log.d(TAG, "FPS is Present");

                        // one retry after a failed mode change
                        for(int i = 1; ; i--)
                        {
                            if(gSetup.getModeCode() != 2) {
                                logPeripheral = logPeripheral.concat("<" + i + ">Sending FPS Mode Command\n");
                                responseCode = gSetup.changeMode(2, outStream, inStream);
                            }
                            if(responseCode == BC_SUCCESS || i <= 0)
                                break;
                            SystemClock.sleep(1000);
                        }

                        if (responseCode == BC_SUCCESS) {
                            logPeripheral = logPeripheral
                                    .concat("FPS Mode Success\n");
                            if (help) {
                                step++;
                                Log.e(TAG, ": " + step + " : FPS BAUD Change");
                            }
                            logPeripheral = logPeripheral
                                    .concat("Sending FPS Baud Change\n");
                            ack = sendCommand(fpsBaudCmd, outStream,
                                    inStream, true, BC_SUCCESS);
                            // Any reply counts as success in the log. The exact reply match below
                            // only adds a debug line.
                            if (ack != null) {
                                logPeripheral = logPeripheral
                                        .concat("FPS Baud Change Success\n");
                                if (HexString.bufferToHex(ack).equals("02E20002E100EE010000801B121B03")) {
                                    if (help)
                                        Log.e(TAG,
                                                "FPS Baud change successful verification Ack");
                                }
                            }

                            // 3:Send Ack
                            if (help) {
                                step++;
                                Log.e(TAG, ": " + step + " : FPS Ack");
                            }
                            logPeripheral = logPeripheral
                                    .concat("Sending FPS Ack\n");
                            // No reply is read, but the 1500 ms wait still runs because BC_SUCCESS
                            // is passed.
                            ack = sendCommand(fpsAckCmd, outStream, inStream,
                                    false, BC_SUCCESS);

                        }
                    }

                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step
                                + " : Secondary Smartcard Mode Change");
                    }
                    if (((identity >> 2) & 0x01) == 1) {
                        logPeripheral = logPeripheral
                                .concat("Sending SSC Mode Command\n");
                        if (help)
                            Log.d(TAG, "Secondary Smartcard Reader is Present");
                        // When mode 4 is already current, changeMode is skipped and responseCode
                        // keeps the value left by the FPS or primary step.
                        if (gSetup.getModeCode() != 4)
                            responseCode = gSetup.changeMode(4,
                                    outStream, inStream);
                        if (responseCode == BC_SUCCESS) {
                            logPeripheral = logPeripheral
                                    .concat("SSC Mode Success\n");
                            if (help) {
                                step++;
                                Log.e(TAG, ": " + step
                                        + " : Smartcard BAUD Change");
                            }
                            logPeripheral = logPeripheral
                                    .concat("Sending SSC Baud Change\n");
                            // The secondary reader gets the same baud command and the same F6/E6
                            // check and retry as the primary reader.
                            ack = sendCommand(pscBaudCmd, outStream,
                                    inStream, true, 0);
                            if (ack != null) {
                                String respCache = HexString.bufferToHex(ack);
                                if (help)
                                    Log.i(TAG,
                                            "<><>><><><><><<>>: Smartcard BAUD Change Resp: "
                                                    + respCache);
                                if (respCache.equals("F6") || respCache.equals("E6")){
                                    logPeripheral = logPeripheral
                                            .concat("SSC Baud change success\n");
                                    gSetup.setFeatureTwo(true);
                                    if (help)
                                        Log.e(TAG,
                                                "SC Baud change successful verification Ack");
                                }
                                else {
                                    logPeripheral = logPeripheral
                                            .concat("SSC Baud change again\n");
                                    ack = sendCommand(pscBaudRetryCmd,
                                            outStream, inStream, true, 0);
                                    if (ack != null) {
                                        respCache = HexString
                                                .bufferToHex(ack);
                                        if (respCache.equals("E6") || respCache.equals("F6")){
                                            logPeripheral = logPeripheral
                                                    .concat("SSC Baud change success\n");
                                            gSetup.setFeatureTwo(true);
                                            if (help)
                                                Log.e(TAG,
                                                        "SC Baud change successful verification Ack");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (((identity >> 5) & 0x01) == 1) {
                        logPeripheral = logPeripheral
                                .concat("Sending SAM Mode Command\n");
                        if (help)
                            Log.d(TAG, "SAM Reader is Present");
                        // Mode code 8 is used for the SAM reader. As with the others, the previous
                        // responseCode stands when that mode is already current.
                        if (gSetup.getModeCode() != 8)
                            responseCode = gSetup.changeMode(8,
                                    outStream, inStream);
                        if (responseCode == BC_SUCCESS) {
                            logPeripheral = logPeripheral
                                    .concat("SAM Mode Success\n");
                            if (help) {
                                step++;
                                Log.e(TAG, ": " + step
                                        + " : SAM BAUD Change");
                            }
                            logPeripheral = logPeripheral
                                    .concat("Sending SAM Baud Change\n");
                            ack = sendCommand(pscBaudCmd, outStream,
                                    inStream, true, 0);
                            if (ack != null) {
                                String respCache = HexString.bufferToHex(ack);
                                if (help)
                                    Log.i(TAG,
                                            "<><>><><><><><<>>: SAM BAUD Change Resp: "
                                                    + respCache);
                                if (respCache.equals("F6") || respCache.equals("E6")){
                                    logPeripheral = logPeripheral
                                            .concat("SAM Baud change success\n");
                                    // A SAM success sets feature four instead of the feature two
                                    // that the smartcard readers set.
                                    gSetup.setFeatureFour(true);
                                    if (help)
                                        Log.e(TAG,
                                                "SAM Baud change successful verification Ack");
                                }
                                else {
                                    logPeripheral = logPeripheral
                                            .concat("SAM Baud change again\n");
                                    ack = sendCommand(pscBaudRetryCmd,
                                            outStream, inStream, true, 0);
                                    if (ack != null) {
                                        respCache = HexString
                                                .bufferToHex(ack);
                                        if (respCache.equals("E6") || respCache.equals("F6")){
                                            logPeripheral = logPeripheral
                                                    .concat("SAM Baud change success\n");
                                            gSetup.setFeatureFour(true);
                                            if (help)
                                                Log.e(TAG,
                                                        "SAM Baud change successful verification Ack");
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // 4: Printer Mode Change
                    if (help) {
                        step++;
                        Log.e(TAG, ": " + step + " : Printer Mode Change");
                    }

                    /*PRINTER UART MODE*/
                    logPeripheral = logPeripheral
                            .concat("Sending Printer Mode Command\n");
                    // Switches back to mode 1 after the sub-units. If it is already current, the
                    // last sub-unit's result decides whether the printer baud command is sent.
                    if (gSetup.getModeCode() != 1)
                        responseCode = gSetup.changeMode(1,
                                outStream, inStream);
                    if (responseCode == BC_SUCCESS) {
                        logPeripheral = logPeripheral
                                .concat("Printer Mode Success\n");
                        if (help) {
                            step++;
                            Log.e(TAG, ": " + step + " : Printer BAUD Change");
                        }
                        logPeripheral = logPeripheral
                                .concat("Sending Printer Baud Change\n");

                        // The printer baud reply is read and ignored, so "Complete" is logged
                        // whatever comes back.
                        sendCommand(printerBaudCmd, outStream,
                                inStream, true, 0);

                        logPeripheral = logPeripheral
                                .concat("Printer Baud Change Complete\n");
                    }

                    if (help) {

                        Log.d(TAG,
                                "Bluetooth BAUD Change process of peripherals is over please disconnect and reconnect the BT connection");
                    }

                    // step only advances while help is on, so lastStep stays 0 when logging is off and
                    // iSwitchBT1152 then starts its count from 0.
                    lastStep = step;
                    logPeripheral = logPeripheral
                            .concat("Baud Change PROCESS Complete\n");
                    // Returns success whatever the sub-unit baud replies were, since those
                    // outcomes show only in logPeripheral and in features two and four.
                    return BC_SUCCESS;

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    response = BC_FAILURE;
                }
            }
        }

        return response;
	}

	/**
	 * Drains whatever bytes are waiting on inStream until junkDone becomes true. The flag is set
	 * by the junk timer task, by stopJunkFlush, or by this thread's own exception handler.
	 */
	private class JunkFlushThread extends Thread {
		@Override
		public void run() {
			try {
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");
				while (true) {
                    // Polls available() every 50 ms under the stream lock, which sendCommand and
                    // sendIdentity also hold while they wait for replies.
                    int junkA = 0;
					do {
						// 1. Get the available bytes from the incoming stream
						if (help)
							Log.i(TAG, "Check availability : " + junkA);
						synchronized (inStream) {
							junkA = inStream.available();
						}
						if (help)
							Log.i(TAG, "Current JUNK availabile : " + junkA);
						SystemClock.sleep(50);
						// 2. Until junk is available or the flush is done
					} while (junkA == 0 && !junkDone);

					// 3. Sleep for some time
					SystemClock.sleep(25);
					if (help)
						Log.i(TAG, "toWaitForJunkAvailability: " + junkDone);
					// Checked after the short sleep, so bytes seen in the same pass as the done
					// flag are left unread.
					if (junkDone) {
						if (help)
							Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}

					// if junk available read and repeat
					if (junkA > 0 && !junkDone) {
                        // 4. Create a byte array of junk available length
                        byte junk[] = new byte[junkA];
                        // 5. Read the incoming junk data
                        int junkRead = inStream.read(junk);
						if (help)
							Log.i(TAG,
									"Something Junk is Available.......: "
											+ junkA + ", and read: " + junkRead);
					}
                    // 6. Sleep
					SystemClock.sleep(50);
				}
			} catch (Exception ex) {
                // If exception occurs, set junk done to true
                if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                // Marks the flush as done on any exception, so the waiting caller in flushJunkData
                // is released even if the timer never fires.
                junkDone = true;
				ex.printStackTrace();
			}

			// The thread was built without a Runnable, so the inherited run has nothing to do.
			super.run();
		}
	}
}
