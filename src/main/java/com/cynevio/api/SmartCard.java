package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {

	//STATUS CONSTANTS COMMON TO BOTH PRIMARY AND SECONDARY

	/**
	 * Operation Successful
	 */
	public static final int SC_SUCCESS = 0;

	/**
	 * Generic failure status
	 */
	public static final int SC_FAILURE = -3;

	/**
	 * Passed Invalid Parameter
	 */
	public static final int PARAM_ERROR = -2;

	/**
	 * No card inserted in the reader
	 */
	public static final int SC_NOT_INSERTED = -2027;

	/**
	 * The selected reader is not enabled
	 */
	public static final int SC_INACTIVE_PERIPHERAL = -52;

	/**
	 * Lc length exceeded (command data longer than 249 bytes)
	 */
	public static final int SC_Lc_Length_EXCEEDED = -13;
	
	public static final int SC_ISO_MODE = 21;
	public static final int SC_EMV_MODE = 22;
	public static final int NOT_IN_SMARTCARD_MODE = -5;

	// Protocol control bytes of the primary reader; the PCB toggles between 0x00 and 0x40.
	private byte primaryPcb = 0;
	private byte primaryPcbInit = (byte) 0x42;

	// Protocol control bytes of the secondary reader.
	private byte secondaryPcb = 0;
	private byte secondaryPcbInit = (byte) 0x42;

	private volatile boolean flushDone = false;
	private Timer flushTimer;
	private TimerTask flushTask;
	/**
	 * One per instance, so cancelTimeout cancels only this instance's timer.
	 */
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	String name;
	private InputStream cardIn;
	private long flushDelayMs = 300;
	private OutputStream cardOut;
	private long responseTimeout = 5000;
	public static final int READ_TIME_OUT = -1;

	private boolean primaryMode, secondaryMode, reselectPending;
	private JunkFlushThread junkFlusher;
	private Setup gSetup;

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
	private static final String PARAM_ERROR_KEY = "SMARTCARD_PARAM_ERROR";
	private static final byte INS_SELECT_FILE = (byte) 0xA4;
	private static final byte INS_CREATE_FILE = (byte) 0xE0;
	private static final byte INS_DELETE_FILE = (byte) 0xE4;
	private static final byte INS_ACTIVATE_FILE = (byte) 0x44;
	private static final byte INS_DEACTIVATE_FILE = (byte) 0x04;
	private static final byte INS_READ_BINARY = (byte) 0xB0;
	private static final byte INS_WRITE_BINARY = (byte) 0xD0;
	private static final byte INS_UPDATE_BINARY = (byte) 0xD6;
	private static final byte INS_ERASE_BINARY = (byte) 0x0E;
	private static final byte INS_READ_RECORD = (byte) 0xB2;
	private static final byte INS_WRITE_RECORD = (byte) 0xD2;
	private static final byte INS_UPDATE_RECORD = (byte) 0xDC;
	private static final byte INS_APPEND_RECORD = (byte) 0xE2;

	private static final String TAG = "Prowess SDK 2.5.4Smartcard";
	public static final int SC_DEMO_VERSION = -51;
	public static final int SC_ILLEGAL_LIBRARY = -50;
	public static final int SC_INVALID_DEVICE_ID = -53;

	public static final int SC_CURRENT_FILE = 0x01;
	public static final int SC_DEDICATED_FILE_NAME = 0x02;
	public static final int SC_DEDICATED_FILE_ID = 0x03;
	public static final int SC_ELEMENTARY_FILE_ID = 0x04;

	public static final int SC_MASTER_FILE = 0x01;

	public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
	public static final int SC_INSERTED_AND_POWERED = -12;

	/**
	 * The value is copied from Setup.help once, when the class is initialized. Later changes to
	 * Setup.help do not affect logging here.
	 */
	private static volatile boolean help = Setup.help;// Make false if state not to be shown.

	public static final int SC_PrimarySCReader = -32;
	public static final int SC_SecondarySCReader = -33;

	public SmartCard(Setup setup, OutputStream out, InputStream in) throws Exception {

		// All three arguments are required, and any null throws at once.
		if (setup != null && out != null && in != null) {

			cardIn = in;
			cardOut = out;
			gSetup = setup;
			primaryMode = true;
			// The object starts on the primary reader with a mode switch pending, so the first
			// command negotiates.
			reselectPending = true;
			secondaryMode = false;

		} else {

			throw new Exception("Null Parameters");
		}
	}

	/**
	 * Description: Reset all protocol control byte to their initial conditions.
	 */
	private void resetPcbState( ) {

		primaryPcb = 0;
		primaryPcbInit = (byte) 0x42;
		secondaryPcb = 0;
		secondaryPcbInit = (byte) 0x42;
	}

	/**
	 * Switches the device into the smartcard mode of the selected reader.
	 *
	 * @return 0 on success, -52 if no reader is selected, -3 on failure
	 */
	private int negotiateProtocol( ) {

		int status = 0;

		int mode = 0;

		if (primaryMode == true) {

			mode = 3;

		} else if (secondaryMode == true) {

			mode = 4;

		} else {

			return SC_INACTIVE_PERIPHERAL;
		}

		// Mode 3 is requested for the primary reader and 4 for the secondary. The public commands
		// compare getModeCode() with these same values.
		int modeStatus = gSetup.changeMode(mode, cardOut, cardIn);

		// Only a result of 10 counts as success. reselectPending is cleared only then, so a failed
		// switch is retried on the next command.
		if (modeStatus == Setup.SUCCESS) {

			reselectPending = false;

		} else {

			status = SC_FAILURE;
		}

		return status;
	}

	/**
	 * Description: Toggle the primary protocol control byte indicator. This function
	 * toggles the primary protocol control byte indicator, so that the next
	 * provided command has an indicator that alternates accordingly.
	 */
	private void togglePrimaryPcb( ) {

		if (primaryPcb == (byte) 0x00) {

			primaryPcb = (byte) 0x40;

		} else {

			primaryPcb = (byte) 0x00;
		}
	}

	/**
	 * Checks the library licence and the connected device.
	 *
	 * @return 0 if commands may be sent, otherwise an error code
	 */
	private synchronized int checkSetupStatus( ) {

		// This stays -50 (SC_ILLEGAL_LIBRARY) unless the demo flag is set and the license mode is
		// one of the three checked below.
		int status = -50;

		if (gSetup.isDemoActivated()) {

			// The device is reset on every check, so each public command pays for a reset. A
			// result other than 10 is reported as -52.
			if (gSetup.doDeviceReset(cardOut, cardIn) != 10) {

				status = -52;

			} else {

				if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {

					// In device-list mode, a device that was not verified yet is verified now.
					// Failure gives -53 (SC_INVALID_DEVICE_ID).
					if (gSetup.isDeviceVerified()) {

						status = 0;

					} else if (gSetup.verifyDevice(null, cardOut, cardIn) == 10) {

						status = 0;

					} else {

						status = -53;
					}

				} else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {

					status = 0;

				} else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {

					status = 0;
				}
			}
		}

		return status;
	}

	/**
	 * Description: Toggle the secondary protocol control byte indicator. This function
	 * toggles the secondary protocol control byte indicator, so that the next
	 * provided command has an indicator that alternates accordingly.
	 */
	private void toggleSecondaryPcb( ) {

		if (secondaryPcb == (byte) 0x00) {

			secondaryPcb = (byte) 0x40;

		} else {

			secondaryPcb = (byte) 0x00;
		}
	}

	/**
	 * Description: Sets the Primary Protocol Control Byte value to the initial
	 * data.
	 */
	void resetPrimaryPcb( ) {

		primaryPcbInit = (byte) 0x42;
		primaryPcb = (byte) 0x00;
	}

	/**
	 * Description: Sets the Secondary Protocol Control Byte Value to the initial
	 * data.
	 */
	void resetSecondaryPcb( ) {

		secondaryPcbInit = (byte) 0x42;
		secondaryPcb = (byte) 0x00;
	}

	/**
	 * Builds an APDU from its parts and sends it to the card.
	 *
	 * @return number of response bytes, or a negative error code
	 */
	private int sendApdu(byte bCommand,
						 byte bParaP1,
						 byte bParaP2,
						 byte bParaP3,
						 byte[] stUserSendBuffer,
						 byte bLe,
						 OutputStream fOut,
						 InputStream fIn,
						 byte[] stUserRespBuffer) {

		int res = -2;
		String stApdu;
		ByteBuffer dataToSend = new ByteBuffer();
		// CLA is always 0 and the header is CLA, INS, P1, P2. P3 and Le are masked to 0 to 255.
		byte[] stSendBuff = new byte[]{0, bCommand, bParaP1, bParaP2};
		int iParaP3 = bParaP3 & 0xff;
		int iLe = bLe & 0xff;

		if ((fIn != null) && (fOut != null)) {

			if (((iParaP3 < 0) && (iLe < 0))) {

				dataToSend.appendBytes(stSendBuff);

			} else if (((iParaP3 <= 0) && (iLe >= 0))) {

				dataToSend.appendBytes(stSendBuff);
				dataToSend.appendByte(bLe);

			} else if (((iParaP3 > 0) && (iLe < 0))) {

				dataToSend.appendBytes(stSendBuff);
				dataToSend.appendByte(bParaP3);
				dataToSend.appendBytes(stUserSendBuffer);

			} else if (((iParaP3 > 0) && (iLe >= 0))) {

				dataToSend.appendBytes(stSendBuff);
				dataToSend.appendByte(bParaP3);
				dataToSend.appendBytes(stUserSendBuffer);
				dataToSend.appendByte(bLe);

			} else {

				return -2;
			}

			stApdu = HexString.bufferToHex(dataToSend.getBuffer());

			if (SmartCard.help) {

				Log.e(TAG, "APDU Command: <" + stApdu + ">");
			}

			res = transmitApdu(fOut, fIn, stApdu, stUserRespBuffer);
		}

		return res;
	}

	/**
	 * Description: EMV Smart card command to read a data record.
	 *
	 * @param fOut            Application's OutputStream communicating Smartcard Slot
	 * @param fIn             Application's InputStream communicating Smartcard Slot
	 * @param bRecordNo       P1, the record number of the record to be read
	 * @param bRefCtrl        P2, specifies how the command "bRecordNo" is to be interpreted
	 * @param reqDataVarBytes Le, expected length of the response data
	 * @param stDataReceived  the data received
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int readRecord(OutputStream fOut,
						   InputStream fIn,
						   byte bRecordNo,
						   byte bRefCtrl,
						   byte reqDataVarBytes,
						   byte[] stDataReceived){

		int res = -2;
		byte[] stBinaryData = {};

		if ((fIn != null) && (fOut != null)) {

			res = sendApdu(INS_READ_RECORD,
					bRecordNo,
					bRefCtrl,
					(byte) 0,
					stBinaryData,
					reqDataVarBytes,
					fOut,
					fIn,
					stDataReceived);
		}

		return res;
	}

	/**
	 * Description: EMV smart card command to write the binary data to the transparent elementary file.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param iParaP1        P1, Instruction Parameter
	 * @param bParaP2        P2, offset position, Instruction Parameter
	 * @param stDataToWrite  The binary data to be written, in hex
	 * @param stDataReceived The Binary data from Smart Card
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int writeBinary(OutputStream fOut,
							InputStream fIn,
							byte iParaP1,
							byte bParaP2,
							String stDataToWrite,
							byte[] stDataReceived) {

		int iRetVal = -2;
		byte bLen = (byte) 0x00;
		byte[] stBinaryData = {};

		if ((fIn != null) && (fOut != null)) {

			try {

				// Null or empty data sends Lc = 0 with no command data.
				if ((stDataToWrite == null) || (stDataToWrite.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryData = HexString.hexToBuffer(stDataToWrite);

					if (help) {

						Log.d(TAG, "The stBinaryData Length is: " + stBinaryData.length);
					}

					// Command data over 249 bytes is rejected with -13 before anything is sent.
					if (stBinaryData.length > 0xF9) {

						Log.e(TAG, "The Binary Data Length <" + stBinaryData.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}

					bLen = (byte) stBinaryData.length;

					if (help) {

						Log.d(TAG, "The Lc Length is: " + bLen + " : " + String.format("%d - %02X", bLen, bLen));
					}
				}

				// The APDU goes out with Lc = bLen and Le = 0. If a NumberFormatException is
				// thrown during building, the method returns its initial -2.
				iRetVal = sendApdu(INS_WRITE_BINARY, iParaP1, bParaP2, bLen, stBinaryData, (byte) 0x00, fOut, fIn, stDataReceived);

			} catch (NumberFormatException e) {

			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart Card command to delete the addressed file.
	 *
	 * @param fOut                       Application's OutputStream communicating Smartcard Slot
	 * @param fIn                        Application's InputStream communicating Smartcard Slot
	 * @param iParaP1                    one of SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME,
	 *                                   SC_DEDICATED_FILE_ID, SC_ELEMENTARY_FILE_ID
	 * @param stFileOrDirectoryName      Name of the file or directory to be deleted, in hex.
	 * @param stDataReceived             Received data.
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int deleteFile(OutputStream fOut,
						   InputStream fIn,
						   int iParaP1,
						   String stFileOrDirectoryName,
						   byte[] stDataReceived) {

		int res = -2;
		byte[] stFileNameBytes = {};
		byte bLen = (byte) 0x00;

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stFileOrDirectoryName == null) || (stFileOrDirectoryName.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stFileNameBytes = HexString.hexToBuffer(stFileOrDirectoryName);

					bLen = (byte) stFileNameBytes.length;

					if (stFileNameBytes.length > 0xF9) {

						Log.e(TAG, "The fileNameBytes Length <" + stFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				// SC_CURRENT_FILE and SC_DEDICATED_FILE_ID build the same P1/P2 (0x00, 0x04). Any
				// other value returns -2 without sending.
				switch (iParaP1) {

					case SC_CURRENT_FILE:
						res = sendApdu(INS_DELETE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataReceived);
						break;

					case SC_DEDICATED_FILE_NAME:
						res = sendApdu(INS_DELETE_FILE,
								(byte) 0x04,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataReceived);
						break;

					case SC_DEDICATED_FILE_ID:
						res = sendApdu(INS_DELETE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataReceived);
						break;

					case SC_ELEMENTARY_FILE_ID:
						res = sendApdu(INS_DELETE_FILE,
								(byte) 0x02,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataReceived);
						break;

					default:
						res = PARAM_ERROR;
				}

			} catch (NumberFormatException e) {

			}
		}

		return res;
	}

	/**
	 * Description: EMV smart card command to create file.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param stFileDetails  The file details, in hex
	 * @param stDataReceived the response data.
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int createFile(OutputStream fOut,
						   InputStream fIn,
						   String stFileDetails,
						   byte[] stDataReceived){

		int res = -2;
		byte[] stFileDetailsBytes = {};
		byte bLen = (byte) 0x00;

		if ((fIn != null) && (fOut != null)) {

			try {

				// Without file details, CREATE FILE is sent with Lc = 0 and no data.
				if ((stFileDetails != null) && (!stFileDetails.equals(""))) {

					stFileDetailsBytes = HexString.hexToBuffer(stFileDetails);

					bLen = (byte) stFileDetailsBytes.length;

					if (stFileDetailsBytes.length > 0xF9) {

						Log.e(TAG, "The stFileDetails Length <" + stFileDetailsBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				res = sendApdu(INS_CREATE_FILE,
						(byte) 0x00,
						(byte) 0x00,
						bLen,
						stFileDetailsBytes,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {

			}
		}

		return res;
	}

	/**
	 * Powers up the card and copies the answer to reset into the given buffer.
	 *
	 * @param stDataReceived buffer of at least 256 bytes
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int powerUp(OutputStream fOut, InputStream fIn, byte bPowerUpControl, byte[] stDataReceived) {

		int iRetStatus = SC_SUCCESS;
		byte[] stSendCmd;
		byte[] stRecvCmd = new byte[300];

		if (bPowerUpControl == 0x00) {

			// With a zero control byte the command is the single byte 0x12. Otherwise the control
			// byte is appended as a second byte.
			stSendCmd = HexString.hexToBuffer("12");

		} else {

			stSendCmd = HexString.hexToBuffer("12" + String.format("%02X", bPowerUpControl));
		}

		if ((fIn == null) || (fOut == null)) {

			iRetStatus = SC_FAILURE;

		} else if (stDataReceived.length < 0x100) {

			// The caller's buffer must hold at least 256 bytes. This is checked before the card is
			// touched, and a smaller buffer returns -2.
			iRetStatus = PARAM_ERROR;

		} else {

			iRetStatus = 0;

			if ((fIn != null) && (fOut != null)) {

				syncCardMode();

				if (primaryMode == true) {

					stSendCmd = formatPrimaryCmd(stSendCmd);

				} else if (secondaryMode == true) {

					stSendCmd = formatSecondaryCmd(stSendCmd);

				} else {

					return NOT_IN_SMARTCARD_MODE;
				}

				if (help) {

					Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(stSendCmd));
				}

				startTimeout();

				int replyLen = transmit(stSendCmd, (byte) 2, fOut, fIn, stRecvCmd);

				cancelTimeout();

				if (replyLen < 5) {

					iRetStatus = SC_FAILURE;

					if (lastError == 6) {

						iRetStatus = READ_TIME_OUT;
					}

				} else {

					if (help) {

						Log.d(TAG, "PowerUp Respose is: " + stRecvCmd.length + "\n" + HexString.bufferToHex(stRecvCmd, 0, replyLen));
					}

					iRetStatus = statusToError(stRecvCmd[3]);

					if (stRecvCmd[3] == 0x00) {

						if (help) {

							Log.d(TAG, "> Power UP 00 Received");
						}

						// On status 0, the ATR is copied from the fifth reply byte on, and the
						// trailing byte is dropped. The result is the ATR length.
						System.arraycopy(stRecvCmd, 4, stDataReceived, 0, replyLen - 5);

						iRetStatus = replyLen - 5;

					} else if (stRecvCmd[3] != 0x00 && replyLen == 5) {

						if (help) {

							Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
						}

						// A 5-byte reply with a non-zero status carries no ATR. Only the status
						// byte is copied to the buffer, and the method returns the error code from
						// statusToError.
						replyLen -= 4;

						System.arraycopy(stRecvCmd, 3, stDataReceived, 0, replyLen);

					} else if (stRecvCmd[3] != 0x00) {

						if (help) {

							Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
						}

						// A longer reply with a non-zero status is copied from the status byte
						// onward. A positive count is returned, so the status byte sits at index 0
						// of the buffer.
						System.arraycopy(stRecvCmd, 3, stDataReceived, 0, replyLen - 4);

						iRetStatus = replyLen - 4;

					} else {

						iRetStatus = SC_FAILURE;
					}
				}

			} else {

				iRetStatus = SC_FAILURE;
			}
		}
		return iRetStatus;
	}

	/**
	 * Description: EMV Smart Card Command to activate the file / directory.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param iParaP1        one of SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME,
	 *                       SC_DEDICATED_FILE_ID, SC_ELEMENTARY_FILE_ID
	 * @param stFileName     The file name, in hex
	 * @param stDataToRecv   The Received data.
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int activateFile(OutputStream fOut,
							 InputStream fIn,
							 int iParaP1,
							 String stFileName,
							 byte[] stDataToRecv) {

		int res = -2;
		byte[] stActivateFileNameBytes = {};
		byte bLen = (byte) 0x00;

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stFileName == null) || (stFileName.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stActivateFileNameBytes = HexString.hexToBuffer(stFileName);

					bLen = (byte) stActivateFileNameBytes.length;

					if (stActivateFileNameBytes.length > 0xF9) {

						Log.e(TAG, "The fileNameBytes Length <" + stActivateFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				// Same P1/P2 mapping as selectFile: the current file and a dedicated file ID share
				// 0x00, 0x04.
				switch (iParaP1) {

					case SC_CURRENT_FILE:
						res = sendApdu(INS_ACTIVATE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stActivateFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataToRecv);
						break;

					case SC_DEDICATED_FILE_NAME:
						res = sendApdu(INS_ACTIVATE_FILE,
								(byte) 0x04,
								(byte) 0x04,
								bLen,
								stActivateFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataToRecv);
						break;

					case SC_DEDICATED_FILE_ID:
						res = sendApdu(INS_ACTIVATE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stActivateFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataToRecv);
						break;

					case SC_ELEMENTARY_FILE_ID:
						res = sendApdu(INS_ACTIVATE_FILE,
								(byte) 0x02,
								(byte) 0x04,
								bLen,
								stActivateFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataToRecv);
						break;

					default:
						res = PARAM_ERROR;
				}

			} catch (NumberFormatException e) {

			}
		}

		return res;
	}

	/**
	 * Description: EMV smart card command to read the binary data of a transparent
	 * elementary file.
	 *
	 * @param fOut                    Application's OutputStream communicating Smartcard Slot
	 * @param fIn                     Application's InputStream communicating Smartcard Slot
	 * @param bIsSFI                  if true, the high bit of P1 is set (short file identifier)
	 * @param bParaP1                 P1
	 * @param bParaP2                 P2
	 * @param bNumberOfBytesReqToRead size of data required to read from Smart Card.
	 * @param stDataReceived          Data Received from Smart Card
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int readBinary(OutputStream fOut,
						   InputStream fIn,
						   boolean bIsSFI,
						   byte bParaP1,
						   byte bParaP2,
						   byte bNumberOfBytesReqToRead,
						   byte[] stDataReceived) {

		int res = -2;
		byte[] stBinaryData = {};

		if ((fIn != null) && (fOut != null)) {

			if (bIsSFI == true) {

				// Byte arithmetic flips the high bit: 0x05 becomes 0x85, but 0x85 becomes 0x05.
				// The caller must pass P1 with the high bit clear.
				bParaP1 = (byte) (bParaP1 - 0x80);
			}

			res = sendApdu(INS_READ_BINARY,
					bParaP1,
					bParaP2,
					(byte) 0,
					stBinaryData,
					bNumberOfBytesReqToRead,
					fOut,
					fIn,
					stDataReceived);

		} else {

			res = -2;
		}

		return res;
	}

	/**
	 * Description: EMV smart card command to update the data of a transparent
	 * elementary file.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param bIsSFI         if true, the high bit of P1 is set (short file identifier)
	 * @param iParaP1        P1
	 * @param bParaP2        offset position, Instruction Parameter
	 * @param stDataToUpdate the binary data which is to be written, in hex
	 * @param stDataReceived Binary data received from Smart Card
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int updateBinary(OutputStream fOut,
							 InputStream fIn,
							 boolean bIsSFI,
							 byte iParaP1,
							 byte bParaP2,
							 String stDataToUpdate,
							 byte[] stDataReceived) {

		int iRetVal = -2;
		byte bLen = (byte) 0x00;
		byte[] stBinaryData = {};

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stDataToUpdate == null) || (stDataToUpdate.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryData = HexString.hexToBuffer(stDataToUpdate);

					bLen = (byte) stBinaryData.length;

					if (stBinaryData.length > 0xF9) {

						Log.e(TAG, "The stBinaryData Length <" + stBinaryData.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				if (bIsSFI == true) {

					// Same high-bit flip as in readBinary: a P1 below 0x80 gains the bit, and one
					// at or above 0x80 loses it.
					iParaP1 = (byte) (iParaP1 - 0x80);
				}

				iRetVal = sendApdu(INS_UPDATE_BINARY,
						iParaP1,
						bParaP2,
						bLen,
						stBinaryData,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {
			}

		} else {

			iRetVal = -2;
		}

		return iRetVal;
	}

	/**
	 * Sends a framed command to the reader and reads its reply.
	 *
	 * @param cmd      The command which is to be executed
	 * @param respLen  if greater than zero, the response is read into respBuff
	 * @param fOut     Peripheral Stream over which the command writes
	 * @param fIn      Peripheral Stream over which the command reads
	 * @param respBuff buffer for the response
	 * @return number of bytes read, -1 on timeout
	 */
	private int transmit(byte[] cmd, byte respLen, OutputStream fOut, InputStream fIn, byte[] respBuff) {

		int cmdRespLen = 0;

		timedOut = false;
		lastError = 0;

		if ((fIn != null) && (fOut != null)) {

			try {

				// Unread bytes from an earlier exchange are drained first. Otherwise they would be
				// read back as this command's reply.
				flushJunkData();

				fOut.flush();

				// Added for sleep between the buffer flush and actual command transmission to card

				SystemClock.sleep(50);
				fOut.write(cmd);
				SystemClock.sleep(200);

				if (help) {

					Log.d(TAG, "Sent Data:" + HexString.bufferToHex(cmd));
				}

				// Locks the same stream object that JunkFlushThread locks while polling. By this
				// point flushJunkData has returned, so the flusher no longer competes for the
				// reply.
				synchronized (fIn) {

					// Busy-waits until the input has bytes or the timeout task sets timedOut.
					// Nothing else ends this loop, so every caller must call startTimeout() first.
					// Without it, a reader that never answers blocks the calling thread for good.
					while (true) {

						if (timedOut) {

							if (help) {

								Log.d(TAG, "Timeout Occourred");
							}

							// A lastError of 6 is the timeout marker. Callers test it after a
							// non-positive result to return READ_TIME_OUT (-1) instead of -3.
							lastError = 6;

							return READ_TIME_OUT;
						}

						if (fIn.available() <= 0) {

							continue;
						}

						if (respLen > 0) {

							// Only the first byte is seen as ready here. The 500 ms pause lets the
							// rest of the reply arrive, because a single read() follows and
							// nothing reads again.
							SystemClock.sleep(500);

							cmdRespLen = fIn.read(respBuff);
						}

						break;
					}
				}

			} catch (Exception e) {

				if (help) {

					Log.d(TAG, "Send Exception generated");
				}

				// A timeout that surfaces as an exception maps to -2, and any other exception to
				// 0. Callers treat both as "no reply".
				cmdRespLen = lastError == 6 ? -2 : 0;
			}
		}

		return cmdRespLen;
	}


	/**
	 * Description: Smartcard Command sending flow of Raw Bytes
	 *
	 * @param fOut        Application's OutputStream communicating Smartcard Slot
	 * @param fIn         Application's InputStream communicating Smartcard Slot
	 * @param stByteFlow  Raw command bytes, in hex
	 * @param stRecvBytes Data Received from Smart Card, at least 260 bytes
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int transmitRaw(OutputStream fOut,
							InputStream fIn,
							String stByteFlow,
							byte[] stRecvBytes) {

		int iStatus = -2;
		byte[] ipBuff = HexString.hexToBuffer(stByteFlow);
		byte[] stSendBuff;
		byte[] stRespBytes = new byte[300];
		int replyLen = 0;

		if (help) {

			Log.d(TAG, "b " + primaryMode);
		}

		if (help) {

			Log.d(TAG, "b " + HexString.bufferToHex(ipBuff));
		}

		syncCardMode();

		if (primaryMode == true) {

			stSendBuff = formatPrimaryCmd(ipBuff);

		} else if (secondaryMode == true) {

			stSendBuff = formatSecondaryCmd(ipBuff);

		} else {

			return iStatus;
		}

		if (help) {

			Log.d(TAG, "b " + HexString.bufferToHex(stSendBuff));
		}

		// Raw commands get no 0x15 prefix, and the reply buffer must hold at least 260 bytes. If
		// either check fails, the method returns -2.
		if (fIn != null && fOut != null && stRecvBytes.length >= 260) {

			if (help) {

				Log.d(TAG, "d " + stSendBuff);
			}

			SystemClock.sleep(200);

			try {

				startTimeout();

				replyLen = transmit(stSendBuff, (byte) 7, fOut, fIn, stRespBytes);

				cancelTimeout();

			} catch (Exception e) {

				if (lastError == 6) {

					return READ_TIME_OUT;
				}
			}

			if (replyLen < 5) {

				iStatus = -1;

			} else {

				if (help) {

					Log.d(TAG, "Respose is: " + stRespBytes.length + "\n" + HexString.bufferToHex(stRespBytes, 0, replyLen));
				}

				iStatus = statusToError(stRespBytes[3]);

				if (stRespBytes[3] == 0x00) {

					System.arraycopy(stRespBytes, 4, stRecvBytes, 0, replyLen - 5);

					iStatus = replyLen - 5;

				} else if ((stRespBytes[3] == 0xffffffe7) && (stRespBytes[4] == 0x61)) {

					// The reply byte is promoted to int before the compare, so 0xffffffe7 is the
					// same test as (byte) 0xE7.
					SystemClock.sleep(200);

					//Ruccurse Get Response Here

					String stLeByte = "FF";

					try {

						stLeByte = HexString.bufferToHex(stRespBytes, 5, 1);

						if (SmartCard.help) {

							Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + stLeByte + ">");
						}

					} catch (Exception e1) {

						Log.e(TAG, "> Idea didnt work");

						e1.printStackTrace();
					}

					byte[] retBytes = new byte[300];

					// The GET RESPONSE result replaces the data in stRecvBytes, and its count
					// becomes the return value.
					iStatus = transmitApdu(fOut, fIn, "00C00000" + stLeByte, retBytes);

					if (iStatus > 0) {

						System.arraycopy(retBytes, 0, stRecvBytes, 0, iStatus);

						if (help == true) {

							Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(stRecvBytes, 0, iStatus));
						}

					} else {

						if (help == true) {

							Log.d(TAG, "> Ruccursed Failed : " + iStatus);
						}
					}

				} else if (stRespBytes[3] != 0x00) {

					replyLen = replyLen - 5;

					System.arraycopy(stRespBytes, 4, stRecvBytes, 0, replyLen);

				} else {

					iStatus = SC_FAILURE;
				}
			}
		}

		return iStatus;

	}

	/**
	 * Description: Sends an APDU, given in hex, to the selected card reader.
	 *
	 * @param fOut        Application's OutputStream communicating Smartcard Slot
	 * @param fIn         Application's InputStream communicating Smartcard Slot
	 * @param stApdu      The APDU, in hex
	 * @param stRecvBytes Data Received from Smart Card, at least 256 bytes
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int transmitApdu(OutputStream fOut,
							 InputStream fIn,
							 String stApdu,
							 byte[] stRecvBytes) {

		int iStatus = -2;
		// Each APDU is sent with a one-byte 0x15 prefix. The header, Lc, data, Le and this prefix
		// must fit in 255 bytes.
		byte[] ipBuff = HexString.hexToBuffer("15" + stApdu);
		byte[] stSendBuff;
		int replyLen = 0;

		// An over-length APDU or a reply buffer under 256 bytes is rejected before the PCB is
		// touched, so the sequence stays intact.
		if (ipBuff.length > 255) {

			Log.e(TAG, "The stBinaryData Length <" + ipBuff.length + "> Exceeded 249(0xF9)+6 bytes ");

			iStatus = SC_Lc_Length_EXCEEDED;

		} else if (stRecvBytes.length >= 256) {

			byte[] stRespBytes = new byte[300];

			syncCardMode();

			if (primaryMode == true) {

				stSendBuff = formatPrimaryCmd(ipBuff);

			} else if (secondaryMode == true) {

				stSendBuff = formatSecondaryCmd(ipBuff);

			} else {

				return iStatus;
			}

			// The caller's buffer must hold at least 256 bytes. Otherwise nothing is sent, and the
			// method returns -2.
			if (fIn != null && fOut != null && stRecvBytes.length >= 256) {

				SystemClock.sleep(200);

				try {

					startTimeout();

					replyLen = transmit(stSendBuff, (byte) 7, fOut, fIn, stRespBytes);

					cancelTimeout();

				} catch (Exception e) {

					if (lastError == 6) {

						return READ_TIME_OUT;
					}
				}

				if (replyLen < 5) {

					iStatus = -1;

				} else {

					if (help) {

						Log.d(TAG, "Respose is: " + stRespBytes.length + "\n" + HexString.bufferToHex(stRespBytes, 0, replyLen));
					}

					iStatus = statusToError(stRespBytes[3]);

					if (stRespBytes[3] == 0x00) {

						// The data starts after the four leading reply bytes and excludes the
						// final byte. A 12-byte reply therefore yields 7 data bytes.
						System.arraycopy(stRespBytes, 4, stRecvBytes, 0, replyLen - 5);

						iStatus = replyLen - 5;

					} else if ((stRespBytes[3] == (byte) 0xE7) && (stRespBytes[4] == 0x61)) {

						// A reader status of 0xE7 followed by 0x61 means the card holds more data.
						// The method sends GET RESPONSE (00 C0 00 00 Le) and takes Le from byte 5
						// of the reply. If it sees another 0x61, it recurses again. Only the data
						// from the last round is left in stRecvBytes.
						SystemClock.sleep(200);

						// Fetch the remaining response with GET RESPONSE
						String stLeByte = "FF";

						try {

							stLeByte = HexString.bufferToHex(stRespBytes, 5, 1);

							if (SmartCard.help) {

								Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + stLeByte + ">");
							}

						} catch (Exception e1) {

							Log.e(TAG, "> Idea didnt work");

							e1.printStackTrace();
						}

						// The 300 bytes pass the 256-byte minimum that the recursive transmitApdu
						// call checks.
						byte[] retBytes = new byte[300];

						iStatus = transmitApdu(fOut, fIn, "00C00000" + stLeByte, retBytes);

						if (iStatus > 0) {

							System.arraycopy(retBytes, 0, stRecvBytes, 0, iStatus);

							if (help == true) {

								Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(stRecvBytes, 0, iStatus));
							}

						} else {

							if (help == true) {

								Log.d(TAG, "> Ruccursed Failed : " + iStatus);
							}
						}

					} else if (stRespBytes[3] == (byte) 0xE7) {

						// This must come after the 0x61 check. Any other reply with status 0xE7 is
						// still passed on as data and as a positive count, not as an error code.
						System.arraycopy(stRespBytes, 4, stRecvBytes, 0, replyLen - 5);

						iStatus = replyLen - 5;

					} else if (stRespBytes[3] != 0x00) {

						// For any other non-zero status, the data is copied but iStatus keeps the
						// negative code from statusToError.
						replyLen = replyLen - 5;

						System.arraycopy(stRespBytes, 4, stRecvBytes, 0, replyLen);

					} else {

						iStatus = SC_FAILURE;
					}
				}
			}
		}

		return iStatus;
	}

	/**
	 * Description: EMV smart card command to erase the contents of a transparent
	 * elementary file.
	 *
	 * @param fOut            Application's OutputStream communicating Smartcard Slot
	 * @param fIn             Application's InputStream communicating Smartcard Slot
	 * @param bIsSFIOffset    if true, the high bit of P1 is set (short file identifier)
	 * @param iParaP1         P1
	 * @param bOffsetPosition P2
	 * @param stDataInHex     command data, in hex
	 * @param stDataReceived  the data received.
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int eraseBinary(OutputStream fOut,
							InputStream fIn,
							boolean bIsSFIOffset,
							byte iParaP1,
							byte bOffsetPosition,
							String stDataInHex,
							byte[] stDataReceived) {

		int iRetValue = -2;
		byte[] stBinaryData = {};
		byte bLen = 0;

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stDataInHex == null) || (stDataInHex.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryData = HexString.hexToBuffer(stDataInHex);

					bLen = (byte) stBinaryData.length;

					if (stBinaryData.length > 0xF9) {

						Log.e(TAG, "The stBinaryData Length <" + stBinaryData.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				if (bIsSFIOffset == true) {

					// Same high-bit flip as in readBinary, applied to P1 when bIsSFIOffset is
					// true.
					iParaP1 = (byte) (iParaP1 - 0x80);
				}

				iRetValue = sendApdu(INS_ERASE_BINARY,
						iParaP1,
						bOffsetPosition,
						bLen,
						stBinaryData,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {

			}

		} else {

			iRetValue = -2;
		}

		return iRetValue;
	}

	/**
	 * Description: EMV smart card command to update a record.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param iParaP1        P1, the record number
	 * @param bRefCtrl       P2
	 * @param stBinaryData   data which is to be written in Smart Card, in hex
	 * @param stDataReceived response data buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */

	private int updateRecord(OutputStream fOut,
							 InputStream fIn,
							 byte iParaP1,
							 byte bRefCtrl,
							 String stBinaryData,
							 byte[] stDataReceived) {

		int iRetVal = -2;
		byte bLen = (byte) 0x00;
		byte[] stBinaryDataInBytes = {};

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stBinaryData == null) || (stBinaryData.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryDataInBytes = HexString.hexToBuffer(stBinaryData);

					bLen = (byte) stBinaryDataInBytes.length;

					if (stBinaryDataInBytes.length > 0xF9) {

						Log.e(TAG, "The stBinaryData Length <" + stBinaryDataInBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				iRetVal = sendApdu(INS_UPDATE_RECORD,
						iParaP1,
						bRefCtrl,
						bLen,
						stBinaryDataInBytes,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {

			}

		} else {

			iRetVal = -2;
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to append a data record to a linear
	 * record file.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param iParaP1        P1
	 * @param iParaP2        P2
	 * @param stDataToAppend The data that is to be appended, in hex
	 * @param stDataReceived the data received from the Smart Card
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int appendRecord(OutputStream fOut,
							 InputStream fIn,
							 byte iParaP1,
							 byte iParaP2,
							 String stDataToAppend,
							 byte[] stDataReceived) {

		int iRetVal = -2;
		byte bLen = (byte) 0x00;
		byte[] stBinaryDataInBytes = {};

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stDataToAppend == null) || (stDataToAppend.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryDataInBytes = HexString.hexToBuffer(stDataToAppend);

					bLen = (byte) stBinaryDataInBytes.length;

					if (stBinaryDataInBytes.length > 0xF9) {

						Log.e(TAG, "The stBinaryData Length <" + stBinaryDataInBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				iRetVal = sendApdu(INS_APPEND_RECORD,
						iParaP1,
						iParaP2,
						bLen,
						stBinaryDataInBytes,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {

			}

		} else {

			iRetVal = -2;
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to deactivate a file.
	 *
	 * @param fOut                   Application's OutputStream communicating Smartcard Slot
	 * @param fIn                    Application's InputStream communicating Smartcard Slot
	 * @param iParaP1                one of SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME,
	 *                               SC_DEDICATED_FILE_ID, SC_ELEMENTARY_FILE_ID
	 * @param stFileNameToDeActivate The name of the file to deactivate, in hex
	 * @param stDataRecv             The data received
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int deactivateFile(OutputStream fOut,
							   InputStream fIn,
							   int iParaP1,
							   String stFileNameToDeActivate,
							   byte[] stDataRecv) {

		int res = -2;
		byte[] stFileNameBytes = {};
		byte bLen = (byte) 0x00;

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stFileNameToDeActivate == null) || (stFileNameToDeActivate.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stFileNameBytes = HexString.hexToBuffer(stFileNameToDeActivate);

					bLen = (byte) stFileNameBytes.length;

					if (stFileNameBytes.length > 0xF9) {

						Log.e(TAG, "The fileNameBytes Length <" + stFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				// Same P1/P2 mapping as selectFile. An unknown option returns -2 and nothing is
				// sent.
				switch (iParaP1) {

					case SC_CURRENT_FILE:
						res = sendApdu(INS_DEACTIVATE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataRecv);
						break;

					case SC_DEDICATED_FILE_NAME:
						res = sendApdu(INS_DEACTIVATE_FILE,
								(byte) 0x04,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataRecv);
						break;

					case SC_DEDICATED_FILE_ID:
						res = sendApdu(INS_DEACTIVATE_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataRecv);
						break;

					case SC_ELEMENTARY_FILE_ID:
						res = sendApdu(INS_DEACTIVATE_FILE,
								(byte) 0x02,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stDataRecv);
						break;

					default:
						res = PARAM_ERROR;
				}

			} catch (NumberFormatException e) {

			}
		}

		return res;
	}

	/**
	 * Description: EMV smart card command to write a record.
	 *
	 * @param fOut           Application's OutputStream communicating Smartcard Slot
	 * @param fIn            Application's InputStream communicating Smartcard Slot
	 * @param iParaP1        P1, the record number
	 * @param iParaP2        P2
	 * @param stDataToUpdate The data to write, in hex
	 * @param stDataReceived the response data.
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int writeRecord(OutputStream fOut,
							InputStream fIn,
							byte iParaP1,
							byte iParaP2,
							String stDataToUpdate,
							byte[] stDataReceived) {

		int iRetVal = -2;
		byte bLen = (byte) 0x00;
		byte[] stBinaryDataInBytes = {};

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stDataToUpdate == null) || (stDataToUpdate.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stBinaryDataInBytes = HexString.hexToBuffer(stDataToUpdate);

					bLen = (byte) stBinaryDataInBytes.length;

					if (stBinaryDataInBytes.length > 0xF9) {

						Log.e(TAG, "The stBinaryData Length <" + stBinaryDataInBytes.length + "> Exceeded 249(0xF9) bytes ");
						return SC_Lc_Length_EXCEEDED;
					}
				}

				iRetVal = sendApdu(INS_WRITE_RECORD,
						iParaP1,
						iParaP2,
						bLen,
						stBinaryDataInBytes,
						(byte) 0x00,
						fOut,
						fIn,
						stDataReceived);

			} catch (NumberFormatException e) {

			}

		} else {

			iRetVal = -2;
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to Select the File or Directory.
	 *
	 * @param fOut               Application's OutputStream communicating Smartcard Slot
	 * @param fIn                Application's InputStream communicating Smartcard Slot
	 * @param iOption            one of SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME,
	 *                           SC_DEDICATED_FILE_ID, SC_ELEMENTARY_FILE_ID
	 * @param stNameAndPathInHex The name or path to be selected, in hex
	 * @param stNameAndPathOut   The response data
	 * @return number of bytes received if positive, otherwise an error code
	 */
	private int selectFile(OutputStream fOut,
						   InputStream fIn,
						   int iOption,
						   String stNameAndPathInHex,
						   byte[] stNameAndPathOut) {

		int res = -2;
		byte[] stFileNameBytes = {};
		byte bLen = (byte) 0x00;

		if ((fIn != null) && (fOut != null)) {

			try {

				if ((stNameAndPathInHex == null) || (stNameAndPathInHex.equals(""))) {

					bLen = (byte) 0x00;

				} else {

					stFileNameBytes = HexString.hexToBuffer(stNameAndPathInHex);

					bLen = (byte) stFileNameBytes.length;

					if (stFileNameBytes.length > 0xF9) {

						Log.e(TAG, "The fileNameBytes Length <" + stFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");

						return SC_Lc_Length_EXCEEDED;
					}
				}

				// P2 is always 0x04, and P1 depends on the addressing option. The name bytes go in
				// the command data, with Lc equal to their count.
				switch (iOption) {

					case SC_CURRENT_FILE:
						res = sendApdu(INS_SELECT_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stNameAndPathOut);
						break;

					case SC_DEDICATED_FILE_NAME:
						res = sendApdu(INS_SELECT_FILE,
								(byte) 0x04,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stNameAndPathOut);
						break;

					case SC_DEDICATED_FILE_ID:
						res = sendApdu(INS_SELECT_FILE,
								(byte) 0x00,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stNameAndPathOut);
						break;

					case SC_ELEMENTARY_FILE_ID:
						res = sendApdu(INS_SELECT_FILE,
								(byte) 0x02,
								(byte) 0x04,
								bLen,
								stFileNameBytes,
								(byte) 0x00,
								fOut,
								fIn,
								stNameAndPathOut);
						break;

					default:
						res = PARAM_ERROR;
				}

			} catch (NumberFormatException e) {

			}
		}

		return res;
	}


	/**
	 * This method flushes the junk data in the stream
	 */
	private void flushJunkData( ) {

		try {

			if (help) {

				Log.i(TAG, "FlushJunkData");
			}

			// flushDone is cleared before the flusher starts, because the thread stops as soon as
			// it sees true.
			flushDone = false;

			startFlush();

			// Waits until the flush timer task, or the flusher thread on an exception, sets
			// flushDone. With flushDelayMs of 300 this takes about 300 ms.
			do {

				SystemClock.sleep(50);

			} while (!flushDone);

			// stopFlush skips a thread or timer that is already gone, so it may run after the timer
			// task has cleared junkFlusher, and twice.
			stopFlush();

			stopFlush();

			SystemClock.sleep(300);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	private volatile boolean timedOut = false;
	private int lastError = 0;

	/**
	 * Replaces both streams with the ones Setup currently holds and clears feature six. The swap
	 * happens only once until Setup sets the flag again.
	 */
	private void reopenStreams( ) {

		cardIn = gSetup.getPeripheralInput();
		cardOut = gSetup.getPeripheralOutput();
		gSetup.setFeatureSix(false);

		if (help) {

			Log.d(TAG, "IO streams SmartCard re initialized");
		}
	}

	/**
	 * The reader choice in Setup overrides primaryMode and secondaryMode on every exchange.
	 * Choosing neither leaves both false, and the senders then refuse to send.
	 */
	private void syncCardMode( ) {

		if (gSetup.isPrimarySelected()) {

			primaryMode = true;
			secondaryMode = false;

			// This is a one-shot request from Setup to restart the primary PCB sequence. The flag
			// is cleared here so the reset happens once.
			if (gSetup.isPeripheralsReady()) {

				resetPrimaryPcb();
				gSetup.setPeripheralsReady(false);
			}

		} else if (gSetup.isSecondarySelected()) {

			primaryMode = false;
			secondaryMode = true;

			if (gSetup.isDevicesReady()) {

				resetSecondaryPcb();
				gSetup.setDevicesReady(false);
			}

		} else {

			primaryMode = false;
			secondaryMode = false;
		}

		// Feature one resets both PCB sequences. If feature two is also set, both then start at
		// 0x40 instead of 0x00.
		if (gSetup.isFeatureOne()) {

			resetPcbState();

			if (help) {

				Log.d(TAG, "The PCBs are Reset....!");
			}

			if (gSetup.isFeatureTwo()) {

				togglePrimaryPcb();
				toggleSecondaryPcb();
				gSetup.setFeatureTwo(false);

				if (help) {

					Log.d(TAG, "The PCBs are Toggled....!");
				}
			}

			gSetup.setFeatureOne(false);
		}
	}

	/**
	 * Queries the card status of the selected reader.
	 *
	 * @return SC_NOT_INSERTED, SC_INSERTED_BUT_NOT_POWERED, SC_INSERTED_AND_POWERED,
	 * CARD_MALFUNCTION, CARD_CONSUMING_MORE_POWER, or an error code
	 */
	private int getCardStatus(OutputStream fOut,
							  InputStream fIn) {

		byte[] stSendCmd = HexString.hexToBuffer("17");
		byte[] stRecvCmd = new byte[100];
		int iStatus;

		if ((fIn == null) || (fOut == null)) {

			iStatus = -2;

		} else {

			syncCardMode();

			if (primaryMode == true) {

				stSendCmd = formatPrimaryCmd(stSendCmd);

			} else if (secondaryMode == true) {

				stSendCmd = formatSecondaryCmd(stSendCmd);

			} else {

				return NOT_IN_SMARTCARD_MODE;
			}

			startTimeout();

			int replyLen = transmit(stSendCmd, (byte) 5, fOut, fIn, stRecvCmd);

			cancelTimeout();

			if (replyLen <= 0) {

				iStatus = SC_FAILURE;
				if (lastError == 6) {
					iStatus = READ_TIME_OUT;
				}

			} else {

				if (help) {
					Log.d(TAG, "Respose is: " + stRecvCmd.length + "\n" + HexString.bufferToHex(stRecvCmd));
				}

				iStatus = SC_FAILURE;

				if (replyLen > 5) {

					// The card state is the fifth reply byte. -94 is 0xA2 and -8 is 0xF8, the same
					// bytes STATUS_CODES maps to CARD_MALFUNCTION and CARD_CONSUMING_MORE_POWER.
					// Any byte not listed is also reported as CARD_MALFUNCTION.
					if (stRecvCmd[4] == 0) {

						iStatus = SC_NOT_INSERTED;
					} else if (stRecvCmd[4] == 4) {

						iStatus = SC_INSERTED_BUT_NOT_POWERED;
					} else if (stRecvCmd[4] == 6 || stRecvCmd[4] == 7) {

						iStatus = SC_INSERTED_AND_POWERED;
					} else if (stRecvCmd[4] == -94) {

						iStatus = CARD_MALFUNCTION;
					} else if (stRecvCmd[4] == -8) {

						iStatus = CARD_CONSUMING_MORE_POWER;
					} else {

						iStatus = CARD_MALFUNCTION;
					}
				}
			}

		}
		return iStatus;
	}

	/**
	 * Description: Smart card command to power down the card.
	 *
	 * @param fOut Application's OutputStream communicating Smartcard Slot
	 * @param fIn  Application's InputStream communicating Smartcard Slot
	 * @return 0 if processing is successful, otherwise an error code
	 */
	private int powerDown(OutputStream fOut,
						  InputStream fIn) {

		byte[] stSendCmd = HexString.hexToBuffer("11");
		byte[] stRecvCmd = new byte[100];
		int iStatus;

		if ((fIn == null) || (fOut == null)) {

			iStatus = SC_FAILURE;

		} else {

			syncCardMode();

			if (primaryMode == true) {

				stSendCmd = formatPrimaryCmd(stSendCmd);

			} else if (secondaryMode == true) {

				stSendCmd = formatSecondaryCmd(stSendCmd);

			} else {

				return NOT_IN_SMARTCARD_MODE;
			}

			if ((fIn != null) && (fOut != null)) {

				startTimeout();

				int replyLen = transmit(stSendCmd, (byte) 2, fOut, fIn, stRecvCmd);

				cancelTimeout();

				if (replyLen <= 0) {

					iStatus = SC_FAILURE;
					if (lastError == 6) {
						iStatus = READ_TIME_OUT;
					}

				} else {

					if (help) {
						Log.d(TAG, "Respose is: " + stRecvCmd.length + "\n" + HexString.bufferToHex(stRecvCmd));
					}

					iStatus = SC_FAILURE;
					// Only a zero status byte means the card was powered down.
					if (replyLen > 3 && stRecvCmd[3] == 0) {
						iStatus = 0;
					} else if (stRecvCmd[3] != 0x00) {
						iStatus = statusToError(stRecvCmd[3]);
					}
				}

			} else {

				iStatus = SC_FAILURE;
			}
		}
		return iStatus;
	}

	/**
	 * Selects the primary or secondary Smartcard reader.
	 *
	 * @param iReader SC_PrimarySCReader or SC_SecondarySCReader
	 * @return 0 on success, otherwise an error code
	 */
	public int iSelectSCReader(int iReader) {

		if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

			reopenStreams();
		}

		int re = checkSetupStatus();

		if (re == 0) {

			// Only SC_PrimarySCReader (-32) and SC_SecondarySCReader (-33) are accepted. Anything
			// else returns -2, and the current mode is left as it was.
			switch (iReader) {

				case SC_SecondarySCReader:

					if (!gSetup.isSecondarySmartCardEnabled()) {

						re = SC_INACTIVE_PERIPHERAL;

					} else {

						primaryMode = false;
						secondaryMode = true;
						// Setting reselectPending forces the next command to call
						// negotiateProtocol(), which switches the device to the new reader's mode.
						reselectPending = true;
						re = 0;
					}
					break;

				case SC_PrimarySCReader:

					if (!gSetup.isPrimarySmartCardEnabled()) {

						re = SC_INACTIVE_PERIPHERAL;

					} else {

						primaryMode = true;
						secondaryMode = false;
						reselectPending = true;
						re = 0;
					}
					break;

				default:

					re = PARAM_ERROR;
			}
		}

		return re;
	}

	/**
	 * Description: EMV smart card command to activate the file / directory.
	 *
	 * @param iParaP1      SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID
	 *                     or SC_ELEMENTARY_FILE_ID
	 * @param iNameAndPath file name, in hex
	 * @param pOut         response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCActivateFile(int iParaP1, String iNameAndPath, byte pOut[]) {

		// This stays -52 when the selected reader is not enabled, and also when
		// negotiateProtocol() fails. A failed mode change is therefore reported as
		// SC_INACTIVE_PERIPHERAL, not as -3.
		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? activateFile(cardOut, cardIn, iParaP1, iNameAndPath, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart card command to read the binary data of a transparent
	 * elementary file.
	 *
	 * @param iSFI             if true, the high bit of P1 is set (short file identifier)
	 * @param iParaP1          P1
	 * @param iParaP2          P2
	 * @param ipLenOfDataField length of data to be read from smartcard
	 * @param pOut             response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCReadBinary(boolean iSFI,
							 byte iParaP1,
							 byte iParaP2,
							 byte ipLenOfDataField,
							 byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? readBinary(cardOut, cardIn, iSFI, iParaP1, iParaP2, ipLenOfDataField, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smartcard command to update the data of a transparent
	 * elementary file.
	 *
	 * @param iSFI          if true, the high bit of P1 is set (short file identifier)
	 * @param iIncOffset    P1
	 * @param iPosOfRecFile P2
	 * @param iRecData      data to write, in hex
	 * @param pOut          response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCUpdateBinary(boolean iSFI,
							   byte iIncOffset,
							   byte iPosOfRecFile,
							   String iRecData,
							   byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? updateBinary(cardOut, cardIn, iSFI, iIncOffset, iPosOfRecFile, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to erase the contents of a transparent
	 * elementary file.
	 *
	 * @param iSFI          if true, the high bit of P1 is set (short file identifier)
	 * @param iIncOffset    P1
	 * @param iPosOfRecFile P2
	 * @param iRecData      command data, in hex
	 * @param pOut          response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCEraseBinary(boolean iSFI,
							  byte iIncOffset,
							  byte iPosOfRecFile,
							  String iRecData,
							  byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? eraseBinary(cardOut, cardIn, iSFI, iIncOffset, iPosOfRecFile, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart card command to get card status.
	 *
	 * @return card status or error code
	 */
	public int iSCGetCardStatus() {

		// Unlike the file commands, this does not require isFullActivated(). The card status is
		// available in every license mode that checkSetupStatus accepts.
		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? getCardStatus(cardOut, cardIn) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: Powers down the card.
	 *
	 * @return 0 on success, otherwise an error code
	 */
	public int iSCPowerDown() {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			// The stream check comes before checkSetupStatus, so missing streams give SC_FAILURE
			// without a device reset.
			if (cardIn != null && cardOut != null) {

				int re = checkSetupStatus();

				if (re != 0) {

					iRetVal = re;

				} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

					iRetVal = powerDown(cardOut, cardIn);
				}

			} else {

				iRetVal = SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart Card command to update a record.
	 *
	 * @param iRecordNo The number of the record to be updated.
	 * @param iRefCtrl  P2
	 * @param iRecData  The data to write in the specified record, in hex.
	 * @param pOut      response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCUpdateRecord(byte iRecordNo,
							   byte iRefCtrl,
							   String iRecData,
							   byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? updateRecord(cardOut, cardIn, iRecordNo, iRefCtrl, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: Smartcard command to write a record.
	 *
	 * @param iRecordNo The number of the record to be written.
	 * @param iRefCtrl  P2
	 * @param iRecData  The data to write in the specified record, in hex.
	 * @param pOut      response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCWriteRecord(byte iRecordNo,
							  byte iRefCtrl,
							  String iRecData,
							  byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? writeRecord(cardOut, cardIn, iRecordNo, iRefCtrl, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to append a data record to a linear
	 * record file.
	 *
	 * @param iRecordNo P1
	 * @param iRefCtrl  P2
	 * @param iRecData  The data to be appended, in hex.
	 * @param pOut      response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCAppendRecord(byte iRecordNo,
							   byte iRefCtrl,
							   String iRecData,
							   byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? appendRecord(cardOut, cardIn, iRecordNo, iRefCtrl, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to Select the File or Directory.
	 *
	 * @param iParaP1      SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID
	 *                     or SC_ELEMENTARY_FILE_ID
	 * @param iNameAndPath name or path, in hex
	 * @param pOut         response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCSelectFile(int iParaP1, String iNameAndPath, byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? selectFile(cardOut, cardIn, iParaP1, iNameAndPath, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart card command to read a record.
	 *
	 * @param iParaP1           P1, the record number
	 * @param iParaP2           P2
	 * @param stLenOfDataToRead length of data to be read from smartcard
	 * @param pOut              response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCReadRecord(byte iParaP1,
							 byte iParaP2,
							 byte stLenOfDataToRead,
							 byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? readRecord(cardOut, cardIn, iParaP1, iParaP2, stLenOfDataToRead, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: Sending the Command Apdu Data of Bytes
	 *
	 * @param stApdu  The APDU, in hex
	 * @param pOut    response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSendReceiveApduCommand(String stApdu, byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? transmitApdu(cardOut, cardIn, stApdu, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: Sets the reader to the specified Operating Mode
	 *
	 * @param iOperatingMode SC_ISO_MODE or SC_EMV_MODE
	 * @return 0 if processing is successful, otherwise an error code
	 */
	public int iSetOperatingMode(int iOperatingMode) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				if (cardIn != null && cardOut != null) {

					if ((iOperatingMode != SC_ISO_MODE) && (iOperatingMode != SC_EMV_MODE)) {

						iRetVal = PARAM_ERROR;

					} else {

						String stCmdBuff = "";

						// transmitRaw requires at least 260 bytes in the reply buffer.
						byte[] stRespBuff = new byte[270];

						if (iOperatingMode == SC_ISO_MODE) {

							stCmdBuff = "170047";

						} else if (iOperatingMode == SC_EMV_MODE) {

							stCmdBuff = "170045";
						}

						// The reader's reply is judged only by its first data byte, and only when
						// transmitRaw returns at least one byte. Negative results pass through
						// unchanged.
						iRetVal = transmitRaw(cardOut, cardIn, stCmdBuff, stRespBuff);

						if (iRetVal >= 1) {

							if (help) {
								Log.d(TAG, "Resp: " + HexString.bufferToHex(stRespBuff, 0, 1));
							}

							String stResp = HexString.bufferToHex(stRespBuff, 0, 1);

							// Either echo byte counts as success. Any other first byte gives -3.
							if (stResp.equals("47") || stResp.equals("45")) {

								if (help) {
									Log.d(TAG, "Resp:.......... " + stResp);
								}
								iRetVal = 0;

							} else {

								iRetVal = SC_FAILURE;
							}
						}
					}

				} else {

					iRetVal = SC_FAILURE;
				}
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV Smart Card command to power up the card.
	 *
	 * @param iPwrUpControl Power up control byte for card.
	 * @param pOut          Response byte array of command, at least 256 bytes.
	 * @return Return value is a status code. If processing is successful, a
	 * number of data bytes received is returned; otherwise, a negative
	 * error code will be returned.
	 */
	public int iSCPowerUpCommand(byte iPwrUpControl, byte pOut[]) {

		// Power-up also skips the isFullActivated() check and runs the setup check before the
		// reader checks.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

			reopenStreams();
		}

		int re = checkSetupStatus();

		if (re == 0) {

			if ((gSetup.getModeCode() == 3) && (!gSetup.isPrimarySmartCardEnabled())) {

				re = SC_INACTIVE_PERIPHERAL;

			} else if ((gSetup.getModeCode() == 4) && (!gSetup.isSecondarySelected())) {

				re = SC_INACTIVE_PERIPHERAL;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				if ((cardIn != null) && (cardOut != null)) {

					re = powerUp(cardOut, cardIn, iPwrUpControl, pOut);

				} else {

					re = SC_FAILURE;
				}

			} else {

				// This is reached when the mode change fails, and gives the same code as a
				// disabled reader.
				re = SC_INACTIVE_PERIPHERAL;
			}
		}

		return re;
	}

	/**
	 * Description: EMV smart card command to write binary data.
	 *
	 * @param iParaP1  P1
	 * @param iParaP2  P2
	 * @param iRecData data to write, in hex
	 * @param pOut     response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCWriteBinary(byte iParaP1,
							  byte iParaP2,
							  String iRecData,
							  byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? writeBinary(cardOut, cardIn, iParaP1, iParaP2, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to write binary data; if iSFI is true,
	 * the high bit of P1 is set.
	 */
	public int iSCWriteBinary(boolean iSFI,
							  byte iParaP1,
							  byte iParaP2,
							  String iRecData,
							  byte pOut[]) {

		// Unlike the private helpers, this ORs the bit in. P1 ends up with the high bit set
		// whether or not it was already set, e.g. 0x05 and 0x85 both become 0x85.
		return iSCWriteBinary(iSFI ? (byte) (iParaP1 | 0xffffff80) : iParaP1, iParaP2, iRecData, pOut);
	}

	/**
	 * Description: EMV smart card command to create a file.
	 *
	 * @param iRecData file details, in hex
	 * @param pOut     response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCCreateFile(String iRecData,
							 byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			// if the feature six is true swap the objects
			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? createFile(cardOut, cardIn, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to delete a file.
	 *
	 * @param iOption  SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID
	 *                 or SC_ELEMENTARY_FILE_ID
	 * @param iRecData file name, in hex
	 * @param pOut     response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCDeleteFile(int iOption,
							 String iRecData,
							 byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? deleteFile(cardOut, cardIn, iOption, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Description: EMV smart card command to deactivate a file.
	 *
	 * @param iOption  SC_CURRENT_FILE, SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID
	 *                 or SC_ELEMENTARY_FILE_ID
	 * @param iRecData file name, in hex
	 * @param pOut     response buffer
	 * @return number of bytes received if positive, otherwise an error code
	 */
	public int iSCDeactivateFile(int iOption,
								 String iRecData,
								 byte pOut[]) {

		int iRetVal = SC_INACTIVE_PERIPHERAL;

		if (!gSetup.isFullActivated()) {

			iRetVal = SC_DEMO_VERSION;

		} else if ((gSetup.getModeCode() != 3 || gSetup.isPrimarySmartCardEnabled()) && (gSetup.getModeCode() != 4 || gSetup.isSecondarySelected())) {

			if (gSetup.isAllFeaturesEnabled() && gSetup.isFeatureSix()) {

				reopenStreams();
			}

			int re = checkSetupStatus();

			if (re != 0) {

				iRetVal = re;

			} else if ((!reselectPending && (gSetup.getModeCode() == 3 || gSetup.getModeCode() == 4)) || negotiateProtocol() == 0) {

				iRetVal = (cardIn != null && cardOut != null) ? deactivateFile(cardOut, cardIn, iOption, iRecData, pOut) : SC_FAILURE;
			}
		}

		return iRetVal;
	}

	/**
	 * Stores the XOR of the first len bytes at buffer[len].
	 */
	private static byte[] appendChecksum(byte[] buffer, int len) {

		// buffer must have room at index len. For example, the bytes 0x42, 0x00, 0x05 give the
		// checksum 0x47.
		byte chksum = 0;

		for (int i = 0; i < len; ++i) {

			chksum ^= buffer[i];
		}

		buffer[len] = chksum;

		return buffer;
	}

	private void startFlush( ) {

		try {

			junkFlusher = new JunkFlushThread();
			junkFlusher.start();

			flushTimer = new Timer();
			flushTask = newFlushTask();

			flushTimer.schedule(flushTask, flushDelayMs);

		} catch (Exception ex) {
			// A failure to start the flush is recorded as -3. flushJunkData then waits until
			// something else sets flushDone.
			lastError = SC_FAILURE;
		}
	}

	/**
	 * This method stops the flush Timer necessary for reading the data from stream
	 */
	private void stopFlush( ) {

		try {

			if (junkFlusher != null) {

				junkFlusher.interrupt();
			}
			// The thread is interrupted and dropped. The loop itself exits only when flushDone is
			// set.
			junkFlusher = null;

			if (flushTimer != null) {

				flushTimer.cancel();
			}
			flushTask = null;
			flushTimer = null;

			junkFlusher = null;
			flushDone = true;

		} catch (Exception ex) {
			lastError = SC_FAILURE;
		}
	}

	private TimerTask newFlushTask( ) {

		return new TimerTask() {
			@Override
			public void run( ) {

				// Runs on the Timer thread once flushDelayMs has passed. It stops the flusher and
				// releases the wait in flushJunkData.
				junkFlusher.setUncaughtExceptionHandler(null);

				junkFlusher.interrupt();
				junkFlusher = null;

				flushDone = true;
			}
		};
	}

	private TimerTask newTimeoutTask( ) {

		return new TimerTask() {
			@Override
			public void run( ) {

				if (SmartCard.help) {

					Log.d(TAG, "Timeout Happened..........!");
				}

				// Ends the wait loop in transmit. lastError is set first, so the 6 that transmit
				// records once it sees timedOut overrides the -1 set here.
				lastError = -1;

				timedOut = true;
			}
		};
	}

	/**
	 * Frames a command for the primary reader: PCB init byte, PCB, length, data, checksum.
	 */
	private byte[] formatPrimaryCmd(byte[] org) {

		// The frame is the PCB init byte, the PCB, one length byte, the command bytes and an XOR
		// checksum, so it is always cLen + 4 bytes long. For example, a 5-byte READ RECORD APDU
		// gets the 0x15 prefix in transmitApdu and becomes 6 bytes. It is then framed into 10:
		// init, PCB, length 6, six bytes and the checksum.
		int i, l = org.length;
		int cLen;
		byte[] sc, rc;

		// Only one length byte is sent, so a 256-byte input is cut to 255. The copy loop then
		// stops at cLen, and the last input byte is not framed. Longer inputs wrap through the &
		// 0xff mask. transmitApdu rejects anything over 255 bytes before it gets here.
		if (l == 256) {

			l--;
		}

		cLen = l & 0xff;

		if (help) {

			Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + cLen + ", ipLen: " + org.length + ", crLen: " + l);
		}

		sc = new byte[cLen + 4];
		sc[0] = primaryPcbInit;
		sc[1] = primaryPcb;
		// The length byte is the first byte that HexString.hexToBuffer returns for the hex text of
		// l. It therefore depends on how HexString handles that text.
		sc[2] = HexString.hexToBuffer(Integer.toHexString(l))[0];

		for (i = 0; i < cLen; ++i) {

			sc[i + 3] = org[i];
		}

		// The checksum covers every byte before it, including the init byte, the PCB and the
		// length.
		sc = appendChecksum(sc, cLen + 3);

		// The PCB alternates between 0x00 and 0x40 on every framed command, whether or not the
		// command is then sent. Framing one command and not sending it shifts the sequence the
		// reader expects.
		if (primaryPcb == (byte) 0x00) {

			primaryPcb = (byte) 0x40;

		} else {

			primaryPcb = (byte) 0x00;
		}

		rc = new byte[cLen + 4];
		System.arraycopy(sc, 0, rc, 0, cLen + 4);
		return rc;
	}

	/**
	 * Frames a command for the secondary reader: PCB init byte, PCB, length, data, checksum.
	 */
	private byte[] formatSecondaryCmd(byte[] org) {

		// This mirrors formatPrimaryCmd but reads and toggles only the secondary PCB pair. The two
		// readers keep separate sequences.
		int i, l = org.length;
		int cLen;
		byte[] sc, rc;

		if (l == 256) {

			l--;
		}

		cLen = l & 0xff;

		if (help) {

			Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : " + cLen + ", ipLen: " + org.length + ", crLen: " + l);
		}

		sc = new byte[cLen + 4];

		sc[0] = secondaryPcbInit;
		sc[1] = secondaryPcb;
		sc[2] = HexString.hexToBuffer(Integer.toHexString(l))[0];

		for (i = 0; i < cLen; ++i) {

			sc[i + 3] = org[i];
		}

		sc = appendChecksum(sc, cLen + 3);

		if (secondaryPcb == (byte) 0x00) {

			secondaryPcb = (byte) 0x40;

		} else {

			secondaryPcb = (byte) 0x00;
		}

		rc = new byte[cLen + 4];
		System.arraycopy(sc, 0, rc, 0, cLen + 4);
		return rc;
	}

	/**
	 * Each name is kept at the same index as its byte in STATUS_CODES.
	 */
	private static final String[] ERROR_NAMES = {"SUCCESSFUL_COMMAND", "UNKNOWN_DRIVER", "IMPOSSIBLE_OP_DRIVER",
			"INCORRECT_ARGUMENTS", "UNKNOWN_READER_COMMAND", "RESP_BUFFER_OVERFLOW", "WRONG_RES_UPON_RESET",
			"MSG_LENGTH_EXCEEDS", "BYTE_READING_ERROR", "CARD_POWERED_DOWN", "CMD_INCORRECT_PARAM",
			"INCORRECT_TCK_BYTE", "CARD_RESET_ERROR", "PROTOCOL_ERROR", "CARD_MALFUNCTION", "PARITY_ERROR",
			"CARD_ABORTED", "READER_ABORTED", "RESYNCH_SUCCESS", "PROTOCOL_PARAM_ERROR", "ALREADY_CARD_POWERED_DOWN",
			"PCLINK_CMD_NOT_SUPPORTED", "INVALID_PROCEDUREBYTE", "MORE_DATA_SENT_OR_RECV", "CARD_RESPONSE_ERROR",
			"CARD_REMOVED", "CARD_CONSUMING_MORE_POWER", "ERR_BAD_ARGUMENT"};

	// Reader status bytes; the index i maps to the error code -(2000 + i).
	private static final byte[] STATUS_CODES;

	static {

		// The order must match ERROR_NAMES and the -2001 to -2026 constants, because the index
		// itself is the code. Inserting or removing an entry renumbers every error after it.
		STATUS_CODES = new byte[]{0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x10, 0x12, 0x13, 0x15, 0x1b, 0x1d,
				((byte) 0xa0), ((byte) 0xa1), ((byte) 0xa2), ((byte) 0xa3), ((byte) 0xa4), ((byte) 0xa5),
				((byte) 0xa6), ((byte) 0xa7), ((byte) 0xa8), ((byte) 0xb0), ((byte) 0xe4), ((byte) 0xe5),
				((byte) 0xe7), ((byte) 0xf7), ((byte) 0xf8), ((byte) 0xfb),};
	}

	/**
	 * Turns the reader status byte of a reply into an error code. The byte at index i of
	 * STATUS_CODES becomes -(2000 + i). For example, 0xE7 at index 24 gives -2024
	 * (CARD_RESP_ERROR), and 0xF8 at index 26 gives -2026 (CARD_CONSUMING_MORE_POWER). Status 0
	 * gives -2000.
	 */
	private int statusToError(byte status) {

		// The literal 03 is octal, which is plain 3. A status byte not in the table therefore
		// returns -3 (SC_FAILURE).
		int retIdx = 03;

		for (int i = 0; i < STATUS_CODES.length; ++i) {

			if (STATUS_CODES[i] == status) {

				retIdx = (2000 + i);

				return -1 * retIdx;
			}
		}

		return -1 * retIdx;

	}

	private void startTimeout( ) {

		try {

			if (help) {

				Log.d(TAG, "Start the Timeout Timer");
			}

			timeoutTimer = new Timer();
			timeoutTask = newTimeoutTask();
			// A reply is waited for up to 10 s. responseTimeout is not used here.
			timeoutTimer.schedule(timeoutTask, 10000);

		} catch (Exception ex) {
			lastError = 10;
		}
	}

	private void cancelTimeout( ) {

		try {

			if (help) {

				Log.d(TAG, "Cancel the Timeout Timer");
			}

			// Throws if no timer is running. The exception is caught and only sets lastError to
			// 10.
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;

		} catch (Exception ex) {

			lastError = 10;

		}
	}

	/**
	 * Reads and discards pending input until flushDone is set or the thread is interrupted.
	 */
	private class JunkFlushThread extends Thread {

		@Override
		public void run( ) {

			try {

				// Interrupting this thread does not break SystemClock.sleep, which ignores
				// interrupts. The loop ends when flushDone is seen, or when a read or available()
				// throws.
				while (true) {

					int available;

					synchronized (cardIn) {

						available = cardIn.available();
					}

					SystemClock.sleep(50);

					// While nothing is pending, it keeps polling every 50 ms until flushDone is
					// set.
					if (available == 0 && !flushDone) {

						continue;
					}

					SystemClock.sleep(25);

					if (flushDone) {

						break;
					}

					// Bytes are read and discarded outside the cardIn lock. Only available() is
					// read under it.
					if (available > 0 && !flushDone) {

						byte bytesData[] = new byte[available];
						cardIn.read(bytesData);
					}

					SystemClock.sleep(50);
				}

			} catch (Exception ex) {

				if (SmartCard.help) {

					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}

				// An exception ends the flush as finished, so the wait loop in flushJunkData can
				// return.
				flushDone = true;
				ex.printStackTrace();
			}
			super.run();
		}
	}
}
