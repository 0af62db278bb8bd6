/*
 * Stand-in for Apache Cordova's PluginResult: the status and message a plugin answers a call with.
 * Cordova, the host of these plugins, is not rebuilt here; only what the project calls is kept.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, IO_EXCEPTION, INVALID_ACTION,
		JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		// The message stays null here; real Cordova fills it with the status's standard text.
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, message.toString());
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	/** The message as the page receives it: the text, or the JSON of an object or array. */
	public String getMessage() {
		return message;
	}
}
