/*
 * Runs the fingerprint API in demo mode against a Terminal, each test with a fresh Terminal and an
 * FPS built on the Setup that DemoActivity activates in onCreate. The tests check that a verify
 * matches only the latest capture, that a NAK or a cut stream gives FAILURE, that a command's
 * timer thread ends, that out-of-range configs are parameter errors, and that calls needing a full
 * licence answer FPS_DEMO_VERSION.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

/** FPS in demo mode (no licence) against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FpsDemoTest {

    /**
     * A config the SDK accepts; the range test shows that a first argument of 2 and a second of
     * 121 or -1 are refused.
     */
    private static final FpsConfig ONE_FINGER = new FpsConfig(0, (byte) 10);

    private Terminal terminal;
    private Setup setup;
    private FPS fps;

    @Before
    public void demoSdkOnTerminal() throws Exception {
        terminal = new Terminal();
        // setup() drives the activity through onCreate, where the library is activated without a
        // licence.
        setup = Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
        // FPS writes its frames into terminal.fromSdk() and reads the replies from
        // terminal.toSdk().
        fps = new FPS(setup, terminal.fromSdk(), terminal.toSdk());
    }

    @After
    public void closeTerminal() {
        terminal.close();
    }

    @Test
    public void templateIsCapturedAndVerifiedOnlyForTheLastFinger() {
        byte[] template = fps.bFpsCaptureTemplate(ONE_FINGER);
        assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
        // The length must be 12 plus the little-endian 16-bit count in bytes 10 and 11: bytes 0x34
        // and 0x02 give 0x0234 = 564, so the template would be 576 bytes.
        assertEquals(12 + ((template[10] & 0xFF) | (template[11] & 0xFF) << 8), template.length);
        assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, ONE_FINGER));
        // After a second capture the first template must fail, so verification is only against the
        // latest capture.
        fps.bFpsCaptureTemplate(ONE_FINGER);
        assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, ONE_FINGER));
    }

    @Test
    public void aNakedVerifyFailsInsteadOfGivingTheLastAnswer() {
        byte[] template = fps.bFpsCaptureTemplate(ONE_FINGER);
        assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, ONE_FINGER));
        // The Terminal answers the next frame with a NAK; FPS must report FAILURE rather than
        // repeat the previous verify's SUCCESS.
        terminal.nakNextFrame();
        assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, ONE_FINGER));
    }

    @Test
    public void aCommandStopsItsFlushTimer() throws InterruptedException {
        fps.bFpsCaptureTemplate(ONE_FINGER);
        // Threads alive before the second capture are left out, so only timer threads that capture
        // started are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        fps.bFpsCaptureTemplate(ONE_FINGER);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N; each new one must end within a second of
            // the capture returning.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** The terminal's stream ends after the ACK and the start of the reply frame. */
    @Test
    public void aCaptureFailsWhenTheTerminalDisconnects() throws Exception {
        fps.bFpsCaptureTemplate(ONE_FINGER);
        // Only the single-byte read is overridden; the bulk reads InputStream provides call it, so
        // they stop at the same byte.
        InputStream cut = new InputStream() {
            private int left = 5;

            @Override
            public int read() throws IOException {
                return left-- > 0 ? terminal.toSdk().read() : -1;
            }
        };
        // Same setup and output stream as fps, but replies come through the cut stream.
        FPS disconnected = new FPS(setup, terminal.fromSdk(), cut);
        assertNull(disconnected.bFpsCaptureTemplate(ONE_FINGER));
        assertEquals(FPS.FAILURE, disconnected.iGetReturnCode());
    }

    @Test
    public void pkmatIsCapturedAndVerifiedOnlyForTheLastFinger() {
        byte[] pkmat = fps.bFpsCapturePKMAT(ONE_FINGER);
        assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
        // In this mode a PKMAT is a fixed 512 bytes.
        assertEquals(512, pkmat.length);
        assertEquals(FPS.SUCCESS, fps.iFpsVerifyPKMAT(pkmat, ONE_FINGER));
        fps.bFpsCapturePKMAT(ONE_FINGER);
        assertEquals(FPS.FAILURE, fps.iFpsVerifyPKMAT(pkmat, ONE_FINGER));
    }

    @Test
    public void minutiaeAreCapturedAndVerifiedOnlyForTheLastFinger() {
        byte[] minutiae = fps.bFpsCaptureMinutiae(ONE_FINGER);
        assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
        assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(minutiae, ONE_FINGER));
        fps.bFpsCaptureMinutiae(ONE_FINGER);
        assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(minutiae, ONE_FINGER));
    }

    @Test
    public void fingerCountsAndTimeoutsOutOfRangeAreParameterErrors() {
        FpsConfig two = new FpsConfig(2, (byte) 10);
        assertNull(fps.bFpsCaptureTemplate(two));
        assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
        assertNull(fps.bFpsCapturePKMAT(two));
        assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
        // A second argument of 121 is refused, as is -1 held in the byte.
        assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, (byte) 121)));
        assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
        assertNull(fps.bFpsCapturePKMAT(new FpsConfig(0, (byte) -1)));
        assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
        FpsConfig late = new FpsConfig(0, (byte) 121);
        // The out-of-range config alone gives PARAMETER_ERROR, even with a 12-byte zero template.
        assertEquals(FPS.PARAMETER_ERROR, fps.iFpsVerifyTemplate(new byte[12], late));
        assertEquals(FPS.PARAMETER_ERROR, fps.iFpsVerifyPKMAT(new byte[12], late));
    }

    @Test
    public void theFullLicenceCallsAnswerDemoVersion() {
        byte[] template = new byte[12];
        // The contents don't matter here; each call must answer FPS_DEMO_VERSION.
        byte[][] templates = {template};
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMany(templates));
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyManyMinutiae(templates));
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatch(template, templates));
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatchMinutiae(template, templates));
        byte[] image = new byte[64 * 1024];
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressed(image, ONE_FINGER));
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressedWSQ(image, ONE_FINGER, 0));
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageUnCompressed(image, ONE_FINGER));
        // Calls that return arrays give null and leave FPS_DEMO_VERSION as the return code.
        assertNull(fps.bGetImageData());
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetReturnCode());
        assertNull(fps.bGetMinutiaeData());
        assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetReturnCode());
    }
}
