/*
 * Checks that SerialPort's inner AvailabilityThread, polling an empty input stream, stops within
 * two seconds after being interrupted.
 */
package com.cynevio.api;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    @Test
    public void thePollForDataEndsWhenTheResponseTimeoutInterruptsIt() throws Exception {
        SerialPort serial = new SerialPort(new Setup(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
        // AvailabilityThread is an inner class, so it is built through this SerialPort instance.
        Thread poll = serial.new AvailabilityThread();
        poll.start();
        poll.interrupt();
        poll.join(2000);
        assertFalse(poll.isAlive());
    }
}
