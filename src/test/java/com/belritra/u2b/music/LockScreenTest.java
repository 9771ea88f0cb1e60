/*
 * The test checks that screen-off and screen-on broadcasts open LockActivity only while music
 * plays and never on top of itself. It also checks that the lock screen's clock, song info and
 * buttons follow the shared MusicPlayerList player. onTop sets the task list that the
 * ActivityManager shadow reports, so each broadcast is tested against a chosen top activity. swipe
 * sends a full touch sequence through the activity's window, the way a finger would.
 */
package com.belritra.u2b.music;

import static com.belritra.u2b.music.MusicTests.icon;
import static com.belritra.u2b.music.MusicTests.idleFor;
import static com.belritra.u2b.music.MusicTests.seconds;
import static com.belritra.u2b.music.MusicTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;
import com.belritra.u2b.music.lock.LockActivity;
import com.belritra.u2b.music.player.MusicPlayerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The lock-screen player: opened by the screen going off or on while music plays. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void screenOffOpensLockPlayerOnceWhoseControlsWorkAndSwipeCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = MusicTests.launch().get();
        // Clearing the started-activity queue first means the null check below sees only what the
        // screen-off broadcast started.
        shadowOf(app).clearNextStartedActivities();
        screen(Intent.ACTION_SCREEN_OFF);
        assertNull("no music, no lock screen", shadowOf(app).getNextStartedActivity());
        // Beta is played last, so it is the current song when the lock screen opens.
        MusicTests.play(main, MusicTests.addSong("Alpha", 200_000), MusicTests.addSong("Beta", 180_000));

        screen(Intent.ACTION_SCREEN_OFF);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, next).setup().get();
        // Reporting LockActivity as the top activity before SCREEN_ON lets the next check confirm
        // that it is not started again over itself.
        onTop(LockActivity.class);
        screen(Intent.ACTION_SCREEN_ON);
        assertNull("not over itself", shadowOf(app).getNextStartedActivity());

        idleFor(1_100);
        Date now = new Date();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), text(lock, R.id.tv_date_time));
        assertTrue(text(lock, R.id.tv_date).endsWith(new SimpleDateFormat("yyyy", Locale.getDefault()).format(now)));
        // About 3000 ms have now passed since the lock screen opened. The bar counts in seconds,
        // so Beta's 180_000 ms gives a max of 180, and a progress of 2 to 3 allows for exactly
        // when playback started.
        idleFor(1_900);
        assertEquals("Beta", text(lock, R.id.scroll_text));
        assertEquals("03:00", text(lock, R.id.duration));
        SeekBar bar = lock.findViewById(R.id.player_sb);
        assertEquals(180, bar.getMax());
        assertTrue(bar.getProgress() >= 2 && bar.getProgress() <= 3);
        // The time text, turned into seconds by MusicTests.seconds, must match the bar. For
        // example, "00:02" gives 2.
        assertEquals(bar.getProgress(), seconds(lock, R.id.time));

        // Previous from Beta goes to Alpha, whose 200_000 ms shows as 03:20.
        lock.findViewById(R.id.previous).performClick();
        idleFor(1_000);
        assertEquals("Alpha", text(lock, R.id.scroll_text));
        assertEquals("03:20", text(lock, R.id.duration));
        // The same fab button pauses and resumes. Its icon shows play while paused and pause while
        // playing.
        lock.findViewById(R.id.fab).performClick();
        idleFor(1_000);
        assertFalse(MusicPlayerList.getPlayer().isPlaying());
        assertEquals(R.drawable.ic_play, icon(lock, R.id.fab));
        lock.findViewById(R.id.fab).performClick();
        idleFor(1_000);
        assertTrue(MusicPlayerList.getPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause, icon(lock, R.id.fab));
        lock.findViewById(R.id.next).performClick();
        idleFor(1_000);
        assertEquals("Beta", text(lock, R.id.scroll_text));

        // a swipe across the screen closes it; the screen coming on opens it again
        swipe(lock, lock.findViewById(R.id.lock_view));
        assertTrue(lock.isFinishing());
        // Once MainActivity is reported on top again, the next screen-on must start the lock
        // screen anew.
        onTop(MainActivity.class);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void screen(String action) {
        // The broadcast goes through the application, then 100 ms pass so the receivers and
        // anything they start can run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idleFor(100);
    }

    /** What the system reports as the top activity of the app's task. */
    private static void onTop(Class<? extends Activity> activity) {
        // The fake task list holds one task, whose top activity is the given class.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** A finger from the left edge of the view to its right, through the window as a user does. */
    private static void swipe(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The finger runs along the view's vertical middle, 10 px in from each side. For example,
        // a view at x 0 and 1080 wide gives from 10 and to 1070.
        float y = at[1] + view.getHeight() / 2f;
        float from = at[0] + 10;
        float to = at[0] + view.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 20 ms apart, each a fifth of the way further. With from 10 and to 1070 they
        // land at 222, 434, 646, 858 and 1070.
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        // The lift comes at t + 120, after the last move at t + 100, so the events stay in time
        // order.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
        idleFor(100);
    }
}
