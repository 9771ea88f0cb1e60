/*
 * Shows four guide images that the user pages through by swiping and dismisses by tapping the last
 * image. The touch listener records the x position on press and compares it on release to move
 * back or forward, and the click listener hides the view once the fourth image is shown.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuardView extends LinearLayout {

    LinearLayout mLayout;
    ImageView mImgView;

    /**
     * Guide images in display order; indexes are kept between 0 and 3.
     */
    private int mImages[];

    private int mMoveStartX = 0;
    private int mCurImgIdx = 0;
    private int mClickCnt = 0;

    public GuardView(Context context) {
        super(context);
        initView(context);
    }

    public GuardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GuardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.view_guard, this);

        mLayout = layout.findViewById(R.id.guardlayout);
        mImgView = layout.findViewById(R.id.guardImg);

        mImages = new int[]{R.drawable.guard_01, R.drawable.guard_02, R.drawable.guard_03, R.drawable.guard_04};

        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A swipe counts when the finger moves more than a quarter of the width. Example:
                // width 800 gives 200, and a press at 500 with release at 250 moves 250 left, so
                // the next image is shown. Returning true for a swipe consumes the release so it
                // does not also count as a click; press and short moves return false, so a tap
                // still clicks.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        int nUpPos = (int) ev.getX();
                        int nOffset = getWidth() / 4;
                        if (nUpPos > mMoveStartX) {
                            if ((nUpPos - mMoveStartX) > nOffset) {
                                GuardView.this.viewPre();
                                return true;
                            }
                        }

                        if ((nUpPos < mMoveStartX)) {
                            if ((mMoveStartX - nUpPos) > nOffset) {
                                GuardView.this.viewNext();
                                return true;
                            }
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        mMoveStartX = (int) ev.getX();
                        return false;
                    }
                    default:
                        return false;
                }
            }
        });

        mLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on any image but the last reset the counter, and since the check is >= 1
                // the first tap on the last image dismisses the guide and leaves full screen.
                if (mCurImgIdx != 3) {
                    mClickCnt = 0;
                    return;
                }

                mClickCnt++;
                if (mClickCnt >= 1) {
                    GuardView.this.setVisibility(View.GONE);
                    MainActivity.Instance().exitFullScreen();
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    /**
     * Clamps at the last image; within range the % 4 leaves the index unchanged.
     */
    void viewNext() {
        int willCurIdx = mCurImgIdx + 1;
        if (willCurIdx > 3)
            mCurImgIdx = 3;
        else
            mCurImgIdx = willCurIdx % 4;

        mImgView.setImageResource(mImages[mCurImgIdx]);
    }

    void viewPre() {
        // In Java, -1 % 4 is -1, so going back from the first image is clamped to 0.
        mCurImgIdx = (mCurImgIdx - 1) % 4;
        if (mCurImgIdx < 0)
            mCurImgIdx = 0;
        mImgView.setImageResource(mImages[mCurImgIdx]);
    }
}
