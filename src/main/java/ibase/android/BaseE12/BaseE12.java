/*
 * Cordova host activity that loads the web app and hands push data to it. GCMIntentService stores
 * the latest push intent in intentResume. onResume turns that intent's extras into JSON, passes it
 * to the page's redirectApplicationGWT function, clears all notifications and resets the field, so
 * each stored push is delivered once. gcmReceiver is registered in onResume and unregistered in
 * onPause, so the two calls stay paired over the lifecycle.
 */
package ibase.android.BaseE12;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseE12 extends CordovaActivity {
	IntentFilter gcmFilter;
	/**
	 * Written by GCMIntentService when a message arrives and read here in onResume; null means no
	 * push is waiting.
	 */
	public static Intent intentResume = null;
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int app_id = getIntent().getIntExtra("NOTIFICATION_ID", 0);
		nMgr.cancel(app_id);
		nMgr.cancelAll();
		intent = getIntent();

		super.onCreate(savedInstanceState);
		super.init();
		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
		// A fresh launch empties the message list that GCMIntentService appends to.
		GCMIntentService.previousMsg.clear();
		loadUrl(launchUrl);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (isFinishing()) {
			Toast.makeText(this, "Exiting from MobileE12.... ", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isTablet(Context context) {
		// Masks screenLayout down to its size bits, so large and xlarge both compare at or above
		// SCREENLAYOUT_SIZE_LARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	protected void onPause() {
		// Must stay matched with registerReceiver in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(gcmReceiver);
		super.onPause();
		Toast.makeText(this, "Pausing MobileE12.... ", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {

		appView.sendJavascript("resumeAppGWT()");
		if (intentResume != null) {
			Bundle bundle = intentResume.getExtras();
			JSONObject json = new JSONObject();
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				try {
					// JSONObject.wrap converts each bundle value, such as strings, numbers or
					// nested collections, into a form JSONObject can hold.
					json.put(key, JSONObject.wrap(bundle.get(key)));
				} catch (JSONException e) {
					Log.e(TAG, "Error while creating json object");
				}
			}
			String jsonPayload = json.toString();

			if (jsonPayload != null && jsonPayload.length() > 0) {
				// URL-encoding turns the JSON's quotes into %22, so the payload cannot end the
				// JavaScript string literal it is placed in.
				String encodedJsonPayload = URLEncoder.encode(jsonPayload);
				try {

					appView.sendJavascript("redirectApplicationGWT(\"" + encodedJsonPayload + "\");");
					NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					int app_id = getIntent().getIntExtra("NOTIFICATION_ID", 0);
					nMgr.cancel(app_id);
					nMgr.cancelAll();
					intentResume = null;

				} catch (Exception e) {
					Log.e("BaseE12", "Exception : onResume ::" + e.getMessage());
				}
			}
		}

		registerReceiver(gcmReceiver, gcmFilter);
		super.onResume();
		Toast.makeText(this, "Resuming MobileE12.... ", Toast.LENGTH_SHORT).show();
	}
}
