/*
 * Opens the music player when a notification is clicked. If a process named after the package is
 * running, PlayerActivity starts directly; otherwise the package's launch intent starts the app.
 * Both intents carry the extra atcion=showmusic and the flags for a new task.
 */
package com.belritra.u2b;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belritra.u2b.music.PlayerActivity;

import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver {
    public static final int CLICK_MUSIC_TYPE = 1;
    public static final int CLICK_DOWNLOADING_TYPE = 2;

    @Override
    public void onReceive(Context context, Intent notificationIntent) {
        boolean bAppProcessIsAlive;
        bAppProcessIsAlive = isProessRunning(context,context.getPackageName());
        Intent intent;
        if (bAppProcessIsAlive) {
            Log.i("NotificationClickReceiver","the app process is alive");
            // NEW_TASK is needed because a receiver's context is not an activity.
            intent = new Intent(context, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("atcion", "showmusic");
            context.startActivity(intent);
        } else {
            Log.i("NotificationClickReceiver","the app process is dead");
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("atcion", "showmusic");
            context.startActivity(intent);
        }
    }

    /**
     * Checks every running process and returns true if any name equals proessName; the loop keeps
     * going after a match.
     */
    public static boolean isProessRunning(Context mContext,String proessName) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            if (info.processName.equals(proessName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }
}
