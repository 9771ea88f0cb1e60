package com.belritra.u2b.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.LibraryFileItem;
import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;
import com.belritra.u2b.TestApp;
import com.kcode.lib.utils.permission.PermissionUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Steps the music tests share: songs in the library, the app started, the player screen opened. */
final class MusicTests {
    private MusicTests() {
    }

    /** TestApp.launch() with both permissions allowed; animation frames come only as time passes. */
    static ActivityController<MainActivity> launch() {
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = TestApp.launch();
        TestApp.allow(controller.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        TestApp.allow(controller.get(), Manifest.permission.READ_PHONE_STATE, PermissionUtils.CODE_READ_PHONE_STATE);
        idleFor(100);
        return controller;
    }

    /** A file in Music/ and its library row as a finished download leaves them; returns its path. */
    static String addSong(String name, int durationMs) throws Exception {
        File file = new File(LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_MUSIC), name + ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        DataBaseManager db = DataBaseManager.Instance(null);
        int id = db.addToLibrary(name, 3, "http://127.0.0.1/" + name, "mp3", DataBaseManager.MEDIA_LOCATION_DOWNLAODING,
                "Downloading/" + name + ".mp3", "2024.01.01 10:00", "2024.01.01 10:00", "");
        db.updateToLibrary(id, DataBaseManager.MEDIA_LOCATION_MUSIC, 3,
 "Music/" + name + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        return file.getPath();
    }

    /** Songs played one after another from the library, as its Play buttons do. */
    static void play(MainActivity main, String... paths) {
        for (String path : paths) {
            main.playAudio(path);
            idleFor(200);
        }
    }

    /** The title bar's music button, then the player screen it starts. */
    static ActivityController<PlayerActivity> openPlayer(MainActivity main) {
        main.findViewById(R.id.music_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, next).setup();
    }

    /** Time passes in steps of 50 ms, so animation frames come as they would. */
    static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int seconds(Activity activity, int id) {
        String[] parts = text(activity, id).split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
