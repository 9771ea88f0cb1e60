// Stand-in for com.kcode.lib.UpdateWrapper (kcode update library): fetches the version JSON at a
// URL, compares it with the app's versionCode and opens the given update screen when it is newer.
package com.kcode.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.FragmentActivity;

import com.kcode.lib.bean.VersionModel;
import com.kcode.lib.log.L;
import com.kcode.lib.net.CheckUpdateTask;
import com.kcode.lib.utils.ToastUtils;
import com.kcode.lib.utils.gson.GsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateWrapper {

    private final Builder mBuilder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UpdateWrapper(Builder builder) {
        mBuilder = builder;
    }

    /** After the builder's delay, fetches on a worker thread and reports on the main thread. */
    public void start() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        check();
                    }
                }, "check-update").start();
            }
        }, mBuilder.mTime);
    }

    private void check() {
        final VersionModel model;
        try {
            model = GsonUtils.jsonToObject(fetch(mBuilder.mUrl), VersionModel.class);
            if (model == null) {
                throw new IllegalStateException("empty version reply");
            }
        } catch (Exception e) {
            L.e("UpdateWrapper", "check failed: " + e);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBuilder.mIsShowNetworkErrorToast) {
                        ToastUtils.show(mBuilder.mContext, "Network error, please check your network");
                    }
                }
            });
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasNew = model.getVersionCode() > appVersionCode();
                if (hasNew && mBuilder.mCustomsActivity != null) {
                    Intent intent = new Intent(mBuilder.mContext, mBuilder.mCustomsActivity);
                    intent.putExtra("model", model);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mBuilder.mContext.startActivity(intent);
                }
                if (mBuilder.mCallback != null) {
                    mBuilder.mCallback.callBack(model, hasNew);
                }
            }
        });
    }

    private long appVersionCode() {
        try {
            Context context = mBuilder.mContext;
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    public static class Builder {
        private final Context mContext;
        private long mTime;
        private int mNotificationIcon;
        private String mUrl;
        private boolean mIsShowToast;
        private boolean mIsShowNetworkErrorToast;
        private boolean mIsShowBackgroundDownload;
        private CheckUpdateTask.Callback mCallback;
        private Class<? extends FragmentActivity> mCustomsActivity;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        /** Delay in milliseconds before the check starts. */
        public Builder setTime(long time) {
            mTime = time;
            return this;
        }

        public Builder setNotificationIcon(int notificationIcon) {
            mNotificationIcon = notificationIcon;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setIsShowToast(boolean isShowToast) {
            mIsShowToast = isShowToast;
            return this;
        }

        public Builder setIsShowNetworkErrorToast(boolean isShowNetworkErrorToast) {
            mIsShowNetworkErrorToast = isShowNetworkErrorToast;
            return this;
        }

        public Builder setIsShowBackgroundDownload(boolean isShowBackgroundDownload) {
            mIsShowBackgroundDownload = isShowBackgroundDownload;
            return this;
        }

        public Builder setCallback(CheckUpdateTask.Callback callback) {
            mCallback = callback;
            return this;
        }

        /** Screen started with the VersionModel as extra "model" when a newer version exists. */
        public Builder setCustomsActivity(Class<? extends FragmentActivity> customsActivity) {
            mCustomsActivity = customsActivity;
            return this;
        }

        public UpdateWrapper build() {
            return new UpdateWrapper(this);
        }
    }
}
