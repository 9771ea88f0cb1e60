/*
 * Shows the music library as a list backed by a MusicAdapter, with an empty-state background when
 * there are no rows. The view listens to the adapter for long presses and row counts, and to the
 * player for play changes. A long press enters batch mode by showing the batch and delete buttons.
 * The batch button toggles select-all and its tint, and delete removes the selection then leaves
 * batch mode through backPressed.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belritra.button.ImageTextButton;
import com.belritra.u2b.music.PlayerService;

public class LibraryMusicView extends RelativeLayout implements
        MusicAdapter.MusicAdapterListener , PlayerService.PlayMusicChangeListener{
    private LinearLayout mBgLayout;
    private LinearLayout mListhead;
    private ListView mListView;
    private MusicAdapter mAdapter;
    private ImageButton mBatchBtn;
    private ImageTextButton mDeleteBtn;
    /**
     * Whether select-all is on; reset to false whenever batch mode is left.
     */
    private boolean mBatchSelected = false;

    @Override
    public void onItemLongClick() {
        setBatchBtnsVisible(true);
    }

    public LibraryMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_library_music, this);
        mBgLayout = findViewById(R.id.lib_music_bgview);
        mListhead = findViewById(R.id.lib_music_listhead);
        mListView = findViewById(R.id.lib_music_list);

        mAdapter = new MusicAdapter(getContext());
        mAdapter.setListener(this);
        mAdapter.initItems();

        mListView.setAdapter(mAdapter);
        // The empty-state check uses the row count right after initItems has loaded the rows.
        refreshBgLayoutVisible(mAdapter.getCount());

        Button playAllBtn = findViewById(R.id.lib_music_playallbtn);
        playAllBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playAll();
            }
        });

        mDeleteBtn = findViewById(R.id.music_delete_all);

        mBatchBtn = findViewById(R.id.lib_music_batchbtn);
        mBatchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips select-all and retints the icon: colorPrimary when on,
                // colorViewBg when off.
                mBatchSelected = !mBatchSelected;
                VectorDrawableCompat vectorDrawable  =  VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_batch_black_24dp, getContext().getTheme());
                vectorDrawable.setTint(getContext().getResources().getColor(mBatchSelected ? R.color.colorPrimary : R.color.colorViewBg));
                mBatchBtn.setImageDrawable(vectorDrawable);
                mAdapter.selectAll(mBatchSelected);
            }
        });
        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting also leaves batch mode, since backPressed clears the check mode and
                // selections while the batch button is visible.
                mAdapter.deleteSelectItems2();
                backPressed();
            }
        });
    }

    @Override
    public void onRowCountChanged(final int cnt) {
        // Count changes are posted, so the background, the header and the list redraw are updated
        // together on the view's queue.
        post(new Runnable() {
            @Override
            public void run() {
                getVisibility();
                refreshBgLayoutVisible(cnt);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public boolean backPressed() {
        // The batch button's visibility serves as the batch-mode flag: when shown, back leaves
        // batch mode and is consumed; otherwise false is returned for the parent to handle.
        if(mBatchBtn.getVisibility() == VISIBLE) {
            mBatchSelected = false;
            setBatchBtnsVisible(false);
            mAdapter.setCheckMode(false);
            mAdapter.cancelSelectItems();
            return true;
        }

        return false;
    }

    private void setBatchBtnsVisible(boolean visible) {
        mBatchBtn.setVisibility(visible ? VISIBLE : GONE);
        mDeleteBtn.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone, so the database manager no longer keeps its adapter.
        DataBaseManager.Instance(null).removeLibraryListener(mAdapter);
    }
    @Override
    public void onCurrentPlayMusicChanged(int fileId) {
        // The adapter gets the new playing id and the list is redrawn through a posted refresh.
        mAdapter.setCurrentPlayFileId(fileId);
        notifyAdapter();
    }

    public void onLastPlayMusicDelete() {
        // -1 replaces the playing id once the last played track is deleted.
        mAdapter.setCurrentPlayFileId(-1);
        notifyAdapter();
    }

    public void notifyAdapter() {
        post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshBgLayoutVisible(int cnt) {
        // Any row hides the background and shows the list header; zero rows do the opposite.
        if(cnt > 0){
            mBgLayout.setVisibility(GONE);
            mListhead.setVisibility(VISIBLE);
        } else {
            mBgLayout.setVisibility(VISIBLE);
            mListhead.setVisibility(GONE);
        }
    }
}
