package in.garvolin.pigmycollection;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.BankServer;

/**
 * The bank server stand-in for the tests: started once, back at its seed data for each test.
 */
public class Bank {

    public static final String AGENT = "100200300";
    public static final String MOBILE = "9845012345";
    private static BankServer server;

    public static BankServer fresh() throws Exception {
        if (server == null) {
            server = new BankServer();
            server.start();
        }
        server.reset();
        return server;
    }

    public static void stop() {
        server.stop();
        server = null;
    }

    /** Step 1 of activation at the server; its reply holds the OTP and its place in the SMS. */
    public static JSONObject requestOtp() throws Exception {
        return server.answer("auth/reg", new JSONObject().put("accountno", AGENT).put("agentMobile", MOBILE)
                .put("bankId", "176").put("step", "1"));
    }

    /** The agent activated with this MPIN, at the server and on the phone. */
    public static void activate(String mpin) throws Exception {
        server.answer("auth/reg", new JSONObject().put("accountno", AGENT).put("agentMobile", MOBILE)
                .put("otp", requestOtp().getString("otp")).put("pin", mpin).put("step", "2"));
        RuntimeEnvironment.getApplication().getSharedPreferences("pigmycollection", Context.MODE_PRIVATE).edit()
                .putString("agentCode", AGENT).putBoolean("is_agent_activated", true).commit();
    }

    /** A cash receipt recorded at the server for the customer with this id. */
    public static void receipt(String id, String amount) throws Exception {
        server.answer("collection/cash-recipts", new JSONObject().put("id", id).put("amount", amount).put("agentCode", AGENT));
    }
}
