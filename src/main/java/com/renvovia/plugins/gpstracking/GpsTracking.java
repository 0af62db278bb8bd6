/*
 * Answers Cordova calls about location on the device. It reports whether a provider is on, returns
 * the current position and the stored rows as XML, deletes rows, and shows dialogs that ask the
 * user to turn location on. getLocation is the shared step: it reads which providers are on, sets
 * isGpsOn, registers this plugin for updates and copies the last known fix into the latitude,
 * longitude and altitude fields, which onLocationChanged also updates. The provider callbacks read
 * isGpsOn and gpsEnforcedVal to show or cancel the blocking dialog.
 */
package com.renvovia.plugins.gpstracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova plugin that gives JavaScript the GPS status, the current position and the stored
 * position rows. Each action sets result and resultSuccess, and the reply at the end of execute is
 * built from them; enableGeoFencing leaves its reply to SchedulerLogic.
 */
public class GpsTracking extends CordovaPlugin implements LocationListener, GpsStatus.Listener {


    /**
     * Cleared at the start of each execute call, so an action that sets neither one replies with
     * an error.
     */
    private boolean result = false;
    private String resultSuccess = "";
    /**
     * This holds a cursor only between the query and the close inside getGeoFenceRecords.
     */
    Cursor cursor;
    private ConstantClass constant;
    /**
     * True from when onProviderDisabled shows the dialog until onProviderEnabled cancels it.
     */
    private boolean isDialogOpen = false;
    
