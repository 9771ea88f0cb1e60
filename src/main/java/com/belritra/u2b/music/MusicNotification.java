/*
 * Builds an ongoing playback notification with play, next, previous and stop buttons, and a tap on
 * the body goes to NotificationClickReceiver. Each button sends a broadcast with its own action
 * and an int extra under "type". The lone instance is created lazily and keeps the remote views,
 * four intents and the built Notification. createMusicNotify must run before anything is posted.
 * onUpdataMusicNotifi then rewrites the title and play icon and calls musicNotify, which posts
 * under NOTIFICATION_ID and, on Android O and later, makes the given service a foreground service
 * once per show. onCancelMusicNotifi undoes both.
 */
package com.belritra.u2b.music;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.belritra.u2b.NotificationClickReceiver;
import com.belritra.u2b.R;

public class MusicNotification extends Notification {
	private Notification mMusicNotifi = null;
	public static final int REQUEST_CODE = 30008;
	public static final int NOTIFICATION_ID = 10008;
	
	public static final String MUSIC_NOTIFICATION_ACTION_PLAY = "com.belritra.u2b.musicnotificaion.To.PLAY";
	public static final String MUSIC_NOTIFICATION_ACTION_NEXT = "com.belritra.u2b.musicnotificaion.To.NEXT";
	public static final String MUSIC_NOTIFICATION_ACTION_PRE = "com.belritra.u2b.musicnotificaion.To.PRE";
	public static final String MUSIC_NOTIFICATION_ACTION_STOP = "com.belritra.u2b.musicnotificaion.To.STOP";

	public static final String MUSIC_NOTIFICAION_INTENT_KEY = "type";
	public static final int MUSIC_NOTIFICATION_VALUE_PLAY = 30002;
	public static final int MUSIC_NOTIFICATION_VALUE_NEXT = 30003;
	public static final int MUSIC_NOTIFICATION_VALUE_PRE = 30001;
	public static final int MUSIC_NOTIFICATION_VALUE_STOP = 30004;

	private NotificationManager mManager = null;
	private Builder mBuilder = null;
	/**
	 * True from the first musicNotify until onCancelMusicNotifi, so startForeground runs at most
	 * once per show.
	 */
	private boolean hasForground = false;
	private Intent mPlay = null;
	private Intent mNext = null;
	private Intent mPre = null;
	private Intent mStop = null;
	private PendingIntent mMusicPendIntent = null;

	private static MusicNotification MusicNotificationIns;
	private RemoteViews mRemoteViews;
	private Context mContext;

	/**
	 * Only the first call uses its argument; later calls return the existing instance and ignore
	 * the Context they are given.
	 */
	public static MusicNotification getMusicNotification(Context mContext) {
		if (MusicNotificationIns == null) {
			synchronized (MusicNotification.class) {
				if (MusicNotificationIns == null) {
					MusicNotificationIns = new MusicNotification(mContext);
				}
			}
		}
		return MusicNotificationIns;
	}

