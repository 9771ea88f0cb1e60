/*
 * The test plays two songs and then checks the music notification the way the status bar would see
 * it. It inflates the posted contentView and clicks the buttons inside it. After every click, 1000
 * ms pass so the posted notification can be replaced before it is read again. assertShows checks
 * the drawn title and play icon against the player's current song, so the notification and the
 * player must agree.
 */
package com.belritra.u2b.music;

import static com.belritra.u2b.music.MusicTests.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;
import com.belritra.u2b.music.player.MusicPlayerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The music notification: title and play state, its four buttons, and a tap on it. */
@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {

    @Test
    public void notificationShowsSongAndItsButtonsAndTapWork() throws Exception {
        MainActivity main = MusicTests.launch().get();
        MusicTests.play(main, MusicTests.addSong("Alpha", 200_000), MusicTests.addSong("Beta", 180_000));
        // Beta, played last, is the current song once the notification has been posted.
        idleFor(1_000);
        assertShows("Beta", true);
        // posted again on every change, so it neither sounds nor vibrates
        assertEquals(0, notification().defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        // Previous from Beta goes to Alpha, and the notification must follow.
        click(R.id.musicbar_pre);
        assertShows("Alpha", true);
        click(R.id.musicbar_play);
        assertFalse(MusicPlayerList.getPlayer().isPlaying());
        assertShows("Alpha", false);
        click(R.id.musicbar_play);
        assertTrue(MusicPlayerList.getPlayer().isPlaying());
        assertShows("Alpha", true);
        click(R.id.musicbar_next);
        assertShows("Beta", true);

        // a tap on the notification opens the player screen
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts so only the activity launched by the tap is read below.
        shadowOf(app).clearNextStartedActivities();
        // send fires the notification's content PendingIntent the way a tap on it would.
        notification().contentIntent.send();
        idleFor(200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());

        // stop: the music stops and the notification goes
        click(R.id.iv_stop);
        assertFalse(MusicPlayerList.getPlayer().isPlaying());
        // After stop, the manager holds no notification under MusicNotification.NOTIFICATION_ID.
        assertNull(notification());
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads whatever notification is currently posted under the id the music notification
        // uses, or null if none is posted.
        return shadowOf(manager).getNotification(MusicNotification.NOTIFICATION_ID);
    }

    /** The notification as the status bar draws it. */
    private static View shown() {
        Application app = RuntimeEnvironment.getApplication();
        // apply inflates a new view from the current notification on each call, so every check and
        // click sees the latest posted version.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private static void click(int button) {
        // The button is clicked on a freshly inflated copy, then time passes so the resulting
        // update is posted before anything else is checked.
        shown().findViewById(button).performClick();
        idleFor(1_000);
    }

    private static void assertShows(String title, boolean playing) {
        View view = shown();
        assertEquals(title, ((TextView) view.findViewById(R.id.musicbar_title)).getText().toString());
        // The pause icon means the song is playing, and the play icon means it is paused.
        assertEquals(playing ? R.drawable.ic_pause_vector : R.drawable.ic_play_vector,
                shadowOf(((ImageView) view.findViewById(R.id.musicbar_play)).getDrawable()).getCreatedFromResId());
        assertEquals(title, MusicPlayerList.getPlayer().getCurrentMusic().getTitle());
    }
}
