/*
 * Drives the cash receipt screen. customers stores three customers in the local database, and pick
 * fills one of the three autocomplete fields from its cursor suggestions. The tests check that
 * picking by id, name or account fills the other two fields, and that an amount and a customer are
 * both required. They also check that a confirmed receipt is posted to the bank server. After the
 * post, the success dialog shows a reference number and the print button appears. Dismissing the
 * dialog lets the already-open home screen show the balance raised by the amount.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CashReceiptFlowTest {

    /** The local customers as Login stores them. */
    static void customers() {
        // Each row is id, name and masked account number, inserted as one Customer.
        CustomerDbHelper db = new CustomerDbHelper(RuntimeEnvironment.getApplication());
        String[][] rows = {{"11", "Lakshmi Devi", "XXXXXXX045611"}, {"12", "Mohan Rao", "XXXXXXX045612"},
                {"13", "Anitha Shetty", "XXXXXXX045613"}};
        for (String[] row : rows) {
            Customer customer = new Customer();
            customer.setId(Integer.parseInt(row[0]));
            customer.setName(row[1]);
            customer.setAccountNumber(row[2]);
            db.insertCustomer(customer);
        }
    }

    /** Types into an autocomplete field and picks the first suggestion, as a tap on it does. */
    static void pick(AutoCompleteTextView field, String typed) throws Exception {
        // The field is focused before the text is set, as it is when a user types into it.
        field.requestFocus();
        field.setText(typed);
        CursorAdapter adapter = (CursorAdapter) field.getAdapter();
        // Suggestion filtering finishes asynchronously, so wait until the adapter's cursor holds
        // at least one row.
        Screens.await(() -> adapter.getCursor() != null && adapter.getCursor().getCount() > 0);
        Cursor row = (Cursor) adapter.getItem(0);
        // Writes the row's text into the field through the adapter's own conversion, as a chosen
        // suggestion would.
        field.setText(adapter.convertToString(row));
        // The screen's item listener, when set, fills the other two fields; position 0 matches the
        // row just read.
        if (field.getOnItemClickListener() != null) {
            field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
    }

    @Test
    public void customerIsPickedByIdNameOrAccount() throws Exception {
        customers();
        CashReceiptActivity screen = Robolectric.buildActivity(CashReceiptActivity.class).setup().get();
        // Each field finds a customer by its own value: 11 by id, moh by name regardless of case,
        // and 045613 as the tail of an account number.
        pick(screen.findViewById(R.id.cust_id_auto_text), "11");
        assertEquals("Lakshmi Devi", Screens.text(screen, R.id.cust_name_auto_text));
        assertEquals("XXXXXXX045611", Screens.text(screen, R.id.cust_account_auto_text));
        pick(screen.findViewById(R.id.cust_name_auto_text), "moh");
        assertEquals("12", Screens.text(screen, R.id.cust_id_auto_text));
        assertEquals("XXXXXXX045612", Screens.text(screen, R.id.cust_account_auto_text));
        pick(screen.findViewById(R.id.cust_account_auto_text), "045613");
        assertEquals("13", Screens.text(screen, R.id.cust_id_auto_text));
        assertEquals("Anitha Shetty", Screens.text(screen, R.id.cust_name_auto_text));
    }

    @Test
    public void amountAndCustomerAreRequired() throws Exception {
        customers();
        CashReceiptActivity screen = Robolectric.buildActivity(CashReceiptActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        pick(screen.findViewById(R.id.cust_id_auto_text), "11");
        Screens.click(root, screen.getString(R.string.generate_receipt));
        // With a customer picked but no amount, only the amount error is shown.
        assertEquals(screen.getString(R.string.error_enter_amount), Screens.alert());

        ((TextView) screen.findViewById(R.id.cust_name_auto_text)).setText("");
        // With the name cleared, an amount alone is not enough: the customer counts as invalid
        // even though id and account are still filled.
        Screens.type(root, R.id.cash_receipt_amount, "250");
        Screens.click(root, screen.getString(R.string.generate_receipt));
        assertEquals(screen.getString(R.string.error_select_valid_customer), Screens.alert());
    }

    @Test
    public void confirmedReceiptIsPostedAndItsBalanceReachesHome() throws Exception {
        // The agent is activated at the server and marked activated in the preferences before
        // either screen starts.
        Bank.fresh();
        Bank.activate("4826");
        customers();
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the stored balance, so the expected 1750.00 is 1500.00 plus the 250 receipt.
        app.getSharedPreferences("pigmycollection", 0).edit().putString("preference_agent_balance", "1500.00").commit();
        // Home is started first and kept, so the test can see whether it picks up the new balance
        // without being rebuilt.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        CashReceiptActivity screen = Robolectric.buildActivity(CashReceiptActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        pick(screen.findViewById(R.id.cust_id_auto_text), "11");
        Screens.type(root, R.id.cash_receipt_amount, "250");
        Screens.click(root, screen.getString(R.string.generate_receipt));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the amount, plus the customer name and account taken from the
        // pick.
        assertEquals("Rs. 250 will be credited to Lakshmi Devi (XXXXXXX045611)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The post runs asynchronously; the result dialog is recognised by its message_ok view.
        Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_ok) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Transaction successful", ((TextView) done.findViewById(R.id.message_title)).getText().toString());
        // The success text shows the customer id rather than the account, and the reference number
        // of this first receipt since Bank.fresh.
        assertEquals("Rs. 250 credited to Lakshmi Devi (11)  with reference number PG00000001",
                ((TextView) done.findViewById(R.id.message_text)).getText().toString());
        assertTrue(screen.findViewById(R.id.printReceiptBtn).getVisibility() == View.VISIBLE);
        done.findViewById(R.id.message_ok).performClick();
        // Running the main looper's pending work delivers the balance update to the home screen.
        shadowOf(Looper.getMainLooper()).idle();
        // 1500.00 + 250 gives 1750.00, shown with two decimals and marked Cr.
        assertEquals("Balance: Rs. 1750.00 Cr", ((TextView) home.findViewById(R.id.agent_balance)).getText().toString());
    }
}
