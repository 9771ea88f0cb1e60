/*
 * Keeps one SQLite store for the process, holding media file rows (library), a play queue of file
 * ids (playlist) and the current storage folder (a location row named by a config entry).
 * Registered listeners are told when rows change. The single instance opens the database through
 * DatebaseHelper, which creates or upgrades the schema, then loads the current location id and
 * path. Every later library insert or update stamps rows with that id. Reads join playlist to
 * library to location, so returned paths are the location path followed by the stored relative
 * path. Mutations run their SQL first and notify listeners afterwards.
 */
package com.belritra.u2b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.appcompat.app.AppCompatActivity;

import com.belritra.upgrade.LocalFolderUpgrade;

import java.io.File;
import java.util.ArrayList;

public class DataBaseManager {
	
    /**
     * Passed to DatebaseHelper as the schema version; raising it makes SQLiteOpenHelper call
     * onUpgrade with the old number.
     */
    private static final int DATABASE_VERSION = 4;
    
	/**
	 * Values stored in library.medialocation and used by getAllLibraryItems as its filter.
	 */
	public static final int MEDIA_LOCATION_DOWNLAODING = 0;
	public static final int MEDIA_LOCATION_MUSIC = 1;
	public static final int MEDIA_LOCATION_VIDEO = 2;
	public static final int MEDIA_LOCATION_MYFILE = 3;
	/**
	 * Values stored in playlist.type; getAllPlaylist returns one type at a time.
	 */
	public static final int PLAY_LIST_TYPE_MUSIC = 1;
	public static final int PLAY_LIST_TYPE_VIDEO = 2;
	/**
	 * Values for the library.state column.
	 */
	public static final int FILE_SATE_NORMAL = 1;
	public static final int FILE_STATE_DELETE = 2;
	
	private static DataBaseManager DataBaseManagerIns = null;
	private SQLiteDatabase mDb;
	/**
	 * True only when this open created the database, copied from the helper after
	 * getWritableDatabase returns.
	 */
	private boolean mIsDatabaseInited = false;
	private ArrayList<LibraryListener> mLibraryListeners;
	private ArrayList<PlaylistListener> mPlaylistListeners;
	/**
	 * Single listener told by the listener-less addToPlaylist with the caller's play flag,
	 * separate from mPlaylistListeners.
	 */
	private PlaylistListener mPlayListener;
	/**
	 * Id of the current location row and its path; they stay -1 and null until the config row
	 * CurLocationId is found, and addToLibrary and updateToLibrary stamp rows with this id.
	 */
	private int mCurLocationId = -1;
	private String mCurLocation = null;
	
	/**
	 * isFileId on removal tells whether the id is a playlist row id (false) or a library fileId
	 * (true).
	 */
	public static interface PlaylistListener {
		public void onNewPlaylistItem(PlaylistItem item, boolean play);
		public void onRemovePlaylistItem(int id, boolean isFileId);
	}
	
	/**
	 * onNewLibraryItem serves both inserts and updateToLibrary, and can receive null when the row
	 * cannot be read back through the location join.
	 */
	public static interface LibraryListener {
		public void onNewLibraryItem(LibraryItem item);
		public void onRemoveLibraryItem(int id);
		public void onRenameLibraryItem(int fileId, String name, String date, boolean music);
	}

	/**
	 * Inner class, so instances are built inside this manager; mRelativePath holds the location
	 * path joined to the stored relative path, not the stored column alone.
	 */
	public class LibraryItem {
		int mFileId;
		String mShowname;
		int mFilesize;
		String mSourceUrl;
		String mFormat;
		String mRelativePath;
		int mLocation;
		String mCreateDate;
		String mModifyDate;
		String mMediaSourceUrl;
	}
	
	/**
	 * mRelativepath holds the location path followed by the stored relative path, as built by the
	 * playlist queries.
	 */
	public class PlaylistItem {
		public int mPlaylistId;
		public int mFileId;
		public String mShowname;
		public String mRelativepath;
		public int mType;
		
