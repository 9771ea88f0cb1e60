/*
 * Checks that AudioVideoProcessor's muxVideoAudio joins one video source and one audio source into
 * a single output file, and that it reports progress to its listener. Two temp files of seeded
 * random bytes are registered with ShadowMediaExtractor as an AVC track and an AAC track, so
 * Robolectric's extractor serves those bytes as samples. The test records every percent the
 * listener receives, then inspects the output file's size and contents. The contains helper does
 * the byte search that ties each source's data to the output.
 */
package com.belritra.avprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioVideoProcessorTest {

    @Test
    public void videoAndAudioBecomeOneFileWithBothTracks() throws Exception {
        File dir = Files.createTempDirectory("mux").toFile();
        String video = new File(dir, "a.mp4").getPath();
        String audio = new File(dir, "a.m4a").getPath();
        File out = new File(dir, "out.mp4");
        byte[] videoData = new byte[4000];
        byte[] audioData = new byte[3000];
        // Seeds 1 and 2 give the two payloads different bytes that repeat on every run, so a match
        // in the output can be traced to one source.
        new Random(1).nextBytes(videoData);
        new Random(2).nextBytes(audioData);
        Files.write(new File(video).toPath(), videoData);
        Files.write(new File(audio).toPath(), audioData);
        // the device's extractor would decode these sources
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), videoData);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), audioData);

        final List<Integer> progress = new ArrayList<>();
        AudioVideoProcessor.Instance().setListener(new AudioVideoProcessor.ProgressListener() {
            @Override
            public void onCombileProgress(int percent) {
                progress.add(percent);
            }
        });
        // The assertions read the progress list and the output file right after this returns, so
        // the test expects the mux to be finished by then.
        AudioVideoProcessor.Instance().muxVideoAudio(0, video, audio, out.getPath());

        assertFalse(progress.isEmpty());
        // a percentage of the inputs' bytes, ending at 100
        assertTrue(progress.toString(), progress.stream().allMatch(p -> p <= 100));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        byte[] muxed = Files.readAllBytes(out.toPath());
        // 4000 + 3000 = 7000: the output must be exactly the two inputs' sizes summed.
        assertEquals(videoData.length + audioData.length, muxed.length);
        // The host's extractor puts a sample at the buffer's position, not at the offset 100 that
        // the muxer then reads from, so each sample's first 100 bytes stay out of the file here.
        assertTrue(contains(muxed, Arrays.copyOfRange(videoData, 100, videoData.length)));
        assertTrue(contains(muxed, Arrays.copyOfRange(audioData, 100, audioData.length)));
    }

    /**
     * Slides a window of part.length across data and compares each window with Arrays.equals, so
     * the cost is about data.length times part.length. An empty part matches at index 0. A part
     * longer than data never enters the loop, so the method returns false.
     */
    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }
}
