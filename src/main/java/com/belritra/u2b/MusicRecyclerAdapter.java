/*
 * Binds library music rows to a RecyclerView and routes their clicks to playback, dialogs and the
 * library database. Each row is drawn from two fields: the current-play file id, restored from
 * shared preferences at construction, and the check-mode flag. The click handlers read those same
 * fields, so a change to either shows only after a notify call rebinds the rows. The adapter also
 * serves as the database's library and playlist listener and as the player's music callback:
 * playlist additions become player entries, library removals drop rows, and row counts go back to
 * the owner through MusicAdapterListener.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belritra.filemanager.utils.FileUtils;
import com.belritra.linkutil.LinkMobileUtil;
import com.belritra.u2b.dialog.MediaInfoDialog;
import com.belritra.u2b.dialog.NoneMediaDialog;
import com.belritra.u2b.dialog.RenameMusicDialog;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.u2b.music.player.MusicPlayerList;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.share.SharedPreferencesUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.gson.GsonUtils;

import java.util.List;

public class MusicRecyclerAdapter extends BaseQuickAdapter<LibraryFileItem, BaseViewHolder> implements DataBaseManager.LibraryListener, DataBaseManager.PlaylistListener, MusicPlayerList.MusicCallBack {
    private RecyclerView rv;
    /**
     * List given to the constructor; onRemoveLibraryItem removes rows from it by file id, while
     * the other methods read rows through getData().
     */
    private List <LibraryFileItem> data;
    /**
     * File id of the row drawn as the current track; stays -1 until initCache restores one or
     * setCurrentPlayFileId sets it.
     */
    private int mCurPlayFileId = -1;
    /**
     * When true, every row shows its selection icon and a row click toggles that row's check
     * instead of opening the player.
     */
    private boolean mCheckMode = false;
    private MusicAdapterListener mListener;
    /**
     * Last played track read back from the cache; only its file id is used here.
     */
    private MusicContent.MusicItem musicItem;
    /**
     * Must be an Activity, because the dialogs opened from row handlers cast it to one; it also
     * supplies colours and starts activities.
     */
    private Context mContext;


    /**
     * Registers this adapter with the player and the library database, then restores the cached
     * track so the first bind already knows which row is current.
     */
    public MusicRecyclerAdapter(Context context, @Nullable List<LibraryFileItem> data, RecyclerView rv) {
        super(R.layout.layout_music_item, data);
        this.mContext = context;
        this.rv = rv;
        this.data = data;
        MusicPlayerList.getPlayer().setCallBack(this);
        DataBaseManager.Instance(mContext).addLibraryListener(this);
        initCache(mContext);
    }

    /**
     * Parses the CURRENT_PLAY JSON into a MusicItem and takes its file id; an empty key, a result
     * of another type or a parse exception leaves mCurPlayFileId as it was.
     */
    public void initCache(Context context){
        if(!TextUtils.isEmpty(SharedPreferencesUtils.getKey(context, "CURRENT_PLAY"))) //如果第一次运行App则cache为空
            try {
                String cache = SharedPreferencesUtils.getKey(context, "CURRENT_PLAY");
                Object obj = GsonUtils.jsonToObject(cache, MusicContent.MusicItem.class);
                // The instanceof test also rejects a null result, so nothing is assigned unless
                // parsing produced a MusicItem.
                if(obj instanceof MusicContent.MusicItem){
                    musicItem = (MusicContent.MusicItem) obj;
                    mCurPlayFileId = musicItem.getFileId();
                    L.e("initCache", cache);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Binds one row: colours and buttons from whether its id equals mCurPlayFileId, the check icon
     * from the item and check mode, then fresh click handlers that capture this item. Any
     * exception while binding is printed and the row keeps whatever was set so far.
     */
    @Override
    protected void convert(BaseViewHolder helper, final LibraryFileItem item) {
        try {
            LinearLayout parentLayout = helper.getView(R.id.ll_parent);
            ImageView selectIv = helper.getView(R.id.lib_music_radio);
            TextView fileNameTv = helper.getView(R.id.lib_music_item_filetext);
            TextView fileInfoTv = helper.getView(R.id.lib_music_item_fileinfo);
            Button playBtn = helper.getView(R.id.lib_music_item_playbtn);
            Button moreBtn = helper.getView(R.id.lib_music_item_morebtn);
            ImageView playingIv = helper.getView(R.id.lib_musicView);
            Button playingBtn = helper.getView(R.id.lib_play);
            //根据当前播放音乐的FileId来选择哪一项按钮，以及附加状态
            if (item.getId() == mCurPlayFileId) {
                fileNameTv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                fileInfoTv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                // The current row swaps the play button for the playing button, whose icon shows
                // pause or play according to the service state at the moment of this bind.
                playingBtn.setVisibility(View.VISIBLE);
                playingIv.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.GONE);
                if (PlayerServicePlus.Instace().isPlaying())
                    playingBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_blue_24dp, 0, 0, 0);
                else
                    playingBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_blue_24dp, 0, 0, 0);
                moreBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_blue_24dp, 0, 0, 0);
            } else {
                // Every view changed for the current row is reset here, because a recycled view
                // keeps the state of the row it last showed.
                fileNameTv.setTextColor(mContext.getResources().getColor(R.color.colorText));
                fileInfoTv.setTextColor(mContext.getResources().getColor(R.color.colorText));
                playingBtn.setVisibility(View.GONE);
                playingIv.setVisibility(View.GONE);
                playBtn.setVisibility(View.VISIBLE);
                moreBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_bloack_24dp, 0, 0, 0);
            }

            //复选框选择
            selectIv.setImageResource(item.isChecked() ? R.drawable.ic_select : R.drawable.ic_not_select);
            // The checked flag is drawn even while the icon is hidden, so the icon is already
            // correct when check mode turns on.
            selectIv.setVisibility(mCheckMode ? View.VISIBLE : View.GONE);

            fileNameTv.setText(item.getFileName());
            fileInfoTv.setText(item.getFinishedFormatText());

            // Adds the row to the playlist with autoPlay true; if the file is gone,
            // NoneMediaDialog is opened with the row's id instead.
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( FileUtils.exists(item.getFileAbsolutePath()) ) //判断文件是否存在
                        DataBaseManager.Instance(mContext).addToPlaylist(item.getId(), DataBaseManager.PLAY_LIST_TYPE_MUSIC, true, MusicRecyclerAdapter.this);
                    else {
                        // mContext must be an Activity for this cast, as for every dialog opened
                        // from these handlers.
                        new NoneMediaDialog((Activity) mContext, item.getId()).showDialog("This Song is not exists", "Song files downloaded to the phone are removed or deleted");
                    }
                }
            });

            // A long press enters check mode with this row checked, but only when a listener is
            // set; returning true consumes the press either way, so the plain click handler does
            // not also fire.
            parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mListener != null) {
                        mListener.onItemLongClick();
                        mCheckMode = true;
                        item.setChecked(true);
                        // Rebinds every row so all of them show their selection icons.
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            // In check mode a click toggles this row; otherwise only the current row reacts, by
            // opening PlayerActivity, and other rows ignore the click.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCheckMode) {
                        item.setChecked(!item.isChecked());
                        notifyDataSetChanged();
                    } else if(item.getId() == mCurPlayFileId) {
                        mContext.startActivity( new Intent(mContext, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) );
                    }
                }
            });
            // If the player list is not set up yet, playback starts from MusicPlayerList's current
            // track; otherwise the button toggles between pause and restart and rebinds rows so
            // the icon follows the new state.
            playingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!PlayerServicePlus.Instace().getPlayList().hasInit()) {
                        PlayerServicePlus.Instace().playMusic(MusicPlayerList.getPlayer().getCurrentMusic());
                    } else {
                        if (PlayerServicePlus.Instace().isPlaying())
                            PlayerServicePlus.Instace().pause();
                        else
                            PlayerServicePlus.Instace().restart();
                        notifyDataSetChanged();
                    }
                }
            });

            // The menu opens only when the row's file still exists; otherwise NoneMediaDialog is
            // shown and the method returns.
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( !FileUtils.exists(item.getFileAbsolutePath()) ) {
                        new NoneMediaDialog((Activity) mContext, item.getId()).show();
                        return;
                    }
                    PopupMenu popupMenu = new PopupMenu( mContext, view);
                    popupMenu.inflate(R.menu.library_music_popmenu);
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.menu_add_to_playlist:
                                    // Passes autoPlay false, where the row's play button passes
                                    // true.
                                    DataBaseManager.Instance(mContext).addToPlaylist(item.getId(), DataBaseManager.PLAY_LIST_TYPE_MUSIC, false, MusicRecyclerAdapter.this);

                                    break;
                                case R.id.menu_open_saved_folder:
                                    MainActivity.Instance().openFileFolder(item.getFileAbsolutePath());
                                    break;
                                case R.id.menu_rename:
                                    new RenameMusicDialog((Activity) mContext, item.getId(), true).showDialog(item.getFileName());
                                    break;
                                case R.id.emnu_delete:
                                    // The file delete and the library removal both run in
                                    // doInBackground, off the UI thread.
                                    new AsyncTask <LibraryFileItem, Integer, Integer>() {
                                        @Override
                                        protected Integer doInBackground(LibraryFileItem... libraryFileItems) {
                                            LinkMobileUtil.get().deletefile(item.getFileAbsolutePath());
                                            DataBaseManager.Instance(mContext).removeFromLibrary(item.getId(), true);
                                            return 0;
                                        }

                                        @Override
                                        protected void onPostExecute(Integer integer) {
                                            super.onPostExecute(integer);
                                        }
                                    }.execute();
                                    break;
                                case R.id.menu_info:
                                    new MediaInfoDialog((Activity) mContext, item, true).showDialog();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }

                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the id; rows show the new highlight once they are rebound.
     */
    public void setCurrentPlayFileId(int currentPlayFileId) {
        this.mCurPlayFileId = currentPlayFileId;
    }

    @Override
    public void onNewLibraryItem(DataBaseManager.LibraryItem item) {
        // Only items in the music location belong in this list. They are appended at the end, and
        // the listener gets the new count.
        if (item.mLocation != DataBaseManager.MEDIA_LOCATION_MUSIC) return;
        mData.add(new LibraryFileItem(item));
        if (mListener != null) {
            mListener.onRowCountChanged(getItemCount());
        }
    }

    /**
     * Removes only the first row with this file id; an id with no row removes nothing but still
     * clears that file from the playlist and reports the count.
     */
    @Override
    public void onRemoveLibraryItem(int fileId) {
        int i;
        for(i = 0; i< data.size();i++) {
            if (data.get(i).getId() == fileId) {
                data.remove(i);
                break;
            }
        }
        // 库删除时，同步到播放列表
        DataBaseManager.Instance(null).removeFromPlaylistByFileId(fileId, true, MusicRecyclerAdapter.this);
        if (mListener != null) {
            mListener.onRowCountChanged(getItemCount());
        }
    }

    /**
     * Updates the first matching row's name and modify date, then renames the player's entry for
     * the same file id.
     */
    @Override
    public void onRenameLibraryItem(int fileId, String newName, String updateDate, boolean music) {
        // A rename that is not of music leaves every row unchanged.
        if (!music) return;
        for (int i = 0; i < getData().size(); i++) {
            LibraryFileItem item = getData().get(i);
            if (item.getId() == fileId) {
                item.setFileName(newName);
                item.setModifyDate(updateDate);
                break;
            }
        }
        // 修改播放列表中对应条目
        PlayerServicePlus.Instace().renameCurrentMusic(fileId, newName);
        // A rename adds or removes no row, so the count reported equals the count before.
        if (mListener != null) {
            mListener.onRowCountChanged(getItemCount());
        }
    }

    public void setListener(MusicAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Example with rows A, B, C: after the clear, addToPlaylist is called for A, B and C with
     * autoPlay false, then once more for A with autoPlay true, four calls in all; an empty list
     * makes no call after the clear.
     */
    public void playAll() {
        // 先清空播放列表
        PlayerServicePlus.Instace().getPlayList().clearAllMusic();

        // 添加到播放列表
        for (int i = 0; i < getData().size(); i++) {
            LibraryFileItem item = getData().get(i);
            DataBaseManager.Instance(mContext).addToPlaylist(item.getId(), DataBaseManager.PLAY_LIST_TYPE_MUSIC, false, MusicRecyclerAdapter.this);
        }
        if (getData().size() > 0) {
            DataBaseManager.Instance(mContext).addToPlaylist(getData().get(0).getId(), DataBaseManager.PLAY_LIST_TYPE_MUSIC, true, MusicRecyclerAdapter.this);
        }
    }

    /**
     * Turning check mode off keeps the checked flags; cancelSelectItems clears them.
     */
    public void setCheckMode(boolean checkMode) {
        mCheckMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * Sets every row's check to one value, then rebinds once for the whole pass.
     */
    public void selectAll(boolean bSelectAll) {
        for (int i = 0; i < getData().size(); i++) {
            LibraryFileItem item = getData().get(i);
            item.setChecked(bSelectAll);
        }
        notifyDataSetChanged();
    }

    /**
     * Starts one AsyncTask per checked row: the file is deleted in the background, then
     * onPostExecute removes the record and reports the size read at that moment. Each task
     * captures its own row, because item is declared inside the loop body.
     */
    public void deleteSelectItems2() {
        for (int i = 0; i < getData().size(); i++) {
            LibraryFileItem item = getData().get(i);
            if (item.isChecked()){
                new AsyncTask <LibraryFileItem, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(LibraryFileItem... libraryFileItems) {
                        LinkMobileUtil.get().deletefile(item.getFileAbsolutePath());
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);
                        // The row leaves the list on the UI thread, where the list is read.
                        DataBaseManager.Instance(mContext).removeFromLibrary(item.getId(), true, MusicRecyclerAdapter.this);
                        if (mListener != null) {
                            mListener.onRowCountChanged(getData().size());
                        }
                    }
                }.execute();



            }
        }
    }

    /**
     * Clears every check but leaves mCheckMode as it is, so the selection icons stay visible until
     * setCheckMode(false).
     */
    public void cancelSelectItems() {
        for (int i = 0; i < getData().size(); i++) {
            LibraryFileItem item = getData().get(i);
            if (item.isChecked()) {
                item.setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Turns a database playlist entry into a player MusicItem from its playlist id, file id, show
     * name and path, with a fixed cover and fixed values for the other arguments, and passes
     * autoPlay through to the player list.
     */
    @Override
    public void onNewPlaylistItem(DataBaseManager.PlaylistItem playlistItem, boolean autoPlay) {
        MusicContent.MusicItem item = new MusicContent.MusicItem(playlistItem.mPlaylistId, playlistItem.mFileId, R.drawable.album_cover_death_cab,
                playlistItem.mShowname, "", 320, playlistItem.getAbsolutePath());
        PlayerServicePlus.Instace().getPlayList().addMusic(item, autoPlay);
    }

    /**
     * Forwards the id, whether it is a file id, and whether the player is currently playing.
     */
    @Override
    public void onRemovePlaylistItem(int id, boolean isFileId) {
        PlayerServicePlus.Instace().getPlayList().remove(id, isFileId, MusicPlayerList.getPlayer().isPlaying());
    }

    /**
     * Player callback: reports the row count, then stops playback and cancels the notification
     * once the player's list holds no track.
     */
    @Override
    public void musicDelete() {
        if(mListener!=null){
            mListener.onRowCountChanged(getItemCount());
        }
        // 播放列表为空时停止播放并取消通知
        if(MusicPlayerList.getPlayer().getPlayList().size()<=0){
            PlayerServicePlus.Instace().getPlayList().stop();
            PlayerServicePlus.Instace().cancelNotification();
        }
    }

    /**
     * onRowCountChanged receives the row count after library, rename, delete and player changes;
     * onItemLongClick fires just before a long press turns on check mode.
     */
    public interface MusicAdapterListener {
        void onRowCountChanged(int count);

        void onItemLongClick();
    }

}
