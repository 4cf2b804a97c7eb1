/*
 * Stores track records (name, address, coordinates, contact details, length, image and timestamp)
 * in a local SQLite table and serves a state-then-track lookup. open must be called first to get
 * the writable handle, and enterTracks bulk-inserts a list in one transaction. The three fetch
 * methods return live Cursors that the caller owns and must close. fetchStateNames lists the
 * states, fetchTracksForState lists the track names in one state, and fetchTrackInfo returns the
 * full rows for a state and name pair. The nested helper rebuilds the table empty on any version
 * change.
 */
package com.lorvevo.lorvevo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

public class Db_Tracks {
	
	private static final String DATABASE_NAME = "Tracks.db";
	private static final String DATABASE_TABLE = "tracks";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Bind indices 1 to 13 in enterTracks follow this column order, so a column added or moved
	 * here must be matched there. Coordinates and length are kept as TEXT and parsed by readers.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + DATABASE_TABLE + "(auto INTEGER PRIMARY KEY, trackName TEXT, address TEXT, city TEXT, state TEXT, zip TEXT, latitude TEXT, longitude TEXT, phone TEXT, website TEXT, trackLength TEXT, imageURL TEXT, timestamp TEXT)";
	private static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	private DatabaseHelper sqlDbHelper;
	private SQLiteDatabase sqlDb;
	
	private final Context sqlCtx;
	
	public Db_Tracks(Context ctx) {
		this.sqlCtx = ctx;
	}
	
	/**
	 * Must run before any insert, query or delete, since sqlDb stays null until this is called.
	 */
	public Db_Tracks open() throws SQLException {
		sqlDbHelper = new DatabaseHelper(sqlCtx);
		sqlDb = sqlDbHelper.getWritableDatabase();
		return this;
	}
	
	public Db_Tracks close() {
		sqlDbHelper.close();
		return null;
	}
	
	public void enterTracks(List<Track> tracks) {
		// Inserts share one transaction; without setTransactionSuccessful the batch is rolled back
		// at endTransaction.
		sqlDb.beginTransaction();
	    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqlDb, DATABASE_TABLE);
	    for (Track tr : tracks) {
		    ih.prepareForInsert();
		    // auto is the table's primary key, so each track in the list needs a distinct value.
		    ih.bind(1, tr.auto);
		    ih.bind(2, tr.trackName);
		    ih.bind(3, tr.address);
		    ih.bind(4, tr.city);
		    ih.bind(5, tr.state);
		    ih.bind(6, tr.zip);
		    ih.bind(7, tr.latitude);
		    ih.bind(8, tr.longitude);
		    ih.bind(9, tr.phone);
		    ih.bind(10, tr.website);
		    ih.bind(11, tr.trackLength);
		    ih.bind(12, tr.imageURL);
		    ih.bind(13, tr.timestamp);
		    ih.execute();
	    }
	    ih.close();
	    sqlDb.setTransactionSuccessful();
	    sqlDb.endTransaction();
	}
	
	public Cursor fetchStateNames() {
	    String[] projection = new String[] {
	    		"state"
	    };
	    String where = null;
	    String groupBy = "state";
	    String sortOrder = "state ASC";
	    // DISTINCT plus GROUP BY state gives one row per state in ascending order; for example,
	    // rows CA, NV, CA yield CA then NV.
	    return sqlDb.query(true, DATABASE_TABLE, projection, where, null, groupBy, null, sortOrder, null);
	}
	
	public Cursor fetchTracksForState(String state) {
	    String[] projection = new String[] {
	    		"trackName"
	    };
	    String where = "state = ?";
	    // String.valueOf on a null state gives the text "null", so a null argument matches only
	    // rows holding that text rather than throwing.
	    String[] whereArgs = new String[] { String.valueOf(state) };
	    String sortOrder = "trackName ASC";
	    // Returns only the trackName column, sorted A to Z, in a Cursor the caller must close.
	    return sqlDb.query(DATABASE_TABLE, projection, where, whereArgs, null, null, sortOrder);
	}
	
	public Cursor fetchTrackInfo(String state, String track) {
	    String[] projection = new String[] {
	    		"auto",
	    		"trackName",
	    		"address",
	    		"city",
	    		"state",
	    		"zip",
	    		"latitude",
	    		"longitude",
	    		"phone",
	    		"website",
	    		"trackLength",
	    		"imageURL",
	    		"timestamp"
	    };
	    String where = "state = ? AND trackName = ?";
	    // Both values are bound as arguments, so quotes or other special characters in names need
	    // no escaping.
	    String[] whereArgs = new String[] { String.valueOf(state), String.valueOf(track) };
	    // Logs only the placeholder clause, not the bound values.
	    Log.d("QUERY STRING", where);
	    String sortOrder = "trackName ASC";
	    // All 13 columns come back for every row matching both state and name.
	    return sqlDb.query(DATABASE_TABLE, projection, where, whereArgs, null, null, sortOrder);
	}
	
	public boolean deleteAll() {
	    // True only when at least one row was removed; an empty table gives false.
	    return sqlDb.delete(DATABASE_TABLE, null, null) > 0;
	}
	
	public static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any schema version change drops the table and its rows, then recreates it empty.
			db.execSQL(DELETE_TABLE);
			onCreate(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade takes the same drop-and-recreate path as an upgrade.
			onUpgrade(db, oldVersion, newVersion);
		}
		
	}
}
