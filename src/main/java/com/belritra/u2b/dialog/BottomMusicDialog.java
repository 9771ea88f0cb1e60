/*
 * Bottom dialog that lists the player's current playlist with a count header, a clear action and a
 * close action. init_dialog binds the views and click listeners; showDialog then reads the
 * playlist from PlayerServicePlus, builds a RecyclerViewAdapter over it and shows the dialog. The
 * adapter's callbacks keep the count header current and, on delete, post event 10004, cancel the
 * notification and close a hosting PlayerActivity. Clear empties the playlist and finishes the
 * host activity of any type.
 */
package com.belritra.u2b.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belritra.u2b.R;
import com.belritra.u2b.custom.decoration.RecyclerViewDivider;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.u2b.music.RecyclerViewAdapter;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.kcode.lib.base.dialog.BaseDialog;
import com.kcode.lib.event.EventBase;
import com.kcode.lib.event.EventBusManager;
import com.kcode.lib.utils.PixelUtils;

import java.util.List;

public class BottomMusicDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout mRl;
    private TextView mTvClear;
    private TextView mTvClose;
    private RecyclerView mRv;
    private RelativeLayout mRlNum;
    private TextView mTvNum;
    private TextView mTvEmpty;
    /**
     * Kept as Activity because both the clear action and the delete callback call finish on it.
     */
    private Activity context;
    private RecyclerViewAdapter mAdapter;

    public BottomMusicDialog(Activity context) {
        super(context, R.style.bottomDialogStyle);
        this.context=context;
    }

    @Override
    protected void init_dialog(Context context) {
        View dialogView= LayoutInflater.from(context).inflate(R.layout.dialog_list_music,null);
        setContentView(dialogView,new ViewGroup.LayoutParams(PixelUtils.getScreenWidth((Activity) context), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        dialogView.setFocusable(true);
        dialogView.setFocusableInTouchMode(true);

        mRl=dialogView.findViewById(R.id.rl_parent);

        mRlNum= dialogView.findViewById(R.id.rl_num);
        mTvNum=dialogView.findViewById(R.id.tv_num);
        mTvEmpty = dialogView.findViewById(R.id.tv_empty);

        mTvClear=dialogView.findViewById(R.id.tv_clear);
        mTvClose=dialogView.findViewById(R.id.tv_close);

        // Looked up on the dialog rather than on dialogView, so this depends on setContentView
        // above having run first.
        mRv=findViewById(R.id.tracks);
        mRl.setOnClickListener(this);
        mTvClose.setOnClickListener(this);
        mTvClear.setOnClickListener(this);
    }

    public void showDialog() {

        //设置LayoutManager为LinearLayoutManager
        mRv.setLayoutManager(new LinearLayoutManager(context));

        List<MusicContent.MusicItem> list = PlayerServicePlus.Instace().getPlayList().getPlayList();
        // An empty playlist hides the header and the list; mTvEmpty is only hidden in the other
        // branch, so here it keeps the visibility the layout gives it.
        if (list.size()==0){
            mRlNum.setVisibility(View.GONE);
            mRv.setVisibility(View.GONE);
        }else {
            mRlNum.setVisibility(View.VISIBLE);
            // With three items the header reads "Now Playing(3)".
            mTvNum.setText("Now Playing("+list.size()+")");
            mTvEmpty.setVisibility(View.GONE);

            // A new adapter is built on each showDialog call over the list object returned by the
            // service.
            mAdapter=new RecyclerViewAdapter(mRv,list, new RecyclerViewAdapter.onDeleteListener() {
                @Override
                public void delete() {
                    EventBusManager.sendEvent(new EventBase<>(10004));
                    PlayerServicePlus.Instace().cancelNotification();

                    // Only when hosted by PlayerActivity is the dialog dismissed, that activity
                    // finished and the adapter removed from the playlist's lifecycle.
                    if(context instanceof PlayerActivity){
                        dismiss();
                        context.finish();
                        PlayerServicePlus.Instace().getPlayList().removeLifeCycle(mAdapter);
                    }
                }

                @Override
                public void refreshNum() {
                    // Uses the adapter's current item count, not the list size read when the
                    // dialog opened, so the header follows deletions.
                    mTvNum.setText("Now Playing("+mAdapter.getItemCount()+")");
                }
            });
            mRv.setAdapter(mAdapter);
            setRecyclerViewDivider(mRv);
        }
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_close:
            // A tap on the outer layout acts the same as the close button.
            case R.id.rl_parent:
                dismiss();
                break;
            case R.id.tv_clear:
                // Empties the playlist and removes the notification before dismissing, then
                // finishes the host activity.
                PlayerServicePlus.Instace().clearPlaylist();
                PlayerServicePlus.Instace().cancelNotification();
                dismiss();
                context.finish();
                break;
            default:break;
        }
    }

    public void setRecyclerViewDivider(RecyclerView rv){
        // A 1-unit divider with 16-unit left and right margins, vertical orientation, both-style,
        // drawn in color_0affffff.
        rv.addItemDecoration(new RecyclerViewDivider.Builder(getContext())
                .setOrientation(RecyclerView.VERTICAL)
                .setStyle(RecyclerViewDivider.STYLE_BOTH)
                .setColorRes(R.color.color_0affffff)
                .setSize(1f)
                .setMarginLeft(16f)
                .setMarginRight(16f)
                .build());
    }

}
