package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {

    @Test
    public void setupNeverActivatedRefuses() throws Exception {
        Setup setup = new Setup();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
        assertEquals(Setup.ILLEGAL_LIBRARY, setup.iIsDeviceConnected(out, in));

        FPS fps = new FPS(setup, out, in);
        assertNull(fps.bFpsCaptureTemplate(new FpsConfig(1, (byte) 0x0F)));
        assertEquals(FPS.FPS_INACTIVE_PERIPHERAL, fps.iGetReturnCode());
        assertEquals(0, out.size());
    }
}
