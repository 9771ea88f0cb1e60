/*
 * Bridges Java and the linkmobileutil native library. Native methods start and control downloads,
 * move and delete files, encode MP3 and send remote requests, while the public on* methods receive
 * status notifications and pass them to registered listeners. A single lazily created instance,
 * reached through get, holds a list of OnDownloadListener and one OnParseRemoteUrlListener.
 * Progress forwarding throttles on one timestamp shared by all tasks. The library is loaded once,
 * when the class initialises.
 */
package com.belritra.linkutil;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinkMobileUtil {
    private static LinkMobileUtil sLinkIns;
    // Listeners are added on the UI thread while native and conversion threads iterate the list.
    private List<OnDownloadListener> mListener = new CopyOnWriteArrayList<>();
    private OnParseRemoteUrlListener mParseRemoteUrlListener;
    /**
     * Time in milliseconds of the last forwarded progress update. It is shared by all tasks, so an
     * unfinished update from any task within a second of the last one is dropped.
     */
    private long mLastupdatetm = 0;

    /**
     * Opcodes compared against notification arguments; OP_DOWNLOAD_ALLDONE (-1) is also the opcode
     * under which onDownloading forwards progress.
     */
    public static final int OP_DOWNLOADING = 1;
    public static final int OP_DOWNLOAD_PAUSE = 2;
    public static final int OP_DOWNLAOD_CANCELED = 4;
    public static final int OP_DOWNLOAD_ALLDONE = -1;
    public static final int OP_DOWNLAOD_WAITING = 8;

    static {
        // A load failure is only printed. The class still initialises, but every native call then
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("linkmobileutil");
            Log.e("linkmobileutil", " linkmobileutil load success!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on first use; LinkAudioConvert and LinkMediaUtil reach the native
     * encoder and progress reporting through it.
     */
    public static LinkMobileUtil get() {
        if (null == sLinkIns) {
            sLinkIns = new LinkMobileUtil();
        }
        return sLinkIns;
    }

    public native int downloadFile(String url, String dest, boolean resume);

    public native int getFileSize(String filename);

    public native void setProxyServer(String ip, String port);

    public native void terminationAll();

    public native void movefile(String filefrom, String fileto);

    public native void renamefile(String filefrom, String fileto);

    public native void movedir(String dirfrom, String dirto);

    public native void deletefile(String file);

    /**
     * LinkMediaUtil treats a return of 1 as already MP3 and skips conversion.
     */
    public native int isMp3File(String file);

    public native void cancelDownoad(int taskid);

    public native void pauseDownload(int taskid);

    public native void goonDownload(int taskid);

    /**
     * LinkAudioConvert calls this once, then encodeMp3FromPcmdata for each PCM chunk, then
     * closeLameMp3Coder after end of stream, all with the same taskid.
     */
    public native int beginLameMp3Coder(int taskid, String srcAudioPath, int samplerate, int channels, int bitrate, int duration);

    public native void closeLameMp3Coder(int taskid);

    public native int encodeMp3FromPcmdata(int taskid, byte[] buffer, int read, int totalsize);

    public native void queryFileDownloadedInformation(String path);

    public native int requestFromRemoteWwebServer(String url);

    public native int performRemoteUrl(String url, String destpath);

    public native int parseRemoteUrl(String url);

    public native void checkYoutubedlUpdate(String folder);

    //系统异步通知 begin
    //下载状态通知：downloading
    public void onDownloading(int taskid, int opcode, int totalSize, int finishedSize, int point, int downloadedSize) {
        // Only opcode OP_DOWNLOAD_ALLDONE forwards progress; other opcodes are just logged. point
        // is passed on as the current size.
        Log.i("linkmobileutil", String.format("onDownloading:%d, %d, %d, %d, %d, %d", taskid, opcode, totalSize, finishedSize, point, downloadedSize));
        if (mListener == null) {
            return;
        }

        switch (opcode) {
            case OP_DOWNLOAD_ALLDONE:
                // Example with totalSize 1000: point 200 at 0 ms is forwarded, since mLastupdatetm
                // starts at 0. Point 600 at 500 ms is dropped. Point 800 at 1100 ms is forwarded,
                // and point 1000 at 1300 ms is forwarded because it is complete.
                long now = System.currentTimeMillis();
                //未完成时最多每秒通知一次
                if (point == totalSize || now - mLastupdatetm >= 1000) {
                    mLastupdatetm = now;
                    for (OnDownloadListener listener : mListener) {
                        listener.onDownloading(point, totalSize, taskid);
                    }
                }
                break;
        }
    }

    //下载状态通知：httpcode
    public void onDownloadBegin(int taskid, int httpcode, int totalSize) {
        // httpcode 0 or 200 calls onDownloadBegin and then onGoon on each listener, in that order.
        // Codes 3000 to 4000 inclusive call onDownloadFailed. Any other code, such as 404, calls
        // onDownloadHttpFailed with that code.
        Log.i("linkmobileutil", String.format("onDownloadBegin:%d, %d, %d", taskid, httpcode, totalSize));
        if (mListener == null) {
            return;
        }

        if (httpcode == 0 || httpcode == 200) {
            for (OnDownloadListener listener : mListener) {
                listener.onDownloadBegin(taskid, totalSize);
                listener.onGoon(taskid);
            }
        } else if (httpcode >= 3000 && httpcode <= 4000) {
            for (OnDownloadListener listener : mListener) {
                listener.onDownloadFailed(taskid);
            }
        } else {
            for (OnDownloadListener listener : mListener) {
                listener.onDownloadHttpFailed(taskid, httpcode);
            }
        }
    }

    //下载状态通知：downlod finished or broken
    public void onDownloadDone(int taskid, int opcode) {
        // Only opcode -1 produces onDownloadSuccess; every other opcode is just logged.
        Log.i("linkmobileutil", String.format("onDownloadDone:%d, %d", taskid, opcode));
        if (mListener == null) {
            return;
        }

        if (OP_DOWNLOAD_ALLDONE == opcode) {
            for (OnDownloadListener listener : mListener) {
                listener.onDownloadSuccess(taskid);
            }
        }
    }

    //下载状态通知：download opcode notify
    public void onDownloadOperateState(int taskid, int opcode) {
        // Opcodes map one to one: 1 to onGoon, 2 to onPause, 8 to onWating and 4 to
        // onDownloadCancel. Any other value is ignored.
        Log.i("linkmobileutil", String.format("onDownloadOperateState:%d, %d", taskid, opcode));
        if (mListener == null) {
            return;
        }

        switch (opcode) {
            case OP_DOWNLOADING:
                for (OnDownloadListener listener : mListener) {
                    listener.onGoon(taskid);
                }
                break;
            case OP_DOWNLOAD_PAUSE:
                for (OnDownloadListener listener : mListener) {
                    listener.onPause(taskid);
                }
                break;
            case OP_DOWNLAOD_WAITING:
                for (OnDownloadListener listener : mListener) {
                    listener.onWating(taskid);
                }
                break;
            case OP_DOWNLAOD_CANCELED:
                for (OnDownloadListener listener : mListener) {
                    listener.onDownloadCancel(taskid);
                }
                break;
        }

    }


    /**
     * Only logs; no listener is notified.
     */
    public void onQueryDownloadedInfo(int taskid, int downloadedSize, int totalSize) {
        Log.i("linkmobileutil", String.format("onQueryDownloadedInfo:%d, %d, %d", taskid, downloadedSize, totalSize));
    }

    //处理转码进度信息
    public void onMp3ConvertProgress(int taskid, int progress) {
        // Also called by LinkAudioConvert with progress -1 when the decoder cannot be set up.
        if (mListener == null) {
            return;
        }
        for (OnDownloadListener listener : mListener) {
            listener.onMp3ConvertProgress(taskid, progress);
        }
    }

    //处理服务器回调
    public void onRequestFromRemoteWwebServerResponse(int taskid, int netcode, String jsoninfo) {
        if (mListener == null) {
            return;
        }
        for (OnDownloadListener listener : mListener) {
            listener.onRequestFromRemoteWwebServerResponse(taskid, netcode, jsoninfo);
        }
    }

    //performRemoteUrl 的结果通知，目前不做处理
    public void onPerformRemoteUrlResponse(int taskid, int operation, String jsoninfo) {
    }

    //处理高分url解析服务
    public void onParseRemoteUrlResponse(int taskid, int netcode, String jsoninfo) {
        // There is only one parse listener; when it is null the response is dropped.
        if (mParseRemoteUrlListener == null) {
            return;
        }
        mParseRemoteUrlListener.onParseRemoteResponse(taskid, netcode, jsoninfo);
    }
    //系统异步处理 end

    public void setListener(OnDownloadListener mListener) {
        // Appends without checking for duplicates, so a listener added twice gets each event
        // twice.
        this.mListener.add(mListener);
    }

    /**
     * Replaces any earlier parse listener; passing null stops delivery.
     */
    public void setListener(OnParseRemoteUrlListener listener) {
        this.mParseRemoteUrlListener = listener;
    }

    /**
     * Each callback runs synchronously on the thread that delivered the notification and is not
     * posted to the UI thread.
     */
    public interface OnDownloadListener {
        void onDownloadBegin(int taskid, int totalSize);
        void onDownloading(long currentSize, long totalSize, int taskid);


        void onGoon(int taskid);

        void onPause(int taskid);

        void onWating(int taskid);

        void onDownloadFailed(int taskid);

        void onDownloadHttpFailed(int taskid, int httpcode);

        void onDownloadSuccess(int taskid);

        void onDownloadCancel(int taskid);

        void onRequestFromRemoteWwebServerResponse(int taskid, int netcode, String jsoninfo);

        void onMp3ConvertProgress(int taskid, int progress);
    }

    public interface OnParseRemoteUrlListener {
        void onParseRemoteResponse(int taskid, int netcode, String jsoninfo);
    }
}
