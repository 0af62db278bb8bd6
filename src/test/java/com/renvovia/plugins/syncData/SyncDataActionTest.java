/*
 * Checks SyncDataAction through the web view: an unknown action answers INVALID_ACTION, and
 * autoDownloadData answers "true" from the thread pool after starting a java.util.Timer, whose
 * thread is found by its default Timer- name. A second call must end the first timer's thread.
 */
package com.renvovia.plugins.syncData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ibase.android.BaseE12.BaseE12;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncDataActionTest {

	private static Set<Thread> timers() {
		// Snapshots the live threads named like java.util.Timer's default threads; the difference
		// between two snapshots shows which timers a call created.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void autoDownloadQueuesTheTaskThatStartsItsTimer() throws Exception {
		BaseE12 app = Robolectric.buildActivity(BaseE12.class).setup().get();
		assertEquals(PluginResult.Status.INVALID_ACTION, app.appView.exec("SyncDataAction", "uploadData", new JSONArray()).getResult().getStatus());
		Set<Thread> before = timers();
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the pool until busy is released, so the null result below proves the work was
		// queued and not done inside exec.
		app.getThreadPool().execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		CallbackContext queued = app.appView.exec("SyncDataAction", "autoDownloadData", new JSONArray());
		assertNull(queued.getResult());
		busy.countDown();
		app.getThreadPool().submit(() -> { }).get();
		assertEquals("true", queued.getResult().getMessage());
		Set<Thread> first = timers();
		first.removeAll(before);
		assertEquals(1, first.size());

		// a second call's timer takes the place of the first's
		app.appView.exec("SyncDataAction", "autoDownloadData", new JSONArray());
		app.getThreadPool().submit(() -> { }).get();
		Thread firstTimer = first.iterator().next();
		// Waits up to five seconds for the first timer's thread to end, which it must do once a
		// second call has replaced that timer.
		firstTimer.join(5000);
		assertFalse(firstTimer.isAlive());
	}
}
