/*
 * Drives a fingerprint peripheral over a pair of byte streams. Most public methods follow the same
 * steps: they check license and device state through Setup, switch the peripheral to mode code 2,
 * build framed commands, send them and parse the multi-packet replies into templates, image bytes,
 * match results, finger position and quality. An outgoing frame is STX, an id byte, the
 * byte-stuffed frame number, payload and two checksum bytes, then ESCAPE and ETX. The device must
 * ACK the frame number before the reply is read, and each reply packet is checked and answered
 * with an ACK or a NAK. Results land in shared fields (fpTemplate, lastPayload, imageBuffer,
 * quality, fingerPosition, mode) that later getters read, and returnCode keeps the status of the
 * last step. Before most sends, flushJunkData spends at least about 0.7 s discarding stale input.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Instances share static protocol state: frameNumber, nakCount, fpTemplate, compressedMode and the
 * three command arrays. Two instances used at once therefore mix that state. Only
 * checkDeviceStatus, the finger getters and the async flag methods are synchronized on the
 * instance. Reads from the input stream are guarded by locking the stream object itself.
 */
public class FPS {

    /**
     * SUCCESS is -5, so a negative result is not by itself an error and callers must compare with
     * these constants. TIME_OUT is -2, the same number verifyMatchPackets uses internally for
     * invalid input; the verify wrappers map that internal value before anything is returned, so
     * the two never meet outside this class.
     */
    public static final int ENROLL_FAILED = -13;
    public static final int FAILURE = -1;
    public static final int FINGER_OK = 8;
    public static final int FPS_DEMO_VERSION = -51;
    public static final int FPS_ILLEGAL_LIBRARY = -50;
    public static final int FPS_INACTIVE_PERIPHERAL = -52;
    public static final int FPS_INVALID_DEVICE_ID = -53;
    public static final int INVALID_OPERATION = -8;
    public static final int LATENT = 6;
    public static final int MOVE_FINGER_DOWN = 2;
    public static final int MOVE_FINGER_LEFT = 3;
    public static final int MOVE_FINGER_RIGHT = 4;
    public static final int MOVE_FINGER_UP = 1;
    private static final int NO_ERROR = 0;
    public static final int NO_FINGER = 0;
    public static final int PARAMETER_ERROR = -3;
    public static final int PRESS_FINGER_HARDER = 5;
    public static final int REMOVE_FINGER = 7;
    public static final int SUCCESS = -5;
    private final static String TAG = "Prowess SDK 2.5.4FPS";
    public static final int TIME_OUT = -2;
    public static final int VERIFYMATCH_INVALID_RESPONSE = -7;

    /**
     * STX opens every frame, and an ESCAPE followed by ETX closes it. The second byte of a frame
     * is an id: DATA_FRAME_ID for single command frames, ACK_ID in device acknowledgements,
     * FIRST_DATA_PACKET_ID on the first reply packet, and LAST_PACKET_ID or FINAL_PACKET_ID on the
     * packet that ends a reply. NEXT_PACKET_HEADER is compared with the first unstuffed payload
     * byte, not with the id byte.
     */
    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte ESCAPE = 27;
    private static final byte ACK_ID = -30;
    private static final byte CMD_DATA = -28;
    private static final byte DATA_FRAME_ID = 97;
    private static final byte FIRST_DATA_PACKET_ID = -63;
    private static final byte LAST_PACKET_ID = -95;
    private static final byte FINAL_PACKET_ID = -31;
    private static final byte NEXT_PACKET_HEADER = 113;

    /**
     * Command bodies that buildFrame wraps. They are static and patched in place: byte 4 takes the
     * timeout, byte 7 the finger choice (1 or 3), and in imageCommand bytes 22 and 23 the image
     * format. A value written by one call therefore stays for the next call on any instance until
     * something overwrites it.
     */
    private static final byte[] templateCommand = {0x21, 0x13, 0, 0, 0, 0, 0, 1, 1, 0, (byte) 0xFF, 0x34, 4, 0, (byte) 0xC1, 0, 0, 0, 0x38, 1, 0, 0x6E};
    private static final byte[] pkmatTemplateCommand = {0x21, 0x13, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0x34, 4, 0, (byte) 0xC1, 0, 0, 0, 0x38, 1, 0, 0x03};
    private static final byte[] imageCommand = {0x21, 0x1C, 0, 0, 0, 0, 0, 1, 1, 0, (byte) 0xFF, 0x38, 1, 0, 0x6E, 0x3D, 6, 0, 0, 0x3E, 2, 0, 0x3C, 0, 0x34, 4, 0, (byte) 0xC1, 0, 0, 0};

    /**
     * Copied once from Setup.help when this class is initialized, so later changes to Setup.help
     * are not seen here. It gates every log call in the class.
     */
    private static volatile boolean help = Setup.help;
    /**
     * Sequence number placed in each outgoing frame. checkAck increments it only when the device
     * acknowledges that same number, and the chunked path of verifyMatchPackets increments it by
     * hand. As a byte it wraps from 127 to -128.
     */
    private static byte frameNumber = 1;
    /**
     * Counts consecutive checksum failures within one reply. Each receive loop resets it at its
     * start and after every good packet.
     */
    private static int nakCount = 0;
    /**
     * Progress figures computed as totalLength / 1024 + 1 and the current packet index; for
     * example, a totalLength of 3000 gives 3 packets.
     */
    private static int totalPackets = 0;
    private static int currentPacket = 0;
    /**
     * Template cut out of the most recent reply by processPacket or processPKMATPacket.
     * l_sendFpPackets_new empties it before each image request, the receive error paths set it to
     * null, and bGetMinutiaeData hands it out in the image modes.
     */
    private static byte[] fpTemplate;
    private static boolean compressedMode = false;
    /**
     * Set by the task from createTimeoutTask when the timeout timer fires; timeoutTimer is
     * replaced with a new Timer each time startTimeoutTimer runs.
     */
    private static volatile boolean timedOut = false;
    private static Timer timeoutTimer;

    private TimerTask timeoutTask;
    /**
     * Result slot shared by the three send methods. Each one sets it to null before waiting for
     * the ACK, so a command the device rejects yields null rather than an older reply.
     */
    private byte[] responseBuffer;
    /**
     * Raw position byte taken from byte 10 of a reply frame whose byte 7 is 0x01, and returned as
     * is by iGetCurrentFingerPosition.
     */
    private byte fingerPosition;
    private FlushThread flushThread;
    private Timer flushTimer;
    private TimerTask flushTask;
    // Return value as return Code
    private int returnCode = 0;
    /**
     * Total reply size read by processPacket from bytes 1 and 2 of a first packet's payload. It
     * starts at 2, so totalPackets is 2 / 1024 + 1 = 1 before any reply has arrived.
     */
    private int totalLength = 2;
    /**
     * lastRawResponse holds a still-stuffed frame that l_recvResponseData_new parses after its
     * loop. lastPayload holds the unstuffed payload of the latest non-first packet; the template
     * receive paths return it, and bGetMinutiaeData reads it in template mode.
     */
    private byte[] lastRawResponse = null;
    private byte[] lastPayload = null;
    private int count = 0;
    /**
     * Image bytes of the last image capture. It is null until the first capture, is replaced by an
     * empty buffer on failures, and is read by bGetImageData.
     */
    private ByteBuffer imageBuffer = null;
    private byte qualityByte = 0;
    /**
     * Quality on a 0..100 scale from a reply's quality byte. processPacket overwrites it with byte
     * 26 of the extracted template, and processPKMATPacket sets it to -1.
     */
    private int quality = 0;
    /**
     * Set true by vSetAsyncInstance and set back to false whenever a receive loop ends, normally
     * or by exception. iGetCurrentFingerPosition answers only while it is true.
     */
    boolean asyncDataReady = false;
    /**
     * Kind of capture whose data is stored. bGetMinutiaeData uses it to choose between fpTemplate
     * and lastPayload, and the public capture methods reset it to INVALID_MODE before starting.
     */
    private Mode mode = Mode.INVALID_MODE;
    /**
     * How long the drain thread may run before the flush timer task stops it.
     */
    private long flushDelay = 200; // 200 ms
    /**
     * Handshake between the wait loop in flushJunkData, the drain thread and the flush timer
     * thread. It is volatile because all three read or write it.
     */
    private volatile boolean flushDone = false;
    private InputStream inStream;
    private OutputStream outStream;
    /**
     * Source of license state, feature flags, device reset, mode switching and replacement
     * streams.
     */
    Setup gSetup;

    private enum Mode {
        INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
    }

    // Drains pending bytes from the input stream until the flush timer fires.
    private class FlushThread extends Thread {

        /**
         * Polls available() under the stream lock with 50 ms sleeps and reads whatever is waiting
         * into a buffer that is then thrown away, so stale bytes from earlier exchanges are not
         * parsed as the next reply. It stops only when flushDone turns true, because
         * SystemClock.sleep ignores interrupts. An exception also sets flushDone, which releases
         * flushJunkData early.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    int available;
                    // Locks the same stream object that readResponse and readBytes lock, so this
                    // thread never consumes bytes in the middle of one of those reads.
                    synchronized (inStream) {
                        available = inStream.available();
                    }
                    SystemClock.sleep(50);
                    if (available == 0 && flushDone == false) {
                        continue;
                    }
                    SystemClock.sleep(25);
                    if (flushDone) {
                        break;
                    }
                    if (available > 0 && flushDone == false) {
                        byte[] buffer = new byte[available];
                        synchronized (inStream) {
                            inStream.read(buffer);
                        }
                    }
                    SystemClock.sleep(50);
                }
            } catch (Exception e) {
                flushDone = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Any null argument raises a plain Exception. inStream and outStream may later be replaced by
     * reinitStreams when Setup flags a stream change.
     */
    public FPS(Setup setup, OutputStream output, InputStream input)
            throws Exception {
        if (setup != null) {
            if (output != null) {
                if (input != null) {
                    inStream = input;
                    outStream = output;
                    gSetup = setup;
                } else {
                    throw new Exception("Null Parameters");
                }
            } else {
                throw new Exception("Null Parameters");
            }
        } else {
            throw new Exception("Null Parameters");
        }

    }

    /**
     * Captures a compressed image. noOfFinger 0 writes 1 into imageCommand byte 7 and 1 writes 3;
     * any other value, or a timeout outside 0..120, returns PARAMETER_ERROR without I/O. On
     * success the reply is copied into imageData, and the return value is the length of the
     * template from bGetMinutiaeData, or returnCode when there is none. The image bytes themselves
     * stay in imageBuffer for bGetImageData.
     */
    private int iGetCmpImg(final OutputStream out, final InputStream in,
                           byte[] imageData, FpsConfig config) {
        int ReturnCode = PARAMETER_ERROR;

        if (help)
            Log.d(TAG, "FP1 ");
        // Set before validation, so it reads true even when the parameters are rejected.
        compressedMode = true;

        boolean parameterFlag;
        if (config.getNoOfFinger() != 0 && config.getNoOfFinger() != 1) {
            parameterFlag = false;
        } else if (config.getNoOfFinger() == 0) {
            imageCommand[7] = 1;
            parameterFlag = true;
        } else {
            imageCommand[7] = 3;
            parameterFlag = true;
        }

        if (parameterFlag && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            byte[] l_fpCaptureFeature;
            try {
                if (config.getTimeOut() > 0) {
                    imageCommand[4] = config.timeOut;
                } else {
                    imageCommand[4] = 0;
                }
                mode = Mode.Compresed_Mode;
                // l_sendAndReceive flushes stale input, sends imageCommand, waits for the ACK and
                // collects the packet stream. Null means there was no ACK, a receive error, or a
                // mode that builds no command.
                l_fpCaptureFeature = l_sendAndReceive(out, in, Mode.Compresed_Mode, (byte) 0);

                if (l_fpCaptureFeature == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in l_getFpImage_new ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return FAILURE;
                }

                if (help && l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 7) {
                    Log.d(TAG, "Resp l_getFpImage_new Data is :\n"
                            + HexString.bufferToHex(l_fpCaptureFeature, 0, 7));
                }
                String resp6 = HexString.bufferToHex(l_fpCaptureFeature, 6, 1);
                if (help)
                    Log.d(TAG, "Check 1 resp6 : " + resp6);
                resp6 = HexString.bufferToHex(l_fpCaptureFeature, 4, 3);
                if (help)
                    Log.d(TAG, "Check 2 resp6 : " + resp6);
                // Bytes 4 to 6 equal to 05 00 FA form the pattern every capture path in this class
                // treats as a device timeout.
                if (resp6.equalsIgnoreCase("0500FA")) {
                    if (help)
                        Log.d(TAG, "Capture FPS with image compressed Timeout");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return TIME_OUT;
                }
                if (help)
                    Log.d(TAG, "Capture FPS with image compressed Success");
                mode = Mode.Compresed_Mode;
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "Exception occoured in iGetCmpImg ");
                e.printStackTrace();
                mode = Mode.INVALID_MODE;
                return FAILURE;
            }

            try {
                if (help)
                    Log.d(TAG, "continuing frm here am in try 2 "
                            + l_fpCaptureFeature.length);
                // If imageData is shorter than the reply, the copy throws and PARAMETER_ERROR is
                // returned, even though the device exchange worked and mode still reads
                // Compresed_Mode.
                System.arraycopy(l_fpCaptureFeature, 0, imageData, 0,
                        l_fpCaptureFeature.length);
            } catch (Exception e) {
                e.printStackTrace();
                if (help)
                    Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
                return ReturnCode;
            }

            if (help && l_fpCaptureFeature != null
                    && l_fpCaptureFeature.length > 10)
                Log.d(TAG, " recv fps capture final data "
                        + HexString.bufferToHex(imageData, 0, 10));

            // bGetMinutiaeData repeats the whole gate, including a device reset and the mode
            // check, before handing out fpTemplate. A positive result therefore needs the device
            // to pass those checks a second time.
            byte[] result = bGetMinutiaeData();
            if (result != null && result.length > 0) {
                ReturnCode = result.length;
            } else {
                ReturnCode = returnCode;
            }
        } else {
            if (help)
                Log.d(TAG, "Parameter error");
            mode = Mode.INVALID_MODE;
        }
        return ReturnCode;
    }

