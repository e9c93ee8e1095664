/*
 * Drives the Login screen end to end under Robolectric. Each test types an MPIN through the login
 * helper and then checks the outcome: either the home screen opens with the agent's data and
 * customers stored, or an alert shows and the input is cleared. Tests that reach the server first
 * call Bank.fresh and Bank.activate with the MPIN they later type. They wait for the server's
 * reply with Screens.await, which idles the main looper until the condition holds.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Builds a fresh Login activity on each call, so no earlier screen's state carries over. The
     * button is found by its visible text, and Screens.click idles the main looper afterwards, so
     * any check that runs on the device has finished when this returns.
     */
    private static Activity login(String mpin) {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        Screens.type(root, R.id.login_mpin_input, mpin);
        Screens.click(root, login.getString(R.string.login));
        return login;
    }

    @Test
    public void rightMpinStoresTheAgentAndUnmaturedCustomersAndOpensHome() throws Exception {
        Bank.fresh();
        Bank.activate("4826");
        Activity login = login("4826");
        // The login reply arrives asynchronously, so the test polls until an activity start has
        // been recorded and only then reads the intent.
        Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences("pigmycollection", 0);
        assertEquals("Ravi Kumar", prefs.getString("preference_agent_name", null));
        assertEquals(Bank.AGENT, prefs.getString("preference_agent_code", null));
        assertEquals("1500.00", prefs.getString("preference_agent_balance", null));

        CustomerDbHelper db = new CustomerDbHelper(login);
        Cursor customers = db.queryAll(db.getReadableDatabase());
        // Three customer rows are expected in the local database after a successful login.
        assertEquals(3, customers.getCount());
        customers.moveToFirst();
        assertEquals("Lakshmi Devi", customers.getString(customers.getColumnIndex("name")));
        // Only a masked account number is stored: "SB00120045611" keeps its last digits "045611"
        // behind X characters. The next check makes sure the full number never appears in the log.
        assertEquals("XXXXXXX045611", customers.getString(customers.getColumnIndex("account_number")));
        customers.close();
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("SB00120045611")));
    }

    @Test
    public void aCustomerWithoutMaturityDateEndsInAnError() throws Exception {
        // The added record ends in an empty last field, a customer with no maturity date. The
        // whole login then fails with error_try_again, and no activity is started.
        Bank.fresh().customer(Bank.AGENT, "15|C0015|Nina Paul|SB00120045615|Active|");
        Bank.activate("4826");
        Activity login = login("4826");
        Screens.await(() -> Screens.alert() != null);
        assertEquals(login.getString(R.string.error_try_again), Screens.alert());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void shortMpinIsRefusedAndCleared() {
        // There is no server setup here. A three-digit MPIN is refused on the device, so the alert
        // is checked right after the click without awaiting. The expected message ends in a
        // newline.
        Activity login = login("123");
        assertEquals(login.getString(R.string.error_invalid_mpin) + "\n", Screens.alert());
        assertEquals("", Screens.input(login.getWindow().getDecorView(), R.id.login_mpin_input));
    }

    @Test
    public void wrongMpinIsClearedWithTheServersMessage() throws Exception {
        Bank.fresh();
        Bank.activate("4826");
        Activity login = login("1111");
        Screens.await(() -> Screens.alert() != null);
        // The alert shows the server's own text, not a string resource, and the MPIN field is
        // emptied.
        assertEquals("Invalid MPIN", Screens.alert());
        assertEquals("", Screens.input(login.getWindow().getDecorView(), R.id.login_mpin_input));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
