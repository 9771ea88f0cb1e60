/*
 * Robolectric tests that drive MainActivity and DiscoverActivity through their embedded pages and
 * check what the app does in reply. Each test calls launch, plays a page's event with send, and
 * then reads the scripts and URLs recorded by the Page shadow. It also checks view visibility,
 * intents from started() and toasts from ShadowToast. One backend serves version files and media
 * from the temp folder sMedia; it starts before the first test and stops after the last.
 * loadToEnd, awaitReply and the polling loops give page loads and background requests time to
 * finish before the assertions run.
 */
package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pages and their bridge: a page's part is played by sending its event through
 * LinkWebView.notifyWebViewCallback; what the app asks of a page is read back from the Page shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.Page.class)
public class PagesTest {
    /**
     * Shared by every test in the class and set up in startBackend; tests change its version reply
     * with setVersion and build every sent URL from getBaseUrl.
     */
    private static BackendStandIn sBackend;
    /**
     * Folder whose files the backend serves under /media; chosenFolderBecomesTheSaveLocation
     * writes clip.mp4 here so the browser download has content to fetch.
     */
    private static File sMedia;

    /** WebView shadow that keeps every script run and URL loaded in a page (Robolectric's keeps the last). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Kept in call order; tests read the newest with last, or note the size before a step and
         * take a subList after it to see only that step's scripts.
         */
        final List<String> mScripts = new ArrayList<>();
        final List<String> mUrls = new ArrayList<>();

