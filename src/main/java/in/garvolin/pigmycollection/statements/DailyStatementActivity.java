/*
 * Lets the user choose a day, fetch that day's transactions for the stored agent code, list them
 * with a rupee total, and print them. A tap on the date button opens a picker whose Done stores it
 * in datePicker. onSubmit reads that date, or today's, and posts a request tagged
 * rt_daily_statement. onResponse turns the reply into list rows, the total and the statement data
 * in the ReceiptSession singleton. Printing runs from onPrintCashReceipt, through
 * ConnectWithDevice and onActivityResult when AppState.printerConnected is false, into
 * printStatement, and its outcome returns in onResult.
 */
package in.garvolin.pigmycollection.statements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.network.HttpMethod;
import in.garvolin.pigmycollection.AppState;
import in.garvolin.pigmycollection.MpinLockActivity;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.comm.ConnectWithDevice;
import in.garvolin.pigmycollection.comm.PrintCallback;
import in.garvolin.pigmycollection.comm.PrinterHelper;
import in.garvolin.pigmycollection.comm.ReceiptSession;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the date button, its own network callback and its own print
 * callback, so all three flows land in methods of this class.
 */
public class DailyStatementActivity extends MpinLockActivity implements View.OnClickListener,
        ResponseCallback, PrintCallback  {

    private ListView statementList;
    /**
     * Last picker confirmed with Done; it stays null until then and is not replaced when a picker
     * is cancelled, so getPickedDate reads the most recently confirmed date.
     */
    DatePickerDialog datePicker;
    private TextView summaryTotal;
    /**
     * fetchProgress covers the network request from onSubmit until onResponse; printProgress
     * covers printing from printStatement until onResult.
     */
    private ProgressDialog fetchProgress, printProgress;

    Button printReceiptButton;

    Button backButton, dateButton;

    /**
     * Whole-rupee sum of the rows in the latest statement response; being static, it is shared by
     * every instance of this activity, and onResponse resets it to zero on each call.
     */
    static int totalAmount = 0;
    /**
     * Today's date as put on the date button in onCreate; onSubmit does not read it.
     */
    String currentDate;

    /**
     * Returns null until a picker's Done has been pressed, which is how onSubmit knows to fall back
     * to today.
     */
    private String getPickedDate(String format) {
        if (datePicker == null) {
            return null;
        }

        int day = datePicker.getDatePicker().getDayOfMonth();
        int month = datePicker.getDatePicker().getMonth();
        int year = datePicker.getDatePicker().getYear();

        Calendar calendar = Calendar.getInstance();
        // Starting from the epoch instead of now fixes the hour, minute and second fields, so only
        // the picked year, month and day vary.
        calendar.setTimeInMillis(0);
        // DatePicker months are zero-based, as Calendar.set expects, so the month passes through
        // unchanged.
        calendar.set(year, month, day);
        Date pickedDate = calendar.getTime();

        // Locale.US keeps month abbreviations in English whatever the device locale, so the same
        // pick always formats the same way.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(pickedDate);
    }

    /**
     * Today's day and month as "dd/MM" in the device locale; printStatement stores it as the print
     * date.
     */
    public static String getCurrentDate()
    {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        Date date = new Date();
        return df.format(date);

    }

    /**
     * Current time in 24-hour "HH:mm"; printStatement stores it through setPrintTime.
     */
    public static String getCurrentTime()
    {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        return df.format(date);

    }

    /**
     * Only the date button is registered on this activity's onClick here, so onClick treats every
     * click as a date-button tap.
     */
    private void bindDateButton() {
        Button button = (Button) findViewById(R.id.daily_statement_date);
        button.setOnClickListener(this);
    }

    @Override
    public void onResult(int resultCode, String message){
        // This closes the non-cancelable dialog opened in printStatement, whatever the outcome.
        printProgress.dismiss();
        Log.d("TAG", "Received Response: " + resultCode + " | " + message);
        // Result code 0 counts as success; hiding the print button removes the way to print this
        // statement again from this screen.
        if(resultCode == 0){
            printReceiptButton.setVisibility(View.GONE);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "Please check the printer and print again", Toast.LENGTH_LONG);
            toast.show();
            // Clearing the flag makes the next print tap go through ConnectWithDevice before
            // printing.
            AppState.printerConnected = false;
            String errmsg = "Failed to print, ResultCode:" + resultCode + " Message: " + message;
            // Pressing Ok finishes the activity instead of leaving the user on this screen to
            // retry.
            AlertDialog alert = new AlertDialog.Builder(this).setMessage(errmsg + "")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        }

    }

    @Override
    public void onResponse(String requestId, String responseString, int responseCode) {
        HashMap<String, String> statementsList = new HashMap<String, String>();

        // Reset before the request id is checked, so every response, including ones passed to the
        // parent class, zeroes the total.
        totalAmount =0;

        Log.d(this.getPackageName(), "Response " + responseString);
        // Closed for any request id and any response code, errors included.
        if (fetchProgress!= null && fetchProgress.isShowing())
        {
            fetchProgress.dismiss();
        }
        if (requestId.equals("rt_daily_statement")) {
            if (responseCode == 200) {
                try {
                    JSONObject responseJson = new JSONObject(responseString);
                    // When checkResponse rejects the body, nothing is listed, but the print button
                    // and a zero total are still shown below.
                    boolean valid = ResponseUtils.checkResponse(responseJson, this);
                    if (valid) {
                        // A missing or non-array pigmyTranLog gives null here and leaves the list
                        // empty.
                        JSONArray statementData = responseJson.optJSONArray("pigmyTranLog");
                        if (statementData != null) {
                            final ArrayList<StatementEntry> entries = new ArrayList<StatementEntry>();
                            for (int i = 0; i < statementData.length(); i++) {
                                JSONObject statementEntry = statementData.optJSONObject(i);
                                if (statementEntry != null) {
                                    String customerName = statementEntry.optString("customerName");
                                    String amount = statementEntry.optString("amount");
                                    // Only the part before the decimal point counts toward the
                                    // total: for "1,250.75" the split gives "1,250", the comma is
                                    // removed and 1250 is added, so paise are dropped.
                                    String amt[] = amount.split("\\.");
                                    totalAmount += Integer.parseInt(amt[0].replace(",", ""));
                                    StatementEntry entry = new StatementEntry(customerName, amount);
                                    // Keyed by customer name, so if a name appears twice the receipt
                                    // shows the sum of its amounts, while the list shows every row.
                                    String earlier = statementsList.get(customerName);
                                    // Example: "100.00" then "50.5" for the same name stores
                                    // "150.50", with commas stripped before adding.
                                    statementsList.put(customerName, earlier == null ? amount : new BigDecimal(earlier.replace(",", "")).add(new BigDecimal(amount.replace(",", ""))).toPlainString());
                                    entries.add(entry);
                                }
                            }
                            // Stored even when empty, replacing any statement data from an earlier
                            // response.
                            ReceiptSession.getInstance().setStatementData(statementsList);
                            // With no rows, the result area stays hidden as onSubmit left it.
                            if (entries.size() > 0) {
                                findViewById(R.id.daily_statement_result).setVisibility(
                                        View.VISIBLE);
                                statementList.setAdapter(new BaseAdapter() {

                                    @Override
                                    public int getCount() {
                                        return entries.size();
                                    }

                                    @Override
                                    public Object getItem(int position) {
                                        return entries.get(position);
                                    }

                                    @Override
                                    public long getItemId(int position) {
                                        return 0;
                                    }

                                    @Override
                                    public View getView(int position, View convertView,
                                                        ViewGroup parent) {
                                        View cv = convertView;
                                        // Rows scrolled off screen come back as convertView and
                                        // are reused, so the layout is inflated only when no
                                        // recycled row is given.
                                        if (cv == null) {
                                            LayoutInflater inflater = (LayoutInflater) DailyStatementActivity.this
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            cv = inflater.inflate(R.layout.daily_statement_list, null);
                                        }

                                        StatementEntry entry = entries.get(position);
                                        // Like the total, the row shows only the integer part,
                                        // commas kept, for example "1,250" for "1,250.75".
                                        String amt[] = entry.getAmount().split("\\.");
                                        ((TextView) cv.findViewById(R.id.daily_statement_name))
                                                .setText(entry.getName());
                                        ((TextView) cv.findViewById(R.id.daily_statement_amount)).setText(amt[0]);
                                        return cv;
                                    }
                                });
                            }
                        }
                    }
                    //This button is made visible only when response is received
                    printReceiptButton.setVisibility(View.VISIBLE);
                    // Enabling is needed as well, because onCreate disabled the button.
                    printReceiptButton.setEnabled(true);
                    backButton.setVisibility(View.VISIBLE);
                    // The pattern groups thousands with the default locale's separator, so a total
                    // of 12500 is shown as 12,500.
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    String formattedTotal = formatter.format(totalAmount);
                    summaryTotal.setText(getString(R.string.total_amount) + " " + getString(R.string.rs) + " " + formattedTotal );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (responseCode == 999) {
                ErrorDialogs.showError(getString(R.string.network_error), this);
            }
        } else {
            // Replies to request ids this activity does not issue are handled by the parent
            // activity.
            super.onResponse(requestId, responseString, responseCode);
        }
    }

    /**
     * Fills the receipt session for a daily statement and then starts the printer. The progress
     * dialog stays open until onResult.
     */
    public void printStatement()
    {
        printProgress = new ProgressDialog(DailyStatementActivity.this);
        printProgress.setCancelable(false);
        printProgress.setMessage("Please wait while printing...");
        printProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        printProgress.setProgress(0);
        printProgress.setMax(100);
        printProgress.show();

        SharedPreferences sharedpreferences =
                getSharedPreferences("pigmycollection", Context.MODE_PRIVATE);
        // agentCode is null if it was never stored, and that null becomes the receipt's collector
        // code.
        String agentCode = sharedpreferences.getString("agentCode", null);

        // Print date and time are taken at the moment of printing, separate from the statement
        // date that onSubmit stored.
        ReceiptSession.getInstance().setPrintDate(getCurrentDate());
        ReceiptSession.getInstance().setPrintTime(getCurrentTime());
        ReceiptSession.getInstance();
        // Marks the session as a daily statement, next to the statement data and date already
        // placed in it by onResponse and onSubmit.
        ReceiptSession.getInstance().setReportType(ReceiptSession.ReportType.DailyStatement);
        ReceiptSession.getInstance().setCollectorCode(agentCode);

        /* Starts printing with this activity and the print callback */
        PrinterHelper.getInstance().init(DailyStatementActivity.this, this);

        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one onPrintCashReceipt uses for ConnectWithDevice; any result
        // other than RESULT_OK leaves printing unstarted.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("TAG", "Device connected");
                printStatement();
            }
        }
    }

    /**
     * Closes the screen without touching the receipt session or the printer state.
     */
    public void onBackBtn(View v){
        finish();
    }

    @Override
    public void onClick(View v) {
        Log.d(this.getPackageName(), "Button clicked");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // A new picker is created on each tap, starting at today. With a null listener, the date
        // is read only when Done is pressed, which makes it the picker onSubmit reads. Because it
        // cannot be cancelled, only its buttons close it.
        final DatePickerDialog picker = new DatePickerDialog(this, null, year, month, day); picker.setCancelable(false);
        // Cancel only dismisses, so datePicker keeps its earlier value and a cancelled pick does
        // not change the date onSubmit will use.
        picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    Log.d(getPackageName(), "Dismissing datepicker dialog");
                    dialog.dismiss();
                }
            }
        });
        picker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.d(getPackageName(), "Dismissing datepicker dialog");
                    dialog.dismiss();
                    // Stored before getPickedDate runs, because that method reads the datePicker
                    // field, not this local picker.
                    datePicker = picker;
                    // The button shows the spaced form, while onSubmit reads the same picker in
                    // the dashed form it sends.
                    String selectedDate =  getPickedDate("dd MMM yyyy");
                    dateButton.setText(selectedDate);
                }
            }
        });
        // Dates after the current moment cannot be picked.
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.setTitle(getString(R.string.select_date));
        picker.show();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_statement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

