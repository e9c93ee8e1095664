/*
 * Checks the three statement screens against the same server data: receipts of 250 and 50 for
 * customer "11" and 100 for customer "12". Each screen is started and its button pressed through
 * fetch, which waits until the list has an adapter. Rows are read by building each row view from
 * the adapter. The expected totals follow from these receipts: 400 in all, and 300 for "11".
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import in.garvolin.pigmycollection.comm.ReceiptSession;
import in.garvolin.pigmycollection.statements.CollectionSummaryActivity;
import in.garvolin.pigmycollection.statements.CustomerStatementActivity;
import in.garvolin.pigmycollection.statements.DailyStatementActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatementsFlowTest {

    /**
     * Computed once when the class loads, in the dd/MM/yyyy form the lists show.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    @Before
    public void receipts() throws Exception {
        Bank.fresh();
        Bank.activate("4826");
        Bank.receipt("11", "250");
        Bank.receipt("12", "100");
        Bank.receipt("11", "50");
    }

    private static String row(ListView list, int position, int first, int second) {
        // Calling getView with a null convertView builds a fresh row, so rows can be read without
        // the list having been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(first)).getText() + " " + ((TextView) row.findViewById(second)).getText();
    }

    private static void fetch(Activity screen, String button, int list) throws Exception {
        Screens.click(screen.getWindow().getDecorView(), button);
        // A non-null adapter on the list is taken as the sign that the server's reply has been
        // handled.
        Screens.await(() -> ((ListView) screen.findViewById(list)).getAdapter() != null);
    }

    @Test
    public void customerStatementListsTheCustomersDaysAndTotal() throws Exception {
        CashReceiptFlowTest.customers();
        Activity screen = Robolectric.buildActivity(CustomerStatementActivity.class).setup().get();
        Screens.click(screen.getWindow().getDecorView(), "Show");
        // Pressing Show before any customer is picked gives error_enter_customer_id.
        assertEquals(screen.getString(R.string.error_enter_customer_id), Screens.alert());

        // Picking "laks" from the name field selects Lakshmi Devi. Her receipts of 250 and 50 from
        // today merge into one row of 300 and a total of "300.00".
        CashReceiptFlowTest.pick(screen.findViewById(R.id.cust_name_auto_text), "laks");
        fetch(screen, "Show", R.id.collection_summary_list);
        ListView list = screen.findViewById(R.id.collection_summary_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(TODAY + "  300", row(list, 0, R.id.collection_summary_date, R.id.collection_summary_amount));
        assertEquals("Total amount: Rs. 300.00", Screens.text(screen, R.id.collection_summary_total));

        ((AutoCompleteTextView) screen.findViewById(R.id.cust_name_auto_text)).setText("Mohan Rao");
        Screens.click(screen.getWindow().getDecorView(), "Show");
        assertEquals(screen.getString(R.string.error_enter_customer_id), Screens.alert());
    }

    /** Opens the date picker, turns it to yesterday and presses the button. */
    private static Calendar pickYesterday(Activity screen, int button) {
        // Tapping the date text opens a DatePickerDialog. The picker is set to one day before now,
        // the given button is pressed, and the looper is idled so the button's listener runs.
        screen.findViewById(R.id.daily_statement_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.getDatePicker().updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return yesterday;
    }

    @Test
    public void dailyStatementOfTodayAndOfAPickedDate() throws Exception {
        Activity screen = Robolectric.buildActivity(DailyStatementActivity.class).setup().get();
        fetch(screen, "Submit", R.id.daily_statement_list);
        ListView list = screen.findViewById(R.id.daily_statement_list);
        // The list has three rows, one per receipt, while the statement data sums per name:
        // "Lakshmi Devi" maps to 300.00, from 250 + 50. This screen's total has no decimals,
        // unlike the collection summary.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Mohan Rao 100", row(list, 1, R.id.daily_statement_name, R.id.daily_statement_amount));
        assertEquals("Total amount: Rs. 400", Screens.text(screen, R.id.collection_summary_total));
        assertEquals("300.00", ReceiptSession.getInstance().getStatementData().get("Lakshmi Devi"));

        // Cancelling the picker keeps today's date, so the same three rows come back.
        pickYesterday(screen, DialogInterface.BUTTON_NEGATIVE);
        fetch(screen, "Submit", R.id.daily_statement_list);
        assertEquals(3, list.getAdapter().getCount());

        Calendar yesterday = pickYesterday(screen, DialogInterface.BUTTON_POSITIVE);
        // After OK, the date text shows yesterday in "dd MMM yyyy" form. That day has no receipts,
        // so the reply sets the total to "Rs. 0" and leaves no adapter; the wait therefore watches
        // the total instead of calling fetch.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(yesterday.getTime()), Screens.text(screen, R.id.daily_statement_date));
        Screens.click(screen.getWindow().getDecorView(), "Submit");
        Screens.await(() -> Screens.text(screen, R.id.collection_summary_total).equals("Total amount: Rs. 0"));
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void collectionSummaryListsTheDaysAndTotal() throws Exception {
        Activity screen = Robolectric.buildActivity(CollectionSummaryActivity.class).setup().get();
        fetch(screen, "Show", R.id.collection_summary_list);
        ListView list = screen.findViewById(R.id.collection_summary_list);
        // One row for today: 250 + 100 + 50 = 400.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(TODAY + " 400", row(list, 0, R.id.collection_summary_date, R.id.collection_summary_amount));
        assertEquals("Total amount: Rs. 400.00", Screens.text(screen, R.id.collection_summary_total));
    }
}
