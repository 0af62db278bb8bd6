/*
 * Lets the web layer pick one or more files through the system chooser and answers with their
 * local paths as a JSON array. The select action stores the requested type, starts a fresh path
 * list and opens a GET_CONTENT chooser. The call is answered at once with a kept NO_RESULT, so the
 * same callback can be completed later. When the chooser returns, onActivityResult turns each
 * chosen URI into a path with FileUtils.getPath and sends the list, or an error, through that
 * stored callback.
 */
package com.renvovia.plugins.MultipleFileSelector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFiles extends CordovaPlugin {

	/**
	 * Identifies this plugin's chooser in onActivityResult; results carrying any other request
	 * code skip the handling and go straight to the superclass.
	 */
	private static final int REQUEST_CODE = 6384;

	CallbackContext callback;
	String type;
	ArrayList<String> patharray;

	Context mcontext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	public ChooseFiles() {
	};

	public ChooseFiles(Context context) {
		this.mcontext = context;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		boolean pluginResult = false;

		if ("select".equals(action)) {

			// The first argument picks the filter: "image" in any letter case limits the chooser
			// to images, and anything else allows all types.
			this.type = args.getString(0);
			Log.e("type", "file= " + this.type);
			this.patharray = new ArrayList<String>();
			if (this.patharray.size() != 0) {

				this.patharray.clear();
			}
			showChooser(callbackContext);

			pluginResult = true;

		}
		return pluginResult;
	}

	private void showChooser(CallbackContext callbackContext) {
		// Use the GET_CONTENT intent from the utility class
		final Intent target = FileUtils.createGetContentIntent();
		if (this.type.equalsIgnoreCase("image"))
			target.setType("image/*");
		else
			target.setType("*/*");

		target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		target.addCategory(Intent.CATEGORY_OPENABLE);
		// Create the chooser Intent
		final Intent intent = Intent.createChooser(
				target, "Select File");
		cordova.startActivityForResult(this, intent, REQUEST_CODE);

			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			// Stored before the NO_RESULT is sent, so that onActivityResult can answer this same
			// call once the chooser closes.
			this.callback = callbackContext;
			callbackContext.sendPluginResult(pluginResult);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:

			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {

						// A multi-selection arrives as ClipData with one item per file; a single
						// pick may fill only getData, which the else branch handles.
						ClipData clipData = data.getClipData();
						if (clipData != null) {
							Uri uri;
							try {
								String path;

								for (int i = 0; i < clipData.getItemCount(); i++) {

									ClipData.Item item = clipData.getItemAt(i);
									uri = item.getUri();

									path = FileUtils.getPath(
											this.cordova.getActivity(), uri);
									this.patharray.add(path);
									Log.i("FileSelect multiple", "Path= "
											+ this.patharray.toString());

								}
								// Sent only after every item is converted; if any getPath call
								// throws, the paths gathered so far are dropped and an error goes
								// back instead.
								JSONArray filepath = new JSONArray(
										this.patharray);

								this.callback.success(filepath);
							} catch (Exception e) {
								Log.e("FileSelectortActivity", "File select error", e);
								this.callback.error(e.toString());
							}

						}else{
							Uri uri = data.getData();
							Log.i("FileSelect single", "URI Path= "
									+ uri.toString());
							try {
								// Get the file path from the URI
								final String path = FileUtils.getPath(
										this.cordova.getActivity(), uri);
								Log.i("FileSelect single", "Path= " + path);
								this.patharray.add(path);
								JSONArray filepath = new JSONArray(
										this.patharray);
								this.callback.success(filepath);
							} catch (Exception e) {
								Log.e("FileSelectortActivity", "File select error", e);
								this.callback.error(e.toString());
							}
							
						}

				}
			}
			// Cancelled, or nothing chosen: the kept callback gets its answer all the same.
			if (resultCode != Activity.RESULT_OK || data == null) {
				this.callback.error("No file selected");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
