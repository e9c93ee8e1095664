/*
 * Runs the agent activation screen end to end against the bank server that Bank starts once and
 * resets before each test. fill grants phone-state, SMS and storage permissions, types an agent
 * code and the mobile, ticks the terms and presses Send OTP. Each test then waits for either a
 * started activity or an alert. A known agent is saved in the pigmycollection preferences and
 * opens verification with the mobile and the OTP's place in the SMS. An unknown agent shows the
 * server's message, and a stopped server shows the network error text.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import in.garvolin.pigmycollection.agent.activation.AgentActivationActivity;
import in.garvolin.pigmycollection.agent.activation.AgentVerificationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationFlowTest {

    private Activity fill(String agentCode) {
        // Granted before the activity is built, so it starts with these permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(AgentActivationActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screens.type(root, R.id.agent_code, agentCode);
        Screens.type(root, R.id.agent_mobile, Bank.MOBILE);
        ((CheckBox) activity.findViewById(R.id.activation_tnc)).setChecked(true);
        Screens.click(root, activity.getString(R.string.send_otp));
        return activity;
    }

    @Test
    public void knownAgentIsStoredAndVerificationOpensWithTheOtpPlace() throws Exception {
        Bank.fresh();
        Activity activity = fill(Bank.AGENT);
        // The request runs asynchronously, so the test waits until an activity start is queued
        // before taking it.
        Screens.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent verification = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgentVerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals(Bank.AGENT, activity.getSharedPreferences("pigmycollection", 0).getString("agentCode", null));
        assertEquals(Bank.MOBILE, verification.getStringExtra("agentMobile"));
        String sms = BankServer.activationSms("123456");
        // endIndex is inclusive, hence the + 1 in substring; for the six-digit OTP 123456,
        // endIndex - startIndex is 5.
        assertEquals("123456", sms.substring(verification.getIntExtra("startIndex", -1), verification.getIntExtra("endIndex", -1) + 1));
    }

    @Test
    public void unknownAgentShowsTheServersMessage() throws Exception {
        Bank.fresh();
        Activity activity = fill("999");
        Screens.await(() -> Screens.alert() != null);
        assertEquals("Agent not found", Screens.alert());
        // An unknown agent gets only the alert; no verification screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        Bank.fresh();
        // Stops and forgets the server, so the screen's request gets no answer, and the next
        // Bank.fresh starts a new server.
        Bank.stop();
        Activity activity = fill(Bank.AGENT);
        Screens.await(() -> Screens.alert() != null);
        assertEquals(activity.getString(R.string.network_error), Screens.alert());
    }
}
