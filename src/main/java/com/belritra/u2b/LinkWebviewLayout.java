/*
 * Pairs a LinkWebView with a LoadingView: loading shows on loadUrl and page start, and content
 * shows on load finish or failure, through the load-listener callbacks it registers.
 * init(activity) must run before loading so the web view has its settings and clients. After a
 * finished load it can run a script once and write localStorage each time. backPressed steps back
 * through web history or counts presses when there is none.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class LinkWebviewLayout extends RelativeLayout implements LoadingView.LoadingViewListener, LinkWebView.LinkWebViewListener {
    private LinkWebView mWebView;
    private LoadingView mLoadingView;
    private String url;
    private String mFinishLoadJs;
    /**
     * Back presses made while there is no history, reset to 0 after each goBack.
     */
    private int mBackPressedTimes = 0;
    private String mFinishLocalStorage;
    /**
     * Set on the first finished load that runs mFinishLoadJs, so that script runs only once for
     * this layout.
     */
    private boolean mPageFinished = false;

    public LinkWebviewLayout(Context context) {
        super(context);
        initView(context);
    }

    public LinkWebviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LinkWebviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_link_web, this);
        mWebView = findViewById(R.id.link_layout_webview);
        mLoadingView = findViewById(R.id.link_layout_loading);
        mLoadingView.setListener(this);

        // Registers as the load listener so web start and finish events switch the LoadingView.
        mWebView.setListener(this);
    }

    public void init(Activity activity) {
        mWebView.init();
        mWebView.setClient(activity);
    }

    public void loadUrl(String url) {
        this.url = url;
        mLoadingView.showLoading();
        mWebView.loadUrl(url);
    }

    public String currentUrl()
    {
        return mWebView.currentUrl();
    }

    public void reload() {
        mWebView.reload();
    }

    public void destory() {
        mWebView.destroy();
    }

    public void setFloat() {
        mWebView.setBackgroundResource(R.color.colorFloatWebBrowser);
        mLoadingView.setBackgroundResource(R.color.colorFloatWebBrowser);
    }

    public void setLocalStorage(String key, String value) {
        mWebView.setLocalStorage(key, value);
    }

    public void setEnableLeftRightMove(boolean enable) {
        mWebView.setEnableLeftRightMove(enable);
    }

    public void setListener(LinkWebView.JsNotifyListener listener) {
        mWebView.setListener(listener);
    }

    public void setUrlListener(LinkWebView.LinkWebViewUrlListener listener) {
        mWebView.setUrlListener(listener);
    }

    @Override
    public void onFailedClickListener() {
    }

    @Override
    public void onWebLoadFailed() {
        // A failed load hides the loading indicator without showing any error view.
        mLoadingView.showContentView();
    }

    @Override
    public void onWebLoadFinished() {
        mLoadingView.showContentView();
        // The script runs only on the first finished load that happens while it is set; later
        // loads skip it even if a new script is given.
        if (mFinishLoadJs != null && !mFinishLoadJs.isEmpty() && !mPageFinished) {
            mPageFinished = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mWebView.callJs(mFinishLoadJs);
                }
            });

        }

        // Unlike the script, this localStorage write repeats after every finished load.
        if (mFinishLocalStorage != null && !mFinishLocalStorage.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setLocalStorage(mFinishLocalStorage);
                }
            });
        }
    }

    @Override
    public void onWebLoadStart() {
        mLoadingView.showLoading();
    }

    public boolean backPressed() {
        if (mWebView.canGoBack()) {
            mBackPressedTimes = 0;
            mWebView.goBack();
            return true;
        } else {
            int maxBackPressedTimes = 1;
            // With no history the first press returns true (1 is at most 1), so the press is
            // consumed; the second returns false (2), leaving the caller to act.
            return ++mBackPressedTimes <= maxBackPressedTimes;
        }
    }

    public void setPageFinishedLoadJs(String js) {
        mFinishLoadJs = js;
    }

    public void setPageFinishedLocalStorage(String json) {
        // Must be the ready-made setItem argument text that LinkWebView.setLocalStorage(String)
        // expects.
        mFinishLocalStorage = json;
    }

    public void callJs(String js) {
        mWebView.callJs(js);
    }

    public void onWebLoadUrlChanged(String url) {

    }
}
