/*
 * Checks the MPIN lock dialog that covers a screen. The dialog appears after idle time on the main
 * looper, or at once on a screen-off broadcast. The right MPIN dismisses it and keeps the screen,
 * and its exit button finishes the screen.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MpinLockTest {

    @Test
    public void idleAsksForTheMpinWhichLogsBackIn() throws Exception {
        Bank.fresh();
        Bank.activate("4826");
        CustomerListActivity screen = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        // The idle time is split into 179 s and then 1 s to pin the threshold: there is no dialog
        // after 179 s, and a showing one at 180 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        ((EditText) lock.findViewById(R.id.input_edittext)).setText("4826");
        lock.findViewById(R.id.enterMpinOK).performClick();
        // The MPIN is checked by the server, so the test waits for the dialog to close rather than
        // asserting right after the click.
        Screens.await(() -> !lock.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void screenOffAsksAtOnceAndExitClosesTheScreens() {
        CustomerListActivity screen = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        // No Bank setup is needed, because only the exit path is taken and nothing reaches the
        // server.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.mpin_dialog_text),
                ((android.widget.TextView) lock.findViewById(R.id.input_text)).getText().toString());
        lock.findViewById(R.id.enterMpinExitApplication).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
