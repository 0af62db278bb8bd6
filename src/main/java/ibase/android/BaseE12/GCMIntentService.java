/*
 * Receives GCM callbacks. Registration results go to PushToken.answerToken. Each incoming message
 * is recorded in previousMsg, shown as a notification, stored in BaseE12.intentResume for the
 * activity's next onResume, and rebroadcast. createNotification picks one random id per message
 * and uses it, with the app label as tag, both for the notification and for the request codes of
 * its pending intents. Approval messages get Accept and Reject actions whose broadcasts carry that
 * id and all push extras, which AcceptNotification reads to post the approval and cancel the
 * entry.
 */
package ibase.android.BaseE12;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.renvovia.plugins.pushNotification.PushToken;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Static and shared with BaseE12, which clears it in onCreate. This class only appends, one
	 * entry per message, null included.
	 */
	public static ArrayList<String> previousMsg = new ArrayList<String>();

	@Override
	public void onRegistered(Context context, String regId) {
		Log.v(TAG, "onRegistered: " + regId);
		JSONObject json;

		try {
			// The JSON is only logged. answerToken receives the raw regId, and onError passes the
			// error id in the second argument instead.
			json = new JSONObject().put("event", "registered");
			json.put("regid", regId);

			Log.v(TAG, "onRegistered: " + json.toString());
			PushToken.answerToken(regId, null);

		} catch (JSONException e) {
			// No message to the user is sent, JSON failed
			Log.e(TAG, "onRegistered: JSON exception");
		}
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered - regId: " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d(TAG, "onMessage - context: " + extras.toString());

		String message = intent.getStringExtra("message");

		previousMsg.add(message);
		createNotification(context, extras);
		sendGCMIntent(context, intent);

	}

	private void sendGCMIntent(Context ctx, Intent intent) {
		// The intent is kept for BaseE12.onResume, which forwards its extras to the web page. A
		// later message overwrites one that has not yet been delivered.
		BaseE12.intentResume = intent;
		ctx.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "onError - errorId: " + errorId);
		PushToken.answerToken(null, errorId);
	}

	public void createNotification(Context context, Bundle extras) {

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = getAppName(this);

		Random rand = new Random();
		// Ids fall in 0..99999, and a repeated id under the same app-label tag replaces the
		// earlier notification.
		int randomid = rand.nextInt(100000);
		String UUID = extras.getString("UUID");

		String data = extras.getString("XMLData");
		String category = extras.getString("category");

		Log.e("GCM", "UUID= " + UUID);
		Log.e("GCM", "XMLData= " + data);
		Log.e("GCM", "category= " + category);

		Intent notificationIntent = new Intent(this, BaseE12.class);
		notificationIntent.putExtra("notificationId", randomid);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("pushBundle", extras);
		// FLAG_ONE_SHOT lets the tap intent fire once. The accept and reject broadcasts share
		// randomid as request code but point at different receiver classes, so they remain
		// separate pending intents.
		PendingIntent contentIntent = PendingIntent.getActivity(this, randomid, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		Intent acceptReceiver = new Intent(this, AcceptNotification.class);
		acceptReceiver.putExtra("notID", randomid);

		// These extras supply the UUID and XMLData that AcceptNotification reads alongside notID.
		acceptReceiver.putExtras(extras);

		PendingIntent accept = PendingIntent.getBroadcast(this, randomid, acceptReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent rejectReceiver = new Intent(this, RejectNotification.class);
		rejectReceiver.putExtra("notID", randomid);

		acceptReceiver.putExtras(extras);

		rejectReceiver.putExtras(extras);

		PendingIntent reject = PendingIntent.getBroadcast(this, randomid, rejectReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder;

		String message = extras.getString("message");
		Log.e("GCMIntentService", "==== message : " + message);

		// Three layouts follow: approvals adds Accept and Reject actions, any other category shows
		// the message only, and a missing category also leaves the priority at its default.
		if (category != null) {
			if (category.equalsIgnoreCase("approvals")) {

				// Below Jelly Bean the notification comes from getNotification with no big-text
				// style. From Jelly Bean on, build is used and the message gets an expandable
				// big-text style.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

					mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setAutoCancel(true).setContentTitle("Base Project").setTicker(message).setPriority(Notification.PRIORITY_MAX).setContentText(message).addAction(R.drawable.ic_stat_navigation_check, "Accept", accept).addAction(R.drawable.ic_stat_content_clear, "Reject", reject).setContentIntent(contentIntent);

					mNotificationManager.notify(appName, randomid, mBuilder.getNotification());
				} else {

					mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setSmallIcon(R.drawable.icon);
					mBuilder.setContentTitle("Base Project");
					mBuilder.setPriority(Notification.PRIORITY_MAX);
					mBuilder.setAutoCancel(true);
					mBuilder.setTicker(message);
					mBuilder.addAction(R.drawable.ic_stat_navigation_check, "Accept", accept);
					mBuilder.addAction(R.drawable.ic_stat_content_clear, "Reject", reject);
					mBuilder.setContentText(message);
					mBuilder.setContentIntent(contentIntent);

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(message);
					mBuilder.setStyle(bigTextStyle);

					Notification noti = mBuilder.build();
					// Vibration and auto-cancel are ORed onto the built notification, keeping any
					// flags the builder already set.
					noti.defaults |= Notification.DEFAULT_VIBRATE;
					noti.flags |= Notification.FLAG_AUTO_CANCEL;

					mNotificationManager.notify(appName, randomid, noti);
				}

			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

					mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setAutoCancel(true).setContentTitle("Base Project").setTicker(message).setPriority(Notification.PRIORITY_MAX).setContentText(message).setContentIntent(contentIntent);
					mNotificationManager.notify(appName, randomid, mBuilder.getNotification());
				} else {
					mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setSmallIcon(R.drawable.icon);
					mBuilder.setContentTitle("Base Project");
					mBuilder.setPriority(Notification.PRIORITY_MAX);
					mBuilder.setAutoCancel(true);
					mBuilder.setTicker(message);
					mBuilder.setContentText(message);
					mBuilder.setContentIntent(contentIntent);

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(message);
					mBuilder.setStyle(bigTextStyle);

					Notification noti = mBuilder.build();
					noti.defaults |= Notification.DEFAULT_VIBRATE;
					noti.flags |= Notification.FLAG_AUTO_CANCEL;

					mNotificationManager.notify(appName, randomid, noti);
				}

			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setAutoCancel(true).setContentTitle("Base Project").setTicker(message).setContentText(message).setContentIntent(contentIntent);
				mNotificationManager.notify(appName, randomid, mBuilder.getNotification());

			} else {
				mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setContentTitle("Base Project");
				mBuilder.setAutoCancel(true);
				mBuilder.setTicker(message);
				mBuilder.setContentText(message);
				mBuilder.setContentIntent(contentIntent);

				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(message);
				mBuilder.setStyle(bigTextStyle);

				Notification noti = mBuilder.build();
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags |= Notification.FLAG_AUTO_CANCEL;

				mNotificationManager.notify(appName, randomid, noti);
			}
		}

		if (message != null) {
			mBuilder.setContentText(message);
		} else {
			mBuilder.setContentText("<missing message content>");
		}

		// msgcnt arrives as a string extra and is parsed as a decimal integer for setNumber.
		String msgcnt = extras.getString("msgcnt");
		if (msgcnt != null) {
			mBuilder.setNumber(Integer.parseInt(msgcnt));
		}
	}

	/**
	 * The label doubles as the notification tag, and AcceptNotification computes the same value to
	 * cancel by tag and id.
	 */
	private static String getAppName(Context context) {
		CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		return (String) appName;
	}

}
