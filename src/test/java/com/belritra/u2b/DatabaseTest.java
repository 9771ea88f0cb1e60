/*
 * Checks that DatebaseHelper creates or upgrades the app database to version 4, and that launching
 * the app brings an earlier database and download folder into the current ones. makeOldDatabase
 * writes a file shaped like version 2 or 3, holding one music row and one playlist entry. The
 * helpers check the library table's newer columns, read the current location through config's
 * CurLocationId, and count rows. setUp runs LocalFolderUpgrade's database step before any helper
 * is opened.
 */
package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.belritra.upgrade.LocalFolderUpgrade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The library table as versions 2 and 3 had it, before locationId and the date and source
     * columns were added.
     */
    private static final String LIBRARY_V2 = "CREATE TABLE library (fileId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + " showname TEXT, fliesize INTEGER, sourceUrl TEXT, format TEXT, medialocation INTEGER,"
            + " state INTEGER, relativepath TEXT)";
    private static final String PLAYLIST = "CREATE TABLE playlist (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + " fileId INTEGER NOT NULL, type INTEGER NOT NULL)";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // as MainActivity.initLibrary does before the database is opened
        LocalFolderUpgrade.Instance().updateOldDatabaseToNew(mContext);
    }

    @Test
    public void newInstallCreatesVersion4WithDefaultLocation() {
        // new.db has no file yet, so opening it takes the creation path rather than an upgrade.
        SQLiteDatabase db = new DatebaseHelper(mContext, "new.db", null, 4).getWritableDatabase();
        assertEquals(4, db.getVersion());
        assertCurrentSchema(db);
        // A new install's current location must be LocalFolderUpgrade's local dir.
        assertEquals(LocalFolderUpgrade.Instance().getLocalDir(), currentLocation(db));
    }

    @Test
    public void version2And3DatabasesUpgradeKeepingTheirRows() {
        for (int version = 2; version <= 3; version++) {
            String name = "v" + version + ".db";
            // getDatabasePath puts the file where the helper looks for this name.
            makeOldDatabase(mContext.getDatabasePath(name), version);
            SQLiteDatabase db = new DatebaseHelper(mContext, name, null, 4).getWritableDatabase();
            assertEquals(4, db.getVersion());
            assertCurrentSchema(db);
            Cursor cursor = db.query("library", new String[] {"showname", "locationId"}, null, null, null, null, null);
            assertTrue(name, cursor.moveToFirst());
            assertEquals("old song", cursor.getString(0));
            // Version 2 rows gain locationId 1 during the upgrade; version 3 rows already have it
            // through the column default.
            assertEquals(1, cursor.getInt(1));
            cursor.close();
            assertEquals(1, count(db, "playlist"));
            assertTrue(name, currentLocation(db) != null);
            // one location and one CurLocationId row, not a second pair from the version 4 step
            assertEquals(name, 1, count(db, "location"));
            assertEquals(name, 1, count(db, "config"));
            db.close();
        }
    }

    @Test
    public void earlierVersionDatabaseAndFolderComeIntoTheCurrentOnes() throws Exception {
        // The app opens library.db at launch, so this version 3 file is the one it upgrades.
        makeOldDatabase(mContext.getDatabasePath("library.db"), 3);
        // LinkDownload/Music on external storage is the earlier folder. After launch, LinkDownload
        // must be gone and the song must sit under the current save dir.
        File oldMusic = new File(Environment.getExternalStorageDirectory(), "LinkDownload/Music");
        oldMusic.mkdirs();
        Files.write(new File(oldMusic, "old song.mp3").toPath(), new byte[] {1, 2, 3});

        TestApp.launchAllowed();

        ArrayList<DataBaseManager.LibraryItem> music =
                DataBaseManager.Instance(null).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC);
        assertEquals(1, music.size());
        assertEquals("old song", music.get(0).mShowname);
        assertFalse(oldMusic.getParentFile().exists());
        assertTrue(new File(LibraryFileItem.getLocalSaveDir(), "Music/old song.mp3").isFile());
    }

    /** A database as version 2 (library and playlist) or 3 (plus location, config, locationId) left it. */
    private void makeOldDatabase(File file, int version) {
        // The databases folder may not exist yet in a fresh test app, so it is created first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(LIBRARY_V2);
        db.execSQL(PLAYLIST);
        if (version == 3) {
            db.execSQL("CREATE TABLE location (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, path TEXT NOT NULL)");
            db.execSQL("CREATE TABLE config (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, param TEXT NOT NULL, value TEXT NOT NULL)");
            // The default of 1 gives every existing and new row the id of the single location row
            // inserted next.
            db.execSQL("alter table library add locationId INTEGER default 1 not null");
            ContentValues location = new ContentValues();
            location.put("path", LocalFolderUpgrade.Instance().getLocalDir());
            db.insert("location", null, location);
            ContentValues config = new ContentValues();
            config.put("param", "CurLocationId");
            config.put("value", "1");
            db.insert("config", null, config);
        }
        ContentValues song = new ContentValues();
        song.put("showname", "old song");
        song.put("fliesize", 3);
        song.put("format", "mp3");
        song.put("medialocation", DataBaseManager.MEDIA_LOCATION_MUSIC);
        song.put("state", DataBaseManager.FILE_SATE_NORMAL);
        song.put("relativepath", "Music/old song.mp3");
        long fileId = db.insert("library", null, song);
        ContentValues entry = new ContentValues();
        entry.put("fileId", fileId);
        entry.put("type", DataBaseManager.PLAY_LIST_TYPE_MUSIC);
        db.insert("playlist", null, entry);
        // Marks the file with this version, so opening it at version 4 goes through the upgrade
        // from here.
        db.setVersion(version);
        db.close();
    }

    private static void assertCurrentSchema(SQLiteDatabase db) {
        Cursor cursor = db.query("library", null, null, null, null, null, null);
        // A missing column gives getColumnIndex -1, and the failure names the column.
        for (String column : new String[] {"locationId", "createDate", "modifyDate", "mediaSource"}) {
            assertTrue(column, cursor.getColumnIndex(column) >= 0);
        }
        cursor.close();
    }

    private static String currentLocation(SQLiteDatabase db) {
        // Looks up config's CurLocationId value as a location id. Returns null when the config row
        // or the location row is missing.
        Cursor cursor = db.rawQuery("select path from location where id = (select value from config where param = ?)",
                new String[] {"CurLocationId"});
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    private static int count(SQLiteDatabase db, String table) {
        // Counts rows by querying every column and taking the cursor's count.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
