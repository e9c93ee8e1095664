/*
 * Entry screen whose content depends on connectivity and activation state, checked again on every
 * resume. With a network and a stored activation flag, it goes straight to Login. With a network
 * but no activation, it shows the welcome part and the activate button. Without a network, it
 * shows the network error part and hides the button.
 */
package in.garvolin.pigmycollection.intro;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import in.garvolin.network.NetworkChecker;
import in.garvolin.pigmycollection.Login;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.agent.activation.AgentActivationActivity;

/**
 * Main intro screen of the app. Shows user intro as well as activation button. If the app has already been activated
 * then it will direct user straight to Login page
 */
public class IntroActivity extends AppCompatActivity {
    public  void exit(View v)
    {
        finish();
    }


    /**
     * Opens agent activation and closes this screen, so Back does not return to the intro.
     */
    public void onActivate(View v) {
        startActivity(new Intent(this, AgentActivationActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set here; onResume picks it, so the screen matches the current network and
        // activation state each time it appears.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(NetworkChecker.isConnected(this))
        {
            // Reads the activation flag from the "pigmycollection" preferences, defaulting to
            // false when it has never been written.
            if (getSharedPreferences("pigmycollection", MODE_PRIVATE).getBoolean("is_agent_activated", false)) {
                startActivity(new Intent(getApplicationContext(), Login.class));
                finish();
            } else {
                // Calling setContentView again replaces the whole layout, so the inflated part
                // does not pile up across repeated resumes.
                setContentView(R.layout.activity_intro);
                View                  parent = findViewById(R.id.intro_main_container);
                LayoutInflater        li     = getLayoutInflater();
                li.inflate(R.layout.intro_welcome_part, (LinearLayout) parent);
                View                  button = findViewById(R.id.intro_activate_button);
                button.setVisibility(View.VISIBLE);

            }
        }else{
            setContentView(R.layout.activity_intro);
            View                  parent = findViewById(R.id.intro_main_container);
            LayoutInflater        li     = getLayoutInflater();
            li.inflate(R.layout.network_error_part  , (LinearLayout) parent);
            View                  button = findViewById(R.id.intro_activate_button);
            button.setVisibility(View.GONE);
        }
    }

    public void openNetworkSettings(View v)
    {
        // After the user returns from the wireless settings, onResume checks connectivity again
        // and redraws the screen.
        startActivity((new Intent( Settings.ACTION_WIRELESS_SETTINGS)));
    }
}
