/*
 * Runs one Robolectric test that writes media files into a temporary folder served by the backend,
 * launches MainActivity and drives four downloads through it: three through the discover page's
 * web-view "download" event and one through the browse web view's DownloadListener. The backend's
 * rate is throttled while each download is checked at the downloading location, then set to 0 so
 * the downloads can finish and be checked in the music or video folder, list and database. For the
 * Tone and Movie downloads, MediaExtractor tracks and AAC codecs are registered before the
 * downloads start. The tracks are keyed by the paths that downloadPath computes from each link.
 * sBackend and sMedia are static so one backend serves the whole class.
 */
package com.belritra.u2b;

import static com.belritra.u2b.DownloadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaFormat;
import android.view.View;
import android.widget.ListView;

import com.belritra.backend.BackendStandIn;
import com.belritra.linkutil.LinkMobileUtil;
import com.belritra.u2b.music.DownloadNotification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * One download each of a video, an MP3 (a direct link from the browser), an audio file that is
 * converted to MP3 and a video+audio pair that is combined: downloading row, red points and a
 * database row at location 0, then the file in its library folder and list, snackbar and
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Started once in startBackend and stopped in stopBackend, so every test in the class talks to
     * the same server.
     */
    private static BackendStandIn sBackend;
    /**
     * Folder that the backend serves under "/media/" and that media() writes the test files into.
     */
    private static File sMedia;
    private MainActivity mMain;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The folder must exist before the backend is started on it.
        sMedia = Files.createTempDirectory("media").toFile();
        sBackend = TestApp.startBackend(sMedia);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    static MediaFormat audioFormat(String mime) {
        // 44100 Hz stereo, with KEY_DURATION in microseconds: 5000000 is 5 s.
        MediaFormat format = MediaFormat.createAudioFormat(mime, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 5000000L);
        return format;
    }

    /** A decoder as the device has one: 8-bit samples out as 16-bit PCM, a little slow. */
    static ShadowMediaCodec.CodecConfig decoder() {
        // The ints are the input and output buffer sizes: each input byte becomes a two-byte
        // short, so a full 4096-byte input fills the 8192-byte output exactly.
        return new ShadowMediaCodec.CodecConfig(4096, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                while (in.hasRemaining()) {
                    // Shifts the byte into the high half of the sample, for example byte 1 becomes
                    // 256. Negative bytes keep their sign.
                    out.putShort((short) (in.get() << 8));
                }
                try {
                    // The 15 ms pause per buffer keeps the conversion running long enough for the
                    // "converting" wait below to see it.
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it, so the codec thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Test
    public void downloadsLandInTheirLibraryLists() throws Exception {
        String base = sBackend.getBaseUrl() + "/media/";
        media(sMedia, "clip.mp4", 300000, "");
        media(sMedia, "song.mp3", 200000, "ID3");
        // The bytes of tone, movie and voice are kept because they are registered below as
        // extractor track data.
        byte[] tone = media(sMedia, "tone.m4a", 200000, "....ftypM4A");
        byte[] movie = media(sMedia, "movie.mp4", 250000, "....ftypisom");
        byte[] voice = media(sMedia, "voice.m4a", 150000, "....ftypM4A");
        mMain = TestApp.launchAllowed();
        showDownloading(mMain);

        // 1. a video from the discover page's "download" event, over a slow network at first
        sBackend.setRate(100000);
        // Posts the event to the main discover web view. TestApp.idle then runs the queued work,
        // so the row and database entry exist before the checks.
        webView(mMain, R.id.discover_main_web).notifyWebViewCallback(event("download",
                download("Clip", "mp4", 2, base + "clip.mp4", null)));
        TestApp.idle();
        assertTrue(inLibrary("Clip", DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.discover_red_point).getVisibility());
        View clipRow = row(mMain, "Clip");
        assertNotNull(clipRow);
        assertNotNull(clipRow.findViewById(R.id.downloading_item_progressbar));
        // While throttled, the size text must be two non-empty parts joined by " / ".
        assertTrue(text(clipRow, R.id.downloading_item_filesize).matches(".+ / .+"));
        // Rate 0 lifts the throttle so the rest of the 300000 bytes can arrive.
        sBackend.setRate(0);
        String videoDir = LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_VIDEO);
        // Only the file name is taken from the downloading path, because the finished file keeps
        // that name in the video folder.
        String clipFile = new File(downloadPath(base + "clip.mp4", "Clip", "mp4")).getName();
        waitFor("clip in the video list", () -> listed(mMain, R.id.lib_video_list, "Clip"));
        assertTrue(new File(videoDir, clipFile).isFile());
        // The full 300000 bytes written by media() must be there.
        assertEquals(300000, new File(videoDir, clipFile).length());
        assertTrue(inLibrary("Clip", DataBaseManager.MEDIA_LOCATION_VIDEO));
        // The item is moved from the downloading location, not copied, so the downloading entry
        // must be gone.
        assertFalse(inLibrary("Clip", DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        NotificationManager notes = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("download notification", () -> shadowOf(notes).getNotification(DownloadNotification.NOTIFICATION_ID) != null);
        // the snackbar's View opens the video list
        waitFor("snackbar", () -> snackbarAction(mMain) != null);
        // The action is looked up again because the earlier lookup was only used as a wait
        // condition.
        snackbarAction(mMain).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.library_video_vew).getVisibility());
        // Returns to the downloading list so the next three rows can be found by row().
        showDownloading(mMain);

        // The throttle is set again so song, Tone and Movie are all still at the downloading
        // location at the check after idle.
        sBackend.setRate(100000);
        // 2. an MP3 behind a direct link that the browser hands to its DownloadListener
        shadowOf(webView(mMain, R.id.discover_web_browse)).getDownloadListener()
                .onDownloadStart(base + "song.mp3", "", "", "audio/mpeg", 200000);
        // 3. audio that is not MP3: decoded by the device's decoder, encoded by the native LAME
        String toneLink = base + "tone.m4a&xmlink_quality=128";
        // The key is the Tone item's download path, which is computed from the link with
        // "&xmlink_quality=128" appended. Conversion then reads the tone bytes as one AAC track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(downloadPath(toneLink, "Tone", "m4a")),
                audioFormat(MediaFormat.MIMETYPE_AUDIO_AAC), tone);
        // Without an AAC decoder registered, the shadow codec framework could not create a decoder
        // for the tone track.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, decoder());
        // 4. a video+audio pair, the audio made AAC and muxed into the video
        String pairLink = base + "movie.mp4\"" + base + "voice.m4a&xmlink_quality=128";
        // The pair's audio half is downloaded next to the video at pairPath + ".mp3". Both tracks
        // are keyed on these two paths.
        String pairPath = downloadPath(pairLink, "Movie", "mp4");
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        videoFormat.setLong(MediaFormat.KEY_DURATION, 5000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pairPath), videoFormat, movie);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pairPath + ".mp3"), audioFormat(MediaFormat.MIMETYPE_AUDIO_AAC), voice);
        // Input 8192 and output 4096: keeping one byte in four turns a full 8192-byte input into
        // 2048 bytes, which fits the output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 4096,
                (in, out) -> {
                    while (in.remaining() >= 4) {
                        out.put(in.get());
                        in.position(in.position() + 3);
                    }
                    // Any tail shorter than four bytes is dropped, and the buffer is marked fully
                    // consumed.
                    in.position(in.limit());
                }));
        LinkWebView page = webView(mMain, R.id.discover_main_web);
        // An audio-only item: the first link is null and the audio link is the tone file.
        page.notifyWebViewCallback(event("download", download("Tone", "m4a", 1, null, base + "tone.m4a")));
        // Both events go out before one idle, so all three rows are downloading together.
        page.notifyWebViewCallback(event("download", download("Movie", "mp4", 3, base + "movie.mp4", base + "voice.m4a")));
        TestApp.idle();
        for (String name : new String[] {"song", "Tone", "Movie"}) {
            assertTrue(name, inLibrary(name, DataBaseManager.MEDIA_LOCATION_DOWNLAODING));
        }
        sBackend.setRate(0);
        // "converting" is only shown while the slowed decoder runs, so this wait needs the 15 ms
        // pause in decoder().
        waitFor("converting shown", () -> row(mMain, "Tone") != null
                && text(row(mMain, "Tone"), R.id.downloading_item_filesize).equals("converting"));
        waitFor("all in their lists", () -> listed(mMain, R.id.lib_music_list, "song")
                && listed(mMain, R.id.lib_music_list, "Tone") && listed(mMain, R.id.lib_video_list, "Movie"));
        String musicDir = LibraryFileItem.getLocalSaveTypeDir(LibraryFileItem.FILE_TYPE_MUSIC);
        // A browser download's link gets "&xmlink_quality=0", so the song's file name is computed
        // from that form.
        File song = new File(musicDir, new File(downloadPath(base + "song.mp3&xmlink_quality=0", "song", "mp3")).getName());
        assertEquals(200000, song.length());
        File toneMp3 = new File(musicDir, new File(downloadPath(toneLink, "Tone", "m4a")).getName());
        // The converted file keeps the name from the .m4a link but must pass the library's MP3
        // check, which is expected to return 1.
        assertEquals(1, LinkMobileUtil.get().isMp3File(toneMp3.getAbsolutePath()));
        File combined = new File(videoDir, new File(pairPath).getName());
        // the encoder's packets as they are (here a quarter of the decoded PCM), with no ADTS headers
        assertEquals(voice.length / 2, combined.length());
        assertFalse(new File(videoDir, combined.getName() + ".mp3").exists());
        // The intermediate audio file must be removed from both the video folder and the
        // downloading folder.
        assertFalse(new File(pairPath + ".mp3").exists());
        assertTrue(inLibrary("Tone", DataBaseManager.MEDIA_LOCATION_MUSIC));
        assertTrue(inLibrary("Movie", DataBaseManager.MEDIA_LOCATION_VIDEO));
        // The red point goes GONE only once the downloading list has no rows left.
        waitFor("downloading list empty, red point off", () -> ((ListView) mMain.findViewById(R.id.lib_downloading_list)).getCount() == 0
                && mMain.findViewById(R.id.red_point).getVisibility() == View.GONE);
    }

    static View snackbarAction(MainActivity main) {
        // Searched from the decor view because the snackbar is attached to the window's view tree.
        // The result is null while no snackbar is shown, which is what the snackbar wait polls on.
        return main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
    }
}
