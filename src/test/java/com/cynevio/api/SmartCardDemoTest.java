/*
 * Runs SmartCard in demo mode against an in-memory reader. The output stream queues a reply into a
 * shared deque on every write and the input stream drains that deque, so a reply is available as
 * soon as its command is written. The test checks that a power-up answered with only three bytes
 * gives SC_FAILURE.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SmartCard in demo mode (no licence) against a reader that answers each write at once. */
@RunWith(RobolectricTestRunner.class)
public class SmartCardDemoTest {

    /**
     * Filled by the writing stream and emptied by the reading one; each access locks it.
     */
    private final ArrayDeque<Byte> replies = new ArrayDeque<>();
    /**
     * Queued in answer to any write whose first byte is not 0x8A; the test sets it before sending.
     */
    private byte[] cardReply;

    /** A reset or mode command (8A ...) is answered 80, printer mode 92 not at all; a card frame with cardReply. */
    private final OutputStream toReader = new OutputStream() {
        @Override
        public void write(int b) {
            // Routes single bytes through the array form, so each one-byte write is answered like
            // a frame.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // For example, 8A ?? 92 queues nothing, any other write starting 8A queues the single
            // byte 80, and a write starting 42 queues cardReply.
            byte[] reply = b[off] != (byte) 0x8A ? cardReply : b[off + 2] == (byte) 0x92 ? new byte[0] : new byte[]{(byte) 0x80};
            synchronized (replies) {
                for (byte r : reply) {
                    replies.add(r);
                }
            }
        }
    };

    private final InputStream fromReader = new InputStream() {
        @Override
        public int read() {
            synchronized (replies) {
                // Returns -1 when empty, as at end of stream, instead of blocking; the mask keeps
                // bytes such as 0x80 non-negative.
                return replies.isEmpty() ? -1 : replies.poll() & 0xFF;
            }
        }

        @Override
        public int available() {
            synchronized (replies) {
                // Callers polling available() see exactly how many reply bytes are queued.
                return replies.size();
            }
        }
    };

    @Test
    public void aPowerUpReplyCutShortIsAFailure() throws Exception {
        Setup setup = Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
        SmartCard card = new SmartCard(setup, toReader, fromReader);
        cardReply = new byte[]{0x42, 0x00, 0x01};
        assertEquals(SmartCard.SC_FAILURE, card.iSCPowerUpCommand((byte) 0, new byte[256]));
    }
}
