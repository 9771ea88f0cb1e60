package com.belritra.linkutil;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class LinkVideoCombine implements LinkAudioConvert.PcmBufferListener{
    private static final String TAG = "linkmobileutil";
    private static final int ALLOCATE_BUFFER = 1024 * 1024 * 2;
    private long mAllFileSize = 0;
    private int mCallbackId = 0;
    private int mLastProgress = 0;

    private MediaFormat mAudioMediaFormat;
    MediaMuxer mediaMuxer = null;
    private int mWriteAudioIndex;
    int curSamplesize=0;

    long audioSampleTime = 0;
    long videoDuration = 0;
    long audioDuration = 0;
    private LinkedBlockingQueue<AudioPcmData> mQueues;
    private MediaCodec mEncoder;

    public void combineVideoAudio(String videoPath,String audioPath, int callbackid) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaExtractor audioMediaExtractor = new MediaExtractor();
       // Output goes to a side file first, and it replaces videoPath only after both inputs are
       // deleted.
       final String destPath = videoPath + ".av";
        mCallbackId = callbackid;
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(ALLOCATE_BUFFER );
            // The total accumulates across calls on the same instance, because it is never reset.
            mAllFileSize += LinkMobileUtil.get().getFileSize(videoPath);
            mAllFileSize += LinkMobileUtil.get().getFileSize(audioPath);
            mediaMuxer = new MediaMuxer(destPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaExtractor.setDataSource(videoPath);
            audioMediaExtractor.setDataSource(audioPath);
            int videoTrackIndex = getTrack(mediaExtractor, true);
            int audioTrackIndex = getTrack(audioMediaExtractor, false);
            mediaExtractor.selectTrack(videoTrackIndex);
            MediaFormat videoFormat = mediaExtractor.getTrackFormat(videoTrackIndex);
            videoDuration = videoFormat.getLong(MediaFormat.KEY_DURATION);

            audioMediaExtractor.selectTrack(audioTrackIndex);
            MediaFormat audioFormat = audioMediaExtractor.getTrackFormat(audioTrackIndex);
            audioDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);

            // This is measured before the audio extractor is released. Only the average sample
            // time is kept, because the audio itself is decoded again from the file path by
            // LinkAudioConvert.
            audioSampleTime = getSampleTime(audioMediaExtractor,byteBuffer, audioTrackIndex,audioDuration);

            int writeVideoIndex = mediaMuxer.addTrack(videoFormat);
            audioMediaExtractor.release();
            initAudioMediaFormat(audioFormat);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoder.configure(mAudioMediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            // csd-0 (AAC LC AudioSpecificConfig) declares the encoder's own rate and channel count.
            int freqIdx = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
                    .indexOf(mAudioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            final byte[] csd = new byte[] {(byte)(0x10 | freqIdx >> 1),
                    (byte)((freqIdx & 1) << 7 | mAudioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3)};
            ByteBuffer csd0 = ByteBuffer.wrap(csd);
            mAudioMediaFormat.setByteBuffer("csd-0",csd0);
            // Both tracks must be added before mediaMuxer.start(). The muxer format gets this
            // csd-0 value, not the encoder, which was already configured without it.
            mWriteAudioIndex = mediaMuxer.addTrack(mAudioMediaFormat);

            mediaMuxer.start();
            // All video samples are written before any audio. The returned byte count is later
            // added to the audio progress.
            curSamplesize = writeSampleData(mediaExtractor,mediaMuxer,writeVideoIndex,videoTrackIndex,0,videoDuration, byteBuffer);

            // The queue must exist before the decode task starts, because onNewPcmData puts into
            // it from that background thread.
            mQueues = new LinkedBlockingQueue<>();
            // decode the audio to PCM in the background; the PCM data arrives through onNewPcmData
            new AsyncTask<String, Integer, Integer>() {
                @Override
                protected Integer doInBackground(String... params) {
                    LinkAudioConvert audio = new LinkAudioConvert();
                    audio.deocde(params[0],LinkVideoCombine.this);
                    return 0;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,audioPath);

            // This blocks on the queue until the end marker arrives from the decoder.
            endoceAuido(audioPath);
            try{
                mEncoder.stop();
                mEncoder.release();
                if(mediaMuxer != null){
                    mediaMuxer.release();
                }
                mediaExtractor.release();
            }catch (Exception ex)
            {
                Log.w(TAG,"combineMedia release ex",ex);
            }
            LinkMobileUtil.get().deletefile(videoPath);
            LinkMobileUtil.get().deletefile(audioPath);
            LinkMobileUtil.get().renamefile(destPath, videoPath);
            // -1 is sent both when the combine completes and on an exception; on an exception the
            // sources stay as they were.
            LinkMobileUtil.get().onMp3ConvertProgress(mCallbackId,-1);
        } catch (IOException e) {
            Log.w(TAG,"combineMedia ex",e);
            LinkMobileUtil.get().onMp3ConvertProgress(mCallbackId,-1);

        }   catch (Exception e) {
            e.printStackTrace();

            LinkMobileUtil.get().onMp3ConvertProgress(mCallbackId,-1);
        } finally {
            // Releasing again after the release above does nothing; after an exception it frees all.
            try {
                if (mEncoder != null) mEncoder.release();
                if (mediaMuxer != null) mediaMuxer.release();
            } catch (Exception ex) {
                Log.w(TAG,"combineMedia release ex",ex);
            }
            mediaExtractor.release();
            audioMediaExtractor.release();
        }

    }

    private int getTrack(MediaExtractor mediaExtractor, boolean video)
    {
        if(mediaExtractor == null){
            Log.w(TAG,"mediaExtractor mediaExtractor is null");
            return 0;
        }
        int trackIndex = 0;
        String prefix = video ? "video/" : "audio/";
        int trackCount=mediaExtractor.getTrackCount();
        for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
            String oriMime = format.getString(MediaFormat.KEY_MIME);
            if (oriMime.startsWith(prefix)) {
                return trackIndex;
            }
        }
        // When no track matches the prefix, this falls back to track 0.
        return 0;
    }

    private int writeSampleData(MediaExtractor mediaExtractor, MediaMuxer mediaMuxer,
                                int writeTrackIndex, int readTrackIndex, long firstSamplesize, long duration, ByteBuffer byteBuffer)
    {
        int sampleSize = 0;
        // This counts bytes, not time. progress() compares it against the summed file sizes.
        int totalSize = (int)firstSamplesize;

        long sampleTime=getSampleTime(mediaExtractor,byteBuffer, readTrackIndex,duration);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            try {
                sampleSize = mediaExtractor.readSampleData(byteBuffer, 0);
                if (sampleSize < 0) {
                    break;
                }
            } catch (Exception ex) {
                Log.w(TAG, "writeSampleData ex", ex);
                sampleSize = 0;
            }
            Log.d(TAG, "readSampleData size is " + sampleSize);

            totalSize += sampleSize;
            // The flags are those of the sample just read, so they are taken before advance().
            info.flags = mediaExtractor.getSampleFlags();
            mediaExtractor.advance();

            info.size = sampleSize;
            info.offset = 0;
            // Timestamps are built here rather than taken from the extractor. Each written sample
            // is one average sample duration later than the one before, and the first sample lands
            // at sampleTime, not at 0.
            info.presentationTimeUs += sampleTime;
            mediaMuxer.writeSampleData(writeTrackIndex, byteBuffer, info);
            progress(totalSize);
        }
        return totalSize;
    }

    private long getSampleTime(MediaExtractor mediaExtractor,ByteBuffer byteBuffer,int readTrackIndex,long duration) {
        if (mediaExtractor == null) {
            Log.w(TAG, "getSampleTime mediaExtractor is null");
            return 0;
        }
        long count = 0;
        long size = 0;
        // Unselecting and reselecting the track rewinds it to its first sample, so the counting
        // pass below starts at the beginning and the caller can read from the start afterwards.
        mediaExtractor.unselectTrack(readTrackIndex);
        mediaExtractor.selectTrack(readTrackIndex);
        // count the samples of the track to get the average duration of one sample
        while (true) {
            try {
                size = mediaExtractor.readSampleData(byteBuffer, 0);
                if (size < 0) {
                    break;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            byteBuffer.clear();
            mediaExtractor.advance();
            count++;
        }
        mediaExtractor.unselectTrack(readTrackIndex);
        mediaExtractor.selectTrack(readTrackIndex);

        // The result is the average duration of one sample in microseconds. For example,
        // 10,000,000 us over 430 samples gives 23,255 us.
        return (long) (duration / (double) count);
    }

    private int prepareMediaInfo(MediaExtractor extractor, MediaMuxer muxer,int trackIndex,boolean video)
    {
        int index = 0;
        try {
            // The muxer is started right after this single track is added, so no other track can
            // be added later. On any failure, 0 is returned as the track index.
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            index = muxer.addTrack(format);
            muxer.start();
        } catch (Exception ex)
        {
            Log.w(TAG, "prepareMediaInfo ex", ex);
            index = 0;
        }
        return index;
    }

    public boolean extractMedia(String videoSrcPath,String videoDestPath,boolean videoExct)
    {
        boolean extractOk = true;
        MediaExtractor md = new MediaExtractor();
        MediaMuxer  muxer = null;

        try {
            muxer = new MediaMuxer(videoDestPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            md.setDataSource(videoSrcPath);
            int trackIndex = getTrack(md, videoExct);
            MediaFormat format = md.getTrackFormat(trackIndex);
            long duration = format.getLong(MediaFormat.KEY_DURATION);
            int writeVideoIndex = prepareMediaInfo(md, muxer, trackIndex, videoExct);
            writeSampleData(md, muxer, writeVideoIndex, trackIndex, 0, duration, ByteBuffer.allocate(ALLOCATE_BUFFER));
        } catch (Exception e) {
            Log.w(TAG, "extractMedia ex", e);
            extractOk = false;
        }finally {
            try {
                if(muxer != null){
                    // stop() runs even when the write failed. Any exception from it is only
                    // logged, and md is still released only if stop and release succeed.
                    muxer.stop();
                    muxer.release();
                }
                md.release();
            }catch (Exception ex)
            {
                Log.w(TAG,"extractMedia release ex",ex);
            }
        }
        return extractOk;
    }

    private void progress(long currentSize)
    {
        // The value is a percentage of the combined input file sizes. A new value is reported only
        // when it is at least 3 points above the last one, so a jump from 10 to 12 is skipped and
        // 13 is sent.
        int present = (int)((double)currentSize/mAllFileSize*100);
        if (present-2 <= mLastProgress) return;
        mLastProgress = present;
        LinkMobileUtil.get().onMp3ConvertProgress(mCallbackId,mLastProgress);
    }

    public static int getFileSize(String fileName){
        final File file = new File(fileName);
        int retSize = 0;
        // The result is 0 for a missing path or a directory.
        if (file.exists() && file.isFile()) {
            retSize = (int) file.length();
        } else {
            return 0;
        }
        return retSize;
    }

    @Override
    public void onNewPcmData(byte[] bufferBytes,long totalSize,long timestamp) {
        try {
            if (bufferBytes == null) {

                // A null buffer means the decoder has finished. An empty AudioPcmData is queued as
                // the end marker that stops endoceAuido.
                mQueues.put(new AudioPcmData());
            } else {
                mQueues.put(new AudioPcmData(bufferBytes,totalSize,timestamp));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class AudioPcmData{
        public byte[] input;
        public long totalSize;
        public long timestamp;
        private boolean mIsEmpty = false;
        /**
         * This constructor creates only the end-of-stream marker. It has no data and no
         * timestamps.
         */
        public AudioPcmData(){
            mIsEmpty = true;
        }

        public AudioPcmData(byte[] input,long totalSize,long timestamp){
            this.input = input;
            this.totalSize = totalSize;
            this.timestamp = timestamp;
        }

        public boolean isEmpty(){
            return mIsEmpty;
        }
    }

    boolean isM4aMusic(MediaFormat audioFormat)
    {
        // This is true only when "/mp4a-latm" appears after the first character of the mime type.
        if (audioFormat.getString(MediaFormat.KEY_MIME).indexOf("/mp4a-latm") > 0) {
            return true;
        }
        return false;
    }

    /**
     * When a key is set twice below, the later call wins. The result is the source sample rate,
     * 128000 bit/s, a max input of 1048576 and the source channel count, as the decoded PCM has.
     */
    void initAudioMediaFormat(MediaFormat audioMediaFormat) {
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), 2);
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        format.setInteger(MediaFormat.KEY_BIT_RATE, 44100);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
        mAudioMediaFormat = format;
    }

    /**
     * Add ADTS header at the beginning of each and every AAC packet.
     * This is needed as MediaCodec encoder generates a packet of raw
     * AAC data.
     *
     * Note the packetLen must count in the ADTS header itself.
     *
     * 0: Null
     * 1: AAC Main
     * 2: AAC LC (Low Complexity)
     * 3: AAC SSR (Scalable Sample Rate)
     * 4: AAC LTP (Long Term Prediction)
     * 5: SBR (Spectral Band Replication)
     * 6: AAC Scalable
     *
     sampling rate
     * 0: 96000 Hz
     * 1: 88200 Hz
     * 2: 64000 Hz
     * 3: 48000 Hz
     * 4: 44100 Hz
     * 5: 32000 Hz
     * 6: 24000 Hz
     * 7: 22050 Hz
     * 8: 16000 Hz
     * 9: 12000 Hz
     * 10: 11025 Hz
     * 11: 8000 Hz
     * 12: 7350 Hz
     * 13: Reserved
     * 14: Reserved
     * 15: frequency is written explictly
     * Channel Configurations
     * These are the channel configurations:

     * 0: Defined in AOT Specifc Config
     * 1: 1 channel: front-center
     * 2: 2 channels: front-left, front-right
     * 3: 3 channels: front-center, front-left, front-right
     * 4: 4 channels: front-center, front-left, front-right, back-center
     * 5: 5 channels: front-center, front-left, front-right, back-left, back-right
     * 6: 6 channels: front-center, front-left, front-right, back-left, back-right, LFE-channel
     * 7: 8 channels: front-center, front-left, front-right, side-left, side-right, back-left, back-right, LFE-channel
     * 8-15: Reserved
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

        int freqIdx = 4; // 44100HZ
        int chanCfg = 2; // 2 channel

        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // packetLen is a 13-bit field split across three bytes: the top 2 bits go here, the middle
        // 8 bits in packet[4], and the low 3 bits in packet[5]. For packetLen 371, packet[3] gets
        // 128 + 0, packet[4] gets 46 and packet[5] gets (3 << 5) + 0x1F = 127.
        packet[2] = (byte) (((profile-1) << 6) + (freqIdx << 2) +(chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    private void endoceAuido(String srcPath)
    {

        try {
            int inputIndex;
            int outputIndex;
            ByteBuffer inputBuffer;
            ByteBuffer outputBuffer;
            AudioPcmData audio;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while(true){
                    audio = mQueues.take();

                // A negative timeout waits for a free input buffer, so no chunk is left out.
                long timeoutUs = -1L;
                inputIndex = mEncoder.dequeueInputBuffer(timeoutUs);

                if(inputIndex >= 0){
                    inputBuffer = mEncoder.getInputBuffer(inputIndex);
                    inputBuffer.clear();
                    if (audio.isEmpty()){
                        // The end marker ends the encoder's input, so its last frames come out below.
                        mEncoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                    inputBuffer.put(audio.input);
                    mEncoder.queueInputBuffer(inputIndex, 0, audio.input.length, audio.timestamp, 0);
                    }
                }
                MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
                // The drain loop waits up to 500 us per dequeue (after the end marker, as long as
                // the encoder's end of stream takes). It stops at the first negative index, which
                // includes format-change and try-again codes, or at the end of stream.
                long drainUs = audio.isEmpty() ? -1 : 500;
                outputIndex = mEncoder.dequeueOutputBuffer(outputInfo, drainUs);
                while (outputIndex >= 0) {
                    outputBuffer = mEncoder.getOutputBuffer(outputIndex);
                    outputBuffer.position(outputInfo.offset);
                    outputBuffer.limit(outputInfo.offset + outputInfo.size);
                    // Each encoded packet is one raw AAC sample of the MP4 track (no ADTS header);
                    // codec config data is already in the track's csd-0 and is not written.
                    if (outputInfo.size > 0 && (outputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // As with video, audio timestamps advance by the average source sample
                        // duration, not by the encoder's own timestamps.
                        info.set(outputInfo.offset, outputInfo.size, info.presentationTimeUs + audioSampleTime, outputInfo.flags);
                        mediaMuxer.writeSampleData(mWriteAudioIndex, outputBuffer, info);
                        Log.w(TAG, "endoceAuido size:" + info.size + " presentationTimeUs:"+ info.presentationTimeUs);
                    }

                    outputBuffer.clear();
                    mEncoder.releaseOutputBuffer(outputIndex, false);
                    if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                    outputIndex = mEncoder.dequeueOutputBuffer(outputInfo, drainUs);
                }
                if (audio.isEmpty()){
                    break;
                }

                progress(audio.totalSize + curSamplesize);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // An encoder or muxer failure reaches combineVideoAudio, which then keeps the sources.
            e.printStackTrace();
            throw e;
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
