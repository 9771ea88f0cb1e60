package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belritra.backend.BackendStandIn;
import com.belritra.u2b.music.PlayerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

/** Job 4: the Me page's events and the version it is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MePaneTest {
    private static BackendStandIn sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = TestApp.startBackend(Files.createTempDirectory("media").toFile());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void mePageEventsAreAnswered() {
        MainActivity main = TestApp.launchAllowed();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        View me = main.findViewById(R.id.mid_meWebView);
        LinkWebView page = me.findViewById(R.id.link_layout_webview);
        View discover = main.findViewById(R.id.mid_discover_vew);
        LinkWebView discoverPage = discover.findViewById(R.id.discover_main_web).findViewById(R.id.link_layout_webview);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        String meUrl = sBackend.getBaseUrl() + "/me?version=1.0";

        main.findViewById(R.id.navigation_me).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals("window.aboutVersion('1.0', '" + main.getString(R.string.updatetime) + "')", last(PageShadow.scripts(page)));

        int loads = PageShadow.urls(page).size();
        PageShadow.send(page, "logout-reload", "{}");
        PageShadow.send(page, "login-reload", "{}");
        assertEquals(List.of(meUrl, meUrl), PageShadow.urls(page).subList(loads, loads + 2));

        PageShadow.send(page, "package-info", "{\"plan\":\"pro\"}");
        assertEquals("window.localStorage.setItem(\"belritra-download-package\",\"{\\\"plan\\\":\\\"pro\\\"}\");",
                last(PageShadow.scripts(discoverPage)));
        PageShadow.send(page, "progress-update", "{\"progress\":40}");
        String stored = "window.localStorage.setItem(\"progress-update\",\"{\\\"progress\\\":40}\");";
        assertEquals(stored, last(PageShadow.scripts(panel)));
        assertTrue(PageShadow.scripts(page).contains(stored));
        assertEquals("window.progress(40)", last(PageShadow.scripts(page)));

        PageShadow.send(page, "user-reload", "{\"id\":\"u7\"}");
        assertEquals("window.userReload(\"u7\")", last(PageShadow.scripts(page)));
        PageShadow.send(page, "user-progress-num", "{\"num\":3}");
        assertEquals("window.totalProgress(3)", last(PageShadow.scripts(page)));

        PageShadow.send(page, "mail-to", "{\"link\":\"mailto:help@example.com\"}");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        PageShadow.send(page, "to-listen", "{}");
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PageShadow.send(page, "to-help", "{}");
        assertTrue(PageShadow.scripts(page).contains("window.toHelp()"));
        assertEquals(View.VISIBLE, me.getVisibility());

        PageShadow.send(page, "to-library", "{}");
        assertEquals(R.id.navigation_library, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mid_library_vew).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_downloading_vew).getVisibility());

        PageShadow.send(page, "to-discover", "{}");
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(meUrl, last(PageShadow.urls(page)));

        main.findViewById(R.id.navigation_me).performClick();
        PageShadow.send(page, "to-resource", "{}");
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals("window.toResource()", last(PageShadow.scripts(discoverPage)));
    }
}
