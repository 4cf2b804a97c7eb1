/*
 * Caches sponsor rows in a local SQLite database whose one table holds an id, an image URL and a
 * target URL. A caller must call open before any other method, because open creates the helper and
 * gets the writable handle. After that, saveSponsor bulk-inserts a list, fetchSponsor reads the
 * row whose id is 0, and deleteAll empties the table. The nested helper creates the table on first
 * use and rebuilds it empty on any version change.
 */
package com.lorvevo.lorvevo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class Db_Sponsor {
	
	private static final String DATABASE_NAME = "Sponsors.db";
	private static final String DATABASE_TABLE = "sponsors";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The column order here fixes the bind indices used in saveSponsor: auto is 1, imageURL 2 and
	 * targetURL 3.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + DATABASE_TABLE + "(auto INTEGER PRIMARY KEY, imageURL TEXT, targetURL TEXT)";
	private static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	private DatabaseHelper sqlDbHelper;
	private SQLiteDatabase sqlDb;
	
	private final Context sqlCtx;
	
	public Db_Sponsor(Context ctx) {
		this.sqlCtx = ctx;
	}
	
	/**
	 * Must run before saveSponsor, fetchSponsor or deleteAll, since they use sqlDb, which stays
	 * null until this is called.
	 */
	public Db_Sponsor open() throws SQLException {
		sqlDbHelper = new DatabaseHelper(sqlCtx);
		sqlDb = sqlDbHelper.getWritableDatabase();
		return this;
	}
	
	public Db_Sponsor close() {
		sqlDbHelper.close();
		return null;
	}
	
	public void saveSponsor(List<Sponsor> sponsors) {
		// All inserts share one transaction, and setTransactionSuccessful must come before
		// endTransaction or the whole batch is rolled back.
		sqlDb.beginTransaction();
	    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqlDb, DATABASE_TABLE);
	    for (Sponsor sp : sponsors) {
		    ih.prepareForInsert();
		    ih.bind(1, sp.auto);
		    ih.bind(2, sp.imageURL);
		    ih.bind(3, sp.targetURL);
		    ih.execute();
	    }
	    ih.close();
	    sqlDb.setTransactionSuccessful();
	    sqlDb.endTransaction();
	}
	
	public Sponsor fetchSponsor() {
	    String[] projection = new String[] {
	    		"auto",
	    		"imageURL",
	    		"targetURL"
	    };
	    // Only the row whose auto key is 0 is read.
	    String where = "auto = '0'";
	    Cursor c = sqlDb.query(DATABASE_TABLE, projection, where, null, null, null, null);
	    // Defaults are set first, so a sponsor object comes back even when no row matches, with an
	    // empty image URL and the default target.
	    Sponsor sponsor = new Sponsor();
	    sponsor.auto = 0;
        sponsor.imageURL = "";
        sponsor.targetURL = "http://developer.example/?s=LorveVo-Android";
	    // auto is the primary key, so at most one row matches and this loop runs zero or one
	    // times.
	    for (int i = 0; i < c.getCount(); i++) {
	    	c.moveToPosition(i);
	    	sponsor.imageURL = c.getString(c.getColumnIndexOrThrow("imageURL"));
	    	sponsor.targetURL = c.getString(c.getColumnIndexOrThrow("targetURL"));
	    }
	    c.close();
	    return sponsor;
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
			// Any schema version change drops the table and its cached rows, then recreates it
			// empty.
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