    /**
     * Same flow as iGetCmpImg, but in Wsq_Mode, with the compression ratio carried in imageCommand
     * byte 23. A ratio of 0 selects 0x0F (15); any other value must lie in 2..255, so 1 or 256
     * returns PARAMETER_ERROR before any I/O.
     */
    private int iGetCmpImg_WSQ(OutputStream out, InputStream in, byte[] imageData,
                               FpsConfig config, int iCompressionRatio) {
        int ReturnCode = PARAMETER_ERROR;
        if (help)
            Log.d(TAG, "FP1 ");
        if (iCompressionRatio == 0) {
            iCompressionRatio = 0x0F;
        } else if (iCompressionRatio < 0x02
                || iCompressionRatio > 0xff) {
            if (help)
                Log.e(TAG, "WSQ Invalid iCompressionRatio : " + iCompressionRatio);
            imageBuffer = new ByteBuffer();
            mode = Mode.INVALID_MODE;
            return ReturnCode;
        }

        boolean parameterFlag;
        if (config.getNoOfFinger() != 0 && config.getNoOfFinger() != 1) {
            parameterFlag = false;
        } else if (config.getNoOfFinger() == 0) {
            imageCommand[7] = 1;
            parameterFlag = true;
        } else {
            imageCommand[7] = 3;
            parameterFlag = true;
        }

        if (parameterFlag && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            byte[] l_fpCaptureFeature;
            try {
                if (config.getTimeOut() > 0) {
                    imageCommand[4] = config.timeOut;
                } else {
                    imageCommand[4] = 0;
                }
                // The range check has already capped the value at 255, so masking keeps it intact;
                // for example, 200 becomes the byte 0xC8.
                byte ratio = (byte) (iCompressionRatio & 0x000000ff);
                mode = Mode.Wsq_Mode;
                l_fpCaptureFeature = l_sendAndReceive(out, in, Mode.Wsq_Mode, ratio);

                if (l_fpCaptureFeature == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in l_getFpImage_new WSQ ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return FAILURE;
                }

                if (help && l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 7) {
                    Log.d(TAG, "Resp l_getFpImage_new WSQ Data is :\n"
                            + HexString.bufferToHex(l_fpCaptureFeature, 0, 7));
                }
                String resp6 = HexString.bufferToHex(l_fpCaptureFeature, 6, 1);
                if (help)
                    Log.d(TAG, "Check 1 resp6 : " + resp6);
                resp6 = HexString.bufferToHex(l_fpCaptureFeature, 4, 3);
                if (help)
                    Log.d(TAG, "Check 2 resp6 : " + resp6);
                if (resp6.equalsIgnoreCase("0500FA")) {
                    if (help)
                        Log.d(TAG, "Capture FPS with image compressed WSQ Timeout");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return TIME_OUT;
                }
                if (help)
                    Log.d(TAG, "Capture FPS with image compressed WSQ Success");
                mode = Mode.Wsq_Mode;
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "Exception occoured in iGetCmpImg WSQ ");
                e.printStackTrace();
                mode = Mode.INVALID_MODE;
                return FAILURE;
            }

            try {
                if (help)
                    Log.d(TAG, "continuing frm here am in try 2 "
                            + l_fpCaptureFeature.length);
                System.arraycopy(l_fpCaptureFeature, 0, imageData, 0,
                        l_fpCaptureFeature.length);
            } catch (Exception e) {
                e.printStackTrace();
                if (help)
                    Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
                return ReturnCode;
            }

            if (help && l_fpCaptureFeature != null && l_fpCaptureFeature.length > 10)
                Log.d(TAG, " recv fps capture final data "
                        + HexString.bufferToHex(imageData, 0, 10));

            byte[] result = bGetMinutiaeData();
            if (result != null && result.length > 0) {
                ReturnCode = result.length;
            } else {
                ReturnCode = returnCode;
            }
        } else {
            if (help)
                Log.d(TAG, "Parameter error");
            mode = Mode.INVALID_MODE;
        }
        return ReturnCode;
    }

    /**
     * Reads an unsigned two-byte length. With bigEndian false the byte at start is the low byte:
     * bytes 2C 01 become the hex text 012C, which parses to 300. The result stays in 0..65535 and
     * is never negative.
     */
    private static int readLength(byte[] aBuffer, int start, boolean bigEndian) {
        byte[] lengthBytes = new byte[2];
        if (bigEndian) {
            lengthBytes[0] = aBuffer[start];
            lengthBytes[1] = aBuffer[start + 1];
        } else {
            lengthBytes[0] = aBuffer[start + 1];
            lengthBytes[1] = aBuffer[start];
        }
        return Integer.parseInt(HexString.bufferToHex(lengthBytes), 16);
    }

    /**
     * Builds one match command holding a probe and 1 to 20 references, sends it as a single frame
     * or as 1024-byte chunks, and decodes the answer. It returns a positive match value, 0 for a
     * status with no decision, -1 when a chunk is not acknowledged, -4 for a device timeout, and
     * -2 for bad input, an unknown reply layout or any exception.
     */
    private int verifyMatchPackets(byte[] probe, byte[][] templates, int templateCount,
                                   OutputStream out, InputStream in) {
        // The two 6-byte headers differ only in bytes 3 and 4. Every block in the command is the
        // byte 63, a two-byte block length, one of these headers, a two-byte template length and
        // the template bytes.
        byte[] probeHeader = new byte[6];
        probeHeader[0] = 64;
        probeHeader[1] = 2;
        probeHeader[5] = 110;
        byte[] templateHeader = new byte[6];
        templateHeader[0] = 64;
        templateHeader[1] = 2;
        templateHeader[3] = -1;
        templateHeader[4] = 1;
        templateHeader[5] = 110;
        try {
            byte[] response = null;
            // Input is flushed here and again right before each frame is written, so one match
            // costs several flush cycles of at least about 0.7 s each.
            flushJunkData();
            int probeLength = probe.length;
            int result;
            if (probe == null) {
                result = -2;
            } else if (templateCount <= 0 || templateCount > 20) {
                result = -2;
            } else {
                // Layout: byte 0 is 35, bytes 1 and 2 hold the length of everything after byte 2,
                // bytes 3 and 4 hold 5 and 0, and the probe block starts at byte 5. The buffer
                // reserves 650 bytes for each template plus 650 for the probe.
                byte[] packetBuffer = new byte[13500];
                byte[] command = new byte[(templateCount + 1) * 650];
                command[0] = 35;
                command[1] = 0;
                command[2] = 0;
                command[3] = 5;
                command[4] = 0;
                command[5] = 63;
                // Block lengths add 8 to the template length for the 6-byte header and the 2-byte
                // size field. All multi-byte fields here are little-endian through intToBytes with
                // false.
                byte[] blockLength = intToBytes(probeLength + 8, false);
                command[6] = blockLength[0];
                command[7] = blockLength[1];
                int offset;
                for (offset = 0; offset < 6; offset++) {
                    command[offset + 8] = probeHeader[offset];
                }
                // The copy loop leaves offset at 6, and adding 8 moves it to byte 14, just after
                // the header that started at byte 8, where the probe size goes.
                offset += 8;
                byte[] probeSize = intToBytes(probeLength, false);
                command[offset++] = probeSize[0];
                command[offset++] = probeSize[1];
                for (int k = 0; k < probeLength; k++) {
                    command[offset + k] = probe[k];
                }
                offset += probeLength;
                for (int t = 0; t < templateCount; t++) {
                    byte[] template = templates[t];
                    command[offset++] = 63;
                    // A block length over 600, meaning a template longer than 592 bytes, aborts
                    // with -2. Every accepted template block therefore takes at most 1 + 2 + 6 + 2
                    // + 592 = 603 of its reserved 650 bytes.
                    int templateBlockLength = template.length + 8;
                    if (templateBlockLength > 600) {
                        return -2;
                    }
                    byte[] templateBlockSize = intToBytes(templateBlockLength, false);
                    command[offset++] = templateBlockSize[0];
                    command[offset++] = templateBlockSize[1];
                    for (int k = 0; k < 6; k++) {
                        command[offset + k] = templateHeader[k];
                    }
                    offset += 6;
                    byte[] templateSize = intToBytes(template.length, false);
                    command[offset++] = templateSize[0];
                    command[offset++] = templateSize[1];
                    for (int k = 0; k < template.length; k++) {
                        command[offset + k] = template[k];
                    }
                    offset += template.length;
                }
                // Example: a 200-byte probe ends at 16 + 200 = 216, and one 200-byte template
                // block adds 11 + 200 bytes, so offset is 427, the length field is 424, and the
                // command fits in a single packet.
                byte[] commandLength = intToBytes(offset - 3, false);
                command[1] = commandLength[0];
                command[2] = commandLength[1];
                if (help)
                    Log.e(TAG, "=============================");
                if (help)
                    Log.e(TAG, "The real Verify Match Command length : " + offset);
                // Commands up to 1024 bytes go out as one DATA_FRAME_ID frame, whose checksum
                // covers only the command bytes. sendFpPackets waits for the ACK and then reads
                // the match reply.
                if (offset <= 1024) {
                    if (help)
                        Log.d(TAG, "Only One Packet");
                    if (help)
                        Log.e(TAG, ">>>>>>>=============================");
                    System.arraycopy(command, 0, packetBuffer, 3, offset);
                    byte[] payload = new byte[offset];
                    System.arraycopy(command, 0, payload, 0, offset);
                    byte[] crc = computeCrc(payload);
                    byte[] frame = new byte[payload.length + 3];
                    frame[0] = frameNumber;
                    System.arraycopy(payload, 0, frame, 1, payload.length);
                    frame[frame.length - 2] = crc[0];
                    frame[frame.length - 1] = crc[1];
                    byte[] stuffed = stuffBytes(frame);
                    byte[] packet = new byte[stuffed.length + 4];
                    System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                    packet[0] = STX;
                    packet[1] = DATA_FRAME_ID;
                    packet[packet.length - 2] = ESCAPE;
                    packet[packet.length - 1] = ETX;
                    if (help)
                        Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
                    flushJunkData();
                    // sendFpPackets gives back the still-stuffed last reply frame, or null without
                    // an ACK. unstuffBytes turns null into an empty array, and indexing that array
                    // below throws into the catch, which returns -2.
                    response = unstuffBytes(sendFpPackets(new byte[][]{packet}, frameNumber, out, in));
                    if (help)
                        Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
                } else {
                    if (help)
                        Log.d(TAG, "More than One Packet");
                    // Ceiling division. Example: offset 2500 gives 2 full chunks and a remainder
                    // of 452, so 3 packets: the first 1024 bytes, one intermediate chunk of 1024,
                    // and a last chunk of 452.
                    int packetCount = offset / 1024;
                    int remainder = offset % 1024;
                    if (remainder != 0) {
                        packetCount++;
                    }
                    if (help)
                        Log.d(TAG, "Total Packets: " + packetCount + ", : ");
                    if (help)
                        Log.e(TAG, ">>>>>>>=============================");
                    for (int n = 0; n < packetCount; n++) {
                        byte[] chunkBuffer = new byte[10500];
                        // Each chunk is framed on its own, with its own checksum and frame number.
                        // The id byte marks its role: 65 for the first chunk, 1 for intermediate
                        // chunks and 33 for the last.
                        if (n == 0) {
                            if (help)
                                Log.d(TAG, "Expecting First Packet n=0 :" + n);
                            if (help)
                                Log.e(TAG, "=============================");
                            System.arraycopy(command, 0, chunkBuffer, 3, 1024);
                            byte[] chunk = new byte[1024];
                            System.arraycopy(command, 0, chunk, 0, 1024);
                            byte[] crc = computeCrc(chunk);
                            byte[] frame = new byte[chunk.length + 3];
                            frame[0] = frameNumber;
                            System.arraycopy(chunk, 0, frame, 1, chunk.length);
                            frame[frame.length - 2] = crc[0];
                            frame[frame.length - 1] = crc[1];
                            byte[] stuffed = stuffBytes(frame);
                            byte[] packet = new byte[stuffed.length + 4];
                            System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                            packet[0] = STX;
                            packet[1] = 65;
                            packet[packet.length - 2] = ESCAPE;
                            packet[packet.length - 1] = ETX;
                            if (help)
                                Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
                            flushJunkData();
                            // The first and intermediate chunks are written without reading a
                            // reply. After 1.5 s exactly three bytes are read, and byte 1 must be
                            // ACK_ID or -1 is returned. frameNumber is advanced by hand here
                            // because checkAck is not used for these chunks.
                            sendCommand("FPS Mode", packet, (byte) 0, out, in);
                            if (help)
                                Log.i(TAG, "Data is Sent.....");
                            frameNumber++;
                            SystemClock.sleep(1500);
                            if (readBytes(3, in)[1] != ACK_ID) {
                                return -1;
                            }
                        } else if (n == packetCount - 1) {
                            if (help)
                                Log.d(TAG, "Expecting Last Packet n=noofPackets " + n);
                            if (help)
                                Log.e(TAG, ">>>>>>>=============================");
                            int packetLength;
                            byte[] chunk;
                            // Both branches compute the same length: with no remainder the last
                            // chunk is a full 1024 bytes, otherwise it is the remainder.
                            if (remainder == 0) {
                                if (help)
                                    Log.i(TAG, "Current offsets> j: " + offset);
                                packetLength = offset - (packetCount - 1) * 1024;
                                if (help)
                                    Log.i(TAG, "Current offsets>  packetLength: " + packetLength);
                                System.arraycopy(command, (packetCount - 1) * 1024, chunkBuffer, 3, packetLength);
                                chunk = new byte[packetLength];
                                System.arraycopy(command, (packetCount - 1) * 1024, chunk, 0, packetLength);
                            } else {
                                if (help)
                                    Log.i(TAG, "Current offsets> j: " + offset);
                                packetLength = offset - (packetCount - 1) * 1024;
                                if (help)
                                    Log.i(TAG, "Current offsets>  packetLength: " + packetLength);
                                System.arraycopy(command, (packetCount - 1) * 1024, chunkBuffer, 3, packetLength);
                                chunk = new byte[packetLength];
                                System.arraycopy(command, (packetCount - 1) * 1024, chunk, 0, packetLength);
                            }
                            byte[] crc = computeCrc(chunk);
                            byte[] frame = new byte[chunk.length + 3];
                            frame[0] = frameNumber;
                            System.arraycopy(chunk, 0, frame, 1, chunk.length);
                            frame[frame.length - 2] = crc[0];
                            frame[frame.length - 1] = crc[1];
                            byte[] stuffed = stuffBytes(frame);
                            byte[] packet = new byte[stuffed.length + 4];
                            System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                            packet[0] = STX;
                            packet[1] = 33;
                            packet[packet.length - 2] = ESCAPE;
                            packet[packet.length - 1] = ETX;
                            if (help)
                                Log.d(TAG, "Last data packet :\n" + HexString.bufferToHex(packet));
                            flushJunkData();
                            // Only the last chunk goes through sendFpPackets, so only it gets the
                            // frame-number ACK check and the read of the match reply.
                            response = unstuffBytes(sendFpPackets(new byte[][]{packet}, frameNumber, out, in));
                            if (help)
                                Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
                        } else {
                            if (help)
                                Log.d(TAG, "Expecting Intermediate Packets n= " + n);
                            if (help)
                                Log.e(TAG, ">>>>>>>=============================");
                            int start = n * 1024;
                            byte[] chunk = new byte[1024];
                            System.arraycopy(command, start, chunk, 0, 1024);
                            byte[] crc = computeCrc(chunk);
                            byte[] frame = new byte[chunk.length + 3];
                            frame[0] = frameNumber;
                            System.arraycopy(chunk, 0, frame, 1, chunk.length);
                            frame[frame.length - 2] = crc[0];
                            frame[frame.length - 1] = crc[1];
                            byte[] stuffed = stuffBytes(frame);
                            byte[] packet = new byte[stuffed.length + 4];
                            System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                            packet[0] = STX;
                            packet[1] = 1;
                            packet[packet.length - 2] = ESCAPE;
                            packet[packet.length - 1] = ETX;
                            if (help)
                                Log.d(TAG, "Intermidiate data packet :\n" + HexString.bufferToHex(packet));
                            flushJunkData();
                            sendCommand("FPS Mode", packet, (byte) 0, out, in);
                            frameNumber++;
                            SystemClock.sleep(1500);
                            if (readBytes(3, in)[1] != ACK_ID) {
                                return -1;
                            }
                        }
                    }
                }
                // Byte 2 of the unstuffed reply decides whether the status sits at byte 4 or byte
                // 5. A status of 5 with 0xFA (-6) at byte 6 or byte 7 is a device timeout and
                // gives -4; any other status-5 reply gives 0.
                if (response[2] == 27 && response[5] == 5 || response[2] != 27 && response[4] == 5) {
                    if (response[6] != -6 && response[7] != -6) {
                        return 0;
                    }
                    result = -4;
                    if (help)
                        Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + result);
                    return result;
                }
                // A reply whose byte 3 is 35 answers the match command. With byte 4 equal to 3,
                // byte 7 equal to 1 and byte 8 not 0xFF, the result is byte 8 plus one, so values
                // 0..126 map to 1..127, above the zero the callers test for success. Other values
                // of byte 4 or byte 7 give 0.
                if (response[3] == 35) {
                    if (response[4] == 3) {
                        if (response[7] == 1 && response[8] != -1) {
                            result = response[8] + 1;
                            if (help)
                                Log.d(TAG, "Resbuff Verify Match : " + result + ", resbuf: " + response[8]);
                        } else {
                            result = 0;
                            if (help)
                                Log.d(TAG, "In else Verify DID NOT Match : " + result);
                        }
                    } else {
                        result = 0;
                    }
                    if (help)
                        Log.e(TAG, "Result of Verify Match : " + result);
                    return result;
                }
                // Any other reply layout is treated like invalid input and gives -2.
                return -2;
            }
            return result;
        } catch (Exception e) {
            if (help) {
                Log.d(TAG, ">>> Exception in Verify Match : " + e);
                e.printStackTrace();
            }
            return -2;
        }
    }

    /**
     * Sends the probe and references unchanged as copies, whereas verifyMatch strips a 12-byte
     * header from each with extractTemplate. A positive value is returned unchanged and sets
     * returnCode to SUCCESS. 0 becomes VERIFYMATCH_INVALID_RESPONSE, -1 becomes FAILURE, -4
     * becomes TIME_OUT, and anything else becomes FAILURE.
     */
    private int verifyMatchMinutiae(byte[] template, byte[][] templates,
                                    OutputStream out, InputStream in) {
        int templateCount = templates.length;
        byte[][] references = new byte[templateCount][];
        for (int i = 0; i < templateCount; i++) {
            references[i] = copyTemplate(templates[i]);
        }
        int match = verifyMatchPackets(copyTemplate(template), references, templateCount, out, in);
        if (match > 0) {
            returnCode = SUCCESS;
            if (help)
                Log.d(TAG, "Verify Match Success ");
        } else if (match == 0) {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if (help)
                Log.d(TAG, "Verify Match Failed ");
            match = VERIFYMATCH_INVALID_RESPONSE;
        } else if (match == -1) {
            returnCode = FAILURE;
            if (help)
                Log.d(TAG, "Invalid Response for Verify Match Operation ");
            match = FAILURE;
        } else if (match == -2) {
            returnCode = INVALID_OPERATION;
            if (help)
                Log.d(TAG, "Verify Match Invalid Operation");
            match = FAILURE;
        } else if (match == -4) {
            returnCode = TIME_OUT;
            if (help)
                Log.d(TAG, "Verify Match Operation timeout.....!");
            match = TIME_OUT;
        } else {
            match = FAILURE;
        }
        return match;
    }

    /**
     * Captures a fresh single-finger template with l_getFPTemplate and matches it against the
     * references, with every reference and the capture stripped of their 12-byte headers. If the
     * capture gives null, the returnCode that l_getFPTemplate set (a license code, ENROLL_FAILED
     * or FAILURE) is returned as is.
     */
    private int verifyMany(byte[][] templates, OutputStream out, InputStream in) {
        int templateCount = templates.length;
        byte[][] references = new byte[templateCount][];
        for (int i = 0; i < templateCount; i++) {
            references[i] = extractTemplate(templates[i]);
        }
        // l_getFPTemplate can return a reply even after setting ENROLL_FAILED, so a capture that
        // reports a failed enrollment still goes on to matching.
        byte[] captured = l_getFPTemplate(out, in, 0);
        int match;
        if (captured == null) {
            if (help)
                Log.e(TAG, "Comparision Template Capture Failed");
            match = returnCode;
        } else {
            match = verifyMatchPackets(extractTemplate(captured), references, templateCount, out, in);
            if (match > 0) {
                returnCode = SUCCESS;
                if (help)
                    Log.d(TAG, "Verify Match Success ");
            } else if (match == 0) {
                returnCode = VERIFYMATCH_INVALID_RESPONSE;
                if (help)
                    Log.d(TAG, "Verify Match Failed ");
                match = VERIFYMATCH_INVALID_RESPONSE;
            } else if (match == -1) {
                returnCode = FAILURE;
                if (help)
                    Log.d(TAG, "Invalid Response for Verify Match Operation ");
                match = FAILURE;
            } else if (match == -2) {
                returnCode = INVALID_OPERATION;
                if (help)
                    Log.d(TAG, "Verify Match Invalid Operation");
                match = FAILURE;
            } else if (match == -4) {
                returnCode = TIME_OUT;
                if (help)
                    Log.d(TAG, "Verify Match Operation timeout.....!");
                match = TIME_OUT;
            } else {
                match = FAILURE;
            }
        }
        return match;
    }

    /**
     * Flushes before writing. Any failure, checked or not, leaves through rethrowUnchecked and
     * ends the surrounding receive loop in its catch.
     */
    private void sendAck(byte frame, OutputStream out, InputStream in) {
        try {
            byte[] ackBuffer = buildAck(frame);
            out.flush();
            out.write(ackBuffer);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * SystemClock.sleep never throws InterruptedException, so the catch only sees unexpected
     * runtime errors.
     */
    private void pause(int millis) {
        try {
            SystemClock.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
            returnCode = FAILURE;
        }
    }

    /**
     * Replaces timeoutTimer with a new Timer on every call and schedules the task from
     * createTimeoutTask after delay milliseconds. When it fires, the task sets timedOut, cancels
     * the timer and sets returnCode to FAILURE.
     */
    private void startTimeoutTimer(long delay) {
        try {
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            if (help)
                Log.d(TAG, "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
            timeoutTimer.schedule(timeoutTask, delay);
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Accepts the reply only if byte 1 is ACK_ID and the unstuffed frame number equals frame; only
     * then does frameNumber advance. A NAK or a mismatched number leaves frameNumber unchanged for
     * the next command. Replies shorter than three bytes are never accepted.
     */
    private boolean checkAck(byte frame, InputStream in) {
        boolean acknowledged = false;
        byte[] reply = readAckNak(in);
        if (reply.length >= 3) {
            // The bytes from index 2 onward are the stuffed frame number, either one plain byte or
            // an ESCAPE pair.
            byte[] stuffedFrame = new byte[reply.length - 2];
            System.arraycopy(reply, 2, stuffedFrame, 0, stuffedFrame.length);
            if (reply[1] == ACK_ID
                    && unstuffBytes(stuffedFrame)[0] == frame) {
                frameNumber++;
                acknowledged = true;
            }
        }
        return acknowledged;
    }

    /**
     * Produces STX, the byte 'b' and the stuffed frame number, with no ESCAPE-ETX trailer. For
     * example, frame 0x11 gives 02 62 1B 12.
     */
    private byte[] buildAck(byte frame) {
        byte[] newData = escapeByte(frame);
        byte[] ackBuffer = new byte[newData.length + 2];
        ackBuffer[0] = STX;
        ackBuffer[1] = (byte) 'b';
        System.arraycopy(newData, 0, ackBuffer, 2, newData.length);
        return ackBuffer;
    }

    /**
     * Reads one frame: bytes are skipped until startByte, then kept until endByte directly follows
     * an ESCAPE that is itself not escaped. It blocks until such a frame arrives or the stream ends
     * (EOFException) and holds the lock on in the whole time, so the flush thread cannot drain
     * bytes during the read.
     */
    private byte[] readResponse(byte startByte, byte endByte, InputStream in) throws IOException {
        ByteBuffer responseBuffer = new ByteBuffer();
        synchronized (in) {
            byte current;
            int read;
            do {
                if ((read = in.read()) == -1)
                    throw new EOFException();
                current = (byte) read;
            } while (current != startByte);
            responseBuffer.appendByte(current);
            byte previous = 0;
            while (true) {
                if ((read = in.read()) == -1)
                    throw new EOFException();
                byte next = (byte) read;
                responseBuffer.appendByte(next);
                // An ESCAPE-ETX pair with a non-escape byte before the ESCAPE always ends the
                // frame. Only runs of escapes need the parity count below.
                if (next == endByte && current == ESCAPE) {
                    if (previous != ESCAPE) {
                        break;
                    }
                    // Count the escape bytes before the terminator; an even count means it is not escaped.
                    byte[] res = responseBuffer.getBuffer();
                    // Example: ending in 1B 1B 03 with a non-escape before the run gives a count
                    // of 0, so reading continues, since that is an escaped 0x1B data byte followed
                    // by a plain 0x03. Ending in 1B 1B 1B 03 gives 1 and closes the frame. The
                    // scan stops at index 0 at the latest, because that byte holds the start byte
                    // STX.
                    int index = res.length - 4;
                    int escapes = 0;
                    for (; res[index] == ESCAPE; index--) {
                        escapes++;
                    }
                    if (escapes % 2 != 0) {
                        break;
                    }
                }
                previous = current;
                current = next;
            }
        }
        byte[] response = responseBuffer.getBuffer();
        // The start byte is always appended, so with STX as the start byte the buffer is never
        // empty and null is not returned.
        return response.length == 0 ? null : response;
    }

    /**
     * Type 0 writes 1 into byte 7 and any other value writes 3. The patched static array is then
     * framed with the given frame number, so the finger choice stays in the array for later calls.
     */
    private byte[] buildTemplateCommand(byte frame, int templateType) {
        if (templateType == 0) {
            templateCommand[7] = 1;
        } else {
            templateCommand[7] = 3;
        }
        return buildFrame(templateCommand, frame);
    }

    private byte[] buildPkmatTemplateCommand(byte frame, int templateType) {
        if (templateType == 0) {
            pkmatTemplateCommand[7] = 1;
        } else {
            pkmatTemplateCommand[7] = 3;
        }
        return buildFrame(pkmatTemplateCommand, frame);
    }

    /**
     * The mode decides bytes 22 and 23; the WSQ ratio is used only in Wsq_Mode. Template_Mode and
     * INVALID_MODE produce null, which l_sendAndReceive returns as its result.
     */
    private byte[] buildImageCommand(byte frame, Mode m, byte wsqRatio) {
        if (m == Mode.Uncompressed_Mode) {
            imageCommand[22] = 0x2C;
            imageCommand[23] = 0x00;
            compressedMode = false;
        } else if (m == Mode.Compresed_Mode) {
            imageCommand[22] = 0x3C;
            imageCommand[23] = 0x00;
        } else if (m == Mode.Wsq_Mode) {
            imageCommand[22] = (byte) 0x9c;
            imageCommand[23] = wsqRatio;
        } else {
            if (help)
                Log.e(TAG, "Invalid Command request....! " + m.toString());
            return null;
        }
        return buildFrame(imageCommand, frame);
    }

    /**
     * Blocks until length bytes have been read. A read that throws passes its exception on, and
     * end of stream is stored as 0xFF.
     */
    private byte[] readBytes(int length, InputStream in) {
        if (in == null) {
            throw new RuntimeException("Device is not connected...");
        }
        ByteBuffer buffer = new ByteBuffer();
        synchronized (in) {
            int read = 0;
            while (read < length) {
                try {
                    buffer.appendByte((byte) in.read());
                    read++;
                } catch (Exception e) {
                    if (help)
                        Log.d(TAG, "Exception is " + e);
                    throw rethrowUnchecked(e);
                }
            }
        }
        // A length of 0 gives null. Any positive length returns exactly that many bytes, because
        // the loop stops only after length reads.
        byte[] response = buffer.getBuffer();
        if (response.length == 0) {
            response = null;
        } else if (help) {
            Log.d(TAG, "Response: " + HexString.bufferToHex(response));
        }
        return response;
    }

    /**
     * Builds a two-byte field from the hex text of value. When that text converts to one byte, it
     * becomes the second slot and the first slot stays 0; otherwise the converted array is used as
     * is. With bigEndian false the slots are swapped so the low byte comes first, matching
     * readLength. Example: 4660 has the hex text 1234, giving 12 34, swapped to 34 12.
     */
    private static byte[] intToBytes(int value, boolean bigEndian) {
        byte[] bytes = new byte[2];
        byte[] hex = HexString.hexToBuffer(Integer.toHexString(value));
        if (hex.length == 1) {
            bytes[1] = hex[0];
        } else {
            bytes = hex;
        }
        if (!bigEndian) {
            byte temp = bytes[0];
            bytes[0] = bytes[1];
            bytes[1] = temp;
        }
        return bytes;
    }

    /**
     * Reads three bytes (STX, id and frame number), plus a fourth when the third is ESCAPE,
     * because a frame number of 0x11, 0x13 or 0x1B arrives as an escape pair. A stream end reads
     * as -1 and is kept as 0xFF. The lock is taken for each byte, and an exception is logged and
     * gives null.
     */
    private byte[] readAckNak(InputStream in) {
        byte[] response = null;
        try {
            ByteBuffer responseBuffer = new ByteBuffer();
            int count = 0;
            if (help) Log.d(TAG, "inside in ACKrNAK: ");
            while (true) {
                synchronized (in) {
                    byte number = (byte) in.read();
                    responseBuffer.appendByte(number);
                    count++;
                    if (count == 3) {
                        if (number == ESCAPE)
                            responseBuffer.appendByte((byte) in.read());
                        break;
                    }
                }
            }
            response = responseBuffer.getBuffer();
            if (help) Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(response));
            if (response.length == 0) {
                response = null;
            }
            return response;
        } catch (Exception e) {
            if (help) Log.d(TAG, "Exc in ACKrNAK: " + e);
        }
        return response;
    }

    /**
     * The license gates run in order: demo activation, full activation, then peripheral enabled;
     * the first one that fails sets returnCode and returns null. The template type must be 0 or 1,
     * with 1 sent as 3. The timeout byte of templateCommand is not set here, so the value last
     * written by l_fpCaptureTemplate (initially 0) is sent.
     */
    private byte[] l_getFPTemplate(final OutputStream out,
                                   final InputStream in, final int iTemplateType) {
        byte[] responseBuffer;
        if (!gSetup.isDemoActivated()) {
            returnCode = FPS_ILLEGAL_LIBRARY;
            responseBuffer = null;
        } else if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
            responseBuffer = null;
        } else if (!gSetup.isFpsEnabled()) {
            returnCode = FPS_INACTIVE_PERIPHERAL;
            responseBuffer = null;
        } else {
            responseBuffer = new byte[0];
            if (iTemplateType != 0 && iTemplateType != 1) {
                if (help) Log.d(TAG, "Enroll FPS Failed ");
                returnCode = ENROLL_FAILED;
                responseBuffer = null;
            } else {
                try {
                    responseBuffer = sendTemplateCommand(out, in,
                            iTemplateType != 0 ? 3 : 0);

                    if (responseBuffer == null) {
                        if (help) Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                        mode = Mode.INVALID_MODE;
                        returnCode = FAILURE;
                        responseBuffer = null;
                    } else {
                        if (help && responseBuffer != null
                                && responseBuffer.length > 2) {
                            Log.d(TAG, "Resp l_getFPTemplate Data is :\n"
                                    + HexString.bufferToHex(responseBuffer, 0, 2));
                        }
                        // A reply whose byte 3 is 0xFA sets ENROLL_FAILED but is still returned.
                        if (!HexString.bufferToHex(responseBuffer, 3, 1).equalsIgnoreCase("FA")) {
                            if (help) Log.d(TAG, "Enroll FPS Success ");
                        } else {
                            if (help) Log.d(TAG, "Enroll FPS Failed ");
                            returnCode = ENROLL_FAILED;
                        }
                    }
                } catch (Exception e) {
                    if (help) Log.d(TAG, "Exception in Capture " + e);
                    returnCode = FAILURE;
                }
            }
        }
        return responseBuffer;
    }

    /**
     * Receive loop for image replies. Each packet is checksum-checked and answered with an ACK or
     * a NAK. The first data packet restarts imageBuffer with what processPacket leaves after
     * cutting out the template, and later packets are appended whole. After the loop, the kept raw
     * frame decides the result: TIME_OUT, the template from bGetMinutiaeData, or the reply cut to
     * a length read after a marker.
     */
    private byte[] l_recvResponseData_new(final OutputStream out,
                                          final InputStream in, final Mode m) {
        boolean hasNextPacket = false;
        imageBuffer = new ByteBuffer();
        int j = 0;
        int bFpsPacketCount = 0;
        nakCount = 0;
        count++;
        try {
            do {
                if (help) Log.e(TAG, ">>>>>>>>>>>>> Receiving DATA START ");
                byte[] response = readResponse(STX, ETX, in);
                if (response.length == 0 || response == null) {
                    if (help) Log.e(TAG, "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
                    throw new RuntimeException(
                            "Not able to receive Response");
                }
                if (help) Log.d(TAG, ">>>>>>>>>>>>> Received Data START\n"
                        + HexString.bufferToHex(response));
                if (help) Log.e(TAG, ">>>>>>>>>>>>> Received Data DONE");
                // Short frames of 25 bytes or fewer always replace lastRawResponse. A longer frame
                // replaces it only if it is the first long frame of this call.
                if (response.length > 25) {
                    if (bFpsPacketCount < 1) {
                        lastRawResponse = response;
                        bFpsPacketCount++;
                    }
                } else {
                    lastRawResponse = response;
                }
                // Byte 7 of the still-stuffed frame decides what byte 10 means: 0x01 gives the
                // finger position, while 0x80 or 0x40 gives a quality byte scaled to 0..100. For
                // example, 0x80 is 128, and 128 / 255 * 100 = 50.2, truncated to 50.
                if (response[7] == (byte) 0x01) {
                    fingerPosition = response[10];
                } else if (response[7] == (byte) 0x80
                        || response[7] == (byte) 0x40) {
                    qualityByte = response[10];
                    if (help) Log.d(TAG, "print value of bytequality" + qualityByte);
                    quality = (int) (((float) (qualityByte & 0xff) / 255) * 100);
                }

                byte flag = response[1];
                // Drops STX, the id byte and the closing ESCAPE-ETX pair, leaving the stuffed
                // frame number, payload and checksum.
                byte receivedFrame[] = new byte[response.length - 4];
                System.arraycopy(response, 2, receivedFrame, 0,
                        receivedFrame.length);

                receivedFrame = unstuffBytes(receivedFrame);

                if (help) Log.d(TAG, "Unstuffed Response New : "
                        + HexString.bufferToHex(receivedFrame, 0, 5));
                // The unstuffed body is frame number, payload, then two checksum bytes. The
                // checksum covers only the payload, matching buildFrame on the sending side.
                byte crcData[] = new byte[receivedFrame.length - 3];
                System.arraycopy(receivedFrame, 1, crcData, 0,
                        crcData.length);

                byte newCrc[] = computeCrc(crcData);
                if (newCrc[0] == receivedFrame[receivedFrame.length - 2]
                        && newCrc[1] == receivedFrame[receivedFrame.length - 1]) {

                    // The ACK echoes the frame number the device sent, not this class's
                    // frameNumber.
                    sendAck(receivedFrame[0], out, in);
                    nakCount = 0;
                    if (help) Log.d(TAG, "CRC OK : <" + j + "> Packet Over");

                    byte header = receivedFrame[1];

                    // More packets follow while the id byte is neither LAST_PACKET_ID nor
                    // FINAL_PACKET_ID, or while the payload starts with NEXT_PACKET_HEADER. A
                    // packet that fails the checksum leaves hasNextPacket at the value set by the
                    // last good packet.
                    hasNextPacket = hasMorePackets(flag) || header == NEXT_PACKET_HEADER;
                    if (help) Log.i(TAG, "hasNextPacket: " + hasNextPacket);
                    byte[] actualData = new byte[receivedFrame.length - 3];
                    System.arraycopy(receivedFrame, 1, actualData, 0,
                            actualData.length);
                    if (flag != FIRST_DATA_PACKET_ID) {
                        j++;
                        if (help) Log.d(TAG, "Packet : " + j);
                        // Unlike the template receive loops, this one also appends packets whose
                        // payload starts with NEXT_PACKET_HEADER.
                        imageBuffer.appendBytes(actualData);
                        totalPackets = totalLength / 1024 + 1;
                        currentPacket = j;
                    } else {
                        j = 1;
                        imageBuffer = new ByteBuffer();
                        if (m == Mode.Wsq_Mode) {
                            if (help) Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
                            // In WSQ mode the first 24 bytes that processPacket leaves are dropped
                            // as well before the rest starts imageBuffer.
                            byte[] processed = processPacket(actualData, false, false);

                            byte[] rest = new byte[processed.length - 24];
                            System.arraycopy(processed, 24, rest, 0, rest.length);
                            imageBuffer.appendBytes(rest);
                        } else {
                            if (help)
                                Log.e(TAG, ">>>>> Original Code");
                            imageBuffer.appendBytes(processPacket(actualData, false, false));
                        }
                    }
                } else {
                    // Up to three NAKs in a row ask for the same packet again. A fourth
                    // consecutive failure is ACKed and the counter reset, so the loop moves on
                    // without appending that packet.
                    if (nakCount >= 3) {
                        sendAck(receivedFrame[0], out, in);
                        nakCount = 0;
                    } else {
                        sendNak(receivedFrame[0], out, in);
                        nakCount++;
                    }

                    if (help) Log.d(TAG, "CRC Failed : " + j);
                }
            } while (hasNextPacket);
            asyncDataReady = false;
        } catch (IOException e) {
            if (help) {
                Log.e(TAG, ">>> >> > IOException in recvResponseData_new " + e);
                e.printStackTrace();
            }
            imageBuffer = new ByteBuffer();
            lastRawResponse = null;
            fpTemplate = null;
            quality = 0;
            asyncDataReady = false;
            return null;
        } catch (Exception e) {
            if (help) {
                Log.e(TAG, ">>> >> > Exception in recvResponseData_new " + e);
                e.printStackTrace();
            }
            imageBuffer = new ByteBuffer();
            lastRawResponse = null;
            fpTemplate = null;
            quality = 0;
            asyncDataReady = false;
            return null;
        }

        asyncDataReady = false;
        byte[] response;
        try {
            // Unstuffs a copy of the whole frame, so STX and the id stay at bytes 0 and 1 and the
            // timeout pattern is checked at bytes 4 to 6 of the frame.
            byte copyRes[] = new byte[lastRawResponse.length];
            System.arraycopy(lastRawResponse, 0, copyRes, 0,
                    lastRawResponse.length);
            response = unstuffBytes(copyRes);
            String checking = HexString.bufferToHex(response, 0, 5);
            if (help) Log.d(TAG, "<><><> <><> <> Data in resp: " + checking);
            if (response != null
                    && response[4] == 0x05
                    && response[5] == 0x00
                    && response[6] == (byte) 0xFA) {
                if (help) Log.e(TAG, ">>> >> > Timeout has Occourred");
                returnCode = TIME_OUT;
            } else {
                // bGetMinutiaeData returns fpTemplate when processPacket found one; this also
                // repeats the device gate.
                byte[] lastSavedPacket = bGetMinutiaeData();
                if (response != null && lastSavedPacket != null) {
                    if (help)
                        Log.e(TAG, ">>> >> > Just returning back");
                    response = lastSavedPacket;
                } else {
                    // The marker is searched in the hex text of the first 25 bytes. Halving the
                    // hex index gives a byte offset, and adding 10 hex digits skips the 5-byte
                    // marker. Example: a marker at hex index 20 (byte 10) gives (20 + 10) / 2 =
                    // 15. The two bytes there are a little-endian length, and bytes 0 up to 15 + 2
                    // + length are kept.
                    int currentPayLoad = (HexString.bufferToHex(response, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;
                    if (help)
                        Log.e(TAG, "Current offset 1 : " + currentPayLoad);
                    if (help)
                        Log.e(TAG, "Current resp Length: " + response.length);
                    int lengthOfData = readLength(response, currentPayLoad, false);
                    if (help)
                        Log.d(TAG, "Current data at offset: " + HexString.bufferToHex(response, 0, currentPayLoad));
                    currentPayLoad += 2;
                    int end = currentPayLoad + lengthOfData;
                    if (help)
                        Log.e(TAG, "Current offset 2 : " + end);
                    if (help)
                        Log.d(TAG, "========\nFinal Packet Data upto offset : \n"
                                + HexString.bufferToHex(response, 0, 7));
                    response = HexString.hexToBuffer(HexString.bufferToHex(response, 0, end));
                    if (help)
                        Log.e(TAG, ">>>>>>>>> Returning Template.......!");
                }
            }
        } catch (Exception e) {
            if (help)
                Log.e(TAG, "Exception in parsing data recvResponseData_new : " + e);
            if (help)
                e.printStackTrace();
            imageBuffer = new ByteBuffer();
            lastRawResponse = null;
            // On a parsing error the method returns null, since lastRawResponse has just been
            // cleared.
            response = lastRawResponse;
        }
        return response;
    }

    private byte[] l_sendAndReceive(final OutputStream os, final InputStream is,
                                    Mode m, byte wsqRatio) throws IOException {
        // The command carries the current frameNumber, and the same value is passed on so checkAck
        // can compare the ACK with it.
        byte[] aCommand = buildImageCommand(frameNumber, m, wsqRatio);
        byte[] Response;
        if (aCommand == null) {
            Response = null;
        } else {
            flushJunkData();
            if (help)
                Log.e(TAG, ">>> The Command is :\n" + HexString.bufferToHex(aCommand));
            Response = l_sendFpPackets_new(new byte[][]{aCommand}, frameNumber, os, is, m);
        }
        return Response;
    }

    /**
     * Like l_fpCaptureTemplate, but with pkmatTemplateCommand and the PKMAT receive path. A reply
     * longer than 500 bytes yields the 512 bytes starting at offset 12. If the reply has only 501
     * to 523 bytes, that copy throws, is caught, and the whole reply is returned instead. Replies
     * of 500 bytes or fewer are also returned whole, with returnCode SUCCESS in each case.
     */
    private byte[] l_fpCapturePKMAT(final OutputStream out,
                                    final InputStream in, final FpsConfig config) {
        byte[] data = null;
        int templateType = 0;

        if (help)
            Log.d(TAG, "bFPsCaptureTemplate ");

        if ((config.getNoOfFinger() == 0 || config.getNoOfFinger() == 1)
                && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            byte[] l_fpCaptureFeature;
            try {
                if (config.getNoOfFinger() != 0) {
                    templateType = 3;
                }
                if (config.getTimeOut() > 0) {
                    pkmatTemplateCommand[4] = config.timeOut;
                } else {
                    pkmatTemplateCommand[4] = 0;
                }
                mode = Mode.Template_Mode;
                l_fpCaptureFeature = sendPKMATTemplateCommand(out, in, templateType);

                if (l_fpCaptureFeature == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    returnCode = FAILURE;
                    return data;
                }

                if (help && l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 2) {
                    Log.d(TAG, "Resp l_getFPTemplate Data is :\n"
                            + HexString.bufferToHex(l_fpCaptureFeature, 0, 2));
                }
                // Byte 3 of the returned payload equal to 0xFA is reported as TIME_OUT, and null
                // is returned.
                if (HexString.bufferToHex(l_fpCaptureFeature, 3, 1).equalsIgnoreCase("FA")) {
                    if (help)
                        Log.d(TAG, "Enroll FPS Time out occured");
                    mode = Mode.INVALID_MODE;
                    returnCode = TIME_OUT;
                    return data;
                }
                if (help)
                    Log.d(TAG, "Enroll FPS Success");
                mode = Mode.Template_Mode;
                returnCode = SUCCESS;
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "Exception in Capture " + e);
                mode = Mode.INVALID_MODE;
                returnCode = FAILURE;
                return data;
            }

            try {
                data = new byte[512];
                if (l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 500) {
                    System.arraycopy(l_fpCaptureFeature, 12, data, 0,
                            data.length);
                    if (help)
                        Log.d(TAG, " PKMAT Capture" + HexString.bufferToHex(data));
                    returnCode = SUCCESS;
                    return data;
                }
            } catch (Exception e) {
                if (help) {
                    Log.d(TAG, "Exception in LAST" + e);
                    e.printStackTrace();
                }
            }
            returnCode = SUCCESS;
            data = l_fpCaptureFeature;
        } else {
            if (help)
                Log.d(TAG, "Parameter Error ");
            mode = Mode.INVALID_MODE;
            returnCode = PARAMETER_ERROR;
        }
        return data;
    }

    /**
     * Same packet loop as recvResponseData, except that first packets go through
     * processPKMATPacket, which takes a fixed 512-byte template and sets quality to -1. The result
     * is lastPayload, the payload of the latest non-first packet; if none arrived during this
     * call, it is whatever an earlier exchange left. Any exception clears the stored template and
     * quality and returns null.
     */
    private byte[] recvPKMATResponseData(final OutputStream out,
                                         final InputStream in, boolean isVerify) {
        byte[] result = null;

        if (help)
            Log.d(TAG, "recvPKMATResponseData1");
        ByteBuffer receivedPacket = new ByteBuffer();
        nakCount = 0;
        int j = 0;
        boolean hasNextPacket = false;
        try {
            do {
                byte[] aBuffer = readResponse(STX, ETX, in);
                if (aBuffer.length == 0 || aBuffer == null) {
                    throw new RuntimeException(
                            "Not able to receive Sagem Response");
                }

                if (help)
                    Log.d(TAG, "Got STX & ETX ");
                if (help)
                    Log.d(TAG, "recvPKMATResponseData1 Respnse " + HexString.bufferToHex(aBuffer));
                if (aBuffer[7] == (byte) 0x01) {
                    fingerPosition = aBuffer[10];
                } else if (aBuffer[7] == (byte) 0x80
                        || aBuffer[7] == (byte) 0x40) {
                    qualityByte = aBuffer[10];
                    if (help)
                        Log.d(TAG, "recvPKMATResponseData1 print value of bytequality" + qualityByte);
                    quality = (int) (((float) (qualityByte & 0xff) / 255) * 100);
                }

                byte flag = aBuffer[1];
                byte receivedFrame[] = new byte[aBuffer.length - 4];
                System.arraycopy(aBuffer, 2, receivedFrame, 0,
                        receivedFrame.length);

                receivedFrame = unstuffBytes(receivedFrame);

                byte crcData[] = new byte[receivedFrame.length - 3];
                System.arraycopy(receivedFrame, 1, crcData, 0, crcData.length);

                byte newCrc[] = computeCrc(crcData);

                if (newCrc[0] == receivedFrame[receivedFrame.length - 2]
                        && newCrc[1] == receivedFrame[receivedFrame.length - 1]) {
                    sendAck(receivedFrame[0], out, in);
                    nakCount = 0;
                    if (help)
                        Log.d(TAG, "CRC OK : " + j);

                    byte header = receivedFrame[1];
                    hasNextPacket = hasMorePackets(flag) || header == NEXT_PACKET_HEADER;
                    // Packets that start with NEXT_PACKET_HEADER only keep the loop going; their
                    // bytes are neither stored nor processed.
                    if (header != NEXT_PACKET_HEADER) {
                        byte[] actualData = new byte[receivedFrame.length - 3];
                        System.arraycopy(receivedFrame, 1, actualData, 0,
                                actualData.length);

                        if (flag != FIRST_DATA_PACKET_ID) {
                            j++;
                            receivedPacket.appendBytes(actualData);
                            totalPackets = totalLength / 1024 + 1;
                            currentPacket = j;
                            lastPayload = actualData;
                            if (help)
                                Log.d(TAG, "Going via != FIRST_DATA_PACKET_ID");
                            processPKMATPacket(actualData, true, isVerify);
                        } else {
                            if (help)
                                Log.d(TAG, "Going via packet = 1");
                            receivedPacket.appendBytes(processPKMATPacket(actualData, true, isVerify));
                            j = 1;
                        }
                    }
                } else {
                    if (nakCount >= 3) {
                        sendAck(receivedFrame[0], out, in);
                        nakCount = 0;
                    } else {
                        sendNak(receivedFrame[0], out, in);
                        nakCount++;
                    }

                    if (help)
                        Log.d(TAG, "CRC Failed : " + j);
                }
            } while (hasNextPacket);
            asyncDataReady = false;
            if (help)
                Log.d(TAG, "recvResponse1 asyndata liblog1" + asyncDataReady);
        } catch (Exception e) {
            if (help) {
                Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 " + e);
                e.printStackTrace();
            }
            lastRawResponse = null;
            fpTemplate = null;
            quality = 0;
            asyncDataReady = false;
            return result;
        }

        asyncDataReady = false;
        if (help)
            Log.d(TAG, "recvResponse1 asyndata liblog2" + asyncDataReady);
        result = lastPayload;
        return result;
    }

    /**
     * Writes the command and, when responseLength is above 0, reads that many bytes without taking
     * the stream lock. Any exception is logged and gives null. responseLength is a byte, so at
     * most 127 bytes can be requested; verifyMatchPackets passes 0 and reads the ACK itself.
     */
    private byte[] sendCommand(String modeName, byte[] command, byte responseLength,
                               OutputStream out, InputStream in) {
        ByteBuffer buffer = new ByteBuffer();
        byte[] response = null;
        try {
            out.write(command);
            out.flush();
            if (help)
                Log.e(TAG, ">>>>>>> Sent Length: " + command.length);
            if (help)
                Log.e(TAG, "Sent data : " + HexString.bufferToHex(command));
            if (responseLength > 0) {
                for (int i = 0; i < responseLength; i++) {
                    buffer.appendByte((byte) in.read());
                }
                response = buffer.getBuffer();
                if (help)
                    Log.d(TAG, "Response: " + HexString.bufferToHex(response));
                return response;
            }
            if (help)
                Log.d(TAG, "Not reading any Response");
        } catch (IOException e) {
            if (help)
                Log.e(TAG, "...Exc in Sending: " + e);
        } catch (NumberFormatException e) {
            if (help)
                Log.e(TAG, "...no excep Exc in Sending: " + e);
        } catch (Exception e) {
            if (help)
                Log.e(TAG, "...Exception Caught " + e);
        }
        return response;
    }

    /**
     * Wraps each template as a block: the 6-byte header, a two-byte little-endian length, then the
     * template. Before the blocks come STX, the id, the frame number, 0x20, a little-endian total,
     * and an 8-byte header with the timeout at byte 0. Header bytes 6 and 7 hold the length of the
     * last block in the vector; verifyTemplate passes exactly one template, so that is the only
     * block.
     */
    private byte[] buildCompressedVerifyCommand(Vector<byte[]> vector, byte FrameNumber, FpsConfig config) {
        if (help)
            Log.d(TAG, "Inside verify FP ");
        if (help)
            Log.d(TAG, "v: " + vector);
        byte[][] temp = new byte[vector.size()][];
        byte[] header = new byte[8];
        header[2] = 5;
        header[5] = 63;
        byte[] isoHeader = new byte[6];
        isoHeader[0] = 64;
        isoHeader[1] = 2;
        isoHeader[4] = 1;
        isoHeader[5] = 110;
        isoHeader[3] = -1;
        byte templateSize[] = null;
        int size = 0;
        for (int i = 0; i < vector.size(); i++) {
            byte[] template = vector.elementAt(i);

            if (help)
                Log.d(TAG, "template is : " + HexString.bufferToHex(template));
            int iTempLength = template.length;
            if (help)
                Log.d(TAG, "Int to Hex " + Integer.toHexString(template.length));
            if (help)
                Log.d(TAG, "template length is : " + iTempLength);
            byte tempLen[] = intToBytes(iTempLength, false);
            if (help)
                Log.d(TAG, "template size is : " + HexString.bufferToHex(tempLen));
            // size sums the block lengths: a single 200-byte template gives 208.
            size = size + iTempLength + 8;
            temp[i] = new byte[iTempLength + 8];
            temp[i][0] = isoHeader[0];
            temp[i][1] = isoHeader[1];
            temp[i][2] = isoHeader[2];
            temp[i][3] = isoHeader[3];
            temp[i][4] = isoHeader[4];
            temp[i][5] = isoHeader[5];
            temp[i][6] = tempLen[0];
            temp[i][7] = tempLen[1];
            System.arraycopy(template, 0, temp[i], 8, iTempLength);
            if (help)
                Log.d(TAG, "data in loop  is : " + HexString.bufferToHex(temp[i]));
            templateSize = intToBytes(temp[i].length, false);
            if (help)
                Log.d(TAG, "templatesize2  is : " + HexString.bufferToHex(templateSize));
        }

        header[0] = config.getTimeOut();
        if (help)
            Log.d(TAG, "Verify time out is : " + config.getTimeOut());
        header[1] = 0;
        header[6] = templateSize[0];
        header[7] = templateSize[1];
        if (help)
            Log.d(TAG, "ISOTemp loop  is : " + HexString.bufferToHex(isoHeader));

        // Converted big-endian and then stored as element 1 followed by element 0, so the total
        // goes out low byte first. For the 208-byte example the total is 216.
        byte[] totalLen = intToBytes(size + 8, true);
        if (help)
            Log.d(TAG, "totlen  is : " + HexString.bufferToHex(totalLen));
        // size + 16 equals the final offset (14 + size) plus 2, which leaves exactly enough room
        // for the two checksum bytes after the last block.
        byte[] FinalData = new byte[size + 6 + 10];
        if (help)
            Log.d(TAG, "findata  length is : " + FinalData.length);

        FinalData[0] = STX;
        FinalData[1] = DATA_FRAME_ID;
        FinalData[2] = FrameNumber;
        FinalData[3] = 0x20;
        FinalData[4] = totalLen[1];
        FinalData[5] = totalLen[0];

        if (help)
            Log.d(TAG, "HERD2  length is : " + HexString.bufferToHex(header));
        System.arraycopy(header, 0, FinalData, 6, header.length);
        if (help)
            Log.d(TAG, "findata  is : " + HexString.bufferToHex(FinalData));

        int offset = 14;

        for (int i = 0; i < vector.size(); i++) {
            System.arraycopy(temp[i], 0, FinalData, offset, temp[i].length);
            offset = offset + temp[i].length;
        }
        if (help)
            Log.d(TAG, "findata  is :" + HexString.bufferToHex(FinalData));

        byte[] crc = null;
        try {
            // The checksum covers everything after the frame number up to the last block. For the
            // 200-byte example, offset is 222 and 219 bytes are checked.
            byte[] crcData = new byte[offset - 3];
            System.arraycopy(FinalData, 3, crcData, 0, crcData.length);
            crc = computeCrc(crcData);
        } catch (Exception e) {
            if (help)
                Log.d(TAG, "Exc : " + e);
            System.out.println("Exc :" + e);
        }
        FinalData[offset] = crc[0];
        FinalData[offset + 1] = crc[1];
        byte[] data = new byte[offset];
        // Copying from index 2 for offset bytes takes the frame number through the two checksum
        // bytes and leaves out STX and the frame id, which are added back after stuffing.
        System.arraycopy(FinalData, 2, data, 0, data.length);
        byte[] stuffedData = stuffBytes(data);
        byte abSysCmd[] = new byte[stuffedData.length + 4];
        System.arraycopy(stuffedData, 0, abSysCmd, 2, stuffedData.length);
        abSysCmd[0] = STX;
        abSysCmd[1] = DATA_FRAME_ID;
        abSysCmd[abSysCmd.length - 2] = ESCAPE;
        abSysCmd[abSysCmd.length - 1] = ETX;
        return abSysCmd;
    }

    private byte[] l_verifytemplates_new(Vector<byte[]> vectorData,
                                         final OutputStream out, final InputStream in, FpsConfig config)
            throws IOException {
        // frameNumber is read once for the frame and once more for the ACK check. Both reads see
        // the same value because nothing changes it between them.
        byte abSysCmd[] = buildCompressedVerifyCommand(vectorData, frameNumber, config);
        flushJunkData();
        if (help)
            Log.d(TAG, "Verify FP Command: " + HexString.bufferToHex(abSysCmd));
        // isVerify true makes processPacket read only the length and the timeout pattern, leaving
        // fpTemplate and quality untouched.
        return l_sendFPPackets(new byte[][]{abSysCmd}, frameNumber, out, in, true);
    }

    /**
     * The checksum covers Command only, not the frame number. Stuffing then covers the number, the
     * command and the checksum, and STX, the id and the ESCAPE-ETX trailer are added unstuffed. A
     * data byte 0x1B is therefore doubled, and readResponse can tell it from the closing pair.
     */
    private byte[] buildFrame(byte[] Command, byte FrameNumber) {
        byte[] aFrame = new byte[Command.length + 3];
        aFrame[0] = FrameNumber;
        System.arraycopy(Command, 0, aFrame, 1, Command.length);

        byte[] bytCrc = computeCrc(Command);
        aFrame[aFrame.length - 2] = bytCrc[0];
        aFrame[aFrame.length - 1] = bytCrc[1];

        byte[] stuffed = stuffBytes(aFrame);
        byte[] abSysCmd = new byte[stuffed.length + 2 + 2];
        abSysCmd[0] = STX;
        abSysCmd[1] = DATA_FRAME_ID;
        System.arraycopy(stuffed, 0, abSysCmd, 2, stuffed.length);
        abSysCmd[abSysCmd.length - 2] = ESCAPE;
        abSysCmd[abSysCmd.length - 1] = ETX;

        return abSysCmd;
    }

    /**
     * Reads totalLength little-endian from bytes 1 and 2. keepWhole plays no part, and the input
     * is always returned unchanged. Outside verify, the 7-byte marker FFFFFFFF030002 (14 hex
     * digits) is searched in the first 20 bytes: a marker at byte 5 has hex index 10, so (10 + 14)
     * / 2 = 12 is where the 512 template bytes start.
     */
    private byte[] processPKMATPacket(byte[] aInputData, boolean keepWhole,
                                      boolean isVerify) {
        try {
            totalLength = Integer.parseInt(HexString.bufferToHex(new byte[]{aInputData[2], aInputData[1]}), 16);
            if (help)
                Log.d(TAG, "processPKMATPacket totalSize : " + totalLength);
            totalPackets = totalLength / 1024 + 1;
            currentPacket = 1;

            if (aInputData != null
                    && aInputData[4] == 0x05
                    && aInputData[5] == 0x00
                    && aInputData[6] == (byte) 0xFA) {
                if (help)
                    Log.e(TAG, ">>> >> processPKMATPacket > Timeout has Occourred");
                returnCode = TIME_OUT;
            } else if (!isVerify) {
                int currentPayLoad = (HexString.bufferToHex(aInputData, 0, 20).indexOf("FFFFFFFF030002") + 14) / 2;
                if (help)
                    Log.d(TAG, "processPKMATPacket offset : " + currentPayLoad
                            + ", Data Length: " + aInputData.length);
                if (help)
                    Log.e(TAG, "processPKMATPacket Data Received at ZERO   : " + HexString.bufferToHex(aInputData, 0, 25));
                if (help)
                    Log.d(TAG, "processPKMATPacket Data at offset : " + HexString.bufferToHex(aInputData, currentPayLoad, 20));
                // fpTemplate is assigned before the copy. If fewer than 512 bytes follow the
                // marker, the copy throws and the exception is swallowed, leaving the new 512-byte
                // array unfilled.
                fpTemplate = new byte[512];
                System.arraycopy(aInputData, currentPayLoad, fpTemplate, 0,
                        fpTemplate.length);
                if (help)
                    Log.e(TAG, "processPKMATPacket Current offset : "
                            + currentPayLoad + ", fpTemplate Length : " + fpTemplate.length);
                if (help)
                    Log.d(TAG, "processPKMATPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
                String.format("%X", Byte.valueOf(fpTemplate[26]));
                quality = -1;
                if (help)
                    Log.e(TAG, "processPKMATPacket Current Quality : NOT SUPPORTED");
            }
        } catch (Exception e) {
            if (help) {
                Log.e(TAG, "processPKMATPacket Ignore Exception during verify template ");
                Log.d(TAG, "Exception in processPKMATPacket " + e);
                e.printStackTrace();
            }
        }

        return aInputData;
    }

    /**
     * Used only for match commands. The reply is read only after a valid ACK. When the ACK check
     * fails, null is returned.
     */
    private byte[] sendFpPackets(final byte mBuffer[][], byte iSequenceno,
                                 final OutputStream out, final InputStream in) throws IOException {
        for (int i = 0; i < mBuffer.length; i++) {
            if (help)
                Log.d(TAG, "resp12 and 13 ");
            final byte data[] = mBuffer[i];
            out.flush();
            if (help)
                Log.e(TAG, "SendFpPackets Command :\n" + HexString.bufferToHex(data));
            out.write(data);
            responseBuffer = null;
            // iSequenceno must equal the frame number inside data, since checkAck compares the
            // device's echo against it.
            if (checkAck(iSequenceno, in)) {
                responseBuffer = recvVerifyMatchResponse(out, in);
            }
        }
        return responseBuffer;
    }

    /**
     * fpTemplate and the response are emptied before the ACK check, so a rejected command leaves
     * bGetMinutiaeData reporting FAILURE instead of an older template, and returns null.
     */
    private byte[] l_sendFpPackets_new(final byte mBuffer[][], byte iSequenceno,
                                       final OutputStream out, final InputStream in, Mode m)
            throws IOException {
        for (int i = 0; i < mBuffer.length; i++) {
            final byte data[] = mBuffer[i];
            out.flush();
            out.write(data);
            // Emptying fpTemplate here makes a rejected command report FAILURE through
            // bGetMinutiaeData instead of returning a previous template.
            fpTemplate = new byte[0];
            responseBuffer = null;
            if (checkAck(iSequenceno, in)) {
                responseBuffer = l_recvResponseData_new(out, in, m);
            }
        }
        return responseBuffer;
    }

    /**
     * The 50 ms pause after the flush precedes each write. As with the other senders, a failed ACK
     * returns null.
     */
    private byte[] l_sendFPPackets(final byte mBuffer[][],
                                   byte iSequenceno, final OutputStream out, final InputStream in,
                                   boolean isVerify) throws IOException {
        for (int i = 0; i < mBuffer.length; i++) {
            if (help)
                Log.e(TAG, "Packet i: " + i + "\n" + HexString.bufferToHex(mBuffer[i]));

            final byte data[] = mBuffer[i];
            out.flush();
            SystemClock.sleep(50);
            out.write(data);
            responseBuffer = null;

            if (checkAck(iSequenceno, in)) {
                if (help)
                    Log.d(TAG, "ack rcvd");
                responseBuffer = recvResponseData(out, in, isVerify);
            }
        }
        return responseBuffer;
    }

    /**
     * Same flow as iGetCmpImg, but in Uncompressed_Mode, and compressedMode is cleared first. The
     * reply is copied into imageData, and a positive return is the length of the template found in
     * the reply.
     */
    private int iGetUncmpImg(final OutputStream out, final InputStream in,
                             byte[] imageData, FpsConfig config) {
        int ReturnCode = PARAMETER_ERROR;
        compressedMode = false;

        boolean parameterFlag;
        if (config.getNoOfFinger() != 0 && config.getNoOfFinger() != 1) {
            parameterFlag = false;
        } else if (config.getNoOfFinger() == 0) {
            imageCommand[7] = 1;
            parameterFlag = true;
        } else {
            imageCommand[7] = 3;
            parameterFlag = true;
        }

        if (parameterFlag && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            byte[] l_fpCaptureFeature;
            try {
                if (config.getTimeOut() > 0) {
                    imageCommand[4] = config.timeOut;
                } else {
                    imageCommand[4] = 0;
                }
                mode = Mode.Uncompressed_Mode;
                l_fpCaptureFeature = l_sendAndReceive(out, in, Mode.Uncompressed_Mode, (byte) 0);

                if (l_fpCaptureFeature == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return FAILURE;
                }

                if (help && l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 7) {
                    Log.d(TAG, "Resp l_getFpImage_new Data is :\n"
                            + HexString.bufferToHex(l_fpCaptureFeature, 0, 7));
                }
                String resp6 = HexString.bufferToHex(l_fpCaptureFeature, 6, 1);
                if (help)
                    Log.d(TAG, "Check 1 resp6 : " + resp6);
                resp6 = HexString.bufferToHex(l_fpCaptureFeature, 4, 3);
                if (help)
                    Log.d(TAG, "Check 2 resp6 : " + resp6);
                if (resp6.equalsIgnoreCase("0500FA")) {
                    if (help)
                        Log.d(TAG, "Uncompressed Enroll FPS Timeout");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    return TIME_OUT;
                }
                if (help)
                    Log.d(TAG, "Uncompressed Enroll FPS Success");
                mode = Mode.Uncompressed_Mode;
            } catch (Exception e) {
                if (help) {
                    Log.d(TAG, "Exception occoured iGetUncmpImg  " + e);
                    e.printStackTrace();
                }
                mode = Mode.INVALID_MODE;
                return FAILURE;
            }

            try {
                System.arraycopy(l_fpCaptureFeature, 0, imageData, 0,
                        l_fpCaptureFeature.length);
            } catch (Exception e) {
                e.printStackTrace();
                if (help)
                    Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
                return ReturnCode;
            }

            // Logs the whole copied length; this requires imageData to be at least as long as the
            // reply, which the copy above has already enforced.
            if (help)
                Log.d(TAG, "recv fpscapture"
                        + HexString.bufferToHex(imageData, 0, l_fpCaptureFeature.length));

            byte[] result = bGetMinutiaeData();
            if (result != null && result.length > 0) {
                ReturnCode = result.length;
            } else {
                ReturnCode = returnCode;
            }
        } else {
            if (help)
                Log.d(TAG, "Parameter error");
            mode = Mode.INVALID_MODE;
        }
        return ReturnCode;
    }

    /**
     * Strips the 12-byte header from the probe and from every reference before matching. Results
     * are mapped the same way as in verifyMatchMinutiae.
     */
    private int verifyMatch(byte[] template, byte[][] templates,
                            OutputStream out, InputStream in) {
        int templateCount = templates.length;
        byte[][] references = new byte[templateCount][];
        for (int i = 0; i < templateCount; i++) {
            references[i] = extractTemplate(templates[i]);
        }
        int match = verifyMatchPackets(extractTemplate(template), references, templateCount, out, in);
        if (match > 0) {
            returnCode = SUCCESS;
            if (help)
                Log.d(TAG, "Verify Match Success ");
        } else if (match == 0) {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if (help)
                Log.d(TAG, "Verify Match Failed ");
            match = VERIFYMATCH_INVALID_RESPONSE;
        } else if (match == -1) {
            returnCode = FAILURE;
            if (help)
                Log.d(TAG, "Invalid Response for Verify Match Operation ");
            match = FAILURE;
        } else if (match == -2) {
            returnCode = INVALID_OPERATION;
            if (help)
                Log.d(TAG, "Verify Match Invalid Operation");
            match = FAILURE;
        } else if (match == -4) {
            returnCode = TIME_OUT;
            if (help)
                Log.d(TAG, "Verify Match Operation timeout.....!");
            match = TIME_OUT;
        } else {
            match = FAILURE;
        }
        return match;
    }

    /**
     * Copies the references unchanged, but strips the header from the freshly captured template.
     * It is otherwise the same as verifyMany.
     */
    private int verifyManyMinutiae(byte[][] templates, OutputStream out, InputStream in) {
        int templateCount = templates.length;
        byte[][] references = new byte[templateCount][];
        for (int i = 0; i < templateCount; i++) {
            references[i] = copyTemplate(templates[i]);
        }
        byte[] captured = l_getFPTemplate(out, in, 0);
        int match;
        if (captured == null) {
            if (help)
                Log.e(TAG, "Comparision Template Capture Failed");
            match = returnCode;
        } else {
            match = verifyMatchPackets(extractTemplate(captured), references, templateCount, out, in);
            if (match > 0) {
                returnCode = SUCCESS;
                if (help)
                    Log.d(TAG, "Verify Match Success ");
            } else if (match == 0) {
                returnCode = VERIFYMATCH_INVALID_RESPONSE;
                if (help)
                    Log.d(TAG, "Verify Match Failed ");
                match = VERIFYMATCH_INVALID_RESPONSE;
            } else if (match == -1) {
                returnCode = FAILURE;
                if (help)
                    Log.d(TAG, "Invalid Response for Verify Match Operation ");
                match = FAILURE;
            } else if (match == -2) {
                returnCode = INVALID_OPERATION;
                if (help)
                    Log.d(TAG, "Verify Match Invalid Operation");
                match = FAILURE;
            } else if (match == -4) {
                returnCode = TIME_OUT;
                if (help)
                    Log.d(TAG, "Verify Match Operation timeout.....!");
                match = TIME_OUT;
            } else {
                match = FAILURE;
            }
        }
        return match;
    }

    /**
     * Mirrors sendAck, but uses buildNak so the device repeats the packet with that frame number.
     */
    private void sendNak(byte frame, OutputStream out, InputStream in) {
        try {
            byte[] nakBuffer = buildNak(frame);
            out.flush();
            out.write(nakBuffer);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Produces STX, the byte 'd' and the stuffed frame number; for frame 0x05 this is 02 64 05.
     */
    private byte[] buildNak(byte frame) {
        byte[] newData = escapeByte(frame);
        byte[] nakBuffer = new byte[newData.length + 2];
        nakBuffer[0] = STX;
        nakBuffer[1] = (byte) 'd';
        System.arraycopy(newData, 0, nakBuffer, 2, newData.length);
        return nakBuffer;
    }

    /**
     * Flushes input after building the frame, then sends it with isVerify false, so processPacket
     * extracts fpTemplate and quality from the reply.
     */
    private byte[] sendTemplateCommand(final OutputStream out, final InputStream in,
                                       int iTemplateType) throws IOException {
        byte[] aCommand = buildTemplateCommand(frameNumber, iTemplateType);
        flushJunkData();
        if (help)
            Log.e(TAG, "Command is : " + HexString.bufferToHex(aCommand));
        return l_sendFPPackets(new byte[][]{aCommand}, frameNumber, out, in, false);
    }

    /**
     * noOfFinger must be 0 or 1, where 1 selects template type 3, and the timeout must be 0..120;
     * the timeout is written into templateCommand byte 4. The returned array is the payload from
     * recvResponseData. Byte 3 equal to 0xFA gives null with TIME_OUT, and a null reply gives
     * FAILURE.
     */
    private byte[] l_fpCaptureTemplate(final OutputStream out,
                                       final InputStream in, final FpsConfig config) {
        byte[] data = null;
        int templateType = 0;

        if (help)
            Log.d(TAG, "bFPsCaptureTemplate ");

        if ((config.getNoOfFinger() == 0 || config.getNoOfFinger() == 1)
                && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            byte[] l_fpCaptureFeature;
            try {
                if (config.getNoOfFinger() != 0) {
                    templateType = 3;
                }
                if (config.getTimeOut() > 0) {
                    templateCommand[4] = config.timeOut;
                } else {
                    templateCommand[4] = 0;
                }
                mode = Mode.Template_Mode;
                l_fpCaptureFeature = sendTemplateCommand(out, in, templateType);

                if (l_fpCaptureFeature == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    returnCode = FAILURE;
                    return data;
                }

                if (help && l_fpCaptureFeature != null
                        && l_fpCaptureFeature.length > 2) {
                    Log.d(TAG, "Resp l_getFPTemplate Data is :\n"
                            + HexString.bufferToHex(l_fpCaptureFeature, 0, 2));
                }
                if (HexString.bufferToHex(l_fpCaptureFeature, 3, 1).equalsIgnoreCase("FA")) {
                    if (help)
                        Log.d(TAG, "Enroll FPS Time out occured");
                    mode = Mode.INVALID_MODE;
                    returnCode = TIME_OUT;
                    return data;
                }
                if (help)
                    Log.d(TAG, "Enroll FPS Success");
                mode = Mode.Template_Mode;
                returnCode = SUCCESS;
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "Exception in Capture " + e);
                mode = Mode.INVALID_MODE;
                returnCode = FAILURE;
                return data;
            }

            if (help)
                Log.d(TAG, "Recv fpscapture"
                        + HexString.bufferToHex(l_fpCaptureFeature));
            returnCode = SUCCESS;
            data = l_fpCaptureFeature;
        } else {
            if (help)
                Log.d(TAG, "Parameter Error ");
            mode = Mode.INVALID_MODE;
            returnCode = PARAMETER_ERROR;
        }
        return data;
    }

    /**
     * Receive loop for template and verify replies. The checksum, ACK/NAK and continuation rules
     * are the same as in l_recvResponseData_new. Packets that start with NEXT_PACKET_HEADER only
     * keep the loop going. The result is lastPayload; when no non-first packet arrived in this
     * call, it holds the value from an earlier exchange. Any exception clears the stored template
     * and quality and returns null.
     */
    private byte[] recvResponseData(final OutputStream out,
                                    final InputStream in, boolean isVerify) {
        byte[] result = null;
        ByteBuffer receivedPacket = new ByteBuffer();
        nakCount = 0;
        int j = 0;
        boolean hasNextPacket = false;
        try {
            do {
                byte[] aBuffer = readResponse(STX, ETX, in);
                if (aBuffer.length == 0 || aBuffer == null) {
                    throw new RuntimeException(
                            "Not able to receive Sagem Response");
                }

                if (help)
                    Log.d(TAG, "Got STX & ETX ");
                if (help)
                    Log.d(TAG, "Respnse " + HexString.bufferToHex(aBuffer));
                if (aBuffer[7] == (byte) 0x01) {
                    fingerPosition = aBuffer[10];
                } else if (aBuffer[7] == (byte) 0x80
                        || aBuffer[7] == (byte) 0x40) {
                    qualityByte = aBuffer[10];
                    if (help)
                        Log.d(TAG, "print value of bytequality" + qualityByte);
                    quality = (int) (((float) (qualityByte & 0xff) / 255) * 100);
                }

                byte flag = aBuffer[1];
                byte receivedFrame[] = new byte[aBuffer.length - 4];
                System.arraycopy(aBuffer, 2, receivedFrame, 0,
                        receivedFrame.length);

                receivedFrame = unstuffBytes(receivedFrame);

                byte crcData[] = new byte[receivedFrame.length - 3];
                System.arraycopy(receivedFrame, 1, crcData, 0, crcData.length);

                byte newCrc[] = computeCrc(crcData);

                if (newCrc[0] == receivedFrame[receivedFrame.length - 2]
                        && newCrc[1] == receivedFrame[receivedFrame.length - 1]) {
                    sendAck(receivedFrame[0], out, in);
                    nakCount = 0;
                    if (help)
                        Log.d(TAG, "CRC OK : " + j);

                    byte header = receivedFrame[1];
                    hasNextPacket = hasMorePackets(flag) || header == NEXT_PACKET_HEADER;
                    if (header != NEXT_PACKET_HEADER) {
                        byte[] actualData = new byte[receivedFrame.length - 3];
                        System.arraycopy(receivedFrame, 1, actualData, 0,
                                actualData.length);

                        // Later packets are passed to processPacket with keepWhole true only for
                        // its side effects: total length, timeout flag, fpTemplate and quality.
                        // The packet itself is returned unchanged.
                        if (flag != FIRST_DATA_PACKET_ID) {
                            j++;
                            receivedPacket.appendBytes(actualData);
                            totalPackets = totalLength / 1024 + 1;
                            currentPacket = j;
                            lastPayload = actualData;
                            processPacket(actualData, true, isVerify);
                        } else {
                            receivedPacket.appendBytes(processPacket(actualData, true, isVerify));
                            j = 1;
                        }
                    }
                } else {
                    if (nakCount >= 3) {
                        sendAck(receivedFrame[0], out, in);
                        nakCount = 0;
                    } else {
                        sendNak(receivedFrame[0], out, in);
                        nakCount++;
                    }

                    if (help)
                        Log.d(TAG, "CRC Failed : " + j);
                }
            } while (hasNextPacket);
            asyncDataReady = false;
            if (help)
                Log.d(TAG, "recvResponse1 asyndata liblog1" + asyncDataReady);
        } catch (Exception e) {
            if (help) {
                Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 " + e);
                e.printStackTrace();
            }
            lastRawResponse = null;
            fpTemplate = null;
            quality = 0;
            asyncDataReady = false;
            return result;
        }

        asyncDataReady = false;
        if (help)
            Log.d(TAG, "recvResponse1 asyndata liblog2" + asyncDataReady);
        result = lastPayload;
        return result;
    }

    /**
     * Frame layout: STX, the id, the frame number, an 11-byte header with the timeout at byte 3,
     * the template, then two checksum bytes. Only the last template in the vector is sent.
     * Example: a 512-byte template gives offset 3 + 11 + 512 = 526, and the checksum covers the
     * 523 bytes after the frame number.
     */
    private byte[] buildPkmatCpVerCommand(Vector<byte[]> vector, byte FrameNumber, FpsConfig config) {
        if (help)
            Log.d(TAG, "Inside getVerifyPKMATCommand FP ");
        byte header[] = new byte[11];
        header[0] = 32;
        header[1] = 8;
        header[2] = 2;
        header[5] = 5;
        header[8] = 53;
        header[10] = 2;
        header[3] = config.getTimeOut();
        byte[] template = null;
        for (int i = 0; i < vector.size(); i++) {
            template = vector.elementAt(i);
            if (help)
                Log.d(TAG, "template is : " + HexString.bufferToHex(template));
        }
        byte[] finalBuffer = new byte[header.length + 3 + template.length + 2];
        finalBuffer[0] = STX;
        finalBuffer[1] = DATA_FRAME_ID;
        finalBuffer[2] = FrameNumber;

        System.arraycopy(header, 0, finalBuffer, 3, header.length);
        System.arraycopy(template, 0, finalBuffer, header.length + 3, template.length);
        int offset = header.length + 3 + template.length;

        if (help)
            Log.e(TAG, " >> FinalData  is :" + HexString.bufferToHex(finalBuffer));

        byte crc[] = null;
        try {
            byte[] crcData = new byte[offset - 3];
            System.arraycopy(finalBuffer, 3, crcData, 0,
                    crcData.length);
            crc = computeCrc(crcData);
        } catch (Exception e) {
            if (help)
                Log.d(TAG, "Exc : " + e);
            System.out.println("Exc :" + e);
        }
        finalBuffer[offset] = crc[0];
        finalBuffer[offset + 1] = crc[1];
        byte[] data = new byte[offset];
        // Takes the frame number through the checksum, which together are offset bytes from index
        // 2, and stuffs them. STX, the id and the trailer are added afterward.
        System.arraycopy(finalBuffer, 2, data, 0, data.length);
        data = stuffBytes(data);
        byte abSysCmd[] = new byte[data.length + 4];
        System.arraycopy(data, 0, abSysCmd, 2, data.length);
        abSysCmd[0] = STX;
        abSysCmd[1] = DATA_FRAME_ID;
        abSysCmd[abSysCmd.length - 2] = ESCAPE;
        abSysCmd[abSysCmd.length - 1] = ETX;
        return abSysCmd;
    }

    /**
     * Sends with isVerify true, so the PKMAT receive path skips template extraction and returns
     * the last payload for verifyPKMAT to judge.
     */
    private byte[] l_verifyPKMATTemplates(Vector<byte[]> vectorData,
                                     final OutputStream out, final InputStream in, FpsConfig config)
            throws IOException {
        byte abSysCmd[] = buildPkmatCpVerCommand(vectorData, frameNumber, config);
        flushJunkData();
        if (help)
            Log.d(TAG, "Verify PKMAT FP Command: " + HexString.bufferToHex(abSysCmd));
        return l_sendPKMATFPPackets(new byte[][]{abSysCmd}, frameNumber, out, in, true);
    }

    /**
     * Reads totalLength little-endian from bytes 1 and 2; for example, B8 0B gives hex 0BB8, which
     * is 3000. Outside verify, the 5-byte marker FFFFFFFF6E is searched in the first 20 bytes, the
     * little-endian template length after it is read, and that many bytes become fpTemplate.
     * quality is then set to template byte 26, read signed, so raw values above 127 come out
     * negative. Exceptions are swallowed, and the input returns as it stood.
     */
    private byte[] processPacket(byte[] aInputData, boolean keepWhole, boolean isVerify) {
        try {
            totalLength = Integer.parseInt(HexString.bufferToHex(new byte[]{aInputData[2], aInputData[1]}), 16);
            if (help)
                Log.d(TAG, "ProcessPacket totalSize : " + totalLength);
            totalPackets = totalLength / 1024 + 1;
            currentPacket = 1;

            if (aInputData != null
                    && aInputData[4] == 0x05
                    && aInputData[5] == 0x00
                    && aInputData[6] == (byte) 0xFA) {
                if (help)
                    Log.e(TAG, ">>> >> processPacket > Timeout has Occourred");
                returnCode = TIME_OUT;
            } else if (!isVerify) {
                int currentPayLoad = (HexString.bufferToHex(aInputData, 0, 20).indexOf("FFFFFFFF6E") + 10) / 2;
                if (help)
                    Log.e(TAG, "ProcessPacket offset : " + currentPayLoad);
                if (help)
                    Log.e(TAG, "ProcessPacket Data Length: " + aInputData.length);
                if (help)
                    Log.e(TAG, "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(aInputData));
                if (help)
                    Log.d(TAG, "ProcessPacket Data at offset : " + HexString.bufferToHex(aInputData, currentPayLoad, 20));
                fpTemplate = new byte[readLength(aInputData, currentPayLoad, false)];
                currentPayLoad += 2;
                System.arraycopy(aInputData, currentPayLoad, fpTemplate, 0,
                        fpTemplate.length);
                if (help)
                    Log.e(TAG, "ProcessPacket Current offset : " + currentPayLoad);
                if (help)
                    Log.e(TAG, "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
                if (help)
                    Log.d(TAG, "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
                String qualityHex = String.format("%X", Byte.valueOf(fpTemplate[26]));
                quality = fpTemplate[26];
                // With keepWhole false, as used for images, the template and a trailer are cut
                // off and only the bytes after them are returned. With true, the input comes back
                // whole.
                if (!keepWhole) {
                    if (help)
                        Log.e(TAG, "ProcessPacket Current Quality : " + qualityHex + ", Val: " + fpTemplate[26]);
                    // Example: a 300-byte template starting at byte 17 ends at 317. If bytes 324
                    // and 325 are 00 0A, the returned part starts at 324; otherwise it starts at
                    // 320.
                    int end = currentPayLoad + fpTemplate.length;
                    if (aInputData[end + 7] == 0x00
                            && aInputData[end + 8] == 0x0a) {
                        end += 7;
                    } else {
                        end += 3;
                    }
                    byte[] tempsavedImage = new byte[12];
                    System.arraycopy(aInputData, end, tempsavedImage,
                            0, tempsavedImage.length);
                    byte[] newsavedImage = new byte[aInputData.length - end];
                    System.arraycopy(aInputData, end, newsavedImage,
                            0, newsavedImage.length);
                    aInputData = newsavedImage;
                }
            }
        } catch (Exception e) {
            if (help) {
                Log.e(TAG, "Ignore Exception during verify template ");
                Log.e(TAG, "Exception in ProcessPacket " + e);
                e.printStackTrace();
            }
        }
        return aInputData;
    }

    /**
     * Same sequence as l_sendFPPackets (flush, 50 ms pause, write, ACK check), but the reply goes
     * through recvPKMATResponseData.
     */
    private byte[] l_sendPKMATFPPackets(final byte mBuffer[][],
                                        byte iSequenceno, final OutputStream out, final InputStream in,
                                        boolean isVerify) throws IOException {
        for (int i = 0; i < mBuffer.length; i++) {
            if (help)
                Log.e(TAG, "sendPKMATFPPackets1 Packet i: " + i + "\n"
                        + HexString.bufferToHex(mBuffer[i]));

            final byte data[] = mBuffer[i];
            out.flush();
            SystemClock.sleep(50);
            out.write(data);
            responseBuffer = null;

            if (checkAck(iSequenceno, in)) {
                if (help)
                    Log.d(TAG, "sendPKMATFPPackets1 ack rcvd");
                responseBuffer = recvPKMATResponseData(out, in, isVerify);
            }
        }
        return responseBuffer;
    }

    /**
     * Expects fpData to carry a little-endian length at bytes 10 and 11 and the template from byte
     * 12, the layout iFpsVerifyMinutiae builds. After a 500 ms pause, byte 3 equal to 0xFA gives
     * TIME_OUT, byte 4 equal to 1 gives SUCCESS, and anything else gives FAILURE. A timeout
     * outside 0..120 returns PARAMETER_ERROR and leaves returnCode as it was.
     */
    private int verifyTemplate(final OutputStream out, InputStream in,
                               byte[] fpData, FpsConfig config) {
        int ReturnCode;

        if (config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            try {
                if (help)
                    Log.d(TAG, "fpdata is : " + HexString.bufferToHex(fpData));
                // Example: bytes 2C 01 give a length of 300, so fpData must hold at least 312
                // bytes or the copy throws and FAILURE is returned.
                int length = readLength(fpData, 10, false);
                if (help)
                    Log.d(TAG, "Length is " + length);
                byte[] template = new byte[length];
                System.arraycopy(fpData, 12, template, 0, length);

                if (help)
                    Log.d(TAG, "Template: " + HexString.bufferToHex(template));

                Vector<byte[]> vectorData = new Vector<>();
                vectorData.addElement(template);

                byte[] dataOut = l_verifytemplates_new(vectorData, out, in, config);

                if (dataOut == null) {
                    if (help)
                        Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    returnCode = FAILURE;
                    ReturnCode = FAILURE;
                } else {
                    if (help && dataOut != null && dataOut.length > 2) {
                        Log.d(TAG, "Resp l_getFPTemplate Data is :\n"
                                + HexString.bufferToHex(dataOut, 0, 2));
                    }
                    pause(500);
                    if (dataOut[3] == (byte) 0xFA) {
                        returnCode = TIME_OUT;
                        ReturnCode = TIME_OUT;
                    } else if (dataOut != null && dataOut.length > 4 && dataOut[4] == (byte) 0x01) {
                        if (help)
                            Log.d(TAG, "Verify FPS Success ");
                        returnCode = SUCCESS;
                        ReturnCode = SUCCESS;
                    } else {
                        if (help)
                            Log.d(TAG, "Verify FPS Failed ");
                        returnCode = FAILURE;
                        ReturnCode = FAILURE;
                    }
                }
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "" + e);
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        } else {
            ReturnCode = PARAMETER_ERROR;
        }
        return ReturnCode;
    }

    /**
     * Runs on the Timer thread after flushDelay. The interrupt cannot cut SystemClock.sleep short,
     * so setting flushDone is what ends the drain thread and releases the wait in flushJunkData.
     */
    private TimerTask createFlushTask() {
        return new TimerTask() {
            @Override
            public void run() {
                flushThread.setUncaughtExceptionHandler(null);
                flushThread.interrupt();
                flushThread = null;
                flushDone = true;
            }
        };
    }

    /**
     * Stuffs a single byte: 0x11, 0x13 and 0x1B become two-byte pairs, and every other value stays
     * one byte.
     */
    private static byte[] escapeByte(byte Data) {
        return stuffBytes(new byte[]{Data});
    }

    /**
     * Sends pkmatTemplateCommand with the current frameNumber, and isVerify false, so
     * processPKMATPacket fills fpTemplate from the reply.
     */
    private byte[] sendPKMATTemplateCommand(final OutputStream out, final InputStream in,
                                            int iTemplateType) throws IOException {
        byte[] aCommand = buildPkmatTemplateCommand(frameNumber, iTemplateType);
        flushJunkData();
        if (help)
            Log.e(TAG, "getPKMATTemplate Command is:\n" + HexString.bufferToHex(aCommand));
        return l_sendPKMATFPPackets(new byte[][]{aCommand}, frameNumber, out, in, false);
    }

    /**
     * Returns a separate array of the same length and content, so the match command is built from
     * a snapshot of the caller's bytes.
     */
    private byte[] copyTemplate(byte[] template) {
        int length = template.length;
        byte[] copy = new byte[length];
        System.arraycopy(template, 0, copy, 0, length);
        if (help)
            Log.d(TAG, "Template: " + HexString.bufferToHex(copy));
        return copy;
    }

    /**
     * Sends fpData unchanged, with no header parsing, inside the PKMAT verify frame. The reply is
     * judged exactly as in verifyTemplate: 0xFA at byte 3 is TIME_OUT, 1 at byte 4 is SUCCESS,
     * anything else is FAILURE.
     */
    private int verifyPKMAT(final OutputStream out, InputStream in,
                            byte[] fpData, FpsConfig config) {
        int ReturnCode;

        if (config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
            try {
                if (help)
                    Log.d(TAG, "iFpsVerifyPKMAT fpdata is : " + HexString.bufferToHex(fpData));

                Vector<byte[]> vectorData = new Vector<>();
                vectorData.addElement(fpData);

                byte[] dataOut = l_verifyPKMATTemplates(vectorData, out, in, config);

                if (dataOut == null) {
                    if (help)
                        Log.e(TAG, "iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");
                    imageBuffer = new ByteBuffer();
                    mode = Mode.INVALID_MODE;
                    returnCode = FAILURE;
                    ReturnCode = FAILURE;
                } else {
                    if (help && dataOut != null && dataOut.length > 2) {
                        Log.e(TAG, "Resp l_getPKMATFPTemplate Data is :\n"
                                + HexString.bufferToHex(dataOut, 0, 2));
                    }
                    pause(500);
                    if (dataOut[3] == (byte) 0xFA) {
                        returnCode = TIME_OUT;
                        ReturnCode = TIME_OUT;
                    } else if (dataOut != null && dataOut.length > 4 && dataOut[4] == (byte) 0x01) {
                        if (help)
                            Log.d(TAG, "Verify FPS Success ");
                        returnCode = SUCCESS;
                        ReturnCode = SUCCESS;
                    } else {
                        if (help)
                            Log.d(TAG, "Verify FPS Failed ");
                        returnCode = FAILURE;
                        ReturnCode = FAILURE;
                    }
                }
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "" + e);
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        } else {
            ReturnCode = PARAMETER_ERROR;
        }
        return ReturnCode;
    }

    /**
     * Starts a new drain thread and a new Timer on every call. The Timer's task stops the thread
     * once flushDelay has passed.
     */
    private void startFlush() {
        try {
            flushThread = new FlushThread();
            flushThread.start();
            flushTimer = new Timer();
            flushTask = createFlushTask();
            flushTimer.schedule(flushTask, flushDelay);
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Example: an id of 0xA1 or 0xE1 ends the reply, while 0xC1 or any other id means more packets
     * follow.
     */
    private static boolean hasMorePackets(byte flag) {
        return flag != LAST_PACKET_ID && flag != FINAL_PACKET_ID;
    }

    /**
     * Reverses the 12-byte header layout used by iFpsVerifyMinutiae: the template length is read
     * little-endian from bytes 10 and 11, and that many bytes are copied from byte 12 on. Bytes 2C
     * 01 copy 300 bytes, so the input must hold at least 312 bytes.
     */
    private byte[] extractTemplate(byte[] rawTemplate) {
        int length = readLength(rawTemplate, 10, false);
        if (help)
            Log.d(TAG, "Length is " + length);
        byte[] template = new byte[length];
        System.arraycopy(rawTemplate, 12, template, 0, length);
        if (help)
            Log.d(TAG, "Template: " + HexString.bufferToHex(template));
        return template;
    }

    /**
     * Interrupts the thread, cancels the timer, drops the references and sets flushDone. It does
     * no harm when the timer task has already run or when nothing is running.
     */
    private void stopFlush() {
        try {
            if (flushThread != null)
                flushThread.interrupt();
            flushThread = null;
            if (flushTimer != null)
                flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            flushThread = null;
            flushDone = true;
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Uses the same checksum, ACK/NAK and continuation rules as the other receive loops, but
     * returns the raw, still-stuffed frame of the last packet read; the caller unstuffs and
     * decodes it. Exceptions, including EOF, go to the caller. A first packet still runs through
     * processPacket with keepWhole false, which can overwrite fpTemplate, totalLength and quality.
     */
    private byte[] recvVerifyMatchResponse(final OutputStream out, final InputStream in) throws IOException {
        boolean hasNextPacket = false;
        ByteBuffer receivedPacket = new ByteBuffer();
        int j = 0;
        nakCount = 0;
        byte[] aBuffer;
        do {
            aBuffer = readResponse(STX, ETX, in);
            if (aBuffer.length == 0 || aBuffer == null) {
                throw new RuntimeException(
                        "Not able to receive Sagem Response");
            }
            if (help)
                Log.d(TAG, "Got STX & ETX ");
            if (help)
                Log.d(TAG, "Respnse " + HexString.bufferToHex(aBuffer));

            byte flag = aBuffer[1];
            byte receivedFrame[] = new byte[aBuffer.length - 4];
            System.arraycopy(aBuffer, 2, receivedFrame, 0,
                    receivedFrame.length);

            receivedFrame = unstuffBytes(receivedFrame);

            byte crcData[] = new byte[receivedFrame.length - 3];
            System.arraycopy(receivedFrame, 1, crcData, 0, crcData.length);

            byte newCrc[] = computeCrc(crcData);

            if (newCrc[0] == receivedFrame[receivedFrame.length - 2]
                    && newCrc[1] == receivedFrame[receivedFrame.length - 1]) {
                sendAck(receivedFrame[0], out, in);
                nakCount = 0;
                byte header = receivedFrame[1];
                hasNextPacket = hasMorePackets(flag) || header == NEXT_PACKET_HEADER;
                if (header != NEXT_PACKET_HEADER) {
                    byte[] actualData = new byte[receivedFrame.length - 3];
                    System.arraycopy(receivedFrame, 1, actualData, 0,
                            actualData.length);
                    if (flag != FIRST_DATA_PACKET_ID) {
                        j++;
                        receivedPacket.appendBytes(actualData);
                        totalPackets = totalLength / 1024 + 1;
                        currentPacket = j;
                    } else {
                        j = 1;
                        receivedPacket.appendBytes(processPacket(actualData, false, false));
                    }
                }
            } else if (nakCount >= 3) {
                sendAck(receivedFrame[0], out, in);
                nakCount = 0;
            } else {
                sendNak(receivedFrame[0], out, in);
                nakCount++;
            }
        } while (hasNextPacket);
        return aBuffer;
    }

    /**
     * Example: 11 05 1B becomes 1B 12 05 1B 1B. countStuffedLength sizes the output exactly, so
     * every slot gets filled.
     */
    private static byte[] stuffBytes(byte[] buffer) {
        byte[] stuffed = new byte[countStuffedLength(buffer)];

        int position = 0;
        try {
            for (int i = 0; i < buffer.length; i++) {
                switch (buffer[i]) {
                    case 0x11:
                        stuffed[position++] = 0x1B;
                        stuffed[position++] = 0x12;
                        break;
                    case 0x13:
                        stuffed[position++] = 0x1B;
                        stuffed[position++] = 0x14;
                        break;
                    case 0x1B:
                        stuffed[position++] = 0x1B;
                        stuffed[position++] = 0x1B;
                        break;
                    default:
                        stuffed[position++] = buffer[i];
                        break;
                }
            }
        } catch (Exception e) {

        }
        return stuffed;
    }

    /**
     * Blocks the caller. It polls every 50 ms until the timer task, or an error in the drain
     * thread, sets flushDone, then stops everything and waits another 500 ms. With the default 200
     * ms delay, each call takes at least about 0.7 s.
     */
    private void flushJunkData() {
        try {
            if (help)
                Log.i(TAG, "FlushJunkData");
            flushDone = false;
            startFlush();
            do {
                SystemClock.sleep(50);
            } while (flushDone == false);
            stopFlush();
            stopFlush();
            SystemClock.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses stuffBytes: 1B 12 gives 11, 1B 14 gives 13, and 1B 1B gives 1B. 0x1B followed by
     * any other byte drops both, which is how the closing ESCAPE-ETX pair disappears when a whole
     * frame is unstuffed. A lone 0x1B at the end makes the look-ahead throw, and the catch keeps
     * what was decoded so far. A null input gives an empty array.
     */
    private static byte[] unstuffBytes(byte[] buffer) {
        ByteBuffer receivedPacket = new ByteBuffer();
        try {
            for (int i = 0; i < buffer.length; i++) {
                switch (buffer[i]) {
                    case 0x1B:
                        switch (buffer[i + 1]) {
                            case 0x12:
                                receivedPacket.appendByte((byte) 0x11);
                                break;
                            case 0x14:
                                receivedPacket.appendByte((byte) 0x13);
                                break;
                            case 0x1B:
                                receivedPacket.appendByte((byte) 0x1B);
                                break;
                        }
                        i++;
                        break;
                    default:
                        receivedPacket.appendByte(buffer[i]);
                        break;
                }
            }
        } catch (Exception e) {
            if (help) Log.d(TAG, "Exception while unstuffing: " + e);
        }
        return receivedPacket.getBuffer();
    }

    /**
     * Runs on the timeout Timer thread. It sets timedOut, cancels that timer and records FAILURE
     * in returnCode.
     */
    private TimerTask createTimeoutTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (help) Log.d(TAG, "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
                timedOut = true;
                cancelTimeoutTimer();
                returnCode = FAILURE;
            }
        };
    }

    /**
     * Table-driven two-byte checksum starting from 00 00. For each byte, crc[1] XOR the data byte,
     * masked to 0..255, selects an entry: crc[0] becomes the high-table entry and crc[1] becomes
     * the low-table entry XOR the previous crc[0]. An empty input returns 00 00. Frames carry
     * crc[0] first.
     */
    private static byte[] computeCrc(byte[] data) {
        byte[] crc = new byte[2];
        for (int i = 0; i < data.length; i++) {
            final short index = (short) ((crc[1] ^ data[i]) & 0xFF);
            crc[1] = (byte) (crcLowTable[index] ^ crc[0]);
            crc[0] = crcHighTable[index];
        }
        return crc;
    }

    /**
     * Two 256-entry tables indexed by the byte computed in computeCrc. Both must stay in step with
     * the peripheral's own checksum, or every frame is NAKed.
     */
    private static final byte[] crcHighTable =
            {
                    0x00, 0x21, 0x42, 0x63, (byte) 0x84, (byte) 0xa5, (byte) 0xc6, (byte) 0xe7, 0x08, 0x29, 0x4a, 0x6b, (byte) 0x8c, (byte) 0xad, (byte) 0xce, (byte) 0xef,
                    0x31, 0x10, 0x73, 0x52, (byte) 0xb5, (byte) 0x94, (byte) 0xf7, (byte) 0xd6, 0x39, 0x18, 0x7b, 0x5a, (byte) 0xbd, (byte) 0x9c, (byte) 0xff, (byte) 0xde,
                    0x62, 0x43, 0x20, 0x01, (byte) 0xe6, (byte) 0xc7, (byte) 0xa4, (byte) 0x85, 0x6a, 0x4b, 0x28, 0x09, (byte) 0xee, (byte) 0xcf, (byte) 0xac, (byte) 0x8d,
                    0x53, 0x72, 0x11, 0x30, (byte) 0xd7, (byte) 0xf6, (byte) 0x95, (byte) 0xb4, 0x5b, 0x7a, 0x19, 0x38, (byte) 0xdf, (byte) 0xfe, (byte) 0x9d, (byte) 0xbc,
                    (byte) 0xc4, (byte) 0xe5, (byte) 0x86, (byte) 0xa7, 0x40, 0x61, 0x02, 0x23, (byte) 0xcc, (byte) 0xed, (byte) 0x8e, (byte) 0xaf, 0x48, 0x69, 0x0a, 0x2b,
                    (byte) 0xf5, (byte) 0xd4, (byte) 0xb7, (byte) 0x96, 0x71, 0x50, 0x33, 0x12, (byte) 0xfd, (byte) 0xdc, (byte) 0xbf, (byte) 0x9e, 0x79, 0x58, 0x3b, 0x1a,
                    (byte) 0xa6, (byte) 0x87, (byte) 0xe4, (byte) 0xc5, 0x22, 0x03, 0x60, 0x41, (byte) 0xae, (byte) 0x8f, (byte) 0xec, (byte) 0xcd, 0x2a, 0x0b, 0x68, 0x49,
                    (byte) 0x97, (byte) 0xb6, (byte) 0xd5, (byte) 0xf4, 0x13, 0x32, 0x51, 0x70, (byte) 0x9f, (byte) 0xbe, (byte) 0xdd, (byte) 0xfc, 0x1b, 0x3a, 0x59, 0x78,
                    (byte) 0x88, (byte) 0xa9, (byte) 0xca, (byte) 0xeb, 0x0c, 0x2d, 0x4e, 0x6f, (byte) 0x80, (byte) 0xa1, (byte) 0xc2, (byte) 0xe3, 0x04, 0x25, 0x46, 0x67,
                    (byte) 0xb9, (byte) 0x98, (byte) 0xfb, (byte) 0xda, 0x3d, 0x1c, 0x7f, 0x5e, (byte) 0xb1, (byte) 0x90, (byte) 0xf3, (byte) 0xd2, 0x35, 0x14, 0x77, 0x56,
                    (byte) 0xea, (byte) 0xcb, (byte) 0xa8, (byte) 0x89, 0x6e, 0x4f, 0x2c, 0x0d, (byte) 0xe2, (byte) 0xc3, (byte) 0xa0, (byte) 0x81, 0x66, 0x47, 0x24, 0x05,
                    (byte) 0xdb, (byte) 0xfa, (byte) 0x99, (byte) 0xb8, 0x5f, 0x7e, 0x1d, 0x3c, (byte) 0xd3, (byte) 0xf2, (byte) 0x91, (byte) 0xb0, 0x57, 0x76, 0x15, 0x34,
                    0x4c, 0x6d, 0x0e, 0x2f, (byte) 0xc8, (byte) 0xe9, (byte) 0x8a, (byte) 0xab, 0x44, 0x65, 0x06, 0x27, (byte) 0xc0, (byte) 0xe1, (byte) 0x82, (byte) 0xa3,
                    0x7d, 0x5c, 0x3f, 0x1e, (byte) 0xf9, (byte) 0xd8, (byte) 0xbb, (byte) 0x9a, 0x75, 0x54, 0x37, 0x16, (byte) 0xf1, (byte) 0xd0, (byte) 0xb3, (byte) 0x92,
                    0x2e, 0x0f, 0x6c, 0x4d, (byte) 0xaa, (byte) 0x8b, (byte) 0xe8, (byte) 0xc9, 0x26, 0x07, 0x64, 0x45, (byte) 0xa2, (byte) 0x83, (byte) 0xe0, (byte) 0xc1,
                    0x1f, 0x3e, 0x5d, 0x7c, (byte) 0x9b, (byte) 0xba, (byte) 0xd9, (byte) 0xf8, 0x17, 0x36, 0x55, 0x74, (byte) 0x93, (byte) 0xb2, (byte) 0xd1, (byte) 0xf0
            };

    private static final byte[] crcLowTable =
            {
                    0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x81, (byte) 0x91, (byte) 0xa1, (byte) 0xb1, (byte) 0xc1, (byte) 0xd1, (byte) 0xe1, (byte) 0xf1,
                    0x12, 0x02, 0x32, 0x22, 0x52, 0x42, 0x72, 0x62, (byte) 0x93, (byte) 0x83, (byte) 0xb3, (byte) 0xa3, (byte) 0xd3, (byte) 0xc3, (byte) 0xf3, (byte) 0xe3,
                    0x24, 0x34, 0x04, 0x14, 0x64, 0x74, 0x44, 0x54, (byte) 0xa5, (byte) 0xb5, (byte) 0x85, (byte) 0x95, (byte) 0xe5, (byte) 0xf5, (byte) 0xc5, (byte) 0xd5,
                    0x36, 0x26, 0x16, 0x06, 0x76, 0x66, 0x56, 0x46, (byte) 0xb7, (byte) 0xa7, (byte) 0x97, (byte) 0x87, (byte) 0xf7, (byte) 0xe7, (byte) 0xd7, (byte) 0xc7,
                    0x48, 0x58, 0x68, 0x78, 0x08, 0x18, 0x28, 0x38, (byte) 0xc9, (byte) 0xd9, (byte) 0xe9, (byte) 0xf9, (byte) 0x89, (byte) 0x99, (byte) 0xa9, (byte) 0xb9,
                    0x5a, 0x4a, 0x7a, 0x6a, 0x1a, 0x0a, 0x3a, 0x2a, (byte) 0xdb, (byte) 0xcb, (byte) 0xfb, (byte) 0xeb, (byte) 0x9b, (byte) 0x8b, (byte) 0xbb, (byte) 0xab,
                    0x6c, 0x7c, 0x4c, 0x5c, 0x2c, 0x3c, 0x0c, 0x1c, (byte) 0xed, (byte) 0xfd, (byte) 0xcd, (byte) 0xdd, (byte) 0xad, (byte) 0xbd, (byte) 0x8d, (byte) 0x9d,
                    0x7e, 0x6e, 0x5e, 0x4e, 0x3e, 0x2e, 0x1e, 0x0e, (byte) 0xff, (byte) 0xef, (byte) 0xdf, (byte) 0xcf, (byte) 0xbf, (byte) 0xaf, (byte) 0x9f, (byte) 0x8f,
                    (byte) 0x91, (byte) 0x81, (byte) 0xb1, (byte) 0xa1, (byte) 0xd1, (byte) 0xc1, (byte) 0xf1, (byte) 0xe1, 0x10, 0x00, 0x30, 0x20, 0x50, 0x40, 0x70, 0x60,
                    (byte) 0x83, (byte) 0x93, (byte) 0xa3, (byte) 0xb3, (byte) 0xc3, (byte) 0xd3, (byte) 0xe3, (byte) 0xf3, 0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72,
                    (byte) 0xb5, (byte) 0xa5, (byte) 0x95, (byte) 0x85, (byte) 0xf5, (byte) 0xe5, (byte) 0xd5, (byte) 0xc5, 0x34, 0x24, 0x14, 0x04, 0x74, 0x64, 0x54, 0x44,
                    (byte) 0xa7, (byte) 0xb7, (byte) 0x87, (byte) 0x97, (byte) 0xe7, (byte) 0xf7, (byte) 0xc7, (byte) 0xd7, 0x26, 0x36, 0x06, 0x16, 0x66, 0x76, 0x46, 0x56,
                    (byte) 0xd9, (byte) 0xc9, (byte) 0xf9, (byte) 0xe9, (byte) 0x99, (byte) 0x89, (byte) 0xb9, (byte) 0xa9, 0x58, 0x48, 0x78, 0x68, 0x18, 0x08, 0x38, 0x28,
                    (byte) 0xcb, (byte) 0xdb, (byte) 0xeb, (byte) 0xfb, (byte) 0x8b, (byte) 0x9b, (byte) 0xab, (byte) 0xbb, 0x4a, 0x5a, 0x6a, 0x7a, 0x0a, 0x1a, 0x2a, 0x3a,
                    (byte) 0xfd, (byte) 0xed, (byte) 0xdd, (byte) 0xcd, (byte) 0xbd, (byte) 0xad, (byte) 0x9d, (byte) 0x8d, 0x7c, 0x6c, 0x5c, 0x4c, 0x3c, 0x2c, 0x1c, 0x0c,
                    (byte) 0xef, (byte) 0xff, (byte) 0xcf, (byte) 0xdf, (byte) 0xaf, (byte) 0xbf, (byte) 0x8f, (byte) 0x9f, 0x6e, 0x7e, 0x4e, 0x5e, 0x2e, 0x3e, 0x0e, 0x1e
            };

    // Calculate the number of characters needed to store the stuffed packet
    private static int countStuffedLength(byte[] buffer) {
        // Example: 11 13 1B 00 has three bytes that need a second byte, so the result is 4 + 3 =
        // 7.
        int length = buffer.length;
        for (int i = 0; i < buffer.length; i++) {
            switch (buffer[i]) {
                case 0x11:
                case 0x13:
                case 0x1B:
                    length++;
                    break;
                default:
                    break;
            }
        }
        return length;
    }

    /**
     * When no timer exists, the null dereference is caught and returnCode becomes FAILURE.
     */
    private void cancelTimeoutTimer() {
        try {
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            if (help) Log.d(TAG, "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Pulls fresh streams from Setup and clears feature five, so the reload happens once until
     * Setup raises that flag again.
     */
    private void reinitStreams() {
        inStream = gSetup.getPeripheralInput();
        outStream = gSetup.getPeripheralOutput();

        gSetup.setFeatureFive(false);
        if (help)
            Log.d(TAG, "IO streams FPS re initialized");
    }

    /**
     * Resets the device on every call. A reset result other than 10, or a disabled peripheral,
     * gives FPS_INACTIVE_PERIPHERAL. The license mode then decides: DEVICE_LIST needs a verified
     * device, or a verifyDevice result of 10, or else gives FPS_INVALID_DEVICE_ID; FULL_VERSION
     * and DEMO_MODE give SUCCESS; any other mode gives FPS_ILLEGAL_LIBRARY.
     */
    private synchronized int checkDeviceStatus() {
        int ReturnCode = FPS_INACTIVE_PERIPHERAL;

        if (gSetup.isFpsEnabled()) {
            // This writes FPS_ILLEGAL_LIBRARY only into returnCode; the value returned still
            // depends on the reset and license mode checks below.
            if (!gSetup.isDemoActivated()) {
                returnCode = FPS_ILLEGAL_LIBRARY;
            }
            if (gSetup.doDeviceReset(outStream, inStream) == 10) {
                if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
                    if (gSetup.isDeviceVerified()) {
                        ReturnCode = SUCCESS;
                    } else {
                        ReturnCode = (gSetup.verifyDevice(null, outStream, inStream) == 10 ? SUCCESS
                                : FPS_INVALID_DEVICE_ID);
                    }
                } else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
                    ReturnCode = SUCCESS;
                } else if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
                    ReturnCode = SUCCESS;
                } else {
                    ReturnCode = FPS_ILLEGAL_LIBRARY;
                }
            }
        }
        return ReturnCode;
    }

    /**
     * Returns the captured template minus its first 12 bytes; for example, a 524-byte template
     * gives 512 bytes. returnCode comes from the capture, and null means the capture failed.
     */
    public byte[] bFpsCaptureMinutiae(FpsConfig config) {
        byte[] template = bFpsCaptureTemplate(config);
        byte[] minutiae = null;
        if (template != null && template.length > 0) {
            minutiae = new byte[template.length - 12];
            System.arraycopy(template, 12, minutiae, 0, minutiae.length);
        }
        return minutiae;
    }

    /**
     * Follows the gate sequence shared by the public methods: an optional stream reload,
     * checkDeviceStatus, then a switch to mode code 2 when the peripheral is not already in it.
     * mode is reset to INVALID_MODE before capturing, so bGetMinutiaeData cannot report older data
     * if the capture fails early.
     */
    public byte[] bFpsCapturePKMAT(FpsConfig config) {
        byte[] dataOut = null;

        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode = checkDeviceStatus();
        if (ReturnCode != SUCCESS) {
            returnCode = ReturnCode;
        } else if (inStream != null && outStream != null) {
            if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                mode = Mode.INVALID_MODE;
                dataOut = l_fpCapturePKMAT(outStream, inStream, config);
            }
        } else {
            returnCode = FAILURE;
        }
        return dataOut;
    }

    /**
     * Same gate sequence as bFpsCapturePKMAT, then l_fpCaptureTemplate. The returned bytes still
     * carry the 12-byte header that bFpsCaptureMinutiae strips.
     */
    public byte[] bFpsCaptureTemplate(FpsConfig config) {
        byte[] dataOut = null;

        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode = checkDeviceStatus();
        if (ReturnCode != SUCCESS) {
            returnCode = ReturnCode;
        } else if (inStream != null && outStream != null) {
            if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                mode = Mode.INVALID_MODE;
                dataOut = l_fpCaptureTemplate(outStream, inStream, config);
            }
        } else {
            returnCode = FAILURE;
        }
        return dataOut;
    }

    /**
     * No command is sent apart from the gate checks, and the bytes stored by the last image
     * capture are returned. Before any capture imageBuffer is null; the dereference throws, and
     * FAILURE is recorded.
     */
    public byte[] bGetImageData() {
        byte[] image = null;
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            int ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                try {
                    byte[] temp = imageBuffer.getBuffer();
                    if (help && temp != null && temp.length > 10) {
                        Log.d(TAG, "Image Data Length = " + temp.length);
                        Log.d(TAG, "Obtained Image Data is <"
                                + HexString.bufferToHex(temp, 0, 7) + ">");
                    }
                    returnCode = SUCCESS;
                    image = temp;
                } catch (Exception e) {
                    returnCode = FAILURE;
                    if (help)
                        Log.e(TAG, "Get Image Data Exception");
                }
            }
        }
        return image;
    }

    /**
     * In the three image modes this returns fpTemplate, or FAILURE when it is null or empty, as
     * l_sendFpPackets_new leaves it after a rejected command. In template mode it returns
     * lastPayload minus its first 12 bytes, so a 524-byte payload gives 512 bytes.
     */
    public byte[] bGetMinutiaeData() {
        byte[] data = null;
        if (help)
            Log.d(TAG, "bGetMinutiaeData");
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            int ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                if (help)
                    Log.e(TAG, "> Lcl Mode of API : " + mode.toString());
                if (mode == Mode.Uncompressed_Mode) {
                    if (help)
                        Log.d(TAG, "UN COMPRESSED");
                    if (fpTemplate != null && fpTemplate.length != 0) {
                        returnCode = SUCCESS;
                        data = fpTemplate;
                    } else {
                        returnCode = FAILURE;
                    }
                } else if (mode == Mode.Compresed_Mode) {
                    if (help)
                        Log.d(TAG, "COMPRESSED");
                    if (fpTemplate != null && fpTemplate.length != 0) {
                        returnCode = SUCCESS;
                        data = fpTemplate;
                    } else {
                        returnCode = FAILURE;
                    }
                } else if (mode == Mode.Wsq_Mode) {
                    if (help)
                        Log.d(TAG, "WSQ MODE");
                    if (fpTemplate != null && fpTemplate.length != 0) {
                        returnCode = SUCCESS;
                        data = fpTemplate;
                    } else {
                        returnCode = FAILURE;
                    }
                } else if (mode == Mode.Template_Mode) {
                    if (help)
                        Log.d(TAG, "TEMPLATE");
                    int length = lastPayload.length;
                    data = new byte[length - 12];
                    System.arraycopy(lastPayload, 12, data, 0, length - 12);
                    returnCode = SUCCESS;
                    if (help)
                        Log.d(TAG, "Inside Get minutiae data() value = " + HexString.bufferToHex(data));
                } else {
                    if (help)
                        Log.d(TAG, "INVALID");
                    returnCode = FAILURE;
                }
            }
        }
        return data;
    }

    /**
     * Runs the full gate, including a device reset, and then reports asyncDataReady.
     */
    public synchronized boolean blGetAsyncInstance() {
        boolean status = false;
        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode = checkDeviceStatus();
        if (ReturnCode != SUCCESS) {
            returnCode = ReturnCode;
        } else if (gSetup.getModeCode() != 2
                && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
            returnCode = FPS_INACTIVE_PERIPHERAL;
        } else {
            status = asyncDataReady;
        }
        return status;
    }

    /**
     * Returns the positive match value on success, or a public code: FPS_DEMO_VERSION when not
     * fully activated, the gate's code, or a verifyMany result mapped from the match reply.
     */
    public int iFpsVerifyMany(byte[][] templates) {
        int ReturnCode = FPS_DEMO_VERSION;
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (inStream != null && outStream != null) {
                if (gSetup.getModeCode() != 2
                        && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    ReturnCode = FPS_INACTIVE_PERIPHERAL;
                } else {
                    ReturnCode = verifyMany(templates, outStream, inStream);
                }
            } else {
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        }
        return ReturnCode;
    }

    /**
     * Same gates as iFpsVerifyMany, but the references are sent without stripping a header,
     * through verifyManyMinutiae.
     */
    public int iFpsVerifyManyMinutiae(byte[][] templates) {
        int ReturnCode = FPS_DEMO_VERSION;
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (inStream != null && outStream != null) {
                if (gSetup.getModeCode() != 2
                        && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    ReturnCode = FPS_INACTIVE_PERIPHERAL;
                } else {
                    ReturnCode = verifyManyMinutiae(templates, outStream, inStream);
                }
            } else {
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        }
        return ReturnCode;
    }

    /**
     * Matches a stored probe against references, stripping the 12-byte header from all of them,
     * with no new capture.
     */
    public int iFpsVerifyMatch(byte[] template, byte[][] templates) {
        int ReturnCode = FPS_DEMO_VERSION;
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (inStream != null && outStream != null) {
                if (gSetup.getModeCode() != 2
                        && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    ReturnCode = FPS_INACTIVE_PERIPHERAL;
                } else {
                    ReturnCode = verifyMatch(template, templates, outStream, inStream);
                }
            } else {
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        }
        return ReturnCode;
    }

    /**
     * Matches a probe against references exactly as given, through verifyMatchMinutiae, with no
     * new capture.
     */
    public int iFpsVerifyMatchMinutiae(byte[] template, byte[][] templates) {
        int ReturnCode = FPS_DEMO_VERSION;
        if (!gSetup.isFullActivated()) {
            returnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (inStream != null && outStream != null) {
                if (gSetup.getModeCode() != 2
                        && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    ReturnCode = FPS_INACTIVE_PERIPHERAL;
                } else {
                    ReturnCode = verifyMatchMinutiae(template, templates, outStream, inStream);
                }
            } else {
                returnCode = FAILURE;
                ReturnCode = FAILURE;
            }
        }
        return ReturnCode;
    }

    /**
     * Prepends a 12-byte header whose bytes 10 and 11 hold the template length low byte first, so
     * verifyTemplate's readLength recovers it. A 300-byte template gives 2C 01, which reads back
     * as 300. Only the low 16 bits of the length fit in the header.
     */
    public int iFpsVerifyMinutiae(final byte[] rawTemplate, FpsConfig config) {
        int ReturnCode = FAILURE;

        if (inStream != null && outStream != null && rawTemplate != null) {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
                ReturnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                byte[] returnBuf = null;
                try {
                    ByteBuffer sourceData = new ByteBuffer();
                    byte[] header = new byte[12];
                    int templateLength = rawTemplate.length;
                    header[10] = (byte) (templateLength & 0xFF);
                    header[11] = (byte) ((templateLength >> 8) & 0xFF);
                    sourceData.appendBytes(header);
                    sourceData.appendBytes(rawTemplate);
                    returnBuf = sourceData.getBuffer();
                } catch (Exception e) {
                    if (help)
                        Log.d(TAG, "The Minutae conversion error occoured");
                    e.printStackTrace();
                }
                ReturnCode = verifyTemplate(outStream, inStream, returnBuf, config);
            }
        } else {
            returnCode = FAILURE;
        }
        return ReturnCode;
    }

    /**
     * Passes the template straight to verifyPKMAT. A null template or stream gives FAILURE without
     * touching the device.
     */
    public int iFpsVerifyPKMAT(byte[] template, FpsConfig config) {
        int ReturnCode = FAILURE;
        if (inStream != null && outStream != null && template != null) {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
                ReturnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                ReturnCode = verifyPKMAT(outStream, inStream, template, config);
            }
        } else {
            returnCode = FAILURE;
        }
        return ReturnCode;
    }

    /**
     * Expects the template in the 12-byte-header layout that verifyTemplate reads, for example the
     * output of bFpsCaptureTemplate.
     */
    public int iFpsVerifyTemplate(byte[] template, FpsConfig config) {
        int ReturnCode = FAILURE;
        if (inStream != null && outStream != null && template != null) {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
                ReturnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                ReturnCode = verifyTemplate(outStream, inStream, template, config);
            }
        } else {
            returnCode = FAILURE;
        }
        return ReturnCode;
    }

    /**
     * Returns the raw fingerPosition byte only while asyncDataReady is true. Without streams or
     * the async flag it returns FAILURE, which is -1.
     */
    public synchronized int iGetCurrentFingerPosition() {
        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode;
        if (inStream != null && outStream != null) {
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
                ReturnCode = FPS_INACTIVE_PERIPHERAL;
            } else if (asyncDataReady) {
                if (help)
                    Log.d(TAG, "asyncdata libpos" + asyncDataReady);
                ReturnCode = fingerPosition;
            } else {
                ReturnCode = FAILURE;
            }
        } else {
            ReturnCode = FAILURE;
        }
        return ReturnCode;
    }

    /**
     * Returns the last stored quality whether or not asyncDataReady is set. After a PKMAT capture
     * the value is -1, the same number as FAILURE.
     */
    public synchronized int iGetCurrentFingerQuality() {
        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode;
        if (inStream != null && outStream != null) {
            ReturnCode = checkDeviceStatus();
            if (ReturnCode != SUCCESS) {
                returnCode = ReturnCode;
            } else if (gSetup.getModeCode() != 2
                    && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                returnCode = FPS_INACTIVE_PERIPHERAL;
                ReturnCode = FPS_INACTIVE_PERIPHERAL;
            } else {
                if (help)
                    Log.d(TAG, "asyncdata liblog3qual" + asyncDataReady);
                if (help)
                    Log.d(TAG, "print value of iGlbFingerQuality" + quality);
                ReturnCode = quality;
            }
        } else {
            ReturnCode = FAILURE;
        }
        return ReturnCode;
    }

    /**
     * On a gate failure the code is returned directly, and returnCode is not updated here. On
     * success the value comes from iGetCmpImg, which is a template length when positive.
     */
    public int iGetFingerImageCompressed(byte[] imageData, FpsConfig config) {
        int ReturnCode;
        if (!gSetup.isFullActivated()) {
            ReturnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode == SUCCESS) {
                if (inStream != null && outStream != null) {
                    if (gSetup.getModeCode() != 2
                            && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                        ReturnCode = FPS_INACTIVE_PERIPHERAL;
                    } else {
                        mode = Mode.INVALID_MODE;
                        ReturnCode = iGetCmpImg(outStream, inStream, imageData, config);
                    }
                } else {
                    ReturnCode = FAILURE;
                }
            }
        }
        return ReturnCode;
    }

    /**
     * Same gates as iGetFingerImageCompressed. The ratio is checked inside iGetCmpImg_WSQ, where 0
     * selects 15.
     */
    public int iGetFingerImageCompressedWSQ(byte[] imageData, FpsConfig config, int iCompressionRatio) {
        int ReturnCode;
        if (!gSetup.isFullActivated()) {
            ReturnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode == SUCCESS) {
                if (inStream != null && outStream != null) {
                    if (gSetup.getModeCode() != 2
                            && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                        ReturnCode = FPS_INACTIVE_PERIPHERAL;
                    } else {
                        mode = Mode.INVALID_MODE;
                        ReturnCode = iGetCmpImg_WSQ(outStream, inStream, imageData, config, iCompressionRatio);
                    }
                } else {
                    ReturnCode = FAILURE;
                }
            }
        }
        return ReturnCode;
    }

    /**
     * Same gates as iGetFingerImageCompressed, then iGetUncmpImg.
     */
    public int iGetFingerImageUnCompressed(byte[] imageData, FpsConfig config) {
        int ReturnCode;
        if (!gSetup.isFullActivated()) {
            ReturnCode = FPS_DEMO_VERSION;
        } else {
            if (gSetup.isAllFeaturesEnabled()
                    && gSetup.isFeatureFive()) {
                reinitStreams();
            }
            ReturnCode = checkDeviceStatus();
            if (ReturnCode == SUCCESS) {
                if (inStream != null && outStream != null) {
                    if (gSetup.getModeCode() != 2
                            && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
                        ReturnCode = FPS_INACTIVE_PERIPHERAL;
                    } else {
                        mode = Mode.INVALID_MODE;
                        ReturnCode = iGetUncmpImg(outStream, inStream, imageData, config);
                    }
                } else {
                    ReturnCode = FAILURE;
                }
            }
        }
        return ReturnCode;
    }

    /**
     * Status of the last operation on this instance. Nested calls overwrite it, such as the
     * bGetMinutiaeData run inside each image capture.
     */
    public int iGetReturnCode() {
        return returnCode;
    }

    /**
     * Sets asyncDataReady only if the gate passes. The next receive loop to finish clears it
     * again.
     */
    public synchronized void vSetAsyncInstance() {
        if (gSetup.isAllFeaturesEnabled()
                && gSetup.isFeatureFive()) {
            reinitStreams();
        }
        int ReturnCode = checkDeviceStatus();
        if (ReturnCode != SUCCESS) {
            returnCode = ReturnCode;
        } else if (gSetup.getModeCode() != 2
                && gSetup.changeMode(2, outStream, inStream) != Setup.SUCCESS) {
            returnCode = FPS_INACTIVE_PERIPHERAL;
        } else {
            asyncDataReady = true;
        }
    }

    /**
     * Generic rethrow: at call sites T is inferred as RuntimeException, so a checked Throwable can
     * be thrown without being declared. Generics erase the cast, so the original exception object
     * is thrown as is. The method never returns normally; writing throw at call sites only
     * satisfies the compiler's flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable t) throws T {
        throw (T) t;
    }
}
