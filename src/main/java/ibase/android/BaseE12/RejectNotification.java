/*
 * Handles a broadcast whose "XMLData" extra holds an XML payload: the payload's leaf elements are
 * copied into fields, and a status element either opens BaseE12 (status "error", case ignored) or
 * cancels the notification keyed by app label and notiID. After the first full parse, a
 * reject-update XML is built from those fields and posted on an AsyncTask to the SERVER_URL taken
 * from the payload. The server's reply goes back through the same parser. parsingComplete is
 * cleared before the first send, so the second pass only acts on its status element. The receiver,
 * the parser and the inner task all share these fields, so onReceive must fill them before the
 * task reads server_url, UUID and service.
 */
package ibase.android.BaseE12;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RejectNotification  extends BroadcastReceiver {

    String UUID,payload;
    private SendRejectedTrans mRejectedTask = null;
    /**
     * Each field starts out holding its own tag name. It changes only when a matching end tag is
     * seen, so an absent element leaves that name in the outgoing XML; with no REF_ID element,
     * ref_id stays "REF_ID".
     */
    private String objname = "OBJ_NAME", ref_ser = "REF_SER", ref_id = "REF_ID", line_no = "LINE_NO", user_id = "USER_ID", server_url="SERVER_URL", site_code="SITE_CODE", status="status";
    /**
     * Defaults to 0 when the intent has no "notID" extra. Together with appName it identifies the
     * notification to cancel.
     */
    int notiID;
    String appName;
    private XmlPullParserFactory xmlFactoryObject;
    Context mContext;
    private HTTPURLConnection service;
    private String urlString = null;
    /**
     * True means no update has been sent for this receiver instance yet. It is volatile because
     * the task reads and writes shared fields across threads.
     */
    public volatile boolean parsingComplete = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh connection helper is made for each broadcast. The background task later uses it
        // through the outer instance.
        service = new HTTPURLConnection();
        mContext=context;
        notiID = intent.getIntExtra("notID", 0);
        appName= getAppName(context);
        try {
            payload = intent.getStringExtra("XMLData");
            UUID = intent.getStringExtra("UUID");
            Log.e("Accept", "UUID= " + UUID);
            Log.e("Accept", "data= " + payload);

            Log.e("AcceptNotification", "transaction = " + payload);

            // The payload is encoded as UTF-8 bytes. Passing a null encoding to setInput lets the
            // parser detect it.
            InputStream stream = new ByteArrayInputStream(payload.getBytes(Charset.forName("UTF-8")));
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

            // With namespaces off, getName returns the tag exactly as written, which is what the
            // string cases below compare against.
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(stream, null);

            parseXMLAndStoreIt(myparser);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
    /**
     * The method walks the pull events and remembers the most recent TEXT. On each END_TAG it
     * stores that text in the field named by the tag. For example, <REF_ID>42</REF_ID> gives TEXT
     * "42" and then END_TAG "REF_ID", so ref_id becomes "42".
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        try {
            String text = null;
            int event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events, but switch(name) only runs inside END_TAG,
                // where a name is always present.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.START_TAG:

                        break;
                    case XmlPullParser.END_TAG:
                        // Tag matching is exact and case-sensitive; only "status" is lowercase.
                        switch (name) {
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
                                status=text;
                                Log.e("XML", "data= " + status);

                                if(status.equalsIgnoreCase("error")){
                                    // Starting an activity from a receiver context needs
                                    // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP together with SINGLE_TOP
                                    // brings back an existing BaseE12 instead of stacking a new
                                    // one.
                                    Intent notificationIntent = new Intent(mContext.getApplicationContext(), BaseE12.class);
                                    notificationIntent.putExtra("notificationId", 0); //use a constant in place of 0 here
                                    notificationIntent.putExtra("pushBundle", payload);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mContext.startActivity(notificationIntent);
                                }
                                else {
                                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The notification is cancelled by the same tag and id pair it
                                    // was posted with; a different appName or notiID would leave
                                    // it showing.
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
            // The flag is cleared before the task starts, so when the reply is re-parsed it stops
            // at the return above and no second update is sent.
            parsingComplete = false;
            // Builds a single Detail element from the captured values, with a fixed remark in
            // CDATA and status R.
            String xmlstring = "<Root><Detail><obj_name>" + objname + "</obj_name><ref_ser>" + ref_ser + "</ref_ser><ref_id>" + ref_id + "</ref_id><line_no>" + line_no + "</line_no><user_id>" + user_id + "</user_id><Remarks><![CDATA[update status - reject]]></Remarks><status>R</status><site_code>" + site_code + "</site_code></Detail></Root>";
            mRejectedTask = new SendRejectedTrans(xmlstring, UUID);
            // From API 11 on, plain execute runs tasks one at a time, so the thread pool executor
            // is used to run in parallel. The three null Void arguments are never read by
            // doInBackground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mRejectedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        (Void) null, (Void) null, (Void) null);
            else
                mRejectedTask.execute();
        }
        catch(Exception e){
            // Any failure in parsing, in building the XML, or in starting the task ends processing
            // here with only a stack trace.
            e.printStackTrace();
        }
    }
    private static String getAppName(Context context) {
        // The application label, as a String, is the notification tag used with notiID.
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
    /**
     * Being an inner class gives the task access to the receiver's server_url, service,
     * xmlFactoryObject and parseXMLAndStoreIt.
     */
    public class SendRejectedTrans extends AsyncTask<Void, Void, String> {
        private final String mXMLSTRING;

        String response = null;
        HashMap<String, String> postcredentials;
        private final String mUUID;

        public SendRejectedTrans(String xmlstring, String uuid) {
            mXMLSTRING = xmlstring;
            mUUID = uuid;
        }


        @Override
        protected String doInBackground(Void... params) {
            // Form fields sent with the request: action code "2", the reject XML, the push UUID
            // and data format "XML".
            postcredentials = new HashMap<String, String>();
            postcredentials.put("ACTION_CODE", "2");
            postcredentials.put("XML_STRING", mXMLSTRING);
            postcredentials.put("UUID", mUUID);
            postcredentials.put("DATA_FORMAT", "XML");

            // server_url comes from the payload's SERVER_URL element; if that element is missing,
            // the path begins with the literal "SERVER_URL".
            String path = RejectNotification.this.server_url + "/ibase/rest/E12ExtService/updateSignStatus";
            // Whatever ServerData returns becomes the task result and is handed to onPostExecute
            // on the main thread.
            response = service.ServerData(path, postcredentials);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Drops the finished task's reference on the main thread.
            mRejectedTask = null;

            Log.e("XML_STRING", "" + response);


            try {
                // The reply is parsed as XML by the same method. With parsingComplete already
                // false, only its status element has an effect: it either opens BaseE12 or cancels
                // the notification.
                InputStream stream = new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")));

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
