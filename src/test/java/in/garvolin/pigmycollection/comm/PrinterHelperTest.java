/*
 * Robolectric tests of PrinterHelper. padRight is checked directly. The statement layout is
 * checked through LinePrinter, which the test puts into the static PrinterHelper.printer field
 * before printing. That field and the ReceiptSession singleton hold state across tests, so each
 * test sets the values it relies on first. The last test checks that a print with no printer
 * reports its failure once, through the init callback, on the main looper.
 */
package in.garvolin.pigmycollection.comm;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynevio.api.Printer;
import com.cynevio.api.Setup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import in.garvolin.pigmycollection.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {

    /** Keeps the lines PrinterHelper adds, and reports a print as done. */
    static class LinePrinter extends Printer {
        final List<String> lines = new ArrayList<>();

        LinePrinter() throws Exception {
            // Empty streams and a fresh Setup give the base Printer nothing real to talk to, since
            // the two overrides below replace the calls the tests reach.
            super(new Setup(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public int iPrinterAddData(byte font, String line) {
            lines.add(line);
            // PrinterHelper reads 0 as success, so every line is accepted.
            return 0;
        }

        @Override
        public int iStartPrinting(int feedLines) {
            return 0;
        }
    }

    @Test
    public void padRightPadsShortKeysAndCutsLongOnes() {
        PrinterHelper helper = PrinterHelper.getInstance();
        // The expected value is "ABC" plus 18 spaces, 3 + 18 = 21 columns.
        assertEquals("ABC" + " ".repeat(18), helper.padRight("ABC", 21));
        assertEquals("Twenty characters..", helper.padRight("Twenty characters..", 19));
        assertEquals("A name of twenty-one", helper.padRight("A name of twenty-one!", 21));
    }

    @Test
    public void statementRowsAndTotalAreFortyTwoColumns() throws Exception {
        LinePrinter printer = new LinePrinter();
        PrinterHelper.printer = printer;
        HashMap<String, String> rows = new HashMap<>();
        rows.put("16/12/2026", "250.00");
        ReceiptSession session = ReceiptSession.getInstance();
        session.setReportType(ReceiptSession.ReportType.Statement);
        session.setReceiptData(rows);
        session.setTotalAmount("250.00");
        // Status 0 comes from LinePrinter's overrides and means the print succeeded.
        int status = PrinterHelper.getInstance().new PrintReceiptTask().printReceipt(0);
        assertEquals(0, status);
        // Lines are picked by index, so this breaks if printReceipt adds or drops any line before
        // the row. The row is 10 + 11 = 21 columns of date, then 15 spaces, then 6 columns of
        // amount, 42 in all.
        assertEquals("16/12/2026" + " ".repeat(11) + " ".repeat(15) + "250.00", printer.lines.get(8));
        // 14 + 22 + 6 = 42 columns, the same width as the row.
        assertEquals("Total Amount: " + " ".repeat(22) + "250.00", printer.lines.get(10));
        assertEquals(42, printer.lines.get(8).length());
        assertEquals(printer.lines.get(7).length(), printer.lines.get(10).length());
    }

    @Test
    public void aPrintWithoutPrinterFailsOnceOnTheUiThread() throws Exception {
        PrinterHelper.printer = null;
        List<String> results = new ArrayList<>();
        PrinterHelper.getInstance().init(null, (status, message) ->
                results.add(status + " " + message + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread")));
        Screens.await(() -> !results.isEmpty());
        // The sleep and then draining the main looper let any second, late callback run before the
        // list is compared. Any second callback, or a first one off the main looper, would fail
        // the single-entry check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-1 Printer failed"), results);
    }
}
