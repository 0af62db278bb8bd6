/*
 * Stand-in for Apache Cordova's CallbackContext: one call's way back to the page. It keeps the
 * answer it was sent, so that the page's bridge (here: the caller of CordovaWebView.exec) can read
 * it. As in Cordova, the first answer that does not keep the callback ends the call; later ones
 * are dropped.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;

public class CallbackContext {

	private final String callbackId;
	private PluginResult result;
	private boolean finished;

	public CallbackContext(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getCallbackId() {
		return callbackId;
	}

	/** The last answer sent, or null while there is none. */
	public synchronized PluginResult getResult() {
		return result;
	}

	public synchronized void sendPluginResult(PluginResult pluginResult) {
		if (finished) {
			Log.w("CallbackContext", "Second answer to " + callbackId + " dropped: " + pluginResult.getMessage());
			return;
		}
		result = pluginResult;
		finished = !pluginResult.getKeepCallback();
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONArray message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
