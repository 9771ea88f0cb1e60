/*
 * Hosts a DiscoverLayoutView2 that loads the URL passed in the EXTRA_URL intent extra and receives
 * JavaScript events from its web views, acting on each event by name. Events either write values
 * into the pages' localStorage, call into MainActivity, open the music player or request a
 * rewarded video. When the video finishes, the pages are told through window.downloadAds(). A
 * download-ads event points the ad manager's listener at this activity, so onDestroy hands that
 * listener back to MainActivity.
 */
package com.belritra.u2b;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.belritra.ads.UnityAdsManage;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.upgrade.LocalFolderUpgrade;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverActivity extends AppCompatActivity implements LinkWebView.JsNotifyListener, UnityAdsManage.onUnityAdsListener{
    private DiscoverLayoutView2 mDiscoverView;
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        mDiscoverView = findViewById(R.id.discover_vew);
        mDiscoverView.initWebViewSettings(this);

        // The URL comes only from the launching intent; if the extra is absent, null is what
        // reaches loadUrl.
        url = getIntent().getStringExtra("EXTRA_URL");
        mDiscoverView.setDownloadJsNotifyListener(this);
        mDiscoverView.loadUrl(url);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is always consumed here: when the view reports it could not go back itself, the
        // activity closes instead of passing the key on.
        if(!mDiscoverView.backPressed()){
            finish();
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDiscoverView.destory();
        // Gives the ad manager's listener back to MainActivity, since a download-ads event may
        // have pointed it at this activity, which is now going away.
        UnityAdsManage.Instance().setListener(MainActivity.Instance());
    }
    @Override
    public void onUnityAdsShowCompleted() {
        // Runs after a rewarded video requested by download-ads finishes; the view picks which
        // page receives the call.
        mDiscoverView.mainAndFloatViewCallJs("window.downloadAds()");
    }
    @Override
    public void onWebJsNotify(final String event, String value, LinkWebView webview) {
        // Events are matched by exact string; names not listed here, and those marked do nothing,
        // are ignored.
        if(0 == event.compareTo("logout-reload") || 0 == event.compareTo("login-reload")) {
            // do nothing
        }
        else if (0 == event.compareTo("package-info")) {
            // The package payload is stored under a fixed localStorage key rather than under the
            // event name, unlike progress-update below.
            mDiscoverView.setLocalStorage("belritra-download-package", value);
        }
        else if (0 == event.compareTo("progress-update")) {
            mDiscoverView.setLocalStorage(event, value);
        }
        else if (0 == event.compareTo("mail-to")) {
            JSONObject json = null;
            try {
                // The payload must be a JSON object with a string link; otherwise the
                // JSONException is swallowed and nothing is sent.
                json = new JSONObject(value);
                String link = json.getString("link");
                MainActivity.Instance().sendMail(link);
            } catch (JSONException e) {
                // malformed payload is ignored
            }
        }
        else if (0 == event.compareTo("check-update")) {
            JSONObject json = null;
            try {
                json = new JSONObject(value);
                String link = json.getString("link");
                MainActivity.Instance().checkUpdate(link);
            } catch (JSONException e) {
                // malformed payload is ignored
            }
        }
        else if (0 == event.compareTo("frame-pop")) {
            JSONObject json = null;
            try {
                json = new JSONObject(value);
                int frameHeight = json.getInt("frame");

            } catch (JSONException e) {
                // malformed payload is ignored
            }
        }
        else if (0 == event.compareTo("user-reload"))
        {
            // do nothing
        }
        else if (0 == event.compareTo("change-location"))
        {
            LocalFolderUpgrade.Instance().setlectNewLocation();
        }
        else if (0 == event.compareTo("to-discover"))
        {
            // do nothing
        }
        else if (0 == event.compareTo("to-library"))
        {
            MainActivity.Instance().switchToLibraryViewItem(LibraryLayoutView.LIBARY_DOWNLOADING);
        }
        else if (0 == event.compareTo("to-listen")) {
            Intent musicListIntent = new Intent(this, PlayerActivity.class);
            startActivity(musicListIntent);
        }
        else if (0 == event.compareTo("to-help")) {
            // do nothing
        }
        else if (0 == event.compareTo("to-resource")) {
            mDiscoverView.onWebJsNotify(event, value, webview);
        }
        else if (0 == event.compareTo("download-ads")) {
            // The listener is set before the ad is shown so that the completion callback reaches
            // this activity.
            UnityAdsManage.Instance().setListener(this);
            UnityAdsManage.Instance().displayRewardedVideoAd();
        }
        else if (0 == event.compareTo("user-progress-num")) {
            // do nothing
        }
    }
}
