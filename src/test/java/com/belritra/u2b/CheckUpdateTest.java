package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belritra.backend.BackendStandIn;
import com.belritra.u2b.update.CustomsUpdateActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Job 5: check-update from the Me page: update screen, up-to-date message, network error. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    private static BackendStandIn sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = TestApp.startBackend(Files.createTempDirectory("media").toFile());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /** the Me page asks for the check and the reply comes back to the main thread */
    private static void checkUpdate(LinkWebView page, String link) throws InterruptedException {
        ShadowToast.reset();
        page.notifyWebViewCallback("{\"key\":\"check-update\",\"value\":{\"link\":\"" + link + "\"}}");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0 && app.peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    @Test
    public void checkUpdateShowsUpdateScreenOrLatestOrNetworkError() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        LinkWebView page = main.findViewById(R.id.mid_meWebView).findViewById(R.id.link_layout_webview);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // started before the check
        }
        String versionUrl = sBackend.getBaseUrl() + "/version.json";

        sBackend.setVersion(2, "1.1", "Faster downloads");
        checkUpdate(page, versionUrl);
        Intent screen = app.getNextStartedActivity();
        assertNotNull(screen);
        assertEquals(CustomsUpdateActivity.class.getName(), screen.getComponent().getClassName());
        CustomsUpdateActivity update = Robolectric.buildActivity(CustomsUpdateActivity.class, screen).setup().get();
        assertEquals("1.1", ((TextView) update.findViewById(R.id.update_version)).getText().toString());
        assertEquals("Faster downloads", ((TextView) update.findViewById(R.id.update_content)).getText().toString());
        update.findViewById(R.id.update_ok).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(sBackend.getBaseUrl() + "/media/u2b-1.1.apk", download.getDataString());

        sBackend.setVersion(1, "1.0", "First version");
        checkUpdate(page, versionUrl);
        assertEquals("It is the latest version.", ShadowToast.getTextOfLatestToast());

        checkUpdate(page, sBackend.getBaseUrl() + "/no-such-version.json");
        assertEquals("Network error, please check your network", ShadowToast.getTextOfLatestToast());
    }
}
