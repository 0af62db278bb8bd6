/*
 * Cordova plugin that accepts only "autoDownloadData" and runs a ScheduleSyncLogic on Cordova's
 * thread pool. execute returns before that work runs, and the runnable answers the callback from
 * the pool thread.
 */
package com.renvovia.plugins.syncData;

import android.content.Context;

import com.renvovia.plugins.gpstracking.ConstantClass;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SyncDataAction extends CordovaPlugin {

	private Context getApplicationContext() {
		return this.cordova.getActivity().getApplicationContext();
	}

	private ConstantClass constant;
	private boolean result = false;
	private String resultSuccess = "";
 
	@Override
	public boolean execute(String action, JSONArray data,CallbackContext callbackContext) {
		System.out.println("DEVUSER action[" + action + "]");
		constant = new ConstantClass(getApplicationContext());
		if ("autoDownloadData".equals(action)) {
			System.out.println("autoDownloadData ======1111===");

			// turn on thread
			cordova.getThreadPool().execute(new ScheduleSyncLogic(getApplicationContext(), action, data, callbackContext));
			System.out.println("autoDownloadData ======1111===");
 
			// Returning true here tells Cordova the action was taken, even though the callback
			// answer comes later from the runnable.
			result = true;
			resultSuccess = "true";
 		}
		return result;
	}
}