	@SuppressLint("NewApi")
	private Builder getNotificationBuilder(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new Builder(context, mContext.getPackageName());
		}else{
			return new Builder(context);
		}
	}

	@SuppressLint("NewApi")
	public void createMusicNotify() {

		/**set notification intent**/
		mPlay.putExtra(MUSIC_NOTIFICAION_INTENT_KEY, MUSIC_NOTIFICATION_VALUE_PLAY);
		// All four button broadcasts share REQUEST_CODE but differ in action, so each is a
		// separate PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras on every call.
		PendingIntent mPlayIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, mPlay,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.musicbar_play, mPlayIntent);

		mNext.putExtra(MUSIC_NOTIFICAION_INTENT_KEY, MUSIC_NOTIFICATION_VALUE_NEXT);
		PendingIntent mNextIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, mNext,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.musicbar_next, mNextIntent);

		mPre.putExtra(MUSIC_NOTIFICAION_INTENT_KEY, MUSIC_NOTIFICATION_VALUE_PRE);
		PendingIntent prePendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, mPre,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.musicbar_pre, prePendingIntent);

		mStop.putExtra(MUSIC_NOTIFICAION_INTENT_KEY, MUSIC_NOTIFICATION_VALUE_STOP);
		PendingIntent mstopIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, mStop,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.iv_stop, mstopIntent);

		String channelId = mContext.getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = channelId;
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(channelId, name,
					importance);
			mChannel.setSound(null, null);
			mManager.createNotificationChannel(mChannel);
		}

		mBuilder = getNotificationBuilder(mContext);
		// Every title or play-state change posts this again, so it neither sounds nor vibrates.
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		/**set notification content tend intent**/
		Intent actionIntent = new Intent(mContext, NotificationClickReceiver.class);
		// This intent names a receiver class and uses action "type", so it differs from the four
		// button intents despite the shared REQUEST_CODE.
		actionIntent.setAction("type");
		actionIntent.putExtra("type", NotificationClickReceiver.CLICK_MUSIC_TYPE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, actionIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent).setSound(null);

		mMusicNotifi = mBuilder.build();
		// Assignment replaces the flags set by build() with ongoing alone, and FLAG_NO_CLEAR below
		// is then added, so the user cannot dismiss the notification.
		mMusicNotifi.flags = Notification.FLAG_ONGOING_EVENT;
		// onUpdataMusicNotifi changes this same RemoteViews object, so every later post shows the
		// current title and icon.
		mMusicNotifi.contentView = mRemoteViews;
		mMusicNotifi.bigContentView = mRemoteViews;
		mMusicNotifi.flags |= Notification.FLAG_NO_CLEAR;
		mMusicNotifi.icon = R.drawable.music_round;
	}

	@SuppressLint({ "WrongViewCast", "InlinedApi" })
	private MusicNotification(Context mContext) {
		this.mContext = mContext;
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mRemoteViews = new RemoteViews(this.mContext.getPackageName(),
				R.layout.layout_music_taskbar);
		mPlay = new Intent();
		mPlay.setAction(MUSIC_NOTIFICATION_ACTION_PLAY);
		mNext = new Intent();
		mNext.setAction(MUSIC_NOTIFICATION_ACTION_NEXT);
		mPre = new Intent();
		mPre.setAction(MUSIC_NOTIFICATION_ACTION_PRE);
		mStop = new Intent();
		mStop.setAction(MUSIC_NOTIFICATION_ACTION_STOP);
	}

	public void musicNotify(Service service) {
		if (mManager != null) {
			// Posted on every call, including the first one, where startForeground then shows the
			// same notification under the same id.
			mManager.notify(NOTIFICATION_ID, mMusicNotifi);
			// The flag is set on every Android version, but only Android O and later promote the
			// service.
			if (!hasForground) {
				hasForground = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					service.startForeground(NOTIFICATION_ID, this.getMusicNotifi());
				}
			}
		}
	}

	public void onUpdataMusicNotifi(String title, boolean isPlaying, Service service) {
		// limit title to 20 chars
		String notificationTitle = title;
		// Title must be non-null; for example, a 25-character title is cut to its first 20
		// characters, and one of exactly 20 is kept whole.
		if (title.length() > 20){
			notificationTitle = title.substring(0, 20);
		}

		mRemoteViews.setTextViewText(R.id.musicbar_title, notificationTitle);
		// The play button shows a pause icon while playing and a play icon while paused; it stays
		// the tap target for the PLAY broadcast either way.
		if (isPlaying) {
			mRemoteViews.setImageViewResource(R.id.musicbar_play, R.drawable.ic_pause_vector);
		} else {
			mRemoteViews.setImageViewResource(R.id.musicbar_play, R.drawable.ic_play_vector);
		}
		musicNotify(service);
	}

	public void onCancelMusicNotifi(Service service) {
		mManager.cancel(NOTIFICATION_ID);
		// Cleared so that the next musicNotify calls startForeground again.
		hasForground = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Passing true also removes the notification tied to the foreground service.
			service.stopForeground(true);
		}
	}

	/**
	 * Returns null until createMusicNotify has run.
	 */
	public Notification getMusicNotifi() {
		return mMusicNotifi;
	}



}
