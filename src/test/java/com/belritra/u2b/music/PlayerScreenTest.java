/*
 * The test drives PlayerActivity, opened from the title bar's music button, through play and
 * pause, previous and next, the mode cycle and seeking. It then simulates a restart and checks
 * that the last song, its position and its mode come back. All the steps share one
 * PlayerServicePlus instance and one playlist, so each step starts from the song and mode the
 * previous step left. The restart clears MusicPlayerList's static instance by reflection, so the
 * state can only come back through whatever the app stored.
 */
package com.belritra.u2b.music;

import static com.belritra.u2b.music.MusicTests.icon;
import static com.belritra.u2b.music.MusicTests.idleFor;
import static com.belritra.u2b.music.MusicTests.seconds;
import static com.belritra.u2b.music.MusicTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;
import com.belritra.u2b.music.player.MusicPlayerList;
import com.belritra.u2b.music.player.PlayerServicePlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The player screen from the title bar's music button, and the last song back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void playerScreenPlaysPausesStepsCyclesSeeksAndResumesAfterRestart() throws Exception {
        ActivityController<MainActivity> mainController = MusicTests.launch();
        MainActivity main = mainController.get();
        // Gamma is played last, so it is current when the screen opens.
        MusicTests.play(main, MusicTests.addSong("Alpha", 200_000), MusicTests.addSong("Beta", 180_000),
                MusicTests.addSong("Gamma", 150_000));
        ActivityController<PlayerActivity> playerController = MusicTests.openPlayer(main);
        PlayerActivity player = playerController.get();
        View platter = player.findViewById(R.id.iv_plat);
        // 5_500 ms of playback shows as 00:05, because the time text counts whole seconds.
        idleFor(5_500);
        assertEquals("Gamma", text(player, R.id.scroll_text));
        assertEquals("02:30", text(player, R.id.duration));
        assertEquals("00:05", text(player, R.id.time));
        assertEquals(R.drawable.ic_pause, icon(player, R.id.fab));
        // The platter turns while a song plays, so its angle is no longer 0.
        assertNotEquals(0f, platter.getRotation(), 0.01f);

        // pause: icon and platter stop; play again: both go on
        player.findViewById(R.id.fab).performClick();
        idleFor(1_000);
        assertFalse(PlayerServicePlus.Instace().isPlaying());
        assertEquals(R.drawable.ic_play, icon(player, R.id.fab));
        // While paused, the angle must stay the same over 2 s.
        float angle = platter.getRotation();
        idleFor(2_000);
        assertEquals(angle, platter.getRotation(), 0.01f);
        player.findViewById(R.id.fab).performClick();
        idleFor(2_000);
        assertTrue(PlayerServicePlus.Instace().isPlaying());
        assertEquals(R.drawable.ic_pause, icon(player, R.id.fab));
        assertNotEquals(angle, platter.getRotation(), 0.01f);

        // next wraps from the last song to the first, previous back past the first to the last
        player.findViewById(R.id.next).performClick();
        idleFor(1_000);
        assertEquals("Alpha", text(player, R.id.scroll_text));
        assertEquals("03:20", text(player, R.id.duration));
        player.findViewById(R.id.previous).performClick();
        idleFor(1_000);
        assertEquals("Gamma", text(player, R.id.scroll_text));
        player.findViewById(R.id.previous).performClick();
        idleFor(1_000);
        assertEquals("Beta", text(player, R.id.scroll_text));

        // mode: repeat -> shuffle -> single -> repeat -> shuffle
        assertEquals(R.drawable.ic_mode_repeat, icon(player, R.id.repeat));
        // Each tap moves to the next mode and its icon. Four taps from repeat end on shuffle,
        // which the player reports as MODE_RANDOM.
        for (int expected : new int[] {R.drawable.ic_mode_shuffle, R.drawable.ic_mode_single,
                R.drawable.ic_mode_repeat, R.drawable.ic_mode_shuffle}) {
            player.findViewById(R.id.repeat).performClick();
            assertEquals(expected, icon(player, R.id.repeat));
        }
        assertEquals(MusicPlayerList.Mode.MODE_RANDOM, PlayerServicePlus.Instace().getPlayList().getMode());

        // seek: the user drags the bar to 3/4 of Beta (180 s), then pauses there
        SeekBar bar = player.findViewById(R.id.player_sb);
        assertEquals(180, bar.getMax());
        // 0.75 of Beta's 180 s is 135 s. The check allows 130 to 140 for touch rounding and the
        // 600 ms that follow.
        drag(bar, 0.75f);
        idleFor(600);
        assertTrue("seek bar at " + bar.getProgress(), bar.getProgress() >= 130 && bar.getProgress() <= 140);
        assertEquals(bar.getProgress(), seconds(player, R.id.time));
        // Pausing right after the seek fixes the position that must survive the restart.
        player.findViewById(R.id.fab).performClick();
        idleFor(100);
        int saved = bar.getProgress();

        // restart: screens closed, service gone, a new process
        playerController.pause().stop().destroy();
        mainController.pause().stop().destroy();
        idleFor(100);
        // Clearing the static instance by reflection makes the next launch build the player list
        // from nothing, as a new process would.
        Field instance = MusicPlayerList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // MainActivity is built without the guide's intent, the way a later start of the app would
        // be.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        player = MusicTests.openPlayer(main).get();
        assertEquals("Beta", text(player, R.id.scroll_text));
        assertEquals(saved, seconds(player, R.id.time));
        assertEquals(R.drawable.ic_mode_shuffle, icon(player, R.id.repeat));
        // a song queued (the library's add to playlist), then deleted in the sheet: Beta stays
        PlayerServicePlus.Instace().addMusic(new MusicContent.MusicItem(99, 99, 0, "Delta", "", 0,
                MusicTests.addSong("Delta", 100_000)), false);
        player.findViewById(R.id.playlist).performClick();
        idleFor(200);
        RecyclerView tracks = ShadowDialog.getLatestDialog().findViewById(R.id.tracks);
        // The delete button on the fourth laid-out row of the sheet is pressed, and deleting it
        // must leave Beta current.
        tracks.getChildAt(3).findViewById(R.id.delete).performClick();
        idleFor(200);
        assertEquals("Beta", PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getTitle());
        player.findViewById(R.id.fab).performClick();
        idleFor(1_000);
        assertTrue(PlayerServicePlus.Instace().isPlaying());
        assertEquals("Beta", text(player, R.id.scroll_text));
        // Play resumes from the saved position, allowing up to 2 s for the 1000 ms that follow.
        assertTrue(seconds(player, R.id.time) >= saved && seconds(player, R.id.time) <= saved + 2);
    }

    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // x is the chosen fraction of the bar's track between its paddings. For example, width 500
        // with 20 px paddings gives 20 + 460 × 0.75 = 365.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        // A press and a release at the same x, 50 ms apart, act as a tap on that point of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
