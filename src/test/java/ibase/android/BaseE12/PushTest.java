/*
 * Drives the push path as a device would: GCM's intents are broadcast, the manifest's receiver
 * starts GCMIntentService, and the test checks the notifications, the message log, the pending
 * resume intent and what the page receives when the activity resumes. The PushToken plugin is
 * driven through CordovaWebView.exec, where the REGISTER request, GCM's REGISTRATION answer and
 * the callback's result must agree. BaseE12.intentResume and GCMIntentService.previousMsg are
 * static and outlive a single test, so setUp resets them before each one.
 */
package ibase.android.BaseE12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application context;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		BaseE12.intentResume = null;
		GCMIntentService.previousMsg.clear();
	}

	private void deliver(Intent gcm) {
		deliver(context, gcm);
	}

	/** Sends GCM's intent as the push service does and runs the service that the receiver starts. */
	static void deliver(Application context, Intent gcm) {
		context.sendBroadcast(gcm);
		// Runs the broadcast on the main looper, where the manifest's receiver turns it into a
		// startService call.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes that start off the queue; if the receiver started nothing, this is null and the
		// next line throws.
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service on its own, so the service is built and
		// handed the intent, which the IntentService only queues for its worker thread.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().startCommand(0, 1);
		// onHandleIntent runs on that worker, whose looper is named after the service, so idling
		// that looper is what runs the handler.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("IntentService[GCMIntentService]")) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric also hands the service's re-broadcast, which names the service itself, to the
		// receiver; Android delivers an explicit intent to its component alone.
		shadowOf(context).clearStartedServices();
	}

	private static Intent push(String message, String category) {
		return push(message, category, "<Root><REF_ID>R1</REF_ID></Root>");
	}

	static Intent push(String message, String category, String xmlData) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("UUID", "u-1")
				.putExtra("XMLData", xmlData);
		// Without a category the extra is left out entirely rather than set empty.
		return category == null ? push : push.putExtra("category", category);
	}

	@Test
	public void pushesBecomeNotificationsAndApprovalsGetActions() throws Exception {
		Intent approval = push("Approve PO 12", "approvals");
		deliver(approval);
		deliver(push("Report ready", "news"));
		deliver(push("Plain", null));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(3, posted.size());
		Notification first = null;
		for (Notification n : posted) {
			assertEquals("Base Project", n.extras.getString(Notification.EXTRA_TITLE));
			// The approval is picked out by its text, and every other notification must have no
			// action buttons.
			if ("Approve PO 12".equals(n.extras.getString(Notification.EXTRA_TEXT))) {
				first = n;
			} else {
				assertNull(n.actions);
			}
		}
		assertEquals("Accept", first.actions[0].title.toString());
		assertEquals("Reject", first.actions[1].title.toString());
		// The saved intents show where each button leads without firing it.
		Intent accept = shadowOf(first.actions[0].actionIntent).getSavedIntent();
		Intent reject = shadowOf(first.actions[1].actionIntent).getSavedIntent();
		assertEquals(AcceptNotification.class.getName(), accept.getComponent().getClassName());
		assertEquals(RejectNotification.class.getName(), reject.getComponent().getClassName());
		// Both buttons carry the same notID, and it is the id the approval was posted under with
		// the tag BaseE12, which ties each button to its notification.
		int notId = accept.getIntExtra("notID", -1);
		assertEquals(notId, reject.getIntExtra("notID", -2));
		assertSame(first, shadowOf(notifications).getNotification("BaseE12", notId));
		assertEquals("<Root><REF_ID>R1</REF_ID></Root>", reject.getStringExtra("XMLData"));
		// previousMsg keeps every message in arrival order, whatever its category.
		assertEquals("[Approve PO 12, Report ready, Plain]", GCMIntentService.previousMsg.toString());
		assertEquals("Plain", BaseE12.intentResume.getStringExtra("message"));
	}

	@Test
	public void resumingAfterAPushHandsItsPayloadToThePage() throws Exception {
		// The activity is already running when the push arrives, so its payload reaches the page
		// on the next resume rather than at launch.
		ActivityController<BaseE12> controller = Robolectric.buildActivity(BaseE12.class).setup();
		deliver(push("Approve PO 12", "approvals"));
		assertEquals(1, shadowOf(notifications).size());

		controller.pause().resume();

		String js = shadowOf(controller.get().appView).getLastEvaluatedJavascript();
		assertTrue(js, js.startsWith("redirectApplicationGWT(\"") && js.endsWith("\");"));
		// 24 is the length of redirectApplicationGWT( together with its opening quote, and the 3
		// dropped at the end are the closing quote, parenthesis and semicolon; what remains is
		// URL-encoded JSON holding the push's message and category.
		JSONObject payload = new JSONObject(URLDecoder.decode(js.substring(24, js.length() - 3), "UTF-8"));
		assertEquals("Approve PO 12", payload.getString("message"));
		assertEquals("approvals", payload.getString("category"));
		// That resume also clears the notification and consumes intentResume, so the next resume
		// falls back to resumeAppGWT().
		assertEquals(0, shadowOf(notifications).size());
		assertNull(BaseE12.intentResume);

		controller.pause().resume();
		assertEquals("resumeAppGWT()", shadowOf(controller.get().appView).getLastEvaluatedJavascript());
	}

	@Test
	public void getTokenAnswersTheIdThatGcmRegistered() throws Exception {
		BaseE12 app = Robolectric.buildActivity(BaseE12.class).setup().get();
		// No id is stored yet, so getToken answers NO_RESULT with the callback kept open and
		// starts GCM's REGISTER request, using the sender from its argument.
		CallbackContext first = app.appView.exec("PushToken", "getToken", new JSONArray("[\"4711\"]"));
		assertEquals(PluginResult.Status.NO_RESULT, first.getResult().getStatus());
		assertTrue(first.getResult().getKeepCallback());
		Intent register = shadowOf(context).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("4711", register.getStringExtra("sender"));

		// GCM's answer reaches the callback that was left waiting, because the stub
		// CallbackContext keeps whatever result was sent last.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", first.getResult().getMessage());
		// Once an id is stored, a new getToken answers with it at once.
		assertEquals("reg-42", app.appView.exec("PushToken", "getToken", new JSONArray("[\"4711\"]")).getResult().getMessage());
		// Discards any service start the second getToken left behind, so the next read returns the
		// UNREGISTER request.
		shadowOf(context).getNextStartedService();

		assertEquals(PluginResult.Status.OK, app.appView.exec("PushToken", "unregister", new JSONArray()).getResult().getStatus());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(context).getNextStartedService().getAction());
		// The unregistered answer clears the stored id, so getToken waits again.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "ibase.android.BaseE12"));
		assertEquals(PluginResult.Status.NO_RESULT, app.appView.exec("PushToken", "getToken", new JSONArray("[\"4711\"]")).getResult().getStatus());
	}

	@Test
	public void pushTokenErrors() throws Exception {
		BaseE12 app = Robolectric.buildActivity(BaseE12.class).setup().get();
		// Without a sender id getToken fails at once, and the plugin answers an unknown action
		// itself, with the action's name in its message.
		PluginResult noSender = app.appView.exec("PushToken", "getToken", new JSONArray()).getResult();
		assertEquals(PluginResult.Status.ERROR, noSender.getStatus());
		assertEquals("Invalid action : exit", app.appView.exec("PushToken", "exit", new JSONArray()).getResult().getMessage());

		CallbackContext waiting = app.appView.exec("PushToken", "getToken", new JSONArray("[\"4711\"]"));
		shadowOf(context).getNextStartedService();
		// A registration error reaches the waiting callback as ERROR, with GCM's error id as the
		// message.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(PluginResult.Status.ERROR, waiting.getResult().getStatus());
		assertEquals("SERVICE_NOT_AVAILABLE", waiting.getResult().getMessage());
		// An error that arrives after a successful registration leaves the stored id alone, so
		// getToken still answers reg-1.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("reg-1", app.appView.exec("PushToken", "getToken", new JSONArray("[\"4711\"]")).getResult().getMessage());
	}
}