		/**
		 * A path starting with the separator is returned as is, e.g. '/storage/x/Album/a.mp3'; any
		 * other is prefixed with the local save directory. mRelativepath must be non-empty, since
		 * charAt(0) is read first.
		 */
		public String getAbsolutePath() {
			if (mRelativepath.charAt(0) == File.separatorChar)
				return mRelativepath;
			else
				return LibraryFileItem.getLocalSaveDir() + mRelativepath;
		}
	}
	
	/**
	 * Opening the writable database runs the helper's onCreate or onUpgrade synchronously, so the
	 * inited flag and refreshLocationId, which needs the config and location tables, must come
	 * after it.
	 */
	private DataBaseManager(Context context) {
		String dbName = LocalFolderUpgrade.Instance().getDbName();
		DatebaseHelper dbHelper = new DatebaseHelper(context, dbName, null, DATABASE_VERSION);
		mDb = dbHelper.getWritableDatabase();
		mIsDatabaseInited = dbHelper.IsDatabaseInited();
		
		refreshLocationId();
		
		mPlaylistListeners = new ArrayList<PlaylistListener>();
		mLibraryListeners = new ArrayList<DataBaseManager.LibraryListener>();
	}

	/**
	 * Double-checked creation; the context is used only on the first call and ignored afterwards.
	 */
	public static DataBaseManager Instance(Context context) {
		if (DataBaseManagerIns == null) {
			synchronized (DataBaseManager.class) {
				if (DataBaseManagerIns == null) {
					DataBaseManagerIns = new DataBaseManager(context);
				}
			}
		}
		
		return DataBaseManagerIns;
	}
	
	public boolean IsDatabaseInited() {
		return mIsDatabaseInited;
	}
	
	/**
	 * Reuses the playlist row already holding this fileId, so repeated calls add no duplicates;
	 * otherwise it inserts one. The item is read back through the library and location joins and
	 * handed to mPlayListener, and is null when the file or its location row is missing; the
	 * returned id is -1 if the insert fails.
	 */
	public int addToPlaylist(int fileId, int type, boolean play) {
		long id = getPlaylistIdByFileId(fileId);
		
		if (id < 0) {
			ContentValues values = new ContentValues();
			values.put("fileId", fileId);
			values.put("type", type);
			id = mDb.insert("playlist", null, values);
		}
		
		PlaylistItem item = getPlaylistItem((int)id);
		addPlaylist(item, play);
		return (int)id;
	}
	
	/**
	 * Same lookup-or-insert as the other overload, but reports only to the given listener, not to
	 * mPlayListener.
	 */
	public void addToPlaylist(int fileId, int type, boolean play, PlaylistListener listener) {
		long id = getPlaylistIdByFileId(fileId);
		
		if (id < 0) {
			ContentValues values = new ContentValues();
			values.put("fileId", fileId);
			values.put("type", type);
			id = mDb.insert("playlist", null, values);
		}
		
		if (listener != null)
			listener.onNewPlaylistItem(getPlaylistItem((int)id), play);
	}
	
	/**
	 * Finds the library row whose stored relativepath equals the parent folder plus file name.
	 * Example: '/sdcard/Music/Album/song.mp3' has its last slash at 19, substr is
	 * '/sdcard/Music/Albu' with its last slash at 13, so the key is 'Album/song.mp3'. A path with
	 * no slash, or none before its parent folder, adds nothing.
	 */
	public void addToMusicPlaylist(String filepath) {
		int firstIndex = -1, fileId = -1;
		int lastIndex = filepath.lastIndexOf('/');
		if (lastIndex == -1)
			return;
		
		// the stored relative path keeps the parent folder name and the file name
		String substr = filepath.substring(0, lastIndex - 1);
		firstIndex = substr.lastIndexOf('/');
		if (firstIndex == -1)
			return;
		
		String relativeName = filepath.substring(firstIndex + 1);
		String querysql = "select fileId from library where relativepath = ?";
		
		// Only the first matching row is used if several share the same relative path.
		Cursor cursor = mDb.rawQuery(querysql, new String[] { relativeName });
		if (cursor.moveToFirst()) {
			fileId = cursor.getInt(cursor.getColumnIndex("fileId"));
		}
		cursor.close();
		
		// fileId stays -1 when no row matched; a match is always queued with play = true.
		if (fileId >= 0) {
			addToPlaylist(fileId, PLAY_LIST_TYPE_MUSIC, true);
		}
	}
	
