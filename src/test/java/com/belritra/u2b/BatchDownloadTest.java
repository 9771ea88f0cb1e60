/*
 * Drives a batch download from the discover page into the library. Two media files go into the
 * backend's media folder, and the main activity is launched with its downloading list shown. A
 * batch-download event carrying two items is then sent through the page's LinkWebView. Each item
 * must get a downloading row with no failure mark and enter the library as downloading. It must
 * then land in the video or music list, and on disk, at its full size.
 */
package com.belritra.u2b;

import static com.belritra.u2b.DownloadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belritra.backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The page's batch download: a waiting row per item, the backend's request service, the downloads. */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {
    private static BackendStandIn sBackend;
    private static File sMedia;

    @BeforeClass
    public static void startBackend() throws Exception {
        sMedia = Files.createTempDirectory("media").toFile();
        sBackend = TestApp.startBackend(sMedia);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /**
     * Builds one entry of the event's url array. Values are inserted without escaping, so they
     * must not contain quotes.
     */
    private static String item(String title, String url, String quality, String type) {
        return "{\"checkedTitle\":\"" + title + "\",\"checkedUrl\":\"" + url + "\",\"checkedQuality\":\"" + quality
                + "\",\"checkedType\":\"" + type + "\"}";
    }

    @Test
    public void eachItemIsRequestedThenDownloaded() throws Exception {
        String base = sBackend.getBaseUrl() + "/media/";
        media(sMedia, "one.mp4", 300000, "");
        // Only the mp3 gets head bytes, the ID3 letters; the mp4 keeps its random bytes.
        media(sMedia, "two.mp3", 200000, "ID3");
        MainActivity main = TestApp.launchAllowed();
        showDownloading(main);

        // Throttling the backend keeps both downloads running long enough to check their rows and
        // their downloading state. setRate(0) further down lets them finish.
        sBackend.setRate(100000);
        webView(main, R.id.discover_main_web).notifyWebViewCallback(event("batch-download", "{\"url\":["
                + item("One", base + "one.mp4", "720p", "video") + "," + item("Two", base + "two.mp3", "128k", "audio") + "]}"));
        TestApp.idle();
        for (String title : new String[] {"One", "Two"}) {
            View row = row(main, title);
            assertNotNull(title, row);
            assertEquals(View.GONE, row.findViewById(R.id.downloading_item_failedtxt).getVisibility());
        }
        waitFor("both requested and downloading", () -> inLibrary("One", DataBaseManager.MEDIA_LOCATION_DOWNLAODING)
                && inLibrary("Two", DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        sBackend.setRate(0);
        waitFor("both in their lists", () -> listed(main, R.id.lib_video_list, "One")
                && listed(main, R.id.lib_music_list, "Two"));
        assertTrue(inLibrary("One", DataBaseManager.MEDIA_LOCATION_VIDEO));
        assertTrue(inLibrary("Two", DataBaseManager.MEDIA_LOCATION_MUSIC));
        // downloadPath gives the name the app derives from the link and title. The audio link is
        // passed with &xmlink_quality=128 appended, because that is the link its name is derived
        // from.
        assertEquals(300000, new File(LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_VIDEO),
                new File(downloadPath(base + "one.mp4", "One", "mp4")).getName()).length());
        assertEquals(200000, new File(LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_MUSIC),
                new File(downloadPath(base + "two.mp3&xmlink_quality=128", "Two", "mp3")).getName()).length());
    }
}
