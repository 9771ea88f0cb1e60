/*
 * Sends page-start and page-finish events to LinkWebView's own handlers when the view is a
 * LinkWebView; any other WebView gets only the default handling. The static field keeps the most
 * recently constructed client, and Instance returns it, or null before any client is made.
 */
package com.belritra.u2b;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkWebViewClient extends WebViewClient {
    private static LinkWebViewClient LinkWebViewClientInstance = null;

    public LinkWebViewClient() {
        LinkWebViewClientInstance = this;
    }

    public static LinkWebViewClient Instance()
    {
        return LinkWebViewClientInstance;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (LinkWebView.class.isInstance(view)) {
            ((LinkWebView) view).onPageFinished(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (LinkWebView.class.isInstance(view)) {
            ((LinkWebView) view).onPageStarted(url, favicon);
        }
    }
}
