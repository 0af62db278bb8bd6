/*
 * Stand-in for Apache Cordova's CordovaInterface: what a plugin may ask of the activity that hosts
 * it. CordovaActivity implements it.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	/** Starts the activity; its result goes to the plugin's onActivityResult. */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	Activity getActivity();

	ExecutorService getThreadPool();
}
