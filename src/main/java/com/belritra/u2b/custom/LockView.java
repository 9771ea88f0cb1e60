package com.belritra.u2b.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Area of the lock-screen player that closes it with a swipe: a horizontal drag over at least a
 * third of its width sends message 0x124 to the handler set with setHandler. Taps still reach the
 * controls inside it; only a horizontal drag is taken over.
 */
public class LockView extends FrameLayout {
    public static final int MSG_CLOSE = 0x124;

    private Handler mHandler;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;

    public LockView(Context context) {
        this(context, null);
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(ev.getX() - mDownX);
                return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = Math.abs(event.getX() - mDownX);
                if (dx > getWidth() / 3f && dx > Math.abs(event.getY() - mDownY) && mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_CLOSE);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
