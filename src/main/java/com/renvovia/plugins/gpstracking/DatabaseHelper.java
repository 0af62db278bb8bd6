/*
 * Creates and versions the SQLite database, which holds one table of position rows; every column
 * is stored as text next to an autoincrement _id key.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	 /** Records table items */
	public static final String TABLE_GPS = "gps_details";
	
	/**
	 * These names must match the column names written in GPS_CREATION. GpsTracking also reads
	 * columns by the same literal strings, so renaming one means changing all three places.
	 */
	public static final String COULMN_ID = "_id";
	
	public static final String ID = "id";
	
	public static final String LATTIUDE = "lattiude";
	
	public static final String LONGITUDE = "longitude";
	
	public static final String ALTITUDE = "altitude";
	
	public static final String DATE_TIME = "date_time";
	
	public static final String SERVER_ID = "serverId";
	
	public static final String USER_ID = "userId";
	
		private String GPS_CREATION="Create table gps_details ( _id integer primary key autoincrement ,userId text ," +
		"serverId text ,lattiude text ,longitude text ,altitude text ,date_time text);";
		
		public DatabaseHelper(Context context) {
			// The version number here decides when onUpgrade runs, and raising it drops the table
			// along with every stored row.
			super(context, "E12MobileDatabase", null, 1);
			}
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL(GPS_CREATION);
				
				System.out.println("creating...db");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_GPS);
				onCreate(db);
			}
}
