/*
 * Returns the whole text of a file to the web layer under the "log" key and then deletes that
 * file, so each file can be read only once. File-not-found is reported as ILLEGAL_ACCESS_EXCEPTION
 * and other read failures as IO_EXCEPTION, each carrying the exception message.
 */
package com.renvovia.plugins.fileReader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReader extends CordovaPlugin {

	public PluginResult execute(String action, JSONArray args, String callbackId) {

		PluginResult result = null;
		if (action.equals("readFile")) {
			try {
				JSONObject jso = readFile(args.getString(0));
				result = new PluginResult(PluginResult.Status.OK, jso);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
			} catch (FileNotFoundException e) {
				Log.v("FileNotFoundException", "File not found");
				result = new PluginResult(
						PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
						e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.v("IOException", "IO exception");
				result = new PluginResult(PluginResult.Status.IO_EXCEPTION,
						e.getMessage());
				e.printStackTrace();
			}
		} else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return result;
	}

	public JSONObject readFile(String filepath) throws FileNotFoundException,
			IOException {

		JSONObject jso = new JSONObject();

		// Read text from file
		StringBuffer buf = new StringBuffer();

		File file = new File(filepath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file)));
		try {
			String s;
			while ((s = reader.readLine()) != null) {
				// Every line gets "\n" back, including the last, so a file without a final newline
				// comes back with one added.
				buf.append(s + "\n");
			}
			jso.put("log", buf);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		reader.close();

		// Deletion happens only after a complete read and close; its outcome is only logged, and
		// the caller gets the text either way.
		boolean isdeleted = file.delete();
		Log.v("Is file deleted", "Value:" + isdeleted);

		return jso;
	}
}
