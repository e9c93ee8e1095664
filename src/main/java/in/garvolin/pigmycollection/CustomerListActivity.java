/*
 * Shows the customers returned by queryAll in a list under a fixed header row. onCreate opens a
 * readable database, takes one cursor and binds it through a SimpleCursorAdapter, and onDestroy
 * closes that cursor and then the database.
 */
package in.garvolin.pigmycollection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class CustomerListActivity extends MpinLockActivity {

	private ListView customerListView;
	private SimpleCursorAdapter customerAdapter;
	private CustomerDbHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor customerCursor;

	private void setupCustomerList() {
		// Maps name, _id and account_number to the item's three text views. As a CursorAdapter, it
		// needs the _id column in the cursor.
		customerAdapter = new SimpleCursorAdapter(this, R.layout.customer_list_item, customerCursor,
				new String[]{"name", "_id","account_number"},
				new int[]{R.id.customer_name, R.id.customer_id, R.id.customer_acc_no}, 0);
		View header = getLayoutInflater().inflate(R.layout.customer_list_header, null);
		// The header is added before setAdapter, which older ListView versions require.
		customerListView.addHeaderView(header);
		customerListView.setAdapter(customerAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		customerListView = (ListView) findViewById(R.id.customer_list);
		dbHelper = new CustomerDbHelper(this);
		database = dbHelper.getReadableDatabase();
		customerCursor = dbHelper.queryAll(database);
		setupCustomerList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before its database.
		customerCursor.close();
		database.close();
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
}
