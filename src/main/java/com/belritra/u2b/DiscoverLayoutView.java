/*
 * Manages a discover screen made of a main page and a browser page, only one shown at a time
 * according to mCurrentWebView, plus a float panel laid over the browser page for quick downloads.
 * Pages talk to Java through onWebJsNotify events and are reached back through callJs and
 * localStorage writes. The browser page mirrors its URL into the editable address bar. The
 * floating download button is shown only for non-playlist pages that pass isTheUrlIsMain.
 * Remote-URL parsing is asynchronous: the request id kept in mCurCallbackId matches replies, drops
 * them once the panel closes, and hands them to the UI thread.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DiscoverLayoutView extends RelativeLayout implements LinkWebView.JsNotifyListener
        , LinkWebView.LinkWebViewUrlListener, DownloadingAdapter.DownloadItemListener
        , LinkMobileUtil.OnParseRemoteUrlListener {
    public interface ShowMainTitleBarListener{
        abstract public void onShowTitileBar(boolean show);
    }
    // **************************************
    private final int fMainWebView = 1;
    private final int fDiscoverWebView = 2;
    private LinkWebviewLayout mMainWebView;
    private LinkWebviewLayout mDiscoverWebView;
    private LinearLayout mTitleLayout;
    private ImageButton mDwBtnLayout;
    private LinkWebView mFloatWebView;
    private EditText mEditText;

    private TextView mRedPointView;
    private ImageButton mDownloadBtn;
    private ImageButton mMusicBtn;
    private ShowMainTitleBarListener mListener;

    /**
     * Starts in main mode; setCurrentShowView is the only place that changes it.
     */
    private int mCurrentWebView = fMainWebView;
    /**
     * -1 means no height has been reported yet; the first frame-height event sets it and later
     * ones leave it unchanged.
     */
    private int mFloatHeight = -1;
    /**
     * Id of the pending parseRemoteUrl request, or -1 when none; volatile because
     * onParseRemoteResponse reads it before posting to the UI thread, while close clears it.
     */
    private volatile int mCurCallbackId = -1;
    private Activity activity;

    public DiscoverLayoutView(Context context, AttributeSet attrs){
        super(context, attrs);

        // Inflate the layout for this view
        LayoutInflater.from(context).inflate(R.layout.layout_discoverview,this);
        mTitleLayout = findViewById(R.id.discover_title_layout);
        mEditText = findViewById(R.id.discover_editText);
        mMainWebView = findViewById(R.id.discover_main_web);
        mDiscoverWebView = findViewById(R.id.discover_web_browse);
        mFloatWebView = findViewById(R.id.discover_float_wbbrowse);

        mRedPointView = findViewById(R.id.discover_red_point);
        mDownloadBtn = findViewById(R.id.discover_download_btn);
        mMusicBtn = findViewById(R.id.discover_music_btn);
        mDwBtnLayout =findViewById(R.id.discover_extral_dwbtn);
        // Applies the initial main mode before any listener is attached; this also hides the float
        // panel.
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
            public void onClick(View v) {
                onMusicBtnClick();
            }
        });
        // Go or Done loads the typed text as-is into the browser page, hides the keyboard and logs
        // the text as an analytics event; other actions return false so default handling
        // continues.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int key, KeyEvent keyEvent) {
                if(EditorInfo.IME_ACTION_GO == key || EditorInfo.IME_ACTION_DONE == key){
                    mDiscoverWebView.loadUrl(mEditText.getText().toString());
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("url", mEditText.getText().toString());
                    MobclickAgent.onEvent(getContext(), "discover_web_key", map);

                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.discover_refresh_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshBtnClick();
            }
        });
        findViewById(R.id.discover_home_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeBtnClick();
            }
        });
        // The float panel gets a transparent background drawn at alpha 20 of 255, so the page
        // beneath stays visible.
        mFloatWebView.setBackgroundColor(getResources().getColor(R.color.transparency));
        mFloatWebView.getBackground().setAlpha(20);
    }
    /**
     * Sizes and places the float panel from a reported height: 0 means full view height less 110
     * with no vertical shift, 1 means zero height, and any other value is multiplied by 2.78. The
     * top is set to view height minus height plus yOffset, which is -70 on views up to 1700 px
     * tall and 50 otherwise. Example: height 100 on a 1600 px view gives 278 px, placed at y
     * 1600-278-70 = 1252.
     */
    private void showFloatWebView(int height){
        int mHeight = getHeight();
        //Screen adaptation
        int yOffset = (mHeight<=1700)?-70:50;
        int offset = 0;
        if(height == 0){
            height = getHeight();
            yOffset = 0;
            offset = 110;
        }else if(height == 1){
            height = 0;
        }else{
            height = (int)(height*2.78);
        }

        ViewGroup.LayoutParams params = mFloatWebView.getLayoutParams();
        params.height = height-offset;
        mFloatWebView.setLayoutParams(params);
        mFloatWebView.setY(mHeight - height + yOffset);
    }

    boolean isFlowWebViewVisible() {
        if(mFloatWebView.getVisibility() == VISIBLE){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Always hides the float panel first, so changing mode closes any open quick-download panel.
     * Main mode also hides the title row and button and asks the listener to show the main title
     * bar; browse mode asks it to hide.
     */
    private void setCurrentShowView(int view)
    {
        mCurrentWebView = view;
        mFloatWebView.setVisibility(GONE);
        switch (view){
            case fMainWebView: {
                mDiscoverWebView.setVisibility(GONE);
                mTitleLayout.setVisibility(GONE);
                mDwBtnLayout.setVisibility(GONE);
                mMainWebView.setVisibility(VISIBLE);
                notifyMainTitleBarVisible(true);
                break;
            }
            case fDiscoverWebView: {
                // Places the quick-download button 200 px from the right and 300 px from the
                // bottom of this view's current size.
                mDwBtnLayout.setX(getWidth()-200);
                mDwBtnLayout.setY(getHeight()-300);
                mMainWebView.setVisibility(GONE);
                // Playlist pages never get the button; other pages get it only when isTheUrlIsMain
                // accepts the URL.
                if(isPlayList(mDiscoverWebView.currentUrl())){
                    mDwBtnLayout.setVisibility(GONE);
                }else{
                    mDwBtnLayout.setVisibility(isTheUrlIsMain(mDiscoverWebView.currentUrl()) ? VISIBLE : GONE);
                }
                mDiscoverWebView.setVisibility(VISIBLE);
                mTitleLayout.setVisibility(VISIBLE);
                notifyMainTitleBarVisible(false);
                break;
            }
            default: break;
        }
    }
    public void showDownloadingBtnState(boolean showRedPoint)
    {
        mRedPointView.setVisibility(showRedPoint?(VISIBLE):(GONE));
    }
    /**
     * Must run before the other calls that touch the web views. It stores the activity and
     * initialises all three views with this view as listener. It then loads the main and float
     * pages and asks the float page for version info.
     */
    public void initWebViewSettings(Activity activity)
    {
        this.activity = activity;
        mMainWebView.init(activity);
        mDiscoverWebView.init(activity);
        mFloatWebView.init();
        mDiscoverWebView.setEnableLeftRightMove(true);
        mDiscoverWebView.setUrlListener(this);
        mFloatWebView.setListener(this);
        mMainWebView.setListener(this);

        mMainWebView.loadUrl(makeEntireUrl(R.string.discover_url));
        mFloatWebView.loadUrl(makeEntireUrl(R.string.discover_download_url));
        mFloatWebView.callJs("window.versionInfo(true)");
    }
    /**
     * The resource string serves as a format string, taking the home URL and the version string as
     * its first and second arguments.
     */
    public String makeEntireUrl(int urlResId)
    {
        return String.format(getResources().getString(urlResId)
                , getResources().getString(R.string.hoem_url)
                , getResources().getString(R.string.version_str) );
    }
    /**
     * Strips one trailing slash, then accepts the URL when more than four characters follow its
     * last dot. Example: host.com/watch leaves com/watch, nine characters, so true; host.com
     * leaves com, so false. A URL with no dot is false, and so is an empty one.
     */
    private boolean isTheUrlIsMain(String url)
    {
        boolean isMain = false;
        if (url.isEmpty())
            return false;
        if(url.substring(url.length()-1).equals("/")){
            url = url.substring(0, url.length()-1);
        }
        int pos = url.lastIndexOf('.');
        if (pos == -1) {
            isMain = false;
        }
        else if (url.length() - pos > 5) {
            isMain = true;
        }
        else {
            isMain = false;
        }
        return isMain;
    }
    private void onRefreshBtnClick()
    {
        mDiscoverWebView.reload();
    }
    /**
     * Returns to main mode, clears the browser page, tells the float page to close and asks it for
     * fresh version info.
     */
    private void onHomeBtnClick()
    {
        setCurrentShowView(fMainWebView);
        mDiscoverWebView.loadUrl("");
        mFloatWebView.callJs("window.downloadClose()");
        mFloatWebView.callJs("window.versionInfo(true)");
    }
    private void onDownloadBtnClick() {
        MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
    }
    private void onMusicBtnClick()
    {
        MainActivity.Instance().showMusicPlayer();
    }
    /**
     * Opens the float panel in place of the button and passes the browser page's URL to the page's
     * quickDownload.finder.
     */
    private void onExtranDwBtnClick()
    {
        mFloatWebView.setVisibility(VISIBLE);
        mDwBtnLayout.setVisibility(GONE);
        mFloatWebView.callJs("window.versionInfo(true)");

        // escape the page url so it stays inside the JS string literal
        String currentUrl = mDiscoverWebView.currentUrl();
        if (currentUrl != null) {
            // Backslashes are doubled before quotes are escaped; in the other order the backslash
            // added before a quote would itself be doubled, leaving the quote unescaped. Example:
            // a'b becomes a\'b.
            currentUrl = currentUrl.replace("\\", "\\\\").replace("'", "\\'");
        }
        mFloatWebView.callJs("window.quickDownload.finder(\'" + currentUrl +"\')");

        HashMap<String,String> map = new HashMap<>();
        // The analytics event records the raw, unescaped URL.
        map.put("quickDownload",mDiscoverWebView.currentUrl());
        MobclickAgent.onEvent(getContext(),"float_discover_key",map);
    }
    @Override
    public void onWebJsNotify(final String event, String value, LinkWebView webview) {
        // In each branch the JSON payload is read before anything changes, so a malformed payload
        // or a missing key ends the call with no effect.
        try {
            if (0 == event.compareTo("openBrowser")) {
                JSONObject json = new JSONObject(value);
                String link = json.getString("link");
                mEditText.setText(link);
                setCurrentShowView(fDiscoverWebView);
                mDiscoverWebView.loadUrl(link);
                HashMap<String,String> map = new HashMap<>();
                map.put("url",link);
                MobclickAgent.onEvent(getContext(),"url_click",map);
            }
            else if (0 == event.compareTo("keyword")) {
                JSONObject json = new JSONObject(value);
                String keyword = json.getString("keyword");
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("keyword",keyword);
                MobclickAgent.onEvent(getContext(), "search_word",hashMap);
            }
            else if (0 == event.compareTo("close")){
                // Clearing the callback id makes onParseRemoteResponse drop any parse reply still
                // in flight.
                mCurCallbackId = -1;
                mFloatWebView.clearHistory();
                mFloatWebView.setVisibility(GONE);
                // After closing, the button returns only in browse mode and only for non-playlist
                // pages; isTheUrlIsMain is not consulted here.
                if(mCurrentWebView == fDiscoverWebView){
                    if(isPlayList(mDiscoverWebView.currentUrl())){
                        mDwBtnLayout.setVisibility(GONE);
                    }else{
                        mDwBtnLayout.setVisibility(VISIBLE);
                    }
                }else{
                    mDwBtnLayout.setVisibility(GONE);
                }
            }
            else if (0 == event.compareTo("frame-height")) {
                JSONObject json = new JSONObject(value);
                final int height = json.getInt("height");
                if(mFloatHeight == -1){
                    mFloatHeight = height;
                }
                mDwBtnLayout.setVisibility(GONE);
            }
            else if (0 == event.compareTo("to-resource")) {
                mMainWebView.callJs("window.toResource()");
                MainActivity.Instance().switchToDisvcoverView();

            }
            else if (0 == event.compareTo("to-buy")) {
                JSONObject json = new JSONObject(value);
                String link = json.getString("to");
                MidLayoutView.Instance().loadMeUrl(link);
                MainActivity.Instance().switchToMeView();
            }
            else if (0 == event.compareTo("detail-url")) {
                JSONObject json = new JSONObject(value);
                String url = json.getString("url");
                // Registers as the parse listener and records the returned id, so only the reply
                // to this latest request is delivered and any earlier pending reply is ignored.
                LinkMobileUtil.get().setListener(this);
                mCurCallbackId = LinkMobileUtil.get().parseRemoteUrl(url);
            }
        } catch (JSONException e) {
            // malformed payload is ignored
        }
    }
    /**
     * True when the text after the last slash starts with playlist, e.g. .../playlist?list=x;
     * null, empty or slash-free input gives false.
     */
    public boolean isPlayList(String urlStr){
        if(!TextUtils.isEmpty(urlStr) && (urlStr.lastIndexOf("/") != -1)){
            String tmp = urlStr.substring(urlStr.lastIndexOf("/")+1);
            L.e("isPlayList",tmp);
            if(tmp.startsWith("playlist")) {
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    @Override
    public void onWebLoadUrlChanged(String url) {
        mEditText.setText(url);
        if (mDiscoverWebView.getVisibility() == VISIBLE){
            if(isPlayList(url)){
                mDwBtnLayout.setVisibility(GONE);
            }else{
                mDwBtnLayout.setVisibility(isTheUrlIsMain(url) ? VISIBLE : GONE);
            }
        }
    }
    public void setLocalStorage(final String key, final String value)
    {
        // Writes the same key and value into the localStorage of all three pages.
        mMainWebView.setLocalStorage(key, value);
        mFloatWebView.setLocalStorage(key, value);
        mDiscoverWebView.setLocalStorage(key, value);
    }
    private void notifyMainTitleBarVisible(boolean show)
    {
        if (mListener!=null) {
            mListener.onShowTitileBar(show);
        }
    }
    public void notifyListener()
    {
        // Re-sends the current mode to the title bar listener: shown in main mode, hidden in
        // browse mode.
        notifyMainTitleBarVisible(fMainWebView == mCurrentWebView);
    }
    public boolean showTitlebar(boolean show){
        // Toggles this view's own title row only in browse mode; it returns false in main mode so
        // the caller handles it instead.
        if(fDiscoverWebView == mCurrentWebView){
            mTitleLayout.setVisibility(show?VISIBLE:GONE);
            return true;
        }else{
            return false;
        }
    }
    public void setListener(ShowMainTitleBarListener l)
    {
        mListener = l;
    }
    public void setDownloadJsNotifyListener(LinkWebView.JsNotifyListener l){
        // Passes l to the setListener of all three web views, the same calls initWebViewSettings
        // makes with this view as argument.
        mFloatWebView.setListener(l);
        mDiscoverWebView.setListener(l);
        mMainWebView.setListener(l);
    }
    public boolean backPressed()
    {
        if (mCurrentWebView == fMainWebView) {
            return mMainWebView.backPressed();
        }
        else {
            if (isFlowWebViewVisible()) {
                String url = makeEntireUrl(R.string.discover_download_url);
                if (mFloatWebView.canGoBack()) {
                    mFloatWebView.loadUrl(url);
                }
                mFloatWebView.setVisibility(GONE);
                return true;
            }
            return mDiscoverWebView.backPressed();
        }
    }
    @Override
    public void onDownloadingItemChanged(final int _num) {
        post(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; Locale.ROOT keeps %d in ASCII digits whatever the
                // device locale, so the JS call stays parseable.
                mMainWebView.callJs(String.format(Locale.ROOT, "window.downloadNew(%d)",_num));
            }
        });

    }
    @Override
    public void onParseRemoteResponse(final int callbackId, final int httpCode, final String response) {
        // Replies whose id is not the latest request are dropped here, before anything is posted.
        if (mCurCallbackId != callbackId)
        {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (mCurCallbackId != callbackId) {
                    return; // the panel was closed while the reply was on its way
                }
                // too many requests: open the response in the browser view
                if (httpCode == 429) {
                    // The response body itself is passed to loadUrl, and the float panel is hidden
                    // first.
                    mFloatWebView.setVisibility(GONE);
                    setCurrentShowView(fDiscoverWebView);
                    mDiscoverWebView.loadUrl(response);
                    return;
                }

                // A response that is null or not valid JSON produces no JS call.
                String literal = toJsLiteral(response);
                if (literal == null)
                {
                    return;
                }
                // The result goes to the page that is showing: the main page in main mode,
                // otherwise the float panel.
                if (mCurrentWebView != fDiscoverWebView)
                {
                    mMainWebView.callJs("window.detailInfo.get(" + literal + ")");
                }
                else
                {
                    mFloatWebView.callJs("window.detailInfo.get(" + literal + ")");
                }
            }
        });
    }

    /**
     * Turns the response into JavaScript source. A parsed JSON string is re-quoted with
     * JSONObject.quote, other JSON values use their text form, and null or a parse error gives
     * null. Example: 42 returns 42, and an object response returns its JSON object text.
     */
    private static String toJsLiteral(String response) {
        if (response == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(response).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public void mainAndFloatViewCallJs(String event){
        // Sends the call to the float panel in browse mode and to the main page otherwise, the
        // same split onParseRemoteResponse uses.
        if(mCurrentWebView == fDiscoverWebView){
            mFloatWebView.callJs(event);
        }else{
            mMainWebView.callJs(event);
        }
    }
}
