// Stand-in for com.kcode.lib.log.L (log helper of the kcode utility library), on android.util.Log.
package com.kcode.lib.log;

import android.util.Log;

public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
