/*
 * Handles the Accept action of an approval notification. The broadcast carries the push's XML and
 * UUID, which are parsed into the reference fields, wrapped into an approval update and posted to
 * the server on a background task. parseXMLAndStoreIt runs twice: first on the push XML, then from
 * onPostExecute on the server's reply. parsingComplete lets only the first pass send, while both
 * passes act on a status element. A status of error reopens the main activity with the payload;
 * any other status cancels the notification by the tag and id that created it.
 */
package ibase.android.BaseE12;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AcceptNotification extends BroadcastReceiver {
	private SendAcceptedTrans mAcceptedTask = null;
	String UUID, payload;
	private HTTPURLConnection service;
	private XmlPullParserFactory xmlFactoryObject;
	Context mContext;
	int notiID;
	String appName;

	/**
	 * Each of these fields keeps its initial string unless the parsed XML has a matching element,
	 * and that initial text is then sent as it stands.
	 */
	private String objname = "OBJ_NAME";
	private String ref_ser = "REF_SER";
	private String ref_id = "REF_ID";
	private String line_no = "LINE_NO";
	private String user_id = "USER_ID";

	private String server_url = "SERVER_URL";
	private String site_code = "SITE_CODE";
	/**
	 * Starts true so the first parse sends the update, and the first parse clears it so the
	 * reply's parse stops once status has been handled.
	 */
	public volatile boolean parsingComplete = true;
	private String status = "status";

	@Override
	public void onReceive(Context context, Intent intent) {
		service = new HTTPURLConnection();
		mContext = context;
		// notID and the app-label tag match the id and tag under which GCMIntentService posted the
		// notification, so the cancel below removes that one entry.
		notiID = intent.getIntExtra("notID", 0);
		appName = getAppName(context);
		try {
			payload = intent.getStringExtra("XMLData");
			UUID =intent.getStringExtra("UUID");
			Log.e("Accept", "UUID= "+UUID);
			Log.e("Accept", "data= "+payload);

			Log.e("AcceptNotification", "transaction = " + payload);
			// Without XMLData nothing is parsed and nothing is sent.
			if(payload!=null)
			{
			InputStream stream = new ByteArrayInputStream(payload.getBytes(Charset.forName("UTF-8")));
			this.xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser myparser = xmlFactoryObject.newPullParser();
			myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			myparser.setInput(stream, null);
			parseXMLAndStoreIt(myparser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	public void parseXMLAndStoreIt(XmlPullParser myParser) {
		int event;
		// Holds the latest TEXT event, and each END_TAG stores it, so an element with no text of
		// its own takes whatever text came before it, including whitespace between tags.
		String text = null;
		try {
			event = myParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String n = myParser.getName();

				switch (event) {
				case XmlPullParser.START_TAG:

					break;
				case XmlPullParser.TEXT:
					text = myParser.getText();
					break;

				case XmlPullParser.END_TAG:
					// The string switch is reached only on END_TAG, where the parser reports an
					// element name.
					switch (n) {

					case "OBJ_NAME":
						objname = text;
						Log.e("XML", "data= " + objname);
						break;

					case "REF_SER":
						ref_ser = text;
						Log.e("XML", "data= " + ref_ser);
						break;

					case "REF_ID":
						ref_id = text;
						Log.e("XML", "data= " + ref_id);
						break;

					case "LINE_NO":
						line_no = text;
						Log.e("XML", "data= " + line_no);
						break;

					case "USER_ID":
						user_id = text;
						Log.e("XML", "data= " + user_id);
						break;

					case "SERVER_URL":
						server_url = text;
						Log.e("XML", "data= " + server_url);
						break;

					case "SITE_CODE":
						site_code = text;
						Log.e("XML", "data= " + site_code);
						break;

					case "status":
						status = text;
						Log.e("XML", "data= " + status);
						// An error status relaunches BaseE12 with the raw push XML as pushBundle.
						// NEW_TASK is set because the start comes from a receiver's context rather
						// than an activity.
						if(status.equalsIgnoreCase("error"))
						{
							Intent notificationIntent = new Intent(mContext.getApplicationContext(), BaseE12.class);
							notificationIntent.putExtra("notificationId", 0);
							notificationIntent.putExtra("pushBundle", payload);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(notificationIntent);
						}
						else
						{
							NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(appName, notiID);
						}
						break;

					}
					break;
				}
				event = myParser.next();
			}
			// The push's XML sends the update once; the server's answer is read for its status alone.
			if (!parsingComplete) return;
			parsingComplete = false;

			// Every parsed value goes through xmlText, so an obj_name of a&b is sent as a&amp;b.
			// The remarks and the status S are fixed.
			String XML_STRING="<Root><Detail><obj_name>"+xmlText(objname)+"</obj_name>"
					+"<ref_ser>"+xmlText(ref_ser)+"</ref_ser>"
					+"<ref_id>"+xmlText(ref_id)+"</ref_id>"
					+"<line_no>"+xmlText(line_no)+"</line_no>"
					+"<user_id>"+xmlText(user_id)+"</user_id>"
					+"<Remarks><![CDATA[update status - approve]]></Remarks>"
					+"<status>S</status>"
					+"<site_code>"+xmlText(site_code)+"</site_code>"
					+"</Detail></Root>";

			mAcceptedTask = new SendAcceptedTrans(XML_STRING,UUID);
			// From API 11 on, plain execute runs tasks one at a time, so the thread pool executor
			// lets this post run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAcceptedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[] { null, null, null });	
			} else {
				mAcceptedTask.execute();	
			}		

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static String getAppName(Context context) {
		CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		return (String) appName;
	}

	/**
	 * String.valueOf turns a null value into the text null before htmlEncode escapes markup
	 * characters.
	 */
	private static String xmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Posts the update form and feeds the reply back into parseXMLAndStoreIt. It reads the outer
	 * server_url and service, so it must be created after the first parse has filled server_url.
	 */
	public class SendAcceptedTrans extends AsyncTask<Void, Void, String> {
		private final String mXMLSTRING;
		private final String mUUID;

		HashMap<String, String> postcredentials;
		String response = null;

		public SendAcceptedTrans(String payload,String UUID) {
			mXMLSTRING = payload;
			mUUID =UUID;
		}

		@Override
		protected String doInBackground(Void... params1) 
		{
			postcredentials = new HashMap<String, String>();
			postcredentials.put("ACTION_CODE","1");
			postcredentials.put("XML_STRING",mXMLSTRING);
			postcredentials.put("UUID",mUUID);	
			postcredentials.put("DATA_FORMAT","XML");

			// The endpoint path is appended to server_url as parsed from the push XML.
			String path =server_url+"/ibase/rest/E12ExtService/updateSignStatus";
			response = service.ServerData(path, postcredentials);
			return response;		
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the field drops the outer reference to the finished task. The reply is then
			// parsed on the main thread, where its status element decides between relaunching the
			// activity and cancelling the notification.
			mAcceptedTask = null;
			Log.e("XML_STRING", ""+result);

			try {
				InputStream stream = new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8")));
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser myparser = xmlFactoryObject.newPullParser();
				myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				myparser.setInput(stream, null);
				parseXMLAndStoreIt(myparser);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}

	}
}
