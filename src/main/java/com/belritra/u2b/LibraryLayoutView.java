/*
 * Hosts the library screen's three panes, downloading, music and video, behind three tab buttons,
 * and keeps the shown pane's bit value in mCurView. init inflates the layout, finds buttons and
 * panes, wires the clicks and opens the downloading tab. The other methods dereference those
 * fields, so init must run first. Each tab handler restyles all three buttons and calls
 * switchView, which posts the visibility change, and back presses and refresh calls go on to the
 * music or video pane.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belritra.u2b.music.PlayerService;
import com.belritra.u2b.music.player.PlayerServicePlus;

public class LibraryLayoutView extends RelativeLayout {
    /**
     * Bit values 1, 2 and 4, so mCurView can be tested with a mask.
     */
    public static final int LIBARY_DOWNLOADING = 1;
    public static final int LIBRARY_MUSIC = 2;
    public static final int LIBRARY_VIDEO = 4;

    private LibraryDownloadingView mDownloadingView = null;
    private LibraryMusicView mMusicView = null;
    private LibraryVideoView mVideoView = null;

    private int mCurView = 0;
    private Button mDownloadingBtn;
    private Button mVideoBtn;
    private Button mMusicBtn;

    /**
     * Set in the constructor, so Instance() returns the most recently built view, or null before
     * any.
     */
    private static LibraryLayoutView LibraryLayoutViewIns = null;

    public static LibraryLayoutView Instance() {
        return LibraryLayoutViewIns;
    }

    public LibraryLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LibraryLayoutViewIns = this;
    }

    //common action
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_library, this);

        mDownloadingBtn = findViewById(R.id.library_downloadbtn);
        mMusicBtn = findViewById(R.id.library_musicbtn);
        mVideoBtn = findViewById(R.id.library_videobtn);

        mDownloadingBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadingBtnClicked();
            }
        });
        mMusicBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMusicBtnClicked();
            }
        });
        mVideoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoBtnClicked();
            }
        });

        mDownloadingView = findViewById(R.id.library_downloading_vew);
        mMusicView = findViewById(R.id.library_music_vew);
        mVideoView = findViewById(R.id.library_video_vew);

        // Opens on the downloading tab so one pane is visible and one button styled from the
        // start.
        onDownloadingBtnClicked();
    }

    public DownloadingAdapter getDownloadingAdapter(){
        return mDownloadingView.getAdapter();
    }

    public void bindPlayService(PlayerService service) {
        // Registers the music pane for play-change callbacks; init must already have found
        // mMusicView.
        service.setListener(mMusicView);
    }

    public void bindPlayService2(PlayerServicePlus service) {
        service.setListener(mMusicView);
    }

    private void onDownloadingBtnClicked() {
        activeDownloadintBtn(true);
        activeMusicBtn(false);
        activeVideoBtn(false);
        switchView(LIBARY_DOWNLOADING);
    }
    private void onMusicBtnClicked() {
        activeMusicBtn(true);
        activeDownloadintBtn(false);
        activeVideoBtn(false);
        switchView(LIBRARY_MUSIC);
    }
    private void onVideoBtnClicked() {
        activeDownloadintBtn(false);
        activeMusicBtn(false);
        activeVideoBtn(true);
        switchView(LIBRARY_VIDEO);
    }

    private void activeDownloadintBtn(boolean active) {
        // The active style uses the _active drawable with fousWhite text, the inactive one the
        // plain drawable with colorPrimary text; each tab handler sets all three buttons so
        // exactly one looks active.
        if(active) {
            mDownloadingBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_left_radius_active));
            mDownloadingBtn.setTextColor(getResources().getColor(R.color.fousWhite));
        } else
        {
            mDownloadingBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_left_radius));
            mDownloadingBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private void activeMusicBtn(boolean active) {
        if(active) {
            mMusicBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_mid_no_radius_active));
            mMusicBtn.setTextColor(getResources().getColor(R.color.fousWhite));
        } else
        {
            mMusicBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_mid_no_radius));
            mMusicBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private void activeVideoBtn(boolean active) {
        if(active) {
            mVideoBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_right_radius_active));
            mVideoBtn.setTextColor(getResources().getColor(R.color.fousWhite));
        } else
        {
            mVideoBtn.setBackground(getResources().getDrawable(R.drawable.solid_frame_right_radius));
            mVideoBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    //switch view
    public void switchToViewItem(int  iteType) {
        // Unknown types are ignored and leave the current tab in place.
        switch (iteType) {
            case LIBARY_DOWNLOADING:
                onDownloadingBtnClicked();
                return;

            case LIBRARY_MUSIC:
                onMusicBtnClicked();
                break;

            case LIBRARY_VIDEO:
                onVideoBtnClicked();
                break;
        }
    }

    private void switchView(int state){
        // mCurView is set at once, so backPressed sees the new tab immediately. The visibility
        // update is posted and reads mCurView when it runs, so two quick switches both end with
        // the latest tab shown.
        mCurView = state;
        post(new Runnable() {
            @Override
            public void run() {
                mDownloadingView.setVisibility((mCurView&LIBARY_DOWNLOADING) != 0 ? VISIBLE : GONE);
                mMusicView.setVisibility((mCurView&LIBRARY_MUSIC) != 0 ? VISIBLE : GONE);
                mVideoView.setVisibility((mCurView&LIBRARY_VIDEO) != 0 ? VISIBLE : GONE);
            }
        });
    }
    //refresh view
    public void refreshStatus() {
        // The null check lets this be called before init has found the pane.
        if(null != mMusicView)
            mMusicView.notifyAdapter();
    }

    public void onLastMusicDelete() {
        if(null != mMusicView)
            mMusicView.onLastPlayMusicDelete();
    }

    public void notifyMusic() {
        if(null != mMusicView) {
            mMusicView.notifyAdapter();
        }
    }

    public boolean backPressed() {
        // Only the music and video panes handle back; on the downloading tab this returns false so
        // the caller handles it.
        if((mCurView & LIBRARY_MUSIC) != 0) {
            return mMusicView.backPressed();
        } else if((mCurView & LIBRARY_VIDEO) != 0) {
            return mVideoView.backPressed();
        }

        return false;
    }
}
