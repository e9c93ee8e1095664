/*
 * Checks printing from the cash receipt, daily statement and collection summary screens against a
 * printer library that refuses in demo mode. Before each test, one receipt is recorded and a
 * single bonded Bluetooth device is set. The print helper presses the print button, completes the
 * ConnectWithDevice pick and feeds its result back to the screen. Each test then inspects the
 * ReceiptSession singleton the screen filled, waits for the refusal message, and checks that the
 * next print goes through device selection again.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import in.garvolin.pigmycollection.comm.ConnectWithDevice;
import in.garvolin.pigmycollection.comm.PrinterConnection;
import in.garvolin.pigmycollection.comm.ReceiptSession;
import in.garvolin.pigmycollection.statements.CollectionSummaryActivity;
import in.garvolin.pigmycollection.statements.DailyStatementActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private static final String DEMO = "Failed to print, ResultCode:-51 Message: Library is in demo version";
    /**
     * Kept as a field so the cannot-connect test can open a socket on the same device.
     */
    private BluetoothDevice terminal;

    @Before
    public void homeAndPairedTerminal() throws Exception {
        Bank.fresh();
        Bank.activate("4826");
        Bank.receipt("12", "100");
        terminal = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(terminal).setName("Terminal");
        // The bonded set holds only this device, so ConnectWithDevice lists exactly one row, at
        // position 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(terminal));
        // The flag is static and outlives each test, so it is reset here.
        // assertPrintsAgainThroughConnect expects it to be false after a refusal.
        AppState.printerConnected = false;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the SDK's own demo notice
        assertEquals("Prowess SDK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The home screen stays open behind the notice.
        assertFalse(home.isFinishing());
    }

    /** Presses print, picks the terminal on ConnectWithDevice and hands its result back. */
    private static int print(Activity screen) throws Exception {
        // The print button must be both shown and enabled before it is pressed.
        View button = screen.findViewById(R.id.printReceiptBtn);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        // The screen starts ConnectWithDevice for a result. The recorded intent is then used to
        // build a real ConnectWithDevice, so its device list and connection code actually run.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ConnectWithDevice.class.getName(), pick.getComponent().getClassName());
        ConnectWithDevice connect = Robolectric.buildActivity(ConnectWithDevice.class, pick).setup().get();
        ListView devices = connect.findViewById(R.id.device_list);
        // Each row holds the device name and its address, joined by a newline.
        assertEquals("Terminal\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        // Connecting does not finish within the click, so the helper polls until the picker
        // finishes. Its result code, RESULT_OK or RESULT_CANCELED, is handed back to the screen
        // with receiveResult and also returned to the caller.
        Screens.await(connect::isFinishing);
        int result = shadowOf(connect).getResultCode();
        shadowOf(screen).receiveResult(pick, result, null);
        return result;
    }

    /**
     * After a refused print the connected flag must be false, and pressing print again must start
     * ConnectWithDevice once more.
     */
    private static void assertPrintsAgainThroughConnect(Activity screen) {
        assertFalse(AppState.printerConnected);
        screen.findViewById(R.id.printReceiptBtn).performClick();
        assertEquals(ConnectWithDevice.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cashReceiptPrintIsRefusedInDemoMode() throws Exception {
        // Uses CashReceiptFlowTest's customer setup and its pick helper for the autocomplete
        // field.
        CashReceiptFlowTest.customers();
        CashReceiptActivity screen = Robolectric.buildActivity(CashReceiptActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        CashReceiptFlowTest.pick(screen.findViewById(R.id.cust_id_auto_text), "11");
        Screens.type(root, R.id.cash_receipt_amount, "250");
        Screens.click(root, screen.getString(R.string.generate_receipt));
        // Confirms the receipt in the dialog. The print button only shows once the server has
        // answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> screen.findViewById(R.id.printReceiptBtn).isShown());

        assertEquals(Activity.RESULT_OK, print(screen));
        ReceiptSession receipt = ReceiptSession.getInstance();
        assertEquals(ReceiptSession.ReportType.CashReceipt, receipt.getReportType());
        // The print date is day and month only (dd/MM), unlike the dd/MM/yyyy used by the
        // statements.
        assertEquals(new SimpleDateFormat("dd/MM").format(new Date()), receipt.getPrintDate());
        assertEquals(Bank.AGENT, receipt.getCollectorCode());
        assertEquals("11", receipt.getCustomerId());
        assertEquals("Lakshmi Devi", receipt.getCustomerName());
        // The typed "250" is held as the two-decimal string "250.00".
        assertEquals("250.00", receipt.getAmount());
        assertEquals("PG00000002", receipt.getReferenceNo());
        Screens.await(() -> DEMO.equals(Screens.alert()));
        assertPrintsAgainThroughConnect(screen);
    }

    @Test
    public void dailyStatementPrintIsRefusedInDemoMode() throws Exception {
        Activity screen = Robolectric.buildActivity(DailyStatementActivity.class).setup().get();
        Screens.click(screen.getWindow().getDecorView(), "Submit");
        Screens.await(() -> screen.findViewById(R.id.printReceiptBtn).isShown());
        assertEquals(Activity.RESULT_OK, print(screen));
        assertEquals(ReceiptSession.ReportType.DailyStatement, ReceiptSession.getInstance().getReportType());
        // Setup recorded one receipt of 100, so the statement has a single entry mapping the
        // customer's name to a two-decimal amount.
        assertEquals(Collections.singletonMap("Mohan Rao", "100.00"), ReceiptSession.getInstance().getStatementData());
        Screens.await(() -> DEMO.equals(Screens.alert()));
        assertPrintsAgainThroughConnect(screen);
    }

    @Test
    public void collectionSummaryPrintIsRefusedInDemoMode() throws Exception {
        Activity screen = Robolectric.buildActivity(CollectionSummaryActivity.class).setup().get();
        Screens.click(screen.getWindow().getDecorView(), "Show");
        Screens.await(() -> screen.findViewById(R.id.printReceiptBtn).isShown());
        assertEquals(Activity.RESULT_OK, print(screen));
        ReceiptSession receipt = ReceiptSession.getInstance();
        assertEquals(ReceiptSession.ReportType.Statement, receipt.getReportType());
        // The summary has one entry, keyed by today's date in dd/MM/yyyy, and its total equals
        // that single receipt.
        assertEquals(Collections.singletonMap(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), "100.00"),
                receipt.getReceiptData());
        assertEquals("100.00", receipt.getTotalAmount());
        // This screen reports the refusal in a toast, not an alert. String.valueOf turns a missing
        // toast into "null", so the poll keeps waiting instead of throwing.
        Screens.await(() -> "Please check the printer and print again".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertPrintsAgainThroughConnect(screen);
    }

    @Test
    public void aTerminalThatCannotConnectIsCancelledAndNothingPrints() throws Exception {
        // The static streams and the report type are cleared first, so the nulls asserted at the
        // end reflect this test only.
        PrinterConnection.inputStream = null;
        PrinterConnection.outputStream = null;
        ReceiptSession.getInstance().setReportType(null);
        // An RFCOMM socket on the terminal is opened and closed before the screen starts. Under
        // this setup, the connection made from ConnectWithDevice is expected to fail and return
        // RESULT_CANCELED.
        terminal.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        Activity screen = Robolectric.buildActivity(CollectionSummaryActivity.class).setup().get();
        Screens.click(screen.getWindow().getDecorView(), "Show");
        Screens.await(() -> screen.findViewById(R.id.printReceiptBtn).isShown());
        assertEquals(Activity.RESULT_CANCELED, print(screen));
        // The toast begins with connection_failed and may carry more text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(screen.getString(R.string.connection_failed)));
        assertNull(PrinterConnection.outputStream);
        assertFalse(AppState.printerConnected);
        // After the failed connection there is no output stream, the flag is false and no report
        // type is set.
        assertNull(ReceiptSession.getInstance().getReportType());
    }
}
