/*
 * Robolectric tests for approval pushes. A push whose XML names a server shows a notification with
 * accept and reject actions; tapping one posts an approval request to an E12Server running in the
 * test, then clears the notification, or, when the answer is an error, opens BaseE12 with the
 * original XML. AsyncTask work is held in a paused executor and released by hand, so each step
 * runs at a known point.
 */
package ibase.android.BaseE12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import e12server.E12Server;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

	/**
	 * Indexes into the notification's actions: accept comes first and reject second.
	 */
	private static final int ACCEPT = 0, REJECT = 1;

	private Application context;
	private NotificationManager notifications;
	private E12Server server;
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new server per test, stopped in tearDown; its URL goes into the push, so the app's
		// requests reach it and are recorded.
		server = new E12Server(0);
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only refId varies between tests; SERVER_URL sends the app's answer to the test server.
	 */
	private String approval(String refId) {
		return "<Root><OBJ_NAME>porder</OBJ_NAME><REF_SER>P-ORD</REF_SER><REF_ID>" + refId + "</REF_ID><LINE_NO>1</LINE_NO>"
				+ "<USER_ID>U7</USER_ID><SERVER_URL>" + server.getUrl() + "</SERVER_URL><SITE_CODE>S1</SITE_CODE></Root>";
	}

	/** Receives the approval push, taps one of its actions and lets the request and its answer run. */
	private void tap(String xmlData, int action) throws Exception {
		PushTest.deliver(context, PushTest.push("Approve", "approvals", xmlData));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The action's PendingIntent holds the broadcast Android would send when the action is
		// tapped.
		Intent broadcast = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
		// Android hands the action's explicit broadcast to the receiver the manifest declares for it;
		// Robolectric delivers broadcasts only to receivers with an intent filter.
		ResolveInfo receiver = context.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0);
		((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, broadcast);
		// Two rounds of looper and executor also let work started from the first request's result
		// run, such as clearing the notification or opening the app.
		for (int round = 0; round < 2; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void acceptSendsOneApprovalAndClearsTheNotification() throws Exception {
		tap(approval("PO-1"), ACCEPT);

		assertEquals(1, server.getRequests().size());
		Map<String, String> request = server.getRequests().get(0);
		// ACTION_CODE is 1 for accept and 2 for reject, matching status S or R in the XML.
		assertEquals("1", request.get("ACTION_CODE"));
		assertEquals("u-1", request.get("UUID"));
		assertEquals("XML", request.get("DATA_FORMAT"));
		String xml = request.get("XML_STRING");
		assertTrue(xml, xml.contains("<ref_id>PO-1</ref_id>") && xml.contains("<user_id>U7</user_id>") && xml.contains("<status>S</status>"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void rejectSendsOneRejectionAndClearsTheNotification() throws Exception {
		tap(approval("PO-2"), REJECT);

		assertEquals(1, server.getRequests().size());
		Map<String, String> request = server.getRequests().get(0);
		assertEquals("2", request.get("ACTION_CODE"));
		String xml = request.get("XML_STRING");
		assertTrue(xml, xml.contains("<ref_id>PO-2</ref_id>") && xml.contains("<status>R</status>"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void anErrorAnswerOpensTheAppWithThePayload() throws Exception {
		// A blank reference id is expected to draw an error answer from the server.
		String blankRef = approval(" ");
		for (int action : new int[] { ACCEPT, REJECT }) {
			shadowOf(context).clearNextStartedActivities();
			tap(blankRef, action);

			Intent opened = shadowOf(context).getNextStartedActivity();
			assertEquals(BaseE12.class.getName(), opened.getComponent().getClassName());
			assertEquals(blankRef, opened.getStringExtra("pushBundle"));
		}
		// Each tap still sends one request, and both notifications remain because neither was
		// cleared.
		assertEquals(2, server.getRequests().size());
		assertEquals(2, shadowOf(notifications).size());
	}
}
