package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belritra.backend.BackendStandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

/** Job 3: the Discover pane's page events, address bar, buttons, float panel and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DiscoverPaneTest {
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
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Test
    public void discoverPaneBrowsesQuickDownloadsAndAnswersItsPages() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        View discover = main.findViewById(R.id.mid_discover_vew);
        PageShadow.loadToEnd(discover);
        View mainLayout = discover.findViewById(R.id.discover_main_web);
        View browseLayout = discover.findViewById(R.id.discover_web_browse);
        LinkWebView mainPage = mainLayout.findViewById(R.id.link_layout_webview);
        LinkWebView browse = browseLayout.findViewById(R.id.link_layout_webview);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        EditText address = discover.findViewById(R.id.discover_editText);
        View quick = discover.findViewById(R.id.discover_extral_dwbtn);
        String base = sBackend.getBaseUrl();

        // openBrowser: the browse view loads the link, the address bar shows it, quick download for a page
        String video = base + "/watch?v=abc";
        PageShadow.send(mainPage, "openBrowser", "{\"link\":\"" + video + "\"}");
        assertEquals(video, last(PageShadow.urls(browse)));
        assertEquals(video, address.getText().toString());
        assertEquals(View.VISIBLE, browseLayout.getVisibility());
        assertEquals(View.GONE, mainLayout.getVisibility());
        assertEquals(View.VISIBLE, quick.getVisibility());
        PageShadow.send(mainPage, "openBrowser", "{\"link\":\"" + base + "/playlist?list=p1\"}");
        assertEquals(View.GONE, quick.getVisibility());

        // the address bar's Go, refresh
        address.setText(video);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.idle();
        assertEquals(video, last(PageShadow.urls(browse)));
        assertEquals(View.VISIBLE, quick.getVisibility());
        discover.findViewById(R.id.discover_refresh_btn).performClick();
        assertEquals(1, shadowOf(browse).getReloadInvocations());

        // quick download opens the panel and asks it for the page; close hides it
        quick.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, quick.getVisibility());
        assertEquals("window.quickDownload.finder('" + video + "')", last(PageShadow.scripts(panel)));
        PageShadow.send(panel, "close", "{}");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, quick.getVisibility());

        // Back: the panel first, then the pages before
        quick.performClick();
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        main.onBackPressed();
        assertEquals(1, shadowOf(browse).getGoBackInvocations());

        // home: back to the main page, the panel told to close
        discover.findViewById(R.id.discover_home_btn).performClick();
        assertEquals(View.VISIBLE, mainLayout.getVisibility());
        assertEquals(View.GONE, browseLayout.getVisibility());
        assertTrue(PageShadow.scripts(panel).contains("window.downloadClose()"));

        // detail-url: the backend's parse service answers window.detailInfo.get on the main page
        PageShadow.send(mainPage, "detail-url", "{\"url\":\"https://example.com/clip.mp4\"}");
        for (int i = 0; i < 100 && !String.valueOf(last(PageShadow.scripts(mainPage))).startsWith("window.detailInfo"); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        String detail = last(PageShadow.scripts(mainPage));
        assertTrue(detail, detail.startsWith("window.detailInfo.get({") && detail.contains("\"title\":\"clip\""));

        // to-buy loads the Me page at the link and shows it; to-resource comes back to Discover
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        View me = main.findViewById(R.id.mid_meWebView);
        PageShadow.send(mainPage, "to-buy", "{\"to\":\"" + base + "/me?buy=1\"}");
        assertEquals(base + "/me?buy=1", last(PageShadow.urls(me.findViewById(R.id.link_layout_webview))));
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals(R.id.navigation_me, navigation.getSelectedItemId());
        PageShadow.send(mainPage, "to-resource", "{}");
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertEquals("window.toResource()", last(PageShadow.scripts(mainPage)));
    }
}
