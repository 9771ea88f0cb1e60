/*
 * Runs audio conversion and video/audio combining off the caller's thread on a lazily created pool
 * of three threads; further jobs queue. Results come back through LinkMobileUtil listeners, not
 * return values.
 */
package com.belritra.linkutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkMediaUtil {
    private static LinkMediaUtil LinkMediaUtilIns;
    private ExecutorService mFixedThreadPool;

    public static LinkMediaUtil Instance() {
        if (null == LinkMediaUtilIns) {
            LinkMediaUtilIns = new LinkMediaUtil();
        }
        return LinkMediaUtilIns;
    }

    private LinkMediaUtil() {
        mFixedThreadPool = Executors.newFixedThreadPool(3);
    }

    /**
     * Returns true without scheduling anything when the native isMp3File reports 1. Otherwise it
     * queues LinkAudioConvert.process and returns false at once, so callers wait for
     * onMp3ConvertProgress.
     */
    public boolean convertMusic(final String music, final int callbackId, final int bitrate) {
        if (1 == LinkMobileUtil.get().isMp3File(music)) {
            return true;
        }

        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LinkAudioConvert coder = new LinkAudioConvert();
                coder.process(music, callbackId, bitrate);
            }
        });

        return false;
    }

    public void combineVideoAudio(final String video, final String music, final int callbackId) {
        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LinkVideoCombine combine = new LinkVideoCombine();
                combine.combineVideoAudio(video, music, callbackId);
            }
        });
    }
}
