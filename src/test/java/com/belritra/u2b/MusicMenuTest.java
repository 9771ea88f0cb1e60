/*
 * Runs one test that drives each item of a music row's pop-up menu in turn, on two songs made by
 * addDownloaded, and checks the list, database, player and dialogs after each step. The steps
 * build on one another. Play adds "Menu song" to the playlist, which is why the delete step leaves
 * one entry. The song renamed while playing is the one later shown in the info dialog and then
 * deleted. Finally the remaining song's file is deleted so that playing it opens the dialog for a
 * missing file. menu, text, submitName and rowName are static helpers that keep each step short.
 */
package com.belritra.u2b;

import static com.belritra.u2b.MusicLibraryTest.addDownloaded;
import static com.belritra.u2b.MusicLibraryTest.openLibraryList;
import static com.belritra.u2b.MusicLibraryTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belritra.filemanager.folders.FolderActivity;
import com.belritra.u2b.music.player.PlayerServicePlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A music row's menu: add to playlist, rename, info, open saved folder, delete; a missing file. */
@RunWith(RobolectricTestRunner.class)
public class MusicMenuTest {

    /** The row's "more" button, then the pop-up menu's item as a user's tap picks it. */
    static void menu(ListView list, int pos, int moreButton, int itemId) {
        // Taps the row's more button, then calls the latest pop-up's item listener directly with
        // the item found by id, which is what a tap on that item does. Idle runs any work it
        // posts.
        row(list, pos).findViewById(moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestApp.idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void submitName(Dialog rename, String name, String toast) {
        ((EditText) rename.findViewById(R.id.edit_name)).setText(name);
        rename.findViewById(R.id.tv_submit).performClick();
        TestApp.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    static String rowName(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.lib_music_item_filetext)).getText().toString();
    }

    @Test
    public void musicRowMenu() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        File song = addDownloaded("Menu song", "mp3", DataBaseManager.MEDIA_LOCATION_MUSIC);
        File other = addDownloaded("Other song", "mp3", DataBaseManager.MEDIA_LOCATION_MUSIC);
        ListView list = openLibraryList(main, R.id.library_musicbtn, R.id.lib_music_list);
        DataBaseManager db = DataBaseManager.Instance(null);
        // The first music entry is the one shown as "Menu song" in the rename field below. Its id
        // is used to check the stored name after renaming.
        int songId = db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC).get(0).mFileId;
        PlayerServicePlus player = PlayerServicePlus.Instace();

        // add to playlist: queued, not played
        menu(list, 1, R.id.lib_music_item_morebtn, R.id.menu_add_to_playlist);
        assertEquals(1, player.getPlayList().getPlayList().size());
        assertFalse(player.isPlaying());
        assertEquals(1, db.getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());

        // rename the playing song: empty and unchanged names refused, a new one taken everywhere
        row(list, 0).findViewById(R.id.lib_music_item_playbtn).performClick();
        TestApp.idle();
        menu(list, 0, R.id.lib_music_item_morebtn, R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Menu song", ((EditText) rename.findViewById(R.id.edit_name)).getText().toString());
        rename.findViewById(R.id.iv_delete).performClick();
        submitName(rename, "", "music name is empty");
        submitName(rename, "Menu song", "do not submit the same name");
        assertTrue(rename.isShowing());
        // Only a new, non-empty name is accepted: it closes the dialog and updates the row, the
        // database and the player.
        submitName(rename, "New title", "Renamed successfully.");
        assertFalse(rename.isShowing());
        assertEquals("New title", rowName(list, 0));
        assertEquals("New title", db.getLibraryItem(songId).mShowname);
        assertEquals("New title", player.getPlayList().getCurrentMusic().getTitle());

        // info, Copy puts the source on the clipboard
        menu(list, 0, R.id.lib_music_item_morebtn, R.id.menu_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Title:\tNew title", text(info, R.id.tv_name));
        assertEquals("Format:\tmp3", text(info, R.id.tv_format));
        // 185000 ms from addDownloaded is 185 s, shown as 03:05.
        assertEquals("Duration:\t03:05", text(info, R.id.tv_duration));
        // 2048 bytes show as 2.00K.
        assertEquals("Size:\t2.00K", text(info, R.id.tv_size));
        assertEquals("Path:\t" + song.getPath(), text(info, R.id.tv_path));
        // Only the start of the dates is checked, because they depend on when the test runs: a
        // four-digit year beginning with "20".
        assertTrue(text(info, R.id.tv_create_date).startsWith("Created Date:\t20"));
        assertTrue(text(info, R.id.tv_modify_date).startsWith("Modified Date:\t20"));
        assertEquals("Source:\nhttp://127.0.0.1/Menu song", text(info, R.id.tv_source));
        info.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/Menu song", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // open saved folder: FolderActivity lists that folder's files
        menu(list, 0, R.id.lib_music_item_morebtn, R.id.menu_open_saved_folder);
        // The menu item starts FolderActivity; building it from that intent shows the folder it
        // was given.
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), folder.getComponent().getClassName());
        FolderActivity folderActivity = Robolectric.buildActivity(FolderActivity.class, folder).setup().get();
        ListView files = folderActivity.findViewById(R.id.folder_list);
        // Both songs are in the music folder. Their order in the list is not fixed, so either
        // position may hold the song.
        assertEquals(2, files.getCount());
        assertTrue(files.getAdapter().getItem(0).equals(song.getName()) || files.getAdapter().getItem(1).equals(song.getName()));

        // delete: file, row, database row and playlist entry go
        menu(list, 0, R.id.lib_music_item_morebtn, R.id.emnu_delete);
        assertFalse(song.exists());
        assertEquals(1, list.getCount());
        assertEquals("Other song", rowName(list, 0));
        assertEquals(1, db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC).size());
        assertEquals(1, player.getPlayList().getPlayList().size());

        // a row whose file is gone: NoneMediaDialog, Remove takes the row out
        assertTrue(other.delete());
        row(list, 0).findViewById(R.id.lib_music_item_playbtn).performClick();
        Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        assertEquals("This Song is not exists", text(none, R.id.tv_title));
        // Remove closes the dialog and takes out both the row and the database entry.
        none.findViewById(R.id.tv_remove).performClick();
        TestApp.idle();
        assertFalse(none.isShowing());
        assertEquals(0, list.getCount());
        assertEquals(0, db.getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC).size());
    }
}
