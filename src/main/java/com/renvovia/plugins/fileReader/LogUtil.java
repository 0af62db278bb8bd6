/*
 * Static log writer that appends tagged lines to a file under base/log/ on external storage, named
 * after the last setFileName value without its folder or extension. setFileName and setStartTime
 * need to run before the first writeLog, because the file is opened lazily on that call and its
 * name and opening start tag come from them. The file is opened again when it has been deleted or
 * after shutdown.
 */
package com.renvovia.plugins.fileReader;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {

	static PrintWriter outFile = null;
	static File logfile = null;
	static String vfileName;
	static int vstartTime;

	private static void initialize() {
		try {
			String FileName = null;
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				Calendar rightNow = Calendar.getInstance();
				long jDay = rightNow.get(Calendar.DAY_OF_YEAR);
				long jHH = rightNow.get(Calendar.HOUR_OF_DAY);
				long jMM = rightNow.get(Calendar.MINUTE);
				long jSS = rightNow.get(Calendar.SECOND);
				FileName = jDay + "-" + jHH + "-" + jMM + "-" + jSS;
				CharSequence cs = DateFormat.format("hh:mm:ss ",
						new Date().getTime());
				String filename = removeExtension(vfileName);
				File logDir = new File(root + "/base/log/");
				logDir.mkdirs();
				// FileWriter without append truncates, so each reopening starts the file over with
				// a new root and start tag.
				logfile = new File(logDir, filename + ".log");
				FileWriter logwriter = new FileWriter(logfile);
				outFile = new PrintWriter(logwriter);
				outFile.write("<root>\n");
				outFile.write("<start>" + vstartTime + "," + cs.toString().trim()
						+ "</start>\n");
			}
		} catch (IOException e) {
			Log.e("LogToSD", "Could not write to file: " + e.getMessage());
		}
	}

	/**
	 * Strips the folders and the last extension: "a/b/report.v2.txt" gives "report.v2", and a name
	 * without a dot is returned unchanged.
	 */
	public static String removeExtension(String filePath) {
		String str = System.getProperty("file.separator");

		int i = filePath.lastIndexOf(str);
		if (i == -1)
			str = filePath;
		else
			str = filePath.substring(i + 1);

		int j = str.lastIndexOf(".");
		if (j != -1)
			str = str.substring(0, j);
		return str;
	}

	public static String setFileName(String filename) {
		vfileName = filename;
		return vfileName;
	}

	public static int setStartTime(int startTime) {
		vstartTime = startTime;
		return vstartTime;
	}

	public static void writeLog(String tag, String msg) {
		if (outFile == null) {
			initialize();
		} else {
			// Lets the writer recover when the file vanishes underneath it, by dropping the stale
			// writer and opening a fresh file.
			if (!logfile.exists()) {
				outFile.close();
				initialize();
			}
		}
		// No log file could be opened: the entry is dropped.
		if (outFile == null)
			return;

		Calendar rightNow = Calendar.getInstance();
		long jMM = rightNow.get(Calendar.MINUTE);
		long jSS = rightNow.get(Calendar.SECOND);
		long jMS = rightNow.get(Calendar.MILLISECOND);
		String logMsg = jMM + ":" + jSS + "." + jMS;
		outFile.write(tag + msg + "\n");
		outFile.flush();
		Log.v("LogToSD", tag.trim() + msg.trim());
	}

	public static void shutdown() {
		if (outFile != null)
			outFile.close();
		outFile = null;
	}
}
