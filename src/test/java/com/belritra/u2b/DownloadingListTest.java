/*
 * Runs one Robolectric test on a single MainActivity through five scenarios in a fixed order:
 * pause/resume, delete while running, retry after an HTTP error, retry after a network error, and
 * recovery after the activity is destroyed mid-download. Each scenario throttles the backend with
 * setRate so the row can be seen running, then sets the rate to 0 before waiting for the file in
 * the video list. Walk, Talk, Far and Run exist as 400000-byte files from the start. Lost is
 * written only after its first failure, and Jog is never written. The network-error step stops
 * sBackend and replaces it with a new backend on the same folder, so stopBackend stops whichever
 * backend is current.
 */
package com.belritra.u2b;

import static com.belritra.u2b.DownloadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.belritra.backend.BackendStandIn;
import com.kcode.lib.utils.permission.PermissionUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The downloading list: pause and resume, delete of a running row, retry of failed rows (HTTP
 * error, network error), and rows that were downloading when the app closed, back after a start.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadingListTest {
    private static BackendStandIn sBackend;
    private static File sMedia;
    private MainActivity mMain;

    @BeforeClass
    public static void startBackend() throws Exception {
        sMedia = Files.createTempDirectory("media").toFile();
        sBackend = TestApp.startBackend(sMedia);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    private View button(String name) {
        // Throws if the row is missing, so callers must first know the row exists.
        return row(mMain, name).findViewById(R.id.downloading_item_downloadbtn);
    }

    /** the row's button is shown with the stop (downloading) or the download icon */
    private boolean shows(String name, int icon) {
        View row = row(mMain, name);
        // A missing row gives false, so waitFor keeps polling. The icon is matched by the resource
        // id its drawable was created from.
        return row != null && button(name).getVisibility() == View.VISIBLE
                && shadowOf(((ImageButton) button(name)).getDrawable()).getCreatedFromResId() == icon;
    }

    private void start(String name) {
        webView(mMain, R.id.discover_main_web).notifyWebViewCallback(event("download",
                download(name, "mp4", 2, sBackend.getBaseUrl() + "/media/" + name + ".mp4", null)));
        TestApp.idle();
    }

    private File part(String name) {
        // The downloading-folder path where data arrives. Its length shows whether bytes are still
        // being written.
        return new File(downloadPath(sBackend.getBaseUrl() + "/media/" + name + ".mp4", name, "mp4"));
    }

    private void landsInVideos(String name) throws Exception {
        waitFor(name + " in the video list", () -> listed(mMain, R.id.lib_video_list, name));
        // The finished file keeps the downloading file's name and has all 400000 bytes.
        assertEquals(400000, new File(LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_VIDEO),
                part(name).getName()).length());
    }

    @Test
    public void pauseResumeDeleteRetryAndRestart() throws Exception {
        for (String name : new String[] {"Walk", "Talk", "Far", "Run"}) {
            media(sMedia, name + ".mp4", 400000, "");
        }
        // launch() returns the controller that is kept for the destroy later. Both permissions are
        // then granted by hand.
        ActivityController<MainActivity> app = TestApp.launch();
        mMain = app.get();
        TestApp.allow(mMain, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        TestApp.allow(mMain, Manifest.permission.READ_PHONE_STATE, PermissionUtils.CODE_READ_PHONE_STATE);
        showDownloading(mMain);
        int stop = R.drawable.ic_stop2_black_24dp;
        int go = R.drawable.ic_download2_black_24dp;

        // pause and resume: the button's icon follows, a paused file does not grow
        sBackend.setRate(50000);
        start("Walk");
        waitFor("Walk downloading", () -> shows("Walk", stop) && part("Walk").length() > 0);
        button("Walk").performClick();
        waitFor("Walk paused", () -> shows("Walk", go));
        // Length at the moment of pausing. 300 ms later it must be unchanged.
        long paused = part("Walk").length();
        Thread.sleep(300);
        assertEquals(paused, part("Walk").length());
        button("Walk").performClick();
        waitFor("Walk resumed", () -> shows("Walk", stop));
        sBackend.setRate(0);
        landsInVideos("Walk");

        // delete of a running row: cancelled, its file and database row gone
        sBackend.setRate(50000);
        start("Talk");
        waitFor("Talk downloading", () -> shows("Talk", stop) && part("Talk").length() > 0);
        // Deletes the row while it is still receiving data at the throttled rate.
        row(mMain, "Talk").findViewById(R.id.downloading_item_deletebtn).performClick();
        TestApp.idle();
        assertNull(row(mMain, "Talk"));
        assertFalse(inLibrary("Talk", DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        // The file is deleted after the row leaves, so this waits rather than asserting at once.
        waitFor("Talk's file gone", () -> !part("Talk").exists());
        sBackend.setRate(0);

        // failed rows retried with their button: an HTTP error, then a network error
        start("Lost");
        // Lost.mp4 does not exist yet, so the backend answers 404 and the row shows this text.
        waitFor("Lost failed", () -> row(mMain, "Lost") != null
                && text(row(mMain, "Lost"), R.id.downloading_item_failedtxt).equals("geograhic restrictions, code: 404")
                && row(mMain, "Lost").findViewById(R.id.downloading_item_failedtxt).getVisibility() == View.VISIBLE);
        // The file now exists, so the retry through the row's button can succeed.
        media(sMedia, "Lost.mp4", 400000, "");
        button("Lost").performClick();
        landsInVideos("Lost");
        // With no server listening, Far's request fails at the connection and is shown as a
        // network error.
        sBackend.stop();
        start("Far");
        waitFor("Far failed", () -> row(mMain, "Far") != null
                && text(row(mMain, "Far"), R.id.downloading_item_failedtxt).startsWith("network error, code: "));
        // sBackend is reassigned so later steps and stopBackend use the new server.
        sBackend = TestApp.startBackend(sMedia);
        button("Far").performClick();
        landsInVideos("Far");

        // closed while downloading: the row is back after a start and starts again with its button,
        // pressed after the row above it (Jog, failed) was deleted and before the list is laid out again
        sBackend.setRate(50000);
        // Jog has no file, so it fails and sits above Run in the list.
        start("Jog");
        start("Run");
        waitFor("Run downloading", () -> shows("Run", stop) && part("Run").length() > 0);
        // Destroys the activity while Run is mid-download, then starts again through GuideActivity
        // using the intent it starts next, the way a user would.
        app.pause().stop().destroy();
        GuideActivity launcher = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        showDownloading(mMain);
        // After the restart Run is not resumed on its own: it shows the download icon.
        waitFor("Run back, stopped", () -> shows("Run", go));
        assertTrue(inLibrary("Run", DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        sBackend.setRate(0);
        // Run's button view is taken before Jog is deleted. The click goes to that view, which
        // must still start Run.
        View run = button("Run");
        row(mMain, "Jog").findViewById(R.id.downloading_item_deletebtn).performClick();
        run.performClick();
        landsInVideos("Run");
        assertTrue(inLibrary("Run", DataBaseManager.MEDIA_LOCATION_VIDEO));
    }
}
