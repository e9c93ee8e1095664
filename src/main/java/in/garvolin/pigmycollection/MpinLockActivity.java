/*
 * Locks the app behind a PIN dialog after three minutes without user interaction, or as soon as
 * the screen turns off. A static Handler delays one lock Runnable: each user interaction and each
 * onResume reschedules it, onStop cancels it, and the Runnable cancels it again once the dialog is
 * built. The dialog sends the PIN to the same login service used by the login screen. Success and
 * exit are announced by permission-protected broadcasts, which this activity's own receiver
 * handles by closing the dialog or finishing.
 */
package in.garvolin.pigmycollection;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import in.garvolin.network.NetworkConfig;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

public class MpinLockActivity extends AppCompatActivity implements ResponseCallback {
	/** Held only by this app (signature level), so other apps can neither send nor receive its broadcasts. */
	public static final String BROADCAST_PERMISSION = "in.garvolin.pigmycollection.permission.BROADCAST";
	private ScreenReceiver screenReceiver;
	/**
	 * Used only to delay lockRunnable, and handleMessage ignores messages. Being static, it is
	 * shared by every instance, while removeCallbacks removes only the Runnable passed to it.
	 */
	private static Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
    private Dialog mpinDialog;
    private ProgressDialog progressDialog;
    
    /**
     * Builds and shows a new dialog on each run. The dialog is not cancelable, so it closes only
     * on a successful PIN, the exit button or the screen turning off.
     */
    private Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
        	 mpinDialog = new Dialog(MpinLockActivity.this);
				mpinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mpinDialog.setContentView(R.layout.mpindialog);
				
				mpinDialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
				mpinDialog.setCancelable(false);
				TextView label = (TextView) mpinDialog.findViewById(R.id.input_text);
				label.setText(getString(R.string.mpin_dialog_text));
				Button btnExitApp=(Button)mpinDialog.findViewById(R.id.enterMpinExitApplication);
				btnExitApp.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mpinDialog.dismiss();
						 // Exit is signalled by broadcast rather than by calling finish, so every
						 // registered receiver for it, including this activity's, finishes its
						 // screen.
						 Intent intent = new Intent("in.garvolin.EXIT_APP");
		                 sendBroadcast(intent, BROADCAST_PERMISSION);
						
					}
					
				});
				mpinDialog.show();
				
				//setup ok button and mpin field
				final EditText pinInput = (EditText) mpinDialog.findViewById(R.id.input_edittext);
				pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
				pinInput.requestFocus();
				
				//Turn OFF the handler to prevent showing of dialog multiple times.
				cancelLock();

				//Setup OK button of the dialog.
				final Button okButton = (Button) mpinDialog.findViewById(R.id.enterMpinOK);
				// Starts disabled; the watcher enables it at four characters, and with the length
				// filter that means exactly four.
				okButton.setEnabled(false);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						//Check the mpin entered by the user and send it to server/web-service.
						loginWithPin(pinInput.getText().toString());
					}
				});

				pinInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s != null && s.length() >= 4) {
							okButton.setEnabled(true);
						} else {
							okButton.setEnabled(false);
						}
					}
				});
	
			
			
        }
    };

   
		private void loginWithPin(String mpin) {
			// Indeterminate and not cancelable; onResponse dismisses it before doing anything else
			// with the reply.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.signing_in), true, false);
			
			try {
				URL url = new URL("https://auth.collection.example/pigmy-restws/pigmy/auth/agent-login/");

				JSONObject requestJson = new JSONObject();
				try {
					requestJson.put("pin", mpin);
					requestJson.put("bankId", "176");
					requestJson.put("imei1", ResponseUtils.getDeviceId(this));
					 SharedPreferences prefs=getSharedPreferences("pigmycollection",MODE_PRIVATE);
					// With no stored agent code, put receives null and drops the key from the
					// request.
					requestJson.put("agentCode", prefs.getString("agentCode", null));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				RestClient restClient = new RestClient(45000, NetworkConfig.requestMethod, "application/json");

				restClient.sendRequest(url.toString(), "rt_agent_login", requestJson, this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
    
    private void scheduleLock() {
    	// Removing first keeps at most one pending lock, so repeated interactions push the
    	// deadline back instead of stacking. 180000 ms is three minutes.
    	timeoutHandler.removeCallbacks(lockRunnable);
    	timeoutHandler.postDelayed(lockRunnable, 180000L);
    }
    
    private void cancelLock() {
    	timeoutHandler.removeCallbacks(lockRunnable);
    }

	@Override
	public void onResponse(String transactionType, String responseStr, int responseCode) {
		// Dismissed before any checks, so the progress dialog never stays up, whatever the reply.
		if(progressDialog!=null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (responseStr != null) {
			if (responseCode != 999) {
				JSONObject jsonObject;

				try {
					jsonObject = new JSONObject(responseStr);
					boolean isValidResponse = ResponseUtils.checkResponse(jsonObject, this);

					if (transactionType.equals("rt_agent_login")) {
						
						if (isValidResponse) {
						   // Closes its own dialog and also broadcasts, so any other receiver for
						   // this action closes its dialog too; the isShowing guard in the
						   // receiver skips this one.
						   mpinDialog.dismiss();
						   Intent intent=new Intent("in.garvolin.LOGGED_IN");
						   this.sendBroadcast(intent, BROADCAST_PERMISSION);
							
						} else {
							// On a rejected PIN the dialog stays up and only its label text is
							// cleared.
							TextView label = (TextView) mpinDialog.findViewById(R.id.input_text);
							label.setText("");
						}
					}

				} catch (Exception e) {
					// Parse errors are only printed, and the dialog stays up for another try.
					e.printStackTrace();
				}

			} else {
				ErrorDialogs.showError(getString(R.string.error_try_again), this);
			}
		} else {
			ErrorDialogs.showError(getString(R.string.error_try_again), this);
		}
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	/*
    	 * Receiver for screen on/off, login and exit events; registered in onResume.
    	 */
        screenReceiver = new ScreenReceiver();
        
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, such as when the activity is destroyed before onResume ever ran; the
			// catch absorbs that.
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {//For handling application crash.
			Log.d(getPackageName(), "Screen Receiver could not be unregistered");
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Each return to the foreground restarts the three-minute countdown.
    	scheduleLock();
    	IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction("in.garvolin.LOGGED_IN");
        screenIntentFilter.addAction("in.garvolin.EXIT_APP");
        // The screen-on action is in the filter, but the receiver takes no action for it.
        registerReceiver(screenReceiver, screenIntentFilter, BROADCAST_PERMISSION, null);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Cancels the pending lock, so a hidden activity never builds a dialog; onResume schedules
    	// it again.
    	cancelLock();
    }
    
    @Override
    public void onUserInteraction() {
    	// Every touch or key press restarts the countdown. Activity's own onUserInteraction does
    	// nothing, so skipping the super call loses nothing.
    	scheduleLock();
    }
   
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				/*
				 * This handles the case when the screen goes off while the mpin dialog is visible. 
				 */
				if(mpinDialog!=null && mpinDialog.isShowing()){
            		mpinDialog.dismiss();
            	}
				// Drops any pending lock and posts it with zero delay. It then runs on a later
				// turn of the loop, after this receiver returns, and a fresh dialog with an empty
				// field replaces the dismissed one.
				timeoutHandler.removeCallbacks(lockRunnable);
				/*
				 * The screen has just gone off, so show the mpin dialog right away.
				 */
            	timeoutHandler.postDelayed(lockRunnable, 0);
            } else if (intent.getAction().equals("in.garvolin.LOGGED_IN")) {
                if (mpinDialog != null && mpinDialog.isShowing()) {
                    mpinDialog.dismiss();
                }
            } else if (intent.getAction().equals("in.garvolin.EXIT_APP")) {
            		// Any sign-in still in progress has its dialog closed first, so the dialog is
            		// not left attached to a finishing window.
            		if(progressDialog!=null && progressDialog.isShowing())
            		{
            			progressDialog.dismiss();
            		}	
            	finish();
            }
        }

    }
}
