/*
 * Stand-in for Apache Cordova's CordovaPlugin, the base of every plugin in this project. A plugin
 * that writes only the older form execute(action, args, callbackId), which answers with its
 * PluginResult, is called in that form by the default execute(action, args, callbackContext).
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	public CordovaInterface cordova;
	public CordovaWebView webView;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/** Returns false for an action the plugin does not know. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The real CordovaPlugin's default returns false without calling this older form; here a
		// plugin that writes only the older form still gets called.
		PluginResult result = execute(action, args, callbackContext.getCallbackId());
		if (result == null) {
			return false;
		}
		callbackContext.sendPluginResult(result);
		return true;
	}

	/** The older form; null means the plugin does not write it. */
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
