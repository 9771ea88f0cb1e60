package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.belritra.backend.BackendStandIn;
import com.belritra.u2b.music.PlayerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** Job 2: the bottom navigation's tabs and the title bar's download and music buttons. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private static BackendStandIn sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = TestApp.startBackend(Files.createTempDirectory("media").toFile());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Test
    public void tabsShowTheirPanesAndTitleBarButtonsOpenListAndPlayer() {
        MainActivity main = TestApp.launchAllowed();
        View titleBar = main.findViewById(R.id.title_bar);
        TextView title = titleBar.findViewById(R.id.message);
        View discover = main.findViewById(R.id.mid_discover_vew);
        View library = main.findViewById(R.id.mid_library_vew);
        View me = main.findViewById(R.id.mid_meWebView);

        main.findViewById(R.id.navigation_library).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, library.getVisibility());
        assertEquals(View.GONE, discover.getVisibility());
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(main.getString(R.string.title_library), title.getText().toString());

        main.findViewById(R.id.navigation_me).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals(View.GONE, library.getVisibility());

        main.findViewById(R.id.navigation_discover).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(View.GONE, me.getVisibility());
        assertEquals(main.getString(R.string.title_discover), title.getText().toString());

        // in the library, from the music list, the title bar's download button opens the downloading list
        main.findViewById(R.id.navigation_library).performClick();
        main.findViewById(R.id.library_musicbtn).performClick();
        TestApp.idle();
        View downloading = main.findViewById(R.id.library_downloading_vew);
        assertEquals(View.GONE, downloading.getVisibility());
        titleBar.findViewById(R.id.download_btn).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, downloading.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.library_music_vew).getVisibility());

        titleBar.findViewById(R.id.music_btn).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
