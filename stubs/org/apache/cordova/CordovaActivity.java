/*
 * Stand-in for Apache Cordova's CordovaActivity, the host of the app's web page and its plugins.
 * onCreate reads res/xml/config.xml: the launch page (content src) into launchUrl, and each
 * feature's android-package into the service-name to class map that the web view's bridge uses.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public class CordovaActivity extends Activity implements CordovaInterface {

	public static final String TAG = "CordovaActivity";

	public CordovaWebView appView;
	protected String launchUrl;

	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	/**
	 * A single worker runs plugin tasks one after another; real Cordova uses a cached pool that
	 * can run them at the same time.
	 */
	private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
	private CordovaPlugin activityResultCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadConfig();
	}

	private void loadConfig() {
		int id = getResources().getIdentifier("config", "xml", getPackageName());
		XmlResourceParser xml = getResources().getXml(id);
		try {
			String service = null;
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("content".equals(xml.getName())) {
					// Always prefixed here; real Cordova uses a src that already carries a URL
					// scheme unchanged.
					launchUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
				} else if ("feature".equals(xml.getName())) {
					service = xml.getAttributeValue(null, "name");
				} else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
					pluginClasses.put(service, xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "config.xml could not be read", e);
		} finally {
			xml.close();
		}
	}

	/** Puts the web view on screen. */
	public void init() {
		appView = new CordovaWebView(this, this, pluginClasses);
		setContentView(appView);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			init();
		}
		appView.loadUrl(url);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
