// Stand-in for com.kcode.lib.utils.PixelUtils (kcode utility library): screen size and dp/px conversion.
package com.kcode.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class PixelUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** Pixels per dp of the activity's display. */
    public static float getDevicePxScale(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }
}
