/*
 * Checks agent activation on AgentVerificationActivity. The OTP reaches its field from an incoming
 * SMS broadcast, from the starting intent, or from a resend. Verifying with a matching MPIN pair
 * sets is_agent_activated in shared preferences and leads to Login. The OTP and its index pair
 * come from Bank.requestOtp, and the SMS text is built from that OTP by BankServer.activationSms.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import in.garvolin.pigmycollection.agent.activation.AgentVerificationActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class VerificationFlowTest {

    /**
     * startIndex and endIndex are copied from the OTP reply into the intent. The otp extra is
     * added only when one is given, so the SMS test opens the screen without one.
     */
    private static Activity open(JSONObject otpReply, String otp) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgentVerificationActivity.class)
                .putExtra("accountno", Bank.AGENT).putExtra("agentMobile", Bank.MOBILE)
                .putExtra("startIndex", otpReply.getInt("startIndex")).putExtra("endIndex", otpReply.getInt("endIndex"));
        if (otp != null) {
            intent.putExtra("otp", otp);
        }
        return Robolectric.buildActivity(AgentVerificationActivity.class, intent).setup().get();
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender, as the phone's radio hands it on. */
    private static byte[] smsPdu(String sender, String text) throws Exception {
        // The header bytes are written in a fixed order. The sender is 7-bit packed and the first
        // packed byte is left out, and the length byte is twice the number of bytes kept. For
        // example, a packing of 9 bytes writes 16, followed by 8 address bytes.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write((address.length - 1) * 2);
        pdu.write(0xD0);
        pdu.write(address, 1, address.length - 1);
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
        // The message body is packed with the same 7-bit packing as the sender.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    private static void verify(Activity activity, String mpin) {
        View root = activity.getWindow().getDecorView();
        // The same MPIN goes into both the enter and the confirm field.
        Screens.type(root, R.id.enter_mpin, mpin);
        Screens.type(root, R.id.confirm_mpin, mpin);
        Screens.click(root, activity.getString(R.string.verify));
    }

    @Test
    public void otpFromTheSmsActivatesTheAgentAndOpensLogin() throws Exception {
        Bank.fresh();
        JSONObject reply = Bank.requestOtp();
        Activity activity = open(reply, null);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{smsPdu("AD-TESTIN", BankServer.activationSms(reply.getString("otp")))})
                .putExtra("format", "3gpp");
        // The SMS is sent as an ordered broadcast with the SMS_RECEIVED action and a 3gpp PDU. The
        // test then waits until the OTP field is no longer empty.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        Screens.await(() -> Screens.input(activity.getWindow().getDecorView(), R.id.enter_otp).length() > 0);
        assertEquals(reply.getString("otp"), Screens.input(activity.getWindow().getDecorView(), R.id.enter_otp));

        verify(activity, "4826");
        // Verification is answered by the server, so the test waits until the latest dialog has a
        // message_ok button.
        Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_ok) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.agent_activated), ((TextView) done.findViewById(R.id.message_title)).getText().toString());
        assertTrue(activity.getSharedPreferences("pigmycollection", 0).getBoolean("is_agent_activated", false));
        done.findViewById(R.id.message_ok).performClick();
        // Pressing OK on the success dialog starts Login.
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otpFromTheIntentOrResentAndAWrongOtpIsRefused() throws Exception {
        Bank.fresh();
        JSONObject first = Bank.requestOtp();
        Activity activity = open(first, first.getString("otp"));
        View root = activity.getWindow().getDecorView();
        assertEquals(first.getString("otp"), Screens.input(root, R.id.enter_otp));

        // The field is emptied before the resend, so the wait below only ends once a new six-digit
        // OTP has been filled in.
        Screens.type(root, R.id.enter_otp, "");
        Screens.click(root, activity.getString(R.string.resend_otp));
        Screens.await(() -> Screens.input(root, R.id.enter_otp).length() == 6);
        String resent = Screens.input(root, R.id.enter_otp);

        // Any six digits other than the resent OTP will do: "111111" if the resent one is
        // "000000", and "000000" otherwise. The server refuses this value with "Invalid OTP".
        Screens.type(root, R.id.enter_otp, resent.equals("000000") ? "111111" : "000000");
        verify(activity, "4826");
        Screens.await(() -> Screens.alert() != null);
        assertEquals("Invalid OTP", Screens.alert());

        // Verifying again with the resent OTP activates the agent.
        Screens.type(root, R.id.enter_otp, resent);
        verify(activity, "4826");
        Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_ok) != null);
        assertTrue(activity.getSharedPreferences("pigmycollection", 0).getBoolean("is_agent_activated", false));
    }
}
