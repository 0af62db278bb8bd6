package com.renvovia.plugins.syncData;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runnable handed to Cordova's thread pool. Only "autoDownloadData" does anything; the callback
 * gets its outcome.
 */
public class ScheduleSyncLogic implements Runnable{
	
	private Context context;
	private CallbackContext callback;
	private String action;
	private JSONArray data;
	private boolean result = false;
	private String resultSuccess ="";
	private static Timer timer;
	
	public ScheduleSyncLogic(Context context,final String action,final JSONArray data,final CallbackContext callback) {
		this.action = action;
		this.data = data;
		this.context =context;
		this.callback = callback;
	}
	public void run() {  
		System.out.println("in run method ScheduleSyncLogic......action"+action);
		if ("autoDownloadData".equals(action)) {
			try {
				System.out.println("In run() method autoDownloadData...");
				autoDownloadData();
 			    result = true;
			    resultSuccess ="true";
 			} catch (Exception e) {
				result = false;
			}
		}
		if (result)
			callback.success(resultSuccess);
		else
			callback.error("Invalid action");
	}
	
	/**
	 * Each call starts a new Timer in place of the last one's. With fixed-rate scheduling the task
	 * fires at 1 s, 6 s, 11 s… after the call, and late runs are caught up.
	 */
	public void autoDownloadData(){
		int delay = 1000; // delay for 1 sec.
        int period = 5000; // repeat every 5 sec.
        if (timer != null)
            timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() 
        {
            public void run() 
            { 
            	System.out.println("In autoDownloadData helloooo!!!!!!!!!!!!!!");
            }
        }, delay, period);
	}
}
