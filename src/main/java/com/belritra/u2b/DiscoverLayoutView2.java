/*
 * A browser screen: an address bar and a main web view, plus a second web view that slides up from
 * the bottom as a quick-download panel. Button clicks, address-bar input and JavaScript messages
 * from either web view are routed here into page loads, panel resizing, analytics events,
 * event-bus events and restarts of MainActivity. The panel's open state is kept only in its layout
 * height, and remote URL parsing is matched to its reply through a callback id.
 * initWebViewSettings must be called after construction; until then the activity is null and the
 * activity-based paths do nothing or lack a pixel scale.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.linkutil.LinkMobileUtil;
import com.kcode.lib.event.EventBase;
import com.kcode.lib.event.EventBusManager;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.PixelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverLayoutView2 extends RelativeLayout implements LinkWebView.JsNotifyListener, LinkWebView.LinkWebViewUrlListener, DownloadingAdapter.DownloadItemListener, LinkMobileUtil.OnParseRemoteUrlListener {
    private LinearLayout mTitleLayout;
    private LinkWebviewLayout mDiscoverWebView;
    private EditText mEditText;
    private Activity activity;
    private TextView mRedPointView;
    private ImageButton mDwBtnLayout;
    private ImageButton mDownloadBtn;
    private ImageButton mMusicBtn;

    /**
     * Quick-download panel; its layout height of 0 means closed.
     */
    private LinkWebView mFloatWebView;
    private final int discoverWebViewId = 2;
    /**
     * Only ever set to discoverWebViewId in this class, which gates title-bar and JavaScript
     * forwarding.
     */
    private int mCurrentWebView = discoverWebViewId;
    /**
     * Panel height in page units from the first "frame-height" message; -1 until that message
     * arrives.
     */
    private int mFloatHeight = -1;
    /**
     * Id of the pending parseRemoteUrl request, or -1 when none. It is volatile because replies
     * are read off the UI thread and checked again on it.
     */
    private volatile int mCurCallbackId = -1;

    public DiscoverLayoutView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_discoverview2, this);
        mTitleLayout = findViewById(R.id.discover_title_layout);
        mEditText = findViewById(R.id.discover_editText);
        mDiscoverWebView = findViewById(R.id.discover_web_browse);
        mFloatWebView= findViewById(R.id.discover_float_wbbrowse);
        mRedPointView = findViewById(R.id.discover_red_point);
        mDownloadBtn = findViewById(R.id.discover_download_btn);
        mMusicBtn = findViewById(R.id.discover_music_btn);
        mDwBtnLayout = findViewById(R.id.discover_extral_dwbtn);

        // Closes the float panel right away and sets the quick-download button from the main
        // view's current URL.
        setCurrentShowView(mCurrentWebView);

        mDownloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadBtnClick();
            }
        });
        mDwBtnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onExtranDwBtnClick();
            }
        });
        mMusicBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onMusicBtnClick();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO and DONE both submit the typed text as a URL. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    mDiscoverWebView.loadUrl(mEditText.getText().toString());
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only after the load starts; the same text is then
                    // logged as the analytics "url" value.
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("url",mEditText.getText().toString());
                    MobclickAgent.onEvent(getContext(), "discover_web_key",params);
                    return true;
                }
                return false;
            }
        });
        ImageButton btnRefresh = findViewById(R.id.discover_refresh_btn);
        btnRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshBtnClick();
            }
        });

        ImageButton btnHome = findViewById(R.id.discover_home_btn);
        btnHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeBtnClick();
            }
        });

        // Clearing focus last means the address field does not start out focused after inflation.
        mEditText.clearFocus();
    }


    public void loadUrl(String url) {
        mDiscoverWebView.loadUrl(url);
    }

    /**
     * Places the panel by height code. 1 closes it: the height becomes 0 and Y is the view height
     * plus the offset. 0 fills the view less 110 px, with Y = 0. Any other value is page units
     * times the device pixel scale. For example, 300 at scale 3 gives 900 px; in a view 1600 px
     * tall, the offset is -70, so Y = 1600 - 900 - 70 = 630.
     */
    private void showFloatWebView(int height) {
        ViewGroup.LayoutParams params = mFloatWebView.getLayoutParams();
        int tempHeight = getHeight();
        int heightOffset = 0;
        int yOffset = 0;
        // Views at most 1700 px tall shift the panel up by 70 px, and taller ones shift it down by
        // 50. The 0 case resets this offset below.
        if(tempHeight <= 1700) {
            yOffset =  - 70;
        } else {
            yOffset =  + 50;
        }

        if(height == 0) {
            tempHeight = getHeight();
            heightOffset = 110;
            yOffset = 0;
        }else if(height != 1) {
            tempHeight = (int) (height * PixelUtils.getDevicePxScale(activity));
        }else {
            tempHeight = 0;
        }
        params.height = tempHeight - heightOffset;
        mFloatWebView.setLayoutParams(params);
        mFloatWebView.setY(getHeight() - tempHeight + yOffset);
    }

    boolean isFlowWebViewVisible() {
        ViewGroup.LayoutParams params = mFloatWebView.getLayoutParams();
        if(params == null){
            return false;
        }
        return params.height != 0; // showFloatWebView(1) closes the panel by giving it no height
    }

    private void setCurrentShowView(int idx) {
        mCurrentWebView = idx;
        showFloatWebView(1);
        // Only the discover view gets its title bar shown here, and it gets the quick-download
        // button only on main URLs.
        if(mCurrentWebView == discoverWebViewId) {
            mDwBtnLayout.setVisibility(isTheUrlIsMain(mDiscoverWebView.currentUrl())? View.VISIBLE : View.GONE);
            mDiscoverWebView.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showDownloadingBtnState(boolean show) {
        if(!show) {
            mRedPointView.setVisibility(View.GONE);
        }else {
            mRedPointView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before the activity-based paths. The float panel is given this class as its JS
     * listener and loads its start page right away, so its "frame-height" report can arrive before
     * the first open.
     */
    public void initWebViewSettings(Activity activity) {
        this.activity = activity;
        mDiscoverWebView.init(activity);
        mFloatWebView.init();

        mDiscoverWebView.setEnableLeftRightMove(true);
        mDiscoverWebView.setUrlListener(this);
        mFloatWebView.setListener(this);
        mFloatWebView.loadUrl(makeEntireUrl(R.string.discover_download_url));
    }

    public String makeEntireUrl(int id) {
        // The string resource is a format pattern whose first two placeholders take the home URL
        // and the version string.
        return String.format(getResources().getString(id), getResources().getString(R.string.hoem_url), getResources().getString(R.string.version_str));
    }


    // A url counts as main when its last dot is more than 5 chars from the end, ignoring a trailing slash
    private boolean isTheUrlIsMain(String url) {
        // Example: "host.org/" drops its slash to "host.org". The dot is at index 4 and the length
        // is 8, so 8 - 4 = 4 gives false. "host.org/page" gives 13 - 4 = 9, which is true.
        if(url.isEmpty()) {
            return false;
        }
        if("/".equals(url.substring(url.length() - 1))) {
            url = url.substring(0, url.length() - 1);
        }
        int idx = url.lastIndexOf('.');
        if(idx != -1) {
            return  (url.length() - idx) > 5;
        }
        return false;
    }

    /**********************************************************************************************
     * webview jsNotifi and btn click listeners
     **********************************************************************************************/
    /**
     * refresh btn click
     */
    private void onRefreshBtnClick() {
        // Reloads only the main view; the panel keeps its page.
        mDiscoverWebView.reload();
    }
    /**
     * home btn click
     */
    private void onHomeBtnClick() {
        // Hands the current main-view URL to MainActivity as EXTRA_URL. NEW_TASK with
        // RESET_TASK_IF_NEEDED brings its task forward rather than stacking a copy on this one.
        if(activity != null) {
            Intent intent = new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("EXTRA_URL", mDiscoverWebView.currentUrl());
            activity.startActivity(intent);
        }
    }
    /**
     * download btn click
     */
    private void onDownloadBtnClick() {
        // Picks the downloading tab on the MainActivity singleton before bringing it forward. That
        // tab switch still happens when activity is null.
        MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
        if(activity != null) {
            Intent intent = new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("EXTRA_URL", mDiscoverWebView.currentUrl());
            activity.startActivity(intent);
        }
    }
    /**
     * music btn click
     */
    private void onMusicBtnClick() {
        // Opens the music player on the MainActivity singleton, then brings that activity forward
        // with the current URL.
        MainActivity.Instance().showMusicPlayer();
        if(activity != null) {
            Intent intent = new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("EXTRA_URL", mDiscoverWebView.currentUrl());
            activity.startActivity(intent);
        }
    }
    /**
     * quick download button click
     */
    private void onExtranDwBtnClick() {
        // Opens the panel at the first reported frame height, then asks its script to find
        // downloads for the current page. JSONObject.quote turns the URL into an escaped
        // JavaScript string literal, so quotes in it cannot break the call.
        showFloatWebView(mFloatHeight);
        String cmd = "window.quickDownload.finder(" + JSONObject.quote(mDiscoverWebView.currentUrl()) + ")";
        L.e("onExtranDwBtnClick", cmd);
        mFloatWebView.callJs(cmd);
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("quickDownload",mDiscoverWebView.currentUrl());
        MobclickAgent.onEvent(getContext(), "float_discover_key",params);
    }

    @Override
    public void onWebJsNotify(String type, String msg, LinkWebView view) {
        // Messages with missing or mistyped JSON fields end in the catch below, are logged and are
        // otherwise ignored. Types other than those listed fall through with no effect.
        try {
            if(type.compareTo("openBrowser") == 0) {
                JSONObject jsonObject = new JSONObject(msg);
                String link = jsonObject.getString("link");
                mEditText.setText(link);

                // Switching to the main view also closes the panel before the link loads.
                setCurrentShowView(discoverWebViewId);
                mDiscoverWebView.loadUrl(link);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("url", link);
                MobclickAgent.onEvent(getContext(), "url_click", params);
            }else if(type.compareTo("keyword") == 0) {
                JSONObject jsonObject = new JSONObject(msg);
                String keyWord = jsonObject.getString("keyword");
                HashMap<String,String> params = new HashMap<String,String>();
                params.put("keyword",keyWord);
                MobclickAgent.onEvent(getContext(), "search_word",params);
            }else if(type.compareTo("close") == 0) {
                // Dropping the callback id makes any parse reply still on its way be discarded.
                mCurCallbackId = -1;
                showFloatWebView(1);
            }else if(type.compareTo("frame-height") == 0) {
                JSONObject jsonObject = new JSONObject(msg);
                int extraHeight = jsonObject.getInt("height");

                // The first report is only stored for the next quick-download open. Later reports
                // resize the panel at once while the main view is shown, but they do not replace
                // the stored height.
                if(mFloatHeight == -1) {

                    mFloatHeight = extraHeight;
                }else {
                    if(mDiscoverWebView.getVisibility() == View.VISIBLE ) {
                        showFloatWebView(extraHeight);
                    }
                }

            }else if(type.compareTo("to-resource") == 0) {
                MainActivity.Instance().switchToDisvcoverView();
                if(activity != null) {
                    Intent intent = new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.putExtra("EXTRA_URL", mDiscoverWebView.currentUrl());
                    activity.startActivity(intent);
                }
            }else if(type.compareTo("to-buy") == 0) {
                JSONObject jsonObject = new JSONObject(msg);
                String link = jsonObject.getString("to");
                // Loads the "to" link into the Me page, switches MainActivity to that tab, then
                // brings the activity forward.
                MidLayoutView.Instance().loadMeUrl(link);
                MainActivity.Instance().switchToMeView();
                if(activity != null) {
                    Intent intent = new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.putExtra("EXTRA_URL", mDiscoverWebView.currentUrl());
                    activity.startActivity(intent);
                }
            }else if(type.compareTo("detail-url") == 0) {
                JSONObject jsonObject = new JSONObject(msg);
                String entireurl = jsonObject.getString("url");
                // This class becomes the parser's listener, and the returned id marks which reply
                // onParseRemoteResponse accepts.
                LinkMobileUtil.get().setListener(this);
                mCurCallbackId = LinkMobileUtil.get().parseRemoteUrl(entireurl);

            }else if(type.compareTo("download") == 0) {
                Log.e("onWebJsNotify--download", msg);
                EventBusManager.sendEvent(new EventBase<String>(10005, msg));

            }else if(type.compareToIgnoreCase("batch-download") == 0) {
                Log.e("batch-download", msg);
                EventBusManager.sendEvent(new EventBase<String>(10006, msg));

            }
        }catch (JSONException e) {
            L.e("onWebJsNotify", type + ": " + e.getMessage());
        }    }

    @Override
    public void onDownloadingItemChanged(int count) {
        L.e("onDownloadingItemChanged", "onDownloadingItemChanged");
        // Forwards the count unchanged as an event-bus event.
        EventBusManager.sendEvent(new EventBase<Integer>(10007, count));
    }

    @Override
    public void onParseRemoteResponse(final int callBackId, final int code, final String response) {
        L.e(getClass().getSimpleName() + "-->onParseRemoteResponse", "currentCallBackId-->" + mCurCallbackId + ",callBackId-->"+callBackId+","+response);
        // Stale replies are dropped here and again on the UI thread, since a "close" message or a
        // newer request may change the id before the posted task runs.
        if(mCurCallbackId != callBackId) {

            return;
        }
        DiscoverLayoutView2.this.post(new Runnable() {
            @Override
            public void run() {
                if(mCurCallbackId != callBackId) {
                    return;
                }
                // A 429 code treats the response as a URL: the panel closes and the main view
                // loads it. Any other code passes the response unquoted into the panel's
                // detailInfo.get call, so it must already be a valid JavaScript expression.
                if(code == 429) {
                    showFloatWebView(1);
                    setCurrentShowView(discoverWebViewId);
                    mDiscoverWebView.loadUrl(response);
                    return;
                }
                mFloatWebView.callJs("window.detailInfo.get(" + response + ")");
            }
        });

    }

    @Override
    public void onWebLoadUrlChanged(String url) {
        // Keeps the address bar in step with main-view navigation. The quick-download button is
        // changed only while the main view is shown.
        mEditText.setText(url);
        if(mDiscoverWebView.getVisibility() == View.VISIBLE) {
            mDwBtnLayout.setVisibility(isTheUrlIsMain(url)? View.VISIBLE : View.GONE);
        }
    }

    public void setLocalStorage(String key, String value) {
        // Writes the same key and value into both web views' local storage.
        mFloatWebView.setLocalStorage(key, value);
        mDiscoverWebView.setLocalStorage(key, value);
    }
    public boolean showTitlebar(boolean show) {
        // Returns whether the request applied; it is ignored unless the discover view is current.
        if(DiscoverLayoutView2.this.discoverWebViewId == mCurrentWebView) {
            mTitleLayout.setVisibility((show)?View.VISIBLE:View.GONE);
            return true;
        }
        return false;
    }

    public void setDownloadJsNotifyListener(LinkWebView.JsNotifyListener jsNotyfyListner) {
        // Both web views get the caller's JS listener.
        mFloatWebView.setListener(jsNotyfyListner);
        mDiscoverWebView.setListener(jsNotyfyListner);
    }


    public boolean backPressed() {
        // While the panel is open, Back closes it and is consumed. If the panel has history, it is
        // first sent back to its start page, so the next open starts fresh.
        if(isFlowWebViewVisible()) {
            String initUrl = makeEntireUrl(R.string.discover_download_url);
            if (mFloatWebView.canGoBack()) {
                mFloatWebView.loadUrl(initUrl);
            }
            showFloatWebView(1);
            return true;
        }
        return mDiscoverWebView.backPressed();
    }

    public void mainAndFloatViewCallJs(String cmd) {
        // Forwards cmd only to the float panel, and only while the discover view is current.
        if(mCurrentWebView == discoverWebViewId) {
            mFloatWebView.callJs(cmd);

        }
    }

    public void destory() {
        // The null check limits the main view's teardown to a single run; mDiscoverWebView stays
        // null after it.
        if(mDiscoverWebView != null) {
            mDiscoverWebView.reload();
            mDiscoverWebView.removeAllViews();
            mDiscoverWebView.destory();
            mDiscoverWebView = null;
        }
        mFloatWebView.destroy();
    }
}