// add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        backButton = (Button)findViewById(R.id.backBtn);

        printReceiptButton = (Button)findViewById(R.id.printReceiptBtn);
        // Disabled until onResponse shows it.
        printReceiptButton.setEnabled(false);

        dateButton = (Button)findViewById(R.id.daily_statement_date);
        summaryTotal = (TextView)findViewById(R.id.collection_summary_total);
        bindDateButton();
        statementList = (ListView)findViewById(R.id.daily_statement_list);
        TextView headerColumn1 = (TextView)findViewById(R.id.header_column1);
        TextView headerColumn2 = (TextView)findViewById(R.id.header_column2);
        headerColumn1.setText(getString(R.string.name));
        headerColumn2.setText("Rupees");

        //Today's date fetch code
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        // Default-locale format, shown until a date is picked.
        currentDate = dateFormat.format(c.getTime());
        dateButton.setText(currentDate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The toolbar arrow behaves like the system back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPrintCashReceipt(View view){
        // When no printer is connected yet, the device is connected first and printing
        // continues in onActivityResult. Otherwise it prints directly.
        if (!AppState.printerConnected) {
            Intent intent = new Intent(this, ConnectWithDevice.class);
            startActivityForResult(intent, 0);
        }else
        {
            printStatement();
        }
    }

    public void onSubmit(View V)
    {
        // The previous result is cleared first, so old rows are not shown while the new request is
        // pending or if it fails.
        findViewById(R.id.daily_statement_result).setVisibility(View.INVISIBLE);
        statementList.setAdapter(null);

        String selectedDate =  getPickedDate("dd-MMM-yyyy");
        // The selected date is carried in the statement-date field of the receipt session; today's
        // date is set below when no picker was used.
        ReceiptSession.getInstance().setStatementDate(selectedDate);

        if (selectedDate != null) {
            // Indeterminate and not cancelable, so only onResponse closes it.
            fetchProgress = ProgressDialog.show(this, getString(R.string.fetching_statement), null, true, false);
            RestClient client = new RestClient(15000, HttpMethod.POST, "application/json");
            Log.d(this.getPackageName(), "URL: " + "https://collection-server.example/pigmy-restws/pigmy/reports/tran-history");
            SharedPreferences sharedpreferences =
                    getSharedPreferences("pigmycollection", Context.MODE_PRIVATE);
            String agentCode = sharedpreferences.getString("agentCode", null);
            JSONObject dataJson = new JSONObject();
            try {
                // tranDate is dd-MMM-yyyy with English month names; bankId is a fixed value and
                // agentCode comes from the preferences, null if never stored.
                dataJson.put("tranDate", selectedDate);
                dataJson.put("bankId", "176");
                dataJson.put("agentCode", agentCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(this.getPackageName(), "JSON Request: " + dataJson.toString());
            // The request id rt_daily_statement is what onResponse matches to handle the reply
            // here rather than passing it to the parent.
            client.sendRequest("https://collection-server.example/pigmy-restws/pigmy/reports/tran-history", "rt_daily_statement", dataJson, this);
        }
        else{
            // With no picker used, the request goes out with today's date, in the same format.
            selectedDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
            // Overwrites the null stored above, so the receipt carries today's date.
            ReceiptSession.getInstance().setStatementDate(selectedDate);
            fetchProgress = ProgressDialog.show(this, getString(R.string.fetching_statement), null, true, false);
            RestClient client = new RestClient(15000, HttpMethod.POST, "application/json");
            Log.d(this.getPackageName(), "URL: " + "https://collection-server.example/pigmy-restws/pigmy/reports/tran-history");
            SharedPreferences sharedpreferences =
                    getSharedPreferences("pigmycollection", Context.MODE_PRIVATE);
            String agentCode = sharedpreferences.getString("agentCode", null);
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("tranDate", selectedDate);
                dataJson.put("bankId", "176");
                dataJson.put("agentCode", agentCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(this.getPackageName(), "JSON Request: " + dataJson.toString());
            // Same endpoint and request id as the branch above; only the source of the date
            // differs.
            client.sendRequest("https://collection-server.example/pigmy-restws/pigmy/reports/tran-history", "rt_daily_statement", dataJson, this);
        }
    }
}
