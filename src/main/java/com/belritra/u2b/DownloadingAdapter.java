/*
 * Keeps the list of unfinished downloads shown in a list view and ties together web page requests,
 * native download callbacks, the library database and the download notification. A web view's JS
 * notify delivers single or batch requests as JSON: a single request starts a native download at
 * once, while each batch row first asks a remote server for its real link and starts when the
 * reply arrives. Native callbacks find rows by download key in mDataMap, update progress, pause,
 * wait and failure state, then ask the listener to redraw. On success a file is converted or
 * merged when needed and moved into the music or video library. The row list and its three lookup
 * maps are read and changed under mlock.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritra.avprocess.AudioVideoProcessor;
import com.belritra.linkutil.LinkMediaUtil;
import com.belritra.linkutil.LinkMobileUtil;
import com.belritra.u2b.music.DownloadNotification;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadingAdapter extends BaseAdapter implements LinkWebView.JsNotifyListener, LinkMobileUtil.OnDownloadListener {
    public static final int MediaMuisc = 1;
    public static final int MediaVideo = 2;
    /**
     * Upper bound for each of the two random draws that stand in for an unknown total size in
     * download().
     */
    private static final int sFixValue = 5242880;
    private DownloadingAdapterListener mListener;
    private DownloadNotification notification;
    /**
     * Guards mDatas, mDataMap, mBatchDownloadDatas and mLinkUrlMap, which both native callback
     * threads and the UI thread touch.
     */
    private Object mlock = new Object();
    /**
     * The rows, in display order; this list holds the items strongly, so the weak references in
     * the maps below stay valid only while an item is still here.
     */
    private List<LibraryFileItem> mDatas = null;
    /**
     * Native download key to row; callbacks that carry only a key use it to find their item.
     */
    private Map<Integer, WeakReference<LibraryFileItem>> mDataMap = null;
    /**
     * Batch key to a row that is still waiting for its remote link reply; the entry is removed
     * once the reply arrives, whether it succeeds or fails.
     */
    private Map<Long, WeakReference<LibraryFileItem>> mBatchDownloadDatas = null;
    /**
     * Source link to download key; addItem uses it to drop a second request for a link that is
     * already listed.
     */
    private Map<String, Integer> mLinkUrlMap = null;
    private Random mRand = null;
    private LinkWebView mBatchView = null;
    private Context mContext = null;
    private View view = null;
    private DownloadItemListener mDownloadItemListener = null;

    public interface DownloadItemListener {
        void onDownloadingItemChanged(int count);
    }

    public interface DownloadingAdapterListener {
        void onDataChanged();

        void onRowCountChanged(int rowCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public DownloadingAdapter(Context context, View view) {
        this.mContext = context;
        this.view = view;
        this.mDatas = new LinkedList();
        this.mDataMap = new TreeMap();
        this.mBatchDownloadDatas = new TreeMap();
        this.mLinkUrlMap = new TreeMap();
        // Each row built here has key -1, meaning no native download exists yet; the retry button
        // starts one on demand.
        this.mRand = new Random(sFixValue);
        // Registers this adapter with the shared download utility, so every native callback below
        // arrives here.
        LinkMobileUtil.get().setListener(this);
        ArrayList<DataBaseManager.LibraryItem> libraryItems = DataBaseManager.Instance(context).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_DOWNLAODING);
        int size = libraryItems.size();
        for (int i = 0; i < size; i++) {
            synchronized (this.mlock) {
                this.mDatas.add(new LibraryFileItem(libraryItems.get(i), -1));
            }
        }
        initNotify(context);
    }

    private void initNotify(Context context) {
        if (this.notification == null) {
            this.notification = DownloadNotification.getDownloadNotification(context);
        }
        this.notification.createDownloadNotify();
    }

    @Override
    public int getCount() {
        int size;
        synchronized (this.mlock) {
            size = this.mDatas.size();
        }
        return size;
    }

    /**
     * Returns null when the list is empty; otherwise the position must be within range.
     */
    @Override
    public Object getItem(int position) {
        synchronized (this.mlock) {
            int size = this.mDatas.size();
            if (size == 0) {
                return null;
            }
            return this.mDatas.get(position);
        }
    }

    static class ViewHolder {
        Button mDeleteButton;
        CheckedTextView mDownloadingFailedtxt;
        ImageButton mDwloadButton;
        CheckedTextView mLable;
        TextView mPercentTxt;
        ProgressBar mProgressbar;
        ImageView mWatingView;

        ViewHolder() {
        }
    }

    /**
     * Binds one row and wires its buttons. A position past the end is clamped to the last row,
     * because the list can shrink on another thread between getCount and this call.
     */
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ViewHolder holder;
        final LibraryFileItem item;
        synchronized (this.mlock) {
            if (pos >= this.mDatas.size()) {
                pos = this.mDatas.size() - 1;
            }
            item = this.mDatas.get(pos);
        }
        if (v == null) {
            v = LayoutInflater.from(this.mContext).inflate(R.layout.layout_downloading_item, parent, false);
            holder = new ViewHolder();
            holder.mLable = v.findViewById(R.id.downloading_item_filetext);
            holder.mProgressbar = v.findViewById(R.id.downloading_item_progressbar);
            holder.mPercentTxt = v.findViewById(R.id.downloading_item_filesize);
            holder.mDwloadButton = v.findViewById(R.id.downloading_item_downloadbtn);
            holder.mDeleteButton = v.findViewById(R.id.downloading_item_deletebtn);
            holder.mDownloadingFailedtxt = v.findViewById(R.id.downloading_item_failedtxt);
            holder.mWatingView = v.findViewById(R.id.downloading_item_wating);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.mLable.setText(item.getFileName());
        holder.mProgressbar.setProgress(item.getProgress());
        holder.mPercentTxt.setText(item.getProgerssText());
        if (item.isFailed()) {
            // A failed row shows its status text in place of the progress bar.
            holder.mProgressbar.setVisibility(View.GONE);
            holder.mPercentTxt.setVisibility(View.GONE);
            holder.mDownloadingFailedtxt.setVisibility(View.VISIBLE);
            holder.mDownloadingFailedtxt.setText(item.getProgerssText());
        } else {
            holder.mProgressbar.setVisibility(View.VISIBLE);
            holder.mPercentTxt.setVisibility(View.VISIBLE);
            holder.mDownloadingFailedtxt.setVisibility(View.GONE);
        }
        // A waiting row replaces the download button with the waiting image, so it cannot be
        // paused or restarted until its state changes.
        if (item.isWaiting()) {
            holder.mDwloadButton.setVisibility(View.GONE);
            holder.mWatingView.setVisibility(View.VISIBLE);
        } else {
            holder.mDwloadButton.setVisibility(View.VISIBLE);
            holder.mWatingView.setVisibility(View.GONE);
        }
        // A running row's button pauses by key; the state then changes through the onPause
        // callback, not here.
        if (item.isDownloading()) {
            holder.mDwloadButton.setImageResource(R.drawable.ic_stop2_black_24dp);
            final int keyId = item.getId();
            holder.mDwloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    LinkMobileUtil.get().pauseDownload(keyId);
                }
            });
        } else {
            // An idle or failed row's button resumes it. A failed row first gets code 200 and
            // waiting set, so it leaves the failed look before the native layer reports.
            holder.mDwloadButton.setImageResource(R.drawable.ic_download2_black_24dp);
            holder.mDwloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (item.isFailed()) {
                        item.setHttpCode(200);
                        item.setWaiting(true);
                    }
                    if (item.getId() != -1) {
                        LinkMobileUtil.get().goonDownload(item.getId());
                        return;
                    }
                    // Items loaded from the database have no native download yet
                    int keyId = DownloadingAdapter.this.nativeDownload(item.getFileName(), item.getFormat(), item.getSource());
                    item.resetId(keyId);
                    synchronized (DownloadingAdapter.this.mlock) {
                        // The row this button was bound to, wherever rows added or removed since
                        // then have moved it.
                        DownloadingAdapter.this.mDataMap.put(Integer.valueOf(keyId), new WeakReference(item));
                        DownloadingAdapter.this.mLinkUrlMap.put(item.getSource(), Integer.valueOf(keyId));
                    }
                }
            });
        }
        // Deletes the row everywhere: database record first, then the native download if one
        // exists, then all four collections, so no later callback can find it.
        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DataBaseManager.Instance(DownloadingAdapter.this.mContext).removeFromLibrary(item.getDbId(), false);
                if (item.getId() != -1) {
                    LinkMobileUtil.get().cancelDownoad(item.getId());
                }
                int size;
                synchronized (DownloadingAdapter.this.mlock) {
                    DownloadingAdapter.this.mLinkUrlMap.remove(item.getSource());
                    DownloadingAdapter.this.mBatchDownloadDatas.remove(Long.valueOf(item.getBatchKeyId()));
                    DownloadingAdapter.this.mDataMap.remove(Integer.valueOf(item.getId()));
                    DownloadingAdapter.this.mDatas.remove(item);
                    size = DownloadingAdapter.this.mDatas.size();
                }
                DownloadingAdapter.this.notifyDataSetChanged();
                DownloadingAdapter.this.mListener.onRowCountChanged(size);
                DownloadingAdapter.this.ontifyDownloadItemCount(size);
            }
        });
        return v;
    }

    /**
     * Starts one single download. A link already in mLinkUrlMap returns at once, with no new row,
     * database record or analytics event.
     */
    public void addItem(String name, String ext, String link, long size) {
        int rowCount;
        synchronized (this.mlock) {
            if (this.mLinkUrlMap.containsKey(link)) {
                return;
            }
            // The local name comes from the link and title plus the extension, e.g. ext "mp4"
            // gives a name ending in ".mp4".
            String localFileName = LibraryFileItem.newFileName(link, name) + "." + ext;
            // The native key from this call becomes the item's id and the key in both maps.
            int key = nativeDownload(name, ext, link);
            LibraryFileItem item = new LibraryFileItem(name, ext, link, key, size, localFileName, LibraryFileItem.FILE_TYPE_DOWNLOADING);
            // The database record stores the size cast to int and uses the same time string for
            // both date fields.
            int dbId = DataBaseManager.Instance(this.mContext).addToLibrary(item.getFileName(), (int) item.getFileSize(), item.getSource(), item.getFormat(), DataBaseManager.MEDIA_LOCATION_DOWNLAODING, item.getmRelativePath(), StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd HH:mm"), StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd HH:mm"), "");
            item.resetRelativePath();
            item.setDbId(dbId);
            item.setWaiting(true);
            this.mDatas.add(item);
            // The map points at the item that was just appended, the last one in mDatas.
            this.mDataMap.put(Integer.valueOf(key), new WeakReference<>(this.mDatas.get(this.mDatas.size() - 1)));
            this.mLinkUrlMap.put(link, Integer.valueOf(key));
            rowCount = this.mDatas.size();
            ontifyDownloadItemCount(rowCount);
        }
        notifyRowcountChanged(rowCount);
        Map<String, String> map = new TreeMap<>();
        map.put("download", StringUtil.getFilterString(name));
        MobclickAgent.onEvent(this.mContext, "download_item_key", map);
    }

    /**
     * Applies a progress report by key and returns false when the key is unknown. A positive total
     * size also refreshes the creation date from the file's last-modified time. A failed item gets
     * code 200 and downloading set again, so any progress report clears the failed look.
     */
    public boolean updateItem(int keyId, long fileSize, long downloadSize) {
        synchronized (this.mlock) {
            if (!this.mDataMap.containsKey(Integer.valueOf(keyId))) {
                return false;
            }
            WeakReference<LibraryFileItem> it = this.mDataMap.get(Integer.valueOf(keyId));
            if (fileSize > 0) {
                it.get().setFileSize(fileSize);
                it.get().setCreateDate(StringUtil.getFormatTime(new File(it.get().getFileAbsolutePath()).lastModified(), "yyyy.MM.dd HH:mm"));
            }
            if (it.get().isFailed()) {
                it.get().setHttpCode(200);
                it.get().setDownloading(true);
            }
            it.get().setDownloadFileSize(downloadSize);
        }
        if (this.mListener != null) {
            this.mListener.onDataChanged();
        }
        return true;
    }

    /**
     * Drops the row of a cancelled download: its key, its row and its link entry, so the same link
     * can be requested again. An unknown id returns without notifying anyone.
     */
    private void eraeItemNotSuccess(int id) {
        int nCount;
        synchronized (this.mlock) {
            if (!this.mDataMap.containsKey(Integer.valueOf(id))) {
                return;
            }
            this.mDataMap.remove(Integer.valueOf(id));
            Iterator<LibraryFileItem> iterator = this.mDatas.iterator();
            while (iterator.hasNext()) {
                LibraryFileItem next = iterator.next();
                // Only the first row with this id is removed.
                if (next.getId() == id) {
                    iterator.remove();
                    this.mLinkUrlMap.remove(next.getSource());
                    break;
                }
            }
            nCount = this.mDatas.size();
        }
        notifyRowcountChanged(nCount);
        ontifyDownloadItemCount(nCount);
    }

    /**
     * Takes a finished row out of the list, updates its database record to the music or video
     * location, moves the file, shows a snackbar and posts a notification. If no row has this id
     * the method returns after only removing the key.
     */
    private void moveToLibrary(int id, int what) {
        int nCount;
        LibraryFileItem item = null;
        synchronized (this.mlock) {
            this.mDataMap.remove(Integer.valueOf(id));
            Iterator<LibraryFileItem> iterator = this.mDatas.iterator();
            while (iterator.hasNext()) {
                item = iterator.next();
                if (item.getId() == id) {
                    iterator.remove();
                    break;
                }
            }
            nCount = this.mDatas.size();
        }
        // The loop leaves item at the last row when nothing matched, so the id is checked again;
        // this also makes a second call for the same id do nothing.
        if (item == null || item.getId() != id) {
            return;
        }
        DataBaseManager.Instance(this.mContext).updateToLibrary(item.getDbId(), what, (int) item.getFileSize(), item.getSaveRelativePath());
        // The file goes to the music directory when what is MediaMuisc and to the video directory
        // otherwise.
        LibraryFileItem.moveFile(item.getFileAbsolutePath(), LibraryFileItem.getLocalSaveTypeDir(what == MediaMuisc ? LibraryFileItem.FILE_TYPE_MUSIC : LibraryFileItem.FILE_TYPE_VIDEO));
        MainActivity.Instance().showSnackbar(this.view, what == MediaMuisc ? LibraryLayoutView.LIBRARY_MUSIC : LibraryLayoutView.LIBRARY_VIDEO);
        this.notification.notifyDownload(what == MediaMuisc ? DownloadNotification.CODE_MUSIC : DownloadNotification.CODE_VIDEO);
        notifyRowcountChanged(nCount);
        ontifyDownloadItemCount(nCount);
    }

    /**
     * Handles the end of a download. A failure or cancel removes the row and always returns true;
     * a success returns false only when the key is unknown. The link entry is removed first, so
     * the same link can be added again while post-processing runs.
     */
    public boolean eraseItem(int id, boolean success) {
        WeakReference<LibraryFileItem> it;
        int what;
        if (!success) {
            eraeItemNotSuccess(id);
            return true;
        }
        synchronized (this.mlock) {
            it = this.mDataMap.get(Integer.valueOf(id));
            if (it == null) {
                return false;
            }
            this.mLinkUrlMap.remove(it.get().getSource());
        }
        // Every format other than mp4, in any letter case, is treated as music and converted.
        if (it.get().getFormat().compareToIgnoreCase("mp4") != 0) {
            what = MediaMuisc;
        } else {
            what = MediaVideo;
        }
        if (what == MediaMuisc) {
            // Music is moved at once only when convertMusic returns true; otherwise the row stays
            // until onMp3ConvertProgress reports -1 for this id.
            if (LinkMediaUtil.Instance().convertMusic(it.get().getFileAbsolutePath(), id, 128)) {
                moveToLibrary(id, what);
            }
        } else if (it.get().getSource().indexOf("\"") != -1) {
            // Video and audio were downloaded separately and must be merged
            String diskFile = it.get().getFileAbsolutePath();
            // The audio part was saved beside the video with ".mp3" appended, as set up in
            // nativeDownload. This branch does not move the row; onMp3ConvertProgress with -1
            // moves it later.
            LinkMediaUtil.Instance().combineVideoAudio(diskFile, diskFile + ".mp3", id);
        } else {
            moveToLibrary(id, what);
        }
        return true;
    }

    /**
     * Parses one download reply and hands it to addItem, or to isBatchDownloadItem when batch is
     * true. Bit 2 of "bit" takes the video link and bit 1 the audio link. For example bit 3, video
     * "V", audio "A" and quality 128 give the link V"A&xmlink_quality=128. A reply whose final
     * link is empty is dropped, and JSON errors are only printed.
     */
    public void download(String jsonString, boolean batch) {
        try {
            L.e("download", jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            String ext = jsonObject.getString("ext");
            String name = jsonObject.getString("name");
            long size = jsonObject.getLong("totalSize");
            String link = "";
            JSONObject queryObj = jsonObject.getJSONObject("downloadInfo");
            if (queryObj != null) {
                int iDownloadInfo = queryObj.getInt("bit");
                // Bit 1 alone gives the audio link with its quality suffix and no quote.
                if ((iDownloadInfo & 2) != 0) {
                    JSONObject video = queryObj.getJSONObject("video");
                    if (video != null) {
                        link = video.getString("link");
                        video.getInt("quality");
                    }
                }
                if ((iDownloadInfo & 1) != 0) {
                    JSONObject audio = queryObj.getJSONObject("audio");
                    if (audio != null) {
                        String auLink = audio.getString("link");
                        if (auLink.length() > 0) {
                            // Video and audio links are joined with a quote
                            if (link.length() > 0) {
                                link = link + "\"";
                            }
                            String audioLink = auLink + "&xmlink_quality=" + String.format("%d", Integer.valueOf(audio.getInt("quality")));
                            if (link.length() > 0) {
                                link = link + audioLink;
                            } else {
                                link = audioLink;
                            }
                        }
                    }
                }
            }
            // A zero total size is replaced by the sum of two draws, each from 0 to 5242879, so
            // the result lies between 0 and 10485758.
            if (size == 0) {
                size = this.mRand.nextInt(sFixValue) + this.mRand.nextInt(sFixValue);
            }
            if (!link.isEmpty()) {
                if (batch) {
                    isBatchDownloadItem(name, ext, link, size);
                } else {
                    addItem(name, ext, link, size);
                }
            }
            L.e("download", jsonObject.toString() + "," + link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a native download and returns its key. A link holding a quote is a video and audio
     * pair, so the target is two paths joined by a quote: the save path and the same path with
     * ".mp3" appended.
     */
    public int nativeDownload(String name, String ext, String link) {
        String localFile;
        String fileName = LibraryFileItem.newFileName(link, name) + "." + ext;
        String savePath = LibraryFileItem.getFileSavePath(fileName, LibraryFileItem.FILE_TYPE_DOWNLOADING);
        if (link.indexOf("\"") != -1) {
            localFile = savePath + "\"" + savePath + ".mp3";
        } else {
            localFile = savePath;
        }
        return LinkMobileUtil.get().downloadFile(link, localFile, false);
    }

    /**
     * Turns a batch row into a running download once its link reply arrives. The name field must
     * parse as a long batch key; anything else, or a key no longer in mBatchDownloadDatas, returns
     * false and the reply is dropped.
     */
    private boolean isBatchDownloadItem(String name, String ext, String link, long fileSize) {
        long BatchKeyId;
        try {
            // Batch responses carry the batch key in the name field
            BatchKeyId = Long.parseLong(name);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        WeakReference<LibraryFileItem> it;
        int nCount;
        synchronized (this.mlock) {
            it = this.mBatchDownloadDatas.get(Long.valueOf(BatchKeyId));
            if (it == null) {
                return false;
            }
            // Removing the entry first means a second reply for the same key finds nothing and is
            // ignored.
            this.mBatchDownloadDatas.remove(Long.valueOf(BatchKeyId));
            String localFileName = LibraryFileItem.newFileName(link, it.get().getFileName()) + "." + ext;
            int key = nativeDownload(it.get().getFileName(), ext, link);
            // The row keeps its title and position in the list; only its format, link, key, size
            // and file name change.
            it.get().reset(ext, link, key, fileSize, localFileName, LibraryFileItem.FILE_TYPE_DOWNLOADING);
            int itemId = DataBaseManager.Instance(this.mContext).addToLibrary(it.get().getFileName(), (int) it.get().getFileSize(), it.get().getSource(), it.get().getFormat(), DataBaseManager.MEDIA_LOCATION_DOWNLAODING, it.get().getmRelativePath(), StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd HH:mm"), StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd HH:mm"), "");
            it.get().resetRelativePath();
            it.get().setDbId(itemId);
            it.get().setWaiting(true);
            // The same weak reference now serves native callbacks under the new download key.
            this.mDataMap.put(Integer.valueOf(key), it);
            this.mLinkUrlMap.put(link, Integer.valueOf(key));
            nCount = this.mDatas.size();
        }
        notifyRowcountChanged(nCount);
        ontifyDownloadItemCount(nCount);
        Map<String, String> map = new TreeMap<>();
        map.put("download", StringUtil.getFilterString(it.get().getFileName()));
        MobclickAgent.onEvent(this.mContext, "download_item_key", map);
        return true;
    }

    /**
     * Adds one waiting row per entry in the "url" array and sends one remote request for each. The
     * rows appear before any link is known, and the listeners hear the new count once after the
     * loop. JSON errors are printed, and rows added before the error stay.
     */
    public void batchDownload(String JsonString) {
        try {
            JSONObject jsonObject = new JSONObject(JsonString);
            JSONArray arrays = jsonObject.getJSONArray("url");
            // Batch keys start at the current time in milliseconds and go up by one per row, so
            // rows from one call get distinct keys, e.g. 1000, 1001, 1002.
            long batchKey = System.currentTimeMillis();
            synchronized (this.mlock) {
                this.mBatchDownloadDatas.size();
            }
            int i = 0;
            int j = 0;
            while (i < arrays.length()) {
                JSONObject jsonItem = arrays.getJSONObject(i);
                String title = jsonItem.getString("checkedTitle");
                String param = Long.toString(batchKey);
                // The request link joins url, quality, type and batch key with quotes, e.g.
                // url"quality*Q"type*T"param*1000.
                String link = String.format("%s\"quality*%s\"type*%s\"param*%s", jsonItem.getString("checkedUrl"), jsonItem.getString("checkedQuality"), jsonItem.getString("checkedType"), param);
                LibraryFileItem item = new LibraryFileItem(title);
                item.setWaiting(true);
                synchronized (this.mlock) {
                    this.mDatas.add(item);
                    item.setSource(link);
                    item.setBatchKeyId(batchKey);
                    j = this.mDatas.size();
                    this.mBatchDownloadDatas.put(Long.valueOf(batchKey), new WeakReference<>(this.mDatas.get(j - 1)));
                    int reqKeyId = LinkMobileUtil.get().requestFromRemoteWwebServer(link);
                    // Until the reply comes, the row's id is the request key, which
                    // onRequestFromRemoteWwebServerResponse matches on failure.
                    item.resetId(reqKeyId);
                    i++;
                    batchKey++;
                }
            }
            notifyRowcountChanged(j);
            ontifyDownloadItemCount(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the batch entry whose item has this id, unless id is -1, then sends a request for the
     * entry with the smallest batch key left. No request is sent when mBatchView is null or no
     * entry remains.
     */
    private void batchDownloadNext(int id) {
        String link = "";
        WeakReference<LibraryFileItem> it = null;
        synchronized (this.mlock) {
            if (id != -1) {
                Iterator<Map.Entry<Long, WeakReference<LibraryFileItem>>> iterator = this.mBatchDownloadDatas.entrySet().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Map.Entry<Long, WeakReference<LibraryFileItem>> next = iterator.next();
                    if (next.getValue().get().getId() == id) {
                        this.mBatchDownloadDatas.remove(next.getKey());
                        break;
                    }
                }
            }
            Iterator<Map.Entry<Long, WeakReference<LibraryFileItem>>> iterator2 = this.mBatchDownloadDatas.entrySet().iterator();
            if (iterator2.hasNext()) {
                it = iterator2.next().getValue();
                link = it.get().getSource();
            }
        }
        AudioVideoProcessor.Instance();
        if (this.mBatchView != null && link.length() > 0) {
            Log.d("batchDownloadNext", link);
            int reqKeyId = LinkMobileUtil.get().requestFromRemoteWwebServer(link);
            it.get().resetId(reqKeyId);
        }
    }

    /**
     * "download" must match exactly, while "batch-download" matches in any letter case; other
     * commands are ignored.
     */
    @Override
    public void onWebJsNotify(String command, String jsonString, LinkWebView view) {
        if (command.compareTo("download") == 0) {
            Log.e("onWebJsNotify", jsonString);
            download(jsonString, false);
        } else if (command.compareToIgnoreCase("batch-download") == 0) {
            batchDownload(jsonString);
        }
    }

    @Override
    public void onDownloadSuccess(final int keyId) {
        MobclickAgent.onEvent(this.mContext, "download_item_success");
        // Native callbacks arrive on native threads; the rows change on the UI thread.
        this.view.post(() -> eraseItem(keyId, true));
    }

    /**
     * Each progress report goes straight to updateItem on the calling thread.
     */
    @Override
    public void onDownloading(long downloadFileSize, long fileSize, int keyId) {
        updateItem(keyId, fileSize, downloadFileSize);
    }

    /**
     * A failed download only records an analytics event here; the row changes through
     * onDownloadHttpFailed or onDownloadCancel.
     */
    @Override
    public void onDownloadFailed(final int keyId) {
        MobclickAgent.onEvent(this.mContext, "download_item_failed");
    }

    /**
     * The begin size arrives as an int and is widened to long before updateItem.
     */
    @Override
    public void onDownloadBegin(int keyId, int fileSize) {
        updateItem(keyId, fileSize, 0L);
    }

    @Override
    public void onGoon(int keyId) {
        setDownloadState(keyId, true);
    }

    @Override
    public void onPause(int keyId) {
        setDownloadState(keyId, false);
    }

    /**
     * Marks a known row as waiting and asks for a redraw; unknown keys are ignored.
     */
    @Override
    public void onWating(int keyId) {
        synchronized (this.mlock) {
            if (!this.mDataMap.containsKey(Integer.valueOf(keyId))) {
                return;
            }
            this.mDataMap.get(Integer.valueOf(keyId)).get().setWaiting(true);
        }
        if (this.mListener != null) {
            this.mListener.onDataChanged();
        }
    }

    /**
     * Shared by onGoon and onPause: sets the running flag on a known row and asks for a redraw;
     * unknown keys are ignored.
     */
    private void setDownloadState(int id, boolean bDownloading) {
        synchronized (this.mlock) {
            if (!this.mDataMap.containsKey(Integer.valueOf(id))) {
                return;
            }
            this.mDataMap.get(Integer.valueOf(id)).get().setDownloading(bDownloading);
        }
        if (this.mListener != null) {
            this.mListener.onDataChanged();
        }
    }

    /**
     * Stores the HTTP code on a known row; the retry button and updateItem later set it back to
     * 200. The listener is told even when the weak reference is empty.
     */
    @Override
    public void onDownloadHttpFailed(final int keyId, final int httpCode) {
        synchronized (this.mlock) {
            try {
                if (!this.mDataMap.containsKey(Integer.valueOf(keyId))) {
                    return;
                }
                try {
                    WeakReference<LibraryFileItem> it = this.mDataMap.get(Integer.valueOf(keyId));
                    if (it.get() != null) {
                        it.get().setHttpCode(httpCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (this.mListener != null) {
            this.mListener.onDataChanged();
        }
    }

    @Override
    public void onDownloadCancel(final int keyId) {
        this.view.post(() -> eraseItem(keyId, false));
    }

    /**
     * Handles the remote link reply for a batch row. A reply longer than 10 characters with code
     * 200 goes to download with batch set; anything else marks the matching batch row with the
     * code and removes its batch entry, and only then is the listener told.
     */
    @Override
    public void onRequestFromRemoteWwebServerResponse(int reqKeyId, int httpCode, String jsoninfo) {
        int size = -1;
        if (jsoninfo.length() > 10 && httpCode == 200) {
            download(jsoninfo, true);
            return;
        }
        synchronized (this.mlock) {
            // A key of -1 matches no row, so nothing changes and no redraw is requested.
            if (reqKeyId != -1) {
                Iterator<Map.Entry<Long, WeakReference<LibraryFileItem>>> iterator = this.mBatchDownloadDatas.entrySet().iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        Map.Entry<Long, WeakReference<LibraryFileItem>> next = iterator.next();
                        if (next.getValue().get().getId() == reqKeyId) {
                            next.getValue().get().setHttpCode(httpCode);
                            this.mBatchDownloadDatas.remove(next.getKey());
                            size = this.mDatas.size();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        if (size != -1 && this.mListener != null) {
            this.mListener.onDataChanged();
        }
    }

    /**
     * Reports conversion or merge progress for a row found by download key; unknown keys are
     * ignored. Progress values are stored on the item, and the final move runs on the UI thread.
     */
    @Override
    public void onMp3ConvertProgress(int id, int nProgress) {
        WeakReference<LibraryFileItem> it;
        synchronized (this.mlock) {
            it = this.mDataMap.get(Integer.valueOf(id));
        }
        if (it == null) {
            return;
        }
        // A progress of -1 marks a finished conversion
        if (nProgress == -1) {
            // The format decides the library again, as in eraseItem: mp4 in any letter case goes
            // to video, all else to music.
            this.view.post(() -> moveToLibrary(id, it.get().getFormat().compareToIgnoreCase("mp4") != 0 ? MediaMuisc : MediaVideo));
        } else {
            it.get().setCovertProgress(nProgress);
        }
        if (this.mListener != null) {
            this.mListener.onDataChanged();
        }
    }

    public void setListener(DownloadingAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * Redraws first and then reports the new row count; does nothing when no listener is set.
     */
    private void notifyRowcountChanged(int nRowCount) {
        if (this.mListener == null) {
            return;
        }
        this.mListener.onDataChanged();
        this.mListener.onRowCountChanged(nRowCount);
    }

    public void setDownloadItemListener(DownloadItemListener downloadItemListener) {
        this.mDownloadItemListener = downloadItemListener;
    }

    /**
     * Reports the downloading row count separately from the row-count listener, which is why most
     * changes call both methods.
     */
    private void ontifyDownloadItemCount(int nRowCount) {
        if (this.mDownloadItemListener != null) {
            this.mDownloadItemListener.onDownloadingItemChanged(nRowCount);
        }
    }
}
