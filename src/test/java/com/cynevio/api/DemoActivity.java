package com.cynevio.api;

import android.app.Activity;
import android.os.Bundle;

import java.io.InputStream;

/**
 * A caller of the SDK without a licence: it activates Setup from its onCreate with no licence
 * stream, which leaves the SDK in demo mode.
 */
public class DemoActivity extends Activity {

    public Setup setup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activateLibrary();
    }

    private void activateLibrary() {
        try {
            setup = new Setup();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        setup.blActivateLibrary(this, (InputStream) null);
    }
}
