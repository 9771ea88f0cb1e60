/*
 * Copies the first track of a video file and the first track of an audio file into one MP4 with
 * MediaExtractor and MediaMuxer, and reports progress to an optional listener as a percentage. The
 * single lazily created instance holds the listener and the last reported byte count.
 * muxVideoAudio resets that count and notifyProgress updates it, so two muxes running at once
 * would share it. load and convertToMp3 have empty bodies.
 */
package com.belritra.avprocess;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioVideoProcessor{
    private ProgressListener mListener;
    /**
     * Byte count at the last progress report; 0 means nothing has been reported yet in the current
     * mux.
     */
    private int mLastProgress = 0;


    public static AudioVideoProcessor Instance() {
        if (AudioVideoProcessorInstance == null) {
            AudioVideoProcessorInstance = new AudioVideoProcessor();
        }
        return AudioVideoProcessorInstance;
    }

    static  AudioVideoProcessor AudioVideoProcessorInstance;

    private AudioVideoProcessor(){

    }


    public void load(Application context) {

    }

    public interface ProgressListener {
        void onCombileProgress(int progress);
    }


    public void convertToMp3(String outPath){
    }

    /**
     * Only track 0 of each input is copied. All video samples are written first, then all audio
     * samples. Returns false, with no output file left, when the mux fails.
     */
    public boolean muxVideoAudio(int op, String video, String audio,String outPath){
        // Set up MediaExtractor to read from the source.
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(video);

            audioExtractor.setDataSource(audio);

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            videoExtractor.selectTrack(0);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
            // Tracks must be added before muxer.start(), and the returned indexes route each
            // sample to its track.
            int videoTrackIndex = muxer.addTrack(videoFormat);

            audioExtractor.selectTrack(0);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
            int audioTrackIndex = muxer.addTrack(audioFormat);
            Log.d("AudioVideoProcessor","Video Format " + videoFormat.toString() );
            Log.d("AudioVideoProcessor", "Audio Format " + audioFormat.toString() );

            // readSampleData stores each sample from byte 100 of this buffer, so a sample must fit
            // in the space after that.
            int bufferSize = 256*1024;
            ByteBuffer videoInputBuffer = ByteBuffer.allocate(bufferSize);
            ByteBuffer audioInputBuffer = ByteBuffer.allocate(bufferSize);

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            muxer.start();

            // Progress counts the sample bytes written against the two input files' sizes.
            int progress = 0;
            // Example: a 3,000,000-byte video and a 1,000,000-byte audio file give 4,000,000. Sums
            // above Integer.MAX_VALUE wrap when cast to int.
            int totalsize = (int) (new File(video).length() + new File(audio).length());
            mLastProgress = 0;
            boolean videoSawEOS = false;
            while(!videoSawEOS)
            {
                // The offset must match the position passed to readSampleData so that
                // writeSampleData reads the sample from where it was stored.
                videoBufferInfo.offset = 100;
                videoBufferInfo.size = videoExtractor.readSampleData(videoInputBuffer, 100);


                // readSampleData returns -1 when the track has no more samples.
                // audioBufferInfo.size is still 0 here, so only the video size ends this loop.
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0)
                {
                    videoSawEOS = true;
                    videoBufferInfo.size = 0;

                }
                else
                {
                    videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrackIndex, videoInputBuffer, videoBufferInfo);
                    videoExtractor.advance();
                    // Only sample bytes are counted, so progress can stay below the file sizes,
                    // which also hold container data.
                    progress += videoBufferInfo.size;
                }
                notifyProgress(totalsize,progress);

            }
            boolean audioSawEOS = false;
            while(!audioSawEOS)
            {
                audioBufferInfo.offset = 100;
                audioBufferInfo.size = audioExtractor.readSampleData(audioInputBuffer, 100);
                // videoBufferInfo.size was set to 0 when the video ended, so only the audio size
                // ends this loop. All video is written before any audio.
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0)
                {
                    audioSawEOS = true;
                    audioBufferInfo.size = 0;
                }
                else
                {
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrackIndex, audioInputBuffer, audioBufferInfo);
                    audioExtractor.advance();
                    progress += audioBufferInfo.size;
                }

                notifyProgress(totalsize,progress);
            }
            muxer.stop();
            muxer.release();

            Log.d("AudioVideoProcessor", "Output: " + outPath);
            // Forces a 100% report whatever byte count was reached.
            notifyProgress(totalsize,totalsize);
            return true;

        } catch(IOException e) {
            Log.d("AudioVideoProcessor", "Mixer Error 1 " + e.getMessage());
        } catch (Exception e) {
            Log.d("AudioVideoProcessor", "Mixer Error 2 " + e.getMessage());
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            try {
                if (muxer != null) muxer.release();
            } catch (Exception e) {
                Log.d("AudioVideoProcessor", "Mixer Error 3 " + e.getMessage());
            }
        }
        // Reached only on failure, because success returns inside the try. The partial output is
        // deleted once the muxer had been created.
        if (muxer != null) new File(outPath).delete();
        return false;
    }
    // Reports progress only after at least 10 more bytes since the last report
    private void notifyProgress(int max,int progress){
        // While mLastProgress is 0, every call reports.
        if(mLastProgress> 0 && progress-mLastProgress <10){
            return;
        }
        mLastProgress = progress;
        // Example: max 4,000,000 and progress 1,000,000 give 25.
        float percent = (float)mLastProgress/max*100.0F;
        if(mListener!=null)mListener.onCombileProgress((int)percent);
    }

    public void setListener(ProgressListener listener) {
        this.mListener = listener;
    }


}
