/*
 * Stand-in for Apache Cordova's web view: a WebView that shows the app's page, runs the scripts
 * the app sends it, and is the page's bridge to the plugins. exec is the bridge's entry: it runs an
 * action of a service named in res/xml/config.xml, creating that plugin on first use.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CordovaWebView extends WebView {

	private final CordovaInterface cordova;
	private final Map<String, String> pluginClasses;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
	private int callbackIds = 0;

	public CordovaWebView(Context context, CordovaInterface cordova, Map<String, String> pluginClasses) {
		super(context);
		this.cordova = cordova;
		this.pluginClasses = pluginClasses;
		getSettings().setJavaScriptEnabled(true);
	}

	public void sendJavascript(String statement) {
		evaluateJavascript(statement, null);
	}

	/**
	 * Runs action of service with args, as the page calls it, and returns the call's callback,
	 * which holds the answer. An unknown service answers CLASS_NOT_FOUND_EXCEPTION, an action that the
	 * plugin neither takes nor answers INVALID_ACTION, and a plugin that throws JSON_EXCEPTION.
	 */
	public CallbackContext exec(String service, String action, JSONArray args) {
		CallbackContext callbackContext = new CallbackContext(service + (++callbackIds));
		try {
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			} else if (!plugin.execute(action, args, callbackContext) && callbackContext.getResult() == null) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (Exception e) {
			// Every exception becomes JSON_EXCEPTION here; real Cordova keeps that status for
			// JSONException and answers other exceptions as errors carrying their message.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.toString()));
		}
		return callbackContext;
	}

	private CordovaPlugin getPlugin(String service) throws Exception {
		CordovaPlugin plugin = plugins.get(service);
		String className = pluginClasses.get(service);
		if (plugin == null && className != null) {
			plugin = (CordovaPlugin) Class.forName(className).newInstance();
			plugin.initialize(cordova, this);
			plugins.put(service, plugin);
		}
		return plugin;
	}
}
