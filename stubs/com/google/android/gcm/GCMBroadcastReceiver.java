/*
 * Stand-in for Google Cloud Messaging's GCMBroadcastReceiver (the push service is not rebuilt
 * here): the manifest's receiver for GCM's RECEIVE and REGISTRATION intents, which it hands to the
 * app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Started without the wake lock that the real receiver takes for the service.
		context.startService(intent);
	}
}
