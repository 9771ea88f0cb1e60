/*
 * Builds and posts a download notification whose custom layout sends a broadcast with action
 * DOWNLOAD_NOTIFICATION_ACTION_FINISH when tapped. The lone instance is created lazily under
 * double-checked locking and holds the notification manager, the remote views and one reusable
 * intent. createDownloadNotify sets up the channel on Android O and later and builds the
 * Notification once. After that, notifyDownload removes any shown copy, writes the given type into
 * the intent's extra and posts the result under NOTIFICATION_ID.
 */
package com.belritra.u2b.music;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.belritra.u2b.R;

/**
 * Singleton that posts a single download notification under NOTIFICATION_ID. The notification
 * shown is mDownloadNotifi, not this object.
 */
public class DownloadNotification extends Notification {
    private Notification mDownloadNotifi = null;
    public static final int REQUEST_CODE = 30002;
    public static final int NOTIFICATION_ID = 20001;

    public static final String DOWNLOAD_NOTIFICATION_ACTION_FINISH = "com.belritra.anymusic.downloadnotificaion.To.finish";


    /**
     * Extra key under which buildNotification stores the int passed to notifyDownload; each call
     * overwrites the previous value on the shared mIntent.
     */
    public static final String DOWNLOAD_NOTIFICAION_INTENT_KEY = "download_type";
    public static final int DOWNLOAD_NOTIFICATION_VALUE_FINISH = 30001;



    public static final int CODE_MUSIC = 10001;
    public static final int CODE_VIDEO = 10002;
    private NotificationManager mManager = null;
    private Builder mBuilder = null;
    private Intent mIntent = null;
    private Intent mNext = null;
    private Intent mPre = null;
    private Intent mStop = null;
    private PendingIntent mMusicPendIntent = null;

    /**
     * Lazily created lone instance; it keeps the Context passed on the first call for its whole
     * life.
     */
    private static DownloadNotification downloadNotification;

    private RemoteViews mRemoteViews;
    private Context mContext;

    /**
     * Only the first call uses its argument; every later call returns the existing instance and
     * ignores the Context it is given.
     */
    public static DownloadNotification getDownloadNotification(Context mContext) {
        if (downloadNotification == null) {
            synchronized (DownloadNotification.class) {
                // Checked again inside the lock so two threads that both passed the outer check
                // cannot each construct an instance.
                if (downloadNotification == null) {
                    downloadNotification = new DownloadNotification(mContext);
                }
            }
        }
        return downloadNotification;
    }

    @SuppressLint("NewApi")
    private Builder getNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the builder is bound to a channel whose id is the package
            // name, the same id createDownloadNotify registers.
            return new Builder(context, mContext.getPackageName());
        } else {
            return new Builder(context);
        }
    }

    @SuppressLint("NewApi")
    public void createDownloadNotify() {

        // The layout tap uses the same action and REQUEST_CODE as buildNotification, so both
        // resolve to one PendingIntent; FLAG_UPDATE_CURRENT there replaces its extras, and a
        // layout tap then carries the latest type.
        PendingIntent pendIntent = PendingIntent.getBroadcast(mContext,REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.layout, pendIntent);
        String channelId = mContext.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = channelId;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channel id and user-visible name are both the package name; the null sound keeps
            // posts silent on Android O and later.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setSound(null, null);
            mManager.createNotificationChannel(mChannel);
        }
        mBuilder = getNotificationBuilder(mContext);
        // Defaults only count when set before build(); the sound stays off, as on the channel.
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        mDownloadNotifi = mBuilder.build();
        // Plain assignment replaces whatever flags build() set with auto-cancel alone, so a tap on
        // the notification removes it.
        mDownloadNotifi.flags = Notification.FLAG_AUTO_CANCEL;
        // The one RemoteViews serves as both the collapsed and the expanded layout.
        mDownloadNotifi.contentView = mRemoteViews;
        mDownloadNotifi.bigContentView = mRemoteViews;
        mDownloadNotifi.icon = R.drawable.music_round;
    }


    private  DownloadNotification(Context mContext) {
        this.mContext = mContext;
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mRemoteViews = new RemoteViews(this.mContext.getPackageName(),
                R.layout.layout_download_notification);
        // The intent carries only an action and no component, so the broadcast goes to any
        // receiver registered for that action.
        mIntent = new Intent();
        mIntent.setAction(DOWNLOAD_NOTIFICATION_ACTION_FINISH);
    }

    /**
     * createDownloadNotify must have run first, because mBuilder is null until then.
     */
    public void buildNotification(int type) {
        mIntent.putExtra(DOWNLOAD_NOTIFICAION_INTENT_KEY,type);
        PendingIntent pendIntent = PendingIntent.getBroadcast(mContext,REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendIntent).setSound(null);
        // mDownloadNotifi was built before, so the tap target goes on it as well.
        mDownloadNotifi.contentIntent = pendIntent;
    }

    public void notifyDownload(final int type) {
        if (mManager != null) {
            // The old notification is removed and then posted again, rather than updated in place.
            onCancelDownloadNotifi();
            buildNotification(type);
            mManager.notify(NOTIFICATION_ID, mDownloadNotifi);
        }
    }

    /**
     * Unlike notifyDownload, this does not check mManager for null.
     */
    public void onCancelDownloadNotifi() {
        mManager.cancel(NOTIFICATION_ID);
    }


}
