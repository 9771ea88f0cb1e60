// Stand-in for com.github.zackratos.ultimatebar.UltimateBar (UltimateBar library): a transparent
// status bar that the content draws under, with dark or light status bar icons.
package com.github.zackratos.ultimatebar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UltimateBar {

    /** Kotlin-style companion, so Java calls read UltimateBar.Companion.with(activity). */
    public static final Companion Companion = new Companion();

    private final Activity mActivity;
    private final boolean mStatusDark;

    private UltimateBar(Builder builder) {
        mActivity = builder.mActivity;
        mStatusDark = builder.mStatusDark;
    }

    public void immersionBar() {
        Window window = mActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (mStatusDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static final class Companion {
        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static final class Builder {
        private final Activity mActivity;
        private boolean mStatusDark;

        private Builder(Activity activity) {
            mActivity = activity;
        }

        /** True: dark status bar icons (for a light background); false: light icons. */
        public Builder statusDark(boolean statusDark) {
            mStatusDark = statusDark;
            return this;
        }

        public UltimateBar create() {
            return new UltimateBar(this);
        }
    }
}
