/*
 * Requests one customer's collection statement over a chosen period and lists it as dates with
 * amounts and a total. The customer is picked from autocomplete suggestions, which are read from a
 * local SQLite database that onCreate opens and onDestroy closes. Converting a suggestion into
 * text also records customerId and customerName. fetchReport goes ahead only when the field still
 * matches that name, and requestReport then posts the id with the agent code and day count. A 200
 * reply that passes ResponseUtils.checkResponse reaches showSummary through onResponse; nothing
 * here is printed or stored in ReceiptSession.
 */
package in.garvolin.pigmycollection.statements;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import in.garvolin.network.HttpMethod;
import in.garvolin.network.client.RestClient;
import in.garvolin.pigmycollection.CustomerDbHelper;
import in.garvolin.pigmycollection.MpinLockActivity;
import in.garvolin.pigmycollection.R;
import in.garvolin.pigmycollection.utility.ErrorDialogs;
import in.garvolin.pigmycollection.utility.ResponseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerStatementActivity extends MpinLockActivity {

    private ListView summaryList;
    private TextView totalText;
    private ProgressDialog progressDialog;
    private AutoCompleteTextView customerNameInput;
    private CustomerDbHelper customerDb;
    /**
     * A readable handle opened in onCreate; every suggestion query runs on it, and onDestroy
     * closes it.
     */
    private SQLiteDatabase database;
    /**
     * Set, with customerName, as a side effect of converting an autocomplete row. Editing the text
     * afterwards does not clear them; fetchReport compares the text with customerName.
     */
    String customerId, customerName;
    private SimpleCursorAdapter customerAdapter;

    private void hideKeyboard(View v) {
        // Uses the given view's window token; HIDE_NOT_ALWAYS leaves the keyboard open if the user
        // opened it explicitly.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showSummary(JSONObject response) {
        // Looks up the same ListView that onCreate already stored.
        summaryList = (ListView) findViewById(R.id.collection_summary_list);

        String total = response.optString("total");
        // optString gives an empty string when "total" is missing.
        totalText.setText(getString(R.string.total_amount) + " " + getString(R.string.rs) + " " + total);

        // A missing or non-array "collectionSummary" gives null, so an empty list is shown with
        // the total.
        JSONArray summaryArray = response.optJSONArray("collectionSummary");

        final ArrayList<CustomerStatementEntry> entries = new ArrayList<CustomerStatementEntry>();
        if (summaryArray != null){
            for (int i = 0; i < summaryArray.length(); i++) {
                try {
                    final JSONObject entryObject = (JSONObject) summaryArray.get(i);

                    String date = entryObject.optString("date");
                    String amount = entryObject.optString("amount");
                    final CustomerStatementEntry entry = new CustomerStatementEntry(date, amount);
                    entries.add(entry);


                } catch (JSONException e) {
                    // A failed element is logged and skipped, and the rest are still listed.
                    e.printStackTrace();
                }
            }
        }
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
                // A recycled row is reused; a new row is inflated only when none is passed in.
                if (previousView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    previousView = inflater.inflate(R.layout.collection_summary_entry, null);
                }
                CustomerStatementEntry entry = entries.get(i);

                TextView amountTextView = previousView.findViewById(R.id.collection_summary_amount);
                TextView dateTextView = previousView.findViewById(R.id.collection_summary_date);

                // Keeps the leading space and drops everything from the first dot, e.g. "300.00"
                // shows as " 300".
                amountTextView.setText(" " + entry.getAmount().split("\\.")[0]);
                dateTextView.setText(entry.getDate());

                return previousView;
            }
        };
        summaryList.setAdapter(adapter);

        findViewById(R.id.collection_summary_view).setVisibility(View.VISIBLE);
    }

    /**
     * customerId is the last suggestion chosen, whose name the field still holds.
     */
    private void requestReport(int noOfDays) {

        String message = getString(R.string.fetching_statement);
        // Not cancelable; only onResponse dismisses it.
        progressDialog = ProgressDialog.show(this, message, null, true, false);
        RestClient client = new RestClient(
                15000,
                HttpMethod.POST,
                "application/json");

        String baseurl = "https://pigmy-api.example/pigmy-restws/pigmy/reports/customerwise-collection-summary";
        Log.d(getPackageName(), "URL: " + baseurl);

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("days", noOfDays);
            SharedPreferences preferences = getSharedPreferences("pigmycollection", MODE_PRIVATE);
            String agentCode = preferences.getString("agentCode", null);

            requestJson.put("agentCode", agentCode);
            // If customerId is null, JSONObject.put removes the key, and the request carries no
            // customer.
            requestJson.put("customerId", customerId);
            Log.d("CustomerID", "CustomerID: " + customerId);
            requestJson.put("bankId", "176");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tag matches the branch in this activity's onResponse that calls showSummary.
        client.sendRequest(baseurl, "rt_collection_summary", requestJson, this);
    }

    private void setupCustomerNameInput() {
        setupCustomerAdapter();

        // Suggestions start after the first typed character.
        customerNameInput.setThreshold(1);
    }

    private void setupCustomerAdapter() {

        // Starts with no cursor; each filter query supplies one. The three columns fill the name,
        // id and account views of each suggestion row, and flag 0 registers no content observer.
        customerAdapter = new SimpleCursorAdapter(this, R.layout.autocomplete_view, null,
                new String[] {"name", "_id", "account_number"},
                new int[] {R.id.auto_complete_name, R.id.auto_complete_id, R.id.auto_complete_account}, 0);

        customerNameInput.setAdapter(customerAdapter);

        customerAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {

                // Reads the field's current text rather than the constraint argument.
                String partialName = customerNameInput.getText().toString();
                if (partialName != null && partialName.length() > 0) {

                    // Runs on the database opened in onCreate, so it fails once onDestroy has
                    // closed it.
                    return customerDb.queryByName(partialName, database);
                }
                else {
                    // Returning null for empty text leaves no suggestions to show.
                    return null;
                }
            }
        });
        customerAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            // Shows the customer's name and remembers the id of the chosen row
            public String cursorToName(Cursor cursor) {
                // getColumnIndexOrThrow throws if the cursor has no "name" column, while
                // getColumnIndex returns -1 for a missing "_id".
                int columnIndex = cursor.getColumnIndexOrThrow("name");
                int idColumn = cursor.getColumnIndex("_id");
                // The row's id is kept as a string and sent as-is by requestReport.
                customerId = cursor.getString(idColumn);
                String str = cursor.getString(columnIndex);
                customerName = str;
                return str;
            }

            @Override
            public CharSequence convertToString(Cursor cur) {
                return cursorToName(cur);
            }
        });
    }

    @Override
    public void onResponse(String requestTag, String response, int responseCode) {
        // The dialog is closed before the tag and status are checked, so it never stays open after
        // a reply.
        Log.d(getPackageName(), "Response: " + response);
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (requestTag.equals("rt_collection_summary")) {
            // Other status codes are dropped without a message; fetchReport has already cleared
            // the list.
            if (responseCode == 200) {
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A parse failure above leaves object null, which is handed to checkResponse as it
                // is.
                boolean isResponseCorrect = ResponseUtils.checkResponse(object, this);
                if (isResponseCorrect) {
                    showSummary(object);
                }
            }
        } else {
            super.onResponse(requestTag, response, responseCode);
        }
    }

    /**
     * A report is requested only if the name field holds the name of the suggestion last chosen.
     * Otherwise an error dialog is shown and nothing is cleared.
     */
    public void fetchReport(View view) {
        // If no suggestion was ever chosen, customerName is null and equals returns false.
        // Choosing a suggestion and then deleting one letter fails; retyping the exact name passes
        // and reuses the earlier id.
        if (customerNameInput.getText().toString().equals(customerName)) {
            hideKeyboard(view);
            // The old rows and total are cleared only on the path that actually sends a request.
            summaryList.setAdapter(null);
            totalText.setText("");
            Spinner spinner = findViewById(R.id.customer_statement_options);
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
            // Any spinner position other than 0, 1 or 2 sends 0 days.
            requestReport(count);
        }
        else {
            // The typed text and earlier choice are kept, so the user can correct the name and try
            // again.
            ErrorDialogs.showError(getString(R.string.error_enter_customer_id), this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_statement);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customerNameInput = (AutoCompleteTextView)findViewById(R.id.cust_name_auto_text);
        customerDb = new CustomerDbHelper(this);
        // Opened once here and kept for the activity's lifetime, so queries do not reopen it.
        database = customerDb.getReadableDatabase();
        // Must follow the lines above, because the filter query reads customerNameInput and
        // database.
        setupCustomerNameInput();

        summaryList = (ListView) findViewById(R.id.collection_summary_list);
        totalText = (TextView)findViewById(R.id.collection_summary_total);

        Spinner spinner = findViewById(R.id.customer_statement_options);
        // Choosing a period hides the keyboard left open by the name field.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                hideKeyboard(adapterView);
            }
        });

        TextView headerColumn1 = (TextView) findViewById(R.id.header_column1);
        TextView headerColumn2 = (TextView) findViewById(R.id.header_column2);
        headerColumn1.setText(getString(R.string.date));
        headerColumn2.setText(getString(R.string.amount));

    }

    /**
     * Closes the suggestions' cursor and the database opened in onCreate. Any filter query that
     * runs after this will fail.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the current suggestion cursor before its database is closed on
        // the next line.
        customerAdapter.changeCursor(null);
        database.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Holds the date and amount strings as received; showSummary does all formatting in getView.
     */
    private class CustomerStatementEntry {
        String date;

        String amount;

        public CustomerStatementEntry(String date, String amount) {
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
}
