/*
 * Puts a plain-text string on the system clipboard through ClipboardManager, replacing the current
 * clip; EXTRA_URL is just a shared key constant.
 */
package com.belritra.linkutil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class IntentUtils {
    public static final String EXTRA_URL = "EXTRA_URL";

    public static void copy(Context mContext, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", text);
        clipboardManager.setPrimaryClip(clipData);
    }
}
