package ibase.android.BaseE12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ibase.android.BaseE12");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, main).setup();
		BaseE12 app = (BaseE12) controller.get();

		assertEquals("file:///android_asset/www/index.html", shadowOf(app.appView).getLastLoadedUrl());
		assertEquals("resumeAppGWT()", shadowOf(app.appView).getLastEvaluatedJavascript());
		assertEquals("Resuming MobileE12.... ", ShadowToast.getTextOfLatestToast());
		controller.pause();
		assertEquals("Pausing MobileE12.... ", ShadowToast.getTextOfLatestToast());
	}
}
