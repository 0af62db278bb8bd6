/*
 * Runs the enableGeoFencing request off the Cordova thread: it stores the user and connection ids
 * in shared preferences, starts or stops GpsService, then sends the single reply to the JavaScript
 * callback. One instance is made per request, so result starts false each time and the reply
 * reflects only this run.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SchedulerLogic  implements Runnable{
	private String action;
	private JSONArray data;
	private Context context;
	private CallbackContext callback;
	private boolean result = false;
	 private String resultSuccess = "";
	public SchedulerLogic(Context context,String action, JSONArray data, CallbackContext callbackContext) {
		this.action = action;
		this.data = data;
		this.context = context;
		this.callback = callbackContext;
	}
	@Override
	public void run() {
		System.out.println("in run method......action"+action);
		// Any other action leaves result false and replies with the error.
		if (("enableGeoFencing").equals(action)) {
        	try {
        		// data: isOnGPService, userId, connectionId
        		String isOnGPService =null;String userId =null;String connectionId =null;
        		if(data.getString(0) ==null)
				isOnGPService= "false";
        		else
        			isOnGPService= data.getString(0);
        		 // getString throws when an index is missing, so fewer than three entries end in
        		 // the catch and an error reply.
        		 userId = data.getString(1);
        		 connectionId = data.getString(2);
        		System.out.println("isOnGPService["+isOnGPService+"] userId["+userId+"] connectionId["+connectionId+"]");
        		// The ids are stored only while neither preference exists; every call toggles the
        		// service.
        		if(GpsService.getSharedPrefrenceValue(context,"userId") ==null && GpsService.getSharedPrefrenceValue(context,"connectionId") ==null	){
        			Log.i("val", data.getString(0) +data.getString(1)+data.getString(2)+"helooooo");
        			// GpsService reads these keys for every row it stores, so the ids saved by the
        			// first request stay in use for later ones.
        			GpsService.setSharedPrefrenceValue(context, "userId", userId);
        			GpsService.setSharedPrefrenceValue(context, "connectionId", connectionId);
        		}
		   		enableGeoFencing(isOnGPService);
        }	catch (Exception e) {
				result = false;
				
			}
        }	
		if (result) {
            System.out.println("result is========="+resultSuccess);
			callback.success(resultSuccess);
        } 
        else {
        	System.out.println("error========");
            callback.error("Invalid action");
        }
		
	}
	 private void enableGeoFencing(String isOnGPService) {
         try {
        	 Intent gpsService = new Intent(context,GpsService.class);
        	 	// Only the exact string "true" starts the service, so "TRUE" or "false" both stop
        	 	// it.
        	 	if (isOnGPService.equals("true")) {
        	 	System.out.println(" ====== Starting GPS Service ======== ");
      				// Starting a service that is already running does not create a second one, so
      				// the running GpsService keeps its listener.
      				context.startService(gpsService);
        	 	}	
        	 	else {
        	 		context.stopService(gpsService);
        	 }
        	 	result = true;
        	 	resultSuccess = "true";
         }	catch (Exception e) {
	          e.printStackTrace();
	          result = false;
         }
	}
}
