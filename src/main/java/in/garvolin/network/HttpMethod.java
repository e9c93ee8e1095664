/*
 * Integer codes for the HTTP methods that RestClient knows how to send.
 */
package in.garvolin.network;

public class HttpMethod {

    public static int GET = 1;
    public static int POST = 2;
    public static int PUT = 3;
}
