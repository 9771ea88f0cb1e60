/*
 * A WebView that init sets up (JavaScript, DOM storage, file access, the mobileNative bridge, a
 * download listener) and setClient hooks to clients that report page start and finish back to it;
 * both should run before a page loads. It keeps the current URL and passes load events to one
 * LinkWebViewListener and one URL listener. Bridge messages and download starts are turned into
 * key and JSON-text pairs and sent, on the UI thread through post, to every registered
 * JsNotifyListener. It also runs scripts, writes localStorage, and goes back in history on a long
 * swipe to the right, except on the help-center page.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.kcode.lib.log.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkWebView extends WebView {
    private final static String USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1; MZ-m1 metal Build/LMY47I) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0";
    /**
     * When false, onTouchEvent skips the swipe-back check and uses plain WebView handling.
     */
    private boolean mEnableLeftRightMove = true;
    /**
     * X position at ACTION_DOWN, measured against the ACTION_UP position for the swipe.
     */
    private int mMoveStartX = 0;
    private WebSettings mWebSettings;
    private LinkWebViewListener mListener;
    /**
     * Starts as an empty string so the help-center check in onTouchEvent never reads null.
     */
    private String mCurrentUrl = "";
    private LinkWebViewUrlListener mWebViewUrlListener;
    private String mCurNotifyJson;
    /**
     * Lock held during each callJs so that scripts are sent one at a time.
     */
    private Object mlock = new Object();

    /**
     * Registered through setListener(JsNotifyListener) without duplicates, and read by runnables
     * posted to the UI thread.
     */
    private ArrayList<JsNotifyListener> mJsNotifyListeners = new ArrayList<JsNotifyListener>();

    public LinkWebView(Context context) {
        super(context);
    }

    public LinkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        mWebSettings = getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAppCacheEnabled(true);
        // Fixes text zoom at 100 percent, so the page's font size ignores the system font scale.
        mWebSettings.setTextZoom(100);

        // Makes this object's @JavascriptInterface methods callable from page script as
        // window.mobileNative.
        addJavascriptInterface(this, "mobileNative");
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);//禁止溢出网页右侧出现一个拖拽条

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadStartNotify(url);
            }
        });
    }

    public void setClient(Activity activity) {
        setWebViewClient(new LinkWebViewClient());
        setWebChromeClient(new LinkWebChromeClient(activity));
        getSettings().setSupportMultipleWindows(true); // a page's new window goes to LinkWebChromeClient.onCreateWindow
    }

    /**
     * Only records the URL; unlike onPageLoadFinished it notifies no listener.
     */
    public void onPageFinished(String url) {
        mCurrentUrl = url;
    }

    public void onPageStarted(String url, Bitmap bitmap) {
        mCurrentUrl = url;
        if (mListener != null) {
            mListener.onWebLoadStart();
        }

        if (mWebViewUrlListener != null) {
            mWebViewUrlListener.onWebLoadUrlChanged(url);
        }
    }

    public void onPageLoadFinished(String url) {
        mCurrentUrl = url;

        if (mWebViewUrlListener != null) {
            mWebViewUrlListener.onWebLoadUrlChanged(mCurrentUrl);
        }

        if (mListener != null) {
            mListener.onWebLoadFinished();
        }
    }

    // builds a "download" notification from the file name and extension of the url
    private void downloadStartNotify(final String url) {
        final LinkWebView webview = this;
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: a link ending in clip.webm gives name clip and ext web, cut to
                    // three characters, and is sent as audio with bit 1; a link ending in song,
                    // with no dot, keeps the default mp4 and is sent as video with bit 2.
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    int index = name.lastIndexOf('.');
                    String ext = "mp4";
                    if (index != -1) {
                        ext = name.substring(index + 1);
                        name = name.substring(0, index);
                        if (ext.length() > 3) {
                            ext = ext.substring(0, 3);
                        }
                    }

                    JSONObject videoObj = new JSONObject();
                    videoObj.put("totalSize", 0);
                    videoObj.put("name", name);
                    videoObj.put("ext", ext);

                    JSONObject mediaObj = new JSONObject();
                    String mediaType = null;
                    // Only an exact mp4 extension counts as video; any other extension is labelled
                    // audio.
                    if (ext.compareTo("mp4") == 0) {
                        mediaType = "video";
                        mediaObj.put("bit", 2);
                    } else {
                        mediaType = "audio";
                        mediaObj.put("bit", 1);
                    }

                    JSONObject qualityInfo = new JSONObject();
                    qualityInfo.put("link", url);
                    qualityInfo.put("quality", 0);
                    // The result is {"bit":2,"video":{"link":url,"quality":0}} for mp4 and the
                    // same shape under "audio" with bit 1 otherwise.
                    mediaObj.put(mediaType, qualityInfo);

                    videoObj.put("downloadInfo", mediaObj);

                    // Listeners get the key "download", so downloads arrive in the same form as
                    // bridge notifications.
                    for (JsNotifyListener listener : mJsNotifyListeners) {
                        listener.onWebJsNotify("download", videoObj.toString(), webview);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    @JavascriptInterface
    public void notifyWebViewCallback(final String notifyJson) {
        if (mJsNotifyListeners.size() == 0) {
            return;
        }

        final LinkWebView webview = this;
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message must be {"key":string,"value":object}; a missing key or a value
                    // that is not an object raises JSONException, which is logged, and then no
                    // listener is called.
                    JSONObject json = new JSONObject(notifyJson);
                    String key = json.getString("key");
                    JSONObject value = json.getJSONObject("value");
                    for (JsNotifyListener listener : mJsNotifyListeners) {
                        listener.onWebJsNotify(key, value.toString(), webview);
                    }
                } catch (JSONException e) {
                    L.e("notifyWebViewCallback", e.getMessage());
                }
            }
        });
    }

    public void CallJsDelay(final String js) {
        // Runs the script on the UI thread after a fixed 500 ms delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                callJs(js);  //延迟定时
            }
        }, 500);
    }

    public void listCallJs(final List<String> listjs, final DownloadingAdapter adapter) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every script in the list runs in order after one shared 500 ms delay.
                for (String js : listjs) {
                    callJs(js);
                }
            }
        }, 500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnableLeftRightMove) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoveStartX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP: {
                String helpPath = getContext().getString(R.string.help_center);
                // The help-center page is recognised when the current URL is longer than the
                // help_center string and ends with it, ignoring case; swipes there get default
                // handling.
                if (mCurrentUrl.length() > helpPath.length() && mCurrentUrl.substring(mCurrentUrl.length() - helpPath.length()).compareToIgnoreCase(helpPath) == 0) {
                    return super.onTouchEvent(event);
                }
                int curX = (int) event.getX();
                // A swipe must move right by more than a third of the width: with a 1080-pixel
                // view the limit is 360, so going from x 100 to x 500 (400) goes back if history
                // exists.
                int dragX = getWidth() / 3;
                //向右滑动
                if (curX > mMoveStartX && canGoBack() && curX - mMoveStartX > dragX) {
                    goBack();
                    // The UP event is not passed to the WebView after going back.
                    return false;
                }

                break;
            }

            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    public void callJs(final String js) {
        synchronized (mlock) {
            // From KitKat on, scripts run through evaluateJavascript and the result is ignored;
            // older versions load a javascript: URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });

            } else {
                loadUrl("javascript:" + js);
            }
        }
    }

    public void setLocalStorage(String key, String value) {
        // JSONObject.quote escapes both strings into JavaScript string literals, so a key like a"b
        // becomes "a\"b".
        String js = "window.localStorage.setItem(" + JSONObject.quote(key) + "," + JSONObject.quote(value) + ");";
        callJs(js);
    }

    public void setLocalStorage(String json) {
        // The text goes into setItem unchanged, so it must already be the two argument values,
        // quoted and separated by a comma.
        String js = "window.localStorage.setItem(" + json + ");";
        callJs(js);
    }

    public void setEnableLeftRightMove(boolean enable) {
        mEnableLeftRightMove = enable;
    }

    public void setListener(LinkWebViewListener listener) {
        mListener = listener;
    }

    public void setListener(JsNotifyListener listener) {
        // indexOf compares with equals, so adding the same listener again does nothing.
        if (mJsNotifyListeners.indexOf(listener) != -1) {
            return;
        }

        mJsNotifyListeners.add(listener);
    }

    public void setUrlListener(LinkWebViewUrlListener listener) {
        mWebViewUrlListener = listener;
    }

    public String currentUrl() {
        return mCurrentUrl;
    }

    public interface LinkWebViewListener {
        void onWebLoadFailed();

        void onWebLoadFinished();

        void onWebLoadStart();
    }

    public interface LinkWebViewUrlListener {
        void onWebLoadUrlChanged(String url);
    }

    public interface JsNotifyListener {
        void onWebJsNotify(String key, String value, LinkWebView webview);
    }
}
