/*
 * Runs the first activation step: it collects the agent code and mobile number, checks them and
 * the terms box, and posts a step-1 registration request through RestClient along with the device
 * id. The reply comes back to onResponse. On success, onResponse saves the returned agentCode to
 * shared preferences and starts AgentVerificationActivity. It passes along the entered values, the
 * device id kept in the imei field and the OTP position indexes from the reply. On Android M and
 * later the screen asks for phone-state, SMS and storage permissions at creation, and closes
 * itself if the first one is refused.
 */
package in.garvolin.pigmycollection.agent.activation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import in.garvolin.network.HttpMethod;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ResponseCallback, so every RestClient reply started here is delivered to
 * onResponse.
 */
public class AgentActivationActivity extends AppCompatActivity implements ResponseCallback {

    private Toolbar toolbar;
    private EditText codeInput;
    private EditText mobileInput;
    private EditText accountInput;
    /**
     * Device id read in requestActivation and forwarded as the imei1 extra once the reply
     * succeeds; it is null until a request has been sent.
     */
    private String imei;

    private ProgressDialog progressDialog;
    private String agentMobile;
    private String agentCode;

    /**
     * Builds the step-1 body: account number, mobile, device id, step marker and a fixed bank id.
     * A JSONException is only printed and the partly filled object is still returned.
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

    private void requestActivation(String accountno, String mobile) {
        // A new client is created for every call, configured for a JSON POST with a 15000 timeout
        // value.
        RestClient client = new RestClient(15000, HttpMethod.POST, "application/json");
        String url = "https://pigmy.api.example/pigmy-restws/pigmy/auth/reg";
        Log.d(getPackageName(), "URL: " + url);
        // Kept in the field rather than a local because onResponse passes it on to the
        // verification screen.
        imei = ResponseUtils.getDeviceId(this);
        // Step "1" starts registration on the server; the reply arrives in onResponse tagged
        // rt_verify_agent.
        client.sendRequest(url, "rt_verify_agent", buildActivationRequest(imei, mobile, accountno, "1"), this);
    }

    /**
     * Returns false at the first permission not granted. Below Android M, or with a null context
     * or permission array, it returns true without checking, since runtime grants only exist from
     * M.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the reply and lets ResponseUtils.checkResponse decide success; only then is agentCode
     * written to the pigmycollection preferences with a synchronous commit. Text that is not valid
     * JSON yields false, so onResponse does not move on.
     */
    private boolean handleActivationResponse(String response) {
        boolean isResponseSuccess = false;
        JSONObject resp = null;
        try {
            resp = new JSONObject(response);
            isResponseSuccess = ResponseUtils.checkResponse(resp, this);
            if (isResponseSuccess) {
                String agentCode = resp.optString("agentCode");
                if (agentCode != null) {
                    SharedPreferences.Editor editor = getSharedPreferences("pigmycollection", MODE_PRIVATE).edit();
                    editor.putString("agentCode", agentCode);
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isResponseSuccess;
    }

    /**
     * Each field is an included layout with a label (input_text) and an editor (input_edittext),
     * so views are looked up inside their include. The mobile editor takes digits only and is
     * capped at 10 characters; together with the minimum in sendOTP, exactly 10 digits is the only
     * accepted length.
     */
    private void setupInputs() {
        View agentCodeView = findViewById(R.id.agent_code);
        ((TextView) agentCodeView.findViewById(R.id.input_text)).setText(getString(R.string.enter_agent_code));
        codeInput = (EditText) agentCodeView.findViewById(R.id.input_edittext);

        View agentMobileView = findViewById(R.id.agent_mobile);
        ((TextView) agentMobileView.findViewById(R.id.input_text)).setText(getString(R.string.enter_agent_mobile));
        mobileInput = (EditText) agentMobileView.findViewById(R.id.input_edittext);
        mobileInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mobileInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        accountInput = (EditText) agentCodeView.findViewById(R.id.input_edittext);
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
    }

    @Override
    public void onResponse(String requestType, String response, int statusCode) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Log.d(getPackageName(), "Result: " + response);
        switch (statusCode) {
            case 200:
                if (handleActivationResponse(response)) {
                    // The agent code goes out under the accountno key, matching what
                    // requestActivation sent as accountno.
                    String accountno = codeInput.getText().toString();
                    String mobile = mobileInput.getText().toString();
                    Intent intent = new Intent(AgentActivationActivity.this, AgentVerificationActivity.class);
                    intent.putExtra("agentMobile", mobile);
                    intent.putExtra("accountno", accountno);
                    intent.putExtra("imei1", imei);
                    try {
                        JSONObject resp = new JSONObject(response);
                        // optInt gives 0 for a missing or non-numeric key.
                        // AgentVerificationActivity needs a start above 0, so SMS autofill is then
                        // skipped.
                        int startIndex = resp.optInt("startIndex");
                        int endIndex = resp.optInt("endIndex");
                        intent.putExtra("startIndex", startIndex);
                        intent.putExtra("endIndex", endIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
                break;
            case 999:
                ErrorDialogs.showError(getString(R.string.network_error), this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_activation);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setupInputs();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 matches the only case handled in onRequestPermissionsResult.
            String wantedPermissions[] = new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(this, wantedPermissions)) {
                ActivityCompat.requestPermissions(this, wantedPermissions, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Close the screen when the requested permissions were not granted
        switch (requestCode) {
            case 1:
                // Only the first result, READ_PHONE_STATE, is checked; an empty array, as after an
                // interrupted request, also closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Click handler that gathers every validation failure into one newline-separated message, so
     * all problems show in a single dialog. Example: an empty code with a 9-digit mobile and an
     * unticked box gives three lines.
     */
    public void sendOTP(View view) {
        agentCode = codeInput.getText().toString();
        agentMobile = mobileInput.getText().toString();
        StringBuffer errors = new StringBuffer();
        if (agentCode == null || agentCode.length() == 0)
            errors.append(getString(R.string.error_agent_code) + "\n");
        if (agentMobile == null || agentMobile.length() < 10)
            errors.append(getString(R.string.error_agent_mobile) + "\n");
        CheckBox termsAndConditionsCheckBox = (CheckBox) findViewById(R.id.activation_tnc);
        if (!termsAndConditionsCheckBox.isChecked()) {
            errors.append(getString(R.string.error_tnc));
        }
        if (errors.length() > 0) {
            ErrorDialogs.showError(errors.toString(), this);
        } else {
            // Indeterminate and not cancelable, so the screen stays blocked until onResponse
            // dismisses it.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_activation), true,
                    false);
            requestActivation(agentCode, agentMobile);
        }
    }
}
