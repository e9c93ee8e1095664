/*
 * Holds printer and message state in static fields that any class can read and change.
 */
package in.garvolin.pigmycollection;

public class AppState {
	public static boolean printerConnected;
	public static String message = "";

}
