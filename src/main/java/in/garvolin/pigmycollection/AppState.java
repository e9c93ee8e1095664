package in.garvolin.pigmycollection;

public class AppState {
	public static boolean inProgress;
	public static String message = "";

}
