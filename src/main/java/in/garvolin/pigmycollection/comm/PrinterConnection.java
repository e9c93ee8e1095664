package in.garvolin.pigmycollection.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of the terminal ConnectWithDevice connected, which PrinterHelper hands to Printer.
 */
public class PrinterConnection {
    public static InputStream inputStream;
    public static OutputStream outputStream;
}
