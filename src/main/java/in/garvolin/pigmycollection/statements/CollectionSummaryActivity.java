/*
 * Shows how much was collected on each date over a period the user picks, and prints that
 * statement. fetchReport maps the spinner to a day count, and requestReport posts it with the
 * stored agent code. onResponse accepts a 200 reply that passes ResponseUtils.checkResponse and
 * hands it to showSummary, which fills the list and copies the total and per-date amounts into the
 * shared ReceiptSession singleton. The print button is enabled only after that. onPrintCashReceipt
 * either connects a printer first (resuming in onActivityResult) or goes straight to
 * printStatement, which adds print details to the same session and starts PrinterHelper; the
 * outcome arrives in onResult.
 */
package in.garvolin.pigmycollection.statements;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.garvolin.network.HttpMethod;
import in.garvolin.network.client.ResponseCallback;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.AppState;
import in.garvolin.pigmycollection.MpinLockActivity;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.comm.ConnectWithDevice;
import in.garvolin.pigmycollection.comm.PrintCallback;
import in.garvolin.pigmycollection.comm.PrinterHelper;
import in.garvolin.pigmycollection.comm.ReceiptSession;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists collection amounts per date for a chosen period and prints them as a statement receipt.
 * Server replies arrive in onResponse and printer results in onResult.
 */
