package in.garvolin.pigmycollection.utility;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import in.garvolin.pigmycollection.R;

/**
 * Reads the server's replies, which carry a "success" flag and a "message", and gives the device
 * id the requests send as "imei1".
 */
public class ResponseUtils {

    /**
     * The phone's IMEI; null while READ_PHONE_STATE is not granted.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean checkResponse(JSONObject response, Context context) {
        if (response != null && response.optBoolean("success")) {
            return true;
        }
        ErrorDialogs.showError(getErrorMessage(response, context), context);
        return false;
    }

    public static String getErrorMessage(JSONObject response, Context context) {
        if (response == null) {
            return context.getString(R.string.error_try_again);
        }
        return response.optString("message");
    }

    public static String maskAllButLast(String text, int visible) {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            masked.append(i < text.length() - visible ? 'X' : text.charAt(i));
        }
        return masked.toString();
    }
}
