/*
 * Binds the music rows of the library to a list view and sends row actions to the database layer
 * and the player singletons. Rows are LibraryFileItem wrappers kept in mDatas: initItems loads
 * them, and library callbacks (new, removed, renamed) keep them current after the constructor
 * registers the adapter as a library listener. Playlist changes come back through the same
 * adapter, which is passed as the listener to addToPlaylist and removeFromPlaylistByFileId and
 * turns playlist items into MusicItem entries on the player's list. Which row is highlighted
 * depends on mCurPlayFileId, and check mode lets rows be picked for bulk deletion.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belritra.filemanager.utils.FileUtils;
import com.belritra.linkutil.LinkMobileUtil;
import com.belritra.u2b.dialog.MediaInfoDialog;
import com.belritra.u2b.dialog.NoneMediaDialog;
import com.belritra.u2b.dialog.RenameMusicDialog;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.u2b.music.PlayerService;
import com.belritra.u2b.music.player.MusicPlayerList;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.share.SharedPreferencesUtils;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Takes three roles: library listener (registered in the constructor), playlist listener (passed
 * into each playlist call), and callback of the MusicPlayerList singleton, whose musicDelete it
 * handles.
 */
public class MusicAdapter extends BaseAdapter implements DataBaseManager.LibraryListener,DataBaseManager.PlaylistListener, MusicPlayerList.MusicCallBack {

    private List<LibraryFileItem> mDatas;
    private Context mContext;
    /**
     * Holds -1 when no row is marked as playing. It is compared with LibraryFileItem.getId() both
     * in getView and on a row click.
     */
    private int mCurPlayFileId = -1;
    /**
     * Only getView's read of mDatas takes this lock. Adds and removes elsewhere don't take it.
     */
    private Object mlock = new Object();
    private MusicAdapterListener mListener;

    private boolean mCheckMode = false;
    private int mSelectCnt = 0;

    /**
     * Holds the last played item restored by initCache, or null when nothing was saved or parsing
     * failed.
     */
    private MusicContent.MusicItem musicItem;

