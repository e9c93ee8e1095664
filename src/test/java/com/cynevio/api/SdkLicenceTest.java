/*
 * Checks the licence gate of the device API. A Setup that was never activated answers each probed
 * call with an illegal-library or inactive code. A Setup taken from a started DemoActivity answers
 * the probed full-licence calls with demo codes, while SAM and contactless calls report an
 * inactive peripheral. Every test ends by asserting that the shared output stream stayed empty, so
 * each refusal happens before any byte is written.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import in.garvolin.pigmycollection.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkLicenceTest {

    /**
     * Captures everything the API writes; every test asserts at its end that it is still empty.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Empty, so no reply bytes are ever available to the API under test.
     */
    private final InputStream in = new ByteArrayInputStream(new byte[0]);

    @Test
    public void aSetupNeverActivatedOrActivatedOutsideOnCreateIsIllegal() throws Exception {
        Setup setup = new Setup();
        assertEquals(Setup.ILLEGAL_LIBRARY, setup.iIsDeviceConnected(out, in));
        FPS fps = new FPS(setup, out, in);
        // Without a licence, the capture returns null and leaves its reason in the return code
        // rather than throwing.
        assertNull(fps.bFpsCaptureTemplate(new FpsConfig(1, (byte) 0x0F)));
        assertEquals(FPS.FPS_INACTIVE_PERIPHERAL, fps.iGetReturnCode());
        assertEquals(Printer.PR_ILLEGAL_LIBRARY, new Printer(setup, out, in).iStartPrinting(1));

        // Activating from the plain Application context with a null licence stream fails, and the
        // Setup still answers illegal afterwards.
        assertFalse(setup.blActivateLibrary(RuntimeEnvironment.getApplication(), (InputStream) null));
        assertEquals(Setup.ILLEGAL_LIBRARY, setup.iResetDevice(out, in));
        assertEquals(0, out.size());
    }

    @Test
    public void demoModeRefusesTheFullLicenceCallsBeforeSendingAnything() throws Exception {
        // The Setup held by a DemoActivity that has gone through its whole start-up is the one the
        // demo licence applies to.
        Setup setup = Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
        assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(out, in));
        assertEquals(Setup.DEMO_VERSION, setup.iResetDevice(out, in));
        assertEquals(Setup.DEMO_VERSION, setup.iReInitializeStreams(out, in));

        assertEquals(SmartCard.SC_DEMO_VERSION, new SmartCard(setup, out, in).iSendReceiveApduCommand("00A4040000", new byte[64]));
        SerialPort serial = new SerialPort(setup, out, in);
        // vSendData returns nothing, so its refusal is read back through iGetReturnCode, like
        // stScanBarCode's null result.
        serial.vSendData("1B40");
        assertEquals(SerialPort.SP_DEMO_VERSION, serial.iGetReturnCode());
        assertNull(serial.stScanBarCode(1000));
        assertEquals(SerialPort.SP_DEMO_VERSION, serial.iGetReturnCode());
        BaudChange baud = new BaudChange(setup, out, in);
        assertEquals(BaudChange.BC_DEMO_VERSION, baud.iResetBT9600(out, in));
        assertEquals(BaudChange.BC_DEMO_VERSION, baud.iSwitchPeripheral1152());

        Printer printer = new Printer(setup, out, in);
        // Adding print data succeeds even in demo mode; only iStartPrinting is refused.
        assertEquals(Printer.PR_SUCCESS, printer.iPrinterAddData((byte) 3, "Cash Receipt"));
        assertEquals(Printer.PR_DEMO_VERSION, printer.iStartPrinting(1));
        // Loading the receipt logo raw resource works without a licence: its first packet starts
        // with the bitmap signature BM. Printing it is still refused.
        byte[][] logo = printer.bGetBmpPackets(RuntimeEnvironment.getApplication(), R.raw.receiptlogo);
        assertEquals("BM", new String(logo[0], 0, 2));
        assertEquals(Printer.PR_DEMO_VERSION, printer.iLogoPrint(logo));
        assertEquals(0, out.size());
    }

    @Test
    public void demoModeLeavesSamAndContactlessInactive() throws Exception {
        Setup setup = Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
        // In demo mode, SAM and contactless calls do not get a demo code: they return null and
        // report an inactive peripheral.
        SAM sam = new SAM(setup, out, in);
        assertNull(sam.bPowerUpCommand((byte) 1));
        assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iGetReturnCode());
        Clscr clscr = new Clscr(setup, out, in);
        assertNull(clscr.bGetATQ());
        assertEquals(Clscr.INACTIVE_PERIPHERAL, clscr.iGetReturnCode());
        assertEquals(0, out.size());
    }
}
