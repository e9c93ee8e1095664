/*
 * Checks the input rules of the activation and verification screens without any server. Each press
 * of the action button shows one alert listing every failed rule on its own line, in a fixed
 * order. Once a field is corrected, its line disappears from the next alert.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import in.garvolin.pigmycollection.agent.activation.AgentActivationActivity;
import in.garvolin.pigmycollection.agent.activation.AgentVerificationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationValidationTest {

    /**
     * Resolves an error string resource, so the expected alerts follow the app's own texts.
     */
    private static String error(Activity activity, int id) {
        return activity.getString(id);
    }

    @Test
    public void activationNeedsAgentCodeTenDigitMobileAndTerms() {
        Activity activity = Robolectric.buildActivity(AgentActivationActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Only a short mobile is typed, so the agent code, mobile and terms errors all appear,
        // joined by newlines in that order.
        Screens.type(root, R.id.agent_mobile, "98450");
        Screens.click(root, activity.getString(R.string.send_otp));
        assertEquals(error(activity, R.string.error_agent_code) + "\n" + error(activity, R.string.error_agent_mobile)
                + "\n" + error(activity, R.string.error_tnc), Screens.alert());

        Screens.type(root, R.id.agent_code, "100200300");
        // The mobile field keeps only the first ten characters: 123456789012 becomes 1234567890,
        // so the length rule passes and only the terms error remains.
        Screens.type(root, R.id.agent_mobile, "123456789012");
        assertEquals("1234567890", Screens.input(root, R.id.agent_mobile));
        Screens.click(root, activity.getString(R.string.send_otp));
        assertEquals(error(activity, R.string.error_tnc), Screens.alert());
    }

    @Test
    public void verificationNeedsSixDigitOtpAndMatchingMpins() {
        Activity activity = Robolectric.buildActivity(AgentVerificationActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // A five-digit OTP and a three-digit confirmation that also differs from 1234 break three
        // rules at once; the four-digit MPIN itself raises no error.
        Screens.type(root, R.id.enter_otp, "12345");
        Screens.type(root, R.id.enter_mpin, "1234");
        Screens.type(root, R.id.confirm_mpin, "123");
        Screens.click(root, activity.getString(R.string.verify));
        assertEquals(error(activity, R.string.error_invalid_otp) + "\n" + error(activity, R.string.error_invalid_confirm_mpin)
                + "\n" + error(activity, R.string.error_mpin_mismatch), Screens.alert());

        Screens.type(root, R.id.enter_otp, "123456");
        // With a six-digit OTP and a four-digit confirmation, only the mismatch between 1234 and
        // 4321 is left.
        Screens.type(root, R.id.confirm_mpin, "4321");
        Screens.click(root, activity.getString(R.string.verify));
        assertEquals(error(activity, R.string.error_mpin_mismatch), Screens.alert());
    }
}
