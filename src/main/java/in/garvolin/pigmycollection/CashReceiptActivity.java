/*
 * Lets an agent post one cash receipt for a customer and then print it. Three autocomplete fields
 * look up the same local customer rows by id, name or account number. Picking a row in one field
 * fills the other two, and typing in the focused field clears them. onGenerateCashReceipt
 * validates and confirms, startTransaction posts the JSON, and onResponse shows the result,
 * switches the buttons to Back and Print, and keeps refNo and agentBalance. Printing runs from
 * onPrintCashReceipt, through the device-connection screen and onActivityResult when needed, into
 * printAgain. printAgain fills the shared ReceiptSession and hands off to PrinterHelper, whose
 * outcome returns in onResult.
 */
package in.garvolin.pigmycollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import in.garvolin.network.HttpMethod;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.comm.ConnectWithDevice;
import in.garvolin.pigmycollection.comm.PrintCallback;
import in.garvolin.pigmycollection.comm.PrinterHelper;
import in.garvolin.pigmycollection.comm.ReceiptSession;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for posting one cash receipt. The agent picks a customer by id, name or account number,
 * enters an amount and confirms. After the server accepts it, the receipt can be printed. Server
 * replies arrive in onResponse and printer results arrive in onResult.
 */
public class CashReceiptActivity extends MpinLockActivity implements ResponseCallback,
        PrintCallback {

	/**
	 * Readable handle opened in onCreate, queried by all three filter providers and closed in
	 * onDestroy.
	 */
	private SQLiteDatabase database;
	private CustomerDbHelper dbHelper;
	/**
	 * The adapters start without a cursor. Each filter query supplies one, and onDestroy swaps in
	 * null so the last cursor is closed before the database.
	 */
	private SimpleCursorAdapter customerIdAdapter;
	private SimpleCursorAdapter customerNameAdapter;
	private SimpleCursorAdapter accountAdapter;

	private AutoCompleteTextView customerIdInput;
	private AutoCompleteTextView customerNameInput;
	private AutoCompleteTextView accountNumberInput;
	private EditText amountInput;

	/**
	 * Snapshot of the three customer fields, taken by validateInputs and onResponse and later
	 * copied into the receipt by printAgain.
	 */
	String customerName, customerId, accountNumber;

	private ProgressDialog transactionProgress;
	private ProgressDialog printProgress;
	Button backButton;
	Button generateButton;
	Button printButton;


	/**
	 * amountText is set by validateInputs, agentCode by startTransaction and refNo by onResponse.
	 * printAgain reads all three, so printing only has full data after those steps have run.
	 */
	String referenceText;
	String amountText;
	String agentCode;
	String refNo;
    /**
     * Raw agentBalance text from the server reply, compared with the text "null" before it is
     * parsed and broadcast.
     */
    String agentBalance;

	// Implementation of TextWatcher to manage the autocomplete views
	TextWatcher customerIdWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			customerNameInput.setText("");
			accountNumberInput.setText("");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	TextWatcher customerNameWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			customerIdInput.setText("");
			accountNumberInput.setText("");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	TextWatcher accountNumberWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			customerIdInput.setText("");
			customerNameInput.setText("");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	/**
	 * Builds the request body. The amount is sent as the text of a double, so 250 becomes "250.0".
	 * The device id is read from ResponseUtils for the imei1 key.
	 */
	private JSONObject buildPaymentJson(String customerId, String deviceId, String agentCode,
	                                    double cashAmount) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("id", customerId);
			jsonobj.put("amount", ""+cashAmount);
			jsonobj.put("bankId", "176");
			jsonobj.put("agentCode", agentCode);
			jsonobj.put("imei1", ResponseUtils.getDeviceId(this));
			Log.d(getPackageName(),jsonobj.toString());
		} catch (JSONException e) { e.printStackTrace(); }
		return (jsonobj);
	}


	/**
	 * Returns today's day and month as "dd/MM", for example "07/03", using the default time zone.
	 * printAgain uses it as the print date.
	 */
	public static String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		String currentDate = sdf.format(new Date());
		return currentDate;

	}
	/**
	 * Current time in 24-hour "HH:mm" form, for example "14:05", used by printAgain as the print
	 * time.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String currentTime = sdf.format(new Date());
		return currentTime;
	}

	// Field validation
	private boolean validateInputs() {
		boolean isValid = true;
		String errorMessage = null;
		// Also stores the raw amount text in the field that printAgain formats later.
		amountText = amountInput.getText().toString();
		if(amountText == null || amountText.length() == 0) {
			isValid = false;
			errorMessage = getString(R.string.error_enter_amount);
		} else {
			try {
				// Up to ten digits are accepted by the field, but parseInt fails above 2147483647,
				// so "9999999999" is rejected as invalid. "007" parses to 7 and passes. "0" and
				// "00" are rejected.
				int amount = Integer.parseInt(amountText);
				if(amount == 0) {
					isValid = false;
					errorMessage = getString(R.string.error_enter_amount);
				}
			} catch(NumberFormatException e) {
				isValid = false;
				errorMessage = getString(R.string.error_enter_amount);
			}
		}
		customerId = customerIdInput.getText().toString();
		customerName = customerNameInput.getText().toString();
		accountNumber = accountNumberInput.getText().toString();
		if(customerId == null || customerId.length() == 0 || customerName == null ||
				customerName.length() == 0 || accountNumber == null ||
				accountNumber.length() == 0) {

			isValid = false;
			errorMessage = getString(R.string.error_select_valid_customer);
		}
		if(!isValid)
			ErrorDialogs.showError(errorMessage, this);
		return isValid;
	}

	/**
	 * Threshold 1 makes suggestions appear after the first typed character.
	 */
	private void initAutoCompleteViews() {
		setupCustomerNameAdapter();
		setupCustomerIdAdapter();
		setupAccountAdapter();
		customerNameInput.setThreshold(1);
		customerIdInput.setThreshold(1);
		accountNumberInput.setThreshold(1);
		setItemClickListeners();
	}

	/**
	 * Item clicks read the row from the adapter's current cursor at the clicked position, which
	 * matches the dropdown order, and copy the two missing fields.
	 */
	private void setItemClickListeners() {
		customerIdInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = customerIdAdapter.getCursor();
				cursor.moveToPosition(position);
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				int accountIndex = cursor.getColumnIndexOrThrow("account_number");
				String name = cursor.getString(nameIndex);
				String accountNumber = cursor.getString(accountIndex);
				customerNameInput.setText(name);
				accountNumberInput.setText(accountNumber);
			}
		});

		customerNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = customerNameAdapter.getCursor();
				cursor.moveToPosition(position);
				int customerIdIndex = cursor.getColumnIndexOrThrow("_id");
				int accountIndex = cursor.getColumnIndexOrThrow("account_number");
				String customerId = cursor.getString(customerIdIndex);
				String accountNumber = cursor.getString(accountIndex);
				customerIdInput.setText(customerId);
				accountNumberInput.setText(accountNumber);
			}
		});

		accountNumberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = accountAdapter.getCursor();
				cursor.moveToPosition(position);
				int customerIdIndex = cursor.getColumnIndexOrThrow("_id");
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				String customerId = cursor.getString(customerIdIndex);
				String customerName = cursor.getString(nameIndex);
				customerIdInput.setText(customerId);
				customerNameInput.setText(customerName);
			}
		});

		// The focus listeners attach a field's watcher on focus and detach it on blur. This keeps
		// clearing tied to what the user types, not to programmatic fills.
		customerNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					customerNameInput.addTextChangedListener(customerNameWatcher);
				else
					customerNameInput.removeTextChangedListener(customerNameWatcher);
			}
		});

		customerIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					customerIdInput.addTextChangedListener(customerIdWatcher);
				else
					customerIdInput.removeTextChangedListener(customerIdWatcher);
			}
		});

		accountNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					accountNumberInput.addTextChangedListener(accountNumberWatcher);
				else
					accountNumberInput.removeTextChangedListener(accountNumberWatcher);
			}
		});
	}

	/**
	 * Setup the adapter for the customer id input view. When user types an id, the adapter
	 * filters db records and returns all possible matches from the db.
	 */
	private void setupCustomerIdAdapter() {
		// Rows bind name, account_number and _id into the three text views of autocomplete_view.
		// The same mapping is used by all three adapters.
		customerIdAdapter = new SimpleCursorAdapter(this, R.layout.autocomplete_view, null,
				new String[]{"name", "account_number", "_id"},
				new int[]{R.id.auto_complete_name, R.id.auto_complete_account,
						R.id.auto_complete_id}, 0);
		customerIdInput.setAdapter(customerIdAdapter);
		// Logic to filter database records depending on the input number
		customerIdAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Queries by the field's current text. Empty text returns a null cursor, which
				// leaves no suggestions.
				String id = customerIdInput.getText().toString();
				Cursor cursor = null;
				if(id != null && id.length() > 0) {
					cursor = dbHelper.queryById(Integer.parseInt(id), database);
					// When no customer has this id, the name field is emptied.
					if(cursor.getCount() == 0)
						customerNameInput.setText("");
				}
				return cursor;
			}
		});
		/*
		 * Converts the selected row to its customer id, which goes into the id view.
		 */
		customerIdAdapter.setCursorToStringConverter(new SimpleCursorAdapter
				.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				// Decides what text lands in the id field when a suggestion is picked: the row's
				// _id.
				int customerIdIndex = cursor.getColumnIndexOrThrow("_id");
				return cursor.getString(customerIdIndex);
			}
		});
	}

	/**
	 * Same pattern as the id adapter, but it queries by name and puts the name into the field on
	 * selection.
	 */
	private void setupCustomerNameAdapter() {
		customerNameAdapter = new SimpleCursorAdapter(this, R.layout.autocomplete_view, null,
				new String[]{"name", "account_number", "_id"},
				new int[]{R.id.auto_complete_name, R.id.auto_complete_account,
						R.id.auto_complete_id}, 0);
		customerNameInput.setAdapter(customerNameAdapter);
		customerNameAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String name = customerNameInput.getText().toString();
				Cursor cursor = null;
				if(name != null && name.length() > 0) {
					cursor = dbHelper.queryByName(name, database);
					// A name with no match empties the id field.
					if(cursor.getCount() == 0)
						customerIdInput.setText("");
				}
				return cursor;
			}
		});
		customerNameAdapter.setCursorToStringConverter(new SimpleCursorAdapter
				.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				return cursor.getString(nameIndex);
			}
		});
	}

	/**
	 * Same pattern again, keyed on account number. The account number is put into the field on
	 * selection.
	 */
	private void setupAccountAdapter() {
		accountAdapter = new SimpleCursorAdapter(this, R.layout.autocomplete_view, null,
				new String[]{"name", "account_number", "_id"},
				new int[]{R.id.auto_complete_name, R.id.auto_complete_account,
						R.id.auto_complete_id}, 0);
		accountNumberInput.setAdapter(accountAdapter);
		accountAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String accountNumber = accountNumberInput.getText().toString();
				Cursor cursor = null;
				if(accountNumber != null && accountNumber.length() > 0) {
					cursor = dbHelper.queryByAccountNumber(accountNumber, database);
					// An account number with no match empties the id field.
					if(cursor.getCount() == 0)
						customerIdInput.setText("");
				}
				return cursor;
			}
		});
		accountAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				int accountIndex = cursor.getColumnIndexOrThrow("account_number");
				return cursor.getString(accountIndex);
			}
		});
	}

	// Setup amount edittext to take only digits, at most 10 of them
	private void setupAmountField() {
		// The amount row is an included layout holding a label and an edit text, so both are
		// looked up inside amountView.
		View amountView = findViewById(R.id.cash_receipt_amount);
		TextView amountText = (TextView) amountView.findViewById(R.id.input_text);
		amountText.setText(getString(R.string.cash_receipt_cust_amount));
		amountInput = (EditText) amountView.findViewById(R.id.input_edittext);
		amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Digits only, at most ten of them.
		amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
	}

	/**
	 * Start the transaction by sending the cash receipt request through the RestClient
	 */
	private void startTransaction() {

		// Indeterminate and not cancelable. It is dismissed in onResponse.
		transactionProgress = ProgressDialog.show(this, getString(R.string.initiating_transaction),
				null, true, false);
		// The reply comes back to onResponse with the tag "rt_cash_receipt", which onResponse
		// matches on.
		RestClient restClient = new RestClient(15000, HttpMethod.POST,
				"application/json");
		Log.d(getPackageName(),"URL: " +
				"https://collection.example/pigmy-restws/pigmy/collection/cash-recipts");
		String deviceId = ResponseUtils.getDeviceId(this);
		String customerId = customerIdInput.getText().toString();
		String temp = amountInput.getText().toString();
		// The amount was already checked as an int by validateInputs, so "250" becomes 250.0 here.
		double amount = Double.parseDouble(temp);

		SharedPreferences sharedPrefs = getSharedPreferences("pigmycollection",
				MODE_PRIVATE);
		// The agent code stored in shared preferences, or null if none is stored. It is kept in
		// the field so printAgain can put it on the receipt.
		agentCode = sharedPrefs.getString("agentCode", null);
		restClient.sendRequest("https://collection.example/pigmy-restws/pigmy/collection/cash-recipts",
				"rt_cash_receipt", buildPaymentJson(customerId, deviceId,
						agentCode, amount), this);
	}

	/**
	 * Divides by 100 and multiplies back, giving the value with two decimals: "250" gives 2.5f,
	 * then 250.0f, then "250.00". Text containing a dot is parsed as a double first, so "12.5"
	 * gives "12.50".
	 */
	public String formatAmount(String amount) {
		String formatted;

		int groups = 100;
		if (amount.contains(".")) {
			double mdata = Double.parseDouble(amount);
			float u = ((float) mdata / (float) groups) * 100;
			formatted = String.format("%.2f", u);
		} else {
			int idata = Integer.parseInt(amount);
			float u = (float) idata / (float) groups;
			float f = u * 100;
			formatted = String.format("%.2f", f);
		}
		return formatted;
	}

	/**
	 * Static, so it is shared by every instance of this screen. It is reset to 0 by
	 * onGenerateCashReceipt and when the limit of 2 is reached in onPrintCashReceipt.
	 */
	public static int printCount;

	/**
	 * A result of 0 is treated as success. On success under the limit the user may reprint, and at
	 * the limit the screen closes. On failure AppState.printerConnected is cleared, so the next print
	 * goes through device connection again.
	 */
	@Override
	public void onResult(int result, String message) {
		// printProgress is created in printAgain, so this callback relies on printAgain having run
		// first.
		printProgress.dismiss();

		Log.d("TAG", "Received Response: " + result + " | " + message);
		// Three outcomes: success under the limit offers a reprint, any nonzero result reports
		// failure and closes, and success at the limit just closes.
		if (result == 0 && printCount < 2) {
			String message2 = "Do you want to print again?";
			new AlertDialog.Builder(this)
					.setMessage(message2)
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							printAgain();
						}
					}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CashReceiptActivity.this.finish();

				}
			}).show();
		}

		else if (result != 0) {
			Toast.makeText(getApplicationContext(),
					"Please check the printer and print again.."
							+ "ResultCode: " + result + "", Toast.LENGTH_LONG)
					.show();

			AppState.printerConnected = false;
			String message1 = "Failed to print, ResultCode:" + result
					+ " Message: " + message;
			new AlertDialog.Builder(this)
					.setMessage("" + message1)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
								                    int which) {
									CashReceiptActivity.this.finish();
								}
							}).show();
		} else {
			finish();
		}
	}

	/*****
	 * Receiving responses from the server
	 **/
	@Override
	public void onResponse(String tag, String result, int statusCode) {
		// The dialog is dismissed only when it exists and is still showing.
		if (transactionProgress != null && transactionProgress.isShowing())
			transactionProgress.dismiss();
		Log.d(getPackageName(), "Result: " + result);
		// 200 is processed, 999 is shown as a network error, and any other status is ignored here.
		if (statusCode == 200) {
			if (tag.equals("rt_cash_receipt")) {
				JSONObject responseJson = null;
				try {
					// If parsing fails, responseJson stays null and is still passed to
					// checkResponse.
					responseJson = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On success the Generate button is hidden and Back and Print are shown. This
				// enables the print button that onCreate disabled.
				if (ResponseUtils.checkResponse(responseJson, this)) {
					generateButton.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
					printButton.setVisibility(View.VISIBLE);
					printButton.setEnabled(true);
					agentBalance = responseJson.optString("agentBalance");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					// The dialog is shown before setContentView because AlertDialog installs its
					// own content when first shown. Setting the custom layout after that replaces
					// it, and the findViewById calls then find its views.
					final AlertDialog alert = builder.create();
					alert.show();
					alert.setContentView(R.layout.message_dialog);
					TextView messageTitle = (TextView) alert
							.findViewById(R.id.message_title);
					messageTitle.setText(ResponseUtils.getErrorMessage(
							responseJson, this));
					// The fields are re-read so the message names the customer currently shown.
					customerId = customerIdInput.getText().toString();
					customerName = customerNameInput.getText().toString();
					TextView messageText = (TextView) alert
							.findViewById(R.id.message_text);
					StringBuilder msgTextBuilder = new StringBuilder();
					msgTextBuilder.append(getString(R.string.rs)).append(" ")
							.append(amountInput.getText().toString()).append(" ")
							.append(getString(R.string.credited_to)).append(" ")
							.append(customerName).append(" (").append(customerId)
							.append(") ");
					try {
						// refNo is kept for the printed receipt. If the key is missing, the
						// message is shown without a reference and refNo keeps its previous value.
						refNo=responseJson.getString("refNo");
						referenceText = " " + getString(R.string.with_reference_number) +
								responseJson.getString("refNo");
						msgTextBuilder.append(referenceText);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					messageText.setText(msgTextBuilder.toString());

					Button okBtn = (Button) alert.findViewById(R.id.message_ok);
					if (okBtn != null) {
						okBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.dismiss();
								Intent updateBalIntent = new Intent(
										"in.garvolin.pigmycollection.UPDATEAGENTBALANCE");
						    /*
							Broadcast the agent balance returned by the server
							*/
								if(!agentBalance.equals("null")) {
									float balance = Float.parseFloat(agentBalance);
									Log.d(getPackageName(),"B: "+balance);
									updateBalIntent.putExtra("agentBalance", balance);
									sendBroadcast(updateBalIntent, BROADCAST_PERMISSION);
								}
							}
						});
					}
				}
			} else if (tag.equals("rt_agent_login"))
				super.onResponse(tag, result, statusCode);
		} else if (statusCode == 999) // If there is an error
			ErrorDialogs.showError(getString(R.string.network_error), this);
	}

	//// reprint function
	public void printAgain() {
		// Prepares a receipt: it shows a blocking spinner and copies the date, time, report type,
		// formatted amount, agent code, reference and customer into the shared ReceiptSession.
		printProgress = new ProgressDialog(this);
		printProgress.setCancelable(false);
		printProgress.setMessage("Please wait while printing...");
		printProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		printProgress.setProgress(0);
		printProgress.setMax(100);
		printProgress.show();
		ReceiptSession.getInstance().setPrintDate(getCurrentDate());
		ReceiptSession.getInstance().setPrintTime(getCurrentTime());
		ReceiptSession.getInstance().setReceiptDate("11205764");
		ReceiptSession.getInstance();
		ReceiptSession.getInstance().setReportType(ReceiptSession.ReportType.CashReceipt);
		ReceiptSession.getInstance().setAmount(formatAmount(amountText));
		ReceiptSession.getInstance().setCollectorCode(agentCode);

		ReceiptSession.getInstance().setReferenceNo(refNo);
		ReceiptSession.getInstance().setCustomerId(customerId);
		ReceiptSession.getInstance().setCustomerName(customerName);
		// Starts printing with this activity as the PrintCallback, so the result arrives in
		// onResult.
		PrinterHelper.getInstance().init(CashReceiptActivity.this, this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the device-connection launch in onPrintCashReceipt. Only
		// RESULT_OK goes on to printing.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Log.d("TAG", "Device connected");
			printAgain();
		}
	}

	public void onBackBtn(View v)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_receipt);


		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		generateButton=(Button)findViewById(R.id.generateReceiptBtn);
		backButton =(Button)findViewById(R.id.backBtn);
		printButton=(Button)findViewById(R.id.printReceiptBtn);
		// Printing stays disabled until a successful server reply in onResponse.
		printButton.setEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupAmountField();
		// The views must be found and the database opened before initAutoCompleteViews, because it
		// sets adapters on these views and their queries use database.
		customerIdInput = (AutoCompleteTextView) findViewById(R.id.cust_id_auto_text);
		customerNameInput = (AutoCompleteTextView) findViewById(R.id.cust_name_auto_text);
		accountNumberInput = (AutoCompleteTextView) findViewById(R.id.cust_account_auto_text);
		dbHelper = new CustomerDbHelper(this);
		database = dbHelper.getReadableDatabase();
		initAutoCompleteViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes each adapter's current cursor before the database itself is
		// closed.
		customerIdAdapter.changeCursor(null);
		customerNameAdapter.changeCursor(null);
		accountAdapter.changeCursor(null);
		database.close();
	}

	public void onGenerateCashReceipt(View v) {
		// Each new receipt starts with a fresh print count.
		printCount = 0;
		if(validateInputs()) {
			customerId = customerIdInput.getText().toString();
			customerName = customerNameInput.getText().toString();
			accountNumber = accountNumberInput.getText().toString();
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append(getString(R.string.rs)).append(" ")
					.append(amountInput.getText().toString()).append(" ")
					.append(getString(R.string.will_be_credited_to)).append(" ")
					.append(customerName).append(" (").append(accountNumber)
					.append(")?");
			new AlertDialog.Builder(this).setMessage(messageBuilder.toString())
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startTransaction();
								}
							}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If no printer is connected yet, one is connected first and printing starts from
	 * onActivityResult. Otherwise it prints directly. Once the limit is reached, the count is
	 * reset and the screen closes.
	 */
	public void onPrintCashReceipt(View v) {


		// Below the limit of 2 it prints, connecting first if needed. At the limit it resets the
		// count and closes the screen.
		if (printCount < 2) {
			if (!AppState.printerConnected) {

				// Request code 0 is what onActivityResult checks before printing.
				startActivityForResult(new Intent(CashReceiptActivity.this,
						ConnectWithDevice.class), 0);
			} else {
				printAgain();
			}
		}else{
			printCount=0;
			finish();
		}

	}
}
