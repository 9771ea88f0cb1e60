package com.belritra.u2b.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings and the first-use flag, kept in one preferences file.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "settings";
    private static final String KEY_FIRST_USE = "FIRST_USE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is unset.
     */
    public static String getKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * True until setIsFirstUse(context, false) has been called.
     */
    public static boolean isFirstUse(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_USE, true);
    }

    public static void setIsFirstUse(Context context, boolean isFirstUse) {
        prefs(context).edit().putBoolean(KEY_FIRST_USE, isFirstUse).apply();
    }
}
