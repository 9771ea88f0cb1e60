/*
 * Drives the player screen's playlist sheet as a user would, starting from MusicTests.launch and
 * three songs played from the library. Each step relies on the queue the previous one left behind,
 * so the steps must stay in this order. After every action the test checks three things: the
 * sheet's count text and rows, the PlayerServicePlus queue, and the music playlist rows that
 * DataBaseManager returns. The player is reopened once because deleting the last track or pressing
 * Clear finishes it.
 */
package com.belritra.u2b.music;

import static com.belritra.u2b.music.MusicTests.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;
import com.belritra.u2b.music.player.PlayerServicePlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The playlist sheet of the player screen: the queue, tap to play, delete, Clear. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSheetTest {

    @Test
    public void sheetListsPlaysDeletesAndClears() throws Exception {
        MainActivity main = MusicTests.launch().get();
        String alpha = MusicTests.addSong("Alpha", 200_000);
        String beta = MusicTests.addSong("Beta", 180_000);
        // Playing the three songs in turn queues them as Alpha, Beta, Gamma, with Gamma played
        // last, so row 2 is the one highlighted.
        MusicTests.play(main, alpha, beta, MusicTests.addSong("Gamma", 150_000));
        PlayerActivity player = MusicTests.openPlayer(main).get();
        Dialog sheet = openSheet(player);
        assertEquals("Now Playing(3)", ((TextView) sheet.findViewById(R.id.tv_num)).getText().toString());
        RecyclerView tracks = sheet.findViewById(R.id.tracks);
        assertEquals(3, tracks.getChildCount());
        assertEquals("Alpha", title(tracks, 0).getText().toString());
        assertHighlighted(tracks, 2);

        // a tap plays the track and moves the highlight
        tracks.getChildAt(0).performClick();
        // Runs the main looper for 500 ms in 50 ms steps so the tapped track can start and the
        // list can redraw before it is checked.
        idleFor(500);
        assertEquals(alpha, PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getFilePath());
        assertTrue(PlayerServicePlus.Instace().isPlaying());
        assertHighlighted(tracks, 0);

        // delete Beta, then the playing Alpha: queue, database and count follow
        tracks.getChildAt(1).findViewById(R.id.delete).performClick();
        idleFor(200);
        // With Beta removed the queue is Alpha, Gamma, so row 0 is the playing Alpha that the next
        // delete removes.
        assertEquals("Now Playing(2)", ((TextView) sheet.findViewById(R.id.tv_num)).getText().toString());
        assertEquals(2, PlayerServicePlus.Instace().getPlayList().getPlayList().size());
        assertEquals(2, DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());
        assertEquals(2, tracks.getChildCount());
        tracks.getChildAt(0).findViewById(R.id.delete).performClick();
        idleFor(500);
        assertEquals("Now Playing(1)", ((TextView) sheet.findViewById(R.id.tv_num)).getText().toString());
        // Removing the current track moves playback on to the one left, Gamma.
        assertEquals("Gamma", PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getTitle());
        assertEquals(1, DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());

        // deleting the last track closes the sheet and the player
        tracks.getChildAt(0).findViewById(R.id.delete).performClick();
        idleFor(200);
        assertFalse(sheet.isShowing());
        assertTrue(player.isFinishing());
        assertEquals(0, PlayerServicePlus.Instace().getPlayList().getPlayList().size());
        assertEquals(0, DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());

        // Clear empties queue and database and closes the player
        MusicTests.play(main, alpha, beta);
        // A new player and sheet are needed because the previous player is finishing; playing two
        // songs makes the count 2.
        player = MusicTests.openPlayer(main).get();
        sheet = openSheet(player);
        assertEquals("Now Playing(2)", ((TextView) sheet.findViewById(R.id.tv_num)).getText().toString());
        sheet.findViewById(R.id.tv_clear).performClick();
        idleFor(200);
        assertFalse(sheet.isShowing());
        assertTrue(player.isFinishing());
        assertFalse(PlayerServicePlus.Instace().isPlaying());
        assertEquals(0, PlayerServicePlus.Instace().getPlayList().getPlayList().size());
        assertEquals(0, DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC).size());

        // a song queued unplayed (the library's add to playlist): none current, previous plays it
        PlayerServicePlus.Instace().addMusic(new MusicContent.MusicItem(1, 1, 0, "Alpha", "", 0, alpha), false);
        // Nothing is current after addMusic with false, and previous then starts the only queued
        // song.
        MusicTests.openPlayer(main).get().findViewById(R.id.previous).performClick();
        idleFor(500);
        assertEquals(alpha, PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getFilePath());
        assertTrue(PlayerServicePlus.Instace().isPlaying());
    }

    /**
     * Takes the most recent dialog as the sheet, so no other dialog may open between the click and
     * ShadowDialog.getLatestDialog.
     */
    private static Dialog openSheet(PlayerActivity player) {
        player.findViewById(R.id.playlist).performClick();
        idleFor(200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    private static TextView title(RecyclerView tracks, int row) {
        return tracks.getChildAt(row).findViewById(R.id.title);
    }

    /**
     * Exactly the given row must have its title in colorPrimary and every other row a different
     * colour; the message names the row that fails.
     */
    private static void assertHighlighted(RecyclerView tracks, int row) {
        int primary = tracks.getResources().getColor(R.color.colorPrimary);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            assertEquals("row " + i, i == row, title(tracks, i).getCurrentTextColor() == primary);
        }
    }
}
