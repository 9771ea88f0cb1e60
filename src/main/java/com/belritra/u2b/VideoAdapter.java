/*
 * Backs a list of downloaded video files from the media library, binding each item to a row with a
 * selection marker, a name, info text, a play button and a popup menu. On construction it
 * registers with the DataBaseManager singleton. Add, remove and rename callbacks from it keep the
 * in-memory list in step with the database, and size changes are reported through
 * VideoAdapterListener. initItems fills the list from the video location and getView binds rows.
 * The batch methods (check mode, select all, delete or cancel selected) act on each item's checked
 * flag, and one lock object guards the list in most methods.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoAdapter extends BaseAdapter implements DataBaseManager.LibraryListener{

    /**
     * Callbacks for the hosting screen: a long press that starts batch mode, and the list size
     * after library changes.
     */
    public interface VideoAdapterListener{
        void onItemLongClick();
        void onRowCountChanged(int count);
    }
    private Context mContext;

    /**
     * Monitor shared by the library callbacks and the list accessors so additions and removals
     * don't interleave with reads.
     */
    private Object mlock = new Object();

    /**
     * Kept in display order; initItems and onNewLibraryItem both append at the end.
     */
    private List<LibraryFileItem> mDatas;

    /**
     * When true, every bound row shows its selection marker.
     */
    private boolean mBatchMode = false;

    private VideoAdapterListener mListener;

    /**
     * Count of checked items; row taps move it by one and selectAll sets it to 0 or the full size.
     */
    private int mSelectCnt = 0;

    /**
     * The list starts empty until initItems runs, but library events arrive from this point on.
     */
    public VideoAdapter(Context context){
        mContext = context;
        mDatas = new LinkedList<LibraryFileItem>();

        DataBaseManager.Instance(context).addLibraryListener(this);
    }

    @Override
    public int getCount() {
        synchronized (mlock){
            return mDatas.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (mlock){
            // An empty list yields null instead of an exception; an out-of-range position on a
            // non-empty list still throws.
            if (mDatas.size() == 0)
                return null;
            return mDatas.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured final so the listeners created below act on this item; they are set again on
        // every bind, replacing those left on a recycled view.
        final LibraryFileItem libraryItem = mDatas.get(position);
        ViewVideoHolder holder;

        synchronized (mlock){
            if (convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_video_item, parent, false);
                holder = new ViewVideoHolder();
                holder.mCheckBox = convertView.findViewById(R.id.lib_video_radio);
                holder.mLable = convertView.findViewById(R.id.lib_video_item_filetext);
                holder.mFileInfo = convertView.findViewById(R.id.lib_video_item_fileinfo);
                holder.mPlayButton = convertView.findViewById(R.id.lib_video_item_playbtn);
                holder.mMoreButton = convertView.findViewById(R.id.lib_video_item_morebtn);

                convertView.setTag(holder);
            }else{
                holder = (ViewVideoHolder) convertView.getTag();
            }

            // Image and visibility are reset on every bind because a recycled row still shows its
            // previous item's state.
            holder.mCheckBox.setImageResource(libraryItem.isChecked() ? R.drawable.ic_select : R.drawable.ic_not_select);
            holder.mCheckBox.setVisibility(mBatchMode ? View.VISIBLE : View.GONE);
            holder.mLable.setText(mDatas.get(position).getFileName());

            holder.mFileInfo.setText(mDatas.get(position).getFinishedFormatText());

            holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked at click time because the file can vanish after it was
                    // listed; a missing file opens NoneMediaDialog with the item id.
                    if (FileUtils.exists(libraryItem.getFileAbsolutePath())){
                        MainActivity.Instance().playVideoPath(libraryItem.getFileAbsolutePath(), libraryItem.getFileName());
                    }else{
                        new NoneMediaDialog((Activity) mContext, libraryItem.getId()).showDialog("This Video is not exists",
                                "Video files downloaded to the phone are removed or deleted");
                    }
                }
            });

            holder.mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!FileUtils.exists(libraryItem.getFileAbsolutePath())){
                        new NoneMediaDialog((Activity) mContext, libraryItem.getId()).showDialog("This Video is not exists",
                                "Video files downloaded to the phone are removed or deleted");
                    }else {
                        PopupMenu popupMenu = new PopupMenu(mContext, v);
                        popupMenu.inflate(R.menu.library_video_popmenu);
                        popupMenu.show();

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Delete removes the file from disk first, then the library entry
                                // by id with the flag set to true.
                                switch (item.getItemId()) {
                                    case R.id.emnu_video_delete: {
                                        LinkMobileUtil.get().deletefile(libraryItem.getFileAbsolutePath());
                                        DataBaseManager.Instance(mContext).removeFromLibrary(libraryItem.getId(), true);
                                    }
                                    break;

                                    case R.id.menu_rename: {
                                        new RenameMusicDialog((Activity) mContext, libraryItem.getId(), false).showDialog(libraryItem.getFileName());
                                    }
                                    break;

                                    case R.id.menu_video_open_saved_folder: {
                                        MainActivity.Instance().openFileFolder(libraryItem.getFileAbsolutePath());
                                    }
                                    break;

                                    case R.id.menu_info: {
                                        new MediaInfoDialog((Activity) mContext, libraryItem, false).showDialog();
                                    }
                                }
                                // Returning false reports the menu click as not consumed.
                                return false;
                            }
                        });
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Batch mode is entered only when a listener is set, and the pressed row is
                    // checked at once; returning true consumes the press so the tap listener
                    // doesn't also fire.
                    if (mListener != null) {
                        mListener.onItemLongClick();
                        mBatchMode = true;
                        libraryItem.setChecked(true);
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the flag and moves mSelectCnt by one, e.g. checking two
                    // rows then unchecking one leaves 1.
                    libraryItem.setChecked(!libraryItem.isChecked());
                    if (libraryItem.isChecked())
                        mSelectCnt++;
                    else
                        mSelectCnt--;

                    notifyDataSetChanged();
                }
            });

        }

        return convertView;
    }

    @Override
    public void onNewLibraryItem(DataBaseManager.LibraryItem item) {
        if (item == null) return;

        // only items stored in the video location belong to this list
        if (item.mLocation != DataBaseManager.MEDIA_LOCATION_VIDEO){
            return;
        }

        synchronized (mlock){
            // Appended under the lock and the new size reported; the adapter does not call
            // notifyDataSetChanged here itself.
            mDatas.add(new LibraryFileItem(item));
            if (mListener != null){
                mListener.onRowCountChanged(mDatas.size());
            }
        }
    }

    @Override
    public void onRemoveLibraryItem(int id) {
        synchronized (mlock){
            // Removes the first item with a matching id and breaks at once, so the for-each loop
            // never resumes over the modified list; the size is reported even when nothing
            // matched.
            for (LibraryFileItem item : mDatas) {
                if (item.getId() == id){
                    mDatas.remove(item);
                    break;
                }
            }

            if (mListener != null){
                mListener.onRowCountChanged(mDatas.size());
            }
        }
    }

    @Override
    public void onRenameLibraryItem(int id, String newName, String modifyDate, boolean music) {
        // Music renames are ignored; only video rows are updated.
        if (music) return;

        synchronized (mlock){
            for (LibraryFileItem item : mDatas){
                if (item.getId() == id){
                    item.setFileName(newName);
                    item.setModifyDate(modifyDate);
                    break;
                }
            }
            // Reports the size, unchanged by a rename, just as additions and removals do.
            if (mListener != null){
                mListener.onRowCountChanged(mDatas.size());
            }
        }
    }

    public void initItems(){

        // Appends every video-location item to what is already in the list, taking the lock once
        // per item.
        ArrayList<DataBaseManager.LibraryItem> libItems = DataBaseManager.Instance(mContext).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_VIDEO);
        int size = libItems.size();
        int i;
        for (i = 0; i < size; i++){

            synchronized (mlock){
                mDatas.add(new LibraryFileItem(libItems.get(i)));
            }

        }
    }

    public void setChechMode(boolean mode){
        // Only marker visibility changes; checked flags and mSelectCnt stay as they are.
        mBatchMode = mode;

        notifyDataSetChanged();
    }

    public void selectAll(boolean mode){

        int i;
        int size = mDatas.size();
        for (i = 0; i < size; i++){
            LibraryFileItem item = mDatas.get(i);
            item.setChecked(mode);
        }

        // E.g. with 12 items, selecting all sets the count to 12 and clearing sets it to 0.
        if (mode == false){
            mSelectCnt = 0;
        }else{
            mSelectCnt = size;
        }

        notifyDataSetChanged();
    }

    public void deleteSelectItems(){
        int i;
        // Walking from the end means a removal never shifts items still to visit: with 5 items,
        // removing index 3 leaves indexes 0 to 2 in place. Each checked item has its file deleted,
        // leaves the list and has its library entry removed with the flag set to false.
        for (i = mDatas.size() - 1; i >= 0; i--){
            LibraryFileItem item = mDatas.get(i);
            if (item.isChecked()){
                LinkMobileUtil.get().deletefile(item.getFileAbsolutePath());
                mDatas.remove(item);
                DataBaseManager.Instance(mContext).removeFromLibrary(item.getId(), false);
            }
        }

        // Reports the size left after all checked items are gone.
        if (mListener != null){
            mListener.onRowCountChanged(mDatas.size());
        }
    }

    public void cancelSelectItems(){
        int i;
        for (i = mDatas.size() - 1; i >= 0; i--) {
            LibraryFileItem item = mDatas.get(i);
            if (item.isChecked()) {
                // Only flags are cleared; mSelectCnt and batch mode are left unchanged.
                item.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    public void setListener(VideoAdapterListener listener){
        mListener = listener;
    }

    /**
     * Cached via setTag so a recycled row skips the findViewById lookups on each bind.
     */
    private static class ViewVideoHolder{
        ImageView mCheckBox;
        TextView mLable;
        TextView mFileInfo;
        Button mPlayButton;
        Button mMoreButton;
    }
}