    private Context getApplicationContext() {
    	// Resolved through the Cordova activity on each call, so ConstantClass and SchedulerLogic
    	// get the application context rather than the activity.
    	return cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
    	
    	System.out.println("ANDREW action["+action+"]");
    	
    	// A new ConstantClass is made for each call, and the database itself is opened per
    	// operation.
    	constant = new ConstantClass(getApplicationContext());
    	result = false;
    	resultSuccess = "";
    
    	if (("getGeoFenceRecords").equals(action)) {
            try {
				// data.getString throws when an index is missing, so a call with fewer than two
				// arguments ends in the catch and an error reply.
				String userId = data.getString(0);
				String connectionId = data.getString(1);
				getGeoFenceRecords(userId, connectionId);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
        }
    	else if (("removeGeoFenceRecord").equals(action)) {
            try {
            	String removeKey = data.getString(0);
            	// The ids arrive as one comma-separated string, so "3,7" deletes rows 3 and 7, one
            	// after the other.
            	String[] idArray =  removeKey.split(",");
    			removeGeoFenceRecord(idArray);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
        }
        else if(("getCurrentLatLong").equals(action)){
        	try {
    			getCurrentLatLong();
    		} catch (Exception e) {
    			result = false;
    			e.printStackTrace();
    		}
        }
        else if (("enableGeoFencing").equals(action)) {
        	System.out.println("======1111===");
        	// SchedulerLogic answers this callback, from the pool thread.
        	cordova.getThreadPool().execute(new SchedulerLogic(getApplicationContext(),action,data,callbackContext));
        	System.out.println("======1111===");
			result = true;
			resultSuccess = "true";
			// Returning here skips the reply block below, so this callback gets only the answer
			// that SchedulerLogic sends.
			return result;
        }
        else if (("getGPSStatus").equals(action)) {
        	System.out.println("getGPSStatus getLocation called");
        	// getLocation sets isGpsOn, so the reply is "true" when either the GPS or the network
        	// provider is on, not only GPS.
        	getLocation();
            
    		
        	if (isGpsOn)	{
    			resultSuccess = "true";
        	}
              else	{
            	  resultSuccess = "false";
              }
        	result = true;
    	}
        else if (("showSettingsAlert").equals(action)) {
        	System.out.println("Called showSettingsAlert method.....!!");
        	// This action replies "true" without building or showing a dialog.
        	result = true;
        	resultSuccess = "true";
        }
        else if (("setGPSEnforcedVal").equals(action)) {
        	System.out.println("Called showSettingsAlert method.....data["+data+"]");
        	try {
				// Only "1", in any letter case, turns on the dialog in onProviderDisabled; any
				// other value leaves it off.
				setGpsEnforcedVal(data.getString(0));
				System.out.println("In setGPSEnforcedVal gpsEnforcedVal["+getGpsEnforcedVal()+"]");
				result = true;
				resultSuccess = "true";
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
        }
        else if (("showGPSSettings").equals(action)) {
        	try {
        		// The reply goes out right after the dialog is shown, before the user presses its
        		// button.
        		showGPSSettings(data.getString(0));
        		result = true;
        		resultSuccess = "true";
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
        	
        }
        
        if (result) {
            callbackContext.success(resultSuccess);
        } 
        else {
            callbackContext.error("Invalid action");
        }
		return result;
    }
    /**
     * Each id opens and closes the database on its own. If one delete throws, the earlier deletes
     * stay done and the call replies with an error.
     */
    private void removeGeoFenceRecord(String[] removeId) {
    	try {
    	for (int i = 0; i < removeId.length; i++) {
    		constant.DeleteRowGPS(removeId[i]);
		}
			result = true;
			resultSuccess = "true";
		} catch (Exception e) {
			result = false;
		}
	}

	/**
	 * The XML always holds one GEOPOSITION element. With no provider on that element is empty, as
	 * in <ROOT><GEOPOSITIONS><GEOPOSITION></GEOPOSITION></GEOPOSITIONS></ROOT>, and the call still
	 * succeeds.
	 */
	public void getCurrentLatLong()	{
    	System.out.println("In GpsTracking 159 getCurrentLatLong");
		try {
				StringBuffer valueXmlString = new StringBuffer();
				valueXmlString.append("<ROOT>").append("<GEOPOSITIONS>");
				valueXmlString.append("<GEOPOSITION>");
					 getLocation();
					 // With a provider on but no fix ever received, the fields keep their earlier
					 // values, 0.0 before the first fix, so the XML can show 0.0 coordinates.
					 if (isGpsOn) {
						 valueXmlString.append("<LONGITUDE>").append("<![CDATA["+this.longitude+"]]>").append("</LONGITUDE>\r\n");
						 valueXmlString.append("<LATITUDE>").append("<![CDATA["+this.latitude+"]]>").append("</LATITUDE>\r\n");
						 valueXmlString.append("<ALTITUDE>").append("<![CDATA["+this.altitude+"]]>").append("</ALTITUDE>\r\n");
						 
						 System.out.println("In GpsTracking this.latitude["+this.latitude +"] this.longitude["+this.longitude+"] this.altitude["+this.altitude+"]");
					 } 
					 else {
						 System.out.println("showSettingsAlert called......!!!");
				        }

				valueXmlString.append("</GEOPOSITION>");
				valueXmlString.append("</GEOPOSITIONS>").append("</ROOT>");
				
				result = true;
				resultSuccess = valueXmlString.toString();
			} catch (Exception e) {
				result = false;
			}
    }

    /**
     * Builds one GEOPOSITION per row, each carrying the row's _id so the page can pass it back to
     * removeGeoFenceRecord.
     */
    private void getGeoFenceRecords(String userId, String serverId){
		cursor = constant.getGPSDetails(userId, serverId);
		StringBuffer valueXmlString = new StringBuffer();
		valueXmlString.append("<ROOT>").append("<GEOPOSITIONS>");
		
		// No matching rows counts as failure, so the caller gets the "Invalid action" error rather
		// than an empty ROOT.
		if (cursor.getCount() > 0) {
    	// This relies on getGPSDetails having moved to the first row; the moveToNext at the end of
    	// each pass walks the rest.
    	for (int i = 0; i < cursor.getCount(); i++) {
    		String row_id = cursor.getString(cursor.getColumnIndex("_id"));
			String lattitude = cursor.getString(cursor.getColumnIndex("lattiude"));
		   	String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
		    String altitude = cursor.getString(cursor.getColumnIndex("altitude"));
		    String datetime = cursor.getString(cursor.getColumnIndex("date_time"));
		    String user_Id = cursor.getString(cursor.getColumnIndex("userId"));
		    String server_id = cursor.getString(cursor.getColumnIndex("serverId"));
		    valueXmlString.append("<GEOPOSITION>");
		    valueXmlString.append("<ID>").append("<![CDATA["+row_id+"]]>").append("</ID>\r\n");
		    valueXmlString.append("<LONGITUDE>").append("<![CDATA["+longitude+"]]>").append("</LONGITUDE>\r\n");
			valueXmlString.append("<LATITUDE>").append("<![CDATA["+lattitude+"]]>").append("</LATITUDE>\r\n");
			valueXmlString.append("<ALTITUDE>").append("<![CDATA["+altitude+"]]>").append("</ALTITUDE>\r\n");
			valueXmlString.append("<DATE_TIME>").append("<![CDATA["+datetime+"]]>").append("</DATE_TIME>\r\n");
			valueXmlString.append("<USER_ID>").append("<![CDATA["+user_Id+"]]>").append("</USER_ID>\r\n");
			valueXmlString.append("<SERVER_ID>").append("<![CDATA["+server_id+"]]>").append("</SERVER_ID>\r\n");
			valueXmlString.append("</GEOPOSITION>");
			cursor.moveToNext();
			}
	    	
			valueXmlString.append("</GEOPOSITIONS>").append("</ROOT>");
			result = true;
			resultSuccess = valueXmlString.toString();
    	} 
		else {
			result = false;
    	}
		// Both paths reach here, so the cursor and then the database are closed whatever the count
		// was.
		cursor.close();
		constant.close();
	}
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 500;

    protected LocationManager locationManager;

    /**
     * Each getLocation call refreshes these flags, and they record which providers are switched
     * on, not whether a fix exists.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGpsOn;

    double latitude; // latitude
    double longitude; // longitude
    double altitude;
    /**
     * Empty until setGPSEnforcedVal runs, which counts as enforcement off.
     */
    String gpsEnforcedVal = "";

    Location location; // location
    private  Dialog dialog;
    @Override
    public void onLocationChanged(Location location) {
    	latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();

    }

    @Override
    public void onProviderDisabled(String provider) {
  	  // Called for whichever provider is turned off. When enforcement is on and neither provider
  	  // is left on, the dialog is built once and then shown.
  	  getLocation();
  	  if("1".equalsIgnoreCase(gpsEnforcedVal))
  	  {
  	   if(!isGpsOn) {
  		   System.out.println("Cancelling Dialog...isDialogOpen ["+isDialogOpen+"]");
  		    showSettingsAlert();
  		   isDialogOpen =true;
  		   // dialog is not null here, because showSettingsAlert runs just before and builds it on
  		   // first use.
  		   dialog.show();
           }
  	  }
    }


	@Override
    public void onProviderEnabled(String provider) {
        try {
        	System.out.println("Cancelling Dialog...isDialogOpen ["+isDialogOpen+"]");
        	getLocation();
        	// Only a dialog shown by onProviderDisabled is cancelled, and enabling either provider
        	// cancels it even if the other stays off.
        	if(isDialogOpen) {
        		
			        			System.out.println("Cancelling Dialog...inner");
			        			 isDialogOpen =false;
			        		     dialog.cancel();
        			        
        			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the try, so it holds even when getLocation or the cancel threw.
        isGpsOn =true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	System.out.println("gps status onStatusChanged 307: "+status);
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null){
            // This removes this plugin as the listener for every provider that getLocation
            // registered it with.
            locationManager.removeUpdates(GpsTracking.this);
        }
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // When the last getLocation call kept a fix, the field is refreshed from it; otherwise the
        // stored field is returned, 0.0 until something sets it.
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to get Altitude
     * */
    public double getAltitude(){
        if(location != null){
            altitude = location.getAltitude();
        }

        // return altitude
        return altitude;
    }

    /**
     * Function to create the non-cancelable "enable GPS" dialog
     * */
    public void showSettingsAlert(){
    	// The dialog is built only once and reused, so every later onProviderDisabled shows the
    	// same one. setCancelable(false) keeps the back button from dismissing it, leaving
    	// onProviderEnabled's cancel as the way to close it.
    	if(dialog== null) {
    		System.out.println("Creating Dialog... ");
    	dialog = new Dialog(cordova.getActivity());
	    	dialog.setCancelable(false);
	    	dialog.setTitle("Please Enable GPS !");
	    	// This borrows a platform layout that contains an android.R.id.text1 TextView, which
	    	// the next lines fill.
	    	dialog.setContentView(android.R.layout.activity_list_item);
	        TextView text = (TextView) dialog.findViewById(android.R.id.text1);
		        text.setText("Device GPS is OFF - This app requires GPS location. \nPlease turn ON GPS.");
		        text.setPadding(10, 10, 10, 10);
    	}
    }
    
    @SuppressWarnings("deprecation")
	public Location getLocation() {
        try {
        	System.out.println("getlocation called..");
            locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            System.out.println("getlocation called.. isGPSEnabled ["+isGPSEnabled+"] isNetworkEnabled ["+isNetworkEnabled+"]");
            // A fix is taken only from a provider that is on now.
            location = null;
            // The network provider is tried first, and GPS only when the network gave no last
            // known fix; with both on and a network fix, the GPS provider gets no update request
            // here.
            if (isGPSEnabled || isNetworkEnabled) {
                isGpsOn = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Each call repeats this request, which keeps onLocationChanged refreshing the
                    // fields between calls to execute.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    System.out.println("getlocation called.. isGPSEnabled Network ..");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                        	 latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            altitude = location.getAltitude();
                            System.out.println(" setting location details .. this.latitude ["+latitude+"] this.longitude ["+longitude+"] this.altitude ["+altitude+"]");
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        System.out.println("getlocation called.. isGPSEnabled GPS Enabled ..");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                            	 latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                altitude = location.getAltitude();
                                 System.out.println(" setting location details .. this.latitude ["+latitude+"] this.longitude ["+longitude+"] this.altitude ["+altitude+"]");
                            }
                        }
                    }
                }

            }
            else {
                // This is the only place isGpsOn turns false, and the fields keep the last known
                // position.
                isGpsOn = false;
            }

        } catch ( Exception e) {
            e.printStackTrace();
        }

        // Returns null when no enabled provider has a last known fix, even though isGpsOn may be
        // true.
        return location;
    }
    
    
	@Override
	public void onGpsStatusChanged(int event) {
		System.out.println("gps status onGpsStatusChanged : "+event);
	}

	public String getGpsEnforcedVal() {
		return gpsEnforcedVal;
	}

	public void setGpsEnforcedVal(String gpsEnforcedVal) {
		this.gpsEnforcedVal = gpsEnforcedVal;
	}
    
    public void showGPSSettings (String data){
        System.out.println("Inside showSettingsAlert method.....!!");
            
                // A new dialog is built on each call, unlike the single reused dialog in
                // showSettingsAlert. Its only button, Settings, opens the system location settings
                // screen.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(cordova.getActivity());
                alertDialog.setTitle("GPS settings");
                alertDialog.setMessage("Device GPS is OFF - This app requires GPS location. \nPlease turn ON GPS.");
                alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog,int which) {
                	        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	        cordova.getActivity().startActivity(intent);
                	}
                });
                alertDialog.show();
              
    }
}
