/*
 * Creates and migrates the SQLite schema DataBaseManager reads: library rows for media files,
 * playlist rows pointing at library fileIds, location rows for storage folders, and a config
 * key-value table holding CurLocationId. A fresh database gets all four tables plus a first
 * location row for the local folder, which config then names as current. onUpgrade brings version
 * 2 and 3 databases to the same shape. mIsDatabaseInited records that onCreate ran and means
 * something only after the database has been opened.
 */
package com.belritra.u2b;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belritra.upgrade.LocalFolderUpgrade;
import com.kcode.lib.log.L;

public class DatebaseHelper extends SQLiteOpenHelper {
	
	/**
	 * locationId defaults to 1, the id AUTOINCREMENT gives the first location row
	 * initLocationTable inserts, so such rows point at the seeded folder.
	 */
	private static final String CREATE_LIBRARY = "CREATE TABLE library ("
			+ "fileId  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "showname  TEXT,"
			+ "fliesize  INTEGER,"
			+ "sourceUrl  TEXT,"
			+ "format  TEXT,"
			+ "medialocation  INTEGER,"
			+ "state  INTEGER,"
			+ "locationId INTEGER default 1 not null,"
			+ "createDate  TEXT,"
			+ "modifyDate  TEXT,"
			+ "mediaSource  TEXT,"
			+ "relativepath  TEXT"
			+ ")";
	private static final String CREATE_PLAYLIST = "CREATE TABLE playlist ("
			+ "id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "fileId  INTEGER NOT NULL,"
			+ "type  INTEGER NOT NULL"
			+ ")";
	
	/**
	 * ALTER_LIBRARY_1 gives existing rows locationId 1, matching the location row inserted right
	 * after it in the version 2 step.
	 */
	private static final String ALTER_LIBRARY_1 = "alter table library add locationId INTEGER default 1 not null";
	private static final String ALTER_LIBRARY_2 = "alter table library add createDate TEXT";
	private static final String ALTER_LIBRARY_3 = "alter table library add modifyDate TEXT";
	private static final String ALTER_LIBRARY_4 = "alter table library add mediaSource TEXT";
	
	private static final String CREATE_LOCALTION = "CREATE TABLE location ("
			+ " id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ " path  TEXT NOT NULL"
			+ ")";
	/**
	 * Both param and value are text; the manager parses CurLocationId back to an int.
	 */
	private static final String CREATE_CONFIG = "CREATE TABLE config ("
			+ " id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ " param  TEXT NOT NULL,"
			+ " value  TEXT NOT NULL"
			+ ")";
	
	
	/**
	 * Set only by onCreate, so it stays false when an existing file is opened or upgraded.
	 */
	private boolean mIsDatabaseInited = false;

	public DatebaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_LIBRARY);
		db.execSQL(CREATE_PLAYLIST);		
		db.execSQL(CREATE_LOCALTION);
		db.execSQL(CREATE_CONFIG);
		
		initLocationTable(db);
		
		mIsDatabaseInited = true;
		L.e(getClass().getSimpleName(), "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The switch is on oldVersion and each step falls through to the next, so a version 2
		// database gets the version 3 tables before the version 4 columns. Only the step from
		// version 2 adds the location and CurLocationId rows; a version 3 database has them already.
		switch (oldVersion) {
		case 2:
			db.execSQL(CREATE_LOCALTION);
			db.execSQL(CREATE_CONFIG);
			db.execSQL(ALTER_LIBRARY_1);
			initLocationTable(db);
		case 3:
			db.execSQL(ALTER_LIBRARY_2);
			db.execSQL(ALTER_LIBRARY_3);
			db.execSQL(ALTER_LIBRARY_4);
			L.e(getClass().getSimpleName(), "onUpgrade");
			break;
		default:
			break;
		}
	}
	
	public boolean IsDatabaseInited() {
		return mIsDatabaseInited;
	}
	
	/**
	 * Inserts the current local folder as a location and records its row id as CurLocationId, as
	 * text. The location and config tables must exist first; a failed insert records -1.
	 */
	public void initLocationTable(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("path", LocalFolderUpgrade.Instance().getLocalDir());
		int id = (int)db.insert("location", null, values);
		
		String sql = String.format("insert into config(param, value) values('CurLocationId', '%d')", id);
		db.execSQL(sql);
	}

}
