/*
 * Keeps position rows in the gps_details table: GpsService inserts them, and GpsTracking lists
 * them by user and server id and deletes them by _id. Every value is passed in and stored as a
 * string, under the column names that DatabaseHelper defines.
 */
package com.renvovia.plugins.gpstracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each public method opens the writable database when it starts and closes it before it returns;
 * getGPSDetails leaves it open for its cursor, and the caller closes both.
 */
public class ConstantClass {
	
	private Context context;
	/**
	 * Only open sets this field, and close uses it as it stands, so calling close before any open
	 * fails on a null reference.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	public ConstantClass(Context context) {
	this.context = context;
	dbHelper = new DatabaseHelper(context);
	}
	
	 public void open() {
		database = dbHelper.getWritableDatabase();
	}
	public void close() {
		database.close();
	}
	public void gpsDetailsInsert(String lattitude ,String longitude ,String altitude ,String datetime,String user_id ,String server_id){
		
		System.out.println("before open db");
		open();
		System.out.println("after open db");
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.USER_ID, user_id);
		values.put(DatabaseHelper.LATTIUDE, lattitude);
		values.put(DatabaseHelper.LONGITUDE, longitude);
		values.put(DatabaseHelper.ALTITUDE, altitude);
		values.put(DatabaseHelper.DATE_TIME, datetime);
		values.put(DatabaseHelper.SERVER_ID, server_id);
		
		// insert returns the new _id, or -1 when the row could not be written; the value is only
		// printed.
		long insert=database.insert(DatabaseHelper.TABLE_GPS, null,values);
		System.out.print("inserting done....."+insert);
		close();
	}
	
	public Cursor getGPSDetails (String user_id, String serverId){
		open();
		// Both ids must match, so a row with the same userId but another serverId is left out.
		Cursor cursor = database.query(false, DatabaseHelper.TABLE_GPS,null,DatabaseHelper.USER_ID + " = ? and "+DatabaseHelper.SERVER_ID+" = ? ",new String[]{user_id,serverId},null, null,null, null);
		// This puts the cursor on row 0, so GpsTracking can read the first row before its first
		// moveToNext; on an empty result the count is 0.
		cursor.moveToFirst();
		 int counter=cursor.getCount();
		 System.out.println("counter...."+counter);
		return cursor;
	}

	public void DeleteRowGPS(String id){
		open();
		// Rows match on the autoincrement _id key, and the method returns the number of rows
		// deleted; an id with no row deletes 0 rows.
		long delGps=database.delete(DatabaseHelper.TABLE_GPS, DatabaseHelper.COULMN_ID + " = ? ",new String[]{id});
		System.out.println("deleting..."+delGps);
		close();
	}
}
