/*
 * Signs an agent in with a four-digit PIN against a remote service. On success it replaces the
 * local customer list with the server's, stores agent details in shared preferences and opens the
 * main screen. The button handler validates the PIN, shows a blocking progress dialog and calls
 * requestLogin, which posts JSON. The reply comes back through onResponse, which must dismiss that
 * dialog on every path. The agent code sent with the PIN is read from preferences.
 */
package in.garvolin.pigmycollection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.garvolin.network.NetworkConfig;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

public class Login extends Activity implements ResponseCallback {
	static int failedAttempts = 0;
	private ProgressDialog progressDialog;
	EditText pinInput;
	SharedPreferences prefs;

	/**
	 * Stores a customer in the local database.
	 */
	private void saveCustomer(int id, String name, String sequenceNumber,
			String accountNumber, String accountStatus,
			String maturityDate) {
		Customer customer = new Customer();

		customer.setId(id);
		customer.setName(name);
		customer.setSequenceNumber(sequenceNumber);
		// The account number is passed through ResponseUtils.maskAllButLast with 6 before storage,
		// and the database holds that result rather than the raw value.
		customer.setAccountNumber(ResponseUtils.maskAllButLast(accountNumber, 6));
		customer.setAccountStatus(accountStatus);
		customer.setMaturityDate(maturityDate);
		CustomerDbHelper dbHelper = new CustomerDbHelper(getApplicationContext());
		// Errors are printed and swallowed, so one failing customer does not stop the loop in
		// onResponse.
		try {
			dbHelper.insertCustomer(customer);
			Log.d("Database Addition", "Added data in database");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns an error message if the entered pin is invalid, otherwise null.
	 */
	private String  validatePin() {
		String pin=pinInput.getText().toString();
		
		// An empty PIN and one shorter than four characters give the same message. Because
		// onCreate caps input at four characters, only a four-character PIN returns null.
		if(pin!=null && !pin.equals("")){
			if(pin.length()<4){
				return getString(R.string.error_invalid_mpin);
			}
		}else{
			return getString(R.string.error_invalid_mpin);
		}
		return null;
	}
	public void requestLogin() {
		
		try {
			String pin=pinInput.getText().toString();
			
			URL url = new URL(
					"https://auth.collection.example/pigmy-restws/pigmy/auth/agent-login/");
			Log.d(getPackageName(), "URL: " + url);

			JSONObject requestJson = new JSONObject();
			
			// A JSON error here is only printed, and the request is still sent with whatever
			// fields were added before it.
			try {
				requestJson.put("pin", pin);
				requestJson.put("bankId", "176");
				requestJson.put("imei1", ResponseUtils.getDeviceId(this));

				SharedPreferences prefs = getSharedPreferences("pigmycollection", MODE_PRIVATE);
				// If no agent code is stored, this is null; JSONObject.put with a null value
				// removes the key, so the request then goes out without it.
				String agentCode = prefs.getString("agentCode", null);
				
				Log.d(getPackageName(), "Agent Code: " + agentCode);
				requestJson.put("agentCode", agentCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			RestClient restClient = new RestClient(
					45000, NetworkConfig.requestMethod, "application/json");

			// The tag rt_agent_login comes back as transactionType, which is how onResponse
			// recognises this reply.
			restClient.sendRequest(url.toString(), "rt_agent_login",
					requestJson, this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(String transactionType, String responseStr,
			int responseCode) {
		Log.d(getPackageName(), "Response code "+responseCode);
	
		
		// A null body and a response code of 999 are treated the same way: the dialog is dismissed
		// and a retry message is shown.
		if (responseStr != null) {
			if (responseCode != 999) {
				JSONObject jsonObject;

				try {
					jsonObject = new JSONObject(responseStr);

					// checkResponse runs before the transaction type is checked. A false result
					// only clears the PIN field, and the user stays on this screen.
					boolean isValidResponse = ResponseUtils.checkResponse(
							jsonObject, this);

					if (transactionType.equals("rt_agent_login")) {
						if (isValidResponse) {
							CustomerDbHelper dbHelper = new CustomerDbHelper(getApplicationContext());
							// Clearing happens before parsing, so if parsing throws partway, the
							// table holds only the customers inserted up to that point.
							dbHelper.clearCustomers();
							
							//save customerlist in database
							JSONArray customerList = jsonObject
									.getJSONArray("pigmyAgentCustomers");
							String agentName = jsonObject
									.getString("agentName");
							String agentCode = jsonObject
									.getString("agentCode");

							for (int i = 0; i < customerList.length(); i++) {
								JSONObject customerObj = customerList
										.getJSONObject(i);
								int id = customerObj.getInt("id");
								String name = customerObj
										.getString("customerName");
								String sequenceNumber = customerObj
										.getString("customerId");
								String accountNumber = customerObj
										.getString("accountNumber");
								String accountStatus = customerObj
										.getString("statusDisplay");
								// The maturity date must be epoch milliseconds in string form.
								// Long.parseLong throws on anything else, which jumps to the catch
								// below and aborts the whole login.
								String maturityDate =customerObj.getString("maturityDate");
								
							 Date date=new Date(Long.parseLong(maturityDate));
                             Date now=new Date();
                             
                             SimpleDateFormat format1=new SimpleDateFormat("yyyy-MM-dd");
                             
                             // yyyy-MM-dd strings sort in date order, so this compares calendar
                             // days in the default time zone. A customer maturing later today
                             // compares equal and is kept; one that matured yesterday is skipped.
                             if(format1.format(date).compareTo(format1.format(now))>=0){
								saveCustomer(id, name, sequenceNumber, accountNumber,
										accountStatus, maturityDate);
                             }
							}
							
							//hide progress dialog
							progressDialog.dismiss();
							
							String agentBalance = jsonObject.getString("agentBalance");
					        // Writes to the prefs field set in onCreate, the same
					        // "pigmycollection" file that the main screen reads these three keys
					        // from. commit writes synchronously before the screen changes.
					        SharedPreferences.Editor prefEditor=prefs.edit();
					        prefEditor.putString("preference_agent_balance", agentBalance);
					        prefEditor.putString("preference_agent_name", agentName);
					        prefEditor.putString("preference_agent_code", agentCode);
					        prefEditor.commit();
							Log.d(getPackageName(), "Agent Balance: "+agentBalance);
							Log.d(getPackageName(), "Agent Name: "+agentName);
							Log.d(getPackageName(), "Agent Code: "+agentCode);
							
							failedAttempts=0;

							// finish removes the login screen, so pressing Back on the main screen
							// does not return here.
							Intent intent = new Intent(this, MainActivity.class);
							startActivity(intent);
							finish();
						}else {
							pinInput.setText("");
							progressDialog.dismiss();
						}
					}

				} catch (Exception e) {
					// Any parse error or missing key, including a non-numeric maturity date, ends
					// here with the dialog dismissed and a retry message shown.
					e.printStackTrace();
					progressDialog.dismiss();
					ErrorDialogs.showError(getString(R.string.error_try_again), this);
				}

				
			} else {
				progressDialog.dismiss();
				ErrorDialogs.showError(getString(R.string.error_try_again), this);
			}
		} else {
			progressDialog.dismiss();
			ErrorDialogs.showError(getString(R.string.error_try_again), this);
		}
		
	}

	public void onClickAppLoginBtn(View view) {
		StringBuilder sb = new StringBuilder();
	    String error=validatePin();
	    if(error!=null){
	    	sb.append(error+"\n");
	    }
      
	    // sb holds at most one message, so this only checks whether validatePin returned one.
	    if (sb.toString().length() == 0) {
			// submit data to server
	    	progressDialog = new ProgressDialog(view.getContext());
			// Not cancelable, so the user cannot leave the dialog; only onResponse dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.signing_in));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
			requestLogin();
		} else {
			pinInput.setText("");
			ErrorDialogs.showError(sb.toString(), this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		pinInput = (EditText) findViewById(R.id.input_edittext);
		prefs=getSharedPreferences("pigmycollection",MODE_PRIVATE);
		
		View parent=findViewById(R.id.login_mpin_input);
		// Looked up again inside the included input block, so pinInput refers to that block's
		// EditText and the earlier lookup is replaced.
		pinInput = (EditText) parent.findViewById(R.id.input_edittext);
		TextView label=(TextView)parent.findViewById(R.id.input_text);
		label.setText(getString(R.string.pin));
		
		// Numeric keypad with masked digits; the filter below caps entry at four characters, which
		// matches the minimum in validatePin.
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		
		pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		
	}
}
