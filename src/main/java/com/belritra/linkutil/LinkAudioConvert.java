/*
 * Decodes the first audio track of a media file to raw PCM with MediaExtractor and MediaCodec.
 * Each PCM chunk goes either to the native MP3 encoder through LinkMobileUtil or to a
 * PcmBufferListener. process and deocde both call initDecodec first, which sets the extractor, the
 * codec and the track's duration, sample rate and channel count as shared fields.
 * srcAudioFormatToPCM then feeds and drains the codec until an end-of-stream output buffer
 * arrives, and finishes by calling release. release nulls those fields after each run.
 */
package com.belritra.linkutil;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LinkAudioConvert {
    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaDecode;
    private ByteBuffer[] mDecodeInputBuffers;
    private ByteBuffer[] mDecodeOutputBuffers;
    private MediaCodec.BufferInfo mDecodeBufferInfo;
    /**
     * Holds MediaFormat.KEY_DURATION (microseconds) narrowed to int; it is only passed on to
     * beginLameMp3Coder.
     */
    private int mDuration = 0;
    private int mChannelCount = 2;
    private int mSampleRate = 12800;
    private PcmBufferListener mlistener;


    /**
     * On a failed initDecodec this reports progress -1 for callbackId and never opens the encoder.
     * Otherwise the encoder is opened with the track's values before any PCM is produced. A
     * callbackId of -1 would send the chunks down the listener path and skip closeLameMp3Coder.
     */
    public void process(String path, int callbackId, int bitrate) {
        if (!initDecodec(path)) {
            LinkMobileUtil.get().onMp3ConvertProgress(callbackId, -1);
            return;
        }

        LinkMobileUtil.get().beginLameMp3Coder(callbackId, path, mSampleRate, mChannelCount, bitrate, mDuration);
        srcAudioFormatToPCM(callbackId);
    }

    /**
     * Listener mode: after the last chunk the listener gets null data with -1 for size and time as
     * an end marker. If initDecodec fails, the listener receives nothing at all.
     */
    public void deocde(String path, PcmBufferListener listener) {
        if (!initDecodec(path)) {
            return;
        }
        mlistener = listener;
        srcAudioFormatToPCM(-1);
        if (mlistener != null) {
            mlistener.onNewPcmData(null, -1, -1);
        }
    }

    /**
     * Picks the first track whose MIME starts with "audio" and ignores the rest. Only IOException
     * is caught here; other exceptions thrown while reading the format or creating the codec reach
     * the caller.
     */
    private boolean initDecodec(String path) {
        try {
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(path);
            for (int trackIndex = 0; trackIndex < mMediaExtractor.getTrackCount(); trackIndex++) {
                MediaFormat minfo = mMediaExtractor.getTrackFormat(trackIndex);
                String mime = minfo.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.startsWith("audio")) {
                    mDuration = (int) minfo.getLong(MediaFormat.KEY_DURATION);
                    mSampleRate = minfo.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannelCount = minfo.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    mMediaExtractor.selectTrack(trackIndex);
                    mMediaDecode = MediaCodec.createDecoderByType(mime);
                    mMediaDecode.configure(minfo, null, null, 0);
                    break;
                }
            }

            // Also reached when the file has no audio track, since the loop then never creates a
            // codec.
            if (mMediaDecode == null) {
                release();
                return false;
            }

            // start must follow configure and precede the dequeue calls in srcAudioFormatToPCM.
            mMediaDecode.start();

        } catch (IOException e) {
            e.printStackTrace();
            release();
            return false;
        }

        return true;
    }

    private void srcAudioFormatToPCM(int callbackId) {
        //用于描述解码得到的byte[]数据的相关信息
        MediaCodec.BufferInfo decodeBufferInfo = new MediaCodec.BufferInfo();

        //标识输入是否结束
        boolean sawInputEOS = false;
        int totalSize = 0;
        //解码的PCM数据
        byte[] chunkPCM;
        // The loop ends only when an output buffer carries the end-of-stream flag.
        // decodeBufferInfo keeps the last output's flags between rounds, so rounds that produce no
        // output just repeat.
        do {
            //采样时间，每轮重置
            long presentationTimeUs = 0;
            // Once end of stream has been queued, no more input buffers are requested, but output
            // keeps being drained.
            if (!sawInputEOS) {
                //返回一个可用的input buffer的index,-1->不存在
                int index = mMediaDecode.dequeueInputBuffer(0);

                // A timeout of 0 means a negative index is returned when no input buffer is free;
                // the input step is then retried in the next round without blocking.
                if (index >= 0) {
                    //获得可用的ByteBuffer -> 用于存放要解码的数据
                    ByteBuffer buffer = mMediaDecode.getInputBuffer(index);
                    //清空缓存
                    buffer.clear();
                    //读取的sample的大小
                    int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                    // Running count of source bytes read so far, passed along with each PCM chunk
                    // as the total size; the -1 at the end of the input adds nothing.
                    totalSize += Math.max(sampleSize, 0);
                    presentationTimeUs = mMediaExtractor.getSampleTime();
                    // readSampleData returns -1 at the end of the track; a size of 0 is treated as
                    // the end too.
                    if (sampleSize > 0) {
                        //提交指定索引的input buffer
                        mMediaDecode.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0);
                        //读取下一帧
                        mMediaExtractor.advance();
                    } else {
                        //end of stream
                        mMediaDecode.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    }
                }
            }

            //取出所有已解码的输出数据
            for (int index = mMediaDecode.dequeueOutputBuffer(decodeBufferInfo, 100); index >= 0;
                 index = mMediaDecode.dequeueOutputBuffer(decodeBufferInfo, 100)) {
                // Drains every ready output buffer, waiting 100 µs each time. A negative result,
                // such as try-again or a format change notice, ends this inner loop and the outer
                // loop continues.
                ByteBuffer buffer = mMediaDecode.getOutputBuffer(index);
                //输出解码数据
                chunkPCM = new byte[decodeBufferInfo.size];
                // Copies exactly size bytes into a fresh array before the buffer is released, so
                // the codec can reuse the buffer while the handed-off chunk stays intact.
                buffer.get(chunkPCM);
                buffer.clear();
                mMediaDecode.releaseOutputBuffer(index, false);

                // For example, after three 4096-byte source samples have been read, each chunk is
                // passed with a totalSize of 12288.
                if (callbackId != -1) {
                    LinkMobileUtil.get().encodeMp3FromPcmdata(callbackId, chunkPCM, decodeBufferInfo.size, totalSize);
                } else {
                    if (mlistener != null) {
                        // The listener gets this output buffer's own time.
                        mlistener.onNewPcmData(chunkPCM, totalSize, decodeBufferInfo.presentationTimeUs);
                    }
                }
            }
            //判断是否已经读取完所有数据
        } while ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

        // Only process mode opens the encoder, so only it closes the encoder before the decoder
        // resources are released.
        if (callbackId != -1) {
            LinkMobileUtil.get().closeLameMp3Coder(callbackId);
        }
        release();
    }

    /**
     * Nulls each field after releasing it, so a second call does nothing. This lets the failure
     * paths in initDecodec call it safely.
     */
    private void release() {
        if (mMediaDecode != null) {
            mMediaDecode.release();
            mMediaDecode = null;
        }

        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    public void setPcmBufferListener(PcmBufferListener listener) {

    }

    /**
     * A call with null data and -1 for both numbers marks the end of a deocde run.
     */
    public interface PcmBufferListener {
        void onNewPcmData(byte[] data, long totalsize, long timestamp);
    }
}
