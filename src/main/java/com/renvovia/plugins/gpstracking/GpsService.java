/*
 * Runs as a started service that listens for network location fixes and saves each one as a
 * database row. A fix reaches MyLocationListener, which copies it into the shared latitude,
 * longitude and altitude fields and starts a StoreFixTask. That task reads those fields on a
 * worker thread and adds the user and connection ids kept in shared preferences. It then inserts
 * the row through ConstantClass and records the latest latitude and longitude in the same
 * preferences. onDestroy stops the updates that onCreate requested.
 */
package com.renvovia.plugins.gpstracking;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

public class GpsService extends Service {
	private LocationListener locationListener;
	private LocationManager locationManager;
	private double altitude;
	private double latitude;
	private double longitude;
	private LatLng startLatLng;
	public ConstantClass constant;
	Context context;
 	Timer timer;

	@Override
	public void onCreate() {
System.out.println("In GpsService onCreate method..");
		constant = new ConstantClass(getApplicationContext());
		
		try
		{
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		// This asks for network fixes at least 5000 ms and 200 m apart. If the call throws, the
		// catch only zeroes the position, so no fix arrives and no row is written.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 200.0f, locationListener);
		}catch (Exception e) {
			longitude = 0;
			latitude = 0;
		}
	}
	 /**
	  * A new instance is made for each fix, because an AsyncTask can be executed only once.
	  */
	 public class StoreFixTask extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;
		 
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
			    }
			    @Override
			    protected String doInBackground(String... arg0) {
			    	System.out.println("In GpsService doInBackground method..");
			    	String result = "";
				   	 constant = new ConstantClass(getApplicationContext());
				   
					try
					{
						 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						 // The stored time is when this task runs, in the device's default time
						 // zone, not the time the fix was taken.
						 String datewithtime = df.format(Calendar.getInstance().getTime());
	                    
	                    Location location = null;
	                    // No fix received yet: fall back to the last known network location
	                    if(longitude==0){
	                      LocationManager  mllocManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	                      // When the network provider has no last known location this returns
	                      // null, the next line throws, and the catch below ends the task with no
	                      // row written.
	                      location = mllocManager.getLastKnownLocation("network");
	                      
	                      longitude = location.getLongitude();
	                      latitude = location.getLatitude();
	                      altitude = location.getAltitude();
	                    }
						
						// String concatenation turns each double into text, so 12.5 is stored as
						// "12.5".
						String strlatitude = "" +latitude;
						String strlongitude = "" +longitude;
						String straltitude = "" +altitude;
						// An id missing from preferences is stored as an empty string rather than
						// null.
						String user_id="";String connectionId="";
						if(getSharedPrefrenceValue(getApplicationContext(),"userId")!=null)
							user_id = getSharedPrefrenceValue(getApplicationContext(),"userId");
						if(getSharedPrefrenceValue(getApplicationContext(),"connectionId")!=null)
							connectionId = getSharedPrefrenceValue(getApplicationContext(),"connectionId");
							constant.gpsDetailsInsert(strlatitude, strlongitude, straltitude,datewithtime,user_id,connectionId);
							// These preferences are written only after the insert returns, and
							// they stay unchanged when anything above throws.
							setSharedPrefrenceValue(getApplicationContext(), "latitude", strlatitude);
							setSharedPrefrenceValue(getApplicationContext(), "longitude", strlongitude);
					}catch (Exception e) {
						e.printStackTrace();
					}
			    	    return result;
		    }
		    @Override
		    protected void onPostExecute(String result) 
		    {	
		    }	
	 }
	
	@Override
	public void onDestroy() {
		// This guards the case where onCreate failed before creating the listener; removing the
		// updates stops the fixes, and with them any new rows.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start and stop this service, not bind to it.
		return null;
	}
	@SuppressWarnings("deprecation")
	private class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			// StoreFixTask reads these fields later on its own thread, so the row it stores holds
			// whatever values they have when the task runs.
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			altitude = location.getAltitude();
			startLatLng = new LatLng(latitude, longitude);
			try{
			 new StoreFixTask().execute();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		@Override
		public void onProviderDisabled(String arg0) 
		{
			
		}
		@Override
		public void onProviderEnabled(String provider) 
		{
			
		}
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) 
		{
			
		}
	}
	
	  public static void setSharedPrefrenceValue(Object objCurrentClassReference,String strKey,String strValue){
	    	// The argument must be a ContextWrapper, such as the application context, or the cast
	    	// throws. Both helpers use the private BaseMobilePref file, so GpsService and
	    	// SchedulerLogic share these keys.
	    	SharedPreferences sharedPreferencesForStoringData = ((ContextWrapper) objCurrentClassReference).getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor sharedPrefencesEditor = sharedPreferencesForStoringData.edit();
	    	sharedPrefencesEditor.putString(strKey, strValue);
	    	// commit writes synchronously, so the value is saved before the caller goes on.
	    	sharedPrefencesEditor.commit();
	    }
	    public static String getSharedPrefrenceValue(Object objCurrentClassReference,String key){
	    	SharedPreferences localAppSharedPrefs = ((ContextWrapper) objCurrentClassReference).getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
	    	// Returns null for a key that was never set, and callers test for null to tell "not
	    	// stored" apart from a stored value.
	    	String strValue = localAppSharedPrefs.getString(key, null);
	    	return strValue;
	    }
}
