/*
 * STAND-IN for the handheld terminal the SDK (com.cynevio.api) reaches over its Bluetooth socket,
 * a device that is not rebuilt here. It answers what the SDK sends in demo mode: Setup's reset
 * (8A C8 04, answered 80) and mode commands (8A C9 mm 04 cc; the fingerprint mode 91 is answered
 * 80, printer mode 92 is sent without waiting and left unanswered), and FPS's frames (STX, id,
 * stuffed frame number + payload + CRC, ESCAPE ETX): a good frame is ACKed (a bad CRC NAKed, as
 * is the next frame after nakNextFrame) and answered with one final frame. A capture (payload 21)
 * answers a new random template, a verify (payload 20) answers match only for the template last
 * given.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

public class Terminal {

    private static final int STX = 0x02, ETX = 0x03, ESCAPE = 0x1B;
    private static final int DATA = 0x61, ACK = 0xE2, NAK = 0xE4, FINAL = 0xE1;
    private static final int CAPTURE = 0x21, VERIFY = 0x20, ISO_BLOCK = 0x3F, PKMAT = 0x03;

    private final Link toSdk = new Link(), fromSdk = new Link();
    private final SecureRandom random = new SecureRandom();
    private final Thread device = new Thread(this::run, "terminal");
    private byte[] lastTemplate = new byte[0];
    private volatile boolean nakNext;

    public Terminal() {
        device.setDaemon(true);
        device.start();
    }

    public InputStream toSdk() {
        return toSdk.in;
    }

    public OutputStream fromSdk() {
        return fromSdk.out;
    }

    public void nakNextFrame() {
        nakNext = true;
    }

    public void close() {
        device.interrupt();
    }

    private void run() {
        try {
            while (true) {
                int b = read();
                if (b == 0x8A) {
                    command();
                } else if (b == STX) {
                    frame();
                }
            }
        } catch (IOException closed) {
            // close() ends the device
        }
    }

    private int read() throws IOException {
        return fromSdk.in.read();
    }

    private void send(byte[] bytes) throws IOException {
        toSdk.out.write(bytes, 0, bytes.length);
    }

    private void command() throws IOException {
        int code = read();
        if (code == 0xC8) {
            read();
            send(new byte[]{(byte) 0x80});
        } else if (code == 0xC9) {
            int mode = read();
            read();
            read();
            if (mode != 0x92) {
                send(new byte[]{(byte) 0x80});
            }
        }
    }

    private void frame() throws IOException {
        int id = read();
        if (id != DATA) {
            // the SDK's ACK ('b') or NAK ('d') of a reply: the (stuffed) frame number follows
            if (read() == ESCAPE) {
                read();
            }
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = read(); ; b = read()) {
            if (b == ESCAPE) {
                b = read();
                if (b == ETX) {
                    break;
                }
                b = b == 0x12 ? 0x11 : b == 0x14 ? 0x13 : b;
            }
            body.write(b);
        }
        byte[] f = body.toByteArray();
        byte[] payload = Arrays.copyOfRange(f, 1, f.length - 2);
        if (nakNext || !Arrays.equals(crc(payload), Arrays.copyOfRange(f, f.length - 2, f.length))) {
            nakNext = false;
            send(ack(NAK, f[0]));
            return;
        }
        send(ack(ACK, f[0]));
        if (payload[0] == CAPTURE) {
            send(frame(f[0], capture(payload[payload.length - 1])));
        } else if (payload[0] == VERIFY) {
            send(frame(f[0], verify(payload)));
        }
    }

    /** 21, length, status 00, 00, FF FF FF FF, format (6E or PKMAT 03), template length, template. */
    private byte[] capture(byte format) {
        lastTemplate = new byte[format == PKMAT ? 512 : 200 + random.nextInt(200)];
        random.nextBytes(lastTemplate);
        int n = lastTemplate.length;
        byte[] head = {CAPTURE, (byte) (n + 9), (byte) ((n + 9) >> 8), 0, 0, -1, -1, -1, -1, format,
                (byte) n, (byte) (n >> 8)};
        byte[] payload = Arrays.copyOf(head, 12 + n);
        System.arraycopy(lastTemplate, 0, payload, 12, n);
        return payload;
    }

    /**
     * The verify header is 11 bytes, its byte 8 the block kind: an ISO block (3F) wraps the
     * template in 8 more bytes, a PKMAT block (35) is the template. Answers 20, length, status
     * 00, match 01 or 00.
     */
    private byte[] verify(byte[] payload) {
        byte[] template = Arrays.copyOfRange(payload, payload[8] == ISO_BLOCK ? 19 : 11, payload.length);
        return new byte[]{VERIFY, 2, 0, 0, (byte) (Arrays.equals(template, lastTemplate) ? 1 : 0)};
    }

    /** STX, ACK or NAK, the stuffed frame number. */
    private static byte[] ack(int id, byte frame) {
        return wrap(id, new byte[]{frame}, false);
    }

    private static byte[] frame(byte number, byte[] payload) {
        byte[] body = Arrays.copyOf(new byte[]{number}, payload.length + 3);
        System.arraycopy(payload, 0, body, 1, payload.length);
        System.arraycopy(crc(payload), 0, body, payload.length + 1, 2);
        return wrap(FINAL, body, true);
    }

    /** STX, id, the body with 11, 13 and 1B stuffed as 1B 12, 1B 14 and 1B 1B, then ESCAPE ETX. */
    private static byte[] wrap(int id, byte[] body, boolean end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(id);
        for (byte b : body) {
            if (b == 0x11 || b == 0x13 || b == ESCAPE) {
                out.write(ESCAPE);
                out.write(b == ESCAPE ? b : b + 1);
            } else {
                out.write(b);
            }
        }
        if (end) {
            out.write(ESCAPE);
            out.write(ETX);
        }
        return out.toByteArray();
    }

    /** CRC-16 with polynomial 1021 from 0, low byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    /**
     * One direction of the socket. Unlike java.io's pipes it does not lock the streams themselves,
     * which the SDK holds while it waits for a reply; a write arrives whole.
     */
    private static final class Link {
        private final ArrayDeque<Byte> bytes = new ArrayDeque<>();

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (bytes) {
                    for (int i = off; i < off + len; i++) {
                        bytes.add(b[i]);
                    }
                    bytes.notifyAll();
                }
            }
        };

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (bytes) {
                    try {
                        while (bytes.isEmpty() && len > 0) {
                            bytes.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    int n = 0;
                    while (n < len && !bytes.isEmpty()) {
                        b[off + n++] = bytes.poll();
                    }
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (bytes) {
                    return bytes.size();
                }
            }
        };
    }
}
