/*
 * Holds the Music library tests and the helpers that MusicMenuTest imports. addDownloaded puts a
 * finished item into the database and save folder the way the download flow leaves it.
 * openLibraryList opens a list and lays it out so rows exist as child views, and row then re-lays
 * out the list before each read. One test plays, plays all and batch-deletes two songs, and checks
 * the list, files, database and playlist afterwards. The other test reads the manager's private
 * listener list by reflection to check that the music and video list adapters are registered while
 * the screen is open and removed when it is destroyed.
 */
package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.u2b.music.player.PlayerServicePlus;
import com.kcode.lib.utils.StringUtil;
import com.kcode.lib.utils.permission.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Library tab, Music: rows, Play, Play all, batch mode with select all, Delete and Back. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    /**
     * A finished download as the downloading list leaves it: the row added while downloading,
     * the file in its save folder, the row moved to the music or video location.
     */
    static File addDownloaded(String name, String format, int location) throws Exception {
        // The item's file name comes from newFileName with a made-up local link plus the format,
        // and its dates use minute precision.
        String file = LibraryFileItem.newFileName("http://127.0.0.1/" + name, name) + "." + format;
        String date = StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd HH:mm");
        DataBaseManager db = DataBaseManager.Instance(null);
        // The item is added first at the downloading location under "Downloading/", with 2048
        // bytes. The returned id is used to move it below.
        int id = db.addToLibrary(name, 2048, "http://127.0.0.1/" + name, format, DataBaseManager.MEDIA_LOCATION_DOWNLAODING,
                "Downloading/" + file, date, date, "");
        // Music location goes to the music folder; any other location goes to the video folder.
        File saved = new File(LibraryFileItem.getLocalSaveTypeDir(location == DataBaseManager.MEDIA_LOCATION_MUSIC ? LibraryFileItem.FILE_TYPE_MUSIC : LibraryFileItem.FILE_TYPE_VIDEO), file);
        // 2048 zero bytes, matching the stored size, which the list shows as "2.00K" (2048 /
        // 1024).
        Files.write(saved.toPath(), new byte[2048]);
        // The player and the metadata retriever are both told the file lasts 185000 ms. The info
        // dialog in MusicMenuTest shows this as 03:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()),
                new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaMetadataRetriever.addMetadata(saved.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        // Moves the entry to its final location and path, as a finished download does. The
        // following idle lets the resulting list updates run.
        db.updateToLibrary(id, location, 2048, (location == DataBaseManager.MEDIA_LOCATION_MUSIC ? "Music/" : "Video/")
 + file);
        TestApp.idle();
        return saved;
    }

    /** The Library tab of the bottom navigation, then the given list's button. */
    static ListView openLibraryList(MainActivity main, int tabButton, int listId) {
        main.findViewById(R.id.navigation_library).performClick();
        main.findViewById(tabButton).performClick();
        TestApp.idle();
        ListView listView = main.findViewById(listId);
        // A ListView creates no child views until it is measured and laid out, so without this
        // getChildAt would return null.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 1920);
        return listView;
    }

    static View row(ListView listView, int pos) {
        // Lays out again after idle so adapter changes are shown. pos is a child index, which
        // matches the adapter position only while every row fits unscrolled in 1920 pixels.
        relayout(listView);
        return listView.getChildAt(pos);
    }

    static void relayout(ListView listView) {
        TestApp.idle();
        listView.layout(0, 0, 1080, 1920);
    }

    private static boolean checked(ListView list, int pos) {
        android.widget.ImageView mark = row(list, pos).findViewById(R.id.lib_music_radio);
        // A row counts as checked when its mark's drawable was created from R.drawable.ic_select.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_select;
    }

    @Test
    public void musicListPlaysPlaysAllAndDeletesInBatchMode() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        File one = addDownloaded("First song", "mp3", DataBaseManager.MEDIA_LOCATION_MUSIC);
        File two = addDownloaded("Second song", "mp3", DataBaseManager.MEDIA_LOCATION_MUSIC);
        ListView list = openLibraryList(main, R.id.library_musicbtn, R.id.lib_music_list);
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_music_vew).getVisibility());

        assertEquals(2, list.getCount());
        View first = row(list, 0);
        assertEquals("First song", ((TextView) first.findViewById(R.id.lib_music_item_filetext)).getText());
        String today = StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd");
        // 2048 bytes show as "2.00K", followed by the format and today's date with day precision.
        assertEquals("2.00K | mp3 | " + today,
                ((TextView) first.findViewById(R.id.lib_music_item_fileinfo)).getText().toString());

        // Play: the song joins the playlist and plays; its row turns current with pause/play
        first.findViewById(R.id.lib_music_item_playbtn).performClick();
        TestApp.idle();
        PlayerServicePlus player = PlayerServicePlus.Instace();
        assertTrue(player.isPlaying());
        assertEquals(one.getPath(), player.getPlayList().getCurrentMusic().getFilePath());
        // The row is fetched again after relayout because playing changes how the row is drawn.
        first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.lib_play).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.lib_music_item_playbtn).getVisibility());
        // lib_play toggles pause and play: the first tap pauses, and the second, on the re-fetched
        // row, plays again.
        first.findViewById(R.id.lib_play).performClick();
        assertFalse(player.isPlaying());
        row(list, 0).findViewById(R.id.lib_play).performClick();
        assertTrue(player.isPlaying());

        // Play all: every row queued, the first one playing
        main.findViewById(R.id.lib_music_playallbtn).performClick();
        TestApp.idle();
        // Both songs are queued, with the first one current.
        assertEquals(2, player.getPlayList().getPlayList().size());
        assertEquals(one.getPath(), player.getPlayList().getCurrentMusic().getFilePath());
        assertTrue(player.isPlaying());

        // long press: batch mode with check marks, select all and Delete
        row(list, 1).performLongClick();
        TestApp.idle();
        View selectAll = main.findViewById(R.id.lib_music_batchbtn);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.music_delete_all).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.lib_music_radio).getVisibility());
        // Back leaves batch mode
        main.onBackPressed();
        TestApp.idle();
        assertEquals(View.GONE, selectAll.getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.lib_music_radio).getVisibility());

        // select all checks every row, a second tap none; a tap checks the playing row, Delete
        // removes it and the next song plays
        row(list, 1).performLongClick();
        selectAll.performClick();
        TestApp.idle();
        assertTrue(checked(list, 0) && checked(list, 1));
        selectAll.performClick();
        TestApp.idle();
        assertFalse(checked(list, 0) || checked(list, 1));
        // In batch mode a tap checks the row instead of playing it. Row 0 is the song that is
        // playing.
        row(list, 0).performClick();
        TestApp.idle();
        assertTrue(checked(list, 0));
        main.findViewById(R.id.music_delete_all).performClick();
        // the row leaves the list on the UI thread, not while its file is deleted in the background
        Thread.sleep(300);
        // The main looper has not been idled, so the adapter still holds both rows.
        assertEquals(2, list.getAdapter().getCount());
        // Polls up to 100 times at 20 ms, about 2 s, idling each time, until the second song is
        // current and playing.
        for (int i = 0; i < 100 && !(player.isPlaying() && two.getPath().equals(
                player.getPlayList().getCurrentMusic().getFilePath())); i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        TestApp.idle();
        assertEquals(1, list.getCount());
        assertEquals("Second song", ((TextView) row(list, 0).findViewById(R.id.lib_music_item_filetext)).getText());
        assertFalse(one.exists());
        assertTrue(two.exists());
        // Only the second song remains at the music location, and the playlist table has a single
        // entry.
        assertEquals(1, DataBaseManager.Instance(null).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC).size());
        List<?> playlist = player.getPlayList().getPlayList();
        assertEquals(1, playlist.size());
        assertEquals(1, DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());
        assertEquals(View.GONE, selectAll.getVisibility());
        assertEquals(two.getPath(), player.getPlayList().getCurrentMusic().getFilePath());
        assertTrue(player.isPlaying());
    }

    /** A closed screen: the database manager keeps neither of its library list adapters. */
    @Test
    public void closedScreenLeavesNoLibraryListener() throws Exception {
        // launch() rather than launchAllowed so the controller stays available for destroy.
        ActivityController<MainActivity> app = TestApp.launch();
        TestApp.allow(app.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        TestApp.allow(app.get(), Manifest.permission.READ_PHONE_STATE, PermissionUtils.CODE_READ_PHONE_STATE);
        // Reads the private mLibraryListeners by reflection. The later check reads the same list
        // object this field holds now.
        Field field = DataBaseManager.class.getDeclaredField("mLibraryListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(DataBaseManager.Instance(null));
        Object music = ((ListView) app.get().findViewById(R.id.lib_music_list)).getAdapter();
        Object video = ((ListView) app.get().findViewById(R.id.lib_video_list)).getAdapter();
        // Both library list adapters are registered while the activity is alive.
        assertTrue(listeners.contains(music) && listeners.contains(video));
        app.pause().stop().destroy();
        // After destroy, neither adapter may remain in the list.
        assertFalse(listeners.contains(music) || listeners.contains(video));
    }
}
