/*
 * Robolectric tests for the GpsTracking plugin, called through the web view's exec while the
 * shadow of the app's LocationManager decides which providers are on and which fixes they report.
 * They cover provider status, the last-known position returned as XML, geofencing that starts
 * GpsService and stores each fix under a user and server id, the blocking dialog when GPS is
 * enforced, and the settings dialog. The main looper and a paused executor are advanced by hand,
 * so location callbacks and background storage happen at known points in each test.
 */
package com.renvovia.plugins.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import ibase.android.BaseE12.BaseE12;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

	private BaseE12 app;
	/**
	 * Setting providers, last-known locations or simulated fixes on this shadow changes what the
	 * plugin sees.
	 */
	private ShadowLocationManager device;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(BaseE12.class).setup().get();
		device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * args is the JSON array as text, such as ["U1", "C1"].
	 */
	private PluginResult call(String action, String args) throws Exception {
		return app.appView.exec("GpsTracking", action, new JSONArray(args)).getResult();
	}

	/** enableGeoFencing, whose SchedulerLogic alone answers, after execute, from the thread pool. */
	private PluginResult enableGeoFencing(String args) throws Exception {
		CountDownLatch executed = new CountDownLatch(1);
		// Occupies the pool with a task blocked on the latch, so exec can only queue the plugin's
		// work; the null result below then shows nothing was answered inside exec itself.
		app.getThreadPool().execute(() -> {
			try {
				executed.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		CallbackContext callback = app.appView.exec("GpsTracking", "enableGeoFencing", new JSONArray(args));
		assertNull(callback.getResult());
		executed.countDown();
		// Waiting on an empty task queued after the plugin's work lets that work finish before the
		// result is read.
		app.getThreadPool().submit(() -> { }).get();
		return callback.getResult();
	}

	private static Location fix(String provider, double latitude, double longitude, double altitude) {
		// Both timestamps come from the current clocks, so each fix is as fresh as the moment it
		// is built.
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void gpsStatusFollowsTheProviders() throws Exception {
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The status is "true" when either provider is on: GPS alone and network alone each give
		// true, and both off gives false.
		assertEquals("false", call("getGPSStatus", "[]").getMessage());
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("true", call("getGPSStatus", "[]").getMessage());
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("true", call("getGPSStatus", "[]").getMessage());
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals("false", call("getGPSStatus", "[]").getMessage());
	}

	@Test
	public void currentPositionIsTheLastKnownFix() throws Exception {
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off and no fix, the outer elements remain and GEOPOSITION is left
		// empty.
		assertEquals("<ROOT><GEOPOSITIONS><GEOPOSITION></GEOPOSITION></GEOPOSITIONS></ROOT>", call("getCurrentLatLong", "[]").getMessage());

		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider is on, so its last-known fix is reported, each value in CDATA
		// as Double.toString writes it, for example 14.0.
		device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 19.07, 72.87, 14.0));
		String xml = call("getCurrentLatLong", "[]").getMessage();
		assertTrue(xml, xml.contains("<LONGITUDE><![CDATA[72.87]]></LONGITUDE>") && xml.contains("<LATITUDE><![CDATA[19.07]]></LATITUDE>")
				&& xml.contains("<ALTITUDE><![CDATA[14.0]]></ALTITUDE>"));

		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 18.52, 73.85, 560.0));
		// Once network is off and GPS on, the GPS fix is reported instead.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		xml = call("getCurrentLatLong", "[]").getMessage();
		assertTrue(xml, xml.contains("<LONGITUDE><![CDATA[73.85]]></LONGITUDE>") && xml.contains("<LATITUDE><![CDATA[18.52]]></LATITUDE>"));
	}

	@Test
	public void geofencingRecordsEachFixOfTheStoredUser() throws Exception {
		// The arguments are the enable flag, the user id and the server id; "true" starts
		// GpsService.
		assertEquals("true", enableGeoFencing("[\"true\", \"U1\", \"C1\"]").getMessage());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
		// the ids stay the first call's; a later call still toggles the service
		assertEquals("true", enableGeoFencing("[\"false\", \"U2\", \"C2\"]").getMessage());
		// "false" stops the service even though the ids passed with it differ.
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// AsyncTask work waits in the paused executor until runAll, so storing each fix happens at
		// a chosen point in the loop.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The service is started from the intent the plugin sent, so it receives the plugin's
		// extras.
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
		double[][] places = { { 19.07, 72.87, 14.0 }, { 18.52, 73.85, 560.0 }, { 28.61, 77.2, 216.0 } };
		for (double[] place : places) {
			// The third fix arrives after destroy, when the service no longer listens, so it must
			// not be recorded.
			if (place[0] == 28.61) {
				service.destroy();
			}
			device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, place[0], place[1], place[2]));
			// idle delivers the fix to listeners on the main looper, runAll runs the queued
			// storage work, and idleFor lets main-thread work due within six seconds run before
			// the next fix.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}

		// Shared preferences hold the last recorded fix, which is the second one, because the
		// third came after destroy.
		assertEquals("73.85", GpsService.getSharedPrefrenceValue(app.getApplication(), "longitude"));
		assertEquals("18.52", GpsService.getSharedPrefrenceValue(app.getApplication(), "latitude"));
		// Records are found under the ids of the first enable call.
		String xml = call("getGeoFenceRecords", "[\"U1\", \"C1\"]").getMessage();
		// Splitting on the opening tag and subtracting one counts the GEOPOSITION elements: two
		// here.
		assertEquals(xml, 2, xml.split("<GEOPOSITION>").length - 1);
		// Fields are separated by CRLF, and ids count from 1 in the order fixes were stored.
		assertTrue(xml, xml.contains("<ID><![CDATA[1]]></ID>\r\n<LONGITUDE><![CDATA[72.87]]></LONGITUDE>\r\n<LATITUDE><![CDATA[19.07]]></LATITUDE>\r\n<ALTITUDE><![CDATA[14.0]]></ALTITUDE>"));
		assertTrue(xml, xml.contains("<LONGITUDE><![CDATA[73.85]]></LONGITUDE>\r\n<LATITUDE><![CDATA[18.52]]></LATITUDE>"));
		assertTrue(xml, xml.contains("<USER_ID><![CDATA[U1]]></USER_ID>\r\n<SERVER_ID><![CDATA[C1]]></SERVER_ID>"));

		// Removing id 1 leaves only record 2.
		assertEquals("true", call("removeGeoFenceRecord", "[\"1\"]").getMessage());
		xml = call("getGeoFenceRecords", "[\"U1\", \"C1\"]").getMessage();
		assertEquals(xml, 1, xml.split("<GEOPOSITION>").length - 1);
		assertTrue(xml, xml.contains("<ID><![CDATA[2]]></ID>"));
		// A comma-separated list removes several ids at once; id 3 was never stored and still does
		// not make the call fail.
		assertEquals("true", call("removeGeoFenceRecord", "[\"2,3\"]").getMessage());
		// With no records left, the lookup answers ERROR instead of an empty list.
		assertEquals(PluginResult.Status.ERROR, call("getGeoFenceRecords", "[\"U1\", \"C1\"]").getStatus());
	}

	@Test
	public void geofencingNeedsBothIdsAndFalseStopsTheService() throws Exception {
		// With only two arguments, the answer is the message "Invalid action" and no service is
		// started.
		assertEquals("Invalid action", enableGeoFencing("[\"true\", \"U1\"]").getMessage());
		assertEquals(null, shadowOf(app).getNextStartedService());

		// "false" asks to stop the service even though none was started in this test.
		assertEquals("true", enableGeoFencing("[\"false\", \"U1\", \"C1\"]").getMessage());
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void enforcedGpsBlocksWhileBothProvidersAreOff() throws Exception {
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		call("getGPSStatus", "[]");
		// With enforcement "0", turning both providers off shows no dialog.
		call("setGPSEnforcedVal", "[\"0\"]");
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowDialog.getLatestDialog());

		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With enforcement "1", turning off only network leaves GPS on and shows nothing; turning
		// GPS off as well brings up a dialog that cannot be cancelled.
		call("setGPSEnforcedVal", "[\"1\"]");
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowDialog.getLatestDialog());
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog blocking = ShadowDialog.getLatestDialog();
		assertTrue(blocking.isShowing());
		assertEquals("Please Enable GPS !", shadowOf(blocking).getTitle().toString());
		assertFalse(shadowOf(blocking).isCancelable());

		// Turning a provider back on dismisses the dialog on the next looper run.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(blocking.isShowing());
	}

	@Test
	public void gpsSettingsDialogOpensLocationSettings() throws Exception {
		call("getCurrentLatLong", "[]");
		// showGPSSettings answers "true" at once and shows a dialog titled GPS settings; its
		// positive button opens the system location settings once the looper runs.
		assertEquals("true", call("showGPSSettings", "[\"\"]").getMessage());
		// stopTracking answers ERROR in this state.
		assertEquals(PluginResult.Status.ERROR, call("stopTracking", "[]").getStatus());
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS settings", shadowOf(settings).getTitle().toString());
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