        /**
         * The URL is recorded even when empty, but only a non-empty URL enters the back history,
         * so getGoBackInvocations counts can follow real pages.
         */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            mUrls.add(url);
            if (!url.isEmpty()) {
                pushEntryToHistory(url); // back history, as the engine keeps it
            }
            super.loadUrl(url, headers);
        }

        /**
         * Recorded before delegating, so the list order is the order in which the app asked; the
         * callback is passed on unchanged.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            mScripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Runs once before any test, so all tests share one backend and one media folder.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        sMedia = Files.createTempDirectory("media").toFile();
        sBackend = TestApp.startBackend(sMedia);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    static List<String> scripts(WebView view) {
        // The cast holds because @Config registers Page for WebView; the returned list is live, so
        // later scripts show up in it without extracting it again.
        return ((Page) Shadow.extract(view)).mScripts;
    }

    static List<String> urls(WebView view) {
        return ((Page) Shadow.extract(view)).mUrls;
    }

    static String last(List<String> list) {
        // Gives null instead of throwing on an empty list, which lets the polling loop wrap it in
        // String.valueOf and keep waiting.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** the page sends {"key":key,"value":value} through window.mobileNative */
    static void send(LinkWebView page, String key, String value) {
        // The value is pasted in unquoted, so it must already be JSON text; for example send(page,
        // "close", "{}") delivers {"key":"close","value":{}}. TestApp.idle then runs the
        // main-thread work the event posted, so the next assertion sees its effect.
        page.notifyWebViewCallback("{\"key\":\"" + key + "\",\"value\":" + value + "}");
        TestApp.idle();
    }

    /** from now on every WebView under root loads its pages to the end (started, progress 100, finished) */
    static void loadToEnd(View root) {
        // Only views that exist at the time of the call are switched; other view types are
        // skipped, and a ViewGroup is walked child by child.
        if (root instanceof WebView) {
            ((ShadowWebView) Shadow.extract(root)).performSuccessfulPageLoadClientCallbacks();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                loadToEnd(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    static LinkWebView page(View root, int layoutId) {
        // Several panes include the same layout that holds link_layout_webview, so the search
        // first narrows to the pane with layoutId and then takes the web view inside it.
        return root.findViewById(layoutId).findViewById(R.id.link_layout_webview);
    }

    static LinkWebView page(android.app.Activity activity, int layoutId) {
        // Searching from the decor view covers the whole window, including the bottom-navigation
        // panes.
        return page(activity.getWindow().getDecorView(), layoutId);
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** the class name (or action) of the next activity started, null when none */
    static String started() {
        Intent intent = app().getNextStartedActivity();
        // Explicit intents give their class name and implicit ones such as a mailto intent give
        // their action. Each call removes the intent from the queue, so two calls in a row return
        // two different activities.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** waits for the reply of a background request: a toast or a started activity */
    static void awaitReply() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. peek leaves the intent queued for the
        // caller. On timeout the method just returns, and the assertion that follows fails.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0 && app().peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    static MainActivity launch() {
        // MainActivity as launched by TestApp.launchAllowed.
        MainActivity main = TestApp.launchAllowed();
        // Each started() call removes one intent, so the empty loop drains every activity started
        // during launch; a test's later started() checks then see only what its own steps started.
        while (started() != null) {
            // activities started before the test's steps
        }
        return main;
    }

    @Test
    public void pageLoadHidesCoverAndRunsMePageScripts() {
        MainActivity main = launch();
        View me = main.findViewById(R.id.mid_meWebView);
        LinkWebView page = me.findViewById(R.id.link_layout_webview);
        View cover = me.findViewById(R.id.link_layout_loading);
        // The cover hides only after the page has loaded and then sent login-reload; that event
        // also makes the app run checkUpdate and store the save folder in localStorage.
        assertEquals(View.VISIBLE, cover.getVisibility()); // the page asked for at start is still loading

        loadToEnd(me);
        send(page, "login-reload", "{}");
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(scripts(page).contains("window.checkUpdate()"));
        // The stored location escapes each slash as \/, so a location /a/b appears as \/a\/b
        // inside the script.
        String location = DataBaseManager.Instance(null).getCurlocation().replace("/", "\\/");
        assertTrue(scripts(page).contains("window.localStorage.setItem('folder-location','{\"location\":\"" + location + "\"}');"));

        // delayed scripts run in order after half a second on the looper, the main thread not put to sleep
        int count = scripts(page).size();
        // CallJsDelay and listCallJs post their scripts to the main looper with a delay, so
        // TestApp.idle alone runs nothing and the count stays the same.
        page.CallJsDelay("window.a()");
        page.listCallJs(List.of("window.b()", "window.c()"), null);
        TestApp.idle();
        assertEquals(count, scripts(page).size());
        // Moving the looper clock 500 ms lets the posted scripts run, in the order a, b, c.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("window.a()", "window.b()", "window.c()"), scripts(page).subList(count, count + 3));
    }

    @Test
    public void tabsShowTheirPanesAndTitleBarButtonsOpenListAndPlayer() {
        MainActivity main = launch();
        View titleBar = main.findViewById(R.id.title_bar);
        TextView title = titleBar.findViewById(R.id.message);
        View discover = main.findViewById(R.id.mid_discover_vew);
        View library = main.findViewById(R.id.mid_library_vew);
        View me = main.findViewById(R.id.mid_meWebView);

        // Each tab click shows its pane and hides the one before, while the title text and
        // title-bar icon follow the tab.
        main.findViewById(R.id.navigation_library).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, library.getVisibility());
        assertEquals(View.GONE, discover.getVisibility());
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(main.getString(R.string.title_library), title.getText().toString());
        ImageView mainImage = titleBar.findViewById(R.id.main_btn);
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.ic_library_black_24dp, shadowOf(mainImage.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.navigation_me).performClick();
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals(View.GONE, library.getVisibility());
        main.findViewById(R.id.navigation_discover).performClick();
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(View.GONE, me.getVisibility());
        assertEquals(main.getString(R.string.title_discover), title.getText().toString());
        assertEquals(R.drawable.ic_discover_black_24dp, shadowOf(mainImage.getDrawable()).getCreatedFromResId());

        // the library's music list, then the title bar's download button: the downloading list
        main.findViewById(R.id.navigation_library).performClick();
        // With the music list showing, the title bar's download button switches to the downloading
        // list, and its music button starts PlayerActivity.
        main.findViewById(R.id.library_musicbtn).performClick();
        TestApp.idle();
        View downloading = main.findViewById(R.id.library_downloading_vew);
        assertEquals(View.GONE, downloading.getVisibility());
        titleBar.findViewById(R.id.download_btn).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, downloading.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.library_music_vew).getVisibility());
        titleBar.findViewById(R.id.music_btn).performClick();
        assertEquals(PlayerActivity.class.getName(), started());
    }

    @Test
    public void discoverPaneBrowsesQuickDownloadsAndAnswersItsPages() throws Exception {
        MainActivity main = launch();
        View discover = main.findViewById(R.id.mid_discover_vew);
        // Switched on before any event, so every page the discover pane loads completes its load
        // callbacks.
        loadToEnd(discover);
        View mainLayout = discover.findViewById(R.id.discover_main_web);
        View browseLayout = discover.findViewById(R.id.discover_web_browse);
        LinkWebView mainPage = page(discover, R.id.discover_main_web);
        LinkWebView browse = page(discover, R.id.discover_web_browse);
        // The floating quick-download panel is itself a LinkWebView, not a layout wrapping one, so
        // it is found directly.
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        EditText address = discover.findViewById(R.id.discover_editText);
        View quick = discover.findViewById(R.id.discover_extral_dwbtn);
        String base = sBackend.getBaseUrl();
        String video = base + "/watch?v=abc";

        // openBrowser loads the link into the browse page, copies it to the address bar, swaps the
        // main layout for the browse layout and shows the quick-download button for a watch link.
        send(mainPage, "openBrowser", "{\"link\":\"" + video + "\"}");
        assertEquals(video, last(urls(browse)));
        assertEquals(video, address.getText().toString());
        assertEquals(View.VISIBLE, browseLayout.getVisibility());
        assertEquals(View.GONE, mainLayout.getVisibility());
        assertEquals(View.VISIBLE, quick.getVisibility());
        send(mainPage, "openBrowser", "{\"link\":\"" + base + "/playlist?list=p1\"}");
        assertEquals(View.GONE, quick.getVisibility()); // no quick download for a playlist

        address.setText(video);
        // The GO action loads the address-bar text into the browse page, and a watch link brings
        // the quick button back; the refresh button then reloads the browse page once.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.idle();
        assertEquals(video, last(urls(browse)));
        assertEquals(View.VISIBLE, quick.getVisibility());
        discover.findViewById(R.id.discover_refresh_btn).performClick();
        assertEquals(1, shadowOf(browse).getReloadInvocations());

        // The quick button opens the panel, hides itself and calls the panel's finder with the
        // current page URL; a close event from the panel reverses this.
        quick.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, quick.getVisibility());
        assertEquals("window.quickDownload.finder('" + video + "')", last(scripts(panel)));
        send(panel, "close", "{}");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, quick.getVisibility());

        // Back: the panel first, then the page before
        quick.performClick();
        // The first Back only closes the open panel; the second goes back in the browse page,
        // whose history the Page shadow filled.
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        main.onBackPressed();
        assertEquals(1, shadowOf(browse).getGoBackInvocations());

        // Home brings back the main layout and tells the panel to run window.downloadClose.
        discover.findViewById(R.id.discover_home_btn).performClick();
        assertEquals(View.VISIBLE, mainLayout.getVisibility());
        assertEquals(View.GONE, browseLayout.getVisibility());
        assertTrue(scripts(panel).contains("window.downloadClose()"));

        // detail-url is answered from a background request, so this polls up to 100 times 50 ms
        // for a window.detailInfo script; the assertion expects a JSON object carrying the title
        // clip for the clip.mp4 link.
        send(mainPage, "detail-url", "{\"url\":\"https://example.com/clip.mp4\"}");
        for (int i = 0; i < 100 && !String.valueOf(last(scripts(mainPage))).startsWith("window.detailInfo"); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        String detail = last(scripts(mainPage));
        assertTrue(detail, detail.startsWith("window.detailInfo.get({") && detail.contains("\"title\":\"clip\""));

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        View me = main.findViewById(R.id.mid_meWebView);
        // to-buy loads its "to" URL into the Me page and selects the Me tab; to-resource then
        // selects the discover tab and runs window.toResource on the discover main page.
        send(mainPage, "to-buy", "{\"to\":\"" + base + "/me?buy=1\"}");
        assertEquals(base + "/me?buy=1", last(urls(page(main, R.id.mid_meWebView))));
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals(R.id.navigation_me, navigation.getSelectedItemId());
        send(mainPage, "to-resource", "{}");
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertEquals("window.toResource()", last(scripts(mainPage)));
    }

    @Test
    public void mePageEventsAreAnswered() {
        MainActivity main = launch();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        View me = main.findViewById(R.id.mid_meWebView);
        LinkWebView page = page(main, R.id.mid_meWebView);
        View discover = main.findViewById(R.id.mid_discover_vew);
        LinkWebView discoverPage = page(discover, R.id.discover_main_web);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        // The Me page URL is the hoem_url string plus /me?version=1.0; both reload events below
        // load exactly this.
        String meUrl = main.getString(R.string.hoem_url) + "/me?version=1.0";

        main.findViewById(R.id.navigation_me).performClick();
        assertEquals(View.VISIBLE, me.getVisibility());
        // Opening the Me tab passes the version and the updatetime string to window.aboutVersion.
        assertEquals("window.aboutVersion('1.0', '" + main.getString(R.string.updatetime) + "')", last(scripts(page)));

        // Size taken before the two reloads, so the subList holds only the two URLs they loaded.
        int loads = urls(page).size();
        send(page, "logout-reload", "{}");
        send(page, "login-reload", "{}");
        assertEquals(List.of(meUrl, meUrl), urls(page).subList(loads, loads + 2));

        // package-info goes to the discover main page's localStorage under
        // belritra-download-package, with the value stored as an escaped JSON string.
        send(page, "package-info", "{\"plan\":\"pro\"}");
        assertEquals("window.localStorage.setItem(\"belritra-download-package\",\"{\\\"plan\\\":\\\"pro\\\"}\");",
                last(scripts(discoverPage)));
        // progress-update stores the same item in both the panel and the Me page, then calls
        // window.progress with the bare number, which makes it the Me page's last script.
        send(page, "progress-update", "{\"progress\":40}");
        String stored = "window.localStorage.setItem(\"progress-update\",\"{\\\"progress\\\":40}\");";
        assertEquals(stored, last(scripts(panel)));
        assertTrue(scripts(page).contains(stored));
        assertEquals("window.progress(40)", last(scripts(page)));
        // user-reload passes its id as a quoted string, while user-progress-num passes its num
        // bare.
        send(page, "user-reload", "{\"id\":\"u7\"}");
        assertEquals("window.userReload(\"u7\")", last(scripts(page)));
        send(page, "user-progress-num", "{\"num\":3}");
        assertEquals("window.totalProgress(3)", last(scripts(page)));

        // mail-to starts an ACTION_SENDTO intent with the mailto link as its data.
        send(page, "mail-to", "{\"link\":\"mailto:help@example.com\"}");
        Intent mail = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        send(page, "to-listen", "{}");
        assertEquals(PlayerActivity.class.getName(), started());
        // to-help runs window.toHelp and leaves the Me tab showing.
        send(page, "to-help", "{}");
        assertTrue(scripts(page).contains("window.toHelp()"));
        assertEquals(View.VISIBLE, me.getVisibility());

        // to-library selects the library tab and shows the downloading list; to-discover selects
        // the discover tab, and the Me page's last URL is still meUrl.
        send(page, "to-library", "{}");
        assertEquals(R.id.navigation_library, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_downloading_vew).getVisibility());
        send(page, "to-discover", "{}");
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(meUrl, last(urls(page)));
        main.findViewById(R.id.navigation_me).performClick();
        // Sent from the Me page, to-resource still runs window.toResource on the discover main
        // page, not on the Me page.
        send(page, "to-resource", "{}");
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals("window.toResource()", last(scripts(discoverPage)));
    }

    @Test
    public void checkUpdateShowsUpdateScreenOrLatestOrNetworkError() throws Exception {
        MainActivity main = launch();
        LinkWebView page = page(main, R.id.mid_meWebView);
        String versionUrl = sBackend.getBaseUrl() + "/version.json";

        // With this version reply, the app treats the update as newer and starts
        // CustomsUpdateActivity.
        sBackend.setVersion(2, "1.1", "Faster downloads");
        send(page, "check-update", "{\"link\":\"" + versionUrl + "\"}");
        awaitReply();
        Intent screen = app().getNextStartedActivity();
        assertEquals(CustomsUpdateActivity.class.getName(), screen.getComponent().getClassName());
        // Built from the started intent, so the screen shows the version name and notes it was
        // given.
        CustomsUpdateActivity update = Robolectric.buildActivity(CustomsUpdateActivity.class, screen).setup().get();
        assertEquals("1.1", ((TextView) update.findViewById(R.id.update_version)).getText().toString());
        assertEquals("Faster downloads", ((TextView) update.findViewById(R.id.update_content)).getText().toString());
        // OK opens ACTION_VIEW on /media/u2b-1.1.apk, a path built from the version name 1.1.
        update.findViewById(R.id.update_ok).performClick();
        Intent download = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(sBackend.getBaseUrl() + "/media/u2b-1.1.apk", download.getDataString());

        sBackend.setVersion(1, "1.0", "First version");
        // Clearing the toasts makes awaitReply wait for this request's toast instead of returning
        // at once on an older one.
        ShadowToast.reset();
        send(page, "check-update", "{\"link\":\"" + versionUrl + "\"}");
        awaitReply();
        assertEquals("It is the latest version.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A path the backend does not serve makes the fetch fail, which gives the network-error
        // toast.
        send(page, "check-update", "{\"link\":\"" + sBackend.getBaseUrl() + "/no-such-version.json\"}");
        awaitReply();
        assertEquals("Network error, please check your network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenFolderBecomesTheSaveLocation() throws Exception {
        MainActivity main = launch();
        LinkWebView page = page(main, R.id.mid_meWebView);
        String before = DataBaseManager.Instance(null).getCurlocation();

        send(page, "change-location", "{}");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] folders = shadowOf(chooser).getItems();
        // Chooses the first listed folder that is not the current location, so the click always
        // changes it; this needs at least two entries.
        int pick = folders[0].toString().equals(before) ? 1 : 0;
        String folder = folders[pick].toString();
        assertNotEquals(before, folder);
        shadowOf(chooser).clickOnItem(pick);
        TestApp.idle();

        assertEquals(folder, DataBaseManager.Instance(null).getCurlocation());
        // Choosing a folder creates its Downloading, Music and Video subfolders and passes the
        // path, slashes escaped, to window.folderSet.
        for (String type : new String[] {"Downloading", "Music", "Video"}) {
            assertTrue(type, new File(folder, type).isDirectory());
        }
        assertTrue(scripts(page).contains("window.folderSet(\"" + folder.replace("/", "\\/") + "\")"));

        // a download from the browser now lands in the new folder
        Files.write(new File(sMedia, "clip.mp4").toPath(), new byte[4096]);
        shadowOf(page(main, R.id.discover_web_browse)).getDownloadListener()
                .onDownloadStart(sBackend.getBaseUrl() + "/media/clip.mp4", "", "", "video/mp4", 4096);
        File videos = new File(folder, "Video");
        for (int i = 0; i < 200 && videos.list().length == 0; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals(1, videos.list().length);
        assertTrue(videos.list()[0], videos.list()[0].endsWith(".mp4"));
    }

    @Test
    public void completedRewardedVideoIsReportedToTheDownloadPanel() {
        MainActivity main = launch();
        View discover = main.findViewById(R.id.mid_discover_vew);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        loadToEnd(discover);
        // The panel must first be opened from the quick button on a watch page before it can send
        // download-ads, which is answered with window.downloadAds.
        send(page(discover, R.id.discover_main_web), "openBrowser", "{\"link\":\"" + sBackend.getBaseUrl() + "/watch?v=ad\"}");
        discover.findViewById(R.id.discover_extral_dwbtn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        send(panel, "download-ads", "{}");
        assertEquals("window.downloadAds()", last(scripts(panel)));
    }

    @Test
    public void newWindowOpensDiscoverActivityWhosePagesReachMainActivity() throws Exception {
        MainActivity main = launch();
        String base = sBackend.getBaseUrl();
        String url = base + "/watch?v=new";

        // the engine asks the discover page's chrome client for a window, then loads the URL into it
        LinkWebView mainPage = page(main, R.id.discover_main_web);
        // Multiple windows must be on, or the engine would not call onCreateWindow.
        assertTrue(mainPage.getSettings().supportMultipleWindows());
        // The chrome client puts its new web view into this transport; the message targets the
        // main looper. Loading a URL into that view makes the app start DiscoverActivity with the
        // URL in EXTRA_URL.
        WebView.WebViewTransport transport = mainPage.new WebViewTransport();
        shadowOf(mainPage).getWebChromeClient().onCreateWindow(mainPage, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        loadToEnd(transport.getWebView());
        transport.getWebView().loadUrl(url);
        TestApp.idle();
        Intent intent = app().getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(IntentUtils.EXTRA_URL));

        // Built from the started intent, so its browse page loads the URL from EXTRA_URL.
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, intent).setup().get();
        LinkWebView browse = page(discover, R.id.discover_web_browse);
        LinkWebView panel = discover.findViewById(R.id.discover_float_wbbrowse);
        assertEquals(url, last(urls(browse)));
        loadToEnd(discover.getWindow().getDecorView());
        EditText address = discover.findViewById(R.id.discover_editText);
        address.setText(base + "/discover");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.idle();
        assertEquals(base + "/discover", last(urls(browse)));
        discover.findViewById(R.id.discover_refresh_btn).performClick();
        assertEquals(1, shadowOf(browse).getReloadInvocations());

        // the quick download panel opens at the page's height; a volume key passes, Back closes the panel
        send(panel, "frame-height", "{\"height\":200}");
        discover.findViewById(R.id.discover_extral_dwbtn).performClick();
        assertTrue(panel.isShown() && panel.getLayoutParams().height > 0);
        assertFalse(discover.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(panel.getLayoutParams().height > 0);
        discover.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(0, shadowOf(browse).getGoBackInvocations());
        assertFalse(discover.isFinishing());

        // DiscoverActivity answers the same page events as MainActivity, sent from its own browse
        // page and panel.
        send(browse, "package-info", "{\"plan\":\"pro\"}");
        assertTrue(last(scripts(panel)).startsWith("window.localStorage.setItem(\"belritra-download-package\""));
        send(browse, "progress-update", "{\"progress\":5}");
        assertTrue(last(scripts(panel)).startsWith("window.localStorage.setItem(\"progress-update\""));
        send(browse, "mail-to", "{\"link\":\"mailto:help@example.com\"}");
        assertEquals(Intent.ACTION_SENDTO, started());
        send(browse, "to-listen", "{}");
        assertEquals(PlayerActivity.class.getName(), started());
        send(panel, "download-ads", "{}");
        assertEquals("window.downloadAds()", last(scripts(panel)));
        sBackend.setVersion(2, "1.1", "Faster downloads");
        send(browse, "check-update", "{\"link\":\"" + base + "/version.json\"}");
        awaitReply();
        assertEquals(CustomsUpdateActivity.class.getName(), started());
        send(browse, "change-location", "{}");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike the earlier test, item 1 is taken whatever the current folder is.
        String folder = shadowOf(chooser).getItems()[1].toString();
        shadowOf(chooser).clickOnItem(1);
        assertEquals(folder, DataBaseManager.Instance(null).getCurlocation());

        // download and batch-download from the panel reach MainActivity's downloading list
        DownloadingAdapter downloading = LibraryLayoutView.Instance().getDownloadingAdapter();
        int rows = downloading.getCount();
        send(panel, "download", "{\"name\":\"Clip\",\"ext\":\"mp4\",\"totalSize\":0,\"downloadInfo\":{\"bit\":2,"
                + "\"video\":{\"link\":\"" + base + "/media/new.mp4\",\"quality\":720}}}");
        assertEquals(rows + 1, downloading.getCount());
        send(panel, "batch-download", "{\"url\":[{\"checkedTitle\":\"Song\",\"checkedUrl\":\"" + base
                + "/media/new.mp3\",\"checkedQuality\":\"128k\",\"checkedType\":\"audio\"}]}");
        assertEquals(rows + 2, downloading.getCount());
        // to-library from DiscoverActivity selects MainActivity's library tab and shows its
        // downloading list.
        send(browse, "to-library", "{}");
        assertEquals(R.id.navigation_library, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_downloading_vew).getVisibility());

        // home, download and music return to MainActivity (music through the player)
        discover.findViewById(R.id.discover_home_btn).performClick();
        assertEquals(MainActivity.class.getName(), started());
        discover.findViewById(R.id.discover_download_btn).performClick();
        assertEquals(MainActivity.class.getName(), started());
        discover.findViewById(R.id.discover_music_btn).performClick();
        // The music button starts two activities; their order is not asserted, so both started()
        // calls are compared as a set.
        assertEquals(Set.of(PlayerActivity.class.getName(), MainActivity.class.getName()), Set.of(started(), started()));
    }
}
