/*
 * Starts the Umeng analytics SDK for phone devices with the app key and channel, and turns on
 * automatic page tracking when the application is created.
 */
package com.belritra.u2b;

import androidx.multidex.MultiDexApplication;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class LinkApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }
}
