/*
 * Keeps a local SQLite copy of the agent's customers in a single table and runs queries over it.
 * The clear and insert methods each open and close their own writable database. The query methods
 * take a database from the caller and return its open cursor, so the caller must close both. The
 * schema version is 1, and onUpgrade does nothing.
 */
package in.garvolin.pigmycollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomerDbHelper extends SQLiteOpenHelper {
	public static String databaseName="pigmy.db";
	private Context context;
	public CustomerDbHelper(Context context){
		super(context, databaseName, null, 1);
		this.context=context;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order fixes the indexes that cursorToCustomer reads: 0 id, 1 name, 2 sequence
		// number, 3 account number. account_status sits at 4 and is not read back.
		String customerTable="CREATE TABLE customer_table(_id INTEGER PRIMARY KEY,name TEXT,sequence_number TEXT,account_number TEXT,account_status TEXT)";
		db.execSQL(customerTable);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
	private Customer cursorToCustomer(Cursor cursor){
		
		Customer customer=new Customer();
		customer.setId(cursor.getInt(0));
		customer.setName(cursor.getString(1));
		customer.setSequenceNumber(cursor.getString(2));
		customer.setAccountNumber(cursor.getString(3));
	    return customer;
	}
	/**
	 * LIKE compares the id's decimal text, so id 7 also matches 17 and 70. After the walk the
	 * returned cursor is left past its last row, so the caller must reposition it before reading.
	 */
	public Cursor queryById(int id,SQLiteDatabase db){
		List<Customer> customerList=new ArrayList<Customer>();
		
			
				String pattern = "'%" + id+ "%'";
				Cursor results = db.rawQuery("SELECT * FROM customer_table WHERE _id LIKE " + pattern, null);
				if (results != null && results.getCount() > 0) {
					
						results.moveToFirst();
						do{
						Customer customer=cursorToCustomer(results);
						customerList.add(customer);
						}while(results.moveToNext());
			                 
				}
			return results;
	}	
	public Cursor queryAll(SQLiteDatabase db){
		Cursor results = db.rawQuery("SELECT * FROM customer_table" , null); 
		return results;
	}


	public Cursor queryByName(String customerName,SQLiteDatabase db){
		Log.d(context.getPackageName(), "Name: "+customerName);
		// Wildcards on both sides give a substring match, and the name is passed as a bound
		// argument. SQLite's LIKE ignores ASCII case by default, so "ram" finds "Ram".
		String pattern = "%" + customerName + "%";
		Cursor results = db.rawQuery("SELECT * FROM customer_table WHERE name LIKE ?", new String[] { pattern });
		return results;
	}
	public Cursor queryByAccountNumber(String accountNumber,SQLiteDatabase db){
		Log.d(context.getPackageName(), "Account: "+accountNumber);
		String pattern = "%" + accountNumber + "%";
		Cursor results = db.rawQuery("SELECT * FROM customer_table WHERE account_number LIKE ?", new String[] { pattern });
		return results;
	}

	public void clearCustomers() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("customer_table", null, null);
		db.close();
	}
	
	/**
	 * Returns false when the row breaks a constraint; with _id as the primary key, that is a
	 * duplicate id. Any other SQLite error propagates. The database is closed on both return
	 * paths.
	 */
	public boolean insertCustomer(Customer customer) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		long id = customer.getId();
		String name = customer.getName();
		String sequenceNumber = customer.getSequenceNumber();
		String accountNumber = customer.getAccountNumber();

		contentValues.put("_id", customer.getId());
		contentValues.put("name", customer.getName());
		contentValues.put("sequence_number", customer.getSequenceNumber());
		contentValues.put("account_number", customer.getAccountNumber());
		contentValues.put("account_status", customer.getAccountStatus());
		try {
			db.insertOrThrow("customer_table", null, contentValues);
		} catch (SQLiteConstraintException e) {
			db.close();
			return false;
		}

		db.close();
		return true;
	}
}
