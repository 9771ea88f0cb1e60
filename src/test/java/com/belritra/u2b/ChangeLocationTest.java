package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.belritra.backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 6: change-location from the Me page: the chosen folder becomes the save location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ChangeLocationTest {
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

    @Test
    public void chosenFolderBecomesTheSaveLocation() throws Exception {
        MainActivity main = TestApp.launchAllowed();
        LinkWebView page = main.findViewById(R.id.mid_meWebView).findViewById(R.id.link_layout_webview);
        String before = DataBaseManager.Instance(null).getCurlocation();

        PageShadow.send(page, "change-location", "{}");
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] folders = shadowOf(chooser).getItems();
        int pick = folders[0].toString().equals(before) ? 1 : 0;
        String folder = folders[pick].toString();
        assertNotEquals(before, folder);
        shadowOf(chooser).clickOnItem(pick);
        TestApp.idle();

        assertEquals(folder, DataBaseManager.Instance(null).getCurlocation());
        for (String type : new String[] {"Downloading", "Music", "Video"}) {
            assertTrue(type, new File(folder, type).isDirectory());
        }
        assertTrue(PageShadow.scripts(page).toString(),
                PageShadow.scripts(page).contains("window.folderSet(\"" + folder.replace("/", "\\/") + "\")"));

        // a download from the browser now lands in the new folder
        Files.write(new File(sMedia, "clip.mp4").toPath(), new byte[4096]);
        LinkWebView browse = main.findViewById(R.id.discover_web_browse).findViewById(R.id.link_layout_webview);
        shadowOf(browse).getDownloadListener().onDownloadStart(sBackend.getBaseUrl() + "/media/clip.mp4", "", "", "video/mp4", 4096);
        File videos = new File(folder, "Video");
        for (int i = 0; i < 200 && videos.list().length == 0; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals(1, videos.list().length);
        assertTrue(videos.list()[0], videos.list()[0].endsWith(".mp4"));
    }
}
