/*
 * Home screen after login: shows the agent's name, code and balance from shared preferences, a
 * grid of actions that open collection and statement screens by position, and an exit prompt on
 * Back. onCreate activates an external SDK from a raw licence resource. It then wires the grid and
 * reads preferences before calling the display methods, which need both the views and prefs. A
 * broadcast receiver listening for balance updates refreshes the balance text and is unregistered
 * in onDestroy.
 */
package in.garvolin.pigmycollection;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cynevio.api.Setup;

import in.garvolin.pigmycollection.base.drawer.BaseDrawerActivity;
import in.garvolin.pigmycollection.statements.CollectionSummaryActivity;
import in.garvolin.pigmycollection.statements.CustomerStatementActivity;
import in.garvolin.pigmycollection.statements.DailyStatementActivity;

public class MainActivity extends BaseDrawerActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Public and static, so it can be reached without this activity instance; it stays null if the
	 * constructor throws.
	 */
	public static Setup setup = null;
	private GridView actionsGrid;
	private ActionGridAdapter adapter;
	
	
	private TextView  balanceText, nameText, codeText;
	SharedPreferences prefs;
	
	public BroadcastReceiver balanceReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
           if(intent!=null){
        	   // A missing extra reads as -1 and is shown as -1.00 with the debit suffix. The
        	   // float goes through its string form, so 1500.5f arrives as "1500.5".
        	   float balance=intent.getFloatExtra("agentBalance", -1);
        	   showBalance(""+balance);
           }
        }

		

	}; 

	
	
	/**
	 * Balances of zero or more get the credit suffix and negative ones the debit suffix, with
	 * formatAmount keeping the sign. A null string does nothing, and an unparsable one is printed
	 * and leaves the text unchanged.
	 */
	private void showBalance(String balance) {
		if(balance!=null){
			try{
				float balanceF = Float.parseFloat(balance);
				if (balanceF >= 0) {
					balanceText.setText(getString(R.string.agent_balance) + " "
							+ getString(R.string.rs) + " " + formatAmount(balance) + " "
							+ getString(R.string.cr));
					
				} else {
					balanceText.setText(getString(R.string.agent_balance) + " "
							+ getString(R.string.rs) + " " + formatAmount(balance) + " "
							+ getString(R.string.dr));
				}
				
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
			
		}
	}
     
	
	private void showAgentDetails() {
		String name = prefs.getString("preference_agent_name", null);
		String code = prefs.getString("preference_agent_code", null);
		
		// A missing preference shows up as the text "null".
		nameText.setText("Agent Name: "+name);
		codeText.setText("Agent Code: "+code);
		IntentFilter balanceFilter = new IntentFilter();
		balanceFilter.addAction("in.garvolin.pigmycollection.UPDATEAGENTBALANCE");
		// Passing a permission means this receiver is only delivered broadcasts from senders that
		// hold it.
		this.registerReceiver(balanceReceiver, balanceFilter, BROADCAST_PERMISSION, null);
	}

	private void showAgentBalance() {
		showBalance(prefs.getString("preference_agent_balance", null));
		IntentFilter balanceFilter = new IntentFilter();
		balanceFilter.addAction("in.garvolin.pigmycollection.UPDATEAGENTBALANCE");
		this.registerReceiver(balanceReceiver, balanceFilter, BROADCAST_PERMISSION, null);
	}

	private void setupGrid() {
		adapter = new ActionGridAdapter(this);
		actionsGrid.setAdapter(adapter);
		actionsGrid.setOnItemClickListener(this);
	}

	/**
	 * Strings with a decimal point are parsed as double and others as int, then printed with two
	 * decimals in the default locale: "1234" gives 1234.00 and "12.5" gives 12.50. The value
	 * passes through float, which keeps about seven significant digits, so 12345678.99 prints as
	 * 12345679.00. A malformed number throws NumberFormatException, which showBalance catches.
	 */
	public String formatAmount(String balance) {

		float bal = 0;
		if (balance.contains(".")) {
			bal = (float) Double.parseDouble(balance) / 100.0F * 100.0F;
		} else {
			bal = Integer.parseInt(balance) / 100.0F * 100.0F;
		}
		return String.format("%.2f", bal);

	}
	@Override
	public void onBackPressed() {
		// Only Yes exits, running finish and then the default back handling; No just closes the
		// dialog.
		new AlertDialog.Builder(this).setMessage(getString(R.string.exit_application))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
			MainActivity.super.onBackPressed();
		 }})
	    .setNegativeButton(R.string.no, null).show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The licence is issued by the terminal's maker; without it the SDK runs in demo mode.
		try {
			// If the constructor succeeds but activation throws, setup still holds the object.
			setup = new Setup();
			setup.blActivateLibrary(this, R.raw.licence);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setToolbar((Toolbar) findViewById(R.id.my_toolbar));
		
		actionsGrid = (GridView) findViewById(R.id.actionsGridView);
		setupGrid();
		setupDrawerList(0);

		balanceText = (TextView) findViewById(R.id.agent_balance);
		nameText = (TextView) findViewById(R.id.agent_name);
		codeText = (TextView) findViewById(R.id.agent_code);
		 // prefs must be set before the two calls below, because both read it.
		 prefs=getSharedPreferences("pigmycollection",MODE_PRIVATE);
		
		showAgentDetails();
		showAgentBalance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(balanceReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Positions map to screens by fixed index, so the order of the actions array must match
		// this chain; positions past 3 do nothing.
		if (position == 0) {
			Intent intent = new Intent(this, CashReceiptActivity.class);
			startActivity(intent);
		} else if (position == 1) {
			Intent intent = new Intent(this, CustomerStatementActivity.class);
			startActivity(intent);
		} else if (position == 2) {
			Intent intent = new Intent(this, DailyStatementActivity.class);
			startActivity(intent);
		} else if (position == 3) {
			Intent intent = new Intent(this, CollectionSummaryActivity.class);
			startActivity(intent);
		}
	}

}
