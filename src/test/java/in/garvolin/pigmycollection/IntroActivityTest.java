/*
 * Checks IntroActivity's starting states under Robolectric. Online and not activated, it shows the
 * activate button, which starts activation and finishes the intro. Offline with the agent
 * activated, that button is gone and the network settings button opens the wireless settings
 * screen. Online with the is_agent_activated preference set, it starts Login at once and finishes,
 * and on the welcome state the exit button finishes it.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import in.garvolin.pigmycollection.agent.activation.AgentActivationActivity;
import in.garvolin.pigmycollection.intro.IntroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Robolectric gives each test a fresh application, so a preference set in one test does not
     * reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlineAndNotActivatedShowsWelcomeAndActivateOpensActivation() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // No preference is stored and Robolectric reports a connected network by default, so the
        // welcome with its activate button is shown.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_activate_button).getVisibility());
        Screens.click(intro.getWindow().getDecorView(), context.getString(R.string.activate));
        assertEquals(AgentActivationActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void offlineShowsNetworkErrorWhoseButtonOpensSettings() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the screen treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        context.getSharedPreferences("pigmycollection", 0).edit().putBoolean("is_agent_activated", true).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.GONE, intro.findViewById(R.id.intro_activate_button).getVisibility());
        Screens.click(intro.getWindow().getDecorView(), context.getString(R.string.network_settings));
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started.getAction());
    }

    @Test
    public void activatedAgentGoesStraightToLoginAndExitCloses() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        // With nothing stored, the Exit button on the welcome finishes the intro.
        Screens.click(controller.get().getWindow().getDecorView(), context.getString(R.string.exit));
        assertTrue(controller.get().isFinishing());

        // With the flag set before a second IntroActivity starts, it goes to Login during setup()
        // without any click.
        context.getSharedPreferences("pigmycollection", 0).edit().putBoolean("is_agent_activated", true).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Login.class.getName(), started.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