public class CollectionSummaryActivity extends MpinLockActivity
        implements ResponseCallback ,PrintCallback {


    private ListView summaryList;
    private TextView totalText;
    /**
     * progressDialog covers the network fetch and is closed in onResponse; printDialog covers
     * printing and is closed in onResult.
     */
    private ProgressDialog progressDialog, printDialog;
    /**
     * printReceiptButton starts disabled in onCreate, is shown and enabled only after a valid
     * summary, and is hidden again after a successful print.
     */
    Button printReceiptButton,backButton;

    /**
     * optString returns an empty string when "total" is absent, so the label then ends with "Rs"
     * and a space.
     */
    private void showSummary(JSONObject response) {

        String total = response.optString("total");
        totalText.setText(getString(R.string.total_amount) + " " + getString(R.string.rs) + " " + total);
        ReceiptSession.getInstance().setTotalAmount(total);

        HashMap<String, String> receiptData;

        // optJSONArray gives null when the key is missing or is not an array; the loop is then
        // skipped, and an empty list is still made visible.
        JSONArray summaryArray = response.optJSONArray("collectionSummary");
        // receiptData is keyed by date, so a repeated date keeps only its last amount, and a
        // HashMap does not keep the server's order, while entries does.
        receiptData = new HashMap<>();

        final ArrayList<CollectionSummaryEntry> entries = new ArrayList<CollectionSummaryEntry>();
        if (summaryArray != null){
            for (int i = 0; i < summaryArray.length(); i++) {
                try {
                    final JSONObject entryObject = (JSONObject)summaryArray.get(i);

                    String date = entryObject.optString("date");
                    String amount = entryObject.optString("amount");
                    final CollectionSummaryEntry entry = new CollectionSummaryEntry(date, amount);
                    receiptData.put(date, amount);
                    entries.add(entry);


                } catch (JSONException e) {
                    // A failed element is logged and skipped; later elements are still added.
                    e.printStackTrace();
                }
            }

        }

        // Replaces the session's data on every successful fetch, so a print always uses the most
        // recently fetched period.
        ReceiptSession.getInstance().setReceiptData(receiptData);

        // A new adapter is built for each reply and reads the final entries list captured above.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int i) {
                return entries.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View previousView, ViewGroup parentView) {

                // A recycled row view is reused and a new one is inflated only when none is passed
                // in.
                if (previousView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    previousView = inflater.inflate(R.layout.collection_summary_entry, null);
                }

                CollectionSummaryEntry entry = entries.get(i);

                TextView amountTextView = previousView.findViewById(R.id.collection_summary_amount);
                TextView dateTextView = previousView.findViewById(R.id.collection_summary_date);

                // Only the part before the first dot is shown, e.g. "1250.50" becomes "1250". An
                // empty amount stays empty, because splitting "" gives [""].
                amountTextView.setText("" + entry.getAmount().split("\\.")[0]);
                dateTextView.setText(entry.getDate());

                return previousView;
            }
        };
        summaryList.setAdapter(adapter);
        findViewById(R.id.collection_summary_view).setVisibility(View.VISIBLE);
    }

    private void requestReport(int noOfDays) {
        // Clears the previous result before the request, so a failed or rejected reply leaves the
        // list empty.
        summaryList.setAdapter(null);
        totalText.setText("");

        String message = getString(R.string.fetching_statement);
        // The dialog is indeterminate and not cancelable, so it stays until onResponse dismisses
        // it.
        progressDialog = ProgressDialog.show(this, message, null, true, false);
        RestClient client = new RestClient(
                15000,
                HttpMethod.POST,
                "application/json");

        String baseurl = "https://pigmy-api.example/pigmy-restws/pigmy/reports/collection-summary-details";
        Log.d(getPackageName(), "URL: " + baseurl);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("days", noOfDays);
            SharedPreferences preferences = getSharedPreferences("pigmycollection", MODE_PRIVATE);
            // If no agent code was ever stored this is null, and JSONObject.put with a null value
            // removes the key, so the request then has no agentCode.
            String agentCode = preferences.getString("agentCode", null);
            requestJson.put("agentCode", agentCode);
            requestJson.put("bankId", "176");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tag "rt_collection_summary" is what onResponse matches to route the reply back to
        // showSummary.
        client.sendRequest(baseurl, "rt_collection_summary", requestJson, this);
    }
    /**
     * Day and month only, in the default time zone, e.g. 5 March gives "05/03".
     */
    public static String currentDate() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM");
        Date date = new Date();
        return dateFormat.format(date);
    }
    public static String currentTime(){
        // 24-hour clock, e.g. quarter past two in the afternoon gives "14:15".
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        return dateFormat.format(date);
    }
    /**
     * printDialog is created in printStatement, which must have run first. A result of 0 hides the
     * print button so the statement is not printed twice.
     */
    @Override
    public void onResult(int resultCode, String message) {
        printDialog.dismiss();
        Log.d("TAG", "Received Response: " + resultCode + " | " + message);

        if(resultCode == 0){
            printReceiptButton.setVisibility(View.GONE);
        }else{
            Toast.makeText(getApplicationContext(), "Please check the printer and print again", Toast.LENGTH_LONG).show();
            // Clearing the flag makes the next print tap go through ConnectWithDevice again.
            AppState.printerConnected=false;

        }

    }

    @Override
    public void onResponse(String requestTag, String response, int responseCode) {
        Log.d(getPackageName(), "Response: " + response);
        // The progress dialog is closed whatever the tag or status code.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (requestTag.equals("rt_collection_summary")) {
            // Any status other than 200 is dropped with no message, leaving the cleared list.
            if (responseCode == 200) {
                JSONObject object = null;
                try {
                    // If parsing fails, object stays null and checkResponse decides what to do
                    // with it.
                    object = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean isResponseCorrect = ResponseUtils.checkResponse(object, this);
                if (isResponseCorrect) {
                    showSummary(object);
                    printReceiptButton.setVisibility(View.VISIBLE);
                    printReceiptButton.setEnabled(true);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Replies with other tags are passed to MpinLockActivity.
            super.onResponse(requestTag, response, responseCode);
        }
    }

    public void fetchReport(View view) {
        Spinner spinner = findViewById(R.id.collection_summary_options);
        int selectedItem = spinner.getSelectedItemPosition();
        // Spinner positions map to a period of 7, 15 or 30 days
        int count = 0;
        if (selectedItem == 0) {
            count = 7;
        }
        else if (selectedItem == 1) {
            count = 15;
        }
        else if (selectedItem == 2) {
            count = 30;
        }
        // A position other than 0, 1 or 2 leaves count at 0, which is sent as the day count.
        requestReport(count);
    }

    /**
     * Must run after a successful fetch, since it adds to the ReceiptSession that showSummary
     * filled.
     */
    public void printStatement(){
        printDialog = new ProgressDialog(CollectionSummaryActivity.this);
        printDialog.setCancelable(false);
        printDialog.setMessage("Please wait while printing...");
        printDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        printDialog.setProgress(0);
        printDialog.setMax(100);
        printDialog.show();

        SharedPreferences preferences = getSharedPreferences("pigmycollection", MODE_PRIVATE);
        String agentCode = preferences.getString("agentCode", null);

        ReceiptSession.getInstance().setPrintDate(currentDate());
        ReceiptSession.getInstance().setPrintTime(currentTime());
        ReceiptSession.getInstance().setReceiptDate("11205764");
        ReceiptSession.getInstance();
        ReceiptSession.getInstance().setReportType(ReceiptSession.ReportType.Statement);
        // The agent code from preferences may be null if none was stored.
        ReceiptSession.getInstance().setCollectorCode(agentCode);

        // The activity implements PrintCallback, so the printing outcome comes back through
        // onResult, which closes printDialog.
        PrinterHelper.getInstance().init(this, this);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one onPrintCashReceipt uses; a cancelled or failed connection does
        // nothing and leaves no dialog open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Log.d("TAG", "Device connected");
            printStatement();
        }
    }

    public void onBackBtn(View view){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_summary);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        backButton=(Button)findViewById(R.id.backBtn);
        printReceiptButton = (Button)findViewById(R.id.printReceiptBtn);
        // Disabled until onResponse has shown a valid summary.
        printReceiptButton.setEnabled(false);
        summaryList = (ListView) findViewById(R.id.collection_summary_list);
        totalText = (TextView)findViewById(R.id.collection_summary_total);

        TextView headerColumn1 = (TextView) findViewById(R.id.header_column1);
        TextView headerColumn2 = (TextView) findViewById(R.id.header_column2);
        headerColumn1.setText(getString(R.string.date));
        headerColumn2.setText(getString(R.string.amount));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Holds the date and amount strings exactly as the server sent them, without parsing.
     */
    private class CollectionSummaryEntry {
        String date;

        String amount;

        public CollectionSummaryEntry(String date, String amount) {
            setDate(date);
            setAmount(amount);
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }


    /**
     * If no printer is connected yet, one is connected first and printing follows in
     * onActivityResult. Otherwise printing starts at once.
     */
    public void onPrintCashReceipt(View v){
        if(!AppState.printerConnected){
            Intent btnPrint = new Intent(this, ConnectWithDevice.class);
            startActivityForResult(btnPrint, 0);
        }else{
            printStatement();
        }

    }
}
