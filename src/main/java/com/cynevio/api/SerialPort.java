/*
 * Wraps one input/output stream pair as a serial port that a `Setup` object gates and drives. Each
 * public call first checks activation, license and device state through `Setup`. It then switches
 * the peripheral to mode 5, writes and/or reads bytes, and switches back to mode 1. Data comes
 * back as the return value, while the status of the last call is kept in `returnCode` for
 * `iGetReturnCode`. Reads wait for the first byte with `AvailabilityThread`, which polls
 * `available()`, racing a response `Timer` whose task interrupts it; the binary reads add a
 * whole-call timer that cuts the gathering loop short as partial data. Threads, timers and caller
 * share only volatile flags that the caller polls, and some timer fields are static, so
 * overlapping calls, even from other instances, share that state.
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
 * One instance holds one stream pair, replaced only by `reinitStreams`; public methods report
 * their outcome through `returnCode` rather than by throwing.
 */
public class SerialPort {

	// Return codes for various functions:
	public static final int SP_SUCCESS = 0;

	public static final int SP_FAILED = -1;

	public static final int SP_NO_DATA = -2;

	public static final int SP_TIME_OUT = -6; /*
											 * Timeout as given by the
											 * millisec_timeout value
											 */

	public static final int SP_ILLEGAL_LIBRARY = -50;

	public static final int SP_PARAM_ERROR = -7; /*
												 * Incorrect parameter passed
												 * across
												 */

	public static final int SP_PARTIAL_DATA_RECEIVED = -8;

	public static final int SP_DEMO_VERSION = -51; /*
												 * The current Feature is
												 * available only with Full
												 * license
												 */

	public static final int SP_INACTIVE_PERIPHERAL = -52; /*
														 * The peripheral is not
														 * active
														 */

	public static final int SP_INVALID_DEVICE_ID = -53; /*
														 * The Device ID is not
														 * in the allowed list
														 */

	Setup gSetup;

	private OutputStream outputStream;

	private InputStream inputStream;

	/**
	 * Written by the calling thread and also by timer tasks and helper threads, so it holds
	 * whichever write came last; `iGetReturnCode` returns it.
	 */
	private int returnCode = SP_FAILED;

	/**
	 * Each read call overwrites this with its timeout argument before `startResponseTimer`
	 * schedules on it.
	 */
	private long responseTimeout = 3600000; // 1hr

	/**
	 * Set by the response timeout task, by `AvailabilityThread` when interrupted, or by the
	 * complete timeout task when no byte came yet; the wait loops turn it into `SP_TIME_OUT`.
	 */
	private volatile boolean responseTimedOut = false;

	/**
	 * Also set by `cancelResponseTimer` and the interrupt path, so it means the wait for the first
	 * byte is over, not that bytes exist; `responseTimedOut` tells the two apart.
	 */
	private volatile boolean dataAvailable = false;

	private Timer flushTimer;

	private TimerTask flushTask;

	private JunkFlushThread flushThread;

	/**
	 * Milliseconds the junk flush may run before its timer task ends it.
	 */
	private long flushTimeout = 600;

	/**
	 * Stop flag shared by `JunkFlushThread`, its timer task, `stopFlushThread` and the wait loop
	 * in `flushJunkData`.
	 */
	private volatile boolean flushFinished = false;

	private static final String TAG = "Prowess SDK 2.5.4" + SerialPort.class.getSimpleName();

	/**
	 * Copied from `Setup.help` once when the class loads; it gates all debug logging here, and
	 * later changes to `Setup.help` are not seen.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * Constructor for initialization
	 * 
	 * @param setup
	 *            A reference of setup object
	 * @param out
	 *            the outputstream to perform write operations
	 * @param in
	 *            the inputStream to perform read operations
	 * @throws Exception
	 *             if any parameter is null
	 */
	public SerialPort(Setup setup, OutputStream out, InputStream in) throws Exception {

		// Null is refused by throwing here; the streams can still become null later through
		// `reinitStreams`, which is why the IO methods check them again.
		if (setup == null || out == null || in == null) {

			throw new Exception("Null Parameters");
		} else {
			inputStream = in;
			outputStream = out;
			gSetup = setup;
		}
	}

	/**
	 * Takes both streams fresh from `Setup` and clears feature nine, so the callers'
	 * `isAllFeaturesEnabled` && `isFeatureNine` guard refreshes once until `Setup` sets the flag
	 * again.
	 */
	private void reinitStreams() {

		inputStream = gSetup.getPeripheralInput();
		outputStream = gSetup.getPeripheralOutput();
		gSetup.setFeatureNine(false);

		if (help)
			Log.d(TAG, "IO streams Serial Port re initialized");

	}

