/*
 * Runs LinkMobileUtil's downloads, mp3 checks and encoding, LinkVideoCombine's combine step, and
 * the backend requests from end to end. One BackendStandIn server serves the whole class. It
 * listens on the port of U2B_BACKEND_URL, or on 18080 on loopback, and serves a two-million-byte
 * random clip from a temp media folder. Each test installs a Recorder as LinkMobileUtil's listener
 * and then waits on the Recorder's latches for the callbacks of the one task it started. Results
 * are compared with the clip's bytes and with the JSON the backend returns.
 */
package com.belritra.linkutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.belritra.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The native library linkmobileutil through LinkMobileUtil, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkMobileUtilTest {
    private static BackendStandIn sBackend;
    private static String sBase;
    private static byte[] sClip;
    private static File sOut;

    @BeforeClass
    public static void startBackend() throws IOException {
        String env = System.getenv("U2B_BACKEND_URL");
        // An empty variable counts as unset. Only the port of this URL is passed to the backend,
        // so the URL needs an explicit port; URI.getPort returns -1 when there is none.
        sBase = env != null && !env.isEmpty() ? env : "http://127.0.0.1:18080";
        File media = Files.createTempDirectory("media").toFile();
        // The pause test needs the file to still be shorter than these 2000000 bytes when the
        // first begin pauses it.
        sClip = new byte[2000000];
        new Random(7).nextBytes(sClip);
        Files.write(new File(media, "clip.mp4").toPath(), sClip);
        sOut = Files.createTempDirectory("out").toFile();
        // The media folder is served under /media/, which is the path every download URL below
        // uses.
        sBackend = BackendStandIn.start(URI.create(sBase).getPort(), media);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /** Records the events of one download (the first task it hears of); can pause or cancel at the first begin. */
    private static class Recorder implements LinkMobileUtil.OnDownloadListener {
        /**
         * Callbacks and the test thread touch this list from different threads, so a copy-on-write
         * list lets the test read it while events are still being added.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Released by any onPause. ended is released by a failure, an HTTP failure, a success, a
         * cancel, or an mp3 progress of -1.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        final String onFirstBegin;
        /**
         * Zero means no task has been claimed yet. The field is volatile because callbacks set it
         * and the test thread reads it.
         */
        volatile int id;

        Recorder(String onFirstBegin) {
            this.onFirstBegin = onFirstBegin;
            LinkMobileUtil.get().setListener(this);
        }

        /**
         * Claims the first task id it sees and accepts only that id afterwards. A taskid of 0
         * leaves id at 0, so the next nonzero id still claims the recorder.
         */
        private boolean mine(int taskid) {
            if (id == 0) {
                id = taskid;
            }
            return id == taskid;
        }

        private void add(int taskid, String event) {
            if (mine(taskid)) {
                events.add(event);
            }
        }

        public void onDownloadBegin(int taskid, int size) {
            if (!mine(taskid)) {
                return;
            }
            // The size check of 1 below means this begin is the first recorded event, so pause or
            // cancel is issued at most once, even if begin is reported again after goon.
            events.add("begin " + size);
            if (events.size() == 1 && "pause".equals(onFirstBegin)) {
                LinkMobileUtil.get().pauseDownload(taskid);
            } else if (events.size() == 1 && "cancel".equals(onFirstBegin)) {
                LinkMobileUtil.get().cancelDownoad(taskid);
            }
        }

        public void onDownloading(long current, long total, int taskid) {
            add(taskid, "progress " + current + "/" + total);
        }

        public void onGoon(int taskid) {
            add(taskid, "goon");
        }

        public void onPause(int taskid) {
            add(taskid, "pause");
            stopped.countDown();
        }

        public void onWating(int taskid) {
            add(taskid, "waiting");
        }

        public void onDownloadFailed(int taskid) {
            add(taskid, "failed");
            ended.countDown();
        }

        public void onDownloadHttpFailed(int taskid, int httpcode) {
            add(taskid, "http " + httpcode);
            ended.countDown();
        }

        public void onDownloadSuccess(int taskid) {
            add(taskid, "success");
            ended.countDown();
        }

        public void onDownloadCancel(int taskid) {
            add(taskid, "cancel");
            ended.countDown();
        }

        /**
         * Left empty here; the backend test checks request replies through an anonymous subclass.
         */
        public void onRequestFromRemoteWwebServerResponse(int taskid, int netcode, String jsoninfo) {
        }

        public void onMp3ConvertProgress(int taskid, int progress) {
            add(taskid, "mp3 " + progress);
            // -1 marks the end of an mp3 task, both after a finished encode and after a failed
            // combine, so it releases ended.
            if (progress == -1) {
                ended.countDown();
            }
        }

        void await(CountDownLatch latch) throws InterruptedException {
            // Each wait allows twenty seconds. On a timeout, the message lists the events so far,
            // showing where the task stopped.
            assertTrue("events so far: " + events, latch.await(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void downloadReportsBeginProgressAndSuccess() throws Exception {
        Recorder r = new Recorder(null);
        File dest = new File(sOut, "whole.mp4");
        int id = LinkMobileUtil.get().downloadFile(sBase + "/media/clip.mp4", dest.getPath(), false);
        assertTrue(id > 0);
        r.await(r.ended);
        // The recorder claimed the same id that downloadFile returned, so the events belong to
        // this download.
        assertEquals(id, r.id);
        assertEquals("begin " + sClip.length, r.events.get(0));
        // At least one progress report must reach 2000000/2000000, with the full size as both
        // current and total.
        assertTrue(r.events.toString(), r.events.contains("progress " + sClip.length + "/" + sClip.length));
        assertEquals("success", r.events.get(r.events.size() - 1));
        assertArrayEquals(sClip, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void pauseThenGoonEndsWithWholeFile() throws Exception {
        Recorder r = new Recorder("pause");
        File dest = new File(sOut, "paused.mp4");
        int id = LinkMobileUtil.get().downloadFile(sBase + "/media/clip.mp4", dest.getPath(), false);
        // The recorder paused the task at its first begin, and onPause releases stopped.
        r.await(r.stopped);
        // The task was paused before completing, so the file on disk is still shorter than the
        // clip.
        assertTrue(dest.length() < sClip.length);
        // After goonDownload, the finished file must still match the clip byte for byte.
        LinkMobileUtil.get().goonDownload(id);
        r.await(r.ended);
        assertEquals("success", r.events.get(r.events.size() - 1));
        assertArrayEquals(sClip, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void cancelRemovesPartialFile() throws Exception {
        Recorder r = new Recorder("cancel");
        File dest = new File(sOut, "canceled.mp4");
        LinkMobileUtil.get().downloadFile(sBase + "/media/clip.mp4", dest.getPath(), false);
        r.await(r.ended);
        assertEquals("cancel", r.events.get(r.events.size() - 1));
        // Canceling must delete the partial file, not leave it on disk.
        assertFalse(dest.exists());
    }

    @Test
    public void httpAndNetworkFailuresReportTheirCodes() throws Exception {
        Recorder missing = new Recorder(null);
        // missing.bin is never written to the media folder, so the backend answers 404.
        LinkMobileUtil.get().downloadFile(sBase + "/media/missing.bin", new File(sOut, "missing.bin").getPath(), false);
        missing.await(missing.ended);
        assertTrue(missing.events.toString(), missing.events.contains("http 404"));

        // Binding to port 0 picks a free port, and closing the socket leaves that port unbound, so
        // the connection made below is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The new Recorder is installed as the listener and claims the next task id it hears of.
        Recorder unreachable = new Recorder(null);
        String url = "http://" + URI.create(sBase).getHost() + ":" + closedPort + "/media/clip.mp4";
        LinkMobileUtil.get().downloadFile(url, new File(sOut, "unreachable.mp4").getPath(), false);
        unreachable.await(unreachable.ended);
        assertTrue(unreachable.events.toString(), unreachable.events.contains("http 7")); // curl: couldn't connect
    }

    @Test
    public void isMp3FileTellsMp3FromOtherData() throws Exception {
        File id3 = new File(sOut, "tagged.mp3");
        // The first file starts with the ID3 letters. The second has no tag but must still count
        // as mp3. The third opens with a size field and ftyp.
        Files.write(id3.toPath(), new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        File frame = new File(sOut, "frame.mp3");
        Files.write(frame.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0});
        File other = new File(sOut, "other.m4a");
        Files.write(other.toPath(), new byte[]{0, 0, 0, 0x20, 'f', 't', 'y', 'p'});
        assertEquals(1, LinkMobileUtil.get().isMp3File(id3.getPath()));
        assertEquals(1, LinkMobileUtil.get().isMp3File(frame.getPath()));
        assertEquals(0, LinkMobileUtil.get().isMp3File(other.getPath()));
        // A path with no file behind it must also give 0.
        assertEquals(0, LinkMobileUtil.get().isMp3File(new File(sOut, "none.mp3").getPath()));
    }

    @Test
    public void pcmConversionEndsWithMp3() throws Exception {
        File src = new File(sOut, "song.m4a");
        // The source holds 50000 zero bytes. The mp3 ends up at this same path, since isMp3File on
        // it returns 1 at the end.
        Files.write(src.toPath(), new byte[50000]);
        Recorder r = new Recorder(null);
        LinkMobileUtil util = LinkMobileUtil.get();
        // Task id 9001 ties the following encode and close calls to this coder. A return of 0 is
        // required before any PCM is fed.
        assertEquals(0, util.beginLameMp3Coder(9001, src.getPath(), 44100, 2, 128, 1000000));
        // One tenth of a second of 16-bit stereo: 4410 frames times 4 bytes is 17640 bytes per
        // chunk.
        byte[] pcm = new byte[44100 / 10 * 4];
        for (int chunk = 1; chunk <= 10; chunk++) {
            for (int i = 0; i < pcm.length / 4; i++) {
                // A 440 Hz sine at amplitude 8000, with the phase continuing from chunk * 4410
                // frames. Each sample is written low byte first into both the left and the right
                // slot.
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (chunk * 4410 + i) / 44100.0));
                pcm[4 * i] = pcm[4 * i + 2] = (byte) v;
                pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (v >> 8);
            }
            // The last argument grows by 5000 per chunk and reaches 50000, the source's byte
            // count, at chunk 10. After the first chunk, the expected first event is mp3 10, since
            // 5000 of 50000 is 10 percent.
            util.encodeMp3FromPcmdata(9001, pcm, pcm.length, chunk * 5000);
        }
        util.closeLameMp3Coder(9001);
        r.await(r.ended);
        assertEquals("mp3 10", r.events.get(0));
        assertEquals("mp3 -1", r.events.get(r.events.size() - 1));
        assertEquals(1, util.isMp3File(src.getPath()));
        // The .tmp.mp3 file beside the source must be gone once the coder is closed.
        assertFalse(new File(src.getPath() + ".tmp.mp3").exists());
    }

    @Test
    public void combineEncodesAtTheSourceRateAndKeepsSourcesOnFailure() throws Exception {
        File video = new File(sOut, "pair.mp4");
        // The audio sits at the video's path plus .mp3, and this pair is passed to
        // combineVideoAudio.
        File audio = new File(sOut, "pair.mp4.mp3");
        Files.write(video.toPath(), new byte[3000]);
        Files.write(audio.toPath(), new byte[2000]);
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        videoFormat.setLong(MediaFormat.KEY_DURATION, 1000000L);
        audioFormat.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), videoFormat, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()), audioFormat, new byte[2000]);
        // A one-element array lets the anonymous codec hand back the sample rate it was configured
        // with.
        int[] rate = new int[1];
        // the device's AAC encoder, failing at its first input
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Captures the rate the combine configures the AAC encoder with. The test
                    // expects 48000, matching the audio track's format.
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        rate[0] = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }

                    // Throwing on the first buffer sends the combine down its failure path.
                    public void process(ByteBuffer in, ByteBuffer out) {
                        throw new IllegalStateException("encoder failed");
                    }
                }));
        Recorder failed = new Recorder(null);
        // The assertions follow immediately, so the combine, including its failure report, must
        // finish within this call.
        new LinkVideoCombine().combineVideoAudio(video.getPath(), audio.getPath(), 9101);
        assertEquals(48000, rate[0]);
        // The failure must be reported as exactly one mp3 -1, with no progress before it.
        assertEquals("[mp3 -1]", failed.events.toString());
        // Both sources must keep their sizes of 3000 and 2000 bytes after the failure.
        assertTrue(video.length() == 3000 && audio.length() == 2000);

        // a pair whose folder is gone: the task ends all the same
        Recorder gone = new Recorder(null);
        // sOut/gone is never created, so neither source can be opened.
        new LinkVideoCombine().combineVideoAudio(sOut + "/gone/a.mp4", sOut + "/gone/a.mp4.mp3", 9102);
        assertEquals("[mp3 -1]", gone.events.toString());
    }

    @Test
    public void backendAnswersParseRequestAndEngineCheck() throws Exception {
        LinkMobileUtil util = LinkMobileUtil.get();
        CountDownLatch parsed = new CountDownLatch(1);
        String[] parse = new String[1];
        // This listener receives the parse reply and stores it as the code, a space, and the JSON.
        util.setListener((taskid, code, json) -> {
            parse[0] = code + " " + json;
            parsed.countDown();
        });
        int parseId = util.parseRemoteUrl(sBase + "/media/clip.mp4");
        assertTrue(parseId > 0 && parsed.await(20, TimeUnit.SECONDS));
        // The reply must start with code 200. substring(4) drops "200 " to leave the JSON.
        assertTrue(parse[0], parse[0].startsWith("200 "));
        JSONObject detail = new JSONObject(parse[0].substring(4));
        // The title is clip, taken from clip.mp4, and size is the clip's byte count.
        assertEquals("clip", detail.getString("title"));
        assertEquals(sClip.length, detail.getLong("size"));
        assertEquals(sBase + "/media/clip.mp4", detail.getString("link"));

        CountDownLatch answered = new CountDownLatch(1);
        String[] reply = new String[1];
        // The anonymous Recorder overrides only the request callback. Its constructor still
        // installs it as the listener.
        new Recorder(null) {
            @Override
            public void onRequestFromRemoteWwebServerResponse(int taskid, int netcode, String jsoninfo) {
                reply[0] = netcode + " " + jsoninfo;
                answered.countDown();
            }
        };
        // After the link come double-quote-separated fields, each a name and a value joined by
        // '*'. The param value becomes the item's name, and type video gives bit 2.
        util.requestFromRemoteWwebServer(sBase + "/media/clip.mp4\"quality*720p\"type*video\"param*1234");
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        assertTrue(reply[0], reply[0].startsWith("200 "));
        JSONObject item = new JSONObject(reply[0].substring(4));
        assertEquals("1234", item.getString("name"));
        assertEquals("mp4", item.getString("ext"));
        assertEquals(sClip.length, item.getLong("totalSize"));
        JSONObject info = item.getJSONObject("downloadInfo");
        // bit 2 means video only, matching type*video.
        assertEquals(2, info.getInt("bit"));
        assertEquals(sBase + "/media/clip.mp4", info.getJSONObject("video").getString("link"));
        assertEquals(720, info.getJSONObject("video").getInt("quality"));

        File folder = Files.createTempDirectory("engine").toFile();
        // The engine file is named youtube-dl inside the folder, whose path is passed with a
        // trailing slash.
        File engine = new File(folder, "youtube-dl");
        Files.write(engine.toPath(), "old engine".getBytes(StandardCharsets.UTF_8));
        sBackend.setEngine("engine 2".getBytes(StandardCharsets.UTF_8));
        util.checkYoutubedlUpdate(folder.getPath() + "/");
        // Polls up to 100 times at 100 ms, about ten seconds, until the file is as long as "engine
        // 2", which is 8 bytes.
        for (int i = 0; i < 100 && engine.length() != "engine 2".length(); i++) {
            Thread.sleep(100);
        }
        assertEquals("engine 2", new String(Files.readAllBytes(engine.toPath()), StandardCharsets.UTF_8));
    }
}
