/*
 * Stand-in for Apache Cordova's CallbackContext: one call's way back to the page. It keeps the
 * last answer it was sent, so that the page's bridge (here: the caller of CordovaWebView.exec) can
 * read it; a plugin that answers from another thread too changes it later.
 */
package org.apache.cordova;

import org.json.JSONArray;

public class CallbackContext {

	private final String callbackId;
	private PluginResult result;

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
		// Every answer replaces the previous one; real Cordova ignores answers that come after one
		// sent without keepCallback.
		result = pluginResult;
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