	/**
	 * Returns `SP_SUCCESS` only when the serial port is enabled, demo activation holds, the device
	 * reset answers 10 and the license mode is accepted; any other reset result keeps the initial
	 * `SP_INACTIVE_PERIPHERAL`. Synchronized, so two threads calling it on one instance cannot
	 * interleave the reset and ID exchanges on the shared streams.
	 */
	private synchronized int verifyDevice() {

		int deviceVerification = SP_INACTIVE_PERIPHERAL;

		if (gSetup.isSerialPortEnabled()) {

			if (!gSetup.isDemoActivated()) {

				deviceVerification = SP_ILLEGAL_LIBRARY;

			} else {

				// This reset exchange runs on every public call, since each calls `verifyDevice`
				// before doing IO.
				int isDeviceReset = gSetup.doDeviceReset(outputStream, inputStream);

				if (isDeviceReset == 10) {

					if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {

						// The ID check goes over the streams only while `Setup` reports the device
						// unverified; otherwise the device is accepted as is.
						if (!gSetup.isDeviceVerified()) {

							int isDeviceVerification = gSetup.verifyDevice(null, outputStream, inputStream);

							if (isDeviceVerification != 10)
								deviceVerification = SP_INVALID_DEVICE_ID;
							else
								deviceVerification = SP_SUCCESS;

						} else
							deviceVerification = SP_SUCCESS;

					} else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {

						deviceVerification = SP_SUCCESS;

					} else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {

						deviceVerification = SP_SUCCESS;

					} else {

						// A license mode other than the three named ones is refused.
						deviceVerification = SP_ILLEGAL_LIBRARY;
					}
				}
			}
		}

		return deviceVerification;

	}

	/**
	 * Writes a fixed five-byte status command and succeeds only if the first reply byte is 0x80;
	 * it sets `returnCode` as well as returning the same code.
	 */
	private int sendStatusCommand() {

		boolean isError = false;

		byte[] buff = new byte[10];

		// 8A.C9.90.04.5D
		byte[] serPortStatusCMD = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90,
				(byte) 0x04, (byte) 0x5D };

		if (help)
			Log.d("Serial port cmd", "cmd  " + HexString.bufferToHex(serPortStatusCMD));

