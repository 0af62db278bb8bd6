/*
 * Starts the app the way the launcher would and checks its first steps: a notification posted
 * beforehand is cleared, the bundled start page is loaded, the page's resume hook runs, and each
 * lifecycle step shows its own toast. The activity class is found through the manifest's launcher
 * filter rather than named, so the test also proves which activity the launcher opens.
 */
package ibase.android.BaseE12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseE12Test {

	/** The app as the launcher starts it. */
	@Test
	public void launcherStartsTheWebPageAndResumesIt() throws Exception {
		// The field is static and PushTest leaves a push in it, so it is cleared here to make
		// resuming take the plain path checked below.
		BaseE12.intentResume = null;
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under id 7 before the app starts, so the count of zero below shows that starting
		// the app clears notifications it did not post in this run.
		notifications.notify(7, new Notification());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// get(0) fails here if no activity in the manifest answers the launcher intent.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, main).setup();
		BaseE12 app = (BaseE12) controller.get();

		assertEquals(0, shadowOf(notifications).size());
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.appView).getLastLoadedUrl());
		assertEquals("resumeAppGWT()", shadowOf(app.appView).getLastEvaluatedJavascript());
		assertEquals("Resuming MobileE12.... ", ShadowToast.getTextOfLatestToast());
		controller.pause();
		assertEquals("Pausing MobileE12.... ", ShadowToast.getTextOfLatestToast());
		controller.resume();
		app.onBackPressed();
		assertTrue(app.isFinishing());
		assertEquals("Exiting from MobileE12.... ", ShadowToast.getTextOfLatestToast());
	}
}
