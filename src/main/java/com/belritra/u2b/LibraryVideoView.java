/*
 * Shows the video library in a ListView backed by a VideoAdapter, which is built, filled through
 * initItems and attached at once in the constructor. The empty-state background is hidden when the
 * adapter starts with rows and is toggled later by row-count callbacks. A long press shows the
 * list head and delete button, which act as the batch bar; in this view their visibility marks
 * batch mode. The batch button toggles select-all, and delete removes the selected items and
 * leaves batch mode through backPressed.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belritra.button.ImageTextButton;

public class LibraryVideoView extends RelativeLayout implements VideoAdapter.VideoAdapterListener {
    private ListView mListView;
    private VideoAdapter mAdapter;
    private LinearLayout mBgLayout;
    private ImageButton mBatchBtn;
    /**
     * Select-all state; backPressed resets it to false so the next toggle selects everything
     * again.
     */
    private boolean mBatchSelected = false;
    private LinearLayout mListhead;
    private ImageTextButton mDeleteBtn;

    public LibraryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_library_video, this);
        mBgLayout = findViewById(R.id.lib_video_bgview);
        mListhead = findViewById(R.id.lib_video_listhead);
        mListView = findViewById(R.id.lib_video_list);
        mAdapter = new VideoAdapter(getContext());
        mAdapter.setListener(this);
        mAdapter.initItems();
        mListView.setAdapter(mAdapter);

        // Only hides the background; with zero items it keeps the visibility set in the layout.
        if (mAdapter.getCount() > 0) {
            mBgLayout.setVisibility(GONE);
        }
        mDeleteBtn =findViewById(R.id.video_delete_all);
        mBatchBtn = findViewById(R.id.lib_video_batchbtn);
        mBatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipped before use: the first tap tints the icon colorPrimary and selects every
                // row, the next tints it colorViewBg and selects none.
                mBatchSelected = !mBatchSelected;

                VectorDrawableCompat drawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_batch_black_24dp, getContext().getTheme());
                drawable.setTint(getContext().getResources().getColor(mBatchSelected ? R.color.colorPrimary : R.color.colorViewBg));
                mBatchBtn.setImageDrawable(drawable);

                mAdapter.selectAll(mBatchSelected);
            }
        });

        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list head is visible while the delete button is, so backPressed leaves batch
                // mode and clears the leftover selection.
                mAdapter.deleteSelectItems();
                backPressed();
            }
        });
    }

    @Override
    public void onRowCountChanged(final int curCount) {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread: any positive count hides the background and zero shows
                // it, then the list is redrawn.
                if (curCount > 0) {
                    mBgLayout.setVisibility(GONE);
                } else {
                    mBgLayout.setVisibility(VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onItemLongClick() {
        setBatchBtnsVisible(true);
    }

    private void setBatchBtnsVisible(boolean visible) {
        // The list head holds the batch controls here, so showing it is what enters batch mode.
        mListhead.setVisibility(visible ? VISIBLE : GONE);
        mDeleteBtn.setVisibility(visible ? VISIBLE : GONE);

    }

    public boolean backPressed() {
        // True when the press was used to leave batch mode, false when the caller should handle
        // it.
        if (mListhead.getVisibility() == VISIBLE) {
            mBatchSelected = false;
            setBatchBtnsVisible(false);
            mAdapter.setChechMode(false);
            mAdapter.cancelSelectItems();
            return true;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone, so the database manager no longer keeps its adapter.
        DataBaseManager.Instance(null).removeLibraryListener(mAdapter);
    }
}
