/*
 * Hosts three web views in one screen: a main page, a browse page with a URL bar, and a floating
 * download panel over the browse page. setCurrentShowView switches between main and browse modes,
 * and mCurrentWebView records the mode that back handling and JS routing depend on. Messages from
 * page JavaScript arrive in onWebJsNotify and drive mode switches, analytics events and remote URL
 * parsing. A parse request's id is kept in mCurCallbackId so that only the latest response is sent
 * back to page JavaScript. initWebViewSettings must run before any page loads, because it
 * initializes the web views, registers listeners and loads the main and float pages.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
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
import com.kcode.lib.log.L;
import com.kcode.lib.utils.PixelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DiscoverLayoutViewOld extends RelativeLayout implements LinkWebView.JsNotifyListener, LinkWebView.LinkWebViewUrlListener, DownloadingAdapter.DownloadItemListener, LinkMobileUtil.OnParseRemoteUrlListener {

    private LinearLayout mTitleLayout;
    private EditText mEditText;
    private LinkWebviewLayout mMainWebView;
    private LinkWebviewLayout mDiscoverWebView;
    private LinkWebView mFloatWebView;
    /**
     * Mode constants for mCurrentWebView; only these two values are handled by setCurrentShowView.
     */
    private final int fMainWebView = 1;
    private final int fDiscoverWebView = 2;
    private int mCurrentWebView = fMainWebView;
    private TextView mRedPointView;
    private ImageButton mDwBtnLayout;
    private ImageButton mDownloadBtn;
    private ImageButton mMusicBtn;
    /**
     * -1 means no height has been reported yet by a "frame-height" message.
     */
    private int mFloatHeight = -1;
    /**
     * -1 means no parse request is pending. It is volatile because onParseRemoteResponse reads it
     * before posting to the UI thread, while the UI thread writes it.
     */
    private volatile int mCurCallbackId = -1;
    private Activity activity;
    private ShowMainTitleBarListener mListener;

    public interface ShowMainTitleBarListener {
        public void onShowTitileBar(boolean _show);
    }

    public DiscoverLayoutViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 黏贴
        LayoutInflater.from(context).inflate(R.layout.layout_discoverview, this);

        // 引入控件
        mTitleLayout = findViewById(R.id.discover_title_layout);
        mEditText = findViewById(R.id.discover_editText);
        mMainWebView = findViewById(R.id.discover_main_web);
        mDiscoverWebView = findViewById(R.id.discover_web_browse);
        mFloatWebView = findViewById(R.id.discover_float_wbbrowse);
        mRedPointView = findViewById(R.id.discover_red_point);
        mDownloadBtn = findViewById(R.id.discover_download_btn);
        mMusicBtn = findViewById(R.id.discover_music_btn);
        mDwBtnLayout = findViewById(R.id.discover_extral_dwbtn);

        // Starts in main mode; mListener is still null here, so no title-bar notification goes
        // out.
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

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // GO and DONE both load the typed text in the browse view, hide the keyboard and
                // log the address as an analytics event. Returning true consumes the action, and
                // other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    mDiscoverWebView.loadUrl(mEditText.getText().toString());

                    InputMethodManager imm = (InputMethodManager) v
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("url", mEditText.getText().toString());
                    //在统计中添加了一个key为url的新属性
                    MobclickAgent.onEvent(getContext(), "discover_web_key", map);
                    return true;
                }
                return false;
            }
        });

        ImageButton button = findViewById(R.id.discover_refresh_btn);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshBtnClick();
            }
        });

        button = findViewById(R.id.discover_home_btn);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeBtnClick();
            }
        });

        mFloatWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    // 暂时没有使用
    private void showFloatWebView(int nValue) {
        L.e("showFloatWebView", "showFloatWebView-->" + nValue);
        ViewGroup.LayoutParams floatLayoutParams = null;

        int viewHeight = this.getHeight();
        int nAdd = 0;
        int nSub = 0;

        int nHeight = 0;
        if (viewHeight <= 1700) {
            nAdd = -70;
        } else {
            nAdd = 50;
        }

        if (nValue == 0)// 表示要显示全屏
        {
            nHeight = this.getHeight();
            nAdd = 0;
            nSub = 110;
        } else if (nValue == 1) {
            nHeight = 0;
        } else {
            nHeight = (int) (nValue * PixelUtils.getDevicePxScale(activity));
            L.e("showFloatWebView", "showFloatWebView 2-->" + nHeight);
        }

        floatLayoutParams = mFloatWebView.getLayoutParams();
        floatLayoutParams.height = nHeight - nSub;
        mFloatWebView.setLayoutParams(floatLayoutParams);
        mFloatWebView.setY(viewHeight - nHeight + nAdd);
    }

    /**
     * Decides from layout params only: true when both width and height are MATCH_PARENT, whatever
     * the view's current visibility.
     */
    boolean isFlowWebViewVisible() {
        ViewGroup.LayoutParams layoutParams = mFloatWebView.getLayoutParams();
        if (layoutParams == null)
            return false;

        return layoutParams.width == LayoutParams.MATCH_PARENT && layoutParams.height == LayoutParams.MATCH_PARENT;
    }

    /**
     * Each switch first hides the float panel. Main mode shows only the main page and asks the
     * listener to show the host title bar; browse mode shows the page and its URL bar and asks for
     * the host bar to be hidden.
     */
    private void setCurrentShowView(int _view) {
        mCurrentWebView = _view;

        mFloatWebView.setVisibility(View.GONE);

        switch (_view) {
            case fMainWebView: {
                mDiscoverWebView.setVisibility(View.GONE);
                mTitleLayout.setVisibility(View.GONE);
                mDwBtnLayout.setVisibility(View.GONE);
                mMainWebView.setVisibility(View.VISIBLE);

                notifyMainTitleBarVisible(true);
                break;
            }
            case fDiscoverWebView: {
                // Places the extra download button 200 px from the right and 300 px from the
                // bottom, using this view's size at the time of the call.
                mDwBtnLayout.setX(getWidth() - 200);
                mDwBtnLayout.setY(getHeight() - 300);
                mMainWebView.setVisibility(View.GONE);

                mDwBtnLayout.setVisibility(isTheUrlIsMain(mDiscoverWebView.currentUrl()) ? View.VISIBLE : View.GONE);

                mDiscoverWebView.setVisibility(View.VISIBLE);
                mTitleLayout.setVisibility(View.VISIBLE);

                notifyMainTitleBarVisible(false);
                break;
            }
            default:
                break;
        }
    }

    public void showDownloadingBtnState(boolean _hase) {
        mRedPointView.setVisibility(_hase ? VISIBLE : GONE);
    }

    /**
     * Must be called once with the hosting activity before the view is used; it also sets this
     * view as the JS listener of the float and main pages and the URL listener of the browse page.
     */
    public void initWebViewSettings(Activity _activty) {
        activity = _activty;

        mMainWebView.init(_activty);
        mDiscoverWebView.init(_activty);
        mFloatWebView.init();

        mDiscoverWebView.setEnableLeftRightMove(true);
        mDiscoverWebView.setUrlListener(this);
        mFloatWebView.setListener(this);

        mMainWebView.setListener(this);

        mMainWebView.loadUrl(makeEntireUrl(R.string.discover_url));
        mFloatWebView.loadUrl(makeEntireUrl(R.string.discover_download_url));
    }

    /**
     * The resource string is a format whose first two placeholders take the home address and the
     * version string, in that order.
     */
    public String makeEntireUrl(int urlResId) {
        String _url_str = getResources().getString(urlResId);
        String _home_url_str = getResources().getString(R.string.hoem_url);
        String _version_str = getResources().getString(R.string.version_str);

        return String.format(_url_str, _home_url_str, _version_str);
    }

    /**
     * True when the text after the last dot, after one trailing slash is dropped, is five or more
     * characters long. Example: "a.com/" becomes "a.com", the dot is at 1, 5-1=4 is not over 5, so
     * false; for "a.b/xyz123" 10-1=9 is over 5, so true. Empty text and text with no dot give
     * false.
     */
    private boolean isTheUrlIsMain(String _url) {
        if (_url.isEmpty())
            return false;

        if (_url.substring(_url.length() - 1).equals("/")) {
            _url = _url.substring(0, _url.length() - 1);
        }

        int _pos_dot = _url.lastIndexOf('.');

        if (_pos_dot == -1) {
            return false;
        }

        return (_url.length() - _pos_dot > 5) ? true : false;
    }

    private void onRefreshBtnClick() {
        mDiscoverWebView.reload();
    }

    /**
     * Going home also clears the browse page and tells the float panel's script to close its
     * download flow.
     */
    private void onHomeBtnClick() {
        setCurrentShowView(fMainWebView);
        mDiscoverWebView.loadUrl("");

        mFloatWebView.callJs("window.downloadClose()");
    }

    private void onDownloadBtnClick() {
        MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
    }

    private void onMusicBtnClick() {
        MainActivity.Instance().showMusicPlayer();
    }

    /**
     * Opens the float panel and hands it the browse page's current address, then logs that address
     * as an analytics event.
     */
    private void onExtranDwBtnClick() {
        mFloatWebView.setVisibility(View.VISIBLE);
        mDwBtnLayout.setVisibility(View.GONE);


        String strUrl = mDiscoverWebView.currentUrl();
        // 地址作为JS字符串字面量传入，避免注入
        String strJsCall = "window.quickDownload.finder(" + JSONObject.quote(strUrl) + ")";
        mFloatWebView.callJs(strJsCall);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("quickDownload", strUrl);
        //在统计中添加了一个key为quickDownload的新属性
        MobclickAgent.onEvent(getContext(), "float_discover_key", map);
    }

    @Override
    public void onWebJsNotify(String name, String jsonValue, LinkWebView webView) {
        try {
            // The link is shown in the URL bar, the view switches to browse mode and loads it, and
            // the link is logged for analytics.
            if (name.compareTo("openBrowser") == 0) {
                JSONObject jo = new JSONObject(jsonValue);
                String strLink = jo.getString("link");

                mEditText.setText(strLink);

                setCurrentShowView(fDiscoverWebView);

                mDiscoverWebView.loadUrl(strLink);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("url", strLink);
                //在统计中添加了一个key为url的新属性
                MobclickAgent.onEvent(getContext(), "url_click", map);
            } else if (name.compareTo("keyword") == 0) {
                JSONObject jo = new JSONObject(jsonValue);
                String strWord = jo.getString("keyword");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("keyword", strWord);
                //在统计中添加了一个key为keyword的新属性
                MobclickAgent.onEvent(getContext(), "search_word", map);
            } else if (name.compareTo("close") == 0) {
                // Closing the panel resets the pending id, so a parse response that arrives later
                // is discarded in onParseRemoteResponse.
                mCurCallbackId = -1;
                mFloatWebView.clearHistory();
                mFloatWebView.setVisibility(View.GONE);
                mDwBtnLayout.setVisibility(View.VISIBLE);
            }
            else if (name.compareTo("frame-height") == 0) // 设置浮动窗口的高度信息
            {
                JSONObject jo = new JSONObject(jsonValue);
                int nHeight = jo.getInt("height");
                // The first report only records the height; each later report makes the float
                // panel visible. Either way the extra download button is hidden.
                if (mFloatHeight == -1) {
                    mFloatHeight = nHeight;
                } else {
                    mFloatWebView.setVisibility(View.VISIBLE);
                }
                mDwBtnLayout.setVisibility(View.GONE);
            } else if (name.compareTo("to-resource") == 0) {
                // Tells the main page's script first, then asks the activity to switch to this
                // discover view.
                mMainWebView.callJs("window.toResource()");
                MainActivity.Instance().switchToDisvcoverView();
            } else if (name.compareTo("to-buy") == 0) {
                JSONObject jo = new JSONObject(jsonValue);
                String strWhere = jo.getString("to");

                MidLayoutView.Instance().loadMeUrl(strWhere);
                MainActivity.Instance().switchToMeView();
            }
            // detail-url
            else if (name.equals("detail-url")) {
                JSONObject jo = new JSONObject(jsonValue);
                String _url = jo.getString("url");
                // Registers this view on the shared parser before the request so the response
                // reaches onParseRemoteResponse; the returned id replaces any earlier pending one.
                LinkMobileUtil.get().setListener(this);
                mCurCallbackId = LinkMobileUtil.get().parseRemoteUrl(_url);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onWebLoadUrlChanged(String _url) {
        mEditText.setText(_url);

        if (mDiscoverWebView.getVisibility() == View.VISIBLE) {
            mDwBtnLayout.setVisibility(isTheUrlIsMain(_url) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the same key and value into all three web views so their pages see matching storage.
     */
    public void setLocalStorage(String key, String value) {
        mMainWebView.setLocalStorage(key, value);
        mFloatWebView.setLocalStorage(key, value);
        mDiscoverWebView.setLocalStorage(key, value);
    }

    private void notifyMainTitleBarVisible(boolean _show) {
        if (mListener != null) {
            mListener.onShowTitileBar(_show);
        }
    }

    /**
     * Re-sends the current title-bar state, for example after a listener is set: true in main
     * mode, false in browse mode.
     */
    public void notifyListener() {
        notifyMainTitleBarVisible(mCurrentWebView == fMainWebView);
    }

    /**
     * Only has an effect in browse mode; the return value tells the caller whether the request was
     * applied here.
     */
    public boolean showTitlebar(boolean _show) {
        if (fDiscoverWebView == mCurrentWebView) {
            mTitleLayout.setVisibility(_show ? View.VISIBLE : View.GONE);
            return true;
        }
        return false;
    }

    public void setListener(ShowMainTitleBarListener _listener) {
        mListener = _listener;
    }

    /**
     * Replaces the JS listener on all three web views, so calling it after initWebViewSettings
     * stops this view from receiving messages from the main and float pages.
     */
    public void setDownloadJsNotifyListener(LinkWebView.JsNotifyListener _listener) {
        mFloatWebView.setListener(_listener);
        mDiscoverWebView.setListener(_listener);
        mMainWebView.setListener(_listener);
    }

    /**
     * Returns true when the press was handled here. Main mode defers to the main page; in browse
     * mode a full-size float panel is hidden first, and if it has history it is reloaded at its
     * start page.
     */
    public boolean backPressed() {
        if (mCurrentWebView == fMainWebView) {
            return mMainWebView.backPressed();
        }

        if (isFlowWebViewVisible()) {
            String strUrl = makeEntireUrl(R.string.discover_download_url);
            if (mFloatWebView.canGoBack())
                mFloatWebView.loadUrl(strUrl);
            mFloatWebView.setVisibility(View.GONE);
            return true;
        }


        return mDiscoverWebView.backPressed();
    }

    @Override
    public void onDownloadingItemChanged(final int _num) {
        // Posted so the JavaScript call runs on the UI thread; Locale.ROOT keeps the count in
        // plain ASCII digits.
        post(new Runnable() {
            @Override
            public void run() {
                mMainWebView.callJs(String.format(Locale.ROOT, "window.downloadNew(%d)", _num));
            }
        });
    }

    @Override
    public void onParseRemoteResponse(final int callbackId, final int retCode, final String response) {
        // The id is compared on the calling thread before posting, and again on the UI thread, so
        // a response to a panel closed in between never reaches the UI.
        if (mCurCallbackId != callbackId)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                if (mCurCallbackId != callbackId)
                    return;
                // For 429 the response is loaded as a URL in the discover view, and is no detail
                // info for the page.
                if (retCode == 429) {
                    mFloatWebView.setVisibility(View.GONE);
                    setCurrentShowView(fDiscoverWebView);
                    mDiscoverWebView.loadUrl(response);
                    return;
                }

                // Results go to the float panel's script in browse mode and to the main page's
                // script otherwise.
                String jsArg = toJsArgument(response);
                if (mCurrentWebView == fDiscoverWebView)
                    mFloatWebView.callJs("window.detailInfo.get(" + jsArg + ")");
                else
                    mMainWebView.callJs("window.detailInfo.get(" + jsArg + ")");
            }
        });
    }

    /**
     * Turns the response into a JavaScript argument: a JSON object or array is inserted as a
     * literal, anything else as a quoted string, and null as the literal null. Example: {"a":1}
     * stays {"a":1}, while 42 parses to a number, is not an object, and becomes "42".
     */
    private static String toJsArgument(String response) {
        if (response == null)
            return "null";
        try {
            Object value = new JSONTokener(response).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray)
                return value.toString();
        } catch (JSONException e) {
        }
        return JSONObject.quote(response);
    }

    /**
     * Routes a script call by mode, the same way parse results are routed.
     */
    public void mainAndFloatViewCallJs(String _func) {
        if (mCurrentWebView == fDiscoverWebView) {
            mFloatWebView.callJs(_func);
        } else {
            mMainWebView.callJs(_func);
        }
    }
}
