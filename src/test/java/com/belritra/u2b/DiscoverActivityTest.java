package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.belritra.backend.BackendStandIn;
import com.belritra.linkutil.IntentUtils;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.u2b.update.CustomsUpdateActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Files;
import java.util.List;

/** Job 8: a page's new window opens DiscoverActivity; its address bar, events and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DiscoverActivityTest {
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

    private static String started(ShadowApplication app) {
        Intent intent = app.getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void newWindowOpensDiscoverActivityWhosePagesReachMainActivity() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // started before
        }
        String base = sBackend.getBaseUrl();
        String url = base + "/watch?v=new";

        // the engine asks the discover page's chrome client for a window, then loads the URL into it
        LinkWebView mainPage = main.findViewById(R.id.discover_main_web).findViewById(R.id.link_layout_webview);
        assertTrue(mainPage.getSettings().supportMultipleWindows());
        WebView.WebViewTransport transport = mainPage.new WebViewTransport();
        shadowOf(mainPage).getWebChromeClient().onCreateWindow(mainPage, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        PageShadow.loadToEnd(transport.getWebView());
        transport.getWebView().loadUrl(url);
        TestApp.idle();
        Intent intent = app.getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(IntentUtils.EXTRA_URL));

        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, intent).setup().get();
        LinkWebView browse = discover.findViewById(R.id.discover_web_browse).findViewById(R.id.link_layout_webview);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        assertEquals(url, last(PageShadow.urls(browse)));
        PageShadow.loadToEnd(discover.getWindow().getDecorView());

        EditText address = discover.findViewById(R.id.discover_editText);
        address.setText(base + "/discover");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.idle();
        assertEquals(base + "/discover", last(PageShadow.urls(browse)));
        discover.findViewById(R.id.discover_refresh_btn).performClick();
        assertEquals(1, shadowOf(browse).getReloadInvocations());

        PageShadow.send(browse, "package-info", "{\"plan\":\"pro\"}");
        assertTrue(last(PageShadow.scripts(panel)).startsWith("window.localStorage.setItem(\"belritra-download-package\""));
        PageShadow.send(browse, "progress-update", "{\"progress\":5}");
        assertTrue(last(PageShadow.scripts(panel)).startsWith("window.localStorage.setItem(\"progress-update\""));
        PageShadow.send(browse, "mail-to", "{\"link\":\"mailto:help@example.com\"}");
        assertEquals(Intent.ACTION_SENDTO, started(app));
        PageShadow.send(browse, "to-listen", "{}");
        assertEquals(PlayerActivity.class.getName(), started(app));
        PageShadow.send(panel, "download-ads", "{}");
        assertEquals("window.downloadAds()", last(PageShadow.scripts(panel)));

        sBackend.setVersion(2, "1.1", "Faster downloads");
        PageShadow.send(browse, "check-update", "{\"link\":\"" + base + "/version.json\"}");
        for (int i = 0; i < 100 && app.peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals(CustomsUpdateActivity.class.getName(), started(app));

        PageShadow.send(browse, "change-location", "{}");
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        String folder = shadowOf(chooser).getItems()[1].toString();
        shadowOf(chooser).clickOnItem(1);
        assertEquals(folder, DataBaseManager.Instance(null).getCurlocation());

        // download and batch-download from the panel reach MainActivity's downloading list
        DownloadingAdapter downloading = LibraryLayoutView.Instance().getDownloadingAdapter();
        int rows = downloading.getCount();
        PageShadow.send(panel, "download", "{\"name\":\"Clip\",\"ext\":\"mp4\",\"totalSize\":0,\"downloadInfo\":{\"bit\":2,"
                + "\"video\":{\"link\":\"" + base + "/media/clip.mp4\",\"quality\":720}}}");
        assertEquals(rows + 1, downloading.getCount());
        PageShadow.send(panel, "batch-download", "{\"url\":[{\"checkedTitle\":\"Song\",\"checkedUrl\":\"" + base
                + "/media/song.mp3\",\"checkedQuality\":\"128k\",\"checkedType\":\"audio\"}]}");
        assertEquals(rows + 2, downloading.getCount());

        PageShadow.send(browse, "to-library", "{}");
        assertEquals(R.id.navigation_library, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_downloading_vew).getVisibility());

        // home, download and music return to MainActivity (music through the player)
        discover.findViewById(R.id.discover_home_btn).performClick();
        assertEquals(MainActivity.class.getName(), started(app));
        discover.findViewById(R.id.discover_download_btn).performClick();
        assertEquals(MainActivity.class.getName(), started(app));
        discover.findViewById(R.id.discover_music_btn).performClick();
        assertEquals(java.util.Set.of(PlayerActivity.class.getName(), MainActivity.class.getName()),
                java.util.Set.of(started(app), started(app)));
    }
}
