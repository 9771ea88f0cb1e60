package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Cover laid over the web view of LinkWebviewLayout while a page loads: a centred spinner on a
 * plain background. showLoading shows it, showContentView hides it so the page can be seen.
 */
public class LoadingView extends FrameLayout {
    private LoadingViewListener mListener;

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        if (getBackground() == null) {
            setBackgroundResource(R.color.fousWhite);
        }
        ProgressBar progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The cover takes the taps meant for the page under it and hands them to the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFailedClickListener();
                }
            }
        });
    }

    public void showLoading() {
        setVisibility(VISIBLE);
    }

    public void showContentView() {
        setVisibility(GONE);
    }

    public void setListener(LoadingViewListener listener) {
        mListener = listener;
    }

    public interface LoadingViewListener {
        void onFailedClickListener();
    }
}
