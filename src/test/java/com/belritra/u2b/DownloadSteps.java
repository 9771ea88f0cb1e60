/*
 * Static helpers shared by the download tests, working on a launched MainActivity and on
 * DataBaseManager's instance. They write seeded media files and build the JSON events and download
 * values the page sends. They also run the main looper while polling a condition, find rows in the
 * downloading list and entries in the library lists, and compute the path the app downloads a link
 * into.
 */
package com.belritra.u2b;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Steps of the download tests: media for the backend, page events, waiting, reading the lists. */
final class DownloadSteps {
    private DownloadSteps() {
    }

    static byte[] media(File dir, String name, int size, String head) throws Exception {
        byte[] data = new byte[size];
        // The size also serves as the seed, so a given size yields the same bytes on every run.
        new Random(size).nextBytes(data);
        // head overwrites the first bytes. ISO-8859-1 maps one char to one byte, so head.length()
        // equals the byte count, and head must not be longer than size.
        System.arraycopy(head.getBytes("ISO-8859-1"), 0, data, 0, head.length());
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    static String event(String key, String value) {
        // value is inserted as is, so it must already be valid JSON.
        return "{\"key\":\"" + key + "\",\"value\":" + value + "}";
    }

    /** The page's "download" value for one media kind (bit 2 video, 1 audio, 3 both) */
    static String download(String name, String ext, int bit, String video, String audio) {
        // totalSize is always 0, and quality is fixed at 720 for video and 128 for audio. A null
        // link leaves its object out.
        return "{\"name\":\"" + name + "\",\"ext\":\"" + ext + "\",\"totalSize\":0,\"downloadInfo\":{\"bit\":" + bit
                + (video == null ? "" : ",\"video\":{\"link\":\"" + video + "\",\"quality\":720}")
                + (audio == null ? "" : ",\"audio\":{\"link\":\"" + audio + "\",\"quality\":128}") + "}}";
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each advancing the looper 10 ms and sleeping 20 ms of real time,
        // before failing with what.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /** the downloading list's row of a name, null when it has none */
    static View row(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.lib_downloading_list);
        // Only the rows the ListView has laid out as children are scanned, so a row off screen
        // reads as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.downloading_item_filetext)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean inLibrary(String name, int location) {
        for (DataBaseManager.LibraryItem item : DataBaseManager.Instance(null).getAllLibraryItems(location)) {
            if (item.mShowname.equals(name)) {
                return true;
            }
        }
        return false;
    }

    static boolean listed(MainActivity main, int listId, String name) {
        ListView list = main.findViewById(listId);
        // Reads the adapter rather than child views, so items count even when off screen. Each
        // item is cast to LibraryFileItem.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LibraryFileItem) list.getAdapter().getItem(i)).getFileName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** the downloading list shown, as the library tab and its downloading button show it */
    static void showDownloading(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_library);
        main.findViewById(R.id.library_downloadbtn).performClick();
        TestApp.idle();
    }

    static LinkWebView webView(MainActivity main, int layoutId) {
        return main.findViewById(layoutId).findViewById(R.id.link_layout_webview);
    }

    /** the file the app downloads a link of name into, as DownloadingAdapter names it */
    static String downloadPath(String link, String name, String ext) {
        // The app's file name for the link and title, plus the extension, under the downloading
        // type's folder.
        return LibraryFileItem.getFileSavePath(LibraryFileItem.newFileName(link, name) + "." + ext, LibraryFileItem.FILE_TYPE_DOWNLOADING);
    }

}
