/*
 * Runs the second activation step, driven by the extras from AgentActivationActivity: account
 * number, mobile, device id and OTP start/end indexes. An SmsReceiver is registered in onCreate
 * and unregistered in onDestroy. Meanwhile it passes SMS bodies to onOtpReceived, which cuts the
 * OTP out by the indexes and writes it into the OTP fragment's field. onResend posts step 1 again
 * and fills the field from the reply. verifyAgent checks the OTP and the repeated MPIN and posts
 * step 2. A successful reply marks the agent as activated in preferences and leads to Login in a
 * cleared task.
 */
package in.garvolin.pigmycollection.agent.activation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.garvolin.network.HttpMethod;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.Login;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.agent.otp.OtpResendListener;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentVerificationActivity extends AppCompatActivity implements ResponseCallback,ActivationOtpListener, OtpResendListener {

    /**
     * Both fragments are found in onCreate; their fields are read through getView(), so this needs
     * the fragment views to exist.
     */
    private Fragment otpFragment;
    private Fragment mpinFragment;
    private ProgressDialog progressDialog;

    /**
     * Held so onDestroy can unregister the same instance that onCreate registered.
     */
    SmsReceiver smsReceiver;
    /**
     * Step-1 body builder, used only by requestActivationOtp.
     */
    private JSONObject buildActivationRequest(String imei, String mobile, String accountno, String step) {
        JSONObject object = new JSONObject();
        try {
            object.put("accountno", accountno);
            object.put("agentMobile", mobile);
            object.put("imei1", imei);
            object.put("step", step);
            object.put("bankId", "176");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Sent as rt_verify_agent, which onResponse treats as the final verification.
     */
    private void requestVerification(String otp, String mpin) {
        RestClient client = new RestClient(15000, HttpMethod.POST, "application/json");
        String url = "https://pigmy.api.example/pigmy-restws/pigmy/auth/reg";
        Log.d(getPackageName(), "URL: " + url);
        client.sendRequest(url, "rt_verify_agent", buildVerificationRequest(otp, mpin), this);
    }

    /**
     * Combines the OTP and MPIN with the identity values from this activity's launch intent; step
     * "2" marks the confirming call to the same endpoint used for step 1. A missing extra leaves
     * its key out, since JSONObject.put with a null value removes the key.
     */
    private JSONObject buildVerificationRequest(String otp, String mpin) {
        JSONObject object = new JSONObject();
        try {
            object.put("otp", otp);
            object.put("pin", mpin);
            Intent requestIntent = getIntent();
            String imei = requestIntent.getStringExtra("imei1");
            String accountno = requestIntent.getStringExtra("accountno");
            String mobile = requestIntent.getStringExtra("agentMobile");
            object.put("accountno", accountno);
            object.put("agentMobile", mobile);
            object.put("imei1", imei);
            object.put("step", "2");
            object.put("bankId", "176");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(getPackageName(), "JSON Request built for step 2");
        return object;
    }

    /**
     * The field's text is replaced, not appended to.
     */
    private void showOtp(String otp) {
        View otpView = otpFragment.getView().findViewById(R.id.enter_otp);
        EditText otpInput = (EditText) otpView.findViewById(R.id.input_edittext);
        otpInput.setText(otp);
    }

    /**
     * Fills the OTP field only when the launch intent carries an otp extra; otherwise it leaves
     * the field as it is.
     */
    private void fillOtpFromIntent() {
        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            String otp = requestIntent.getStringExtra("otp");
            if (otp != null) {
                showOtp(otp);
            }
        }
    }
    @Override
    public void onOtpReceived(String messageBody) {
        Intent intent = getIntent();
        if(intent !=null){
            // position of the OTP inside the SMS, as sent by the activation response
            int startIndex = intent.getIntExtra("startIndex", -1);
            int endIndex = intent.getIntExtra("endIndex", -1);
            // endIndex is inclusive. With startIndex 20 and endIndex 25 the substring takes
            // characters 20 to 25, six in all, and needs a body of at least 26 characters. The
            // default -1 or a start of 0 fails the first test, so nothing is filled.
            if(startIndex > 0 && endIndex > startIndex && endIndex+1 <= messageBody.length()) {
                String otp = messageBody.substring(startIndex, endIndex + 1);
                showOtp(otp);
            }
        }
    }
    @Override
    public void onResponse(String requestType, String response, int statusCode) {
        Log.d(getPackageName(), "Result received for: " + requestType);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (statusCode) {
            case 200:
                if (requestType.equals("rt_verify_agent")) {
                    JSONObject resp = null;
                    try {
                        resp = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The activated flag is committed before the dialog opens, so it persists even
                    // if OK is never tapped.
                    if (ResponseUtils.checkResponse(resp, this)) {
                        SharedPreferences.Editor editor = getSharedPreferences("pigmycollection", MODE_PRIVATE).edit();
                        editor.putBoolean("is_agent_activated", true);
                        editor.commit();
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        // Not cancelable, so only the OK button can close the dialog. Its views
                        // are looked up after show and setContentView, so they come from
                        // message_dialog.
                        alertDialogBuilder.setCancelable(false);
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        alertDialog.setContentView(R.layout.message_dialog);
                        TextView title = (TextView) alertDialog.findViewById(R.id.message_title);
                        title.setText(getString(R.string.agent_activated));
                        TextView message = (TextView) alertDialog.findViewById(R.id.message_text);
                        message.setText(getString(R.string.agent_activated_proceed_sign_in));
                        Button okButton = (Button) alertDialog.findViewById(R.id.message_ok);
                        if (okButton != null) {
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), Login.class);
                                    // NEW_TASK with CLEAR_TASK removes this and the activation
                                    // screen from the back stack, so Back from Login does not
                                    // return here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } else if (requestType.equals("rt_activate_agent")) {
                    try {
                        JSONObject resp = new JSONObject(response);
                        // optString yields an empty string when the reply has no otp, which then
                        // clears the field.
                        String otp = resp.optString("otp");
                        showOtp(otp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 999:
                ErrorDialogs.showError(getString(R.string.network_error), this);
                break;
        }
    }

    /**
     * Repeats step 1 under the rt_activate_agent type, so onResponse routes the reply to the OTP
     * fill rather than to verification; the device id is read again.
     */
    public void requestActivationOtp(String accountno, String agentMobile, ResponseCallback callback) {
        RestClient client = new RestClient(15000, HttpMethod.POST, "application/json");
        String url = "https://pigmy.api.example/pigmy-restws/pigmy/auth/reg";
        Log.d(getPackageName(), "URL: " + url);
        String imei = ResponseUtils.getDeviceId(this);
        client.sendRequest(url, "rt_activate_agent", buildActivationRequest(imei, agentMobile, accountno, "1"), callback);
    }

    @Override
    public void onResend() {
        // Uses the account number and mobile from the launch intent, the same values the first
        // screen posted.
        requestActivationOtp(getIntent().getStringExtra("accountno"),getIntent().getStringExtra("agentMobile"),this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsReceiver = new SmsReceiver(this);
        IntentFilter intentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Priority 1000 places this receiver early in the ordered SMS broadcast, which lets
        // SmsReceiver's abortBroadcast hold the message back from later receivers.
        intentFilter.setPriority(1000);
        registerReceiver(smsReceiver, intentFilter);

        setContentView(R.layout.activity_agent_verification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // findFragmentById finds fragments declared in the layout, so setContentView must come
        // before these lookups.
        otpFragment = getFragmentManager().findFragmentById(R.id.fragment_enter_otp);
        mpinFragment = getFragmentManager().findFragmentById(R.id.fragment_set_mpin);
        fillOtpFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // against a destroyed activity.
        unregisterReceiver(smsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like Back and returns to the activation screen.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Validates all fields before any request: an OTP of at least 6 characters, and an MPIN and
     * confirmation of at least 4 each that are equal. Example: MPIN 1234 with confirmation 123
     * gives the confirmation-length error and the mismatch error together.
     */
    public void verifyAgent(View view) {
        StringBuffer errors = new StringBuffer();
        View otpView = otpFragment.getView().findViewById(R.id.enter_otp);
        EditText otpInput = (EditText) otpView.findViewById(R.id.input_edittext);
        String otp = otpInput.getText().toString();
        if (otp == null || otp.length() < 6)
            errors.append(getString(R.string.error_invalid_otp) + "\n");
        View mpinView = mpinFragment.getView().findViewById(R.id.enter_mpin);
        EditText mpinInput = (EditText) mpinView.findViewById(R.id.input_edittext);
        String mpin = mpinInput.getText().toString();
        if (mpin == null || mpin.length() < 4)
            errors.append(getString(R.string.error_invalid_mpin) + "\n");
        View confirmMpinView = mpinFragment.getView().findViewById(R.id.confirm_mpin);
        EditText confirmMpinInput = (EditText) confirmMpinView.findViewById(R.id.input_edittext);
        String confirmMpin = confirmMpinInput.getText().toString();
        if (confirmMpin == null || confirmMpin.length() < 4)
            errors.append(getString(R.string.error_invalid_confirm_mpin) + "\n");
        if (mpin != null && confirmMpin != null && !confirmMpin.equals(mpin))
            errors.append(getString(R.string.error_mpin_mismatch));
        if (errors.length() > 0) {
            ErrorDialogs.showError(errors.toString(), this);
        } else {
            // Blocks the screen until onResponse dismisses it for any status.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_verification), true,
                    false);
            requestVerification(otp, mpin);
        }
    }
}
