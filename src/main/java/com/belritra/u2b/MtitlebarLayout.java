/*
 * Title bar inflated from its own layout with a text label, a main image button, download and
 * music buttons and a red dot indicator. The download button sends the main activity to the
 * library's downloading item, and the music button opens the music player. The remaining methods
 * only set the label text, the three button images or the red dot's visibility.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MtitlebarLayout extends RelativeLayout {

    /**
     * Remembers the last resource id given to setMainImage; 0 until it is called.
     */
    private int mMainImageResourceId = 0;
    private TextView mTextMessage;
    private ImageButton mMainBtn;
    private ImageButton mDownloadBtn;
    private ImageButton mMusicBtn;
    private TextView mRedPointView;

    public MtitlebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_mtitlebar, this);
        mTextMessage = findViewById(R.id.message);

        mMainBtn = findViewById(R.id.main_btn);
        mDownloadBtn = findViewById(R.id.download_btn);
        mMusicBtn = findViewById(R.id.music_btn);
        mRedPointView = findViewById(R.id.red_point);

        mDownloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
            }
        });

        mMusicBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.Instance().showMusicPlayer();
            }
        });
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    public void showDownloadingBtnState(boolean showPoint){
        // GONE rather than INVISIBLE, so the hidden dot takes no layout space.
        mRedPointView.setVisibility(showPoint ? VISIBLE : GONE);
    }
    /**
     * Takes a string resource id rather than literal text.
     */
    public void setShowText(int textResourceId){
        mTextMessage.setText(textResourceId);
    }

    public void setMainImage(int resourceId){
        mMainImageResourceId = resourceId;
        mMainBtn.setImageResource(resourceId);
    }

    public void setDownloadImage(int resourceId){
        mDownloadBtn.setImageResource(resourceId);
    }

    public void setMusicImage(int resourceId){
        mMusicBtn.setImageResource(resourceId);
    }

}
