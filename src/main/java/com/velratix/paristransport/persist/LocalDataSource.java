/*
 * Stores transportation points and their line numbers in two SQLite tables, and reads them back as
 * TransportationPoint objects with the matching SpecializedData subtype. open must run before any
 * other call, because every query goes through the database handle it sets. Public reads and
 * writes lock on this instance, and the private helpers only run inside those locks. The numeric
 * data type (0 none, 1 metro, 2 velib, 3 autolib, 4 bus) connects the query filter, the stored
 * column and the object rebuilt on read.
 */
package com.velratix.paristransport.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velratix.paristransport.transportationpoint.AutolibData;
import com.velratix.paristransport.transportationpoint.BusStopData;
import com.velratix.paristransport.transportationpoint.MetroStationData;
import com.velratix.paristransport.transportationpoint.SpecializedData;
import com.velratix.paristransport.transportationpoint.TransportationPoint;
import com.velratix.paristransport.transportationpoint.VelibData;

import java.util.ArrayList;
import java.util.List;

public class LocalDataSource {

	// Database fields
	private SQLiteDatabase mDb;
	private LocalPersistenceHelper dbHelper;
	/**
	 * The column order fixes the cursor indexes used in cursorToTransportationPoint: global id at
	 * 1 through data type at 6, while the _id at index 0 is not read.
	 */
	private String[] allColumns = { LocalPersistenceHelper.COL_ID, LocalPersistenceHelper.COL_GLOBALID, LocalPersistenceHelper.COL_NAME, LocalPersistenceHelper.COL_TECHNAME, LocalPersistenceHelper.COL_LAT, LocalPersistenceHelper.COL_LON, LocalPersistenceHelper.COL_DATATYPE };
	/**
	 * getLinesForTransportationPoint reads the line number from index 1 of this order.
	 */
	private String[] allLineColumns = { LocalPersistenceHelper.COL_GLOBALID, LocalPersistenceHelper.COL_LINENUMBER };

	public LocalDataSource(Context context) {
		dbHelper = new LocalPersistenceHelper(context);
	}

