/*
 * Checks with Robolectric that LogFile writes nothing for lines added before createFileLog. After
 * that call, each added line plus a newline is appended to Log.txt in external storage.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void linesGoToLogTxtOnlyAfterCreateFileLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "Log.txt");
        LogFile.addLog("too early");
        // The early line must not have created the file, and it also stays out of the final
        // content.
        assertFalse(log.exists());
        LogFile.createFileLog();
        LogFile.addLog("FPS capture");
        LogFile.addLog("done");
        assertEquals("FPS capture\ndone\n", new String(Files.readAllBytes(log.toPath())));
    }
}
