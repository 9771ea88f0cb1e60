/*
 * An Android service that keeps an in-memory music playlist and plays it through one MediaPlayer.
 * The constructor fills mValues from the database's music playlist, and the PlaylistListener
 * callbacks keep it in step after that. A track index goes to playMusic(int), which sets mPos,
 * then to playMusic(String), which resets and prepares the player. The prepared, error and
 * completion callbacks then start playback, tell listeners and pick the next track by mMode. mLock
 * guards the list, and a Handler tick posts status every second; notification buttons reach the
 * service as broadcasts.
 */
package com.belritra.u2b.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.LibraryLayoutView;
import com.belritra.u2b.ProcessService;
import com.belritra.u2b.R;
import com.belritra.u2b.service.core.DaemonService;
import com.kcode.lib.event.EventBase;
import com.kcode.lib.event.EventBusManager;
import com.kcode.lib.log.L;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Implements Runnable so the service itself can be posted to handler as the once-a-second status
 * tick.
 */
public class PlayerService extends Service  implements DataBaseManager.PlaylistListener, Runnable
{
	/**
	 * Set in the constructor and cleared in onDestroy; Instace returns it, so it is null before
	 * construction and after destruction.
	 */
	private static PlayerService sPlayerService;
	private PlayerServiceConnection connection;
	// Set once onStart has bound DaemonService, so onDestroy unbinds it.
	private boolean mDaemonBound = false;
	private MediaPlayer mMediaPlayer;
	/**
	 * Guards walks and edits of mValues; mPos is read and written both inside and outside this
	 * lock.
	 */
	private Object mLock = new Object();

	/**
	 * Holds one of the three constants below; onCreate starts it at ALL_CYCLE and changeMode
	 * rotates SINGLE_CYCLE to ALL_CYCLE to RANDOM_PLAY and back.
	 */
	private int mMode;
	public final static int SINGLE_CYCLE = 1;
	public final static int ALL_CYCLE = 2;
	public final static int RANDOM_PLAY = 3;
	public interface PlayListChangeListener
	{
		void onPlaylistChanged();
	}
	private PlayListChangeListener mlistener ;

	public interface PlayModeChangeListener
	{
		void onPlayModeChanged(int mode);
	}
	private PlayModeChangeListener mModeListener ;

	public interface PlayMusicChangeListener
	{
		void onCurrentPlayMusicChanged(int fileId);
	}
	private PlayMusicChangeListener mMusicChangeListener  = null;


	//播放状态回调
	public interface  PlayMusicStatusListener
	{
		void onMusicPause();
		void onMusicStart();
		void onMusicStop();
		void onMusicInit();
	}
	private PlayMusicStatusListener mMusicStatusListener = null;

	private MusicNotification mMusicNotify = null;
	private MusicBroadcast mMusicBroadcast = null;

	/**
	 * The notification is built on the first playMusic call, and later calls return early.
	 */
	private void initNotify()
	{
		if (mMusicNotify != null)
			return;
		mMusicNotify = MusicNotification.getMusicNotification(getApplicationContext());
		mMusicNotify.createMusicNotify();
	}

	/**
	 * The receiver reacts to the int extra "type" rather than to which of the three actions
	 * arrived.
	 */
	private void registorBroadCast()
	{
		mMusicBroadcast = new MusicBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belritra.u2b.musicnotificaion.To.PLAY");
		intentFilter.addAction("com.belritra.u2b.musicnotificaion.To.NEXT");
		intentFilter.addAction("com.belritra.u2b.musicnotificaion.To.PRE");
		registerReceiver(mMusicBroadcast, intentFilter);
	}

	public void cancelNotification()
	{
		if (mMusicNotify != null)
		{
			mMusicNotify.onCancelMusicNotifi(this);
		}
	}