    /**
     * Once it returns, library inserts reach onNewLibraryItem, but mDatas stays empty until
     * initItems is called.
     */
    public MusicAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<LibraryFileItem>();
        MusicPlayerList.getPlayer().setCallBack(this);
        DataBaseManager.Instance(context).addLibraryListener(this);
        initCache(context);
    }

    /**
     * A parse failure is caught and printed, so mCurPlayFileId keeps its current value, which is
     * -1 on a new adapter. The instanceof test also rejects a null result.
     */
    public void initCache(Context cx){
        if(!TextUtils.isEmpty(SharedPreferencesUtils.getKey(cx,"CURRENT_PLAY"))){
            try {
                String json = SharedPreferencesUtils.getKey(cx,"CURRENT_PLAY");
                Object o = GsonUtils.jsonToObject(json, MusicContent.MusicItem.class);
                if(o instanceof MusicContent.MusicItem){
                    musicItem = (MusicContent.MusicItem)o;
                    mCurPlayFileId = musicItem.getFileId();
                    L.e("initCache",json);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list. Any other out-of-range position throws from the
        // list.
        if (mDatas.size() == 0) return null;
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the file id, so a row's id changes when rows above it are
        // removed.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final LibraryFileItem libraryItem;
        synchronized (mlock) {
            // A position past the end binds the last row. For example, pos 5 with 4 rows binds
            // index 3.
            int real_pos = pos >= mDatas.size() ? mDatas.size() - 1 : pos;
            libraryItem = mDatas.get(real_pos);
        }

        ViewMusicHolder holder;
        // Views are inflated and looked up once, then reused through the tag when the row view is
        // recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_music_item, parent, false);
            holder = new ViewMusicHolder();
            holder.mCheckBox = convertView.findViewById(R.id.lib_music_radio);
            holder.mLable = convertView.findViewById(R.id.lib_music_item_filetext);
            holder.mFileInfo = convertView.findViewById(R.id.lib_music_item_fileinfo);
            holder.mPlayButton = convertView.findViewById(R.id.lib_music_item_playbtn);
            holder.mMoreButton = convertView.findViewById(R.id.lib_music_item_morebtn);
            holder.mMusicView = convertView.findViewById(R.id.lib_musicView);
            holder.mPlayView = convertView.findViewById(R.id.lib_play);

            convertView.setTag(holder);
        } else {
            holder = (ViewMusicHolder) convertView.getTag();
        }

        // This one test drives the highlight colours, the visibility of the play and pause views,
        // and the icon of the more button.
        boolean isPlaying = (libraryItem.getId() == mCurPlayFileId);

        if (isPlaying) {
            holder.mLable.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.mFileInfo.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

            holder.mPlayView.setVisibility(View.VISIBLE);
            holder.mMusicView.setVisibility(View.VISIBLE);
            holder.mPlayButton.setVisibility(View.GONE);

            // The icon follows the player's state at bind time. After a toggle, mPlayView's
            // handler calls notifyDataSetChanged so the icon is redrawn.
            if(PlayerServicePlus.Instace().isPlaying()){
                holder.mPlayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_blue_24dp,0,0,0);
            }else {
                holder.mPlayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_blue_24dp,0,0,0);
            }

            holder.mMoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_blue_24dp,0,0,0);
        } else {
            holder.mLable.setTextColor(mContext.getResources().getColor(R.color.colorText));
            holder.mFileInfo.setTextColor(mContext.getResources().getColor(R.color.colorText));

            holder.mPlayView.setVisibility(View.GONE);
            holder.mMusicView.setVisibility(View.GONE);
            holder.mPlayButton.setVisibility(View.VISIBLE);

            holder.mMoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_bloack_24dp,0,0,0);
        }

        holder.mCheckBox.setImageResource(libraryItem.isChecked() ? R.drawable.ic_select : R.drawable.ic_not_select);
        holder.mCheckBox.setVisibility(mCheckMode ? View.VISIBLE : View.GONE);

        holder.mLable.setText(libraryItem.getFileName());
        holder.mFileInfo.setText(libraryItem.getFinishedFormatText());

        // Listeners are set on every bind because rows are recycled. Each listener captures
        // libraryItem, so it acts on the item now shown.
        holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the file exists, it is added to the music playlist with the play flag set.
                // The database then calls onNewPlaylistItem on this adapter, which adds it to the
                // player list with isPlay. If the file is gone, a dialog reports it instead.
                if(FileUtils.exists(libraryItem.getFileAbsolutePath())){
                    DataBaseManager.Instance(mContext).addToPlaylist(libraryItem.getId(),DataBaseManager.PLAY_LIST_TYPE_MUSIC,true, MusicAdapter.this);
                }else {
                    new NoneMediaDialog((Activity)mContext,libraryItem.getId()).showDialog("This Song is not exists",
                            "Song files downloaded to the phone are removed or deleted");
                }
            }
        });

        // Does nothing unless a listener is set. Otherwise it enters check mode with the pressed
        // row already checked. Returning true consumes the event, so the row's click listener
        // doesn't also fire.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onItemLongClick();
                    mCheckMode = true;
                    libraryItem.setChecked(true);
                    notifyDataSetChanged();
                }
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In check mode a click toggles the row. Outside it, only the row now playing
                // reacts, by opening PlayerActivity. FLAG_ACTIVITY_NEW_TASK lets the activity
                // start from any Context.
                if (mCheckMode) {
                    libraryItem.setChecked(!libraryItem.isChecked());
                    if (libraryItem.isChecked())
                        ++mSelectCnt;
                    else
                        --mSelectCnt;
                    notifyDataSetChanged();
                } else {
                    if(libraryItem.getId() == mCurPlayFileId){
                        mContext.startActivity(new Intent(mContext,PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                    }
                }
            }
        });

        holder.mPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the player list isn't initialised yet, this starts MusicPlayerList's
                // current music and returns without refreshing the rows. Otherwise it toggles
                // between pause and restart.
                if(!PlayerServicePlus.Instace().getPlayList().hasInit()){
                    PlayerServicePlus.Instace().playMusic(MusicPlayerList.getPlayer().getCurrentMusic());
                    return;
                }
                if(PlayerServicePlus.Instace().isPlaying()){
                    PlayerServicePlus.Instace().pause();
                }else{
                    PlayerServicePlus.Instace().restart();
                }
                MusicAdapter.this.notifyDataSetChanged();
            }
        });

        holder.mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing file shows NoneMediaDialog in place of the menu, so no menu action
                // ever runs on a path that isn't there.
                if(!FileUtils.exists(libraryItem.getFileAbsolutePath())){
                    new NoneMediaDialog((Activity)mContext,libraryItem.getId()).show();
                    return;
                }
                PopupMenu pm = new PopupMenu(mContext, v);
                pm.inflate(R.menu.library_music_popmenu);
                pm.show();
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.emnu_delete:
                                // This deletes the file and then the library entry. The row leaves
                                // mDatas only when the library reports the removal through
                                // onRemoveLibraryItem, because nothing here touches the list.
                                LinkMobileUtil.get().deletefile(libraryItem.getFileAbsolutePath());
                                DataBaseManager.Instance(mContext).removeFromLibrary(libraryItem.getId(),true);
                                break;
                            case R.id.menu_add_to_playlist:
                                // The play flag is false, so the song is queued without starting
                                // playback, unlike the play button.
                                DataBaseManager.Instance(mContext).addToPlaylist(libraryItem.getId(),DataBaseManager.PLAY_LIST_TYPE_MUSIC,false, 	MusicAdapter.this);
                                break;
                            case R.id.menu_rename:
                                new RenameMusicDialog((Activity)mContext,libraryItem.getId(),true).showDialog(libraryItem.getFileName());
                                break;
                            case R.id.menu_info:
                                new MediaInfoDialog((Activity)mContext, libraryItem,true).showDialog();
                                break;
                            case R.id.menu_open_saved_folder:
                                MainActivity.Instance().openFileFolder(libraryItem.getFileAbsolutePath());
                                break;
                        }
                        return false;
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * This doesn't refresh the view. The caller must call notifyDataSetChanged for the highlight
     * to move.
     */
    public void setCurrentPlayFileId(int id) {
        mCurPlayFileId = id;
    }


    @Override
    public void onNewLibraryItem(DataBaseManager.LibraryItem item) {
        if (item == null)
            return;
        // Only the music location belongs here, the same filter initItems uses.
        if (item.mLocation != DataBaseManager.MEDIA_LOCATION_MUSIC)
            return;

        // Appends with no duplicate check, so an id delivered twice yields two rows. Only the
        // listener is told the new count; no notifyDataSetChanged is made here.
        mDatas.add(new LibraryFileItem(item));

        if (mListener != null) {
            mListener.onRowCountChanged(mDatas.size());
        }
    }

    @Override
    public void onRemoveLibraryItem(int id) {
        // Only the first row with a matching id is removed.
        Iterator<LibraryFileItem> iterator = mDatas.iterator();

        while (iterator.hasNext()) {
            LibraryFileItem fileItem = iterator.next();
            if (fileItem.getId() == id) {
                iterator.remove();
                break;
            }
        }

        // The file's playlist entries are dropped with this adapter as listener, so
        // onRemovePlaylistItem updates the player list. The count is reported even when no row
        // matched.
        DataBaseManager.Instance(null).removeFromPlaylistByFileId(id, true, this);
        if (mListener != null) {
            mListener.onRowCountChanged(this.getCount());
        }
    }

    @Override
    public void onRenameLibraryItem(int id, String newName,String modifyDate,boolean music) {
        // Rows change only for a music rename. Otherwise the rename is ignored here.
        if(!music) return;
        // Only the first matching row is renamed. The player rename runs even when no row matched,
        // and the listener gets the unchanged count.
        for (LibraryFileItem item : mDatas) {
            if (item.getId() == id) {
                item.setFileName(newName);
                item.setModifyDate(modifyDate);
                break;
            }
        }
        PlayerServicePlus.Instace().renameCurrentMusic(id,newName);
        if (mListener != null) {
            mListener.onRowCountChanged(mDatas.size());
        }
    }

    /**
     * Appends to any rows already present, so a second call duplicates every row. It doesn't call
     * notifyDataSetChanged.
     */
    public void initItems() {
        ArrayList<DataBaseManager.LibraryItem> listAll = DataBaseManager.Instance(mContext).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC);
        for (int i = 0, count = listAll.size(); i < count; i++) {
            mDatas.add(new LibraryFileItem(listAll.get(i)));
        }
    }

    public void setListener(MusicAdapterListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Clears the player list, queues every row without playing, then requests the first row again
     * with play set. For ids 7, 3, 9 the calls are 7, 3, 9 (queue) and then 7 (play). The -1
     * sentinel means an empty adapter queues and plays nothing.
     */
    public void playAll() {
        PlayerServicePlus.Instace().getPlayList().clearAllMusic();
        int firstId = -1;
        for (LibraryFileItem item : mDatas) {
            if (firstId == -1) {
                firstId = item.getId();
            }
            DataBaseManager.Instance(mContext).addToPlaylist(item.getId(),DataBaseManager.PLAY_LIST_TYPE_MUSIC,false, this);
        }

        if (firstId != -1) {
            DataBaseManager.Instance(mContext).addToPlaylist(firstId,DataBaseManager.PLAY_LIST_TYPE_MUSIC,true, this);
        }
    }

    public void setCheckMode(boolean mCheckMode) {
        this.mCheckMode = mCheckMode;
        this.notifyDataSetChanged();
    }

    /**
     * mSelectCnt becomes the full row count or zero, matching the flag just applied to every row.
     */
    public void selectAll(boolean status) {
        int count = mDatas.size();
        for (int pos = 0; pos < count; ++pos) {
            mDatas.get(pos).setChecked(status);
        }
        if (!status) {
            mSelectCnt = 0;
        } else {
            mSelectCnt = count;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Walks backward so each remove() shifts only indexes already visited. With three rows and
     * indexes 0 and 2 checked, index 2 is removed first, then index 0, and index 1 stays. Each
     * checked row is dropped from mDatas at once on the calling thread, while its file, library
     * and playlist removal runs on the thread pool.
     */
    public void deleteSelectItems() {
        int count = mDatas.size();
        for (int pos = count - 1; pos >= 0; --pos) {
            LibraryFileItem item = mDatas.get(pos);
            if (item.isChecked()) {
                new AsyncTask<LibraryFileItem, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(LibraryFileItem... params) {
                        LibraryFileItem item = params[0];
                        LinkMobileUtil.get().deletefile(item.getFileAbsolutePath());
                        DataBaseManager.Instance(mContext).removeFromLibrary(item.getId(), false);
                        DataBaseManager.Instance(null).removeFromPlaylistByFileId(item.getId());

                        // Acts only when PlayerService has a current position. With an empty value
                        // list it stops and resets the position to -1. If the deleted item is the
                        // one playing, it moves the position back one before forceToNext. For
                        // example, position 4 becomes 3 before the call.
                        if(PlayerService.Instace().getCurrentSongPos()!=-1){
                            if(PlayerService.Instace().getValues().size()==0){
                                PlayerService.Instace().stopMusic();
                                PlayerService.Instace().setCurrentSongPos(-1);
                            }else if(item.getId() == PlayerService.Instace().getCurrentPlayId()){
                                PlayerService.Instace().setCurrentSongPos(PlayerService.Instace().getCurrentSongPos() - 1);
                                PlayerService.Instace().forceToNext();
                            }

                        }
                        return 0;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                mDatas.remove(item);
            }
        }
        // Reports the count after the synchronous removals, even though the background tasks may
        // still be running.
        if (mListener != null) {
            mListener.onRowCountChanged(mDatas.size());
        }
    }

    /**
     * Each task deletes the file; its removeFromLibrary call, in onPostExecute on the UI thread,
     * takes its row out of mDatas through onRemoveLibraryItem. The count reported at the end is
     * taken before any task finishes.
     */
    public void deleteSelectItems2() {
        int count = mDatas.size();
        for (int pos = count - 1; pos >= 0; --pos) {
            LibraryFileItem item = mDatas.get(pos);
            if (item.isChecked()) {
                new AsyncTask<LibraryFileItem, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(LibraryFileItem... params) {
                        LibraryFileItem item = params[0];
                        LinkMobileUtil.get().deletefile(item.getFileAbsolutePath());
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);
                        DataBaseManager.Instance(mContext).removeFromLibrary(item.getId(), true, MusicAdapter.this);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            }
        }
        if (mListener != null) {
            mListener.onRowCountChanged(mDatas.size());
        }
    }

    /**
     * Clears only the checks. mCheckMode and mSelectCnt keep their values.
     */
    public void cancelSelectItems() {
        int count = mDatas.size();
        for (int pos = count - 1; pos >= 0; --pos) {
            LibraryFileItem item = mDatas.get(pos);
            if (item.isChecked()) {
                item.setChecked(false);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onNewPlaylistItem(DataBaseManager.PlaylistItem item,boolean isPlay) {
        // Wraps the playlist row with its playlist id, file id, display name and path. The cover
        // and the remaining fields are fixed values. isPlay passes through to decide whether
        // adding also starts playback.
        MusicContent.MusicItem musicItem = new MusicContent.MusicItem(item.mPlaylistId,item.mFileId, R.drawable.album_cover_death_cab, item.mShowname,"",320 , item.getAbsolutePath());
        PlayerServicePlus.Instace().getPlayList().addMusic(musicItem,isPlay);
    }

    // ---- playlist 的回调
    @Override
    public void onRemovePlaylistItem(int id,boolean isFileId) {
        // isFileId says whether id is a file id or a playlist id. Whether the player is currently
        // playing goes along too.
        PlayerServicePlus.Instace().getPlayList().remove(id,isFileId, MusicPlayerList.getPlayer().isPlaying());
    }

    /**
     * Caches one row's views so getView doesn't repeat findViewById for recycled rows.
     */
    private static class ViewMusicHolder {
        ImageView mCheckBox;

        TextView mLable;
        TextView mFileInfo;

        Button mPlayButton;
        Button mMoreButton;
        ImageView mMusicView;
        Button mPlayView;
    }

    /**
     * onItemLongClick fires when a long press enters check mode. onRowCountChanged fires after
     * library changes, bulk deletes and player-side deletions.
     */
    public static interface MusicAdapterListener {
        public void onItemLongClick();

        public void onRowCountChanged(int count);
    }

    @Override
    public void musicDelete() {
        if (mListener != null) {
            mListener.onRowCountChanged(this.getCount());
        }
        if(MusicPlayerList.getPlayer().getPlayList().size() <= 0){
            PlayerServicePlus.Instace().getPlayList().stop();
            PlayerServicePlus.Instace().cancelNotification();
        }
    }
}
