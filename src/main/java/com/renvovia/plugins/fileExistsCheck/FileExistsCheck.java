/*
 * Answers three file queries from the web layer through the older synchronous execute form, which
 * returns its PluginResult. It reports whether a path exists, whether a chosen date falls after
 * the file's last-modified day, and whether a delete succeeded. Each branch first puts its flag as
 * false, so a missing file or a failed step still returns OK with false. Only bad JSON arguments
 * yield JSON_EXCEPTION, and unknown actions yield INVALID_ACTION.
 */
package com.renvovia.plugins.fileExistsCheck;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileExistsCheck extends CordovaPlugin {


	public PluginResult execute(final String action, JSONArray args,
			final String callbackId) {
		
		JSONObject ret = new JSONObject();
	PluginResult pluginResult;

		if("isFileExists".equals(action)) {
			try {
				ret.put("fileExists", false);
				String filepath=args.getString(0);
					File file = new File(filepath);
					if(file.exists()) {
						ret.put("fileExists", true);
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					}
					else {
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					}
			} catch (JSONException e) {
				e.printStackTrace();
				pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION,e.toString());
			}
		}
		
		
		else if("dateCheck".equals(action)) {
			try {
				ret.put("isDateCheck", false);
				String filepath=args.getString(0);
				String selecteddate = args.getString(1);
					File file = new File(filepath);
					if(file.exists()) {
						Long lastModDate = file.lastModified();
						
						// Both dates are cut to whole days because the file time is formatted and
						// then reparsed. A change at any hour of the day before the selected date
						// therefore gives true, and a change on the same day gives false.
						SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date paramDate = objSimpleDateFormat.parse(selecteddate);
						Date fileLastDate = objSimpleDateFormat.parse(objSimpleDateFormat.format(lastModDate));
						if(paramDate.compareTo(fileLastDate) > 0) {
							ret.put("isDateCheck", true);
							
						}
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					} else {
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					}
			} catch (JSONException e) {
				e.printStackTrace();
				pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION,e.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				pluginResult = new PluginResult(PluginResult.Status.OK,ret);
			}
		}
		
		else if("fileDelete".equals(action)) {
			try {
				ret.put("isFileDelete", false);
				String filepath=args.getString(0);
					File file = new File(filepath);
					if(file.exists()) {
						// A failed delete leaves isFileDelete false, which is the same answer as
						// for a file that does not exist.
						boolean isDeleted = file.delete();
						if(isDeleted) {
							ret.put("isFileDelete", true);
						}
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					} else {
						pluginResult = new PluginResult(PluginResult.Status.OK,ret);
					}
			} catch (JSONException e) {
				e.printStackTrace();
				pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION,e.toString());
			}
		}
		else {
			pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		
		return pluginResult;
	}
}
