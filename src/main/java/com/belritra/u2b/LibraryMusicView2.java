/*
 * Shows the music library as a vertical list of the database manager's music-location items, with
 * an empty-state background and a list head swapped by row count. Rows are read at once in the
 * constructor, but the layout manager, adapter, divider and first visibility refresh run one
 * second later on the UI thread, so mAdapter is null until then. A long press on a row shows the
 * batch and delete buttons; the batch button toggles select-all, and delete removes the selected
 * rows and then leaves batch mode through backPressed. Player callbacks set the adapter's
 * current-play id and redraw the list on the next UI pass.
 */
package com.belritra.u2b;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belritra.button.ImageTextButton;
import com.belritra.u2b.custom.decoration.RecyclerViewDivider;
import com.belritra.u2b.custom.manager.CustomLinearLayoutManager;
import com.belritra.u2b.music.PlayerService;

import java.util.ArrayList;
import java.util.List;

public class LibraryMusicView2 extends RelativeLayout implements MusicRecyclerAdapter.MusicAdapterListener,
        PlayerService.PlayMusicChangeListener {
    private RecyclerView mRv;
    private MusicRecyclerAdapter mAdapter;
    private int count = 0;
    /**
     * Select-all state for batch mode; it sets both the icon tint and the adapter selection, and
     * backPressed resets it to false.
     */
    private boolean mBatchSelected = false;
    private ImageButton mBatchBtn;
    private LinearLayout mBgLayout;
    private ImageTextButton mDeleteBtn;
    private LinearLayout mListhead;

    public LibraryMusicView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_library_music2, this);
        mBgLayout = findViewById(R.id.lib_music_bgview);
        mListhead = findViewById(R.id.lib_music_listhead);
        mRv = findViewById(R.id.lib_music_list);


        Button allBtn = findViewById(R.id.lib_music_playallbtn);
        allBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter exists only a second after the view is made.
                if (mAdapter != null) mAdapter.playAll();
            }
        });

        mDeleteBtn =findViewById(R.id.music_delete_all);
        mBatchBtn = findViewById(R.id.lib_music_batchbtn);
        mBatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipped first so the tint and selectAll both use the new state: the first tap
                // gives a colorPrimary icon and all rows selected, the second gives colorViewBg
                // and none.
                mBatchSelected = !mBatchSelected;

                // The icon is rebuilt from the vector resource on each tap and tinted for the new
                // state.
                VectorDrawableCompat drawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_batch_black_24dp, getContext().getTheme());
                drawable.setTint(getContext().getResources().getColor(mBatchSelected ? R.color.colorPrimary : R.color.colorViewBg));
                mBatchBtn.setImageDrawable(drawable);

                mAdapter.selectAll(mBatchSelected);
            }
        });

        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the delete button is visible the batch button is too, so backPressed here
                // always leaves batch mode, turning off check mode and clearing any remaining
                // selection.
                mAdapter.deleteSelectItems2();
                backPressed();
            }
        });

        initDatas();
    }

    public void initDatas() {
        // Only music-location items are read, on the calling thread, before the delayed adapter
        // setup.
        ArrayList<DataBaseManager.LibraryItem> files = DataBaseManager.Instance(getContext()).getAllLibraryItems(DataBaseManager.MEDIA_LOCATION_MUSIC);

        final List<LibraryFileItem> datas = new ArrayList<>();

        // Each database row is wrapped in a LibraryFileItem, keeping the database order.
        for (int i = 0 ; i < files.size() ; i ++)
        {
            datas.add(new LibraryFileItem(files.get(i)));
        }
        // the adapter is created after a delay of one second
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Everything that creates or uses the adapter sits in this delayed runnable, so
                // code that runs earlier must check mAdapter for null.
                mRv.setLayoutManager(new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                mAdapter = new MusicRecyclerAdapter(getContext(), datas, mRv);
                mAdapter.setListener(LibraryMusicView2.this);
                mRv.setAdapter(mAdapter);
                setRecyclerViewDivider(mRv);
                // The first visibility comes from the adapter's count: zero rows shows the
                // background and hides the list head.
                refreshBgLayoutVisible(mAdapter.getItemCount());
            }

        }, 1000);
    }

    public void setRecyclerViewDivider(RecyclerView recyclerView) {
        // Adds a thin grey end-style divider between vertical rows.
        recyclerView.addItemDecoration(new RecyclerViewDivider.Builder(getContext()).setOrientation(RecyclerView.VERTICAL)
                .setStyle(RecyclerViewDivider.STYLE_END).setColor(Color.parseColor("#aaaaaa")).setSize(0.5f).build());
    }

    @Override
    public void onRowCountChanged(final int curCount) {
        // Posted so the views change on the UI thread, whatever thread reports the new count.
        post(new Runnable() {
            @Override
            public void run() {
                refreshBgLayoutVisible(curCount);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public boolean backPressed() {
        // Batch mode is detected by the batch button's visibility; true means the back press was
        // used to leave batch mode, false lets the caller handle it.
        if (mBatchBtn.getVisibility() == VISIBLE) {
            mBatchSelected = false;
            setBatchBtnsVisible(false);
            mAdapter.setCheckMode(false);
            mAdapter.cancelSelectItems();
            return true;
        }

        return false;
    }

    @Override
    public void onItemLongClick() {
        setBatchBtnsVisible(true);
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

    //当前音乐发生变化
    @Override
    public void onCurrentPlayMusicChanged(int musicId) {
        // An adapter made later reads the current song from CURRENT_PLAY itself.
        if (mAdapter == null) return;
        // The id is set at once, and the redraw is posted through notifyAdapter.
        mAdapter.setCurrentPlayFileId(musicId);
        notifyAdapter();
    }

    //当前音乐被删除
    public void onLastPlayMusicDelete() {
        if (mAdapter == null) return;
        // An id of -1 clears the current-play id when the playing song is deleted.
        mAdapter.setCurrentPlayFileId(-1);
        notifyAdapter();
    }

    /**
     * It does no null check, so callers must make sure the adapter exists first, as both player
     * callbacks do.
     */
    public void notifyAdapter() {
        post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshBgLayoutVisible(int rowCount) {
        // Any positive count hides the background and shows the list head; zero shows the
        // background and hides the head.
        if (rowCount > 0) {
            mBgLayout.setVisibility(GONE);
            mListhead.setVisibility(VISIBLE);
        } else {
            mBgLayout.setVisibility(VISIBLE);
            mListhead.setVisibility(GONE);
        }
    }
}