		if (inputStream == null || outputStream == null) {

			isError = true;

		} else {
			try {
				// refresh the output stream
				outputStream.flush();

				// 50 ms after the flush, then 500 ms after the write, give the peripheral time
				// before a single read of up to 10 bytes.
				SystemClock.sleep(50);

				// Writing the command to the output stream
				outputStream.write(serPortStatusCMD);

				SystemClock.sleep(500);

				int len = inputStream.read(buff);

				if (help)
					Log.d("Serial port cmd", "response" + len);

			} catch (IOException e) {

				if (help)
					Log.d("serial port", "Exception Generated...!");

				e.printStackTrace();

			}

			// `buff` starts zeroed, so a read that threw or returned nothing leaves `buff[0]` at 0
			// and the status counts as failed.
			if (buff[0] == (byte) 0x80) {

				if (help)
					Log.d("Serial port buff", "m" + buff[0]);

				returnCode = SP_SUCCESS;

			} else {

				returnCode = SP_FAILED;
				isError = true;
			}
		}
		return isError ? SP_FAILED : SP_SUCCESS;

	}

	/**
	 * Sends a fixed five-byte reset command and reads up to 10 reply bytes without inspecting
	 * them; only a null stream makes the result `SP_FAILED`, since an `IOException` is just
	 * logged.
	 */
	private int sendResetCommand() {

		boolean isError = false;
		byte[] buff = new byte[10];

		// 8A.C9.92.04.5F
		byte[] serPortResetCMD = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92,
				(byte) 0x04, (byte) 0x5F };

		if (inputStream == null || outputStream == null) {

			isError = true;

		} else {
			try {
				// refresh the output stream
				outputStream.flush();

				SystemClock.sleep(50);

				// Writing the command to the output stream
				outputStream.write(serPortResetCMD);

				SystemClock.sleep(500);
				inputStream.read(buff);

			} catch (IOException e) {
				if (help)
					Log.d("serial port", "Exception Generated...!");
				e.printStackTrace();
			}
		}

		return isError ? SP_FAILED : SP_SUCCESS;

	}

	/**
	 * Set by the complete timeout task and polled by the gathering loops of the binary reads;
	 * static, so shared by all instances.
	 */
	private static volatile boolean completeTimedOut = false;

	private TimerTask completeTask;

	/**
	 * Static like the flag above; `cancelCompleteTimer` nulls it, so a later cancel finds nothing
	 * to stop.
	 */
	private static Timer completeTimer;

	/**
	 * Used only in the timeout task's log line.
	 */
	private volatile static long completeTimeout = 0;

	/**
	 * Task for the whole-call timeout: it flags `completeTimedOut` for the gathering loop and
	 * cancels the response timer.
	 */
	private TimerTask createCompleteTimeoutTask() {

		// Create a task for timeout expired case
		return new TimerTask() {

			@Override
			public void run() {

				Log.v(TAG, " ### <<<<< <<<< " + completeTimeout
						+ " Complete Timeout Happened >>>> >>>>>");

				completeTimedOut = true;

				// No byte yet: a response timeout, not partial data.
				if (!dataAvailable)
					responseTimedOut = true;

				// `cancelResponseTimer` sets `dataAvailable`, so a caller still in its wait loop
				// leaves it and then finds `responseTimedOut` set.
				cancelResponseTimer();

			}

		};
	}

	/**
	 * A null `completeTimer` throws `NullPointerException` here, which the empty catch swallows,
	 * so a repeated cancel or one before any start does nothing.
	 */
	private void cancelCompleteTimer() {

		try {
			completeTimer.cancel();
			completeTimer = null;
			completeTask = null;

			if (help)
				Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");

		} catch (Exception e) {
		}

	}

	/**
	 * Clears `completeTimedOut` before scheduling, so a flag left from an earlier call cannot end
	 * the new read at once; each start makes a new `Timer` thread that `cancelCompleteTimer`
	 * stops.
	 */
	private void startCompleteTimer(long timeout, String functionName) {

		try {
			completeTimedOut = false;
			completeTimer = new Timer();

			completeTask = createCompleteTimeoutTask();

			completeTimeout = timeout;

			if (help)
				Log.v(TAG, " ### <<<<< <<<< " + functionName
						+ " Complete Timer Started " + completeTimeout + " >>>> >>>>>");

			completeTimer.schedule(completeTask, timeout);

		} catch (Exception e) {
		}

	}

	/**
	 * Task for the response timeout: it interrupts `AvailabilityThread`, whose sleep then throws
	 * and sets the timeout flags, and sets the same flags here directly.
	 */
	private TimerTask createResponseTimeoutTask() {

		// Create a task for timeout expired case
		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.d(TAG, "Timer Task to interrupt thread.........");

				availabilityThread.setUncaughtExceptionHandler(null);
				availabilityThread.interrupt();
				availabilityThread = null;
				responseTimedOut = true;
				returnCode = SP_TIME_OUT;
			}
		};
	}

	/**
	 * Starts the wait for the first byte: `AvailabilityThread` polls the input while a new `Timer`
	 * fires the timeout task after `responseTimeout` ms. The caller learns which came first from
	 * `dataAvailable` or `responseTimedOut`.
	 */
	private void startResponseTimer() {

		try {
			if (help)
				Log.d(TAG, "Start Timer.........");
			// Start the thread that waits for incoming data
			availabilityThread = new AvailabilityThread();
			availabilityThread.start();

			responseTimer = new Timer();

			responseTask = createResponseTimeoutTask();

			// Start Counting for Response
			responseTimer.schedule(responseTask, responseTimeout);
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Stops the response timer and drops the thread reference without interrupting it; setting
	 * `dataAvailable` here is what releases the callers' wait loops. If `responseTimer` is already
	 * null, the call throws inside and only sets `SP_FAILED`, so callers set their own code after
	 * cancelling.
	 */
	private void cancelResponseTimer() {

		try {
			if (help)
				Log.d(TAG, "Cancel Timer.........");
			responseTimer.cancel();
			responseTask = null;
			responseTimer = null;
			availabilityThread = null;
			dataAvailable = true;
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	// ********************************************Private Members for Thread
	// handling*********************************************//

	private static Timer responseTimer;

	private TimerTask responseTask;

	/**
	 * Returns null when nothing is waiting or the read throws. Otherwise it waits 500 ms for more
	 * bytes, reads once into 100 bytes, and returns that whole array whatever count the read gave.
	 */
	private byte[] readResponse() {

		byte[] response = null;

		byte[] data = new byte[100];

		try {
			if (inputStream.available() == 0) {
				return response;
			}
			Thread.sleep(500);
			if (help)
				Log.d("Available bytes is :", "" + inputStream.available());
			int len = inputStream.read(data);

			if (help)
				Log.d("New Data", " Current read data length: " + len);
		} catch (Exception e) {
			if (help)
				Log.d("Exception is ", "" + e);
			return response;
		}

		if (help)
			Log.d("Response:", "" + HexString.bufferToHex(data));

		response = data;

		return response;
	}

	/**
	 * Sleeps the given milliseconds, ignoring an interrupt.
	 */
	private void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Runs the same checks and mode-5 switch as the public reads. It then waits for the first byte
	 * with the response timer alone and, 500 ms after the wait ends, makes one read of up to
	 * `expected_length` bytes.
	 */
	private byte[] readDataBytes(long response_timeout, int expected_length) {
		byte[] data = null;
		if (!gSetup.isFullActivated()) {
			returnCode = SP_DEMO_VERSION;
			return data;
		} else {

			if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

				reinitStreams();

			}
			int err_code = SP_SUCCESS;

			err_code = verifyDevice();

			if (err_code != SP_SUCCESS) {
				returnCode = err_code;
				return data;
			}

			if (inputStream == null || outputStream == null) {

				returnCode = SP_FAILED;
				return data;
			}

			if (response_timeout < 1) {
				returnCode = SP_PARAM_ERROR;
				return data;
			}

			if ((gSetup.getModeCode() != 5)
					&& (gSetup.changeMode(5, outputStream, inputStream) != Setup.SUCCESS)) {
				returnCode = SP_INACTIVE_PERIPHERAL;
				return data;
			}

			responseTimeout = response_timeout;

			responseTimedOut = false;

			dataAvailable = false;

			// A single read may fill this only in part; unfilled positions stay zero.
			byte[] buff = new byte[expected_length];

			try {

				// refresh the output stream
				outputStream.flush();

				Thread.sleep(50);

				startResponseTimer();

				while (true) {
					if (help)
						Log.e(TAG, "I am wating for input - Rcv : "
								+ responseTimedOut + ", Avi : " + dataAvailable);

					// The timeout is checked before the 500 ms sleep and the data flag after it,
					// so the loop reacts to whichever was set by the end of the sleep.
					if (responseTimedOut == true) {

						cancelResponseTimer();

						returnCode = SP_TIME_OUT;
						break;
					}

					SystemClock.sleep(500);

					if (dataAvailable) {

						cancelResponseTimer();

						// `dataAvailable` is also set on the timeout paths, so this check
						// separates a real arrival from a timeout.
						if (responseTimedOut) {

							cancelResponseTimer();
							returnCode = SP_TIME_OUT;
							return data;
						}

						data = null;

						Thread.sleep(500);

						int len = inputStream.read(buff);

						if (help)
							Log.d("New Data", " Current read data length: " + len);
						data = buff;

						returnCode = SP_SUCCESS;

						break;
					}
				}

			} catch (Exception e) {

				if (help)
					Log.d("Exception", "generated");
				e.printStackTrace();

				// A timeout code already set by a timer thread is kept; any other failure becomes
				// `SP_FAILED`.
				if (returnCode != SP_TIME_OUT)
					returnCode = SP_FAILED;
			}

			return data;
		}
	}

	/**
	 * Turns `cmd` into bytes through `HexString` (`stringToHex`, then `hexToBuffer`), writes them
	 * after a flush, and reads up to 10 reply bytes 500 ms later; an `IOException` resets `len` to
	 * 0.
	 */
	private int sendHexCommand(String cmd) {

		boolean isError = false;
		int len = 0;
		byte[] buff = new byte[10];

		byte[] command = HexString.hexToBuffer(HexString.stringToHex(cmd));

		if (inputStream == null || outputStream == null) {

			isError = true;

		} else {
			try {
				// refresh the output stream
				outputStream.flush();

				SystemClock.sleep(50);

				// Writing the command to the output stream
				outputStream.write(command);

				SystemClock.sleep(500);

				len = inputStream.read(buff);

			} catch (IOException e) {
				if (help)
					Log.d("serial port", "Exception Generated...!");
				e.printStackTrace();
				len = 0;
			}

			if (len == (byte) 0x80) {

				returnCode = SP_SUCCESS;

			} else {

				returnCode = SP_FAILED;
				isError = true;
			}

		}

		return isError ? SP_FAILED : SP_SUCCESS;

	}

	/**
	 * Replaced on each `startResponseTimer`; nulled by the timeout task and by
	 * `cancelResponseTimer`.
	 */
	private AvailabilityThread availabilityThread;

	/**
	 * Polls `inputStream.available()` every 200 ms until it is non-zero, then sets
	 * `dataAvailable`; it never reads, so the bytes stay for the caller. An interrupt from the
	 * timeout task surfaces as `InterruptedException` from the sleep and is turned into a timeout.
	 */
	class AvailabilityThread extends Thread {

		@Override
		public void run() {

			try {
				if (help)
					Log.e(TAG, "Checking the availability.......!");

				int lenBytes = 0;
				while (true) {

					// Locks the stream object, as `JunkFlushThread` does, so their `available()`
					// polls never run at the same moment.
					synchronized (inputStream) {
						lenBytes = inputStream.available();
					}

					// Unlike SystemClock.sleep, this ends on the timeout task's interrupt.
					Thread.sleep(200);

					// The sleep comes before this check, so even bytes present at once are
					// reported about 200 ms later.
					if (lenBytes != 0)

						break;

				}

				dataAvailable = true;

				if (help)
					Log.d(TAG, "Something is Available.......: " + lenBytes);

			} catch (Exception ae) {
				if (help)
					Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				// `dataAvailable` is set as well so the caller's wait loop ends, and
				// `responseTimedOut` marks that end as a timeout.
				dataAvailable = true;
				responseTimedOut = true;
				returnCode = SP_TIME_OUT;
				ae.printStackTrace();
			}
			super.run();
		}
	}

	// ########################## Flush data On Thread

	private TimerTask createFlushTimeoutTask() {
		// Ends a flush: it interrupts `JunkFlushThread` and sets `flushFinished`. The thread
		// sleeps with `SystemClock.sleep`, which does not end on an interrupt, so it stops once it
		// sees the flag.
		return new TimerTask() {

			@Override
			public void run() {

				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				flushFinished = true;

			}

		};
	}

	/**
	 * Starts the discard thread and a timer that ends it after `flushTimeout` ms, 600 by default.
	 */
	private void startFlushThread() {

		try {

			flushThread = new JunkFlushThread();
			flushThread.start();

			flushTimer = new Timer();

			flushTask = createFlushTimeoutTask();

			// Stop flushing once the flush timeout expires
			flushTimer.schedule(flushTask, flushTimeout);
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Each step is null-guarded, and the flag is forced true so the thread's loop ends at its next
	 * check; a second call finds both references null and only sets the flag again.
	 */
	private void stopFlushThread() {
		try {

			if (flushThread != null)
				flushThread.interrupt();
			flushThread = null;

			if (flushTimer != null)
				flushTimer.cancel();
			flushTask = null;
			flushTimer = null;
			flushThread = null;

			flushFinished = true;
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Discards input until `flushFinished`. Each pass samples `available()` and goes straight to
	 * the next pass while nothing is waiting and no stop is set. Otherwise it reads exactly that
	 * many bytes and drops them.
	 */
	private class JunkFlushThread extends Thread {

		@Override
		public void run() {

			byte[] junk = null;
			int available = 0;

			try {
				while (true) {

					synchronized (inputStream) {
						available = inputStream.available();
					}

					SystemClock.sleep(50);

					// Only both "no bytes" and "not finished" skip to the next pass; either
					// condition alone goes on to the checks below.
					if (!(available != 0 || flushFinished))
						continue;

					SystemClock.sleep(25);

					// The flag is checked again after the 25 ms pause, so a stop arriving in that
					// pause wins over reading the bytes.
					if (flushFinished) {

						break;

					} else if (available > 0 && !flushFinished) {

						junk = new byte[available];
						inputStream.read(junk);

						junk = null;
					}

					SystemClock.sleep(50);

				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				flushFinished = true;
				e.printStackTrace();

			}
			super.run();
		}
	}

	/**
	 * Discards input for the flush time: it clears the flag, starts the thread and timer, spins in
	 * 50 ms steps until `flushFinished`, then tears everything down. With the default, that is
	 * some 600 ms plus the final 50 ms pause.
	 */
	private void flushJunkData() {

		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			// Cleared before the thread starts, since a true left from the last flush would stop
			// the new one at once.
			flushFinished = false;
			startFlushThread();

			while (true) {

				SystemClock.sleep(50);
				if (flushFinished)
					break;
			}

			stopFlushThread();

			stopFlushThread();

			SystemClock.sleep(50);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @return error code otherwise SP_SUCCESS if success
	 */
	public int iGetReturnCode() {

		// The stream refresh can happen here even though this call does no IO.
		if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

			reinitStreams();

		}

		return returnCode;
	}

	/**
	 * Reads the binary data and return in byte array format
	 * 
	 * @param timeout
	 *            the time out for which the data reading has to block for
	 * @param length
	 *            for data required
	 * @return data in byte array format
	 */
	public byte[] bReadBinaryData(long timeout, int length) {

		// Returns the bytes that arrive in time. After the checks and the mode-5 switch, it waits
		// for the first byte, then gathers reads until `length` bytes are in or the complete timer
		// fires, and finally switches back to mode 1. The one timeout bounds both the first-byte
		// wait and the whole call, since both timers get it.
		byte[] rBuffer = null;
		if (!gSetup.isFullActivated()) {
			returnCode = SP_DEMO_VERSION;
			return rBuffer;
		} else {
			if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

				reinitStreams();

			}

			int err_code = SP_SUCCESS;

			// Runs after any stream refresh, so its reset and ID exchanges use the current
			// streams.
			err_code = verifyDevice();

			if (err_code != SP_SUCCESS) {
				returnCode = err_code;
				return rBuffer;
			}
			if (inputStream == null || outputStream == null) {

				returnCode = SP_FAILED;
				return rBuffer;
			}

			// A timeout below 1 ms is rejected before anything is sent, since both timers schedule
			// on it.
			if (timeout < 1) {
				returnCode = SP_PARAM_ERROR;
				return rBuffer;
			}

			// Switches only when the peripheral is not already in mode 5; a failed switch ends the
			// call as `SP_INACTIVE_PERIPHERAL` before any IO.
			if ((gSetup.getModeCode() != 5)
					&& (gSetup.changeMode(5, outputStream, inputStream) != Setup.SUCCESS)) {
				returnCode = SP_INACTIVE_PERIPHERAL;
				return rBuffer;
			}

			try {
				responseTimeout = timeout;
				responseTimedOut = false;
				dataAvailable = false;

				outputStream.flush();
				SystemClock.sleep(50);

				startResponseTimer();

				{
					// A second timer bounds the whole call, not just the wait for the first byte.
					// When it fires it sets completeTimedOut, which stops the read loop below with
					// SP_PARTIAL_DATA_RECEIVED. It also calls cancelResponseTimer, whose setting
					// of dataAvailable releases the wait loop; before the first byte it sets
					// responseTimedOut too, so that wait ends in SP_TIME_OUT.
					startCompleteTimer(timeout, " bReadBinaryData ");

					while (true) {

						if (help)
							Log.e(TAG, "I am wating for input - Rcv : "
									+ responseTimedOut + ", Avi : " + dataAvailable);

						// Both timers are stopped before `returnCode` is set, so an exception
						// inside a cancel cannot leave `SP_FAILED`; the peripheral then goes back
						// to mode 1.
						if (responseTimedOut) {
							cancelResponseTimer();
							cancelCompleteTimer();

							returnCode = SP_TIME_OUT;

							if ((gSetup.getModeCode() != 1)
									&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
								returnCode = SP_INACTIVE_PERIPHERAL;
								return null;
							}

							return null;
						}

						SystemClock.sleep(50);

						if (dataAvailable)
							break;

					}
				}

				// The wait may have ended through the complete timer, which also sets
				// `dataAvailable`; `responseTimedOut` below tells that case apart.
				cancelResponseTimer();

				if (responseTimedOut) {

					cancelResponseTimer();
					cancelCompleteTimer();
					returnCode = SP_TIME_OUT;

					if ((gSetup.getModeCode() != 1)
							&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
						returnCode = SP_INACTIVE_PERIPHERAL;
					}

					return null;
				}

				try {

					// Fixed at the requested length, so when fewer bytes arrive, the positions
					// past the copied ones stay zero. For example, length 8 with 5 bytes read
					// before the complete timer fires returns an 8-byte array and
					// `SP_PARTIAL_DATA_RECEIVED`.
					rBuffer = new byte[length];

					int avilable = 0;
					int recvd = 0;
					int noOfBytes = 0;
					int readBytes = 0;

					ByteBuffer byteBufferLocal = new ByteBuffer();

					while (readBytes < length) {

						avilable = inputStream.available();

						if (help)
							Log.d(TAG, "> Reading...... " + avilable);

						// Checked before the stream, so an expired call stops even while bytes
						// keep arriving.
						if (completeTimedOut) {

							cancelCompleteTimer();

							returnCode = SP_PARTIAL_DATA_RECEIVED;

							if (help)
								Log.d(TAG, "> Incomplete data received "
										+ recvd);

							break;
						}

						if (avilable == 0) {

							SystemClock.sleep(30);

							if (help)

								Log.d(TAG,
										"> Continuing as NO DATA Available "
												+ avilable);

							continue;
						}

						// Requests only the bytes still missing, so the reads never ask for more
						// than `length` in total; for example, length 10 after 4 read makes a
						// 6-byte request.
						byte[] tbuff = new byte[length - readBytes];

						noOfBytes = inputStream.read(tbuff);

						recvd += noOfBytes;

						byteBufferLocal.appendBytes(tbuff, noOfBytes);

						if (noOfBytes > 0)
							readBytes += noOfBytes;

						SystemClock.sleep(30);

						if (help)
							Log.i(TAG, ">>> Expected  : "
									+ length + ", Read Now : " + noOfBytes);

						if (help)
							Log.d(TAG, ">>> ReadSoFar : "
									+ recvd + ", Read Again.......? "
									+ (length - readBytes));

					}

					cancelCompleteTimer();

					{
						byte[] inputBuffer = byteBufferLocal
								.getBuffer();

						// `length` is reused as the copy count and capped at `rBuffer`'s size, so
						// `arraycopy` stays in bounds.
						length = inputBuffer.length;

						if (length > rBuffer.length)

							length = rBuffer.length;

						System.arraycopy(inputBuffer, 0, rBuffer, 0,
								length);

						if (help)
							Log.d(TAG,
									"> Total Response : "
											+ HexString.bufferToHex(
													rBuffer, 0, length));

						if ((gSetup.getModeCode() != 1)
								&& (gSetup.changeMode(1, outputStream,
										inputStream) != Setup.SUCCESS)) {
							returnCode = SP_INACTIVE_PERIPHERAL;
							return null;
						}

						// Keeps the partial-data code set in the loop; otherwise the call
						// succeeded, overwriting any `SP_FAILED` left by a cancel.
						if (returnCode != SP_PARTIAL_DATA_RECEIVED)
							returnCode = SP_SUCCESS;
					}

				} catch (Exception e) {

					if (help)
						Log.d(TAG, " bReadBinary SP1 Exception generated");

					e.printStackTrace();

					// A timeout code set by a timer thread survives the exception, and the
					// peripheral is still switched back to mode 1.
					if (returnCode != SP_TIME_OUT)

						returnCode = SP_FAILED;

					if ((gSetup.getModeCode() != 1)
							&& (gSetup.changeMode(1, outputStream,
									inputStream) != Setup.SUCCESS)) {
						returnCode = SP_INACTIVE_PERIPHERAL;
					}

					return null;
				}

			} catch (Exception e) {

				if (help)
					Log.d(TAG, " bReadBinary SP1 Exception generated");

				e.printStackTrace();

				if (returnCode != SP_TIME_OUT)

					returnCode = SP_FAILED;

				if ((gSetup.getModeCode() != 1)
						&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
					returnCode = SP_INACTIVE_PERIPHERAL;
				}

				return null;
			}

			return rBuffer;
		}
	}

	/**
	 * Sends the data and read data in byte array format
	 * 
	 * @param timeout
	 *            for which the function call has to be blocked for
	 * @param sCmd
	 *            the command to be send to the peripheral
	 * @param length
	 *            the data expected in byte array format
	 * @return the data in byte array format
	 */
	public byte[] bSendReceiveBinaryData(long timeout, byte[] sCmd, int length) {

		// Works like `bReadBinaryData`, but writes `sCmd` right after the flush and only then, 50
		// ms later, starts both timers, so the timeout counts from after the write. Its wait loop
		// polls every 100 ms.
		byte[] rBuffer = null;
		if (!gSetup.isFullActivated()) {
			returnCode = SP_DEMO_VERSION;
			return rBuffer;
		} else {
			if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

				reinitStreams();

			}

			int err_code = SP_SUCCESS;

			err_code = verifyDevice();

			if (err_code != SP_SUCCESS) {
				returnCode = err_code;
				return rBuffer;
			}

			if (inputStream == null || outputStream == null) {

				returnCode = SP_FAILED;
				return rBuffer;
			}

			if (timeout < 1) {
				returnCode = SP_PARAM_ERROR;
				return rBuffer;
			}

			// A null or empty command is a parameter error, caught before the peripheral is
			// switched.
			if (sCmd == null || sCmd.length == 0) {
				returnCode = SP_PARAM_ERROR;
				return rBuffer;
			}

			if ((gSetup.getModeCode() != 5)
					&& (gSetup.changeMode(5, outputStream, inputStream) != Setup.SUCCESS)) {
				returnCode = SP_INACTIVE_PERIPHERAL;
				return rBuffer;
			}

			responseTimeout = timeout;

			responseTimedOut = false;

			dataAvailable = false;

			try {
				outputStream.flush();

				outputStream.write(sCmd);

				SystemClock.sleep(50);

				startResponseTimer();

				{
					// The label is only used in the log line.
					startCompleteTimer(timeout, " bReadBinaryData ");

					while (true) {

						if (help)
							Log.e(TAG, "I am wating for input - Rcv : "
									+ responseTimedOut + ", Avi : " + dataAvailable);

						if (responseTimedOut == true) {

							cancelResponseTimer();
							cancelCompleteTimer();

							returnCode = SP_TIME_OUT;

							return null;
						}

						SystemClock.sleep(100);

						if (dataAvailable)
							break;

					}
				}

				cancelResponseTimer();

				if (responseTimedOut) {

					cancelResponseTimer();
					cancelCompleteTimer();

					returnCode = SP_TIME_OUT;

					return null;
				}

				// From here, gathering, capping and copying match `bReadBinaryData`, including the
				// zero tail on partial data.
				rBuffer = new byte[length];

				int avilable = 0;
				int recvd = 0;
				int noOfBytes = 0;
				int readBytes = 0;

				ByteBuffer byteBufferLocal = new ByteBuffer();

				while (readBytes < length) {

					avilable = inputStream.available();

					if (help)
						Log.d(TAG, "> Reading...... " + avilable);

					if (completeTimedOut) {

						cancelCompleteTimer();

						returnCode = SP_PARTIAL_DATA_RECEIVED;

						if (help)
							Log.d(TAG, "> Incomplete data received "
									+ recvd);

						break;
					}

					if (avilable == 0) {

						SystemClock.sleep(30);

						if (help)

							Log.d(TAG,
									"> Continuing as NO DATA Available "
											+ avilable);

						continue;
					}

					byte[] tbuff = new byte[length - readBytes];

					noOfBytes = inputStream.read(tbuff);

					recvd += noOfBytes;

					byteBufferLocal.appendBytes(tbuff, noOfBytes);

					if (noOfBytes > 0)
						readBytes += noOfBytes;

					SystemClock.sleep(30);

					if (help)
						Log.i(TAG, ">>> Expected  : "
								+ length + ", Read Now : " + noOfBytes);

					if (help)
						Log.d(TAG, ">>> ReadSoFar : "
								+ recvd + ", Read Again.......? "
								+ (length - readBytes));

				}

				cancelCompleteTimer();

				{
					byte[] inputBuffer = byteBufferLocal
							.getBuffer();

					length = inputBuffer.length;

					if (length > rBuffer.length)

						length = rBuffer.length;

					System.arraycopy(inputBuffer, 0, rBuffer, 0,
							length);

					if (help)
						Log.d(TAG,
								"> Total Response : "
										+ HexString.bufferToHex(
												rBuffer, 0, length));

					if ((gSetup.getModeCode() != 1)
							&& (gSetup.changeMode(1, outputStream,
									inputStream) != Setup.SUCCESS)) {
						returnCode = SP_INACTIVE_PERIPHERAL;
						return null;
					}

					if (returnCode != SP_PARTIAL_DATA_RECEIVED)
						returnCode = SP_SUCCESS;
				}

			} catch (Exception e) {

				if (help)
					Log.d(TAG, " bReadBinary SP1 Exception generated");

				e.printStackTrace();

				if (returnCode != SP_TIME_OUT)

					returnCode = SP_FAILED;

				if ((gSetup.getModeCode() != 1)
						&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
					returnCode = SP_INACTIVE_PERIPHERAL;
				}

				return null;
			}

			return rBuffer;
		}
	}

	/**
	 * sends the data to the peripheral
	 * 
	 * @param sCmd
	 *            calling in byte array format
	 */
	public void vSendData(String sCmd) {

		// Sends `sCmd`, a hex text, as raw bytes. After the checks and the mode-5 switch, it
		// decodes the text with `HexString.hexToBuffer`, writes it, and switches back to mode 1
		// without reading a reply.
		if (!gSetup.isFullActivated()) {
			returnCode = SP_DEMO_VERSION;
		} else {
			if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

				reinitStreams();

			}

			int err_code = SP_SUCCESS;

			err_code = verifyDevice();

			if (err_code != SP_SUCCESS) {
				returnCode = err_code;
				return;
			}

			// Unlike the reads, a null command gives `SP_FAILED` and an empty one
			// `SP_PARAM_ERROR`.
			if (inputStream == null || outputStream == null || sCmd == null) {

				returnCode = SP_FAILED;
				return;

			}

			if (sCmd.length() == 0) {

				returnCode = SP_PARAM_ERROR;
				return;
			}

			if ((gSetup.getModeCode() != 5)
					&& (gSetup.changeMode(5, outputStream, inputStream) != Setup.SUCCESS)) {
				returnCode = SP_INACTIVE_PERIPHERAL;
				return;
			}

			byte[] command = null;

			try {
				// A `NumberFormatException` from decoding is a parameter error, and the mode-1
				// switch still runs before returning.
				command = HexString.hexToBuffer(sCmd);

			} catch (NumberFormatException e) {

				e.printStackTrace();

				returnCode = SP_PARAM_ERROR;

				if ((gSetup.getModeCode() != 1)
						&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
					returnCode = SP_INACTIVE_PERIPHERAL;
				}

				return;
			}

			try {
				// refresh the output stream
				outputStream.flush();

				// Writing the command to the output stream
				outputStream.write(command);

				// `SP_SUCCESS` is set only after the switch back works, so a command already
				// written can still end as `SP_INACTIVE_PERIPHERAL`.
				if ((gSetup.getModeCode() != 1)
						&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {
					returnCode = SP_INACTIVE_PERIPHERAL;
				} else {

					returnCode = SP_SUCCESS;

					if (help)
						Log.d("Send Data", " cmd" + HexString.bufferToHex(command));
				}

			} catch (IOException e) {
				returnCode = SP_FAILED;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the bar code as string
	 * 
	 * @param response_timeout
	 *            for which the call has to be blocked
	 * @return the bar string
	 */
	public String stScanBarCode(long response_timeout) {

		// Waits up to `response_timeout` ms for the first byte, then 500 ms more, and reads once
		// into 100 bytes. The bytes become text through a hex round trip (`bufferToHex`, then
		// `hexToString`). There is no complete timer, so only what that single read returns is
		// used.
		String rBuffer = null;

		if (!gSetup.isFullActivated()) {
			returnCode = SP_DEMO_VERSION;
			return rBuffer;
		} else {
			if ((gSetup.isAllFeaturesEnabled() && gSetup.isFeatureNine())) {

				reinitStreams();

			}

			int err_code = SP_SUCCESS;

			err_code = verifyDevice();

			if (err_code != SP_SUCCESS) {
				returnCode = err_code;
				return rBuffer;
			}

			if (inputStream == null || outputStream == null) {

				returnCode = SP_FAILED;
				return rBuffer;
			}

			if (response_timeout < 1) {
				returnCode = SP_PARAM_ERROR;
				return rBuffer;
			}

			if ((gSetup.getModeCode() != 5)
					&& (gSetup.changeMode(5, outputStream, inputStream) != Setup.SUCCESS)) {
				returnCode = SP_INACTIVE_PERIPHERAL;
				return rBuffer;
			}

			responseTimeout = response_timeout;

			responseTimedOut = false;

			dataAvailable = false;

			byte[] buff = new byte[100];

			try {
				// refresh the output stream
				outputStream.flush();

				SystemClock.sleep(50);

				startResponseTimer();

				while (true) {
					if (help)
						Log.e(TAG, "I am wating for input - Rcv : "
								+ responseTimedOut + ", Avi : " + dataAvailable);

					// Each exit here, timeout or success, puts the peripheral back into mode 1
					// before returning.
					if (responseTimedOut == true) {
						cancelResponseTimer();

						returnCode = SP_TIME_OUT;

						if ((gSetup.getModeCode() != 1)
								&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS))
							returnCode = SP_INACTIVE_PERIPHERAL;

						return rBuffer;
					}

					SystemClock.sleep(100);

					if (dataAvailable) {

						cancelResponseTimer();

						// `dataAvailable` can come from a timeout path, so this decides whether to
						// read.
						if (responseTimedOut) {

							cancelResponseTimer();

							returnCode = SP_TIME_OUT;

							if ((gSetup.getModeCode() != 1)
									&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS))
								returnCode = SP_INACTIVE_PERIPHERAL;

							return rBuffer;
						}

						SystemClock.sleep(500);

						int len = inputStream.read(buff);

						if (help)
							Log.d("New Data", " Current read data length: " + len);

						String buffhex = HexString.bufferToHex(buff);

						String barCode = HexString.hexToString(buffhex);

						if ((gSetup.getModeCode() != 1)
								&& (gSetup.changeMode(1, outputStream, inputStream) != Setup.SUCCESS)) {

							returnCode = SP_INACTIVE_PERIPHERAL;
							return rBuffer;
						}

						returnCode = SP_SUCCESS;

						// `trim` removes leading and trailing characters at or below U+0020.
						rBuffer = barCode.trim();

						break;
					}
				}

			} catch (Exception e) {

				if (help)
					Log.d("Exception", "generated");
				e.printStackTrace();

				if (returnCode != SP_TIME_OUT)
					returnCode = SP_FAILED;
			}

			return rBuffer;
		}
	}
}