	/**
	 * Same lookup as the overload above, but the result goes only to the given listener.
	 */
	public void addToMusicPlaylist(String filepath, PlaylistListener listener) {
		int firstIndex = -1, fileId = -1;
		int lastIndex = filepath.lastIndexOf('/');
		if (lastIndex == -1)
			return;
		
		// the stored relative path keeps the parent folder name and the file name
		String substr = filepath.substring(0, lastIndex - 1);
		firstIndex = substr.lastIndexOf('/');
		if (firstIndex == -1)
			return;
		
		String relativeName = filepath.substring(firstIndex + 1);
		String querysql = "select fileId from library where relativepath = ?";
		
		Cursor cursor = mDb.rawQuery(querysql, new String[] { relativeName });
		if (cursor.moveToFirst()) {
			fileId = cursor.getInt(cursor.getColumnIndex("fileId"));
		}
		cursor.close();
		
		if (fileId >= 0) {
			addToPlaylist(fileId, PLAY_LIST_TYPE_MUSIC, true, listener);
		}
	}
	
	/**
	 * When play is false, listeners that are activities are skipped. Every listener gets play =
	 * false.
	 */
	private void newPlaylistItemNotify(PlaylistItem item, boolean play) {
		for (PlaylistListener listener : mPlaylistListeners) {
			if (play == false && listener instanceof AppCompatActivity) continue;
			listener.onNewPlaylistItem(item, false);
		}
	}
	
	/**
	 * Only the single mPlayListener hears additions made by addToPlaylist.
	 */
	private void addPlaylist(PlaylistItem item, boolean play) {
		if (mPlayListener != null)
			mPlayListener.onNewPlaylistItem(item, play);
	}
	
	/**
	 * listId is the playlist row id, so registered listeners get isFileId = false.
	 */
	public void removeFromPlaylist(int listId) {
		String sql = "delete from playlist where id = " + String.valueOf(listId);
		mDb.execSQL(sql);
		removePlaylistItemNotify(listId, false);
	}
	
	/**
	 * Empties every playlist type and notifies nobody.
	 */
	public void clearPlaylist() {
		String sql = "delete from playlist";
		mDb.execSQL(sql);
	}
	
	/**
	 * Reports only to the given listener, not to mPlaylistListeners.
	 */
	public void removeFromPlaylist(int listId, PlaylistListener listener) {
		String sql = "delete from playlist where id = " + String.valueOf(listId);
		mDb.execSQL(sql);
		if (listener != null)
			listener.onRemovePlaylistItem(listId, false);
	}
	
	/**
	 * The listener is called only when notifyListener is true, and with isFileId = true.
	 */
	public void removeFromPlaylistByFileId(int fileId, boolean notifyListener, PlaylistListener listener) {
		String sql = "delete from playlist where fileId = " + String.valueOf(fileId);
		mDb.execSQL(sql);
		if (notifyListener && listener != null)
			listener.onRemovePlaylistItem(fileId, true);
	}
	
	/**
	 * Removes every playlist row for the file, whatever its type, then tells each registered
	 * playlist listener with isFileId = true.
	 */
	public void removeFromPlaylistByFileId(int fileId) {
		String sql = "delete from playlist where fileId = " + String.valueOf(fileId);
		mDb.execSQL(sql);
		removePlaylistItemNotify(fileId, true);
	}
	
	private void removePlaylistItemNotify(int id, boolean hasFileId) {
		for (PlaylistListener listener : mPlaylistListeners) {
			listener.onRemovePlaylistItem(id, hasFileId);
		}
	}
	
