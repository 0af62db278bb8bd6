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
				FileName = new StringBuilder().append(jDay).append("-")
						.append(jHH).append("-").append(jMM).append("-")
						.append(jSS).toString();
				CharSequence cs = DateFormat.format("hh:mm:ss ",
						new java.util.Date().getTime());
				String filename = removeExtension(vfileName);
				File logDir = new File(new StringBuilder().append(root)
						.append("/base/log/").toString());
				logDir.mkdirs();
				logfile = new File(logDir, new StringBuilder()
						.append(filename).append(".log").toString());
				FileWriter logwriter = new FileWriter(logfile);
				outFile = new PrintWriter(logwriter);
				outFile.write("<root>\n");
				outFile.write("<start>" + vstartTime + "," + cs.toString().trim()
						+ "</start>\n");
			}
		} catch (IOException e) {
			Log.e("LogToSD",
					new StringBuilder().append("Could not write to file: ")
							.append(e.getMessage()).toString());
		}
	}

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

	public static String getfileName(String filename) {
		vfileName = filename;
		return vfileName;
	}

	public static int getStartTime(int startTime) {
		vstartTime = startTime;
		return vstartTime;
	}

	public static void writeLog(String tag, String msg) {
		if (outFile == null) {
			initialize();
		} else {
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
		Log.v("LogToSD", new StringBuilder().append(tag.trim())
				.append(msg.trim()).toString());
	}

	public static void shutdown() {
		if (outFile != null)
			outFile.close();
		outFile = null;
	}
}
