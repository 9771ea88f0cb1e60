package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belritra.backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

/** Job 1: the loading cover and the Me page's page-finished script and storage follow the page load. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PageLoadTest {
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
    public void coverHidesAndMePageScriptsRunOnceLoaded() {
        MainActivity main = TestApp.launchAllowed();
        View me = main.findViewById(R.id.mid_meWebView);
        LinkWebView page = me.findViewById(R.id.link_layout_webview);
        View cover = me.findViewById(R.id.link_layout_loading);
        // the Me page asked for at start has not finished loading
        assertEquals(View.VISIBLE, cover.getVisibility());

        PageShadow.loadToEnd(me);
        PageShadow.send(page, "login-reload", "{}");

        assertEquals(View.GONE, cover.getVisibility());
        List<String> scripts = PageShadow.scripts(page);
        assertTrue(scripts.toString(), scripts.contains("window.checkUpdate()"));
        String location = DataBaseManager.Instance(null).getCurlocation();
        assertTrue(scripts.toString(), scripts.contains(
                "window.localStorage.setItem('folder-location','{\"location\":\"" + location.replace("/", "\\/") + "\"}');"));
    }
}