	/**
	 * The player must exist before anything reaches playMusic, since playMusic and the binder use
	 * mMediaPlayer without a null check.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		mMode = ALL_CYCLE;
		mMediaPlayer = new MediaPlayer();
		connection = new PlayerServiceConnection();
		registorBroadCast();
		LibraryLayoutView.Instance().bindPlayService(this);
	}

	/**
	 * Pending ticks are removed so run() does not query the released player; the daemon is unbound
	 * only when onStart bound it, because unbinding an unbound connection throws.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			sPlayerService = null;
		}
		handler.removeCallbacksAndMessages(null);
		unregistorBroadCast();
		if (mDaemonBound)
			unbindService(connection);
	}

	private void unregistorBroadCast()
	{
		if (mMusicBroadcast != null)
			unregisterReceiver(mMusicBroadcast);
	}

	public static PlayerService Instace()
	{
		return sPlayerService;
	}

	/**
	 * Index into mValues of the current track, -1 when none has been chosen.
	 */
	private int mPos = -1;
	public List<MusicContent.MusicItem> getValues()
	{
		return mValues;
	}

	/**
	 * Registers as the database's playlist listener so later additions and removals arrive through
	 * onNewPlaylistItem and onRemovePlaylistItem; onPrepared overwrites the duration argument with
	 * the player's value once a track starts.
	 */
	public PlayerService()
	{
		L.e("PlayerService", "PlayerService");
		sPlayerService = this;
		mValues = new ArrayList<MusicContent.MusicItem>();
		DataBaseManager.Instance(null).setPlayListener(this);
		for (DataBaseManager.PlaylistItem item : DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC))
		{
			mValues.add(new MusicContent.MusicItem(item.mPlaylistId, item.mFileId, R.drawable.album_cover_death_cab, item.mShowname, "", 600, item.getAbsolutePath()));
		}
	}
	public final List<MusicContent.MusicItem> mValues;

	/**
	 * When the id is already listed, addItem keeps the old entry, but a group item still starts
	 * that existing entry.
	 */
	@Override
	public void onNewPlaylistItem(DataBaseManager.PlaylistItem item, boolean fromGroup)
	{
		addItem(new MusicContent.MusicItem(item.mPlaylistId, item.mFileId, R.drawable.album_cover_death_cab, item.mShowname, "", 320, item.getAbsolutePath()));
		if (fromGroup)
		{
			// An item coming from a group starts playing at once, where addItem left it.
			playMusicByPlylistId(item.mPlaylistId);
		}
	}

	/**
	 * Example: with three entries, mPos 1 and a new id, the loop checks indexes 1 and 2, then
	 * inserts at 2; with mPos -1 the insert lands at index 0.
	 */
	public void addMusic(MusicContent.MusicItem item)
	{
		synchronized (mLock)
		{
			if (getValues().size() == 0)
			{
				getValues().add(item);
				return;
			}
			// Matching starts at the current position (the first entry when none is current), so a
			// same-id item earlier in the list is not found; with no match the item goes right
			// after the current track.
			for (int i = Math.max(mPos, 0); i < getValues().size(); i++)
			{
				if (item.getId() == getValues().get(i).getId())
				{
					getValues().set(i, item);
					return;
				}
				else if (i == getValues().size() - 1)
				{
					getValues().add(getCurrentSongPos() + 1, item);
					return;
				}
			}
		}
	}

	public void addItem(MusicContent.MusicItem item)
	{
		synchronized (mLock)
		{

			if (mValues.size() == 0)
			{
				mValues.add(item);
				return;
			}
			// Appended only when no entry has its id yet.
			for (int i = 0; i < mValues.size(); i++)
			{
				if (mValues.get(i).getId() == item.getId())
				{
					return;
				}
			}
			mValues.add(item);
		}
	}

	/**
	 * Only the first match is removed. Example: four entries with mPos 3; removing index 3 leaves
	 * size 3, equal to mPos, so mPos becomes 2. Removing the current entry while it is not last
	 * leaves mPos on the track that slid into its place.
	 */
	public void removeItem(int id, boolean isFileId)
	{
		synchronized (mLock)
		{
			// mPos keeps to the current track: it moves down when an earlier entry goes, and back
			// one when the current last entry goes.
			int i = 0;
			for (Iterator<MusicContent.MusicItem> iter = mValues.iterator(); iter.hasNext(); i++)
			{
				MusicContent.MusicItem item = iter.next();
				if (isFileId)
				{
					if (item.getFileId() == id)
					{
						iter.remove();
						if (i < mPos || mPos == mValues.size())
							mPos--;
						break;
					}
				}
				else
				{
					if (item.getId() == id)
					{
						iter.remove();
						if (i < mPos || mPos == mValues.size())
							mPos--;
						break;
					}
				}
			}
		}
	}

	public int getItemCount()
	{
		synchronized (mLock)
		{
			return mValues.size();
		}
	}

	/**
	 * Returns null for -1 or an index past the end.
	 */
	public MusicContent.MusicItem getObject(int pos)
	{
		synchronized (mLock)
		{
			if (pos == -1)
			{
				return null;
			}

			if (mValues.size() > pos)
			{
				return mValues.get(pos);
			}
		}


		return null;
	}

	public int getCurrentSongPos()
	{
		return mPos;
	}

	public void setCurrentSongPos(int pos)
	{
		this.mPos = pos;
	}

	public int getCurrentPlayFileId()
	{
		synchronized (mLock)
		{
			return mValues.get(mPos).getFileId();
		}
	}

	/**
	 * Maps "no current track" to -1 instead of reading the list.
	 */
	public int getCurrentPlayId()
	{
		synchronized (mLock)
		{
			return mPos == -1 ? -1 : mValues.get(mPos).getId();
		}
	}

	@Override
	public void onRemovePlaylistItem(int id, boolean isFileId)
	{
		removeItem(id, isFileId);
	}


	/**
	 * Unlike onCompletion, SINGLE_CYCLE here moves on to the next track instead of replaying, so a
	 * failing track is not retried.
	 */
	public void forceToNext()
	{
		if (getValues().size() > 0)
		{
			switch (mMode)
			{
				case ALL_CYCLE:
				{
					playNextSong();
					break;
				}
				case SINGLE_CYCLE:
				{
					playNextSong();
					break;
				}
				case RANDOM_PLAY:
				{
					playRandomSong();
					break;
				}
				default:

					break;
			}
		}
	}

	/**
	 * Clamps at 0 and does not wrap: from mPos 0 or -1 it plays index 0.
	 */
	public void playPreSong()
	{
		int songPos = mPos ;
		songPos = songPos - 1 < 0 ? 0 : mPos - 1;
		if (mMusicStatusListener != null)
			mMusicStatusListener.onMusicStop();
		playMusic(songPos);
	}

	/**
	 * Wraps round: with three entries, mPos 2 gives (2+1)%3 = 0, and mPos -1 gives 0.
	 */
	public void playNextSong()
	{
		int songPos = mPos;
		synchronized (mLock)
		{
			if (mValues.size() > 0)
			{
				songPos += 1;
				songPos %= mValues.size();
			}
		}

		if (mMusicStatusListener != null)
			mMusicStatusListener.onMusicStop();

		playMusic(songPos);
	}

	/**
	 * Moves 5000 ms forward for a positive ff and back otherwise, zero included.
	 */
	public void seek(int ff)
	{
		if (ff > 0)
		{
			mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + 5 * 1000);
		}
		else
		{
			mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - 5 * 1000);
		}
	}

	/**
	 * Takes milliseconds, while getPosition and getDuration report seconds.
	 */
	public void  seekTo(int seekPos)
	{
		if (seekPos > 0 && mMediaPlayer != null)
			mMediaPlayer.seekTo(seekPos);
	}

	/**
	 * The pick can equal the current index, which then restarts the same track.
	 */
	public void playRandomSong()
	{
		int songPos = 0;
		Random rand = new Random();
		synchronized (mLock)
		{
			if (mValues.size() == 0)
			{
				return;
			}
			songPos = rand.nextInt(mValues.size());
			songPos %= mValues.size();
			L.e("random", "" + songPos);
		}
		playMusic(songPos);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	/**
	 * Looks the entry up by playlist id, not file id; an unknown id leaves playback untouched.
	 */
	public void playMusicByPlylistId(int playlistId)
	{
		int selected = -1;

		synchronized (mLock)
		{
			int count = mValues.size();

			for (int i = 0; i < count; i++)
			{
				if (playlistId == mValues.get(i).getId())
				{
					selected = i;
					break;
				}
			}
		}

		if (selected == -1)
			return;

		playMusic(selected);
	}

	/**
	 * mPos changes only when getObject finds an entry, so an out-of-range index keeps the old
	 * position.
	 */
	public void playMusic(int pos)
	{
		if (getItemCount() == 0)
			return;

		MusicContent.MusicItem music = getObject(pos);
		if (music != null)
		{
			mPos = pos;
			playMusic(music.getFilePath());
		}
	}

	/**
	 * reset must come before setDataSource, since MediaPlayer accepts a data source only in its
	 * Idle state; the three listeners are attached again on every call.
	 */
	private void playMusic(String path)
	{
		try
		{
			stopMusic();
			mMediaPlayer.setDataSource(path);
			// Restarts the one-second tick so only one chain of run() calls is pending.
			handler.removeCallbacksAndMessages(null);
			handler.post(this);

			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer arg0)
				{
					mMediaPlayer.start();
					synchronized (mLock)
					{
						// Guards against the list having shrunk below mPos while the track was
						// preparing.
						if (mValues.size() > mPos)
						{
							mValues.get(mPos).setDuration(getDuration());
							if (mMusicNotify != null)
								mMusicNotify.onUpdataMusicNotifi(getCurrentMusicTitle(), true, PlayerService.this);
						}
					}

					if (mlistener != null)
						mlistener.onPlaylistChanged();

					if (mMusicStatusListener != null)
						mMusicStatusListener.onMusicInit();

					EventBusManager.sendEvent(new EventBase<>(10003));
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
				{
					L.e("onError", "onError");
					// Returning true consumes the error; returning false lets MediaPlayer go on to
					// the completion listener, which then picks the next track.
					if (mediaPlayer.getDuration() <= 0)
					{
						forceToNext();
						return true;
					}
					return false;
				}
			});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mediaPlayer)
				{
					L.e("onCompletion", "onCompletion");
					// Captured before the mode switch, because playNextSong and playRandomSong
					// change mPos.
					int pos = mPos;
					// a track without a usable duration is dropped from the list once playback moves on
					boolean del = mediaPlayer.getDuration() <= 1;

					if (mMusicStatusListener != null)
						mMusicStatusListener.onMusicStop();

					L.e("mode", "" + mMode);
					switch (mMode)
					{
						case ALL_CYCLE:
						{
							playNextSong();
							break;
						}
						case SINGLE_CYCLE:
						{
							// Calling start after completion replays the same track from its
							// beginning.
							mMediaPlayer.start();
							break;
						}
						case RANDOM_PLAY:
						{
							playRandomSong();
							break;
						}
					}

					// Runs after the next track is chosen. Example: three entries, pos 0,
					// ALL_CYCLE moved mPos to 1; removing index 0 shifts mPos to 0, still the new
					// track.
					if (del && mValues.size() > 0)
					{
						mValues.remove(pos);
						if (pos < mPos || mPos == mValues.size())
							mPos--;
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Skips at most as many tracks as the list holds, so a list of unreadable files ends.
			if (mMediaPlayer.getDuration() <= 0 && mSkipped++ < getItemCount())
				forceToNext();
			mSkipped = 0;
		}
		// Reached on success and on failure, so the notification and the change listener see the
		// track chosen last.
		initNotify();
		mMusicNotify.onUpdataMusicNotifi(getCurrentMusicTitle(), true, this);

		if (mMusicChangeListener != null)
			mMusicChangeListener.onCurrentPlayMusicChanged(getCurrentPlayFileId());


		MobclickAgent.onEvent(getApplicationContext(), "play_music_key");
	}

	/**
	 * reset returns the player to Idle and drops its data source.
	 */
	public void stopMusic()
	{
		mMediaPlayer.reset();
	}

	public boolean isPlaying()
	{
		return mBinder.isPlaying();
	}

	/**
	 * Resumes the prepared track without preparing it again, then tells the status listener, the
	 * event bus and the notification.
	 */
	public void play()
	{
		mBinder.play();
		if (mMusicStatusListener != null)
			mMusicStatusListener.onMusicStart();

		EventBusManager.sendEvent(new EventBase<>(10003));

		if (mMusicNotify != null)
			mMusicNotify.onUpdataMusicNotifi(getCurrentMusicTitle(), isPlaying(), this);

	}

	public void pause()
	{
		mBinder.pause();

		if (mMusicStatusListener != null)
			mMusicStatusListener.onMusicPause();

		EventBusManager.sendEvent(new EventBase<>(10003));
		if (mMusicNotify != null)
			mMusicNotify.onUpdataMusicNotifi(getCurrentMusicTitle(), isPlaying(), this);
	}

	/**
	 * Seconds, since LocalBinder divides the player's milliseconds by 1000.
	 */
	public int getPosition()
	{
		return mBinder.getCurrentPosition();
	}

	public int getDuration()
	{
		return mBinder.getDuration();
	}

	public String getCurrentMusicTitle()
	{
		MusicContent.MusicItem music = getObject(mPos);
		if (music != null)
			return music.getTitle();
		return "";
	}

	public int getMode()
	{
		return mMode;
	}

	public void changeMode()
	{
		switch (mMode)
		{
			case SINGLE_CYCLE:
			{
				mMode = ALL_CYCLE;
				break;
			}
			case ALL_CYCLE:
			{
				mMode = RANDOM_PLAY;
				break;
			}
			case RANDOM_PLAY:
			{
				mMode = SINGLE_CYCLE;
				break;
			}
		}

		if (mModeListener != null)
			mModeListener.onPlayModeChanged(mMode);
	}

	private Handler handler = new Handler();
	// Tracks skipped in a row by playMusic after a failed start.
	private int mSkipped = 0;

	/**
	 * Repeats onMusicStart each second while playing; the chain stops only when playMusic or
	 * onDestroy removes the handler's callbacks.
	 */
	@Override
	public void run()
	{
		if (isPlaying() && mMusicStatusListener != null)
			mMusicStatusListener.onMusicStart();
		handler.postDelayed(this, 1000);
	}

	/**
	 * When DaemonService's process goes away, the service is started and bound again through this
	 * same connection.
	 */
	class PlayerServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{

			PlayerService.this.startService(new Intent(PlayerService.this, DaemonService.class));
			bindService(new Intent(PlayerService.this, DaemonService.class), connection, Context.BIND_IMPORTANT);
		}
	}

	/**
	 * Binds on every start command; mDaemonBound only records that a bind happened.
	 */
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		bindService(new Intent(this, DaemonService.class), connection, Context.BIND_IMPORTANT);
		mDaemonBound = true;
	}

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Returned from onBind; getService gives in-process callers the service itself, and the time
	 * getters report whole seconds.
	 */
	public class LocalBinder extends ProcessService.Stub
	{
		public PlayerService getService()
		{
			return PlayerService.this;
		}

		void play(String path)
		{
			playMusic(path);
		}

		boolean isPlaying()
		{
			return mMediaPlayer.isPlaying();
		}

		/**
		 * Reports whether the player is playing after the call, so false means start did not take
		 * effect.
		 */
		boolean play()
		{
			if (!mMediaPlayer.isPlaying())
				mMediaPlayer.start();
			return mMediaPlayer.isPlaying();
		}


		boolean pause()
		{
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.pause();
			return mMediaPlayer.isPlaying();
		}


		int getCurrentPosition()
		{
			return mMediaPlayer.getCurrentPosition() / 1000;
		}

		int getDuration()
		{
			return mMediaPlayer.getDuration() / 1000;
		}


		@Override
		public String getServiceName() throws RemoteException
		{
			return getClass().getSimpleName();
		}
	}

	public void setListener(PlayListChangeListener listener)
	{
		mlistener = listener;
	}

	public void setModeListener(PlayModeChangeListener listener)
	{
		mModeListener = listener;
	}

	public void setListener(PlayMusicChangeListener listener)
	{
		mMusicChangeListener = listener;
	}

	public void setStatusListener(PlayMusicStatusListener listener)
	{
		mMusicStatusListener = listener;
	}

	/**
	 * An intent with no "type" extra, or a type of 0 or less, is ignored.
	 */
	private class MusicBroadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int type = intent.getIntExtra("type", -1);
			if (type > 0)
				musicNotificationService(type);
		}

		private void musicNotificationService(int type)
		{
			switch (type)
			{
				case MusicNotification.MUSIC_NOTIFICATION_VALUE_PRE:
					PlayerService.this.playPreSong();
					break;
				case MusicNotification.MUSIC_NOTIFICATION_VALUE_PLAY:
					if (isPlaying())
						pause();
					else
						play();
					break;
				case MusicNotification.MUSIC_NOTIFICATION_VALUE_NEXT:
					PlayerService.this.playNextSong();
					break;
			}
		}
	}
}
