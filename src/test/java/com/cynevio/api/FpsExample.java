package com.cynevio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

/**
 * What an app does with the terminal's fingerprint sensor, without a licence (demo mode): it
 * activates the SDK from an activity's onCreate (DemoActivity), opens FPS on the terminal's
 * streams (here the stand-in's), captures a template and verifies it.
 * Not run with the tests: mvn -B test -Dtest=FpsExample
 */
@RunWith(RobolectricTestRunner.class)
public class FpsExample {

    @Test
    public void captureAndVerify() throws Exception {
        Terminal terminal = new Terminal();
        Setup setup = Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
        FPS fps = new FPS(setup, terminal.fromSdk(), terminal.toSdk());
        FpsConfig oneFinger = new FpsConfig(0, (byte) 10);
        byte[] template = fps.bFpsCaptureTemplate(oneFinger);
        System.out.println("Capture template: code " + fps.iGetReturnCode() + " (SUCCESS is " + FPS.SUCCESS
                + "), " + template.length + " bytes");
        System.out.println("Verify template: code " + fps.iFpsVerifyTemplate(template, oneFinger));
        terminal.close();
    }
}
