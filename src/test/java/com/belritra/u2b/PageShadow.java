package com.belritra.u2b;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * WebView shadow that keeps every script the app ran in a page and every URL it loaded (Robolectric's
 * keeps only the last), for tests with @Config(shadows = PageShadow.class); and the page's side.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private final List<String> mScripts = new ArrayList<>();
    private final List<String> mUrls = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        mUrls.add(url);
        if (!url.isEmpty()) {
            pushEntryToHistory(url); // back history, as the engine keeps it
        }
        super.loadUrl(url, headers);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        mScripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** the scripts the app ran in this page so far */
    public static List<String> scripts(WebView view) {
        return ((PageShadow) Shadow.extract(view)).mScripts;
    }

    /** the URLs the app loaded in this page so far */
    public static List<String> urls(WebView view) {
        return ((PageShadow) Shadow.extract(view)).mUrls;
    }

    /** the page sends {"key":key,"value":value} through window.mobileNative */
    public static void send(LinkWebView page, String key, String value) {
        page.notifyWebViewCallback("{\"key\":\"" + key + "\",\"value\":" + value + "}");
        TestApp.idle();
    }

    /** from now on every WebView under root loads its pages to the end (started, progress 100, finished) */
    public static void loadToEnd(View root) {
        if (root instanceof WebView) {
            ((ShadowWebView) Shadow.extract(root)).performSuccessfulPageLoadClientCallbacks();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                loadToEnd(((ViewGroup) root).getChildAt(i));
            }
        }
    }
}
