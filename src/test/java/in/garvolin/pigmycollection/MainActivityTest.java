/*
 * Checks the home screen that is built from the agent values saved in shared preferences: the
 * header texts and balance format, which screen each grid tile and the drawer entry start, and the
 * exit confirmation on back. Each start writes the preferences with commit before building the
 * activity, because the screen reads them while it is created.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import in.garvolin.pigmycollection.statements.CollectionSummaryActivity;
import in.garvolin.pigmycollection.statements.CustomerStatementActivity;
import in.garvolin.pigmycollection.statements.DailyStatementActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start(String balance) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pigmycollection", Context.MODE_PRIVATE).edit()
                .putString("preference_agent_name", "Ravi Kumar").putString("preference_agent_code", "100200300")
                .putString("preference_agent_balance", balance).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsAgentAndBalanceAndOpensEachAction() {
        MainActivity home = start("1250.5");
        assertEquals("Agent Name: Ravi Kumar", Screens.text(home, R.id.agent_name));
        assertEquals("Agent Code: 100200300", Screens.text(home, R.id.agent_code));
        // A positive balance is shown with two decimals and "Cr". The next line starts a second
        // screen with "-40" to show that a negative value keeps its sign and gets "Dr", as "Rs.
        // -40.00 Dr".
        assertEquals("Balance: Rs. 1250.50 Cr", Screens.text(home, R.id.agent_balance));
        assertEquals("Balance: Rs. -40.00 Dr", Screens.text(start("-40"), R.id.agent_balance));

        GridView grid = home.findViewById(R.id.actionsGridView);
        Class<?>[] screens = {CashReceiptActivity.class, CustomerStatementActivity.class,
                DailyStatementActivity.class, CollectionSummaryActivity.class};
        // Grid positions 0 to 3 map in order to the four classes in screens. Each check consumes
        // the started intent with getNextStartedActivity, so the next pass sees only its own.
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Drawer position 1 opens the customer list.
        drawer.performItemClick(null, 1, 0);
        assertEquals(CustomerListActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity home = start("0");
        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.exit_application), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog button's effect is only seen after idling the main looper. Pressing the
        // negative button leaves the activity running, while a second back press answered with the
        // positive button marks it finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
