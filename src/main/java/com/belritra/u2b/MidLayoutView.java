/*
 * Hosts three stacked panels inflated from one layout (a web view for the "me" page, a discover
 * panel and a library panel) and shows or hides them from a bit mask with one flag per panel.
 * String-keyed notifications from the web page arrive in onWebJsNotify, which routes them to the
 * other panels, the main activity or the ad manager. State goes back into the page through
 * JavaScript calls and local storage. loadWebUrl hands the activity to the web view and registers
 * this object as its listener, and initLibrary links the library's downloading adapter and the
 * discover panel to each other.
 */
package com.belritra.u2b;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belritra.ads.UnityAdsManage;
import com.belritra.upgrade.LocalFolderUpgrade;
import com.kcode.lib.log.L;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MidLayoutView  extends RelativeLayout implements LinkWebView.JsNotifyListener, LocalFolderUpgrade.UpdateLocationListener{

    private Activity activity;

    private LinkWebviewLayout mMeView;
    /**
     * Bit mask from the last switchShowView call; the constructor replaces this initial value with
     * the discover flag.
     */
    private int mCurrentView = fDownlaod_view;
    /**
     * Each flag is a distinct bit, so flags can be OR-ed; fDiscover_view | fLibrary_view is 6,
     * which makes both of those panels visible at once.
     */
    public static final int fDiscover_view = 1 << 1;
    public static final int fLibrary_view = 1 << 2;
    public static final int fDownlaod_view = 1 << 0;
    public static final int fMe_view = 1 << 3;
    private DiscoverLayoutView mDiscoverView;
    private LibraryLayoutView mLibraryView;
    /**
     * Counts back presses while the mask holds none of the three panel bits; every switchShowView
     * resets it to zero.
     */
    private int mBackPressedTimes = 0;

    /**
     * Set at the end of the constructor, so it refers to the most recently inflated instance.
     */
    private static MidLayoutView MidLayoutViewInstance;

    public static MidLayoutView Instance(){
        return MidLayoutViewInstance;
    }

    public MidLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_midview, this);
        mMeView = findViewById(R.id.mid_meWebView);
        mDiscoverView = findViewById(R.id.mid_discover_vew);
        mLibraryView = findViewById(R.id.mid_library_vew);
        // Runs only after all three child views are looked up, because switchShowView touches each
        // of them.
        switchShowView(fDiscover_view);

        MidLayoutViewInstance = this;
    }

    public void loadMeUrl(String url){
        mMeView.loadUrl(url);
    }


    public void initLibrary() {
        mLibraryView.init();
        mDiscoverView.setDownloadJsNotifyListener(this);
        LocalFolderUpgrade.Instance().setListener(this);
        mDiscoverView.setDownloadJsNotifyListener(mLibraryView.getDownloadingAdapter());
        mDiscoverView.setDownloadJsNotifyListener(this);

        // The library's downloading adapter reports its items to the discover panel.
        mLibraryView.getDownloadingAdapter().setDownloadItemListener(mDiscoverView);

        // The folder location reaches the page in two ways: as an argument string the web view
        // keeps for when a page finishes loading, and as an immediate local storage write.
        try {
            JSONObject notifyParam = new JSONObject();
            notifyParam.put("location", DataBaseManager.Instance(null).getCurlocation());
            // Argument list with the key and the value each wrapped in single quotes (an apostrophe
            // in the value escaped). For a location "Music" the result is 'folder-location','{"location":"Music"}'.
            mMeView.setPageFinishedLocalStorage("'" + "folder-location" + "'," + "'" + notifyParam.toString().replace("'", "\\'") + "'");
            // Stores the unescaped JSON right away under the same key.
            mMeView.setLocalStorage("folder-location", notifyParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void showDownloadingBtnState(boolean showPoint){
        mDiscoverView.showDownloadingBtnState(showPoint);
    }

    public void reloadMeView(){
        mMeView.loadUrl(makeEntireUrl(R.string.me_url));
    }

    /**
     * Each panel is visible exactly when its bit is set, so 0 hides all three; for fMe_view (8)
     * only the web view shows and it receives window.aboutVersion with the version name and the
     * update-time string.
     */
    public void switchShowView(int showView){
        mBackPressedTimes = 0;
        mCurrentView = showView;
        mMeView.setVisibility((showView & fMe_view) == 0 ? GONE : VISIBLE);
        mDiscoverView.setVisibility((showView & fDiscover_view) == 0 ? GONE : VISIBLE);
        mLibraryView.setVisibility((showView & fLibrary_view) == 0 ? GONE : VISIBLE);
        if((showView & fDiscover_view) != 0) mDiscoverView.notifyListener();
        if((showView & fMe_view) != 0) {
            mMeView.callJs(String.format("window.aboutVersion('%s', '%s')", LocalFolderUpgrade.Instance().versionName(getContext()), getContext().getString(R.string.updatetime)));
        }
    }

    public void refreshStatus() {
        if (mLibraryView != null)
            mLibraryView.refreshStatus();
    }

    public void onLastMusicDelete(){
        if(mLibraryView != null) mLibraryView.onLastMusicDelete();
    }

    /**
     * Only the discover panel owns a title bar, so any other mask returns false without changing
     * anything.
     */
    public boolean showTitlebar(boolean show){
        if((mCurrentView & fDiscover_view) != 0) return mDiscoverView.showTitlebar(show);
        return false;
    }

    public void nofityDownLoad(String url){
        if(mLibraryView != null) mLibraryView.getDownloadingAdapter().download(url, false);
    }

    public void nofityMultiDownLoad(String multiLink){
        if(mLibraryView != null) mLibraryView.getDownloadingAdapter().batchDownload(multiLink);
    }

    public void notifyMusic(){
        if(mLibraryView != null) mLibraryView.notifyMusic();
    }



    public void nofityDownLoadNum(int num){
        if(mDiscoverView != null) mDiscoverView.onDownloadingItemChanged(num);
    }

    public void loadWebUrl(Activity activity){
        this.activity = activity;
        mMeView.init(activity);
        mMeView.setListener(this);
        mMeView.setPageFinishedLoadJs("window.checkUpdate()");
        mMeView.loadUrl(makeEntireUrl(R.string.me_url));
        mDiscoverView.initWebViewSettings(activity);
    }

    /**
     * The resource string is a format pattern filled with two arguments: the home URL resource,
     * then the version string resource.
     */
    public String makeEntireUrl(int urlResId){
        return String.format(getResources().getString(urlResId),
                getResources().getString(R.string.hoem_url),
                getResources().getString(R.string.version_str)
        );
    }

    @Override
    public void onWebJsNotify(String key, String json, LinkWebView webView){
        // Keys are matched in this order and any key not listed is ignored; the payload json is
        // parsed only by the branches that need it.
        if(key.compareTo("logout-reload") == 0){
            mMeView.loadUrl(makeEntireUrl(R.string.me_url));
        }else if(key.compareTo("login-reload") == 0){
            mMeView.loadUrl(makeEntireUrl(R.string.me_url));
        }else if(key.compareTo("package-info") == 0){
            mDiscoverView.setLocalStorage("belritra-download-package", json);
        }else if(key.compareTo("progress-update") == 0){
            L.e("onWebJsNotify-progress-update", key + "-->"  + json);
            // Progress is written to both panels' local storage before the integer is pushed to
            // the page; Locale.ROOT keeps the number in ASCII digits.
            mDiscoverView.setLocalStorage(key, json);
            mMeView.setLocalStorage(key, json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                int progress = jsonObject.getInt("progress");
                mMeView.callJs(String.format(Locale.ROOT, "window.progress(%d)", progress));
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }else if(key.compareTo("mail-to") == 0){
            try {
                JSONObject jsonObject = new JSONObject(json);
                String url = jsonObject.getString("link");
                MainActivity.Instance().sendMail(url);
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }else if(key.compareTo("check-update") == 0){
            L.e("jsonVal", json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String url = jsonObject.getString("link");
                MainActivity.Instance().checkUpdate(url);
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }else if(key.compareTo("frame-pop") == 0){
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject.getInt("frame");
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }else if(key.compareTo("user-reload") == 0){
            try {
                JSONObject jsonObject = new JSONObject(json);
                String id = jsonObject.getString("id");
                // JSONObject.quote escapes the id into a quoted string literal, so quotes or
                // backslashes in it cannot break the script.
                mMeView.callJs("window.userReload(" + JSONObject.quote(id) + ")");
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }else if(key.compareTo("change-location") == 0){
            LocalFolderUpgrade.Instance().setlectNewLocation();
        }else if(key.compareTo("to-discover") == 0){
            // Switches the main screen to discover and reloads the me page.
            MainActivity.Instance().switchToDisvcoverView();
            mMeView.loadUrl(makeEntireUrl(R.string.me_url));
        }else if(key.compareTo("to-library") == 0){
            MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
        }else if(key.compareTo("to-listen") == 0){
            MainActivity.Instance().showMusicPlayer();
        }else if(key.compareTo("to-help") == 0){
            mMeView.callJs("window.toHelp()");
            MainActivity.Instance().switchToMeView();
        }else if(key.compareTo("to-resource") == 0){
            // Handled by the discover panel itself, with the same key, payload and source web
            // view.
            mDiscoverView.onWebJsNotify(key, json, webView);
        }else if(key.compareTo("download-ads") == 0){
            UnityAdsManage.Instance().displayRewardedVideoAd();
        }else if(key.compareTo("user-progress-num") == 0){
            L.e("onWebJsNotify-user-progress-update", key + "-->"  + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                mMeView.callJs(String.format(Locale.ROOT, "window.totalProgress(%d)", jsonObject.getInt("num")));
            }catch (JSONException e) {
                // malformed payload is ignored
            }
        }
    }

    public void setDiscoverViewListener(DiscoverLayoutView.ShowMainTitleBarListener titleBarListener){
        mDiscoverView.setListener(titleBarListener);
    }

    /**
     * The first panel bit set in the order discover, me, library decides the result. The counter
     * is used only when none of these bits is set: the first press returns true and later ones
     * return false until the next view switch.
     */
    public boolean onBackPressed(){
        if((mCurrentView & fDiscover_view) != 0) return mDiscoverView.backPressed();
        if((mCurrentView & fMe_view) != 0) return mMeView.backPressed();
        if((mCurrentView & fLibrary_view) != 0) return mLibraryView.backPressed();
        return ++mBackPressedTimes <= 1 ? true : false;
    }

    @Override
    public void onResetLocation(String folder) {
        // The folder name is quoted as a script string literal before being passed to
        // window.folderSet.
        mMeView.callJs(String.format("window.folderSet(%s)", JSONObject.quote(folder)));
    }

    public void onUnityAdsShowCompleted(){
        // Notifies both web views in the discover panel that the rewarded ad finished.
        mDiscoverView.mainAndFloatViewCallJs("window.downloadAds()");
    }
}
