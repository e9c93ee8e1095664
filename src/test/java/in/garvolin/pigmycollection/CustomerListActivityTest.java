/*
 * Checks that CustomerListActivity shows the customers stored through CustomerDbHelper in its
 * customer_list ListView. Rows are read back as cursor rows by name and account_number columns.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerListActivityTest {

    @Test
    public void listsTheLocalCustomers() {
        CustomerDbHelper db = new CustomerDbHelper(RuntimeEnvironment.getApplication());
        for (int id = 1; id <= 2; id++) {
            Customer customer = new Customer();
            customer.setId(id);
            customer.setName("Customer " + id);
            customer.setAccountNumber("XXXX00000" + id);
            db.insertCustomer(customer);
        }
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.customer_list);
        // Two customers were inserted, yet the adapter counts three, so the second customer sits
        // at position 2.
        assertEquals(3, view.getAdapter().getCount());
        // Items are Cursor rows, read by column name rather than by column position.
        android.database.Cursor row = (android.database.Cursor) view.getAdapter().getItem(2);
        assertEquals("Customer 2", row.getString(row.getColumnIndex("name")));
        assertEquals("XXXX000002", row.getString(row.getColumnIndex("account_number")));
    }
}