	/**
	 * Name and date are bound as parameters, so quotes in them need no escaping, while the int
	 * fileId is inlined. Listeners hear the rename only if the update did not throw; an unknown
	 * fileId changes no row but is still reported.
	 */
	public void renameLibraryItem(int fileId, String newName, String modifyDate, boolean music) {
		try {
			String sql = "update library set showname = ?,modifyDate = ? where fileId = " + String.valueOf(fileId);
			mDb.execSQL(sql, new Object[] { newName, modifyDate });
			renameLibraryItemNotify(fileId, newName, modifyDate, music);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	private void renameLibraryItemNotify(int fileId, String newName, String modifyDate, boolean music) {
		for (LibraryListener listener : mLibraryListeners) {
			listener.onRenameLibraryItem(fileId, newName, modifyDate, music);
		}
	}
	
	/**
	 * Keys must match the column names in CREATE_LIBRARY exactly. FILE_SATE_NORMAL is the
	 * only state the library queries return. Returns -1 if the insert fails, and listeners are
	 * notified only for a positive id.
	 */
	public int addToLibrary(String fileName, int fileSize, String url, String format, int fileLocation, String relativePath, String createDate, String modifyDate, String mediaSourceUrl) {
		ContentValues values = new ContentValues();
		values.put("showname", fileName);
		values.put("fliesize", fileSize);
		values.put("sourceUrl", url);
		values.put("format", format);
		values.put("medialocation", fileLocation);
		values.put("state", FILE_SATE_NORMAL);
		values.put("relativepath", relativePath);
		// While mCurLocationId is -1 the row joins no location, so getLibraryItem returns null and
		// listeners receive null.
		values.put("locationId", mCurLocationId);
		values.put("createDate", createDate);
		values.put("modifyDate", modifyDate);
		values.put("mediaSource", mediaSourceUrl);
		long fileId = mDb.insert("library", null, values);
		
		if (fileId > 0) {
			LibraryItem item = getLibraryItem((int)fileId);
			newLibraryItemNotify(item);
		}
		return (int)fileId;
	}
	
	/**
	 * Sets the media location and size, re-homes the row under the current location id, then
	 * re-reads it and announces it through onNewLibraryItem. Listeners get null if the row is
	 * missing or not in state 1.
	 */
	public void updateToLibrary(int fileId, int fileLocation, int fileSize, String relativePath) {
		// relativePath is inlined between single quotes, so each quote is doubled: "it's/a.mp3"
		// becomes 'it''s/a.mp3' in the SQL.
		String replaceStr = relativePath.replace("'", "''");
		String sql = String.format("update library set medialocation = %d, fliesize = %d, relativepath = '%s',locationId = %d where fileId = %d;", fileLocation, fileSize, replaceStr, mCurLocationId, fileId);
		mDb.execSQL(sql);
		
		LibraryItem item = getLibraryItem(fileId);
		newLibraryItemNotify(item);
	}
	
	private void newLibraryItemNotify(LibraryItem item) {
		for (LibraryListener listener : mLibraryListeners) {
			listener.onNewLibraryItem(item);
		}
	}
	

	
	/**
	 * Deletes only the library row; its playlist rows stay but drop out of the playlist reads,
	 * whose inner join needs the library row. Listeners are told only if the delete did not throw.
	 */
	public void removeFromLibrary(int fileId, boolean notifyListeners) {
		try {
			String sql = "delete from library where fileId = " + String.valueOf(fileId);
			mDb.execSQL(sql);
			if (notifyListeners) removeLibraryItemNotify(fileId);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same delete, reporting only to the given listener.
	 */
	public void removeFromLibrary(int fileId, boolean notifyListener, LibraryListener listener) {
		try {
			String sql = "delete from library where fileId = " + String.valueOf(fileId);
			mDb.execSQL(sql);
			if (notifyListener && listener != null) listener.onRemoveLibraryItem(fileId);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	private void removeLibraryItemNotify(int fileId) {
		for (LibraryListener listener : mLibraryListeners) {
			listener.onRemoveLibraryItem(fileId);
		}
	}
	
	/**
	 * Rows come in ascending playlist id, which with AUTOINCREMENT follows insertion order. Rows
	 * whose library or location row is gone are skipped by the inner joins. The path joins
	 * location path and relative path with no separator, so '/storage/x/' and 'Album/a.mp3' give
	 * '/storage/x/Album/a.mp3'.
	 */
	public ArrayList<PlaylistItem> getAllPlaylist(int type) {
		ArrayList<PlaylistItem> items = new ArrayList<DataBaseManager.PlaylistItem>();
		String sql = "select pl.id as Id, pl.fileId as fileId, lib.showname as showname,  ld.path || lib.relativepath as relativepath from playlist pl  INNER JOIN library lib on lib.fileId = pl.fileId  INNER JOIN location ld on lib.locationId = ld.id  where pl.type = " + String.valueOf(type) + " ORDER BY Id asc";
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			do {
				PlaylistItem item = new PlaylistItem();
				item.mPlaylistId = cursor.getInt(cursor.getColumnIndex("Id"));
				item.mFileId = cursor.getInt(cursor.getColumnIndex("fileId"));
				item.mShowname = cursor.getString(cursor.getColumnIndex("showname"));
				item.mRelativepath = cursor.getString(cursor.getColumnIndex("relativepath"));
				// type is not selected here; the argument is copied in, which matches the WHERE
				// filter.
				item.mType = type;
				
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return items;
	}

	/**
	 * Returns the first playlist id found for the file, or -1, which addToPlaylist treats as not
	 * yet queued.
	 */
	private int getPlaylistIdByFileId(int fileId) {
		String sql = "select id from playlist where fileId = " + String.valueOf(fileId);
		
		int id = -1;
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		
		return id;
	}
	
	/**
	 * Returns null when no playlist row has this id or its library or location row is missing.
	 */
	public PlaylistItem getPlaylistItem(int listId) {
		String sql = "select pl.id as Id, pl.fileId as fileId, pl.type as type, lib.showname as showname,  ld.path || lib.relativepath as relativepath from playlist pl  INNER JOIN library lib on lib.fileId = pl.fileId  INNER JOIN location ld on lib.locationId = ld.id  where pl.id = " + String.valueOf(listId);
		
		PlaylistItem item = null;
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			item = new PlaylistItem();
			item.mPlaylistId = cursor.getInt(cursor.getColumnIndex("Id"));
			item.mFileId = cursor.getInt(cursor.getColumnIndex("fileId"));
			item.mShowname = cursor.getString(cursor.getColumnIndex("showname"));
			item.mRelativepath = cursor.getString(cursor.getColumnIndex("relativepath"));
			item.mType = cursor.getInt(cursor.getColumnIndex("type"));
		}
		cursor.close();
		
		return item;
	}
	
	/**
	 * Returns only state 1 rows in the given media location, in fileId order; mLocation is copied
	 * from the argument because medialocation is not selected.
	 */
	public ArrayList<LibraryItem> getAllLibraryItems(int location) {
		ArrayList<LibraryItem> items = new ArrayList<DataBaseManager.LibraryItem>();
		String sql = "select fileId, showname, fliesize, sourceUrl, format, createDate, modifyDate, mediaSource, path || relativepath as relativepath from library INNER JOIN location on library.locationId = location.id where state = 1 and medialocation = " + String.valueOf(location) + " ORDER BY fileId asc";
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			do {
				LibraryItem item = new LibraryItem();
				item.mFileId = cursor.getInt(cursor.getColumnIndex("fileId"));
				item.mShowname = cursor.getString(cursor.getColumnIndex("showname"));
				item.mFilesize = cursor.getInt(cursor.getColumnIndex("fliesize"));
				item.mSourceUrl = cursor.getString(cursor.getColumnIndex("sourceUrl"));
				item.mFormat = cursor.getString(cursor.getColumnIndex("format"));
				item.mRelativePath = cursor.getString(cursor.getColumnIndex("relativepath"));
				item.mCreateDate = cursor.getString(cursor.getColumnIndex("createDate"));
				item.mModifyDate = cursor.getString(cursor.getColumnIndex("modifyDate"));
				item.mMediaSourceUrl = cursor.getString(cursor.getColumnIndex("mediaSource"));
				item.mLocation = location;
				
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return items;
	}
	
	/**
	 * Unlike getAllLibraryItems this also reads medialocation; it returns null for a missing row,
	 * a row in another state, or a row whose locationId has no location.
	 */
	public LibraryItem getLibraryItem(int fileId) {
		String sql = "select fileId, showname, fliesize, sourceUrl, format, createDate, modifyDate, mediaSource, path || relativepath as relativepath, medialocation from library INNER JOIN location on library.locationId = location.id where state = 1 and fileId = " + String.valueOf(fileId);
		
		LibraryItem item = null;
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			item = new LibraryItem();
			item.mFileId = cursor.getInt(cursor.getColumnIndex("fileId"));
			item.mShowname = cursor.getString(cursor.getColumnIndex("showname"));
			item.mFilesize = cursor.getInt(cursor.getColumnIndex("fliesize"));
			item.mSourceUrl = cursor.getString(cursor.getColumnIndex("sourceUrl"));
			item.mFormat = cursor.getString(cursor.getColumnIndex("format"));
			item.mRelativePath = cursor.getString(cursor.getColumnIndex("relativepath"));
			item.mLocation = cursor.getInt(cursor.getColumnIndex("medialocation"));
			item.mCreateDate = cursor.getString(cursor.getColumnIndex("createDate"));
			item.mModifyDate = cursor.getString(cursor.getColumnIndex("modifyDate"));
			item.mMediaSourceUrl = cursor.getString(cursor.getColumnIndex("mediaSource"));
		}
		cursor.close();
		
		return item;
	}
	
	/**
	 * The id is stored as text in config and parsed before its path is looked up. Without the
	 * config row both fields keep -1 and null; a non-numeric value makes Integer.valueOf throw out
	 * of the constructor.
	 */
	private void refreshLocationId() {
		String sql = "select value from config where param = 'CurLocationId'";
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			mCurLocationId = Integer.valueOf(cursor.getString(cursor.getColumnIndex("value")));
			cursor.close();
			
			refreshLocation();
		} else {
			cursor.close();
		}
	}
	
	/**
	 * Leaves mCurLocation unchanged if no location row has the id.
	 */
	private void refreshLocation() {
		String sql = String.format("select path from location where id = %d", mCurLocationId);
		
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			mCurLocation = cursor.getString(cursor.getColumnIndex("path"));
		}
		cursor.close();
	}
	
	public String getCurlocation() {
		return mCurLocation;
	}
	
	/**
	 * Finds or creates the location row for path, makes it current, and saves its id in config so
	 * refreshLocationId picks it up on the next start. The config UPDATE changes nothing if the
	 * CurLocationId row is absent. If the insert fails the id becomes -1, yet mCurLocation is
	 * still set to path.
	 */
	public void updateCurLocation(String path) {
		String sql = "select id from location where path = ?";
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(path) });
		
		if (cursor.moveToFirst()) {
			mCurLocationId = cursor.getInt(cursor.getColumnIndex("id"));
		} else {
			ContentValues values = new ContentValues();
			values.put("path", path);
			mCurLocationId =  (int)mDb.insert("location", null, values);
		}
		
		cursor.close();
		
		mCurLocation = path;
		// The id is written as quoted text, matching how initLocationTable stores it and
		// refreshLocationId parses it.
		sql = String.format("update config set value = '%d' where param = 'CurLocationId'", mCurLocationId);
		mDb.execSQL(sql);
	}
	
	/**
	 * A library listener stays referenced until removeLibraryListener; playlist listeners stay for
	 * the singleton's lifetime.
	 */
	public void addLibraryListener(LibraryListener listener) {
		mLibraryListeners.add(listener);
	}
	
	public void removeLibraryListener(LibraryListener listener) {
		mLibraryListeners.remove(listener);
	}
	
	/**
	 * Listeners added here hear removals made by removeFromPlaylist and removeFromPlaylistByFileId
	 * through the overloads without a listener argument.
	 */
	public void addPlayListListener(PlaylistListener listener) {
		mPlaylistListeners.add(listener);
	}
	
	/**
	 * Replaces any earlier play listener; null stops addToPlaylist from reporting.
	 */
	public void setPlayListener(PlaylistListener listener) {
		mPlayListener = listener;
	}

}
