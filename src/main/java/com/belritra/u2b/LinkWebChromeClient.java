/*
 * WebView drives these callbacks. The client holds the one full-screen view it shows, the callback
 * that ends it and the decor view's earlier system UI flags, so onShowCustomView and
 * onHideCustomView work as a pair. isVideoState exposes that state to other code. onCreateWindow
 * hands WebView a throwaway view whose client catches its first real URL and starts
 * DiscoverActivity with it.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belritra.linkutil.IntentUtils;

/**
 * Chrome client of every LinkWebView: reports a fully loaded page (progress 100) to the view,
 * shows a page's full-screen video over the activity's decor view, and opens a page's new-window
 * request in DiscoverActivity.
 */
public class LinkWebChromeClient extends WebChromeClient implements IVideo {
    /**
     * Hides the status and navigation bars and lets content lay out under them; sticky immersive
     * lets a swipe show the bars briefly without leaving full screen.
     */
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Activity mActivity;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Decor flags in effect before full screen, restored on hide.
     */
    private int mOldViewFlags;

    public LinkWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Only a LinkWebView gets the load-finished call, passed its current URL.
        if (newProgress == 100 && view instanceof LinkWebView) {
            ((LinkWebView) view).onPageLoadFinished(view.getUrl());
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // One custom view at a time: a second request is refused by telling its callback it is
        // hidden at once, so the page isn't left waiting.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        mCustomView = view;
        mCustomViewCallback = callback;
        decor.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Saved after adding the view and before changing the flags, so onHideCustomView can put
        // them back.
        mOldViewFlags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(FULL_SCREEN_FLAGS);
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing shown returns here, since the callback field would be null.
        if (mCustomView == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        decor.setSystemUiVisibility(mOldViewFlags);
        mCustomView = null;
        // The page is told only after the view is gone and the flags are back; clearing the fields
        // lets a later show be accepted.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }

    @Override
    public boolean isVideoState() {
        return mCustomView != null;
    }

    /**
     * The new window is a bare WebView that is never shown: the first URL it is asked to load is
     * opened in DiscoverActivity and the bare view is dropped.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWindow = new WebView(mActivity);
        newWindow.setWebViewClient(new WebViewClient() {
            private boolean mOpened = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return shouldOverrideUrlLoading(v, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                openInDiscover(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                openInDiscover(url);
            }

            private void openInDiscover(String url) {
                // onPageStarted and shouldOverrideUrlLoading can both report the same URL, and
                // mOpened makes DiscoverActivity start once. Empty and about:blank addresses are
                // skipped so only a real page is opened.
                if (mOpened || url == null || url.isEmpty() || url.equals("about:blank")) {
                    return;
                }
                mOpened = true;
                Intent intent = new Intent(mActivity, DiscoverActivity.class);
                intent.putExtra(IntentUtils.EXTRA_URL, url);
                mActivity.startActivity(intent);
                // Destroy is posted rather than called here, because this runs inside the new
                // WebView's own callback.
                newWindow.post(new Runnable() {
                    @Override
                    public void run() {
                        newWindow.destroy();
                    }
                });
            }
        });
        // The transport in resultMsg is how WebView receives the new window; sending the message
        // completes the request, and returning true reports that a window was made.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }
}
