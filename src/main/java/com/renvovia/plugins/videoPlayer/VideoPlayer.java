/*
 * Cordova plugin that opens a URL, taken from the first argument, in an outside viewer.
 * doPlayVideo picks an intent from the URL text, starts the activity and returns OK with a
 * "status" flag. Asset videos are first copied into the app's files directory by copy, because the
 * viewer reads the copy and not the asset. Failures map to IO_EXCEPTION, JSON_EXCEPTION or
 * INVALID_ACTION results.
 */
package com.renvovia.plugins.videoPlayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends CordovaPlugin {

	private static final String YOU_TUBE = "youtube.com";
	private static final String ASSETS = "file:///android_asset/";

	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) {
		boolean result = false;
		if (action.equals("playVideo")) {
			try {
				Log.v(" VideoPlayer", "In VideoPlayer plugin");
	    		try {
	    			callbackContext.sendPluginResult(doPlayVideo(args.getString(0)));
	    		}catch (IOException e){
	    			Log.e("IOException", e.toString());
	    			e.printStackTrace();
	    			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
	    		}
	    		// Also set after an IOException, because that error was already answered with
	    		// IO_EXCEPTION.
	    		result = true;
			}catch (JSONException e){
				// Raised by a missing first argument or by building the status object; result
				// stays false.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}
		}else {
			// Invalid action
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return result;

	}

	private PluginResult doPlayVideo(String url)  throws IOException, JSONException{
		Log.i("Video play url", url);
 		Uri uriVideoFile = Uri.parse(url);
		Intent i;
 
		// The checks run in order, so a URL that contains both "youtube.com" and ".html" takes
		// this first branch.
		if (url.contains(YOU_TUBE)) {
 			uriVideoFile = Uri.parse("vnd.youtube:" + uriVideoFile.getQueryParameter("v"));
 			i = new Intent(Intent.ACTION_VIEW, uriVideoFile);
		} else if (url.contains(ASSETS)) {
			String strFilePath = url.replace(ASSETS, "");
			// substring file name
			String strFileName = strFilePath.substring(strFilePath.lastIndexOf("/") + 1,strFilePath.length());
			// look for video file on device
			File fp = new File(cordova.getActivity().getFilesDir() +"/" + strFileName);
			// if not found
			if (!fp.exists()) {
				// The copy is made only once; any later call reuses the existing file of the same
				// name.
				copy(strFilePath, strFileName);
			}
			uriVideoFile = Uri.parse("file://"+ cordova.getActivity().getFilesDir() + "/" + strFileName);
			// play video
			i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uriVideoFile, "video/*");

		}else if(url.contains(".html")){ // play an html file from a downloaded zip
				Log.d("VideoPlayerPlugin", "Reading HTML file");
				// Targets an explicit activity in another package and passes the path in the
				// "zipFileName" extra.
				i = new Intent("ibase.android.BaseE12");
				i.setClassName("ibase.android.BaseE12", "ibase.android.BaseE12.HtmlFileViewer");
				i.putExtra("zipFileName",uriVideoFile.toString());
				i.setDataAndType(uriVideoFile, "text/*");
		}
		else {
 				Log.d("VideoPlayerPlugin", "Reading avi file");
				// Every URL that matches none of the above goes to the fixed external video
				// activity.
				i = new Intent("ibase.android.BaseE12.VideoPlayerActivity");
				i.setClassName("ibase.android.BaseE12","ibase.android.BaseE12.VideoPlayerActivity");
				i.putExtra("uripath", uriVideoFile.toString());
				i.setDataAndType(uriVideoFile, "video/*");
		}
		cordova.getActivity().startActivity(i);
		// Read just after startActivity, this flag shows whether the host activity is finishing,
		// not whether playback ended.
		boolean isActivityStopped = cordova.getActivity().isFinishing();
		JSONObject obj = new JSONObject();
		obj.put("status", isActivityStopped);
		return new PluginResult(PluginResult.Status.OK,obj);
	}

	private void copy(String fileFrom, String fileTo) throws IOException {
		InputStream in = this.cordova.getActivity().getAssets().open(fileFrom);
		// openFileOutput writes into getFilesDir under fileTo, the same place as the existence
		// check in doPlayVideo.
		FileOutputStream out = cordova.getActivity().openFileOutput(fileTo,Context.MODE_WORLD_READABLE);
 		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

}
