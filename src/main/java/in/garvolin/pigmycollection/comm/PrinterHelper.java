/*
 * Prints receipts on a printer reached through the streams held by PrinterConnection, and reports
 * the outcome to a PrintCallback. init stores the activity and callback. It then calls
 * connectPrinter, which builds a new Printer and starts two AsyncTasks: one prints a logo from a
 * raw resource, the other lays out a 42-column report chosen by ReceiptSession's report type. Both
 * tasks make their printer calls in doInBackground and write the shared status field. Only the
 * receipt task turns that status into a message on the UI thread, sending it to the callback and
 * to messageHandler. init must run first, because the tasks read printer, activity and callback.
 */
package in.garvolin.pigmycollection.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cynevio.api.Printer;

import in.garvolin.pigmycollection.CashReceiptActivity;
import in.garvolin.pigmycollection.MainActivity;
import in.garvolin.pigmycollection.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Singleton class for connected printer management. Always call init to make the printer ready.
 *
 */

public class PrinterHelper {
    /**
     * Created lazily by getInstance and then reused, so activity, callback and status carry over
     * between init calls.
     */
    private static PrinterHelper instance = null;
    /**
     * Print style byte passed with most lines; the three known report branches set it to 3, and
     * the fallback branch uses whatever value is left, which is 0 if no earlier receipt set it.
     */
    private static byte style;
    /**
     * Rebuilt by every init. If construction throws, it is null.
     */
    public static Printer printer;
    /**
     * Context the logo task uses to load the receipt logo resource.
     */
    public Activity activity;
    /**
     * Shared by both tasks: the logo task writes its result here, then the receipt task overwrites
     * it, and reportResult branches on this field.
     */
    private int status;
    /**
     * Set by init; reportResult calls it without a null check, so init must supply a non-null
     * callback.
     */
    private PrintCallback callback;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first creates the
     * singleton.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only messages with what 1 are read, and their obj is cast to String; any other code,
            // such as the -100 sent for a missing device, falls through.
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    break;
                default:
                    break;
            }
        }
    };

    private PrinterHelper() {
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static PrinterHelper getInstance() {
        if (instance == null) {
            instance = new PrinterHelper();
        }
        return instance;
    }

    /**
     * Builds a run of n spaces for column alignment; n must not be negative, or the StringBuilder
     * constructor throws NegativeArraySizeException.
     */
    private String makeSpaces(int n) {
        StringBuilder spaces = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            spaces.append(" ");
        }
        return spaces.toString();
    }

    private void connectPrinter() {
        try {
            OutputStream out = PrinterConnection.outputStream;
            InputStream in = PrinterConnection.inputStream;
            try {
                // Wraps the connection's output and input streams; if construction throws, printer
                // stays null, and both tasks below then fail on their first printer call.
                printer = new Printer(MainActivity.setup, out, in);
            } catch (Exception e) {
                e.printStackTrace();
                printer = null;
            }

            // Executing the logo task before the receipt task means that, with the default serial
            // AsyncTask executor, the logo is sent before the receipt body.
            PrintLogoTask printLogoTask = new PrintLogoTask();
            printLogoTask.execute(0);

            PrintReceiptTask printReceiptTask = new PrintReceiptTask();
            printReceiptTask.execute(0);

        } catch (Exception e) {

        }
    }

    /**
     * Fits a left column to the report layout: strings shorter than 21 characters are padded with
     * spaces up to n, and longer ones are cut to their first 20. For example, "Ramesh" with n = 21
     * gains 15 spaces and becomes 21 characters long, while a 25-character name is cut to 20.
     */
    public String padRight(String s, int n) {
        String str;
        if (s.length() < 21) {
            StringBuilder sb = new StringBuilder();
            int added = 0;
            sb.append(s);
            for (int i = s.length(); i < n; ++i) {
                sb.append(" ");
                ++added;
            }

            str = sb.toString();
        } else {
            str = s.substring(0, 20);
        }

        return str;
    }

    /**
     * Fields are assigned before connectPrinter, because the tasks it starts read activity and
     * callback.
     */
    public void init(Activity activity, PrintCallback callback) {
        this.activity = activity;
        this.callback = callback;
        connectPrinter();
    }

    public class PrintLogoTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the background thread, and the printer commands are sent only if the logo upload
         * returns 0.
         */
        protected Integer printLogo(Integer... printType) {
            try {
                // Converts the raw receiptlogo resource into byte packets for iLogoPrint.
                byte[][] data = printer.bGetBmpPackets(activity, R.raw.receiptlogo);
                status = printer.iLogoPrint(data);
                if (status == 0) {
                    printer.iStartPrinting(1);
                    printer.iFlushBuf();
                }
            } catch (NullPointerException e) {
                // A null printer or a null result ends here and returns status unchanged, which is
                // the value left by an earlier print, or 0 on the first run.
                return status;
            }
            return status;
        }

        /**
         * The logo result is not passed to the callback; only the receipt task reports to it.
         */
        protected void onLogoPrinted(Integer status) {
            super.onPostExecute(status);
        }


        @Override
        protected Integer doInBackground(Integer... arg0) {
            return printLogo(arg0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onLogoPrinted(integer);
        }
    }

    public class PrintReceiptTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Chooses a layout by matching the session's report type string exactly: "CashReceipt",
         * "Statement", "DailyStatement", or a fallback that prints only a footer. Each layout
         * queues lines with iPrinterAddData, then starts printing, then flushes.
         */
        protected Integer printReceipt(Integer... printType) {
            try {
                // Counted before any check, so the count includes attempts that later fail.
                CashReceiptActivity.printCount++;
                if (ReceiptSession.getInstance().getReportType().toString().equals("CashReceipt")) {
                    style = 3;
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 1, "       Cash Receipt     ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "DATE            TIME            AGENT CODE");
                    // The fixed runs of spaces place date, time and agent code under the header
                    // words of the 42-column line above.
                    printer.iPrinterAddData(style, ReceiptSession.getInstance().getPrintDate()+"      "+ReceiptSession.getInstance().getPrintTime()+"           "+ ReceiptSession.getInstance().getCollectorCode());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "Customer Id   : "+ ReceiptSession.getInstance().getCustomerId());
                    printer.iPrinterAddData(style, "Customer Name : "+ ReceiptSession.getInstance().getCustomerName());
                    printer.iPrinterAddData(style, "Amount        : "+ ReceiptSession.getInstance().getAmount());
                    printer.iPrinterAddData(style, "Reference No  : "+ ReceiptSession.getInstance().getReferenceNo());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 2, "         Thanks!        ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    // Three trailing blank lines follow the footer of each layout.
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");

                    // The status comes from iStartPrinting; the buffer is flushed whatever that
                    // status is.
                    status = PrinterHelper.printer.iStartPrinting(1);

                    printer.iFlushBuf();

                }else  if (ReceiptSession.getInstance().getReportType().toString().equals("Statement")) {
                    style = 3;
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 1, "   Collection Summary   ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "DATE            TIME            AGENT CODE");
                    printer.iPrinterAddData(style, ReceiptSession.getInstance().getPrintDate()+"      "+ReceiptSession.getInstance().getPrintTime()+"           "+ ReceiptSession.getInstance().getCollectorCode());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "Date                                Amount");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    // Rows print in the map's iteration order.
                    for (Map.Entry<?, ?> entry : ReceiptSession.getInstance().getReceiptData().entrySet()) {
                        // Each row is 42 characters wide: the key is padded to 21, and the value
                        // is right-aligned in 21. For key "Ramesh" and value "250", that gives
                        // "Ramesh" plus 15 spaces, then 18 spaces and "250". A value longer than
                        // 21 characters gives makeSpaces a negative count.
                        printer.iPrinterAddData(style, padRight(entry.getKey().toString(),21)+ makeSpaces(21 - entry.getValue().toString().length())+entry.getValue().toString());
                    }


                    printer.iPrinterAddData(style, "------------------------------------------");
                    // "Total Amount: " is 14 characters, and the padded total fills 28 more,
                    // making 42; a total of "1500" gets 24 spaces before it.
                    printer.iPrinterAddData(style, "Total Amount: "+makeSpaces(28 - ReceiptSession.getInstance().getTotalAmount().toString().length())+ ReceiptSession.getInstance().getTotalAmount());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 2, "         Thanks!        ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");

                    status = PrinterHelper.printer.iStartPrinting(1);

                    printer.iFlushBuf();

                }   else  if (ReceiptSession.getInstance().getReportType().toString().equals("DailyStatement")) {
                    style = 3;
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 1, "      Daily Summary     ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "DATE            TIME            AGENT CODE");
                    printer.iPrinterAddData(style, ReceiptSession.getInstance().getPrintDate()+"      "+ReceiptSession.getInstance().getPrintTime()+"           "+ ReceiptSession.getInstance().getCollectorCode());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "Statement for Date: "+ ReceiptSession.getInstance().getStatementDate());
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "Name                                Amount");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    // Same 21 + 21 column layout as the statement rows, using the daily statement
                    // map.
                    for (Map.Entry<?, ?> entry : ReceiptSession.getInstance().getStatementData().entrySet()) {
                        printer.iPrinterAddData(style, padRight(entry.getKey().toString(),21)+ makeSpaces(21 - entry.getValue().toString().length())+entry.getValue().toString());
                    }

                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 2, "         Thanks!        ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");

                    status = PrinterHelper.printer.iStartPrinting(1);

                    printer.iFlushBuf();
                }
                else {
                    // Fallback for any other report type: prints only the footer.
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData((byte) 2, "   Thanks,visit again!  ");
                    printer.iPrinterAddData(style, "------------------------------------------");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");
                    printer.iPrinterAddData(style, "\n ");

                    status = PrinterHelper.printer.iStartPrinting(1);

                    printer.iFlushBuf();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // reportResult, on the UI thread, reports this as a printer failure.
                status = Printer.PR_FAIL;
                return status;
            }
            return status;
        }

        /**
         * Runs on the UI thread. Device not connected maps to callback code -1 and success to 0;
         * every other listed code passes the printer status through. A status matching none of the
         * listed codes sends no message and calls no callback.
         */
        protected void reportResult(Integer result) {
            if (status == Printer.PR_DEVICE_NOT_CONNECTED) {
                messageHandler.obtainMessage(-100, "Device not connected").sendToTarget();
                callback.onResult(-1,"Device not connected");
            } else if (status == Printer.PR_SUCCESS) {
                messageHandler.obtainMessage(1, "Print Success").sendToTarget();
                callback.onResult(0,"Print Success");
            } else if (status == Printer.PR_PLATEN_OPEN) {
                messageHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
                callback.onResult(status,"Printer platen is open");
            } else if (status == Printer.PR_PAPER_OUT) {
                messageHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
                callback.onResult(status,"Printer paper is out");
            } else if (status == Printer.PR_IMPROPER_VOLTAGE) {
                messageHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
                callback.onResult(status,"Printer improper voltage");
            } else if (status == Printer.PR_FAIL) {
                messageHandler.obtainMessage(1, "Printer failed").sendToTarget();
                callback.onResult(status,"Printer failed");
            } else if (status == Printer.PR_PARAM_ERROR) {
                messageHandler.obtainMessage(1, "Printer param error").sendToTarget();
                callback.onResult(status,"Printer param error");
            } else if (status == Printer.PR_NO_RESPONSE) {
                messageHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
                callback.onResult(status,"No response from Leopard device");
            }else if (status == Printer.PR_DEMO_VERSION) {
                messageHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
                callback.onResult(status,"Library is in demo version");
            }else if (status == Printer.PR_INVALID_DEVICE_ID) {
                messageHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
                callback.onResult(status,"Connected  device is not license authenticated.");
            }else if (status == Printer.PR_ILLEGAL_LIBRARY) {
                messageHandler.obtainMessage(1, "Library not valid").sendToTarget();
                callback.onResult(status,"Library not valid");
            }
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            return printReceipt(arg0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            reportResult(integer);
        }
    }

}
