package in.garvolin.pigmycollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests do on a screen: type into an input include, press a button by its text, read
 * the latest alert.
 */
public class Screens {

    public static void type(View root, int inputId, String text) {
        ((EditText) root.findViewById(inputId).findViewById(R.id.input_edittext)).setText(text);
    }

    public static String input(View root, int inputId) {
        return ((EditText) root.findViewById(inputId).findViewById(R.id.input_edittext)).getText().toString();
    }

    public static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void click(View root, String text) {
        View button = find(root, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until done holds (a reply of the server has arrived), for up to 10 s. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("no reply");
        }
    }

    /** The message of the latest alert, or null when none shows (progress aside). */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof android.app.ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }
}
