/*
 * Runs the app's main screen: a title bar, a middle view that switches between discover, library
 * and me panes, and a bottom navigation bar that drives the switch. Startup is a chain of steps:
 * onCreate asks for storage permission, that grant asks for phone state, and the phone state grant
 * binds the player service and sets up the library. A static reference set in onCreate lets other
 * classes reach the activity through Instance() to open folders, play media, show snackbars or
 * change panes. Screen on and off broadcasts bring up the lock screen while the player is playing.
 * Bus events with numeric codes pass download and playlist changes on to the middle view.
 */
package com.belritra.u2b;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belritra.ads.UnityAdsManage;
import com.belritra.filemanager.folders.FolderActivity;
import com.belritra.linkutil.LinkMobileUtil;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.PlayerActivity;
import com.belritra.u2b.music.lock.LockActivity;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.update.CustomsUpdateActivity;
import com.belritra.u2b.video.VideoPlayerDemoActivity;
import com.belritra.upgrade.LocalFolderUpgrade;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.kcode.lib.UpdateWrapper;
import com.kcode.lib.bean.VersionModel;
import com.kcode.lib.event.EventBase;
import com.kcode.lib.event.EventBusManager;
import com.kcode.lib.log.L;
import com.kcode.lib.net.CheckUpdateTask;
import com.kcode.lib.utils.NetWorkUtils;
import com.kcode.lib.utils.PackageUtils;
import com.kcode.lib.utils.file.CustomFileObserver;
import com.kcode.lib.utils.permission.PermissionUtils;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DiscoverLayoutView.ShowMainTitleBarListener,
        DataBaseManager.PlaylistListener, UnityAdsManage.onUnityAdsListener, PermissionUtils.PermissionGrant{

    /**
     * Set in onCreate and not cleared in onDestroy, so Instance() returns null before the first
     * onCreate and after that keeps the most recently created activity.
     */
    private static MainActivity sMainActity;

    private MtitlebarLayout mTitleBar;
    private MidLayoutView mMidView;

    private LinkWebChromeClient mWebClient;
    private LinkWebViewClient mLinkWebViewClient;
    private RelativeLayout mRlSplash;

    /**
     * -1 means enterFullScreen has not saved any flags yet; exitFullScreen restores the saved
     * flags when they exist and otherwise applies its own layout flags.
     */
    private int mOldViewFlags = -1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };
    private static int REQUEST_PERMISSION_CODE = 1;
    /**
     * A non-null connection means a bind has already been requested; bindService uses this to
     * avoid binding twice.
     */
    private ServiceConnection mConnection;
    private boolean mIsPlayserviceConnected = false;
    private KeyguardManager mKeyguardManager = null;
    /**
     * Taken from the keyguard service when the screen turns on, and only when the keyguard is not
     * secure.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private CustomFileObserver fileObserver;
    private Intent mPlayerIntent;
    private String cacheUrl ="";
    private BottomNavigationView mNavigation;

    /**
     * Sets the library title and icon, shows the library pane and selects its music item. It does
     * not touch the bottom bar selection, so callers set that themselves.
     */
    private void siwtchToLibraryView() {
        mTitleBar.setShowText(R.string.title_library);
        mTitleBar.setMainImage(R.drawable.ic_library_black_24dp);
        mMidView.switchShowView(MidLayoutView.fLibrary_view);
        LibraryLayoutView.Instance().switchToViewItem(LibraryLayoutView.LIBRARY_MUSIC);
    }

    public void switchToLibraryViewItem(int item) {
        // Index 1 is the library entry in the bottom menu. Selecting it also runs the item
        // selected listener, whose library case switches panes and shows the title bar.
        mNavigation.setSelectedItemId(mNavigation.getMenu().getItem(1).getItemId());
        siwtchToLibraryView();
        // Overrides the default music item chosen by siwtchToLibraryView.
        LibraryLayoutView.Instance().switchToViewItem(item);
    }

    /**
     * Shows the bar again, which showHeaderAndBottom(false) may have hidden, and highlights entry
     * 0 so the bar matches the pane.
     */
    public void switchToDisvcoverView() {
        mMidView.switchShowView(MidLayoutView.fDiscover_view);
        onShowTitileBar(true);
        mNavigation.setSelectedItemId(mNavigation.getMenu().getItem(0).getItemId());
        mNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps as the discover switch, using menu entry 2 and the me pane.
     */
    public void switchToMeView() {
        mMidView.switchShowView(MidLayoutView.fMe_view);
        onShowTitileBar(true);
        mNavigation.setSelectedItemId(mNavigation.getMenu().getItem(2).getItemId());
        mNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Returning true marks the tapped item as selected in the bar; an unknown id returns false and
     * leaves the selection as it was. Discover sets the title text and icon and logs an analytics
     * event. Library also forces the title bar visible. Me only shows the title bar and keeps the
     * current text and icon.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_discover:
                    mTitleBar.setShowText(R.string.title_discover);
                    mTitleBar.setMainImage(R.drawable.ic_discover_black_24dp);
                    mMidView.switchShowView(MidLayoutView.fDiscover_view);
                    MobclickAgent.onEvent(getApplicationContext(), "discover_key");
                    return true;
                case R.id.navigation_library:
                    siwtchToLibraryView();
                    mTitleBar.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_me:
                    mMidView.switchShowView(MidLayoutView.fMe_view);
                    onShowTitileBar(true);
                    return true;
            }
            return false;
        }
    };

    /**
     * Passes the same flag to the title bar and the middle view so both download indicators agree.
     */
    public void showDownloadingBtnState(boolean show) {
        mTitleBar.showDownloadingBtnState(show);
        mMidView.showDownloadingBtnState(show);
    }

    /**
     * Views are looked up before the permission request starts, because the grant path later calls
     * mMidView. The splash layout covers the screen while the title bar stays hidden. The delayed
     * runnable hides the splash after 3000 ms whatever the permission outcome.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sMainActity = this;
        setContentView(R.layout.activity_main);
        mTitleBar =  findViewById(R.id.title_bar);
        mMidView = findViewById(R.id.mid_layout_vew);
        mRlSplash = findViewById(R.id.rl_welcome);
        mMidView.setDiscoverViewListener(this);
        mMidView.loadWebUrl(this);
        mNavigation = findViewById(R.id.navigation);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        mNavigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

        // Starts the permission chain; its results come back through onPermissionGranted.
        PermissionUtils.requestPermission(this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE,this);
        // The title bar starts hidden. The discover view can show it later through the
        // ShowMainTitleBarListener callback onShowTitileBar.
        onShowTitileBar(false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime, so the receiver
        // is registered here and unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter);
        // Registration is required for onMessageEvent to receive bus events; it is undone in
        // onDestroy.
        EventBusManager.register(this);

        // hide the splash screen after three seconds
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mRlSplash.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * The old database and old folders are upgraded and the save directory reset before the middle
     * view sets up its library, so that view starts after the migration steps. Ads are set up with
     * Instance(), which is this activity once onCreate has run. The downloader update check is
     * skipped when no network is reported.
     */
    private void initLibrary() {
        LocalFolderUpgrade.Instance().updateOldDatabaseToNew(this);
        LibraryFileItem.resetLocalSaveDir(this, getString(R.string.save_dir));
        LocalFolderUpgrade.Instance().updateOldVerFolderToNew(this);
        mMidView.initLibrary();
        UnityAdsManage.Instance().initUnityAds(Instance());
        UnityAdsManage.Instance().setListener(this);
        if(NetWorkUtils.getNetworkStatus(this)) {
            LinkMobileUtil.get().checkYoutubedlUpdate(LocalFolderUpgrade.Instance().getLocalDir());
        }
    }

    /**
     * Returns true only when the write storage permission is granted; any other result, including
     * denied, returns false.
     */
    public boolean isWriteSelfPermission() {
        int writePermission = ActivityCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * On screen on, the keyguard is switched off when it is not secure. On both screen on and
     * screen off, LockActivity starts only while the player exists and is playing. Comparing the
     * top activity with LockActivity stops a second lock screen from being stacked on the first.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                mKeyguardManager = (KeyguardManager)context.getSystemService(KEYGUARD_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && !mKeyguardManager.isKeyguardSecure()) {
                    mKeyguardLock = mKeyguardManager.newKeyguardLock("");
                    mKeyguardLock.disableKeyguard();
                }
                if(PlayerServicePlus.Instace() != null && PlayerServicePlus.Instace().isPlaying()) {
                    if(!PackageUtils.getTopAct(MainActivity.this).equals(LockActivity.class.getName())) {
                        startActivity(new Intent(MainActivity.this, LockActivity.class));
                    }
                }
            } else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                if(PlayerServicePlus.Instace() != null && PlayerServicePlus.Instace().isPlaying()) {
                    if(!PackageUtils.getTopAct(MainActivity.this).equals(LockActivity.class.getName())) {
                        startActivity(new Intent(MainActivity.this, LockActivity.class));
                    }
                }
            }
        }
    };

    /**
     * MAIN thread mode delivers events on the UI thread, so the middle view calls run there. Codes
     * 10005 and 10006 need String data and 10007 needs Integer data. A wrong data type, a null
     * mMidView or any other code leaves the event ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBase event) {
        switch (event.getCode()) {
            case 10003:
                if(mMidView != null) {
                    mMidView.refreshStatus();
                }
                break;
            case 10004:
                if(mMidView != null) {
                    mMidView.onLastMusicDelete();
                }
                break;
            case 10005:
                if(mMidView != null && event.getData() instanceof String) {
                    mMidView.nofityDownLoad((String) event.getData());
                }
                break;
            case 10006:
                if(mMidView != null && event.getData() instanceof String) {
                    mMidView.nofityMultiDownLoad((String) event.getData());
                }
                break;
            case 10007:
                if(mMidView != null && event.getData() instanceof Integer) {
                    mMidView.nofityDownLoadNum((Integer) event.getData());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unbinds only when bindService created a connection. Receiver and bus unregistration mirror
     * the registrations in onCreate, and super runs last.
     */
    protected void onDestroy() {
        if (mConnection != null) {
            unbindService(mConnection);
        }
        LinkMobileUtil.get().terminationAll();
        unregisterReceiver(mReceiver);
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onShowTitileBar(boolean show) {
        mTitleBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static MainActivity Instance() {
        return sMainActity;
    }

    /**
     * Cuts the path to its directory and keeps the trailing slash, for example
     * "/sdcard/Music/a.mp3" becomes "/sdcard/Music/". A path with no slash is passed on unchanged.
     */
    public void openFileFolder(String path) {
        int index = path.lastIndexOf('/');
        if(index != -1) {
            path = path.substring(0, index + 1);
        }
        Intent intent = new Intent(this, FolderActivity.class);
        intent.putExtra("directory", path);
        startActivity(intent);
    }

    /**
     * The uri is parsed as the SENDTO target. When no app handles the intent, the
     * ActivityNotFoundException is caught and only printed, so the user sees nothing.
     */
    public void sendMail(String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uri));
            intent.putExtra(Intent.EXTRA_SUBJECT, "support");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(intent);
        } catch(ActivityNotFoundException ex){
            ex.printStackTrace();
        }
    }

    /**
     * The extra keys "filepath" and "videoName" must match what VideoPlayerDemoActivity reads. The
     * analytics event is logged after the start request.
     */
    public void playVideoPath(String path, String name) {
        Intent intent = new Intent(this, VideoPlayerDemoActivity.class);
        intent.putExtra("filepath", path);
        intent.putExtra("videoName", name);
        startActivity(intent);
        MobclickAgent.onEvent(getApplicationContext(), "play_video_key");
    }

    /**
     * Does not play directly: the database adds the path and reports back through
     * onNewPlaylistItem, since this activity is passed as the listener.
     */
    public void playAudio(String path) {
        DataBaseManager.Instance(this).addToMusicPlaylist(path, this);
    }

    @Override
    public void onNewPlaylistItem(DataBaseManager.PlaylistItem item, boolean play) {
        // The id, file id, display name and path come from the playlist row; the cover drawable,
        // the empty string and 320 are fixed arguments.
        MusicContent.MusicItem musicItem = new MusicContent.MusicItem(item.mPlaylistId, item.mFileId,
                R.drawable.album_cover_death_cab, item.mShowname, "", 320, item.getAbsolutePath());
        // The play flag from the database is passed on to the player unchanged.
        PlayerServicePlus.Instace().addMusic(musicItem, play);
    }

    /**
     * Empty, so removals from the playlist do nothing in this activity.
     */
    @Override
    public void onRemovePlaylistItem(int id, boolean isFileId) {
    }

    public void showMusicPlayer() {
        startActivity(new Intent(this, PlayerActivity.class));
    }

    /**
     * Returns true only when an earlier call already made the connection and the service has
     * connected. The first call creates the connection, binds with BIND_AUTO_CREATE so the service
     * is created if it is not running, and returns false. onPermissionGranted ignores the result.
     */
    private boolean bindService() {
        boolean connected = false;
        if (mConnection != null) {
            if (mIsPlayserviceConnected == true) {
                connected = true;
            }
            return connected;
        }
        mConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mIsPlayserviceConnected = true;
            }
        };
        bindService(new Intent(this, PlayerServicePlus.class),
                mConnection, BIND_AUTO_CREATE);
        return connected;
    }

    /**
     * While the bottom bar is hidden, back is swallowed completely. Otherwise the middle view gets
     * the first chance to handle it, and if it does not, the task moves to the background instead
     * of the activity finishing.
     */
    public void onBackPressed() {
        if(mNavigation.getVisibility() == View.GONE) {
            return;
        }
        if(mMidView.onBackPressed()) {
            return;
        }
        moveTaskToBack(true);
    }

    /**
     * Changes only the bottom bar; the title bar is controlled separately through onShowTitileBar.
     */
    public void showHeaderAndBottom(boolean show) {
        mNavigation.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the check at once, with zero delay, and shows the result in CustomsUpdateActivity.
     */
    public void checkUpdate(String url) {
        checkUpdate(0, CustomsUpdateActivity.class, url);
    }

    /**
     * Toasts are turned off apart from the network error toast, and downloading in the background
     * is allowed. The callback passes hasNew and the static activity reference to
     * LocalFolderUpgrade, then logs the model's version name. The custom activity is set only when
     * one is given.
     */
    private void checkUpdate(long delayTime, Class<? extends FragmentActivity> customsActivity, String url) {
        UpdateWrapper.Builder builder = new UpdateWrapper.Builder(getApplicationContext()).setTime(delayTime)
                .setNotificationIcon(R.mipmap.ic_launcher_round)
                .setUrl(url)
                .setIsShowToast(false)
                .setIsShowNetworkErrorToast(true)
                .setIsShowBackgroundDownload(true)
                .setCallback(new CheckUpdateTask.Callback() {
                    @Override
                    public void callBack(VersionModel model, boolean hasNew) {
                        LocalFolderUpgrade.Instance().showLastUpdateMessage(hasNew, sMainActity);
                        L.d("MainActivity", "has new version:"+hasNew+";version info :"+model.getVersionName());
                    }
                });
        if (null != customsActivity) {
            builder.setCustomsActivity(customsActivity);
        }
        builder.build().start();
    }

    protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
        super.onPause();
	}

    /**
     * The flag set depends on the API level: from Jelly Bean it hides the status and navigation
     * bars with a stable layout, and below that only low profile and hidden navigation are used.
     * The current flags are saved in mOldViewFlags before they are replaced, so exitFullScreen can
     * restore them.
     */
    private void enterFullScreen() {
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat, sticky immersive mode keeps the bars hidden again after the user
                // swipes them into view.
                flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        } else {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        View v = this.getWindow().getDecorView();
        if(v != null) {
            mOldViewFlags = v.getSystemUiVisibility();
            v.setSystemUiVisibility(flags);
        }
    }

    /**
     * Saved flags are restored when enterFullScreen stored them. Without saved flags, Jelly Bean
     * and later get layout-only flags, while older versions get 0, which clears all flags.
     * mOldViewFlags is not reset after a restore.
     */
    public void exitFullScreen() {
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        View v = this.getWindow().getDecorView();
        if(v != null) {
            if(mOldViewFlags != -1) {
                v.setSystemUiVisibility(mOldViewFlags);
                return;
            }
            v.setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils reads the results and reports grants back through onPermissionGranted.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The storage permission is asked first and its grant starts the phone state request; only
        // the grant of the phone state request binds the player service and initialises the
        // library, and nothing else in this class starts either.
        if(requestCode == PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE) {
            PermissionUtils.requestPermission(MainActivity.this, PermissionUtils.CODE_READ_PHONE_STATE,this);
        } else if(requestCode == PermissionUtils.CODE_READ_PHONE_STATE) {
            bindService();
            initLibrary();
        }
    }

    /**
     * Returns true only when the permission named by key is not granted, meaning a request should
     * be shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean showRequestPermission(String key) {
        if(this.checkSelfPermission(key) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(this.checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * The message view and action view are reached by casting the snackbar's first child to
     * SnackbarContentLayout, an internal material layout, which is why RestrictedApi is
     * suppressed. The background colour, bottom margin, check icon and padding are applied before
     * the bar is shown.
     */
    @SuppressLint("RestrictedApi")
    public void showSnackbar(View view, final int code) {
        Snackbar bar = Snackbar.make(view, "File download completed.", Snackbar.LENGTH_LONG);
        ViewGroup contentLayout = (ViewGroup) bar.getView();
        SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) contentLayout.getChildAt(0);
        bar.getView().setBackgroundColor(getResources().getColor(R.color.color_80000000));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bar.getView().getLayoutParams();
        params.bottomMargin = (int) getResources().getDimension(R.dimen.dp54);
        bar.getView().setLayoutParams(params);
        snackbarContentLayout.getMessageView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snack_ok, 0, 0, 0);
        snackbarContentLayout.getMessageView().setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dp10));
        snackbarContentLayout.getActionView().setAllCaps(false);
        bar.setAction("View", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the music and video items open a library item; for any other code the
                // action just dismisses the bar.
                if (code == LibraryLayoutView.LIBRARY_MUSIC) {
                    switchToLibraryViewItem(LibraryLayoutView.LIBRARY_MUSIC);
                } else if (code == LibraryLayoutView.LIBRARY_VIDEO) {
                    switchToLibraryViewItem(LibraryLayoutView.LIBRARY_VIDEO);
                }
            }
        });
        // Both callbacks only call super, so showing or dismissing the bar has no extra effect.
        bar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }
            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });
        bar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        // Replaces the LENGTH_LONG passed to make with 3000 ms.
        bar.setDuration(3000);
        bar.show();
    }

    /**
     * Forwarded to the middle view only when it exists.
     */
    @Override
    public void onUnityAdsShowCompleted() {
        if(mMidView != null) {
            mMidView.onUnityAdsShowCompleted();
        }
    }
}
