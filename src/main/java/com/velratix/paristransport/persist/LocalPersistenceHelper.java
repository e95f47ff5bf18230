/*
 * Defines the SQLite schema that LocalDataSource uses: a point table keyed by an autoincrement
 * _id, and a line table linking a global id to each of its line numbers. SQLiteOpenHelper calls
 * onCreate when the database file is new and onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.velratix.paristransport.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalPersistenceHelper extends SQLiteOpenHelper {

	public static final String TABLE_POINTS = "transportation_points";
	public static final String TABLE_POINTS_TO_LINES = "transportation_points_to_lines";

	public static final String COL_ID = "_id";
	public static final String COL_GLOBALID = "global_id";
	public static final String COL_NAME = "name";
	public static final String COL_TECHNAME = "techname";
	public static final String COL_LAT = "lat";
	public static final String COL_LON = "lon";
	public static final String COL_DATATYPE = "datatype";
	public static final String COL_LINENUMBER = "linenumber";

	private static final String DATABASE_FILENAME = "network.db";
	/**
	 * Raising this value makes onUpgrade drop and rebuild both tables on existing installs,
	 * discarding all stored points and lines.
	 */
	private static final int DATABASE_VERSION = 2;
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_POINTS + "(" + COL_ID + " integer primary key autoincrement, " + COL_GLOBALID + " integer not null, " + COL_NAME + " text not null, " + COL_TECHNAME + " text, " + COL_LAT + " double not null, "
			+ COL_LON + " double not null, " + COL_DATATYPE + " integer not null);";

	/**
	 * The composite key lets a point have many lines, but stores each global id and line pair only
	 * once.
	 */
	private static final String DATABASE_CREATE_LINES = "create table " + TABLE_POINTS_TO_LINES + "(" + COL_GLOBALID + " integer not null, " + COL_LINENUMBER + " integer not null, PRIMARY KEY(" + COL_GLOBALID + "," + COL_LINENUMBER + "));";

	public LocalPersistenceHelper(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE_LINES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LocalPersistenceHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS_TO_LINES);
		// Recreates the tables empty, with the same statements a new database uses.
		onCreate(db);
	}

}
