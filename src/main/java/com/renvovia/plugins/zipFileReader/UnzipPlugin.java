/*
 * Cordova plugin whose readContents action takes a path from the first argument and extracts it
 * through UnzipUtil. The archive goes into a directory named after the path with its extension
 * removed. An IOException reaches JavaScript as IO_EXCEPTION with its text. A JSONException sends
 * nothing to the callback and makes execute return false.
 */
package com.renvovia.plugins.zipFileReader;

import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UnzipPlugin extends CordovaPlugin {

	
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean result=false;
		if (action.equals("readContents")) {
			try {
		        Log.v("Plugin State", "Ready to unzip");
				String zipfile=args.getString(0);
				readContents(zipfile);
			    // OK is sent even if nothing was extracted: paths without ".zip" are skipped.
			    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			    result=true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, e.toString()));
			}
		
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return result;
		
		}
		private void readContents(String sdcardFilePath) throws IOException {
			
			
				Log.d("UnzipPlugin", "Extracting zip files");
				Log.d("UnzipPlugin", sdcardFilePath);
					// This is a contains test, not an ends-with test: "a.zip.bak" passes and
					// extracts into "a.zip/".
					if(sdcardFilePath.contains(".zip")){
						
						// For example, "/sdcard/books/b.zip" gives the destination
						// "/sdcard/books/b/".
						String destDir = removeExtension(sdcardFilePath);
						destDir = destDir + "/";
						
						Log.d("Phonegap unzipping", "sdcardFilePath: " + sdcardFilePath + " & destDir: "
							+ destDir);
					// Extraction happens inside the constructor, and its IOException propagates to
					// execute.
					new UnzipUtil(sdcardFilePath, destDir);// decompresses the archive into destDir
				}
		}
	
	public static String removeExtension(String filePath) {
	    // The search runs over the whole path, so "/a.b/c" becomes "/a".
	    final int extensionIndex = filePath.lastIndexOf(".");
	    // Remove the last period and everything after it
	    return extensionIndex != -1 ? filePath.substring(0, extensionIndex) : filePath;
	}
	private void showToast(final String message, final String duration) {
        // The toast is built on the UI thread. A duration of "long" uses LENGTH_LONG, and any
        // other value uses LENGTH_SHORT.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	Toast toast;
	             if (duration.equals("long")) {
	              toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_LONG);
	             }
	             else {
	               toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT);
	             }
	             toast.show();
            }
         });
    }

}
