package in.garvolin.pigmycollection.utility;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The alert every screen shows for a failed check or request.
 */
public class ErrorDialogs {

    public static void showError(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
