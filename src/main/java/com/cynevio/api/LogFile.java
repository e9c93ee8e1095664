/*
 * Keeps a static debug log. Once createFileLog opens Log.txt under external storage, each addLog
 * call appends the text to an in-memory buffer, writes it newline-terminated to the file and
 * flushes; before that, addLog does nothing.
 */
package com.cynevio.api;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile {

	private static StringBuffer logBuffer = new StringBuffer();
	private static boolean logEnabled = false;
	private static FileOutputStream fileStream;
	private static final String TAG = "Prowess SDK 2.5.4LogFile";

	public static void addLog(String logText) {
		if (logEnabled) {
			// Each buffer entry gets a " Log :" prefix, while the file gets only the text and a
			// newline.
			logBuffer.append("\n Log :");
			logBuffer.append(logText);

			try {
				logText += "\n";
				fileStream.write(logText.getBytes());
				fileStream.flush();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
	}

	public static void createFileLog() {
		String extnalPath = Environment.getExternalStorageDirectory()
				.toString();
		File myFile = new File(extnalPath, "Log.txt");
		try {
			// Opens without append, so an existing Log.txt is overwritten; logEnabled is set only
			// after this succeeds, so addLog never writes to an unopened stream.
			fileStream = new FileOutputStream(myFile);

			logEnabled = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static String getLogText() {
		return logBuffer.toString();
	}

	private static void clearLog() {
		logBuffer = new StringBuffer();
	}
}
