package com.belritra.u2b;

import static org.junit.Assert.assertEquals;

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

/** Job 7: download-ads runs the rewarded video and the page in front is told when it completed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class RewardedAdTest {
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
    public void completedRewardedVideoIsReportedToTheDownloadPanel() {
        MainActivity main = TestApp.launchAllowed();
        View discover = main.findViewById(R.id.mid_discover_vew);
        LinkWebView mainPage = discover.findViewById(R.id.discover_main_web).findViewById(R.id.link_layout_webview);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        PageShadow.loadToEnd(discover);
        PageShadow.send(mainPage, "openBrowser", "{\"link\":\"" + sBackend.getBaseUrl() + "/watch?v=ad\"}");
        discover.findViewById(R.id.discover_extral_dwbtn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        PageShadow.send(panel, "download-ads", "{}");
        List<String> scripts = PageShadow.scripts(panel);
        assertEquals("window.downloadAds()", scripts.get(scripts.size() - 1));
    }
}
