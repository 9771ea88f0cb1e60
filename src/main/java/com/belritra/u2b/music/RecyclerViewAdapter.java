/*
 * Shows a playlist in a RecyclerView, one row per music item with title, artist and formatted
 * duration, and colors the row whose id matches the player's current music. The constructor
 * registers the adapter as a playlist listener with DataBaseManager and as the play list's
 * lifecycle callback, so playlist changes, removals and lifeInit all end in notifyChanged, which
 * posts a full refresh. Tapping a row plays that item and refreshes. Tapping its delete icon asks
 * the database to remove it, and onRemovePlaylistItem, when called, updates the play list and
 * reports to the owner.
 */
package com.belritra.u2b.music;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.R;
import com.belritra.u2b.music.player.MusicPlayerList;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.music.player.status.PlayLifeCycle;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> implements PlayerService.PlayListChangeListener, DataBaseManager.PlaylistListener, PlayLifeCycle {
    private RecyclerView mRecyclerView;
    /**
     * Read by getItemCount and onBindViewHolder; the caller's list reference is kept as is, so
     * changes the owner makes to it appear on the next refresh.
     */
    private List<MusicContent.MusicItem> musicItems;
    /**
     * May be null; onRemovePlaylistItem checks it before each use.
     */
    private onDeleteListener deleteListener;

    public RecyclerViewAdapter(RecyclerView recyclerView, List<MusicContent.MusicItem> items, onDeleteListener listener) {
        mRecyclerView = recyclerView;
        musicItems = items;
        deleteListener = listener;
        DataBaseManager.Instance(null).addPlayListListener(this);
        // Makes this adapter the play list's lifecycle callback; only lifeInit reacts, by
        // refreshing the list.
        PlayerServicePlus.Instace().getPlayList().setLifeCycle(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final MusicContent.MusicItem mItem = musicItems.get(position);
        holder.mTitleView.setText(mItem.getTitle());
        holder.mArtistView.setText(mItem.getArtist());
        holder.mDurationView.setText(DateUtils.formatElapsedTime(mItem.getDuration()));
        // Colors are reset only when a current music exists; with none, a recycled row keeps
        // whatever color its previous binding gave it.
        if (PlayerServicePlus.Instace().getPlayList().getCurrentMusic() != null) {
            // Rows are matched by id, so with current music id 7 the row of item id 7 turns
            // colorPrimary and every other bound row turns fousWhite.
            if (mItem.getId() == PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getId()) {
                holder.mTitleView.setTextColor(mRecyclerView.getResources().getColor(R.color.colorPrimary));
                holder.mArtistView.setTextColor(mRecyclerView.getResources().getColor(R.color.colorPrimary));
                holder.mDurationView.setTextColor(mRecyclerView.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.mTitleView.setTextColor(mRecyclerView.getResources().getColor(R.color.fousWhite));
                holder.mArtistView.setTextColor(mRecyclerView.getResources().getColor(R.color.fousWhite));
                holder.mDurationView.setTextColor(mRecyclerView.getResources().getColor(R.color.fousWhite));
            }
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh rebinds every row so the highlight moves to the item just started.
                PlayerServicePlus.Instace().playMusic(mItem);
                notifyChanged();
            }
        });
        holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler neither edits musicItems nor refreshes; the list changes only
                // through later callbacks.
                DataBaseManager.Instance(null).removeFromPlaylist(mItem.getId());
            }
        });

    }

    @Override
    public int getItemCount() {
        return musicItems.size();
    }


    public MusicContent.MusicItem getObject(int position) {
        // Reads from PlayerService's list, not from musicItems, so the position refers to that
        // service's order.
        return PlayerService.Instace().getObject(position);
    }

    public void notifyChanged() {
        // Posting defers notifyDataSetChanged onto the RecyclerView's message queue, so it runs on
        // the UI thread after the caller returns instead of inside it.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Looks up the row's child views once per inflated layout so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mCoverView;
        public final TextView mTitleView;
        public final TextView mArtistView;
        public final TextView mDurationView;
        public final ImageView mDeleteView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCoverView = view.findViewById(R.id.cover);
            mTitleView = view.findViewById(R.id.title);
            mArtistView = view.findViewById(R.id.artist);
            mDurationView = view.findViewById(R.id.duration);
            mDeleteView = view.findViewById(R.id.delete);
        }

    }

    @Override
    public void onNewPlaylistItem(DataBaseManager.PlaylistItem playlistItem, boolean play) {

    }

    @Override
    public void onRemovePlaylistItem(int id, boolean isFileId) {
        // Mirrors the removal in the in-memory play list, passing along whether the player is
        // currently playing.
        PlayerServicePlus.Instace().getPlayList().remove(id, isFileId, MusicPlayerList.getPlayer().isPlaying());
        notifyChanged();
        // getItemCount is read at once, before the posted refresh runs: an empty musicItems sends
        // delete to the owner, any other size sends refreshNum.
        if (deleteListener != null && getItemCount() == 0) {
            deleteListener.delete();
        } else if (deleteListener != null) deleteListener.refreshNum();
    }

    @Override
    public void onPlaylistChanged() {
        notifyChanged();
    }

    @Override
    public void lifeInit() {
        notifyChanged();
    }

    /**
     * Play, pause, reset and error events leave the list untouched.
     */
    @Override
    public void lifePlay(int duration, int currentPosition) {

    }

    @Override
    public void lifePause() {

    }

    @Override
    public void lifeReset() {

    }

    @Override
    public void lifeError() {

    }

    /**
     * Implemented by the screen owning the list: delete when a removal leaves it empty, refreshNum
     * after any other removal.
     */
    public interface onDeleteListener {
        void delete();

        void refreshNum();
    }
}
