/*
 * A single Robolectric test drives the video library tab from start to end. It adds three
 * downloaded mp4 entries, opens the list and checks each action both on the visible rows and in
 * DataBaseManager's video items. The steps share one list and one database and run in a fixed
 * order. Each deletion shrinks the list that later steps index into, so moving a step changes
 * which clip a row position points at.
 */
package com.belritra.u2b;

import static com.belritra.u2b.MusicLibraryTest.addDownloaded;
import static com.belritra.u2b.MusicLibraryTest.openLibraryList;
import static com.belritra.u2b.MusicLibraryTest.row;
import static com.belritra.u2b.MusicMenuTest.menu;
import static com.belritra.u2b.MusicMenuTest.submitName;
import static com.belritra.u2b.MusicMenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belritra.filemanager.folders.FolderActivity;
import com.belritra.u2b.video.VideoPlayerDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Library tab, Video: rows, Play, the row menu, batch delete, Back, a missing file. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    /**
     * Reads the file-name text of the row that MusicLibraryTest's row helper returns for position
     * pos.
     */
    static String rowName(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.lib_video_item_filetext)).getText().toString();
    }

    @Test
    public void videoListPlaysMenuBatchDeleteAndMissingFile() throws Exception {
        // launchAllowed answers both permission requests and idles, so no permission dialog is
        // still pending when the tab is opened.
        MainActivity main = TestApp.launchAllowed();
        // The clips are added in this order, and row 0 is later expected to be "First clip", so
        // the list is expected to keep the order in which they were added.
        File clip = addDownloaded("First clip", "mp4", DataBaseManager.MEDIA_LOCATION_VIDEO);
        File second = addDownloaded("Second clip", "mp4", DataBaseManager.MEDIA_LOCATION_VIDEO);
        File third = addDownloaded("Third clip", "mp4", DataBaseManager.MEDIA_LOCATION_VIDEO);
        ListView list = openLibraryList(main, R.id.library_videobtn, R.id.lib_video_list);
        // The database is read next to the list so that every step checks the stored items as well
        // as the rows drawn from them.
        DataBaseManager db = DataBaseManager.Instance(null);
        assertEquals(3, list.getCount());
        assertEquals("First clip", rowName(list, 0));
        // Only the start of the info line is compared: the size, the extension and the first
        // characters of the field that follows.
        assertTrue(((TextView) row(list, 0).findViewById(R.id.lib_video_item_fileinfo)).getText()
                .toString().startsWith("2.00K | mp4 | 20"));

        // Play: the video screen plays the file with its name shown
        row(list, 0).findViewById(R.id.lib_video_item_playbtn).performClick();
        // The intent is taken from what the Play button actually started, so the player is built
        // with exactly the extras the row passed.
        Intent play = shadowOf(main).getNextStartedActivity();
        VideoPlayerDemoActivity player = Robolectric.buildActivity(VideoPlayerDemoActivity.class, play).setup().get();
        assertEquals("First clip", ((TextView) player.findViewById(R.id.video_player_name)).getText().toString());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player_view));
        assertEquals(clip.getPath(), video.getVideoPath());
        // START means the VideoView was told to play, not only given the path.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // menu: rename, info, open saved folder, delete
        menu(list, 0, R.id.lib_video_item_morebtn, R.id.menu_rename);
        // MusicMenuTest's submitName fills in the rename dialog and checks the confirmation text.
        // The new name must then show both on the row and in the stored item.
        submitName(ShadowDialog.getLatestDialog(), "Renamed clip", "Renamed successfully.");
        assertEquals("Renamed clip", rowName(list, 0));
        assertEquals("Renamed clip", db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_VIDEO).get(0).mShowname);
        menu(list, 0, R.id.lib_video_item_morebtn, R.id.menu_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Title:\tRenamed clip", text(info, R.id.tv_name));
        assertEquals("Duration:\t03:05", text(info, R.id.tv_duration));
        assertEquals("Path:\t" + clip.getPath(), text(info, R.id.tv_path));
        menu(list, 0, R.id.lib_video_item_morebtn, R.id.menu_video_open_saved_folder);
        // Nothing has been deleted yet, so the saved folder should still list all three clips.
        Intent folder = shadowOf(main).getNextStartedActivity();
        FolderActivity folderActivity = Robolectric.buildActivity(FolderActivity.class, folder).setup().get();
        assertEquals(3, ((ListView) folderActivity.findViewById(R.id.folder_list)).getCount());
        // This removes First clip's file, row and item. Rows 0 and 1 are now Second clip and Third
        // clip.
        menu(list, 0, R.id.lib_video_item_morebtn, R.id.emnu_video_delete);
        assertFalse(clip.exists());
        assertEquals(2, list.getCount());
        assertEquals(2, db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_VIDEO).size());

        // long press: batch mode; Back leaves it, a second Back is the activity's again
        row(list, 0).performLongClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_delete_all).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.lib_video_radio).getVisibility());
        // The first Back only leaves batch mode, so the task must stay in front. Only the second
        // Back reaches the activity, which moves the task to the back.
        main.onBackPressed();
        TestApp.idle();
        assertEquals(View.GONE, main.findViewById(R.id.video_delete_all).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.lib_video_radio).getVisibility());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // batch: a long press checks a row, Delete removes it
        row(list, 1).performLongClick();
        main.findViewById(R.id.video_delete_all).performClick();
        TestApp.idle();
        assertFalse(third.exists());
        assertEquals(1, list.getCount());
        assertEquals("Second clip", rowName(list, 0));
        assertEquals(1, db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_VIDEO).size());
        // A finished batch delete also ends batch mode and hides the Delete button.
        assertEquals(View.GONE, main.findViewById(R.id.video_delete_all).getVisibility());

        // a missing file: NoneMediaDialog, Remove takes the row out
        assertTrue(second.delete());
        row(list, 0).findViewById(R.id.lib_video_item_playbtn).performClick();
        Dialog none = ShadowDialog.getLatestDialog();
        assertEquals("This Video is not exists", text(none, R.id.tv_title));
        // Remove clears the last row from both the list and the database.
        none.findViewById(R.id.tv_remove).performClick();
        TestApp.idle();
        assertEquals(0, list.getCount());
        assertEquals(0, db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_VIDEO).size());
    }
}
