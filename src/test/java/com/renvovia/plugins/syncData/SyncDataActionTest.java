package com.renvovia.plugins.syncData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ibase.android.BaseE12.BaseE12;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncDataActionTest {

	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void autoDownloadQueuesTheTaskThatStartsItsTimer() throws Exception {
		BaseE12 app = Robolectric.buildActivity(BaseE12.class).setup().get();
		assertEquals(PluginResult.Status.INVALID_ACTION, app.appView.exec("SyncDataAction", "uploadData", new JSONArray()).getResult().getStatus());
		long before = timers();
		CallbackContext queued = app.appView.exec("SyncDataAction", "autoDownloadData", new JSONArray());
		app.getThreadPool().submit(() -> { }).get();

		// execute returned true (no INVALID_ACTION) and, as the plugin says, never answers
		assertNull(queued.getResult());
		assertEquals(before + 1, timers());
	}
}
