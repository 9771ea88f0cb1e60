// Stand-in for com.kcode.lib.utils.ToastUtils (kcode utility library): a short toast.
package com.kcode.lib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