	/**
	 * Call this before any other method. getWritableDatabase has the helper create the tables on
	 * first use, or rebuild them after a version change.
	 */
	public void open() throws SQLException {
		mDb = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	/**
	 * The transaction is marked successful before it ends, so the writes made since
	 * beginTransaction are committed.
	 */
	public void endTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	/**
	 * The transaction ends without being marked successful, so SQLite rolls back the writes made
	 * since beginTransaction.
	 */
	public void abortTransaction() {
		mDb.endTransaction();
	}

	/**
	 * No constraint ties the line table to the point table, so each table needs its own delete.
	 */
	public void emptyAll() {
		synchronized (this) {
			mDb.delete(LocalPersistenceHelper.TABLE_POINTS, null, null);
			mDb.delete(LocalPersistenceHelper.TABLE_POINTS_TO_LINES, null, null);
		}
	}

	public int getSize() {
		synchronized (this) {
			// count(*) always returns exactly one row, so moveToFirst needs no check before
			// getInt(0).
			Cursor cursor = mDb.rawQuery("SELECT count(*) FROM " + LocalPersistenceHelper.TABLE_POINTS, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
	}

	public void createTransportationPoint(TransportationPoint p) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			SpecializedData sd = p.getSpecializedData();
			// Stays 0 when the point has no specialized data, so the point is stored with no type.
			int dataType = 0;
			if (sd != null) {
				dataType = sd.getDataType();
				// metro (1) and bus (4) points carry line numbers
				if (dataType == 1 || dataType == 4) {
					// The cast also works for type 4, because BusStopData extends
					// MetroStationData.
					associateLines(p, (MetroStationData) sd);
				}
			}
			values.put(LocalPersistenceHelper.COL_GLOBALID, p.getGlobalId());
			values.put(LocalPersistenceHelper.COL_NAME, p.getName());
			values.put(LocalPersistenceHelper.COL_TECHNAME, p.getTechnicalName());
			values.put(LocalPersistenceHelper.COL_LAT, p.getLat());
			values.put(LocalPersistenceHelper.COL_LON, p.getLon());
			values.put(LocalPersistenceHelper.COL_DATATYPE, dataType);

			mDb.replace(LocalPersistenceHelper.TABLE_POINTS, null, values);
		}
	}

	/**
	 * Writes one row for each line of the point and reuses one ContentValues, whose two keys are
	 * overwritten on every pass. The line table's composite primary key makes replace overwrite a
	 * repeated point and line pair instead of failing.
	 */
	private void associateLines(TransportationPoint p, MetroStationData mdata) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < mdata.getLinesCount(); ++i) {
			values.put(LocalPersistenceHelper.COL_GLOBALID, p.getGlobalId());
			values.put(LocalPersistenceHelper.COL_LINENUMBER, mdata.getLineNumber(i));
			mDb.replace(LocalPersistenceHelper.TABLE_POINTS_TO_LINES, null, values);
		}
	}

	public void deletePoint(TransportationPoint point) {
		synchronized (this) {
			int id = point.getGlobalId();
			System.out.println("Comment deleted with id: " + id);
			// Matches on global id, so every point row stored with that id is removed.
			mDb.delete(LocalPersistenceHelper.TABLE_POINTS, LocalPersistenceHelper.COL_GLOBALID + " = " + id, null);
		}
	}

	/**
	 * Fills the line list of a metro or bus point whose MetroStationData or BusStopData is already
	 * set, reading every line row with its global id. Other types are left unchanged.
	 * cursorToTransportationPoint calls it while its own cursor on the point table is still open.
	 */
	private void getLinesForTransportationPoint(TransportationPoint p) {
		int globalId = p.getGlobalId();

		if (p.getSpecializedData().getDataType() == 1 || p.getSpecializedData().getDataType() == 4) {
			MetroStationData mdata = (MetroStationData) p.getSpecializedData();
			String selection = LocalPersistenceHelper.COL_GLOBALID + " = " + globalId;

			Cursor cursor = mDb.query(LocalPersistenceHelper.TABLE_POINTS_TO_LINES, allLineColumns, selection, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int line = cursor.getInt(1);
				mdata.addLine(line);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	public List<TransportationPoint> getAllTransportationPoints(boolean metro, boolean bus, boolean velib, boolean autolib, double south, double north, double west, double east) {
		synchronized (this) {
			List<TransportationPoint> points = new ArrayList<TransportationPoint>();

			// The bounds are strict, so a point lying exactly on an edge is excluded. Example:
			// metro and bus true, velib and autolib false give the clause datatype IN (1,4).
			String selection = LocalPersistenceHelper.COL_LAT + " > " + south + " AND " + LocalPersistenceHelper.COL_LAT + " < " + north + " AND " + LocalPersistenceHelper.COL_LON + " > " + west + " AND " + LocalPersistenceHelper.COL_LON + " < " + east + " AND "
					+ LocalPersistenceHelper.COL_DATATYPE + " IN (" + makeInCondition(metro, bus, velib, autolib) + ")";

			Cursor cursor = mDb.query(LocalPersistenceHelper.TABLE_POINTS, allColumns, selection, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TransportationPoint point = cursorToTransportationPoint(cursor);
				points.add(point);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return points;
		}
	}

	public List<TransportationPoint> getAllTransportationPointsFromLine(int line) {
		synchronized (this) {
			List<TransportationPoint> points = new ArrayList<TransportationPoint>();

			// Velib and autolib points have no line rows, so only metro and bus points can match.
			// The IN subquery returns each matching point row once, even if the line appears more
			// than once.
			String selection = LocalPersistenceHelper.COL_GLOBALID + " IN (SELECT " + LocalPersistenceHelper.COL_GLOBALID + " FROM " + LocalPersistenceHelper.TABLE_POINTS_TO_LINES + " WHERE "
					+ LocalPersistenceHelper.COL_LINENUMBER + " = " + line + ")";

			Cursor cursor = mDb.query(LocalPersistenceHelper.TABLE_POINTS, allColumns, selection, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				points.add(cursorToTransportationPoint(cursor));
				cursor.moveToNext();
			}
			cursor.close();
			return points;
		}
	}

	// Builds the comma-separated list of data types for the SQL IN clause
	private String makeInCondition(boolean metro, boolean bus, boolean velib, boolean autolib) {
		String condition = new String();
		// i counts the types already added, so a comma goes only between entries, and the entries
		// follow the type codes. Example: velib and bus give "2,4". All false gives an empty
		// string.
		int i = 0;
		if (metro) {
			condition += "1";
			++i;
		}
		if (velib) {
			if (i > 0) {
				condition += ",";
			}
			condition += "2";
			++i;
		}

		if (autolib) {
			if (i > 0) {
				condition += ",";
			}
			condition += "3";
			++i;
		}
		if (bus) {
			if (i > 0) {
				condition += ",";
			}
			condition += "4";
			++i;
		}
		return condition;

	}

	/**
	 * Reads the columns by position in the allColumns order. A type of 0, or any code outside 1 to
	 * 4, leaves the specialized data null.
	 */
	private TransportationPoint cursorToTransportationPoint(Cursor cursor) {
		TransportationPoint point = new TransportationPoint();
		point.setGlobalId(cursor.getInt(1));
		point.setName(cursor.getString(2));
		point.setTechnicalName(cursor.getString(3));
		point.setLat(cursor.getDouble(4));
		point.setLon(cursor.getDouble(5));

		int type = cursor.getInt(6);
		switch (type) {
			case 1: {
				MetroStationData mdata = new MetroStationData();
				point.setSpecializedData(mdata);
				// The specialized data must be set first, because the line lookup casts it and
				// fills it.
				getLinesForTransportationPoint(point);
				break;
			}
			case 4: {
				BusStopData bdata = new BusStopData();
				point.setSpecializedData(bdata);
				getLinesForTransportationPoint(point);
				break;
			}
			case 2: {
				VelibData vdata = new VelibData();
				point.setSpecializedData(vdata);
				break;
			}
			case 3: {
				AutolibData adata = new AutolibData();
				point.setSpecializedData(adata);
				break;
			}
		}
		return point;
	}
}
